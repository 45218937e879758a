// Stand-in for a Minecraft server's console (the host program is not rebuilt): it loads the
// plug-in jar as a server does, enables it, ticks 20 times a second on its main thread and runs
// the lines typed on stdin there. Usage: java -jar stubs/target/stubs-1.0.jar <plug-in jar>
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Drives one plug-in from its jar as a server would, but calls only onEnable and onDisable, turns
 * stdin lines into player joins, moves, quits and commands, and dispatches commands itself from
 * the plug-in's plugin.yml.
 */
public class Console {
    private static final String HELP = "join <name> [op] [permission...] | move <name> <x> <y> <z> <yaw> <pitch>"
            + " | quit <name> | cmd <name|console> <command line> | papi <name> <text> | stop";

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
                Console.class.getClassLoader());
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.get("commands");
        Bukkit.getPluginManager().enabled.add("PlaceholderAPI");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString())
                .getDeclaredConstructor().newInstance();
        plugin.onEnable();
        Bukkit.getPluginManager().enabled.add(description.get("name").toString());
        System.out.println("Done. " + HELP);

        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    typed.add(line.trim());
                }
            } catch (IOException e) {
                System.out.println(e);
            }
            typed.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            for (String line; (line = typed.poll()) != null; ) {
                if (line.equals("stop")) {
                    plugin.onDisable();
                    return; // the JVM exits once the threads that the plug-in started have ended
                }
                try {
                    run(plugin, commands, line);
                } catch (RuntimeException e) {
                    System.out.println(e + "\n" + HELP);
                }
            }
            plugin.getServer().getScheduler().tick();
            Thread.sleep(Math.max(0, (next + 50_000_000L - System.nanoTime()) / 1_000_000));
        }
    }

    private static void run(JavaPlugin plugin, Map<String, Map<String, Object>> commands, String line) {
        String[] words = line.split("\\s+");
        String rest = words.length > 2 ? line.split("\\s+", 3)[2] : "";
        Player player = null;
        if (words.length > 1) {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (online.getName().equals(words[1])) {
                    player = online;
                }
            }
        }
        switch (words[0]) {
            case "join" -> {
                List<String> extra = Arrays.asList(words).subList(2, words.length);
                Player joined = new Player(words[1], extra.contains("op"), Set.copyOf(extra));
                Bukkit.players.put(joined.getUniqueId(), joined);
                System.out.println(joined.getName() + " joined, UUID " + joined.getUniqueId());
                Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(joined));
            }
            case "move" -> {
                player.teleport(new Location(Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                        Double.parseDouble(words[4]), Float.parseFloat(words[5]), Float.parseFloat(words[6])));
                Bukkit.getPluginManager().callEvent(new PlayerMoveEvent(player));
            }
            case "quit" -> {
                Bukkit.getPluginManager().callEvent(new PlayerQuitEvent(player));
                Bukkit.players.remove(player.getUniqueId());
                System.out.println(player.getName() + " left");
            }
            case "cmd" -> command(plugin, commands,
                    words[1].equalsIgnoreCase("console") ? new ConsoleCommandSender() : player, rest);
            case "papi" -> System.out.println(PlaceholderExpansion.setPlaceholders(player, rest));
            default -> System.out.println(HELP);
        }
    }

    private static void command(JavaPlugin plugin, Map<String, Map<String, Object>> commands,
            CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase();
        // Only the exact lower-cased label is looked up, so aliases in plugin.yml are not
        // recognised, and the command's permission is never checked before onCommand, unlike a
        // Bukkit server, which does both.
        Map<String, Object> command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
                sender.sendMessage(String.valueOf(command.get("usage")).replace("<command>", label));
            }
        } catch (RuntimeException e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            System.out.println(e);
        }
    }
}
