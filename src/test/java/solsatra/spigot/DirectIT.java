/*
 * Integration tests of direct mode that run two child processes, the voice.VoiceServer stub,
 * started with an HTTP port and a websocket port, and the console pointed at its HTTP side.
 * connect waits until the stub prints "open" for the plug-in's socket, and then until op Steve has
 * joined. Lines typed into the voice stub reach the plug-in as events, and the frames the plug-in
 * sends come out as prefix@JSON lines that frame parses. Some tests instead script /check/server
 * and /auto with an in-test HttpServer. After each test, the console is closed first, then the
 * voice stub, then any HttpServer.
 */
package solsatra.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Direct mode: the plug-in finds the voice server stand-in by polling and talks to its websocket. */
class DirectIT {
    /**
     * Must equal the UUIDs the stub Player derives for "Steve" and "Alex", since frames are keyed
     * by them.
     */
    static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";
    static final String ALEX = "36532b5e-c442-3dbb-a24c-c7e55d0f979a";
    @TempDir
    File dir;
    Program voice;
    Program console;
    /**
     * Only set by http(...), so stop must skip it when null.
     */
    HttpServer http;

    /** Starts the voice server stand-in, then the stand-in server pointed at it, and waits for the link. */
    void connect(String... jvmOptions) throws Exception {
        // freePort releases the port before returning, so it is only known to have been free at
        // that moment.
        int http = Program.freePort();
        voice = new Program(dir, "voice.VoiceServer", "" + http, "" + Program.freePort());
        voice.await("HTTP listening");
        console = Program.console(dir, "voiceserver: http://127.0.0.1:" + http + "\n", jvmOptions);
        // "open" means the plug-in found the websocket through its HTTP polling and connected.
        voice.await("open");
        console.type("join Steve op");
        console.await("Steve joined");
    }

    @AfterEach
    void stop() throws Exception {
        // Closing the console first lets the plug-in close its socket while the voice stub still
        // runs, which disableClosesTheSocket relies on.
        console.close();
        voice.close();
        if (http != null) {
            http.stop(0);
        }
    }

    /** A voice server's HTTP side: /check/server answers each URI in turn, then the last; /auto answers auto, if given. */
    void http(String auto, String... uris) throws IOException {
        Deque<String> answers = new ArrayDeque<>(List.of(uris));
        // Port 0 lets the system choose a free port, which the tests read back through
        // getAddress().
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/check/server", exchange -> answer(exchange, answers.size() > 1 ? answers.poll() : answers.peek()));
        if (auto != null) {
            http.createContext("/auto", exchange -> answer(exchange, auto));
        }
        http.start();
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        // The declared length is the character count, which equals the bytes written here because
        // the bodies are ASCII.
        exchange.sendResponseHeaders(200, body.length());
        exchange.getResponseBody().write(body.getBytes());
        exchange.close();
    }

    /** Sends an event (' for "), then a message to Steve, and waits for that: the event is applied. */
    void send(String event) throws Exception {
        voice.type(event.replace('\'', '"'));
        voice.type("{\"event\":\"sendtoplayer\",\"nickname\":\"Steve\",\"message\":\"applied\"}");
        console.await("[to Steve] applied");
    }

    JSONObject frame(String prefix) throws Exception {
        // await moves past the matched line, so repeated calls with one prefix return successive
        // frames.
        String line = voice.await(prefix);
        // The JSON starts after the first '@', so "jo@{…}" gives the object.
        return new JSONObject(line.substring(line.indexOf('@') + 1));
    }

