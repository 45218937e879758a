// Stand-in for the Bukkit API's command: the plugin.yml name it was run under.
package org.bukkit.command;

public class Command {
    private final String name;

    public Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
