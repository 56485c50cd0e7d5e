/*
 * Draws one of the viewer's skill trees in a six-row inventory, placing each node at slot y * 9 +
 * x. Each node is coloured and described by its current rank and by whether the character service
 * would allow another investment. Node lore lists per-rank stat modifiers and the percentage
 * changes the node applies to named active skills. Clicking a node calls invest and redraws. The
 * bottom row holds the point counter, a back button, a shift-click tree reset and, when there are
 * several trees, a button that cycles to the next one; its free slots are filled with black panes.
 */
package fr.ixnovan.cykclasses.gui;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.SkillMod;
import fr.ixnovan.cykclasses.content.SkillTree;
import fr.ixnovan.cykclasses.content.TreeNode;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.model.SkillDefinition;
import fr.ixnovan.cykclasses.util.ItemBuilder;
import fr.ixnovan.cykclasses.util.Text;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Arbre de compétences du joueur : ses nœuds, chacun avec ses rangs, ses coûts et ses effets.
 *
 * <p>Les nœuds montrent ce qu'ils font RÉELLEMENT, y compris leurs modifications des
 * compétences actives (puissance, recharge, mana).</p>
 */
public final class SkillTreeGui extends Gui {

    /**
     * Index into the viewer's tree list. Both the title and build clamp it down to the last tree,
     * so an index past the end shows the last tree.
     */
    private final int treeIndex;

    public SkillTreeGui(CykClasses plugin, Player viewer, int treeIndex) {
        super(plugin, viewer, 6, title(plugin, viewer, treeIndex));
        this.treeIndex = treeIndex;
    }

    /**
     * Static because the title must exist for the super constructor, before treeIndex is assigned.
     * It falls back to "?" when the viewer has no tree.
     */
    private static Component title(CykClasses plugin, Player viewer, int i) {
        List<SkillTree> trees = plugin.stats().treesOf(plugin.profiles().get(viewer));
        String t = trees.isEmpty() ? "?" : trees.get(Math.min(i, trees.size() - 1)).title();
        return Text.mm("<dark_gray>" + Text.plain(t));
    }