    @Test
    void pollingConnectsThenKeepsAliveAndSendsTheTimeSlots() throws Exception {
        // a time zone in which a minute 10 to 70 s from now starts at 09:00, 12:00, ... or 06:00
        Instant slot = Instant.now().plusSeconds(10).truncatedTo(ChronoUnit.MINUTES).plusSeconds(60);
        // utc is the slot's minute of day in UTC; late is the minutes up to the next multiple of
        // 180. For example, 10:05 gives utc 605 and late 115, so offset is 115 - 180 = -65 and the
        // local slot is 09:00.
        int utc = (int) (slot.getEpochSecond() / 60 % 1440), late = Math.floorMod(-utc, 180);
        // Keeping the offset between -89 and 90 minutes gives a valid zone, as in GMT-01:05.
        int offset = late <= 90 ? late : late - 180;
        connect(String.format("-Duser.timezone=GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60,
                Math.abs(offset) % 60));
        // A position frame holding an empty object, as nobody is linked yet.
        voice.await("u@{}");
        // Local minute 540 (09:00) gives (3 - 3) mod 8 + 1 = 1, and 06:00 gives (2 - 3) mod 8 + 1
        // = 8; floorMod also covers a local 1440, which equals 00:00.
        voice.await("ud@" + (Math.floorMod((utc + offset) / 180 - 3, 8) + 1));
    }

    @Test
    void vcConConnectsOnDemandAndRefusesWhileConnected() throws Exception {
        int socket = Program.freePort();
        voice = new Program(dir, "voice.VoiceServer", "" + Program.freePort(), "" + socket);
        voice.await("HTTP listening");
        // a voice server without /auto, so that polling never connects; nothing listens on port 1
        http(null, "ws://127.0.0.1:1", "ws://127.0.0.1:" + socket);
        console = Program.console(dir, "voiceserver: http://127.0.0.1:" + http.getAddress().getPort() + "\n");
        // This first call gets the port 1 URI, so it fails.
        console.type("cmd console vc con");
        console.await("[to CONSOLE] §cFailed, Server is offline");
        // This second call gets the socket URI and connects.
        console.type("cmd console vc con");
        voice.await("open");
        console.type("cmd console vc con");
        console.await("[to CONSOLE] §cServer Already connected OR Socket Connect Thread is not Finished");
    }

    @Test
    void pollingTriesAgainAfterAFailedConnect() throws Exception {
        int socket = Program.freePort();
        voice = new Program(dir, "voice.VoiceServer", "" + Program.freePort(), "" + socket);
        voice.await("HTTP listening");
        // "true" from /auto lets polling connect on its own; "open" can only come from a later
        // poll, after the port 1 attempt fails.
        http("true", "ws://127.0.0.1:1", "ws://127.0.0.1:" + socket);
        console = Program.console(dir, "voiceserver: http://127.0.0.1:" + http.getAddress().getPort() + "\n");
        voice.await("open");
    }

    @Test
    void eventsFromTheVoiceServer() throws Exception {
        connect();
        // Skips the join frame sent during connect, so the next frame("jo@") reads the one the
        // "connected" event causes.
        frame("jo@");
        voice.type("{\"event\":\"connected\"}");
        assertEquals(Map.of(STEVE, "Steve"), frame("jo@").getJSONObject("playerlist").toMap());
        voice.type("{\"event\":\"sendtoop\",\"message\":\"to ops\"}");
        console.await("[to Steve] to ops");
        send("{'event':'addplayer','uuid':'" + STEVE + "'}");
        // Steve is linked but has no mic status yet, so the connected symbol is §a, and the []
        // shows an empty name list.
        assertEquals("=> 1 [Steve] §a⬤§r []", console.papi("%mcvc_incount% [%mcvc_inname%] %mcvc_connected% [%mcvc_playercon%]"));
        send("{'event':'updateplaceholder','data':{'" + STEVE + "':['Alex','Bob']}}");
        assertEquals("=> Alex, Bob", console.papi("%mcvc_playercon%"));
        // Each mic status maps to its own colour: muted §7, talk §9, nottalk §f.
        for (String[] status : new String[][] {{"muted", "§7"}, {"talk", "§9"}, {"nottalk", "§f"}}) {
            send("{'event':'updatemicstatus','uuid':'" + STEVE + "','message':'" + status[0] + "'}");
            assertEquals("=> " + status[1] + "⬤§r", console.papi("%mcvc_connected%"));
        }
        send("{'event':'removeplayer','uuid':'" + STEVE + "'}");
        assertEquals("=> 0 §c⬤§r", console.papi("%mcvc_incount% %mcvc_connected%"));
    }

