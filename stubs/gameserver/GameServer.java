package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's own server (not rebuilt here): a plain HTTP server on this machine's
 * loopback that takes the two notification events, POST public/clickedNotification and
 * public/receivedNotification, keeps each as "path?query" and answers {"code":0}. Point the app at
 * it with the system property teaapp.serverUrl, e.g. http://127.0.0.1:PORT/.
 */
public class GameServer {
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/public/clickedNotification", this::handle);
        server.createContext("/public/receivedNotification", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        int status = 405;
        byte[] body = new byte[0];
        if ("POST".equals(exchange.getRequestMethod())) {
            events.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
            status = 200;
            body = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
