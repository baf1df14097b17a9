/*
 * Stand-in for the event collection server (not to be had here), for the examples and tests: a
 * small HTTP server on 127.0.0.1, on a port chosen at start. It keeps each body posted to it and
 * serves the files put into it, for image downloads.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EventCollectionServer {
    private final HttpServer server;
    private final List<String> posted = new ArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public EventCollectionServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address of a path on this server, such as "/v1/events" or "/files/a.png". */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void putFile(String name, byte[] content) {
        files.put("/files/" + name, content);
    }

    /** The bodies posted so far, waiting up to the timeout until there are at least count. */
    public synchronized List<String> awaitPosted(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (posted.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return new ArrayList<>(posted);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] response = new byte[0];
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                posted.add(body);
                notifyAll();
            }
        } else if (files.containsKey(exchange.getRequestURI().getPath())) {
            response = files.get(exchange.getRequestURI().getPath());
        } else {
            status = 404;
        }
        exchange.sendResponseHeaders(status, response.length == 0 ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }
}
