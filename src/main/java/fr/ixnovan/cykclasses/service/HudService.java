package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.config.ConfigDefaults;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.content.Race;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.hook.MythicHook;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.party.Party;
import fr.ixnovan.cykclasses.util.Text;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.Transformation;
import org.joml.AxisAngle4f;
import org.joml.Vector3f;

/**
 * Interface client du plug-in, configurable via hud.yml :
 *   - barre d'XP RPG (BossBar) et/ou texte d'XP gagne en ActionBar (cumul des gains rapproches) ;
 *   - barre d'XP de metier (couleur propre, independante) ;
 *   - BossBar de la cible (barre coloree selon la vie restante), pour les joueurs
 *     (config show-for-players) et les mobs (config show-for-mobs) ;
 *   - tete au-dessus des cibles touchees (TextDisplay) ;
 *   - indicateurs de degats et de soins flottants (attaquant, victime ou tous les joueurs) ;
 *   - tableau du groupe (sidebar scoreboard), propre a chaque membre et mis a jour en direct.
 *
 * Les listeners appellent [showXp], [showJobXp] et [damage] ; tout le rendu passe par ici.
 */
public final class HudService {

    private final CykClasses plugin;
    private YamlConfiguration cfg;
    private BukkitTask task;

    private static final class XpState { BossBar bar; double combo; long until; Component actionbar; }

    private static final class TargetState { BossBar bar; UUID target; long until; }
    private static final class HeadState {
        TextDisplay display;
        /** Joueurs qui ont recu le TextDisplay via showEntity (visible-to different de ALL). */
        final Set<UUID> viewers = new HashSet<>();
        long until;
    }

    private final Map<UUID, XpState> xp = new HashMap<>();
    private final Map<UUID, XpState> jobXp = new HashMap<>();
    private final Map<UUID, TargetState> targets = new HashMap<>();
    private final Map<UUID, HeadState> heads = new HashMap<>();
    // Coups critiques en attente par victime, consommes au prochain degat.
    private final Map<UUID, Boolean> pendingCrit = new HashMap<>();
    private final Set<TextDisplay> floating = new HashSet<>();
    /** Scoreboard precedent par joueur (pour restaurer la sidebar quand il quitte un groupe). */
    private final Map<UUID, Scoreboard> previousBoards = new HashMap<>();
    /** Scoreboard de groupe propre a chaque joueur (cree une fois, mis a jour en direct). */
    private final Map<UUID, Scoreboard> partyBoards = new HashMap<>();

    private int tickCount;

    public HudService(CykClasses plugin) { this.plugin = plugin; }

    public void load() {
        File file = new File(plugin.getDataFolder(), "hud.yml");
        if (!file.exists()) plugin.saveResource("hud.yml", false);
        cfg = YamlConfiguration.loadConfiguration(file);
        ConfigDefaults.fill(plugin, cfg, "hud.yml", Set.of());
    }

    public YamlConfiguration config() { return cfg; }

    public void start() {
        if (task != null) task.cancel();
        // Both timers are cancelled before being restarted, so calling start again after a reload
        // never leaves duplicate tasks running.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 5L, 5L);
        if (followTask != null) followTask.cancel();
        followTask = Bukkit.getScheduler().runTaskTimer(plugin, this::followHeads, 2L, 2L);
    }

    public void shutdown() {
        if (task != null) { task.cancel(); task = null; }
        if (followTask != null) { followTask.cancel(); followTask = null; }
        // Boards are restored before the maps are cleared. clear alone drops the saved board
        // without restoring it.
        for (Player p : Bukkit.getOnlinePlayers()) { removePartyBoard(p); clear(p); }
        for (HeadState h : heads.values()) h.display.remove();
        heads.clear();
        floating.forEach(Entity::remove);
        floating.clear();
    }

    public void clear(Player player) {
        XpState x = xp.remove(player.getUniqueId());
        if (x != null && x.bar != null) player.hideBossBar(x.bar);
        XpState jx = jobXp.remove(player.getUniqueId());
        if (jx != null && jx.bar != null) player.hideBossBar(jx.bar);
        TargetState t = targets.remove(player.getUniqueId());
        if (t != null && t.bar != null) player.hideBossBar(t.bar);
        HeadState own = heads.remove(player.getUniqueId());
        if (own != null) own.display.remove();
        // The maps are dropped without restoring the scoreboard; call removePartyBoard first if
        // the sidebar should be given back.
        partyBoards.remove(player.getUniqueId());
        previousBoards.remove(player.getUniqueId());
    }

