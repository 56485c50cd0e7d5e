// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * A living entity: health under the max-health attribute, potion effects that run out, and
 * damage as the server deals it: the damage event, then the health change, and at zero the
 * death event with its killer (the last player who hit it) and its drops.
 */
abstract class LivingImpl extends EntityImpl implements org.bukkit.entity.LivingEntity {

    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<PotionEffectType, Integer> remaining = new HashMap<>();
    double health;
    boolean dead;
    PlayerImpl killer;

    LivingImpl(StandinServer server, EntityType type, Location location, UUID uuid) {
        super(server, type, location, uuid);
        attributes.put(Attribute.MAX_HEALTH, new AttributeInstance(Attribute.MAX_HEALTH, switch (type) {
            case COW, PIG -> 10;
            case WOLF, SHEEP -> 8;
            case CHICKEN -> 4;
            default -> 20;
        }));
        attributes.put(Attribute.MOVEMENT_SPEED, new AttributeInstance(Attribute.MOVEMENT_SPEED, type == EntityType.PLAYER ? 0.1 : 0.25));
        attributes.put(Attribute.ARMOR, new AttributeInstance(Attribute.ARMOR, type == EntityType.ZOMBIE ? 2 : 0));
        attributes.put(Attribute.ATTACK_SPEED, new AttributeInstance(Attribute.ATTACK_SPEED, 4));
        health = maxHealth();
    }

    double maxHealth() {
        return attributes.get(Attribute.MAX_HEALTH).getValue();
    }

    /** Melee damage: the base of its kind, plus 3 per Strength level, less 4 per Weakness level. */
    double attackDamage() {
        double d = switch (type) {
            case PLAYER -> weapon(((PlayerImpl) this).inventory.getItemInMainHand().getType());
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> 3;
            case WOLF -> 4;
            default -> 2;
        };
        PotionEffect s = effects.get(PotionEffectType.STRENGTH), w = effects.get(PotionEffectType.WEAKNESS);
        if (s != null) d += 3 * (s.getAmplifier() + 1);
        if (w != null) d -= 4 * (w.getAmplifier() + 1);
        return Math.max(0, d);
    }

    /** A player's damage with that in hand: a sword or an axe by its tier, a trident, else the fist. */
    static double weapon(org.bukkit.Material m) {
        String n = m.name();
        int tier = n.startsWith("NETHERITE") ? 4 : n.startsWith("DIAMOND") ? 3 : n.startsWith("IRON") ? 2 : n.startsWith("STONE") ? 1 : 0;
        if (n.endsWith("_SWORD")) return 4 + tier;
        if (n.endsWith("_AXE")) return tier == 0 ? 7 : tier == 4 ? 10 : 9;
        return m == org.bukkit.Material.TRIDENT ? 9 : 1;
    }

    /** Fires the damage event and, unless cancelled, takes its final damage from the health. */
    boolean hurt(EntityDamageEvent event) {
        if (isDead()) return false;
        LivingImpl outer = world().hurting;
        world().hurting = this;
        server.plugins.callEvent(event);
        world().hurting = outer;
        if (event.isCancelled()) return false;
        String by = "";
        if (event instanceof EntityDamageByEntityEvent e) {
            Entity source = e.getDamager() instanceof Projectile p && p.getShooter() instanceof Entity s ? s : e.getDamager();
            if (source instanceof PlayerImpl p) killer = p;
            by = " by " + (source instanceof EntityImpl s ? s.label() : source.getName());
        }
        health = Math.max(0, getHealth() - event.getFinalDamage());
        server.print("server", label() + " hurt " + Lines.num(event.getFinalDamage()) + " (" + event.getCause() + by
                + "): " + Lines.num(health) + "/" + Lines.num(maxHealth()));
        if (health <= 0) die();
        return true;
    }

