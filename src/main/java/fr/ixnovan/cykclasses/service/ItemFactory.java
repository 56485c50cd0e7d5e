package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.hook.UniItemBridge;

import java.util.Locale;
import java.util.logging.Level;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Centralise la fabrication d'objets, y compris ceux issus d'autres plugins (UniItem
 * et MythicMobs). Un identifiant sans préfixe (ou préfixé {@code minecraft:}) est un
 * item vanilla ; {@code mythic:id} ou {@code mythicmobs:id} est d'abord tenté auprès
 * de MythicMobs ; toute clé {@code plugin:id} est ensuite tentée auprès d'UniItem.
 */
public final class ItemFactory {

    private final CykClasses plugin;
    private UniItemBridge uni;

    public ItemFactory(CykClasses plugin) {
        this.plugin = plugin;
    }

    /**
     * Active le pont UniItem. En cas d'échec, le pont reste désactivé et un
     * avertissement est journalisé.
     */
    public void init() {
        try {
            uni = new UniItemBridge();
            plugin.getLogger().info("Objets custom (UniItem) : " + String.join(", ", uni.types()));
        } catch (Throwable t) {
            uni = null;
            plugin.getLogger().log(Level.WARNING,
                    "UniItem indisponible : seuls les objets vanilla et MythicMobs sont gérés.", t);
        }
    }

    /** Résout un identifiant en objet, ou {@code null} si la source n'est pas disponible. */
    public ItemStack create(String id, int amount, Player player) {
        if (id == null || id.isBlank()) return null;
        String lower = id.toLowerCase(Locale.ROOT);
        // A bare name or one with the minecraft: prefix is vanilla; matchMaterial handles both
        // forms.
        if (!id.contains(":") || lower.startsWith("minecraft:")) {
            Material m = Material.matchMaterial(id);
            // The amount is clamped to at least 1, and air or unknown names give null.
            return m == null || m.isAir() ? null : new ItemStack(m, Math.max(1, amount));
        }
        if ((lower.startsWith("mythic:") || lower.startsWith("mythicmobs:")) && plugin.mythic() != null) {
            // The prefix up to the first colon is removed before asking MythicMobs.
            ItemStack it = plugin.mythic().item(id.substring(id.indexOf(':') + 1), amount);
            if (it != null) return it;
        }
        // UniItem is also tried for mythic ids when MythicMobs returns nothing or is absent, using
        // the full prefixed id.
        if (uni != null) {
            ItemStack it = uni.item(id, player);
            if (it != null) { it.setAmount(Math.max(1, amount)); return it; }
        }
        return null;
    }

    /** Clé personnalisée avec son préfixe ({@code mythic:...} ou clé UniItem), null sinon. */
    public String customId(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        if (plugin.mythic() != null) {
            String m = plugin.mythic().itemId(item);
            // Lowercased so keys compare the same way as the ids given to create.
            if (m != null) return ("mythic:" + m).toLowerCase(Locale.ROOT);
        }
        if (uni != null) {
            String k = uni.key(item);
            if (k != null) return k.toLowerCase(Locale.ROOT);
        }
        return null;
    }
}
