// Stand-in, not the real services: one small HTTP server on this machine playing both the
// MisticPlay panel (discover feeds, activation by code) and an IPTV provider (get.php M3U lists,
// player_api.php movie info, images). Its answers come from the files in stubs/data.
// Start: java stubs/StubServer.java 8080   (then point the app at it with -Devsanix.panel=http://127.0.0.1:8080)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class StubServer {
    static Path data = Path.of("stubs/data");
    static byte[] image;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BufferedImage placeholder = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 90; y++) for (int x = 0; x < 160; x++) placeholder.setRGB(x, y, 0x51269D);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(placeholder, "png", png);
        image = png.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stand-in for the panel and the IPTV provider on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
        }
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String user = query.getOrDefault("username", ""), password = query.getOrDefault("password", "");
        boolean known = Files.readAllLines(data.resolve("accounts.txt")).contains(user + " " + password);
        if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", image);
        } else if (path.equals("/api/discover/games") || path.equals("/api/discover/trending")) {
            send(exchange, 200, fill(read(path.substring(14) + ".json"), host, user, password));
        } else if (path.startsWith("/api/activation/")) {
            String code = decode(path.substring(16));
            for (String line : Files.readAllLines(data.resolve("activations.txt"))) {
                String[] release = line.trim().split("\\s+");
                if (release.length == 3 && release[0].equalsIgnoreCase(code)) {
                    send(exchange, 200, "{\"playlist_url\": \"" + host + "/get.php?username=" + encode(release[1])
                        + "&password=" + encode(release[2]) + "&type=m3u_plus&output=ts\"}");
                    return;
                }
            }
            send(exchange, 404, "{\"error\": \"Código ainda não liberado pelo revendedor.\"}");
        } else if (!known && (path.equals("/get.php") || path.equals("/player_api.php"))) {
            send(exchange, 401, "{\"error\": \"Usuário ou senha inválidos.\"}");
        } else if (path.equals("/get.php")) {
            send(exchange, 200, "audio/x-mpegurl", fill(read("playlist.m3u"), host, user, password).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/player_api.php") && "get_vod_info".equals(query.get("action"))) {
            String id = query.getOrDefault("vod_id", "").replaceAll("\\D", "");
            send(exchange, 200, "{\"info\": {\"movie_image\": \"" + host + "/images/poster-" + id + ".png\", \"backdrop_path\": [\""
                + host + "/images/backdrop-" + id + ".png\"]}}");
        } else {
            send(exchange, 404, "{\"error\": \"Não encontrado.\"}");
        }
    }

    static String read(String name) throws IOException {
        return Files.readString(data.resolve(name));
    }

    /** The data files name this server, the day and the account as {{HOST}}, {{TODAY}}, {{USER}}, {{PASS}}. */
    static String fill(String text, String host, String user, String password) {
        return text.replace("{{HOST}}", host).replace("{{TODAY}}", LocalDate.now(ZoneId.of("America/Sao_Paulo")).toString())
            .replace("{{USER}}", encode(user)).replace("{{PASS}}", encode(password));
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