    void die() {
        dead = true;
        // Every kill drops exactly one of each listed item and every other kind drops nothing,
        // unlike the game, where the amounts are random and pigs, sheep and chickens have drops of
        // their own.
        List<ItemStack> drops = new ArrayList<>(switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> List.of(new ItemStack(org.bukkit.Material.ROTTEN_FLESH));
            case SKELETON, STRAY -> List.of(new ItemStack(org.bukkit.Material.BONE), new ItemStack(org.bukkit.Material.ARROW));
            case COW -> List.of(new ItemStack(org.bukkit.Material.BEEF), new ItemStack(org.bukkit.Material.LEATHER));
            default -> List.<ItemStack>of();
        });
        server.plugins.callEvent(new EntityDeathEvent(this, drops));
        server.print("server", label() + " died" + (killer == null ? "" : ", killed by " + killer.getName())
                + (drops.isEmpty() ? "" : ", drops " + String.join(", ", drops.stream().map(StandinServer::describe).toList())));
        for (ItemStack it : drops) world().dropItemNaturally(getLocation(), it);
        remove();
    }

    /** Burning hurts every second, poison every 25 ticks (faster by level, never below 1 health), regeneration heals. */
    @Override
    void tick() {
        if (fireTicks > 0 && fireTicks % 20 == 0 && !hasPotionEffect(PotionEffectType.FIRE_RESISTANCE)) {
            hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.FIRE_TICK, 1));
        }
        PotionEffect poison = effects.get(PotionEffectType.POISON), regen = effects.get(PotionEffectType.REGENERATION);
        if (poison != null && ticksLived % Math.max(1, 25 >> poison.getAmplifier()) == 0 && getHealth() > 1) {
            hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.POISON, 1));
        }
        if (regen != null && ticksLived % Math.max(1, 50 >> regen.getAmplifier()) == 0 && getHealth() < maxHealth()) {
            EntityRegainHealthEvent e = new EntityRegainHealthEvent(this, 1);
            server.plugins.callEvent(e);
            if (!e.isCancelled()) health = Math.min(maxHealth(), getHealth() + e.getAmount());
        }
        if (isDead()) return;
        super.tick();
        remaining.replaceAll((t, left) -> left < 0 ? left : left - 1);
        remaining.entrySet().removeIf(e -> {
            if (e.getValue() != 0) return false;
            effects.remove(e.getKey());
            return true;
        });
        health = Math.min(health, maxHealth());
    }

    /** Its health, effects and state, as the console's show prints them. */
    void show() {
        server.print(label(), "(health) " + Lines.num(getHealth()) + "/" + Lines.num(maxHealth()));
        server.print(label(), "(effects) " + effectsText());
        server.print(label(), "(state) at " + Lines.num(location.getX()) + " " + Lines.num(location.getY()) + " "
                + Lines.num(location.getZ()) + (this instanceof MobImpl.Pet p && p.owner instanceof PlayerImpl o
                ? ", tamed by " + o.getName() : "") + (fireTicks > 0 ? ", burning " + fireTicks + " ticks" : ""));
    }

    String effectsText() {
        List<String> list = new ArrayList<>();
        for (PotionEffect e : getActivePotionEffects()) {
            list.add(e.getType().getKey().getKey() + " " + (e.getAmplifier() + 1)
                    + (e.getDuration() < 0 ? "" : " (" + Lines.num(e.getDuration() / 20.0) + "s)"));
        }
        return list.isEmpty() ? "none" : String.join(", ", list);
    }

    // ---- LivingEntity ----

    @Override
    public boolean isDead() { return dead || !valid; }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }

    @Override
    public double getHealth() { return Math.min(health, maxHealth()); }

    /** As in Paper, a value outside 0..max is refused; 0 kills. */
    @Override
    public void setHealth(double value) {
        if (value < 0 || value > maxHealth()) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth() + ", but was " + value);
        }
        health = value;
        if (value == 0 && !isDead()) die();
    }

    @Override
    public void damage(double amount) {
        hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount));
    }

    @Override
    public void damage(double amount, Entity source) {
        hurt(source == null ? new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)
                : new EntityDamageByEntityEvent(source, this, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount, false));
    }

    /** A stronger effect, or as strong and longer, replaces the one in place. */
    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        if (old != null) {
            int left = remaining.get(effect.getType());
            boolean longer = left >= 0 && (effect.getDuration() < 0 || effect.getDuration() > left);
            if (effect.getAmplifier() < old.getAmplifier() || effect.getAmplifier() == old.getAmplifier() && !longer) return false;
        }
        effects.put(effect.getType(), effect);
        remaining.put(effect.getType(), effect.getDuration());
        return true;
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
        remaining.remove(type);
    }

    /** With the time each has left. */
    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> list = new ArrayList<>();
        for (PotionEffect e : effects.values()) {
            list.add(new PotionEffect(e.getType(), remaining.get(e.getType()), e.getAmplifier(), e.isAmbient(),
                    e.hasParticles(), e.hasIcon()));
        }
        return list;
    }

    @Override
    public Player getKiller() { return killer; }

    /**
     * The value is ignored in this stub, and there are no damage-immunity ticks at all, so each
     * hit in hurt lands in full; in Paper these ticks make a hit that comes soon after another
     * count for less or nothing.
     */
    @Override
    public void setNoDamageTicks(int ticks) { }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, type == EntityType.PLAYER ? 1.62 : getHeight() * 0.85, 0);
    }

    /**
     * Always false in this stub, unlike Paper, where it is true while the entity glides with an
     * elytra.
     */
    @Override
    public boolean isGliding() { return false; }

    /**
     * Always launches an arrow from the eye location, whatever projectile class is asked for,
     * unlike Paper, which launches the requested type.
     */
    @Override
    public <T extends Projectile> T launchProjectile(Class<? extends T> projectile, Vector v) {
        ArrowImpl a = new ArrowImpl(server, getEyeLocation(), this);
        a.velocity = v != null ? v.clone() : getLocation().getDirection().multiply(3);
        return projectile.cast(world().add(a));
    }
}
