// Stand-in for the Bukkit API's server facade: the online players of the stand-in server (server.Console).
package org.bukkit;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public final class Bukkit {
    public static final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private static final PluginManager pluginManager = new PluginManager();

    public static Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public static Player getPlayer(UUID id) {
        return players.get(id);
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static int getPort() {
        // Fixed here, unlike Bukkit, where getPort gives the server's configured port.
        return 25565;
    }
}
