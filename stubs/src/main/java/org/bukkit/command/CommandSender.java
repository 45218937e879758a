// Stand-in for the Bukkit API's command sender: what it is sent is printed with its name.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    boolean isOp();

    boolean hasPermission(String permission);

    default void sendMessage(String message) {
        System.out.println("[to " + getName() + "] " + message);
    }
}
