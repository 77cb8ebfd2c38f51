package offersapi;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.my.offers.sdk.Models.BMReward;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the offers API, which can't be had here: a small HTTP server on loopback. The SDK
 * reaches it through the JVM's http.proxyHost/http.proxyPort, so it routes by path alone.
 * /get-offers answers the offers file it was started with; /offer/complete credits the offer with
 * that package_name to the sending device; /get-reward answers that device's credits and clears
 * them; a .png path gets a placeholder icon; any other path is logged and answered 200.
 */
public class OffersApiServer {

    /** Each request as "path form", in the order received. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** When not 0, every answer has this status: lets a caller see how the SDK takes errors. */
    public volatile int failWith;
    /** The body of those answers; an empty one is left out, as a server may do. */
    public volatile String failBody = "error";

    private final Path offersFile;
    private final Map<String, List<BMReward>> rewards = new HashMap<>();
    private HttpServer server;

    public OffersApiServer(Path offersFile) {
        this.offersFile = offersFile;
    }

    /** Starts on a free loopback port and returns it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(path + " " + body);
        System.out.println("offers API <- " + path + " " + body);
        Map<String, String> form = parseForm(body);
        if (failWith != 0) {
            answer(exchange, failWith, "text/plain", failBody.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/get-offers")) {
            answer(exchange, 200, "application/json", Files.readAllBytes(offersFile));
        } else if (path.equals("/offer/complete")) {
            credit(form.get("device_id"), form.get("package_name"));
            answer(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/get-reward")) {
            List<BMReward> credited;
            synchronized (rewards) {
                credited = rewards.remove(form.get("device_id"));
            }
            String json = new Gson().toJson(credited != null ? credited : new ArrayList<BMReward>());
            answer(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".png")) {
            answer(exchange, 200, "image/png", icon(path));
        } else {
            answer(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void credit(String deviceId, String packageName) throws IOException {
        JsonObject offers = JsonParser.parseString(Files.readString(offersFile)).getAsJsonObject();
        for (JsonElement element : offers.getAsJsonArray("data")) {
            JsonObject offer = element.getAsJsonObject();
            if (offer.has("package_name") && offer.get("package_name").getAsString().equals(packageName)) {
                BMReward reward = new BMReward();
                reward.amount = offer.get("price").getAsInt();
                reward.currency = offers.get("currency").getAsString();
                reward.text = "For " + offer.get("title").getAsString();
                synchronized (rewards) {
                    rewards.computeIfAbsent(deviceId, key -> new ArrayList<>()).add(reward);
                }
                return;
            }
        }
    }

    /** A solid square, its colour taken from the path, so that icons tell apart. */
    private static byte[] icon(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // -1: no body at all (0 would start a chunked one)
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
