// Stand-in voor de signage-API (https://api.signage.example), die hier niet bereikbaar is; niet de echte
// server. Leest koppelcodes en hun URL's uit een properties-bestand (code=url) en beantwoordt
// GET /api/get-url?code=<code> met {"url": "<url>"}, of 404 voor een onbekende code. Luistert alleen op
// 127.0.0.1. Starten: java stubs/SignageApiStub.java stubs/codes.properties <poort> (0: een vrije poort).
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class SignageApiStub {
    public static void main(String[] args) throws Exception {
        Properties codes = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args[0]))) {
            codes.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/api/get-url", exchange -> {
            String code = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("code=")) code = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
            String url = code == null ? null : codes.getProperty(code);
            System.out.println("GET code=" + code + " -> " + (url == null ? 404 : 200));
            byte[] body = (url == null ? "{\"fout\": \"onbekende code\"}"
                    : "{\"url\": \"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(url == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Signage-API stand-in luistert op http://127.0.0.1:" + server.getAddress().getPort());
    }
}
