// Stand-in for the Bukkit API: a player died, leaving items and experience.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.Player;

public class PlayerDeathEvent {
    private final Player entity;
    /**
     * Drops are item names here, not Bukkit's ItemStack list.
     */
    private final List<String> drops;
    private int droppedExp;

    public PlayerDeathEvent(Player entity, List<String> drops, int droppedExp) {
        this.entity = entity;
        this.drops = drops;
        this.droppedExp = droppedExp;
    }

    public Player getEntity() { return entity; }

    public List<String> getDrops() { return drops; }

    public int getDroppedExp() { return droppedExp; }

    public void setDroppedExp(int exp) { droppedExp = exp; }
}
