// Stand-in for the Paper API (org.bukkit.event.block.BlockExpEvent): only what this plug-in calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;

public abstract class BlockExpEvent extends BlockEvent {
    private int exp;

    public BlockExpEvent(Block block, int exp) {
        super(block);
        this.exp = exp;
    }

    public int getExpToDrop() { return exp; }
    public void setExpToDrop(int exp) { this.exp = exp; }
}
