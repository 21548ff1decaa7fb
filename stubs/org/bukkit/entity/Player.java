// Stand-in for the Bukkit API: a player that joined the stand-in server.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {
    private final Server server;
    private boolean online;
    private boolean op;
    private Player killer;
    private Location location = new Location("world", 0, 64, 0);

    public Player(Server server, String name) {
        super(uuidOf(name), name);
        this.server = server;
    }

    // Offline-mode style, so a name keeps its data across starts
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    public void setOp(boolean op) { this.op = op; }

    // Every permission the plugin asks for is default: op
    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) { server.out.println("[" + getName() + "] " + message); }

    public boolean performCommand(String command) { return server.dispatch(this, command); }

    public Location getLocation() { return location; }

    /**
     * This only stores the location and prints it; Bukkit's teleport moves the entity and can fail
     * with false.
     */
    public boolean teleport(Location to) {
        location = to;
        server.out.println(getName() + " is teleported to " + to);
        return true;
    }

    public Player getKiller() { return killer; }

    public void setKiller(Player killer) { this.killer = killer; }
}
