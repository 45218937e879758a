// Stand-in for the Bukkit API's console sender: it may do anything.
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    public String getName() { return "CONSOLE"; }
    public boolean isOp() { return true; }
    public boolean hasPermission(String permission) { return true; }
}
