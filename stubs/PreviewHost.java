// Stand-in for the app's image host, which can't be had here: keeps what is POSTed to /api/upload and serves it under /files/NAME.
// Start: java stubs/PreviewHost.java PORT
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public final class PreviewHost {
    public static HttpServer start(int port) throws IOException {
        Path dir = Files.createTempDirectory("preview-host");
        Map<String, String> types = new ConcurrentHashMap<>();
        AtomicInteger count = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/upload", exchange -> {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")), body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            int at = type.indexOf("boundary=");
            if ("POST".equals(exchange.getRequestMethod()) && at >= 0) for (String part : body.split(Pattern.quote("--" + type.substring(at + 9).replace("\"", "")))) {
                int head = part.indexOf("\r\n\r\n"), name = part.indexOf("filename=\"");
                if (head < 0 || name < 0 || name > head) continue;
                String file = count.incrementAndGet() + "-" + part.substring(name + 10, part.indexOf('"', name + 10)).replaceAll("[^A-Za-z0-9._-]", "_");
                int kind = part.toLowerCase().indexOf("content-type:");
                types.put(file, kind >= 0 && kind < head ? part.substring(kind + 13, part.indexOf("\r\n", kind)).trim() : "application/octet-stream");
                Files.write(dir.resolve(file), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                InetSocketAddress address = exchange.getLocalAddress();
                send(exchange, 200, "application/json", ("{\"url\":\"http://127.0.0.1:" + address.getPort() + "/files/" + file + "\"}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 400, "application/json", "{\"error\":\"没有收到图片文件\"}".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            String file = exchange.getRequestURI().getPath().substring(7), type = types.get(file);
            if (type == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, type, Files.readAllBytes(dir.resolve(file)));
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("PreviewHost on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
