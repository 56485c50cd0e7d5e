/*
 * Tracks job progression: XP from job actions, levels, a one-time specialization and its bonuses.
 * reward sums XP from the job's matching sources and scales it by the specialization multiplier
 * from bonus. addXp then applies level-ups, announces newly reachable specializations and rule
 * tiers, and refreshes the HUD bar. Leveling settings are read from the jobs configuration on
 * every call.
 */
package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.content.JobRule;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.util.Text;

import java.time.Duration;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.title.Title;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** Progression de métier, spécialisations et bonus. */
public final class JobService {

    private final CykClasses plugin;

    public JobService(CykClasses plugin) {
        this.plugin = plugin;
    }

    private YamlConfiguration cfg() {
        return plugin.content().jobsConfig();
    }

    public int maxLevel() {
        return cfg().getInt("leveling.max-level", 50);
    }

    /**
     * Defaults give 50 × level^1.5, rounded: level 4 needs 400. Level 0 needs 0, so any gain lifts
     * a level-0 job to at least 1.
     */
    public double xpRequired(int level) {
        return Math.round(cfg().getDouble("leveling.base-xp", 50.0)
                * Math.pow(level, cfg().getDouble("leveling.exponent", 1.5)));
    }

    /** Niveau de métier courant (0 si aucun métier). */
    public int level(PlayerProfile p) {
        return p.getJobId() == null ? 0 : p.getJobLevel(p.getJobId());
    }

    /** Spécialisation choisie, ou null. */
    public Job.Specialization spec(PlayerProfile p) {
        Job job = plugin.content().job(p.getJobId());
        if (job == null) return null;
        String id = p.getJobSpec(job.id());
        // A stored id missing from the job's specialization map also yields null.
        return id == null ? null : job.specializations().get(id);
    }

    /** Bonus cumulés de la spécialisation pour une cible. */
    public Job.BonusTotal bonus(PlayerProfile p, String target) {
        Job.Specialization spec = spec(p);
        if (spec == null) return Job.BonusTotal.NONE;
        // Additive bonuses start at 0 and add up; the XP multiplier starts at 1 and multiplies, so
        // two matching ×1.5 bonuses give 2.25.
        int rarity = 0;
        double power = 0, xp = 1.0, purity = 0, gem = 0;
        for (Job.Bonus b : spec.bonuses()) {
            if (b.matches(target)) {
                rarity += b.rarityLevels();
                power += b.power();
                xp *= b.xpMultiplier();
                purity += b.purity();
                gem += b.gemChance();
            }
        }
        return new Job.BonusTotal(rarity, power, xp, purity, gem);
    }

    public boolean chooseSpec(Player player, Job.Specialization spec) {
        PlayerProfile p = plugin.profiles().get(player);
        Job job = plugin.content().job(p.getJobId());
        // The specialization must belong to the player's current job.
        if (job == null || !job.specializations().containsValue(spec)) return false;
        // A specialization can be chosen once per job and is never replaced here.
        if (p.getJobSpec(job.id()) != null) {
            plugin.messages().send(player, "spec.already");
            return false;
        }
        if (p.getJobLevel(job.id()) < spec.minLevel()) {
            plugin.messages().send(player, "job.need-level",
                    Text.ph("level", spec.minLevel()), Text.ph("current", p.getJobLevel(job.id())));
            return false;
        }
        p.setJobSpec(job.id(), spec.id());
        plugin.stats().apply(player); // d'éventuels bonus passifs
        plugin.messages().send(player, "spec.chosen", Text.ph("spec", spec.name()));
        player.playSound(Sound.sound(Key.key("ui.toast.challenge_complete"), Sound.Source.PLAYER, 0.8f, 1.2f));
        return true;
    }

    /**
     * Récompense une action de métier : aucun XP sans profil chargé, sans métier
     * ou si le module est coupé.
     */
    public void reward(Player player, JobRule.Action action, String target, int amount) {
        PlayerProfile p = plugin.profiles().getIfLoaded(player.getUniqueId());
        if (p == null || p.getJobId() == null || !plugin.modules().jobs()) return;
        Job job = plugin.content().job(p.getJobId());
        if (job == null) return;
        double total = 0;
        for (Job.XpSource src : job.xpSources()) {
            // Every matching source adds to the total; an amount below 1 counts as 1, e.g. a 2-XP
            // source with amount 3 gives 6.
            if (src.action() == action && src.matches(target)) total += src.xp() * Math.max(1, amount);
        }
        if (total <= 0) return;
        // The multiplier is applied to the summed total: 6 XP with ×1.5 gives 9.
        addXp(player, p, job, total * bonus(p, target).xpMultiplier());
    }

    /** Crédite l'XP de métier et applique les montées de niveau. */
    public void addXp(Player player, PlayerProfile p, Job job, double amount) {
        int level = p.getJobLevel(job.id());
        // At the cap, further XP is discarded and no bar is shown.
        if (level >= maxLevel()) return;
        double xp = p.getJobXp(job.id()) + amount;
        int newLevel = level;
        // Overflow carries across levels: at level 3 with 0 XP, gaining 300 pays 260 for level 4
        // and leaves 40, below the 400 that level 4 needs.
        while (newLevel < maxLevel() && xp >= xpRequired(newLevel)) {
            xp -= xpRequired(newLevel);
            newLevel++;
        }
        // Reaching the cap clears any leftover XP.
        if (newLevel >= maxLevel()) xp = 0;
        p.setJobXp(job.id(), xp);

        if (newLevel != level) {
            p.setJobLevel(job.id(), newLevel);
            plugin.messages().send(player, "job.level-up",
                    Text.ph("job", job.name()), Text.ph("level", newLevel));
            player.showTitle(Title.title(
                    plugin.messages().get("job.level-up-title", Text.ph("level", newLevel)),
                    Text.mm(job.name()),
                    Title.Times.times(Duration.ofMillis(200), Duration.ofMillis(1500), Duration.ofMillis(400))));
            player.playSound(Sound.sound(Key.key("entity.player.levelup"), Sound.Source.PLAYER, 0.8f, 0.8f));
            // Spécialisation disponible ?
            for (Job.Specialization spec : job.specializations().values()) {
                // One notice if any specialization's minimum lies in the gained range (old, new]
                // and none is chosen yet.
                if (p.getJobSpec(job.id()) == null && spec.minLevel() > level && spec.minLevel() <= newLevel) {
                    plugin.messages().send(player, "spec.available");
                    break;
                }
            }
            // Paliers atteints
            for (JobRule r : plugin.content().jobRules()) {
                // Each rule of this job whose tier falls in the gained range gets its own notice.
                if (r.jobs().contains(job.id()) && r.minLevel() > level && r.minLevel() <= newLevel) {
                    plugin.messages().send(player, "job.unlocked", Text.ph("what", plugin.jobDescriptions().describe(r)));
                }
            }
        }
        // Barre d'XP du métier
        double req = xpRequired(newLevel);
        // Progress toward the next level, clamped to 0–1; the bar shows full at the cap.
        float progress = newLevel >= maxLevel() ? 1f
                : (float) Math.max(0, Math.min(1, xp / req));
        plugin.hud().showJobXp(player, amount, job, newLevel, progress);
    }
}
