// Stand-in for the Bukkit API's listener: a holder of @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
