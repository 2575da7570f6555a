/*
 * Stand-in for the maker's remote "centre" server, which the program calls through
 * com.dravovel.program.service.CentreRemoteService (centre.base-url). The real server is not reachable here.
 * - POST /api/centre/enterprise/register, /api/centre/email/send, /api/centre/sms/send: answer {"success":true}
 *   and append one line (path and request body) to the log file $CENTRE_LOG (default /tmp/linker-centre.log).
 * - GET /api/centre/license: always refused, so the program falls back to its own local default licence.
 * Every call needs non-empty X-App-Key and X-Enterprise-Id headers, else 401.
 * Run: java stubs/centre/CentreStandIn.java   (port: $CENTRE_PORT, default 18088; JDK only)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

public class CentreStandIn {
    static final Set<String> LOGGED = Set.of("/api/centre/enterprise/register", "/api/centre/email/send", "/api/centre/sms/send");
    static final Path LOG = Path.of(System.getenv().getOrDefault("CENTRE_LOG", "/tmp/linker-centre.log"));

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getenv().getOrDefault("CENTRE_PORT", "18088"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CentreStandIn::handle);
        server.start();
        System.out.println("centre stand-in on port " + port + ", log " + LOG);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean licence = path.equals("/api/centre/license") && method.equals("GET");
            if (!licence && !(LOGGED.contains(path) && method.equals("POST"))) {
                send(ex, 404, "{\"success\":false,\"message\":\"unknown endpoint\"}");
            } else if (blank(ex, "X-App-Key") || blank(ex, "X-Enterprise-Id")) {
                send(ex, 401, "{\"success\":false,\"message\":\"X-App-Key and X-Enterprise-Id headers are required\"}");
            } else if (licence) {
                send(ex, 403, "{\"success\":false,\"message\":\"licence queries are refused by the stand-in\"}");
            } else {
                String line = path + " " + body.replaceAll("[\r\n]+", " ") + System.lineSeparator();
                synchronized (CentreStandIn.class) {
                    Files.writeString(LOG, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                send(ex, 200, "{\"success\":true}");
            }
        }
    }

    static boolean blank(HttpExchange ex, String header) {
        String value = ex.getRequestHeaders().getFirst(header);
        return value == null || value.isBlank();
    }

    static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