    @Override
    protected void build() {
        PlayerProfile p = plugin.profiles().get(viewer);
        List<SkillTree> trees = plugin.stats().treesOf(p);
        // With no tree, the viewer gets a message and the inventory closes without placing any
        // items.
        if (trees.isEmpty()) { plugin.messages().send(viewer, "tree.none"); viewer.closeInventory(); return; }
        SkillTree tree = trees.get(Math.min(treeIndex, trees.size() - 1));
        RpgClass rc = plugin.classes().effective(p);

        for (TreeNode node : tree.nodes().values()) {
            // Ranks are stored on the profile under the key classId:nodeId, so identical node ids
            // in different trees stay separate.
            int rank = p.getNodeRank(tree.classId() + ":" + node.id());
            // A null reason means the node can be invested in now. Otherwise the string is shown
            // as the refusal line.
            String reason = plugin.character().cannotInvest(p, tree, node);
            boolean maxed = rank >= node.maxRank();
            boolean available = reason == null;

            // A node with no rank that cannot be invested in is shown as a gray pane instead of
            // its icon.
            Material mat = rank <= 0 && !available
                    ? Material.GRAY_STAINED_GLASS_PANE : node.icon();
            ItemBuilder b = new ItemBuilder(mat)
                    .name((maxed ? "<gold>" : rank > 0 ? "<green>" : available ? "<yellow>" : "<dark_gray>")
                            + Text.plain(node.name()) + " <gray>[" + rank + "/" + node.maxRank() + "]")
                    .glow(rank > 0)
                    .lore(Text.itemLore(node.description()));

            // Ce que le nœud fait réellement, rang par rang
            List<String> mods = node.modifiers().describe();
            if (!mods.isEmpty() || !node.skillMods().isEmpty()) {
                b.lore("").lore(plugin.messages().raw("tree.per-rank"));
                mods.forEach(l -> b.lore("<gray>• " + l));
                // Ce qu'il fait aux compétences : vrais noms d'actifs, vrais chiffres
                for (Map.Entry<String, SkillMod> e : node.skillMods().entrySet()) {
                    // Skill names resolve through the effective class. An unknown key, or a
                    // missing class, shows the raw key instead.
                    SkillDefinition sd = rc == null ? null : rc.skills().get(e.getKey());
                    String name = sd == null ? e.getKey() : Text.plain(sd.name);
                    SkillMod m = e.getValue();
                    // Damage is coloured as higher-is-better, while cooldown and mana are coloured
                    // as lower-is-better.
                    if (m.damage != 0) b.lore("<gray>• <light_purple>" + name
                            + "</light_purple> : " + pct(m.damage, false) + " puissance");
                    if (m.cooldown != 0) b.lore("<gray>• <light_purple>" + name
                            + "</light_purple> : " + pct(m.cooldown, true) + " recharge");
                    if (m.mana != 0) b.lore("<gray>• <light_purple>" + name
                            + "</light_purple> : " + pct(m.mana, true) + " mana");
                }
            }
            // "point" gets an "s" only for costs above 1.
            b.lore("").lore("<gray>Coût : <white>" + node.cost() + "</white> point"
                    + (node.cost() > 1 ? "s" : "") + " par rang");
            // The maxed line takes precedence over the available line. The refusal reason shows
            // only for nodes that are neither maxed nor available.
            if (maxed) b.lore(plugin.messages().raw("tree.maxed-line"));
            else if (available) b.lore(plugin.messages().raw("tree.click"));
            else b.lore("<red>✘ " + reason);

            // Nodes are placed by their own coordinates, e.g. x 4 and y 2 give slot 22.
            int slot = node.y() * 9 + node.x();
            set(slot, b.build(), e -> { plugin.character().invest(viewer, tree, node); open(); });
        }

        // Cartouche de points disponibles
        int pts = plugin.stats().availableSkillPoints(p);
        set(49, new ItemBuilder(Material.EXPERIENCE_BOTTLE)
                .name(plugin.messages().raw("tree.points").replace("<points>", String.valueOf(pts)))
                .lore(plugin.messages().raw("tree.points-desc").replace("<per_level>",
                        String.valueOf(plugin.getConfig().getInt("progression.skill-points-per-level", 1))))
                .build(), null);

        // Passer à l'autre arbre ?
        if (trees.size() > 1) {
            // Cycles to the following tree, wrapping around: with two trees, index 1 leads back to
            // 0.
            int next = (trees.indexOf(tree) + 1) % trees.size();
            set(53, new ItemBuilder(Material.SPECTRAL_ARROW)
                    .name(plugin.messages().raw("tree.switch").replace("<tree>",
                            Text.plain(trees.get(next).title()))).build(),
                    e -> new SkillTreeGui(plugin, viewer, next).open());
        }
        set(45, new ItemBuilder(Material.ARROW).name(plugin.messages().raw("gui.back")).build(),
                e -> new ClassSelectGui(plugin, viewer).open());
        // Réinitialiser les arbres (shift-clic requis)
        set(47, new ItemBuilder(Material.TNT)
                .name(plugin.messages().raw("tree.reset-button"))
                .lore(plugin.messages().raw("tree.reset-desc").replace("<hours>",
                        String.valueOf(plugin.getConfig().getLong("progression.tree-reset-cooldown-hours", 24L))))
                .build(), e -> {
                    // Only a shift-click triggers the reset; a plain click does nothing.
                    if (e.isShiftClick()) { plugin.character().resetTree(viewer, false); open(); }
                });

        ItemStack bar = new ItemBuilder(Material.BLACK_STAINED_GLASS_PANE).name(" ").build();
        // Only empty bottom-row slots get a pane, so the buttons set above are kept.
        for (int i = 45; i < 54; i++) if (getInventory().getItem(i) == null) getInventory().setItem(i, bar);
    }

    /** Affiche un pourcentage signé et coloré (vert = mieux). */
    private static String pct(double v, boolean lowerIsBetter) {
        // A value is good when positive, unless lower is better, in which case it is good when
        // negative. A value of zero is coloured red either way.
        boolean good = lowerIsBetter ? v < 0 : v > 0;
        // v is a fraction: a cooldown of -0.15 gives p = -15 and "<green>-15%", while a damage of
        // 0.2 gives "<green>+20%". Negative values already carry their minus sign, so only
        // positive ones get a "+".
        long p = Math.round(v * 100);
        return (good ? "<green>" : "<red>") + (p > 0 ? "+" : "") + p + "%<gray>";
    }
}