    private void tick() {
        long now = System.currentTimeMillis();
        tickCount++;

        // Nettoyage des barres d'XP expirees
        Iterator<Map.Entry<UUID, XpState>> it = xp.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, XpState> e = it.next();
            if (e.getValue().until < now) {
                Player p = Bukkit.getPlayer(e.getKey());
                if (p != null && e.getValue().bar != null) p.hideBossBar(e.getValue().bar);
                it.remove();
            }
        }
        // Nettoyage des barres d'XP de metier expirees
        Iterator<Map.Entry<UUID, XpState>> jobIt = jobXp.entrySet().iterator();
        while (jobIt.hasNext()) {
            Map.Entry<UUID, XpState> e = jobIt.next();
            if (e.getValue().until < now) {
                Player p = Bukkit.getPlayer(e.getKey());
                if (p != null && e.getValue().bar != null) p.hideBossBar(e.getValue().bar);
                jobIt.remove();
            }
        }
        // BossBar cible : suit la vie restante en direct ; quand la cible meurt, la barre vide
        // reste affichee environ 1 s puis disparait.
        Iterator<Map.Entry<UUID, TargetState>> targetIt = targets.entrySet().iterator();
        while (targetIt.hasNext()) {
            Map.Entry<UUID, TargetState> e = targetIt.next();
            Player viewer = Bukkit.getPlayer(e.getKey());
            TargetState st = e.getValue();
            Entity target = Bukkit.getEntity(st.target);
            boolean gone = !(target instanceof LivingEntity le) || !le.isValid() || le.isDead();
            // Keep the bar while the viewer is online and not expired. A dead target's bar stays
            // only when its expiry is already within 1 s, so the empty bar shows for about a
            // second, not for the full configured duration.
            if (viewer != null && st.until >= now && (!gone || st.until - now <= 1000L)) {
                if (!gone) updateTargetBar(st, (LivingEntity) target);
                continue;
            }
            // First tick after the death with more than 1 s left: cut the expiry to now + 1 s and
            // empty the bar. The next ticks then pass the check above until it expires.
            if (gone && viewer != null && st.until >= now) {
                // Cible morte : ramene l'expiration a ~1 s sur une barre vide.
                st.until = now + 1000L;
                st.bar.progress(0f);
                continue;
            }
            // Expired, viewer offline, or target gone past its grace period. The bar is hidden
            // only when the viewer is still online; the entry is dropped in every case.
            if (viewer != null) viewer.hideBossBar(st.bar);
            targetIt.remove();
        }
        // Tete au-dessus des cibles : texte actualise, retiree si la cible ou le display
        // n'est plus valide ou si l'affichage a expire.
        Iterator<Map.Entry<UUID, HeadState>> headIt = heads.entrySet().iterator();
        while (headIt.hasNext()) {
            Map.Entry<UUID, HeadState> e = headIt.next();
            HeadState h = e.getValue();
            Entity target = Bukkit.getEntity(e.getKey());
            if (!(target instanceof LivingEntity le) || !le.isValid() || le.isDead()
                    || h.until < now || !h.display.isValid()) {
                h.display.remove();
                headIt.remove();
                continue;
            }
            h.display.text(headText(le));
        }

