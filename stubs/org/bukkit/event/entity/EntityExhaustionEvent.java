// Stand-in for the Paper API (org.bukkit.event.entity.EntityExhaustionEvent): only what this plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class EntityExhaustionEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() { return HANDLERS; }

    public static HandlerList getHandlerList() { return HANDLERS; }

    private boolean cancelled;

    @Override
    public boolean isCancelled() { return cancelled; }
    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }

    private float exhaustion;

    public EntityExhaustionEvent(HumanEntity who, float exhaustion) {
        super(who);
        this.exhaustion = exhaustion;
    }

    @Override
    public HumanEntity getEntity() { return (HumanEntity) entity; }
    public float getExhaustion() { return exhaustion; }
    public void setExhaustion(float exhaustion) { this.exhaustion = exhaustion; }
}
