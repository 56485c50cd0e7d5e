/*
 * Blocks attacking, shooting, right-click use and wearing of items when a configured item rule
 * matches the item and the player's profile fails that rule's requirements. The event handlers and
 * enforceArmor all call failing. It scans the rules for the given use, matches the item by
 * material, custom id, display name or lore, then checks class, race, job, level and attribute
 * minimums. On a failure the action is cancelled or the worn piece moved back to the inventory.
 * deny then sends the player a message, throttled through the shared lastMessage map; describe
 * builds the default requirement text.
 */
package fr.ixnovan.cykclasses.service;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.content.AttributeDef;
import fr.ixnovan.cykclasses.content.ItemRule;
import fr.ixnovan.cykclasses.content.Job;
import fr.ixnovan.cykclasses.content.Race;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Interdit l'usage/port d'objets aux profils qui ne remplissent pas un prérequis.
 * Une liste de règles vide rend ce service inerte.
 */
public final class ItemRestrictionService implements Listener {

    /**
     * Slots scanned by enforceArmor; the main hand is not among them, so a held item is only
     * checked by the attack, shoot and use handlers.
     */
    private static final EquipmentSlot[] WORN = {EquipmentSlot.HEAD, EquipmentSlot.CHEST,
            EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.OFF_HAND};

    private final CykClasses plugin;
    /**
     * Time of the last denial message per player, in epoch milliseconds; written only by deny and
     * never cleared here.
     */
    private final Map<UUID, Long> lastMessage = new HashMap<>();

    public ItemRestrictionService(CykClasses plugin) {
        this.plugin = plugin;
    }