        // Tableau de groupe (~1/2s) : sidebar PROPRE AU GROUPE uniquement + expiration des invitations
        if (tickCount % 2 == 0) {
            Set<Party> done = new HashSet<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                Party party = plugin.parties().get(p);
                if (party != null && done.add(party)) refreshPartyBoard(party);
            }
            plugin.parties().tickInvites();
        }
    }

    /** Affiche/actualise la barre d'XP RPG (cumul des gains proches). */
    public void showXp(Player player, double amount, RpgClass rc, PlayerProfile profile) {
        String mode = cfg.getString("xp-display.mode", "BOSSBAR").toUpperCase(Locale.ROOT);
        if (mode.equals("NONE")) return;

        long now = System.currentTimeMillis();
        XpState st = xp.computeIfAbsent(player.getUniqueId(), k -> new XpState());
        // Gains stack only while the previous display has not expired. With combo off, or after
        // expiry, the counter restarts at this gain's amount.
        boolean combo = cfg.getBoolean("xp-display.combo", true) && st.until >= now;
        st.combo = combo ? st.combo + amount : amount;
        st.until = now + (long) (cfg.getDouble("xp-display.duration-seconds", 5.0) * 1000);

        double req = plugin.levels().xpRequired(profile.getLevel());
        boolean max = profile.getLevel() >= plugin.levels().maxLevel();
        // Level progress is clamped to 0..1 for the bar; at max level the bar is always shown
        // full, whatever the stored XP.
        float progress = max ? 1f : (float) Math.max(0, Math.min(1, profile.getXp() / req));

        // XP is rounded to one decimal: a combo of 12.34 shows as 12.3.
        TagResolver r = Text.ph("xp", Text.format(Math.round(st.combo * 10) / 10.0)),
                cls = Text.ph("class", rc.name), lvl = Text.ph("level", profile.getLevel()),
                pct = Text.ph("percent", (int) Math.floor(progress * 100));

        if (mode.equals("BOSSBAR") || mode.equals("BOTH")) {
            Component title = Text.mm(cfg.getString("xp-display.bossbar.format", "+<xp> XP"), r, cls, lvl, pct);
            if (st.bar == null) {
                st.bar = BossBar.bossBar(title, progress,
                        color(cfg.getString("xp-display.bossbar.color"), BossBar.Color.BLUE),
                        overlay(cfg.getString("xp-display.bossbar.style"), BossBar.Overlay.NOTCHED_10));
                player.showBossBar(st.bar);
            } else {
                st.bar.name(title);
                st.bar.progress(progress);
            }
        }
        // Texte d'XP en actionbar (conserve pour [xpActionbar]) ; sinon efface.
        if (mode.equals("ACTIONBAR") || mode.equals("BOTH")) {
            st.actionbar = Text.mm(cfg.getString("xp-display.actionbar.format", "+<xp> XP"), r, cls, lvl, pct);
            player.sendActionBar(st.actionbar);
        } else {
            // Cleared so xpActionbar never returns stale text when the mode no longer includes
            // ACTIONBAR.
            st.actionbar = null;
        }
    }

    /**
     * Barre d'XP de metier (couleur propre, entierement independante de l'XP RPG).
     * Cumul des gains proches comme la barre d'XP ; disparait apres la duree configuree sans gain.
     * @param job      metier concerne
     * @param level    niveau actuel
     * @param progress progression vers le niveau suivant (0f-1f)
     */
    public void showJobXp(Player player, double amount, Job job, int level, float progress) {
        if (!cfg.getBoolean("job-xp-display.enabled", true)) return;
        long now = System.currentTimeMillis();
        XpState st = jobXp.computeIfAbsent(player.getUniqueId(), k -> new XpState());
        // Unlike the RPG bar, job gains always stack while the bar is still shown; there is no
        // combo switch.
        boolean combo = st.until >= now;
        st.combo = combo ? st.combo + amount : amount;
        st.until = now + (long) (cfg.getDouble("job-xp-display.duration-seconds", 4.0) * 1000);
        Component title = Text.mm(cfg.getString("job-xp-display.format", "<gold>+<xp> XP <job> Niv. <level>"),
                Text.ph("xp", Text.format(Math.round(st.combo * 10) / 10.0)), Text.ph("job", job.name()),
                Text.ph("level", level), Text.ph("percent", (int) Math.floor(progress * 100)));
        if (st.bar == null) {
            st.bar = BossBar.bossBar(title, progress,
                    color(cfg.getString("job-xp-display.color"), BossBar.Color.YELLOW),
                    overlay(cfg.getString("job-xp-display.style"), BossBar.Overlay.NOTCHED_10));
            player.showBossBar(st.bar);
        } else {
            st.bar.name(title);
            st.bar.progress(progress);
        }
    }

    /** Derniere ligne d'XP gagne pour le joueur (si encore affichee) ; sinon null. */
    public Component xpActionbar(Player player) {
        XpState st = xp.get(player.getUniqueId());
        return st != null && st.until >= System.currentTimeMillis() ? st.actionbar : null;
    }

    // =====================================================================
    //  INDICATEURS DE DEGATS
    // =====================================================================

    /** Marque le prochain coup de melee sur [victim] comme CRITIQUE (consomme au degat). */
    public void markCritical(Entity victim) {
        pendingCrit.put(victim.getUniqueId(), Boolean.TRUE);
    }

    /** Renvoie {@code true} si le coup de melee courant sur [victim] est critique. */
    public boolean consumeCritical(Entity victim) {
        // The remove both reads and clears the mark, so a critical applies to one hit only. A
        // victim that was never marked returns false.
        return pendingCrit.remove(victim.getUniqueId()) != null;
    }

    /**
     * @param hasSource le degat a un auteur — sinon degat environnemental,
     *                  ignore par defaut (sauf show-environmental)
     */
    public void damage(LivingEntity victim, Player attacker, boolean hasSource,
                       double amount, boolean critical, boolean skill) {
        ConfigurationSection s = cfg.getConfigurationSection("damage-indicators");
        // Zero or negative damage never spawns an indicator. Player and mob victims are toggled
        // separately.
        if (s == null || !s.getBoolean("enabled", true) || amount <= 0
                || (victim instanceof Player ? !s.getBoolean("show-on-players", true)
                                             : !s.getBoolean("show-on-mobs", true))) return;
        // Degat environnemental SANS auteur : ignore par defaut (show-environmental pour l'activer).
        if (!hasSource && !s.getBoolean("show-environmental", false)) return;
        // Format key priority is critical, then skill, then player-hit, then normal. A critical
        // skill hit uses the critical format.
        String key = critical ? "critical" : skill ? "skill"
                : victim instanceof Player ? "player-hit" : "normal";
        String text = s.getString("formats." + key, "-<damage>");
        Component comp = Text.mm(text, Text.ph("damage", number(amount, s.getInt("decimals", 1))));
        float scale = (float) (critical ? s.getDouble("critical-scale", 1.4) : s.getDouble("scale", 1.0));
        spawnFloating(victim, comp, scale, viewers(s.getString("visible-to", "INVOLVED"), attacker, victim));
    }

    /** Soin : chiffre flottant au-dessus de la cible. */
    public void heal(LivingEntity target, Player healer, double amount) {
        ConfigurationSection s = cfg.getConfigurationSection("damage-indicators");
        // Heals under 0.5 are skipped, so tiny regen ticks do not spawn numbers.
        if (s == null || !s.getBoolean("enabled", true) || amount < 0.5) return;
        Component comp = Text.mm(s.getString("formats.heal", "+<amount>"),
                Text.ph("amount", number(amount, s.getInt("decimals", 1))));
        spawnFloating(target, comp, (float) s.getDouble("scale", 1.0),
                viewers(s.getString("visible-to", "INVOLVED"), healer, target));
    }

    /** null = visible par tous ; sinon les seuls joueurs qui recoivent le display (ou personne). */
    private List<Player> viewers(String mode, Player attacker, LivingEntity victim) {
        mode = mode.toUpperCase(Locale.ROOT);
        if (mode.equals("ALL")) return null;
        List<Player> out = new ArrayList<>();
        if (attacker != null) out.add(attacker);
        if (mode.equals("INVOLVED") && victim instanceof Player p && !p.equals(attacker)) out.add(p);
        return out;
    }

    /** TextDisplay billboard qui monte en retrecissant puis disparait. */
    private void spawnFloating(LivingEntity victim, Component text, float scale, List<Player> viewers) {
        // An empty list means nobody should see it, so no entity is spawned at all.
        if (viewers != null && viewers.isEmpty()) return;
        ConfigurationSection s = cfg.getConfigurationSection("damage-indicators");
        // Duration has a floor of 5 ticks. The display rises rise × duration blocks: 0.035 × 22 =
        // 0.77 blocks by default.
        int duration = Math.max(5, s == null ? 22 : s.getInt("duration-ticks", 22));
        double rise = s == null ? 0.035 : s.getDouble("rise-per-tick", 0.035);
        ThreadLocalRandom r = ThreadLocalRandom.current();
        // Random jitter of ±0.5 horizontally and up to 0.4 in height, so successive hits do not
        // stack on one spot.
        Location loc = victim.getLocation().add(r.nextDouble(-0.5, 0.5),
                victim.getHeight() * 0.75 + r.nextDouble(0, 0.4), r.nextDouble(-0.5, 0.5));
        TextDisplay d = victim.getWorld().spawn(loc, TextDisplay.class, td -> {
            td.text(text);
            td.setPersistent(false);
            td.setBillboard(Display.Billboard.CENTER);
            td.setShadowed(true);
            td.setSeeThrough(false);
            td.setBackgroundColor(Color.fromARGB(0, 0, 0, 0));
            td.setBrightness(new Display.Brightness(15, 15));
            td.setTransformation(new Transformation(new Vector3f(), new AxisAngle4f(),
                    new Vector3f(scale), new AxisAngle4f()));
            // Masque par defaut avant le spawn : seuls les joueurs listes le voient (showEntity).
            if (viewers != null) td.setVisibleByDefault(false);
        });
        if (viewers != null) for (Player p : viewers) p.showEntity(plugin, d);
        floating.add(d);
        // Montee douce : translation vers le haut + leger retrecissement
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (d.isValid()) {
                d.setInterpolationDelay(0);
                d.setInterpolationDuration(duration);
                d.setTransformation(new Transformation(new Vector3f(0, (float) (rise * duration), 0),
                        new AxisAngle4f(), new Vector3f(scale * 0.8f), new AxisAngle4f()));
            }
        }, 2L);
        // Removal runs after the 2-tick delay plus the full interpolation. It also drops the
        // display from floating, so shutdown only removes indicators still alive.
        Bukkit.getScheduler().runTaskLater(plugin, () -> { d.remove(); floating.remove(d); }, duration + 2L);
    }

    /** Formate un degat avec au plus [decimals] decimales (0 = arrondi). */
    private static String number(double v, int decimals) {
        // With decimals 1: 3.04 becomes 3.0 and is shown as "3"; 3.25 is shown as "3.3". Whole
        // results lose the trailing ".0".
        if (decimals <= 0) return String.valueOf(Math.round(v));
        double f = Math.pow(10, decimals);
        double rounded = Math.round(v * f) / f;
        return rounded == Math.floor(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }

    // =====================================================================
    //  BARRE DE CIBLE (BossBar) + TETE AU-DESSUS (TextDisplay)
    // =====================================================================

    public void onHit(Player attacker, LivingEntity victim) {
        ConfigurationSection s = cfg.getConfigurationSection("target-health");
        if (s == null || !s.getBoolean("enabled", true)) return;
        // Self-hits never show a target bar or head.
        if (attacker.equals(victim)
                || (victim instanceof Player ? !s.getBoolean("show-for-players", true)
                                             : !s.getBoolean("show-for-mobs", true))) return;
        String mode = s.getString("mode", "BOTH").toUpperCase(Locale.ROOT);
        long until = System.currentTimeMillis() + (long) (s.getDouble("duration-seconds", 5.0) * 1000);

        // Mise a jour du HUD au tick suivant, sur le thread principal
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!attacker.isOnline()) return;
            boolean alive = victim.isValid() && !victim.isDead();
            if (mode.equals("BOSSBAR") || mode.equals("BOTH")) {
                TargetState st = targets.get(attacker.getUniqueId());
                if (st == null) {
                    st = new TargetState();
                    st.bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.RED,
                            overlay(s.getString("bossbar.style"), BossBar.Overlay.PROGRESS));
                    targets.put(attacker.getUniqueId(), st);
                    attacker.showBossBar(st.bar);
                }
                st.target = victim.getUniqueId();
                // Cible deja morte : la barre ne reste affichee qu'environ 1 s
                st.until = alive ? until : System.currentTimeMillis() + 1000L;
                updateTargetBar(st, victim);
            }
            // No head is created over an already-dead target; only the short-lived bar is shown.
            if (alive && (mode.equals("ABOVE_HEAD") || mode.equals("BOTH"))) {
                showHead(attacker, victim, until);
            }
        });
    }

    private void updateTargetBar(TargetState st, LivingEntity target) {
        ConfigurationSection s = cfg.getConfigurationSection("target-health");
        double max = maxHealth(target);
        // A dead entity may still report leftover health, so it is forced to 0.
        double hp = target.isDead() ? 0 : Math.max(0, target.getHealth());
        float progress = (float) Math.max(0, Math.min(1, hp / max));
        st.bar.name(Text.mm(s.getString("bossbar.format", "<name> <health>/<max_health>"), resolvers(target, hp, max)));
        st.bar.progress(progress);
        // Couleur dynamique selon le pourcentage restant
        int percent = Math.round(progress * 100);
        // The percent is rounded to an integer before the thresholds: with defaults, 30% or less
        // is low, 31 to 60% is medium, and above 60% is high.
        String colorKey = percent <= s.getInt("low-threshold", 30) ? "color-low"
                : percent <= s.getInt("medium-threshold", 60) ? "color-medium" : "color-high";
        st.bar.color(color(s.getString("bossbar." + colorKey), BossBar.Color.RED));
    }

    private void showHead(Player viewer, LivingEntity target, long until) {
        ConfigurationSection s = cfg.getConfigurationSection("target-health.above-head");
        // visible-to: ALL = visible par tous les joueurs ; sinon seulement par ceux qui frappent
        boolean all = s != null && "ALL".equalsIgnoreCase(s.getString("visible-to", "DAMAGERS"));
        HeadState h = heads.get(target.getUniqueId());
        // (Re)cree si absent OU si supprime de l'exterieur (autre plugin, /kill...)
        if (h == null || !h.display.isValid()) {
            h = new HeadState();
            float scale = s == null ? 0.9f : (float) s.getDouble("scale", 0.9);
            float offset = s == null ? 0.45f : (float) s.getDouble("height-offset", 0.45);
            int bg = parseArgb(s == null ? "40000000" : s.getString("background", "40000000"));
            TextDisplay d = target.getWorld().spawn(headLocation(target), TextDisplay.class, td -> {
                td.setPersistent(false);
                td.setBillboard(Display.Billboard.CENTER);
                td.setShadowed(true);
                td.setBackgroundColor(Color.fromARGB(bg));
                td.setAlignment(TextDisplay.TextAlignment.CENTER);
                td.setTransformation(new Transformation(new Vector3f(0, offset, 0), new AxisAngle4f(),
                        new Vector3f(scale), new AxisAngle4f()));
                if (!all) td.setVisibleByDefault(false);
            });
            // Interpolation cote client des teleportations faites par followHeads
            d.setTeleportDuration(2);
            h.display = d;
            heads.put(target.getUniqueId(), h);
        }
        // Hors ALL : le display est montre a chaque joueur qui frappe la cible.
        if (!all && h.viewers.add(viewer.getUniqueId())) viewer.showEntity(plugin, h.display);
        h.until = until;
        h.display.text(headText(target));
    }

    /** Point d'apparition du display (haut de la tete), orientation fixe. */
    private static Location headLocation(LivingEntity target) {
        Location loc = target.getLocation().add(0, target.getHeight(), 0);
        // Yaw and pitch are reset because the billboard faces the camera anyway; this keeps the
        // target's rotation from leaking into teleports.
        loc.setYaw(0f);
        loc.setPitch(0f);
        return loc;
    }

    /** Tache de suivi des tetes au-dessus des cibles (toutes les 2 ticks). */
    private BukkitTask followTask;

    private void followHeads() {
        for (Map.Entry<UUID, HeadState> e : heads.entrySet()) {
            Entity target = Bukkit.getEntity(e.getKey());
            TextDisplay d = e.getValue().display;
            // Entries with an invalid target or display are skipped here; tick removes them on its
            // next pass.
            if (!(target instanceof LivingEntity le) || !d.isValid()) continue;
            Location to = headLocation(le);
            // Teleporte seulement si la cible a bouge ou change de monde.
            if (!to.getWorld().equals(d.getWorld())
                    || to.distanceSquared(d.getLocation()) > 0.0004) {
                d.teleport(to);
            }
        }
    }

    private Component headText(LivingEntity target) {
        ConfigurationSection s = cfg.getConfigurationSection("target-health.above-head");
        double max = maxHealth(target);
        double hp = Math.max(0, target.getHealth());
        return Text.mm(s == null ? "<health>/<max_health>" : s.getString("format", "<health>/<max_health>"),
                resolvers(target, hp, max));
    }

    private TagResolver[] resolvers(LivingEntity target, double hp, double max) {
        ConfigurationSection s = cfg.getConfigurationSection("target-health");
        // maxHealth never returns below 1, so hp / max never divides by zero.
        int pct = (int) Math.round(hp / max * 100);
        // <level_tag> : " [niveau]" si MythicMobs est present et que le mob a un niveau, sinon VIDE.
        // Format du tag configurable (level-format), par defaut " [<level>]".
        String levelTag = "";
        MythicHook mythic = plugin.mythic();
        if (mythic != null && !(target instanceof Player)) {
            Optional<MythicHook.MobInfo> info = mythic.info(target);
            if (info.isPresent() && info.get().level() > 0) {
                // The level is floored before the tag is built, so a level of 7.9 shows as " [7]".
                // Mobs without a level, or with a level of 0, get an empty tag.
                levelTag = s.getString("level-format", " [<level>]")
                        .replace("<level>", Text.format(Math.floor(info.get().level())));
            }
        }
        return new TagResolver[] {
                Text.phc("name", name(target)),
                Text.ph("level_tag", levelTag),
                Text.ph("health", Text.format(Math.ceil(hp * 10) / 10)),
                Text.ph("max_health", Text.format(Math.round(max * 10) / 10.0)),
                Text.ph("percent", pct),
                Text.ph("bar", bar(hp / max, s.getInt("above-head.bar-length", 10),
                        s.getString("above-head.bar-char", "▌"),
                        s.getString("above-head.bar-full", "<green>"),
                        s.getString("above-head.bar-medium", "<yellow>"),
                        s.getString("above-head.bar-low", "<red>"),
                        s.getString("above-head.bar-empty", "<dark_gray>"),
                        s.getInt("medium-threshold", 60), s.getInt("low-threshold", 30))) };
    }

    /** Construit une barre segmentee de vie (couleur + cases pleines + cases grises). */
    private static String bar(double ratio, int length, String ch, String full, String medium,
                              String low, String empty, int mediumThreshold, int lowThreshold) {
        ratio = Math.max(0, Math.min(1, ratio));
        // Partial segments round up: with ratio 0.05 and length 10, one cell is filled. Only a
        // ratio of exactly 0 shows no filled cells.
        int filled = (int) Math.ceil(ratio * length);
        if (ratio <= 0) filled = 0;
        int pct = (int) Math.round(ratio * 100);
        String color = pct <= lowThreshold ? low : pct <= mediumThreshold ? medium : full;
        return color + ch.repeat(filled) + empty + ch.repeat(Math.max(0, length - filled));
    }

    /** Nom affiche d'une entite : nom custom > nom MythicMobs > nom de type traduit. */
    public Component name(LivingEntity e) {
        if (e instanceof Player p) return p.displayName();
        Component custom = e.customName();
        if (custom != null) return custom;
        MythicHook mythic = plugin.mythic();
        if (mythic != null) {
            Component m = mythic.displayName(e);
            if (m != null) return m;
        }
        return Component.translatable(e.getType().translationKey());
    }

    private static double maxHealth(LivingEntity e) {
        AttributeInstance attr = e.getAttribute(Attribute.MAX_HEALTH);
        // Entities without a max-health attribute fall back to 20. The value is floored at 1 so
        // health ratios stay finite.
        return attr == null ? 20 : Math.max(1, attr.getValue());
    }

    // =====================================================================
    //  TABLEAU DE GROUPE (sidebar scoreboard) - isole, propre a chaque joueur
    // =====================================================================

    /**
     * (Re)dessine la sidebar du groupe et l'applique a chaque membre en LIGNE.
     * Appele periodiquement par le tick -> chaque joueur a SON scoreboard,
     * au contenu identique, jamais melange a ceux des autres groupes.
     */
    public void refreshPartyBoard(Party party) {
        ConfigurationSection s = cfg.getConfigurationSection("party-board");
        if (s == null || !s.getBoolean("enabled", true)) return;
        List<Component> lines = new ArrayList<>();
        for (UUID uuid : party.members()) {
            Player p = Bukkit.getPlayer(uuid);
            String leader = party.isLeader(uuid) ? s.getString("leader-symbol", "★ ") : "";
            if (p == null) {
                String n = Bukkit.getOfflinePlayer(uuid).getName();
                lines.add(Text.mm(s.getString("offline-line", "<name>"),
                        Text.ph("name", n == null ? "?" : n)));
                continue;
            }
            PlayerProfile prof = plugin.profiles().get(p);
            RpgClass rc = plugin.classes().effective(prof);
            double max = maxHealth(p);
            double hp = p.isDead() ? 0 : p.getHealth();
            // Sous-templates multi-lignes : member-lines = liste de lignes rendues avec les
            // placeholders <leader>, <name>, <health>, <max_health>, <level>, <class>, <race>,
            // <mana>, <max_mana>, <bar>. Permet plusieurs lignes par membre dans la sidebar.
            ConfigurationSection th = cfg.getConfigurationSection("target-health");
            Race race = plugin.content().race(prof.getRaceId());
            TagResolver[] r = {
                    Text.ph("leader", leader),
                    Text.ph("name", p.getName()),
                    Text.ph("health", (int) Math.ceil(hp)),
                    Text.ph("max_health", (int) Math.ceil(max - 1e-6)),
                    Text.ph("mana", (int) prof.getMana()),
                    Text.ph("max_mana", (int) plugin.stats().maxMana(prof)),
                    Text.ph("class", rc == null ? "<gray>-" : rc.name),
                    Text.ph("race", race == null ? "" : race.name()),
                    Text.ph("level", prof.getLevel()),
                    Text.ph("bar", bar(hp / max, s.getInt("bar-length", 6),
                            th.getString("above-head.bar-char", "▌"),
                            th.getString("above-head.bar-full", "<green>"),
                            th.getString("above-head.bar-medium", "<yellow>"),
                            th.getString("above-head.bar-low", "<red>"),
                            th.getString("above-head.bar-empty", "<dark_gray>"),
                            th.getInt("medium-threshold", 60), th.getInt("low-threshold", 30))) };
            List<String> memberLines = s.getStringList("member-lines");
            // An empty or missing member-lines list falls back to the single line template, so
            // every member always has at least one line.
            if (memberLines.isEmpty()) {
                // `line` simple (1 ligne) si member-lines absent.
                memberLines = List.of(s.getString("line", "<name> <health>"));
            }
            for (String ml : memberLines) lines.add(Text.mm(ml, r));
        }
        String footer = s.getString("footer", "");
        // A blank footer adds no spacer line, so the line count, and with it the reset range in
        // applyBoard, changes with it.
        if (footer != null && !footer.isBlank()) {
            lines.add(Component.empty());
            lines.add(Text.mm(footer, Text.ph("xp_mode", plugin.parties().modeName(party.xpMode())),
                    Text.ph("friendly_fire", plugin.parties().ffName(party.friendlyFire()))));
        }
        Component title = Text.mm(s.getString("title", "Groupe"));
        for (Player p : party.onlineMembers()) applyBoard(p, title, lines);
    }

    /** Applique/actualise le scoreboard du groupe pour UN joueur (cree le sien au 1er passage). */
    private void applyBoard(Player player, Component title, List<Component> lines) {
        Scoreboard sb = partyBoards.get(player.getUniqueId());
        // Reference comparison on purpose: if another plugin swapped the player's scoreboard, a
        // fresh one is built and re-applied. previousBoards is only recorded when sb is null, so
        // the board saved for restoring stays the one the player had before first joining, never
        // one of ours.
        if (sb == null || player.getScoreboard() != sb) {
            // 1re application OU scoreboard remplace par un autre systeme : on reprend la main
            if (sb == null) previousBoards.put(player.getUniqueId(), player.getScoreboard());
            sb = Bukkit.getScoreboardManager().getNewScoreboard();
            partyBoards.put(player.getUniqueId(), sb);
            player.setScoreboard(sb);
        }
        Objective obj = sb.getObjective("cykparty");
        if (obj == null) {
            obj = sb.registerNewObjective("cykparty", Criteria.DUMMY, title);
            obj.setDisplaySlot(DisplaySlot.SIDEBAR);
            obj.numberFormat(NumberFormat.blank()); // pas de scores chiffres a droite
        } else {
            obj.displayName(title);
        }
        // On nettoie les lignes obsoletes (membre parti, footer ajoute/retire) avant
        // d'ecrire : toute entree autre que "l<index>" dans la plage est supprimee.
        for (String entry : new HashSet<>(sb.getEntries())) {
            int index = entry.startsWith("l") ? parseIndex(entry) : -1;
            if (index < 0 || index >= lines.size()) sb.resetScores(entry);
        }
        for (int i = 0; i < lines.size(); i++) {
            Score score = obj.getScore("l" + i);
            // Sidebar order follows the score, highest on top: with 4 lines, l0 gets 4 and l3 gets
            // 1, so config order is kept top to bottom.
            score.setScore(lines.size() - i);   // score croissant = en haut
            score.customName(lines.get(i));     // le score a son propre nom affiche (IDs "l0", "l1"...)
        }
    }

    private static int parseIndex(String entry) {
        try { return Integer.parseInt(entry.substring(1)); } catch (NumberFormatException e) { return -1; }
    }

    /** Restaure le scoreboard d'origine a un joueur (sortie de groupe / deconnexion). */
    public void removePartyBoard(Player player) {
        Scoreboard sb = partyBoards.remove(player.getUniqueId());
        Scoreboard previous = previousBoards.remove(player.getUniqueId());
        // The board is only restored if ours is still active; if another system has replaced it,
        // it is left alone. Without a saved board, the main scoreboard is used.
        if (sb != null && player.getScoreboard() == sb)
            player.setScoreboard(previous != null ? previous : Bukkit.getScoreboardManager().getMainScoreboard());
    }

    // =====================================================================

    private static BossBar.Color color(String name, BossBar.Color def) {
        if (name == null) return def;
        try { return BossBar.Color.valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return def; }
    }

    private static BossBar.Overlay overlay(String name, BossBar.Overlay def) {
        if (name == null) return def;
        try { return BossBar.Overlay.valueOf(name.toUpperCase(Locale.ROOT)); }
        catch (IllegalArgumentException e) { return def; }
    }

    /** Parse un ARGB hexadecimal ("AARRGGBB") pour la couleur de fond d'un TextDisplay. */
    private static int parseArgb(String hex) {
        // Parsed as a long because "FF..." values overflow int; the cast keeps the low 32 bits.
        // Bad input falls back to the same 0x40000000 default as the config.
        try { return (int) Long.parseLong(hex.replace("#", ""), 16); }
        catch (NumberFormatException e) { return 0x40000000; }
    }
}
