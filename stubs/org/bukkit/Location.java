// Stand-in for the Bukkit API: a point in a world.
package org.bukkit;

public record Location(String world, double x, double y, double z) {}