    /** Renvoie la 1re règle violée pour cet objet et cet usage, ou null si autorisé. */
    public ItemRule failing(Player player, ItemStack item, ItemRule.Use use) {
        // No item, air, an empty rule list or a disabled module all allow the action before any
        // profile lookup.
        if (item == null || item.getType().isAir() || plugin.content().itemRules().isEmpty()
                || !plugin.modules().itemRestrictions()) {
            return null;
        }
        // Holders of this permission skip every rule.
        if (player.hasPermission("cykclasses.bypass.items")) {
            return null;
        }
        PlayerProfile profile = plugin.profiles().get(player);
        // L'identifiant custom n'est résolu qu'à la demande, une seule fois au plus.
        String customId = null;
        // customId can legitimately stay null after lookup, so a separate flag records that the
        // lookup already ran; it runs at most once, and only when a rule listing custom ids is
        // reached.
        boolean customResolved = false;

        for (ItemRule rule : plugin.content().itemRules()) {
            // Rules are checked in configuration order and the first one for this use that matches
            // and is not satisfied is returned, so order decides which message the player sees.
            if (!rule.blocked().contains(use)) continue;
            if (!rule.customIds().isEmpty() && !customResolved) {
                customId = plugin.itemFactory().customId(item);
                customResolved = true;
            }
            // A matching rule whose requirements are met does not end the scan; a later rule can
            // still block the item.
            if (matches(rule, item, customId) && !allowed(rule, profile)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * True si l'objet correspond à l'un des critères déclarés (OU entre critères comme au sein
     * d'un critère). Un critère vide ne filtre rien ; une règle entièrement vide cible tout objet.
     */
    private boolean matches(ItemRule rule, ItemStack item, String customId) {
        // any records whether the rule declared at least one criterion; a rule with only
        // requirements, e.g. minLevel 10, keeps any false and so matches every item.
        boolean any = false;
        if (!rule.materials().isEmpty()) {
            any = true;
            // Patterns must match the whole enum name: ".*_SWORD" matches DIAMOND_SWORD, "SWORD"
            // does not.
            if (anyMatch(rule.materials(), item.getType().name())) return true;
        }
        if (!rule.customIds().isEmpty()) {
            any = true;
            // An item without a custom id cannot satisfy this criterion, but a later criterion may
            // still match it.
            if (customId != null && anyMatch(rule.customIds(), customId)) return true;
        }
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (!rule.nameContains().isEmpty()) {
            any = true;
            if (meta != null && meta.hasDisplayName()) {
                // Both the flattened display name and each needle are lowercased, making this a
                // case-insensitive substring test.
                String name = PlainTextComponentSerializer.plainText().serialize(meta.displayName())
                        .toLowerCase(Locale.ROOT);
                for (String n : rule.nameContains()) {
                    if (name.contains(n.toLowerCase(Locale.ROOT))) return true;
                }
            }
        }
        if (!rule.loreContains().isEmpty()) {
            any = true;
            // Lore is tested line by line, so a needle must fit within a single line.
            if (meta != null && meta.hasLore() && meta.lore() != null) {
                for (Component line : meta.lore()) {
                    String plain = PlainTextComponentSerializer.plainText().serialize(line)
                            .toLowerCase(Locale.ROOT);
                    for (String n : rule.loreContains()) {
                        if (plain.contains(n.toLowerCase(Locale.ROOT))) return true;
                    }
                }
            }
        }
        // Reached only when no declared criterion matched: false if any was declared, true for a
        // rule that declares none.
        return !any;
    }

    /**
     * True when at least one pattern matches the entire value; an empty list gives false.
     */
    private static boolean anyMatch(List<Pattern> patterns, String value) {
        for (Pattern p : patterns) {
            if (p.matcher(value).matches()) return true;
        }
        return false;
    }

    /**
     * Every requirement group must pass, while inside the class, race and job lists a single
     * listed id is enough; an empty list or zero minimum imposes nothing.
     */
    private boolean allowed(ItemRule rule, PlayerProfile p) {
        if (!rule.classes().isEmpty()) {
            // The class list is satisfied by either the profile's class id or its subclass id.
            boolean ok = (p.getClassId() != null && rule.classes().contains(p.getClassId()))
                    || (p.getSubclassId() != null && rule.classes().contains(p.getSubclassId()));
            if (!ok) return false;
        }
        if (!rule.races().isEmpty() && (p.getRaceId() == null || !rule.races().contains(p.getRaceId()))) {
            return false;
        }
        if (!rule.jobs().isEmpty() && (p.getJobId() == null || !rule.jobs().contains(p.getJobId()))) {
            return false;
        }
        if (p.getLevel() < rule.minLevel()) return false;
        // Each attribute minimum is checked separately, e.g. a minimum of 15 fails when the
        // profile's value is 14.
        for (Map.Entry<String, Integer> e : rule.minAttributes().entrySet()) {
            if (p.getAttribute(e.getKey()) < e.getValue()) return false;
        }
        return true;
    }

    /** Résumé des exigences d'une règle, pour le message par défaut. */
    public String describe(ItemRule rule) {
        // Each non-empty requirement adds one part, and ids without a loaded definition are shown
        // raw; class "knight" unknown plus minLevel 10 gives "knight · niv. 10".
        List<String> parts = new ArrayList<>();
        if (!rule.classes().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String c : rule.classes()) {
                RpgClass rc = plugin.classes().get(c);
                names.add(rc == null ? c : Text.plain(rc.name));
            }
            parts.add(String.join(", ", names));
        }
        if (!rule.races().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String r : rule.races()) {
                Race race = plugin.content().race(r);
                names.add(race == null ? r : Text.plain(race.name()));
            }
            parts.add("race " + String.join("/", names));
        }
        if (!rule.jobs().isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String j : rule.jobs()) {
                Job job = plugin.content().job(j);
                names.add(job == null ? j : Text.plain(job.name()));
            }
            parts.add("métier " + String.join("/", names));
        }
        // A minimum level of zero or below is left out of the summary.
        if (rule.minLevel() > 0) parts.add("niv. " + rule.minLevel());
        rule.minAttributes().forEach((k, v) -> {
            AttributeDef a = plugin.content().attribute(k);
            parts.add((a == null ? k : Text.plain(a.name())) + " " + v);
        });
        return String.join(" · ", parts);
    }

    private void deny(Player player, ItemRule rule) {
        long now = System.currentTimeMillis();
        Long last = lastMessage.get(player.getUniqueId());
        // Throttle of one message per player per 2000 ms: a denial at 1000 ms silences one at 2500
        // ms, but one at 3000 ms is sent. Callers cancel the action before calling, so blocking
        // itself is never throttled.
        if (last != null && now - last < 2000) return;
        // The timestamp only moves when a message is sent, so continuous attempts still show one
        // message every two seconds.
        lastMessage.put(player.getUniqueId(), now);
        // A non-blank custom message replaces the generated requirement summary.
        if (rule.message() != null && !rule.message().isBlank()) {
            plugin.messages().send(player, "item-restricted-custom",
                    Text.ph("message", rule.message()));
        } else {
            plugin.messages().send(player, "item-restricted", Text.ph("requirements", describe(rule)));
        }
    }

    // ---- Points d'application --------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only direct player melee is checked here; other damagers and the blasts that a player
        // sets off (explosive arrows) pass through.
        if (!(event.getDamager() instanceof Player player)
                || event.getCause() == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION) return;
        // Les dégâts de compétence ne sont pas soumis à la restriction d'arme.
        if (plugin.combat().isDealingSkillDamage(player.getUniqueId())) return;
        // Only the main-hand item is tested, against ATTACK rules.
        ItemRule rule = failing(player, player.getInventory().getItemInMainHand(), ItemRule.Use.ATTACK);
        if (rule != null) {
            // LOW priority runs this before NORMAL handlers, and ignoreCancelled skips hits
            // another handler already cancelled.
            event.setCancelled(true);
            deny(player, rule);
        }
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onShoot(EntityShootBowEvent event) {
        // Shots from non-player entities are not restricted. The launcher item comes from the
        // event rather than the hand.
        if (!(event.getEntity() instanceof Player player)) return;
        ItemRule rule = failing(player, event.getBow(), ItemRule.Use.SHOOT);
        if (rule != null) {
            event.setCancelled(true);
            deny(player, rule);
        }
    }

    /**
     * Unlike the other handlers this one has no ignoreCancelled, so it also runs on interactions
     * that are already cancelled.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onUse(PlayerInteractEvent event) {
        // Left-clicks and physical interactions are never restricted.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        ItemStack item = event.getItem();
        if (item == null || plugin.skillBar().isIcon(item)) return; // icônes de la barre de compétences ignorées
        ItemRule rule = failing(event.getPlayer(), item, ItemRule.Use.USE);
        if (rule != null) {
            // Only the item use is denied; the clicked block's own interaction result is left
            // untouched.
            event.setUseItemInHand(Event.Result.DENY);
            deny(event.getPlayer(), rule);
        }
    }

    /**
     * Retire les pièces portées dont le joueur ne remplit pas les conditions, les rend à
     * l'inventaire (ou les lâche au sol s'il est plein) et indique la raison.
     */
    public void enforceArmor(Player player, PlayerProfile profile) {
        // Same global short-circuit as failing, sparing a walk over the equipment slots.
        if (plugin.content().itemRules().isEmpty() || !plugin.modules().itemRestrictions()) return;
        PlayerInventory inv = player.getInventory();
        for (EquipmentSlot slot : WORN) {
            ItemStack item = inv.getItem(slot);
            if (item == null || item.getType().isAir()) continue;
            ItemRule rule = failing(player, item, ItemRule.Use.WEAR);
            if (rule == null) continue;
            // The slot is emptied before addItem re-stores the piece. Whatever does not fit is
            // dropped at the player's feet, so the item is kept either way.
            inv.setItem(slot, null);
            inv.addItem(item).values().forEach(rest ->
                    player.getWorld().dropItemNaturally(player.getLocation(), rest));
            // One call per offending slot, but the two-second throttle in deny usually lets only
            // the first message through.
            deny(player, rule);
        }
    }
}
