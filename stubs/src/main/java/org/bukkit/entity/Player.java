// Stand-in for the Bukkit API's player: an offline-mode player of the stand-in server, with its op
// status, permissions and place.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private static final World WORLD = new World("world");
    private final String name;
    private final UUID id;
    private final boolean op;
    private final Set<String> permissions;
    private volatile Location location = new Location(0, 64, 0, 0, 0);

    public Player(String name, boolean op, Set<String> permissions) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
        this.permissions = permissions;
    }

    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public boolean isOp() { return op; }
    /**
     * Being op grants nothing here, unlike Bukkit, where ops hold the permissions whose default is
     * op.
     */
    public boolean hasPermission(String permission) { return permissions.contains(permission); }
    public World getWorld() { return WORLD; }

    public void teleport(Location to) {
        location = to;
    }

    public Location getEyeLocation() {
        Location l = location;
        // Always 1.62 above the feet here, whereas Bukkit's eye height changes with pose, such as
        // sneaking.
        return new Location(l.getX(), l.getY() + 1.62, l.getZ(), l.getYaw(), l.getPitch());
    }
}
