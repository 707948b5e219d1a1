// Stand-in for the app's server: POST /Api/App/uploadlocation and /Api/app/bindorunbind on a loopback port.
// A request whose PHPSESSID cookie and token field both hold one of the logged-in tokens it was started with
// is kept (a location, or the client id bound to the token), printed and answered {"status":1}; any other
// is answered {"status":99}, as for a session that has to log in again.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {
    public final List<Map<String, String>> locations = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> bindings = new CopyOnWriteArrayList<>();
    private final List<String> tokens;
    private final HttpServer server;

    public AppServer(String... loggedInTokens) throws IOException {
        tokens = Arrays.asList(loggedInTokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/Api/App/uploadlocation", exchange -> handle(exchange, locations));
        server.createContext("/Api/app/bindorunbind", exchange -> handle(exchange, bindings));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, List<Map<String, String>> records) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String session = null;
        for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith("PHPSESSID=")) {
                    session = part.trim().substring("PHPSESSID=".length());
                }
            }
        }
        boolean loggedIn = session != null && tokens.contains(session) && session.equals(form.get("token"));
        if (loggedIn) {
            records.add(form);
            System.out.println("server: " + exchange.getRequestURI().getPath() + " " + form);
        }
        byte[] body = ("{\"status\":" + (loggedIn ? 1 : 99) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
