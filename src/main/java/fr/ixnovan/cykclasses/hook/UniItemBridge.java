package fr.ixnovan.cykclasses.hook;

import io.github.projectunified.uniitem.all.AllItemProvider;
import io.github.projectunified.uniitem.api.ItemKey;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Pont vers UniItem : objets custom des plugins présents, par clé {@code type:id}. */
public final class UniItemBridge {

    private final AllItemProvider provider = new AllItemProvider();

    /** Types d'objets servis (un par plugin d'objets détecté). */
    public Collection<String> types() {
        return provider.availableTypes();
    }

    /** Objet de la clé {@code type:id}, null s'il est inconnu. */
    public ItemStack item(String id, Player player) {
        return provider.item(ItemKey.fromString(id), player);
    }

    /** Clé {@code type:id} de l'objet, null si ce n'est pas un objet custom. */
    public String key(ItemStack item) {
        ItemKey key = provider.key(item);
        return key == null ? null : key.toString();
    }
}
