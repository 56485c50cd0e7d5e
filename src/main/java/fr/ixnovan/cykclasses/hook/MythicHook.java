package fr.ixnovan.cykclasses.hook;

import fr.ixnovan.cykclasses.util.Text;

import io.lumine.mythic.bukkit.MythicBukkit;
import io.lumine.mythic.core.mobs.ActiveMob;

import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Intégration MythicMobs : mobs custom (nom interne, niveau, nom affiché), objets
 * et compétences. Construit seulement si le plugin MythicMobs est activé.
 */
public final class MythicHook {

    /** Mob MythicMobs : nom interne et niveau. */
    public record MobInfo(String internalName, double level) {}

    private final MythicBukkit mythic = MythicBukkit.inst();

    /** Vide si l'entité n'est pas un mob MythicMobs. */
    public Optional<MobInfo> info(Entity e) {
        return mythic.getMobManager().getActiveMob(e.getUniqueId())
                .map(m -> new MobInfo(m.getMobType(), m.getLevel()));
    }

    /** Nom affiché du mob MythicMobs, null sinon. */
    public Component displayName(LivingEntity e) {
        return mythic.getMobManager().getActiveMob(e.getUniqueId())
                .map(ActiveMob::getDisplayName).map(Text::mm).orElse(null);
    }

    /** Objet MythicMobs {@code id}, null s'il est inconnu. */
    public ItemStack item(String id, int amount) {
        ItemStack it = mythic.getItemManager().getItemStack(id);
        if (it != null) it.setAmount(Math.max(1, amount));
        return it;
    }

    /** Identifiant MythicMobs de l'objet, null si ce n'en est pas un. */
    public String itemId(ItemStack item) {
        return mythic.getItemManager().getMythicTypeFromItem(item);
    }

    /** Lance la compétence MythicMobs {@code skill} ; false si inconnue ou échouée. */
    public boolean castSkill(Player p, String skill, float power) {
        return mythic.getAPIHelper().castSkill(p, skill, power);
    }
}
