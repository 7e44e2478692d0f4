package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small working replacement of the app's backend, which can't be had: not the real server. It
 * keeps users, sessions, favourites, likes, comments, coupons, prepays, orders, codes and points
 * in memory, seeded from data.json beside it, and computes every answer from that state and the
 * request (see Api). It also serves the images under img/, the uploaded avatars and the CMS
 * banner list. Every request line and every text-message code ("SMS mobile code") goes to stdout
 * and to log(). JDK HTTP server and Gson only.
 *
 * The folder holding data.json is the system property "wenkor.backend" if set, else the first
 * stubs/backend found from the working directory or the class files upwards.
 */
public class Server {
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final Path dir;
    private final Api api;

    /** A reply that is not JSON: XML, HTML or an image. */
    static class Raw {
        final String type;
        final byte[] bytes;

        Raw(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    /** One request: its query parameters (names lowercased, values decoded), its body and its Host. */
    static class Req {
        final Map<String, String> p;
        final byte[] body;
        final String host;

        Req(Map<String, String> p, byte[] body, String host) {
            this.p = p;
            this.body = body;
            this.host = host;
        }

        String get(String name) {
            String v = p.get(name);
            return v == null ? "" : v;
        }
    }

    private Server(int port) throws IOException {
        dir = findDir();
        api = new Api(this, Data.load(dir.resolve("data.json")));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    public static Server start(int port) {
        try {
            Server s = new Server(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** What was logged so far: request lines and "SMS mobile code" lines. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    public static void main(String[] args) {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend replacement at http://localhost:" + s.port() + "/");
    }

    private static Path findDir() {
        String p = System.getProperty("wenkor.backend");
        if (p != null)
            return Paths.get(p);
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException e) {
            // the working directory is enough then
        }
        for (Path s : starts)
            for (Path d = s; d != null; d = d.getParent()) {
                if (Files.exists(d.resolve("data.json")) && Files.isDirectory(d.resolve("img")))
                    return d;
                if (Files.exists(d.resolve("stubs/backend/data.json")))
                    return d.resolve("stubs/backend");
            }
        throw new IllegalStateException("stubs/backend/data.json not found; set -Dwenkor.backend=DIR");
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        URI uri = ex.getRequestURI();
        String query = uri.getRawQuery();
        log(ex.getRequestMethod() + " " + uri.getRawPath() + (query == null ? "" : "?" + query));
        String path = uri.getRawPath().toLowerCase(Locale.ROOT);
        String host = ex.getRequestHeaders().getFirst("Host");
        Req req = new Req(params(query), body, host == null ? "localhost:" + port() : host);
        int code = 200;
        String type;
        byte[] out;
        try {
            Object r;
            if (path.startsWith("/img/") && !path.contains(".."))
                r = file(dir.resolve(path.substring(1)));
            else
                synchronized (api) {
                    r = api.call(path.substring(1), req);
                }
            if (r == null) {
                code = 404;
                r = Api.env(-1, "not found", null);
            }
            if (r instanceof Raw) {
                type = ((Raw) r).type;
                out = ((Raw) r).bytes;
            } else {
                type = "application/json; charset=utf-8";
                out = Api.G.toJson(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 500;
            type = "application/json; charset=utf-8";
            out = Api.G.toJson(Api.env(-1, "服务器错误", null)).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static Raw file(Path f) {
        try {
            return Files.isRegularFile(f) ? new Raw("image/png", Files.readAllBytes(f)) : null;
        } catch (IOException e) {
            return null;
        }
    }

    static Map<String, String> params(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null)
            return m;
        for (String kv : q.split("&")) {
            if (kv.isEmpty())
                continue;
            int i = kv.indexOf('=');
            m.put(decode(i < 0 ? kv : kv.substring(0, i)).toLowerCase(Locale.ROOT), decode(i < 0 ? "" : kv.substring(i + 1)));
        }
        return m;
    }

    /** Form decoding into UTF-8; a raw byte (read by the JDK server as a Latin-1 char) stays a byte. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+')
                b.write(' ');
            else if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 0x100)
                b.write(c);
            else
                b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return b.toString(StandardCharsets.UTF_8);
    }
}
