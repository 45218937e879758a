/*
 * Integration tests of the plug-in's behaviour when the voice server is unreachable, each in a
 * fresh temp dir with its own console closed by try-with-resources, which also checks that the
 * process exits. They cover the defaults written to config.yml and the expansion's registration.
 * They also cover the refusals and usage lines of the player commands, the vc admin subcommands,
 * creload rereading the file, and the placeholders when nobody is linked.
 */
package solsatra.spigot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that need no voice server, through the stand-in server console. */
class ConsoleIT {
    /**
     * Port 1 is used so the voice server address gives no answer; the other tests append their own
     * keys to this line.
     */
    static final String OFFLINE = "voiceserver: http://127.0.0.1:1\n";
    @TempDir
    File dir;

    @Test
    void enableWritesTheDefaultsAndRegistersTheExpansion() throws Exception {
        try (Program console = Program.console(dir, OFFLINE)) {
            console.type("join Steve");
            console.type("papi Steve [%mcvc_connected%]");
            // §c⬤§r is the default notconnectsymbole, so this also shows the expansion was
            // registered on enable.
            console.await("[§c⬤§r]");
            String config = Files.readString(dir.toPath().resolve("plugins/VoiceLink/config.yml"));
            for (String line : List.of("usebungee: false", "connectsymbole: §a⬤§r", "notconnectsymbole: §c⬤§r",
                    "mutesymbole: §7⬤§r", "talksymbole: §9⬤§r", "nottalksymbole: §f⬤§r", "redisip: 127.0.0.1",
                    "redisport: 6379", OFFLINE.trim())) {
                // The trailing newline makes each key and value match as a whole line, and the
                // voiceserver line shows the value that was set was kept, not replaced by a
                // default.
                assertTrue(config.contains(line + "\n"), line + " in\n" + config);
            }
        }
    }

    @Test
    void vlinkNeedsAPlayerWithThePermissionAndAServer() throws Exception {
        try (Program console = Program.console(dir, OFFLINE)) {
            // Words after the name are either "op" or permissions given to the player, so Steve
            // has arup.vlink and Alex has nothing.
            console.type("join Steve arup.vlink");
            console.type("join Alex");
            // The three vlink calls hit the checks in turn: not a player, then no permission, then
            // no server.
            console.type("cmd console vlink");
            console.await("[to CONSOLE] §cYou are not player bro~!");
            console.type("cmd Alex vlink");
            console.await("[to Alex] §1You don't have permission about this Command");
            console.type("cmd Steve vlink");
            console.await("[to Steve] §cServer is Offline or Please tell to Admin to connect to server");
        }
    }

    @Test
    void offlineCommandsSayTheServerIsOfflineAndShowTheUsage() throws Exception {
        try (Program console = Program.console(dir, OFFLINE)) {
            console.type("join Steve op");
            for (String command : List.of("mm", "vc ban Steve", "vc ch Steve 2")) {
                console.type("cmd Steve " + command);
                console.await("[to Steve] §cServer is offline");
                // After the offline notice comes a usage line that starts with the slash and the
                // command word, for example "/vc" for "vc ban Steve".
                console.await("[to Steve] /" + command.split(" ")[0]);
            }
        }
    }

    @Test
    void vcAdminCommands() throws Exception {
        try (Program console = Program.console(dir, OFFLINE)) {
            console.type("join Steve op");
            console.type("join Alex");
            console.type("cmd Steve vc");
            // A bare vc and an unknown subcommand answer in different colours, §8 and §c.
            console.await("[to Steve] §8Unknown command");
            console.type("cmd Steve vc what");
            console.await("[to Steve] §cUnknown command");
            console.type("cmd Steve vc info");
            console.await("[to Steve] §eDeveloper:Example Author");
            console.type("cmd Steve vc showvalue");
            // Two empty lists and false are expected while no voice server is connected.
            console.await("[to Steve] []:[]/false");
            console.type("cmd Alex vc info");
            console.await("[to Alex] §3Not allow");
        }
    }

    @Test
    void creloadRereadsTheSymbols() throws Exception {
        try (Program console = Program.console(dir, OFFLINE)) {
            Path config = dir.toPath().resolve("plugins/VoiceLink/config.yml");
            // The file is edited while the console runs, so only creload can make the new symbol
            // take effect.
            Files.writeString(config, Files.readString(config).replace("notconnectsymbole: §c⬤§r", "notconnectsymbole: gone"));
            console.type("cmd console vc creload");
            console.await("[to CONSOLE] §bConfig reloaded");
            // Steve joins after the reload, so the placeholder is resolved with the reread value.
            console.type("join Steve");
            console.type("papi Steve [%mcvc_connected%]");
            console.await("[gone]");
        }
    }

    @Test
    void placeholdersWithNobodyLinked() throws Exception {
        try (Program console = Program.console(dir, OFFLINE)) {
            console.type("join Steve");
            console.type("papi Steve [%mcvc_incount%][%mcvc_inname%][%mcvc_playercon%]");
            // Nobody is linked: count 0, an empty name list, and a message in place of the
            // connected names.
            console.await("[0][][§cPlayer is not connected yet]");
        }
    }
}
