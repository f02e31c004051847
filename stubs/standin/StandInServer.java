// Stand-in for the app's servers, which can't be had here: for tests and tries on this machine only.
// Reached as an HTTP proxy (http.proxyHost/http.proxyPort); every answer is computed from the
// request and the data file (catalog.json). Java 8 APIs only (the project compiles with release 8).
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Cipher;
import javax.crypto.spec.*;
import javax.imageio.ImageIO;

public class StandInServer {
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final String JSON = "application/json; charset=utf-8";

    private final JsonObject data;
    private final JsonObject app; // first (only) app entry: its key, iv and salt serve the /api/ routes
    private final JsonArray movies;
    private final String site;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    public StandInServer(Path dataFile, int port) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), UTF_8)).getAsJsonObject();
        site = data.get("site").getAsString();
        app = data.getAsJsonObject("apps").entrySet().iterator().next().getValue().getAsJsonObject();
        movies = data.getAsJsonArray("movies");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/standin/catalog.json");
        StandInServer s = new StandInServer(file, port);
        System.out.println("StandInServer: HTTP proxy on 127.0.0.1:" + s.port() + ", data " + file);
    }

    private void handle(HttpExchange ex) {
        try {
            Object[] r = route(ex); // {status, content type, String or byte[] body}
            byte[] body = r[2] instanceof String ? ((String) r[2]).getBytes(UTF_8) : (byte[]) r[2];
            ex.getResponseHeaders().set("Content-Type", (String) r[1]);
            ex.sendResponseHeaders((Integer) r[0], body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (IOException ignored) {
                // an answer was already under way
            }
        } finally {
            ex.close();
        }
    }

    private Object[] route(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean post = "POST".equals(ex.getRequestMethod());
        String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[a-z]+$", "");
        if (post && path.startsWith("/api/")) {
            JsonObject p = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), UTF_8)).getAsJsonObject();
            if (!md5(str(app, "salt") + str(p, "time")).toUpperCase().equals(str(p, "token"))) {
                return new Object[] {403, TEXT, ""};
            }
            JsonObject out = api(path, q, p);
            return out == null ? new Object[] {404, TEXT, ""} : new Object[] {200, TEXT, encrypt(out.toString())};
        } else if (post && path.equals("/movies.php")) {
            JsonElement a = data.getAsJsonObject("apps").get(q.get("app"));
            return new Object[] {200, JSON, a == null ? "{}" : a.toString()};
        } else if (!post && path.equals("/update.php")) {
            JsonElement u = data.getAsJsonObject("updates").get(q.get("package"));
            return new Object[] {200, u == null ? TEXT : JSON, u == null ? "noupdate" : u.toString()};
        } else if (!post && path.equals("/api/subtitles.php")) {
            String needle = q.containsKey("q") ? q.get("q").toLowerCase() : "";
            JsonArray out = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("subtitles")) {
                JsonObject s = e.getAsJsonObject().deepCopy();
                if (str(s, "title").toLowerCase().contains(needle)) {
                    s.addProperty("link", site + "/subs/" + str(s, "file") + ".srt");
                    s.remove("file");
                    out.add(s);
                }
            }
            return new Object[] {200, JSON, out.toString()};
        }
        JsonObject s = find(data.getAsJsonArray("subtitles"), "file", name);
        JsonObject m = find(movies, "id", name);
        String[] media = path.split("/"); // "", "media", driveId, quality.wav
        JsonObject[] mi = media.length == 4 ? item(media[2]) : null;
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (post) {
            return new Object[] {404, TEXT, ""};
        } else if (s != null && path.equals("/subs/" + name + ".srt")) {
            return new Object[] {200, TEXT, "1\n00:00:00,200 --> 00:00:02,000\n" + str(s, "title")
                    + "\n\n2\n00:00:02,200 --> 00:00:04,000\n" + str(s, "language") + " subtitles by " + str(s, "owner") + "\n"};
        } else if (m != null && path.equals("/poster/" + name + ".png")) {
            return new Object[] {200, "image/png", png(name)};
        } else if (mi != null && path.equals("/media/" + media[2] + "/" + name + ".wav")
                && mi[1].getAsJsonArray("qualities").contains(new JsonPrimitive(name))) {
            boolean ok = cookies != null && String.join(";", cookies).contains(cookie(media[2]));
            return ok ? new Object[] {200, "audio/wav", wav()} : new Object[] {403, TEXT, ""};
        }
        return new Object[] {404, TEXT, ""};
    }

    private JsonObject api(String path, Map<String, String> q, JsonObject p) throws Exception {
        JsonObject out = new JsonObject();
        JsonObject d = new JsonObject();
        boolean list = path.equals("/api/list.php");
        if (list || path.equals("/api/search.php")) {
            String genre = str(p, "genres");
            String kw = str(p, "keyword").toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : movies) {
                JsonObject m = e.getAsJsonObject();
                if (list ? str(m, "category").equals(q.get("category")) && (genre.isEmpty() || genre.equals("all")
                        || m.getAsJsonArray("genres").contains(new JsonPrimitive(genre)))
                        : str(m, "title").toLowerCase().contains(kw)) {
                    found.add(m);
                }
            }
            int count = p.has("count") && p.get("count").getAsInt() > 0 ? p.get("count").getAsInt() : 21;
            int page = p.has("page") && p.get("page").getAsInt() > 0 ? p.get("page").getAsInt() : 1;
            int from = (int) Math.min((long) (page - 1) * count, found.size());
            int to = Math.min(from + count, found.size());
            JsonArray refs = new JsonArray();
            for (JsonObject m : found.subList(from, to)) {
                refs.add(obj("id", str(m, "id"), "title", str(m, "title"), "image", poster(m)));
            }
            d.add("movies", refs);
            d.addProperty(list ? "hasNext" : "more", to < found.size() ? "yes" : "no");
            out.addProperty(list ? "count" : "status", list ? refs.size() : 1);
        } else if (path.equals("/api/stream.php")) {
            JsonObject[] mi = item(str(p, "id"));
            if (mi == null) {
                return null;
            }
            String id = str(mi[1], "driveId");
            JsonArray lists = new JsonArray();
            for (JsonElement qe : mi[1].getAsJsonArray("qualities")) {
                lists.add(obj("quality", qe.getAsString(), "url", site + "/media/" + id + "/" + qe.getAsString() + ".wav"));
            }
            out = obj("title", str(mi[1], "title"), "thumbnail", poster(mi[0]));
            out.add("playLists", lists);
            out.addProperty("cookies", cookie(id));
            return out;
        } else if (path.equals("/api/detail.php") || path.equals("/api/film.php")) {
            JsonObject m = find(movies, "id", str(p, "id"));
            out.addProperty("count", m == null ? 0 : 1);
            if (m == null) {
                return out;
            } else if (path.equals("/api/detail.php")) {
                d.addProperty("image", poster(m));
                for (String f : new String[] {"title", "year", "genre", "rating", "description"}) {
                    if (m.has(f)) {
                        d.add(f, m.get(f));
                    }
                }
            } else {
                d.addProperty("title", str(m, "title"));
                JsonArray items = new JsonArray();
                for (JsonElement e : m.has("items") ? m.getAsJsonArray("items") : new JsonArray()) {
                    JsonObject it = e.getAsJsonObject().deepCopy();
                    it.remove("qualities");
                    it.addProperty("thumb", poster(m));
                    it.addProperty("link", site + "/api/stream.php");
                    items.add(it);
                }
                d.add("items", items);
            }
        } else {
            return null;
        }
        out.add("data", d);
        return out;
    }

    private static JsonObject find(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            if (str(e.getAsJsonObject(), field).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // {movie, item} for the film item with this driveId, or null.
    private JsonObject[] item(String driveId) {
        for (JsonElement e : movies) {
            JsonObject m = e.getAsJsonObject();
            JsonObject it = find(m.has("items") ? m.getAsJsonArray("items") : new JsonArray(), "driveId", driveId);
            if (it != null) {
                return new JsonObject[] {m, it};
            }
        }
        return null;
    }

    private String poster(JsonObject m) {
        return site + "/poster/" + str(m, "id") + ".png";
    }

    private String cookie(String driveId) throws Exception {
        return "stream=" + md5(str(app, "salt") + driveId);
    }

    private String encrypt(String json) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(str(app, "key").getBytes(UTF_8), "AES"),
                new IvParameterSpec(str(app, "iv").getBytes(UTF_8)));
        return Base64.getEncoder().encodeToString(c.doFinal(json.getBytes(UTF_8)));
    }

    // 60x90 PNG of one colour taken from md5(id).
    private static byte[] png(String id) throws Exception {
        BufferedImage img = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[60 * 90];
        Arrays.fill(px, Integer.parseInt(md5(id).substring(0, 6), 16));
        img.setRGB(0, 0, 60, 90, px, 0, 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // One second of a quiet 440 Hz tone: PCM 16-bit mono 8000 Hz.
    private static byte[] wav() {
        int rate = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + rate * 2).put("WAVEfmt ".getBytes(UTF_8)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(UTF_8)).putInt(rate * 2);
        for (int i = 0; i < rate; i++) {
            b.putShort((short) (800 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
    }

    private static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.addProperty(kv[i], kv[i + 1]);
        }
        return o;
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }
}