    @Test
    void positionsOfLinkedPlayers() throws Exception {
        connect();
        // The numbers are x, y, z, yaw and pitch.
        console.type("move Steve 1.23456 64 -2 90 45");
        String offline = UUID.randomUUID().toString();
        // A UUID of nobody online: it is linked but must never appear in a frame, as checked at
        // the end.
        send("{'event':'addplayer','uuid':'" + offline + "'}");
        send("{'event':'addplayer','uuid':'" + STEVE + "'}");
        assertEquals("=> Steve", console.papi("%mcvc_inname%"));
        // The prefix names Steve's key, so position frames sent before he was linked, such as
        // "u@{}", are skipped.
        JSONObject at = frame("u@{\"" + STEVE).getJSONObject(STEVE);
        // 1.23456 comes out rounded to three decimals.
        assertEquals(1.235, at.getDouble("x"));
        assertEquals(65.62, at.getDouble("y"));
        assertEquals(-2, at.getDouble("z"));
        // Yaw 90 and pitch 45 give the look direction x = -sin(yaw)cos(pitch) = -√0.5, y =
        // -sin(pitch) = -√0.5 and z = cos(yaw)cos(pitch) = 0.
        assertEquals(-Math.sqrt(0.5), at.getDouble("seex"), 1e-9);
        assertEquals(-Math.sqrt(0.5), at.getDouble("seey"), 1e-9);
        assertEquals(0, at.getDouble("seez"), 1e-9);
        // The world name followed by the stub server's port.
        assertEquals("world25565", at.getString("world"));
        console.type("move Steve 5 70 5 0 0");
        assertEquals(5, frame("u@{\"" + STEVE).getJSONObject(STEVE).getDouble("x"));
        // printed is all of the voice stub's output, not only what came after the last await.
        assertFalse(voice.printed().contains(offline));
    }

    @Test
    void joinAndQuit() throws Exception {
        connect();
        assertEquals(Map.of(STEVE, "Steve"), frame("jo@").getJSONObject("playerlist").toMap());
        console.type("join Alex");
        send("{'event':'addplayer','uuid':'" + ALEX + "'}");
        console.type("quit Alex");
        // The leave frame names the player who left and lists the players still online.
        JSONObject left = frame("le@");
        assertEquals(ALEX, left.getString("player"));
        assertEquals(Map.of(STEVE, "Steve"), left.getJSONObject("playerlist").toMap());
        // Alex was the only linked player, so quitting unlinks him.
        assertEquals("=> 0", console.papi("%mcvc_incount%"));
    }

    @Test
    void commandsToTheVoiceServer() throws Exception {
        connect();
        console.type("join Alex");
        console.type("cmd Steve vlink");
        assertEquals(Map.of("uuid", STEVE, "name", "Steve"), frame("g@").toMap());
        console.type("cmd Steve mm");
        voice.await("m@Steve");
        console.type("cmd Steve vc ban Alex");
        // The UUID is the ban target's, and sendplayer is the name of the one who ran the command.
        assertEquals(Map.of("uuid", ALEX, "sendplayer", "Steve"), frame("bl@").toMap());
        console.type("cmd Steve vc ch Alex 3");
        assertEquals(Map.of("uuid", ALEX, "sendplayer", "Steve", "channel", "3"), frame("c@").toMap());
    }

    @Test
    void aClosedSocketEmptiesTheListsAndTellsOps() throws Exception {
        connect();
        send("{'event':'addplayer','uuid':'" + STEVE + "'}");
        voice.close();
        // Closing the voice stub drops the plug-in's socket, and ops are told.
        console.await("[to Steve] §cServer is Disconnected Please reconnect server");
        console.type("cmd Steve vc showvalue");
        console.await("[to Steve] []:[]/false");
    }

    @Test
    void disableClosesTheSocket() throws Exception {
        connect();
        console.close();
        // 1000 is the websocket close code for a normal closure.
        voice.await("closed 1000");
    }
}
