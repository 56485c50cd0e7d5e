/*
 * Builds the job selection inventory with one icon per loaded job, listing its description,
 * permanent perks, the viewer's level in that job, the exclusivity rules that name it, and a
 * quality-crafting note. Clicking a job hands it to the character service, and the inventory
 * closes only if that call reports success. The bottom row holds a "later" button while the
 * profile has no job, a specialization button once the current job defines specializations, and a
 * close button. frame() runs after every item is placed.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.content.JobRule;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** Permet de CHOISIR (ou changer) le métier. Fermable/rouvrable. */
public final class JobGui extends Gui {

    public JobGui(CykClasses plugin, Player viewer) {
        // Rows are ceil(jobs / 7) + 2, clamped to 3..6, because seven icons fit per row between
        // the borders, plus a top row and a bottom row. For example, 9 jobs give 2 + 2 = 4 rows.
        // 30 jobs would need 7 rows but get 6, and the loop drops the jobs that don't fit.
        super(plugin, viewer, Math.max(3, Math.min(6,
                (int) Math.ceil(plugin.content().jobs().size() / 7.0) + 2)),
              plugin.messages().get("job.gui-title"));
    }

    @Override protected void build() {
        PlayerProfile p = plugin.profiles().get(viewer);
        int slot = 10;
        for (Job job : plugin.content().jobs()) {
            // Slot 10 is row 1, column 1. When the counter reaches the right border column (slot %
            // 9 == 8, e.g. 17), it jumps by two to column 1 of the next row (19).
            if (slot % 9 == 8) slot += 2;
            // Stops before the bottom row, which is reserved for the control buttons.
            if (slot >= getInventory().getSize() - 9) break;
            boolean current = job.id().equals(p.getJobId());
            ItemBuilder b = new ItemBuilder(job.icon())
                    .name(job.name())
                    .lore(Text.itemLore(job.description()))
                    .glow(current);
            // Bonus permanents
            var mods = job.modifiers().describe();
            if (!mods.isEmpty() || !job.effects().isEmpty()) {
                b.lore("").lore(plugin.messages().raw("job.perks"));
                mods.forEach(l -> b.lore("<gray>• " + l));
                // Effect names use the key without its namespace, with underscores shown as
                // spaces. The amplifier is zero-based, so amplifier 0 is displayed as level 1.
                job.effects().forEach(e -> b.lore("<gray>• <aqua>" + e.type().getKey().getKey().replace('_', ' ')
                        + " " + (e.amplifier() + 1)));
            }
            int level = p.getJobLevel(job.id());
            b.lore("").lore(plugin.messages().raw("job.level-line")
                    .replace("<level>", String.valueOf(level))
                    .replace("<max>", String.valueOf(plugin.jobs().maxLevel())));
            // Règles d'exclusivité liées à ce métier
            List<JobRule> rules = plugin.content().jobRules().stream()
                    .filter(r -> r.jobs().contains(job.id())).toList();
            if (!rules.isEmpty()) {
                b.lore("").lore(plugin.messages().raw("job.exclusive")
                        .replace("<count>", String.valueOf(rules.size())));
                // The header counts every matching rule, but at most eight rules are listed.
                rules.stream().limit(8).forEach(r -> {
                    // A level tag is added only when the rule needs more than level 1. It is green
                    // if the viewer's level in this job reaches that level and red otherwise, e.g.
                    // minLevel 5 at level 3 gives a red "(niv. 5)".
                    String lvl = r.minLevel() > 1
                            ? (level >= r.minLevel() ? " <green>(niv. " : " <red>(niv. ") + r.minLevel() + ")" : "";
                    b.lore("<gray>• " + plugin.jobDescriptions().describe(r) + lvl);
                });
            }
            // Fabrication d'équipement en qualité
            if (plugin.gear().isQualityCraft(job.id(), Material.IRON_SWORD)
                    || plugin.gear().isQualityCraft(job.id(), Material.IRON_CHESTPLATE)) {
                b.lore(plugin.messages().raw("job.quality-line"));
            }
            b.lore("").lore(plugin.messages().raw(current ? "job.current" : "gui.click-choose"));
            set(slot++, b.build(), e -> {
                // The inventory stays open when chooseJob returns false.
                if (plugin.character().chooseJob(viewer, job)) viewer.closeInventory();
            });
        }
        int last = getInventory().getSize() - 9;
        // The "later" button appears only while no job is chosen, and clicking it marks the job
        // prompt as done on the profile.
        if (p.getJobId() == null) {
            set(last + 4, new ItemBuilder(Material.CLOCK).name(plugin.messages().raw("job.later")).build(), e -> {
                p.setJobPromptDone(true); viewer.closeInventory();
                plugin.messages().send(viewer, "job.later-info");
            });
        }
        // Spécialisation de métier : disponible au plus petit niveau requis parmi les spécialisations
        var jobDef = plugin.content().job(p.getJobId());
        if (jobDef != null && !jobDef.specializations().isEmpty()) {
            var spec = plugin.jobs().spec(p);
            // The button unlocks at the lowest minLevel among the job's specializations. The map
            // was already checked non-empty, so the orElse value is not reached here.
            int minLvl = jobDef.specializations().values().stream()
                    .mapToInt(s -> s.minLevel()).min().orElse(20);
            boolean ready = plugin.jobs().level(p) >= minLvl;
            set(last + 6, new ItemBuilder(spec != null ? spec.icon() : Material.NETHER_STAR)
                    .name(plugin.messages().raw("spec.button")
                            + (spec == null ? "" : " <white>" + Text.plain(spec.name())))
                    .lore(spec != null
                            ? plugin.messages().raw("spec.button-chosen")
                            : ready
                                ? plugin.messages().raw("spec.button-ready")
                                : plugin.messages().raw("spec.button-locked")
                                        .replace("<level>", String.valueOf(minLvl)))
                    .glow(spec == null && ready)
                    .build(), e -> new SpecGui(plugin, viewer).open());
        }
        set(last + 8, new ItemBuilder(Material.BARRIER).name(plugin.messages().raw("gui.close")).build(),
                e -> viewer.closeInventory());
        frame();
    }
}
