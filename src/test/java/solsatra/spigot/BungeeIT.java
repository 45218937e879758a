/*
 * Integration tests that run the stub server console with the plug-in in bungee mode, while the
 * test plays the proxy on a local Redis. Before each test, a daemon thread subscribes to arupss
 * and arupcon and queues each message as "channel message". The console then starts, op Steve
 * joins, and the setup waits until both that subscription and the plug-in's arupcd subscription
 * exist. Events go in on arupcs, and each is followed by a marker so that the console output shows
 * it arrived. The plug-in's frames are read back in order through next.
 */
package solsatra.spigot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/** Bungee mode: the test does the proxy's part on the Redis server at 127.0.0.1:6379. */
class BungeeIT {
    /**
     * Steve's offline-mode UUID, which must match the one the stub Player derives from the name.
     */
    static final String STEVE = DirectIT.STEVE;
    @TempDir
    File dir;
    final Jedis redis = new Jedis("127.0.0.1", 6379);
    /**
     * Filled by the subscriber thread and drained by next, in the order Redis delivered the
     * messages.
     */
    final BlockingQueue<String> published = new LinkedBlockingQueue<>();
    final JedisPubSub proxy = new JedisPubSub() {
        @Override
        public void onMessage(String channel, String message) {
            published.add(channel + " " + message);
        }
    };
    Program console;

    @BeforeEach
    void start() throws Exception {
        // subscribe blocks until unsubscribe, so it needs its own connection and thread; as a
        // daemon thread it cannot keep the JVM alive.
        Thread subscriber = new Thread(() -> new Jedis("127.0.0.1", 6379).subscribe(proxy, "arupss", "arupcon"));
        subscriber.setDaemon(true);
        subscriber.start();
        console = Program.console(dir, ConsoleIT.OFFLINE + "usebungee: true\n");
        console.type("join Steve op");
        console.await("Steve joined");
        // Redis pub/sub keeps no messages, so publishing before both sides subscribe would lose
        // them; pubsubNumSub reports the count as a string, "0" while nobody listens.
        while (!proxy.isSubscribed() || redis.pubsubNumSub("arupcd").get("arupcd").equals("0")) {
            Thread.sleep(20);
        }
    }

    @AfterEach
    void stop() throws Exception {
        console.close();
        // Ends the blocking subscribe call, which lets the subscriber thread return.
        proxy.unsubscribe();
        redis.close();
    }

    /** Publishes an event (' for ") on arupcs, then a message to Steve, and waits for that. */
    void send(String event) throws Exception {
        redis.publish("arupcs", event.replace('\'', '"'));
        // Redis delivers to one subscriber in publish order, so when Steve gets "applied", the
        // event published just before it has already been received.
        redis.publish("arupcs", "{\"event\":\"sendtoplayer\",\"nickname\":\"Steve\",\"message\":\"applied\"}");
        console.await("[to Steve] applied");
    }

    String next() throws InterruptedException {
        // Gives null if nothing is published within 15 s.
        return published.poll(15, TimeUnit.SECONDS);
    }

    @Test
    void eventsFromTheProxy() throws Exception {
        redis.publish("arupcs", "{\"event\":\"sendtoop\",\"message\":\"to ops\"}");
        console.await("[to Steve] to ops");
        send("{'event':'addplayer','uuid':'" + STEVE + "'}");
        send("{'event':'updatemicstatus','uuid':'" + STEVE + "','message':'talk'}");
        send("{'event':'updateplaceholder','data':{'" + STEVE + "':['Alex']}}");
        // Count 1, Steve's name, the talk colour §9 and the name list Alex from updateplaceholder.
        assertEquals("=> 1 [Steve] §9⬤§r Alex", console.papi("%mcvc_incount% [%mcvc_inname%] %mcvc_connected% %mcvc_playercon%"));
        send("{'event':'removeplayer','uuid':'" + STEVE + "'}");
        assertEquals("=> 0", console.papi("%mcvc_incount%"));
        send("{'event':'addplayer','uuid':'" + STEVE + "'}");
        // An empty message on arupcd; the showvalue check below expects empty lists afterwards, so
        // the added player must be gone.
        redis.publish("arupcd", "");
        // An event with no handler, sent only for the marker that follows it.
        send("{'event':'none'}");
        console.type("cmd Steve vc showvalue");
        console.await("[to Steve] []:[]/false");
    }

    @Test
    void positionsArePublished() throws Exception {
        send("{'event':'addplayer','uuid':'" + STEVE + "'}");
        // substring(9) drops "arupss u@" (6 + 1 + 2 characters); y is the stub's eye height, 64 +
        // 1.62 = 65.62, and after the move to 70 it is 71.62.
        assertEquals(65.62, new JSONObject(next().substring(9)).getJSONObject(STEVE).getDouble("y"));
        console.type("move Steve 0 70 0 0 0");
        assertEquals(71.62, new JSONObject(next().substring(9)).getJSONObject(STEVE).getDouble("y"));
    }

    @Test
    void commandsArePublished() throws Exception {
        console.type("cmd Steve vlink");
        assertEquals(Map.of("uuid", STEVE, "name", "Steve"), new JSONObject(next().substring(9)).toMap());
        console.type("cmd Steve mm");
        // mm publishes no JSON, only "m@" and the player's name.
        assertEquals("arupss m@Steve", next());
        console.type("cmd Steve vc ban Steve");
        // 10 here because the "bl@" prefix is one character longer than "g@" or "c@".
        assertEquals(Map.of("uuid", STEVE, "sendplayer", "Steve"), new JSONObject(next().substring(10)).toMap());
        console.type("cmd Steve vc ch Steve 3");
        assertEquals(Map.of("uuid", STEVE, "sendplayer", "Steve", "channel", "3"), new JSONObject(next().substring(9)).toMap());
        console.type("cmd Steve vc con");
        // vc con publishes an empty message on arupcon.
        assertEquals("arupcon ", next());
    }

    @Test
    void disableClosesTheSubscription() throws Exception {
        // The test's own thread listens only on arupss and arupcon, so this single arupcs
        // subscriber is the plug-in, and close must remove it.
        assertEquals("1", redis.pubsubNumSub("arupcs").get("arupcs"));
        console.close();
        assertEquals("0", redis.pubsubNumSub("arupcs").get("arupcs"));
    }
}
