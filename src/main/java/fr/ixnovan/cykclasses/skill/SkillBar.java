package fr.ixnovan.cykclasses.skill;

import fr.ixnovan.cykclasses.CykClasses;
import fr.ixnovan.cykclasses.data.PlayerProfile;
import fr.ixnovan.cykclasses.model.RpgClass;
import fr.ixnovan.cykclasses.model.SkillDefinition;
import fr.ixnovan.cykclasses.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.inventory.meta.components.UseCooldownComponent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Mode incantation : la barre d'objets du joueur est remplacée par ses sorts.
 *
 * L'objet tenu est déplacé au dernier emplacement de la barre et reste en main.
 *
 * La barre d'origine est sauvegardée en mémoire et dans les données persistantes
 * du joueur : elle est rendue à la sortie du mode, ou restaurée par
 * {@link #recover} après un arrêt imprévu.
 */
public final class SkillBar {


    /** Nombre d'emplacements de sorts dans la barre. */
    public static final int SKILL_SLOTS = 8;
    /** Slot d'hébergement de l'objet tenu pendant le mode (8 = dernier de la barre). */
    public static final int HAND_SLOT = 8;

    private final CykClasses plugin;
    private final NamespacedKey iconKey;
    private final NamespacedKey savedKey;
    private final NamespacedKey savedSlotKey;
    /** Barres sauvegardées des joueurs en mode incantation (mémoire). */
    private final Map<UUID, Saved> saved = new HashMap<>();

    /**
     * In-memory copy of the original hotbar: nine clones (null for empty slots) plus the slot that
     * was held on entry.
     */
    private record Saved(ItemStack[] hotbar, int heldSlot) {}

    public SkillBar(CykClasses plugin) {
        this.plugin = plugin;
        this.iconKey = new NamespacedKey(plugin, "skill_icon");
        this.savedKey = new NamespacedKey(plugin, "saved_hotbar");
        this.savedSlotKey = new NamespacedKey(plugin, "saved_held_slot");
    }

    /**
     * Cast mode is exactly "has an in-memory backup"; profile.setCastMode is only a mirror of this
     * state.
     */
    public boolean isActive(Player player) {
        return saved.containsKey(player.getUniqueId());
    }

    /** Vrai si l'objet est une icône de sort du plugin. */
    public boolean isIcon(ItemStack item) {
        // Cheap early-outs so that air and items without meta are never counted as icons.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(iconKey, PersistentDataType.STRING);
    }

    public void toggle(Player player) {
        if (isActive(player)) exit(player, true); else enter(player);
    }

    public void enter(Player player) {
        PlayerProfile profile = plugin.profiles().get(player);
        RpgClass rc = plugin.classes().effective(profile);
        if (rc == null) {
            plugin.messages().send(player, "no-class");
            return;
        }
        // Checked after the class check so a player with no class still gets the message;
        // re-entering would overwrite the backup with a bar made of icons.
        if (isActive(player)) return;

        PlayerInventory inv = player.getInventory();
        int held = inv.getHeldItemSlot();
        // All 9 slots are saved, not just SKILL_SLOTS, because HAND_SLOT is reused and gets
        // overwritten.
        ItemStack[] hotbar = new ItemStack[9];
        for (int i = 0; i < 9; i++) {
            ItemStack it = inv.getItem(i);
            // Clones so that later changes to the live stacks do not alter the backup.
            hotbar[i] = it == null ? null : it.clone();
        }
        Saved s = new Saved(hotbar, held);
        saved.put(player.getUniqueId(), s);
        // Written to the player's data before the bar is cleared, so a crash from here on can be
        // undone by recover.
        persist(player, s);

        // L'objet tenu est déplacé au dernier slot puis gardé en main.
        ItemStack hand = hotbar[held];
        // The whole bar is emptied so that refresh, which only overwrites empty slots or icons,
        // can place every icon.
        for (int i = 0; i < 9; i++) inv.setItem(i, null);
        inv.setItem(HAND_SLOT, hand);
        inv.setHeldItemSlot(HAND_SLOT);

        // Must run after the move to HAND_SLOT: refresh only covers slots 0..7, so the held item
        // is never overwritten.
        refresh(player);
        applyCooldownOverlays(player, profile, rc);
        profile.setCastMode(true);
        plugin.messages().send(player, "cast-mode-on");
        player.playSound(Sound.sound(Key.key("block.amethyst_block.chime"), Sound.Source.PLAYER, 1f, 1.4f));
    }

    public void exit(Player player, boolean feedback) {
        // Removed first so that isActive is already false for anything triggered while restoring.
        Saved s = saved.remove(player.getUniqueId());
        PlayerProfile profile = plugin.profiles().getIfLoaded(player.getUniqueId());
        if (profile != null) profile.setCastMode(false);
        // The profile flag is reset even when there is no backup, so a stale flag is cleared.
        if (s == null) return;
        restore(player, s);
        // The copy in the player's data is only removed after a successful restore.
        clearPersisted(player);
        if (feedback) {
            plugin.messages().actionBar(player, "cast-mode-off");
            player.playSound(Sound.sound(Key.key("block.amethyst_block.chime"), Sound.Source.PLAYER, 1f, 0.7f));
        }
    }

    /**
     * Restaure la barre d'origine. L'objet présent au slot de main retourne dans le
     * slot tenu à l'entrée ; les autres objets trouvés dans la barre sont rendus à
     * l'inventaire, ou lâchés au sol s'il est plein.
     */
    private void restore(Player player, Saved s) {
        PlayerInventory inv = player.getInventory();
        // Read before the icons are purged: the item currently in hand is what returns to the
        // original held slot, so any swap made during the mode carries over.
        ItemStack hand = inv.getItem(HAND_SLOT);
        if (isIcon(hand)) hand = null;
        // Les icônes de sort sont toujours purgées.
        for (int i = 0; i < 9; i++) {
            if (isIcon(inv.getItem(i))) inv.setItem(i, null);
        }
        // Tout ce qui se trouve encore dans la barre est mis à l'écart afin de
        // pouvoir restaurer l'état d'origine sans le perdre.
        List<ItemStack> overflow = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            if (i == HAND_SLOT) {
                ItemStack occupant = inv.getItem(HAND_SLOT);
                // Compared with equals, so a stack identical to the held item is taken as the held
                // item itself and is not duplicated.
                if (occupant != null && !occupant.isEmpty() && !occupant.equals(hand)) {
                    overflow.add(occupant);
                }
                inv.setItem(HAND_SLOT, null);
            } else {
                ItemStack occupant = inv.getItem(i);
                if (occupant != null && !occupant.isEmpty()) {
                    overflow.add(occupant);
                    inv.setItem(i, null);
                }
            }
        }
        // The held slot gets the current held item rather than the backup copy, which was already
        // moved into HAND_SLOT on entry.
        for (int i = 0; i < 9; i++) {
            if (i == s.heldSlot()) inv.setItem(i, hand);
            else inv.setItem(i, s.hotbar()[i]);
        }
        inv.setHeldItemSlot(s.heldSlot());
        for (ItemStack it : overflow) {
            // addItem returns whatever did not fit; that remainder is dropped at the player's feet
            // so nothing is lost.
            inv.addItem(it).values().forEach(rest ->
                    player.getWorld().dropItemNaturally(player.getLocation(), rest));
        }
    }

    /** Récupère une barre laissée en mode incantation (arrêt/crash du serveur). */
    public void recover(Player player) {
        PersistentDataContainer pdc = player.getPersistentDataContainer();
        // Present only if the player logged out or the server stopped without exit being called.
        byte[] bytes = pdc.get(savedKey, PersistentDataType.BYTE_ARRAY);
        if (bytes != null) {
            try {
                ItemStack[] items = ItemStack.deserializeItemsFromBytes(bytes);
                ItemStack[] hotbar = new ItemStack[9];
                // Bounded by both 9 and the array length, so a truncated save fills the remaining
                // slots with null.
                for (int i = 0; i < 9 && i < items.length; i++) {
                    hotbar[i] = items[i] == null || items[i].isEmpty() ? null : items[i];
                }
                // Slot 0 if the index was never written.
                int held = pdc.getOrDefault(savedSlotKey, PersistentDataType.INTEGER, 0);
                restore(player, new Saved(hotbar, held));
                plugin.getLogger().info("Barre d'objets de " + player.getName()
                        + " restaurée après un arrêt imprévu.");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Restauration impossible de la barre de " + player.getName(), e);
            }
            // Cleared even after a failure, so a corrupted save is not replayed at every login.
            clearPersisted(player);
        }
        // Dans tous les cas : purge toute icône éventuellement restée dans l'inventaire.
        PlayerInventory inv = player.getInventory();
        // Walks the whole inventory, not just the bar, since icons may have been moved elsewhere.
        for (int i = 0; i < inv.getSize(); i++) {
            if (isIcon(inv.getItem(i))) inv.setItem(i, null);
        }
    }

    /**
     * Gère la mort en mode incantation : les icônes ne sont jamais droppées ; les
     * objets de la barre d'origine sont ajoutés aux drops, sauf si
     * {@code keepInventory} est actif (la barre d'origine est alors rendue via
     * {@link #exit}).
     */
    public void handleDeath(Player player, List<ItemStack> drops, boolean keepInventory) {
        // Runs even outside cast mode so that an icon can never be dropped.
        drops.removeIf(this::isIcon);
        Saved s = saved.get(player.getUniqueId());
        if (s == null) return;
        if (keepInventory) {
            exit(player, false);
        } else {
            saved.remove(player.getUniqueId());
            PlayerProfile profile = plugin.profiles().getIfLoaded(player.getUniqueId());
            if (profile != null) profile.setCastMode(false);
            for (int i = 0; i < 9; i++) {
                // The held item sits in HAND_SLOT of the live inventory, so it is already in
                // drops; adding it again would duplicate it.
                if (i == s.heldSlot()) continue;
                if (s.hotbar()[i] != null && !s.hotbar()[i].isEmpty()) drops.add(s.hotbar()[i]); // already cloned
            }
            // Purge des icônes restées dans la barre.
            PlayerInventory inv = player.getInventory();
            for (int i = 0; i < 9; i++) if (isIcon(inv.getItem(i))) inv.setItem(i, null);
            clearPersisted(player);
        }
    }

    /** Sort tous les joueurs du mode incantation (arrêt du serveur). */
    public void exitAll() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            if (isActive(player)) exit(player, false);
        }
    }

    /** Actualise toutes les icônes dans les 8 emplacements. */
    public void refresh(Player player) {
        if (!isActive(player)) return;
        PlayerProfile profile = plugin.profiles().get(player);
        RpgClass rc = plugin.classes().effective(profile);
        if (rc == null) {
            exit(player, false);
            return;
        }
        // A skill's position in the bar is its position in rc.skills(); castSlot and showCooldown
        // rely on this same order.
        List<SkillDefinition> skills = new ArrayList<>(rc.skills().values());
        PlayerInventory inv = player.getInventory();
        for (int i = 0; i < SKILL_SLOTS; i++) {
            ItemStack current = inv.getItem(i);
            // On n'écrase que les slots vides ou déjà occupés par une icône du plugin :
            // un slot qui contient un vrai objet garde son contenu.
            if (current != null && !current.isEmpty() && !isIcon(current)) continue;

            // Slots past the number of skills are emptied if they still hold an old icon.
            ItemStack icon = i < skills.size() ? icon(profile, skills.get(i), i) : null;
            if (icon == null) {
                if (current != null && !current.isEmpty()) inv.setItem(i, null);
            } else if (current == null || !current.isSimilar(icon)
                    || current.getAmount() != icon.getAmount()) {
                inv.setItem(i, icon);
            }
        }
    }

    /**
     * Construit l'icône d'un sort, avec un cooldown d'utilisation natif et une
     * quantité égale aux secondes de recharge restantes.
     */
    private ItemStack icon(PlayerProfile profile, SkillDefinition s, int index) {
        long now = System.currentTimeMillis();
        boolean locked = profile.getLevel() < s.unlockLevel;
        long cd = profile.getCooldownEnd(s.id) - now;
        boolean noMana = profile.getMana() < s.manaCost;

        Material mat = locked
                ? material("casting.locked-icon", Material.GRAY_DYE)
                : s.icon;
        // Le compteur de l'icône affiche les secondes restantes.
        ItemStack item = new ItemStack(mat, cd > 0 && !locked
                ? (int) Math.min(64, Math.max(1, Math.ceil(cd / 1000.0)))
                : 1);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        String prefix = locked ? "<dark_gray>"
                : cd > 0 ? "<red>"
                : noMana ? "<blue>"
                : "";
        meta.displayName(Text.item("<white>" + (index + 1) + ". </white>"
                + prefix + (locked ? Text.plain(s.name) : s.name)));

        List<Component> lore = new ArrayList<>(Text.itemLore(s.description));
        lore.add(Component.empty());
        if (s.manaCost > 0) {
            lore.add(plugin.messages().item(noMana ? "skillbar.mana-missing" : "gui.skill-mana",
                    Text.ph("mana", Text.format(s.manaCost))));
        }
        if (s.healthCost > 0) {
            lore.add(plugin.messages().item("gui.skill-health",
                    Text.ph("health", Text.format(s.healthCost / 2.0) + "❤")));
        }
        if (locked) {
            lore.add(plugin.messages().item("gui.skill-locked", Text.ph("level", s.unlockLevel)));
        } else if (cd > 0) {
            lore.add(plugin.messages().item("skillbar.cooldown",
                    Text.ph("time", Text.format(Math.ceil(cd / 100.0) / 10.0))));
        } else {
            lore.add(plugin.messages().item("gui.skill-cooldown", Text.ph("cooldown", Text.format(s.cooldown))));
        }
        meta.lore(lore);
        // Every flag is hidden so that vanilla tooltips do not crowd the skill lore.
        meta.addItemFlags(ItemFlag.values());

        // Item model de la définition. Les icônes verrouillées gardent le matériau
        // configuré.
        if (!locked && s.iconModel != null && !s.iconModel.isBlank()) {
            NamespacedKey model = NamespacedKey.fromString(s.iconModel);
            if (model != null) meta.setItemModel(model);
        }
        if (!locked && s.customModelData != null) {
            // Valeur de modèle personnalisé transmise en flottant.
            CustomModelDataComponent cmd = meta.getCustomModelDataComponent();
            cmd.setFloats(List.of(s.customModelData.floatValue()));
            meta.setCustomModelDataComponent(cmd);
        }

        // Cooldown d'utilisation natif du sort.
        UseCooldownComponent useCd = meta.getUseCooldown();
        // Floor of 0.05 s so that a zero cooldown still sets a positive native component value.
        useCd.setCooldownSeconds((float) Math.max(0.05, s.cooldown));
        useCd.setCooldownGroup(cooldownGroup(s));
        meta.setUseCooldown(useCd);
        meta.setMaxStackSize(64);
        // The skill id in the PDC is what isIcon relies on to tell icons apart from real items.
        meta.getPersistentDataContainer().set(iconKey, PersistentDataType.STRING, s.id);
        item.setItemMeta(meta);
        return item;
    }

    private NamespacedKey cooldownGroup(SkillDefinition s) {
        // Un seul groupe de cooldown par sort : toutes les icônes du même sort le
        // partagent.
        return new NamespacedKey(plugin, "skill/" + s.id.replaceAll("[^a-z0-9_./-]", "_"));
    }

    /**
     * Applique immédiatement l'assombrissement natif sur l'icône du sort lancé,
     * avec le multiplicateur de recharge du joueur.
     */
    public void showCooldown(Player player, SkillDefinition s) {
        if (!isActive(player) || s.cooldown <= 0) return;
        PlayerProfile profile = plugin.profiles().get(player);
        RpgClass rc = plugin.classes().effective(profile);
        if (rc == null) return;
        List<SkillDefinition> skills = new ArrayList<>(rc.skills().values());
        int index = skills.indexOf(s);
        if (index < 0 || index >= SKILL_SLOTS) return;
        ItemStack icon = player.getInventory().getItem(index);
        if (isIcon(icon)) {
            double mult = plugin.stats().skillMod(profile, s.id).cooldownMultiplier();
            // Seconds converted to ticks: 4 s with a multiplier of 0.75 gives 60 ticks.
            player.setCooldown(icon, (int) Math.round(s.cooldown * mult * 20.0));
        }
    }

    /** Réapplique le cooldown vanilla aux sorts encore en recharge à l'entrée en mode. */
    private void applyCooldownOverlays(Player player, PlayerProfile profile, RpgClass rc) {
        long now = System.currentTimeMillis();
        List<SkillDefinition> skills = new ArrayList<>(rc.skills().values());
        for (int i = 0; i < Math.min(SKILL_SLOTS, skills.size()); i++) {
            long cd = profile.getCooldownEnd(skills.get(i).id) - now;
            ItemStack icon = player.getInventory().getItem(i);
            if (cd > 0 && isIcon(icon)) {
                // Remaining milliseconds converted to ticks (50 ms each), rounded up: 120 ms gives
                // 3 ticks.
                player.setCooldown(icon, (int) Math.ceil(cd / 50.0));
            }
        }
    }

    private Material material(String path, Material def) {
        Material m = Material.matchMaterial(plugin.getConfig().getString(path, def.name()));
        // Falls back to the default if the configured name is unknown or is air, since air cannot
        // be shown as an icon.
        return m == null || m.isAir() ? def : m;
    }

    // --------------------------------------------------------------
    // Sauvegarde de secours (survit aux arrêts et crashs).
    // --------------------------------------------------------------

    private void persist(Player player, Saved s) {
        try {
            List<ItemStack> list = new ArrayList<>();
            // Nulls are replaced by empty stacks for serialization; recover turns them back into
            // null.
            for (ItemStack it : s.hotbar()) list.add(it == null ? ItemStack.empty() : it);
            byte[] bytes = ItemStack.serializeItemsAsBytes(list);
            player.getPersistentDataContainer().set(savedKey, PersistentDataType.BYTE_ARRAY, bytes);
            player.getPersistentDataContainer().set(savedSlotKey, PersistentDataType.INTEGER, s.heldSlot());
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING,
                    "Sauvegarde de secours de la barre impossible pour " + player.getName(), e);
        }
    }

    private void clearPersisted(Player player) {
        player.getPersistentDataContainer().remove(savedKey);
        player.getPersistentDataContainer().remove(savedSlotKey);
    }
}
