// Stand-in server: loads this plug-in as Paper does and drives it from a console; not a Minecraft server.
package standin.server;

import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Animals;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Tameable;

/** A mob: a monster (zombie, skeleton…), an animal (cow…) or a tameable animal (wolf, horse); no AI. */
class MobImpl extends LivingImpl implements Mob {

    private static final Set<EntityType> ANIMALS = Set.of(EntityType.COW, EntityType.PIG, EntityType.SHEEP,
            EntityType.CHICKEN);
    private static final Set<EntityType> TAMEABLE = Set.of(EntityType.WOLF, EntityType.HORSE);

    private LivingEntity target;

    MobImpl(StandinServer server, EntityType type, Location location) {
        super(server, type, location, UUID.randomUUID());
    }

    static MobImpl create(StandinServer server, EntityType type, Location location) {
        if (ANIMALS.contains(type)) return new Animal(server, type, location);
        if (TAMEABLE.contains(type)) return new Pet(server, type, location);
        if (type == EntityType.VILLAGER) return new MobImpl(server, type, location);
        if (type == EntityType.PLAYER || type == EntityType.ARROW || type == EntityType.ITEM
                || type == EntityType.TEXT_DISPLAY || type == EntityType.ARMOR_STAND) {
            throw new IllegalArgumentException("Not a mob: " + type);
        }
        // Every kind not caught above becomes a Monster here, whatever it is in Paper.
        return new Hostile(server, type, location);
    }

    @Override
    public LivingEntity getTarget() { return target; }

    /**
     * Only stores the target, since no AI acts on it here, unlike Paper, where a mob goes after
     * its target.
     */
    @Override
    public void setTarget(LivingEntity target) { this.target = target; }

    static final class Hostile extends MobImpl implements Monster {
        Hostile(StandinServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    static final class Animal extends MobImpl implements Animals {
        Animal(StandinServer server, EntityType type, Location location) {
            super(server, type, location);
        }
    }

    static final class Pet extends MobImpl implements Tameable {
        AnimalTamer owner;

        Pet(StandinServer server, EntityType type, Location location) {
            super(server, type, location);
        }

        @Override
        public AnimalTamer getOwner() { return owner; }

        @Override
        public boolean isTamed() { return owner != null; }

        @Override
        double width() { return type == EntityType.HORSE ? 1.4 : 0.6; }
    }
}
