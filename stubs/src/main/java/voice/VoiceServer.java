// Stand-in for the voice-chat server (a game's server, not rebuilt), on loopback: HTTP /auto
// answers true and /check/server its websocket URI; the websocket prints every frame it receives
// and sends every line typed on stdin; the end of stdin stops it.
// Usage: java -cp stubs/target/stubs-1.0.jar voice.VoiceServer <http port> <websocket port>
package voice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class VoiceServer extends WebSocketServer {
    public VoiceServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
    }

    @Override
    public void onStart() {
        System.out.println("websocket listening on ws://127.0.0.1:" + getPort());
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        System.out.println("open " + socket.getRemoteSocketAddress());
    }

    @Override
    public void onMessage(WebSocket socket, String message) {
        System.out.println(message);
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        System.out.println("closed " + code);
    }

    @Override
    public void onError(WebSocket socket, Exception e) {
        System.out.println("error " + e);
    }

    private static void answer(HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        VoiceServer socket = new VoiceServer(Integer.parseInt(args[1]));
        socket.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/auto", exchange -> answer(exchange, "true"));
        http.createContext("/check/server", exchange -> answer(exchange, "ws://127.0.0.1:" + args[1]));
        http.start();
        System.out.println("HTTP listening on http://127.0.0.1:" + args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            socket.broadcast(line);
        }
        http.stop(0);
        socket.stop(1000);
        System.exit(0);
    }
}
