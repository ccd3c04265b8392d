// Stands in for the remote servers the app talks to: api.imgur.com (album API), i.imgur.com
// (image files), version1.api.memegenerator.net (popular generators) and api.imgflip.com
// (get_memes). Answers are computed from a folder of image files. Also redirects every
// HttpURLConnection request to a non-loopback host (http and https) to this server, JVM-wide.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

public final class StubServer {
    private static final String PORT_PROP = "stubs.server.port";
    private static final String INSTALLED_PROP = "stubs.server.handlerInstalled";

    private final File dir;
    private final HttpServer server;
    private final ExecutorService pool;
    private final Set<String> failing = Collections.synchronizedSet(new HashSet<>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private StubServer(File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        pool = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the folder and points the JVM-wide redirection at it. */
    public static StubServer start(File imagesDir) {
        try {
            StubServer s = new StubServer(imagesDir);
            s.server.start();
            System.setProperty(PORT_PROP, String.valueOf(s.server.getAddress().getPort()));
            install();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public void stop() {
        String port = String.valueOf(server.getAddress().getPort());
        server.stop(0);
        pool.shutdownNow();
        synchronized (System.getProperties()) {
            if (port.equals(System.getProperty(PORT_PROP))) System.clearProperty(PORT_PROP);
        }
    }

    /** From now on every request to host answers HTTP 500. */
    public void fail(String host) { failing.add(host.toLowerCase(Locale.ROOT)); }

    /** Request URIs seen so far (host + path + query), in order. */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    /** Writes count small distinct solid-colour 64x48 PNGs named img01.png, img02.png, ... */
    public static void sampleImages(File dir, int count) {
        dir.mkdirs();
        for (int i = 1; i <= count; i++) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((float) (i - 1) / Math.max(count, 1), 0.7f, 0.9f);
            for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
            File f = new File(dir, String.format("img%02d.png", i));
            try { ImageIO.write(img, "png", f); } catch (IOException e) { throw new UncheckedIOException(e); }
            f.setLastModified(1_500_000_000_000L + i * 86_400_000L); // distinct, fixed datetimes
        }
    }

    /** Idles the main looper until done is true; AssertionError after timeoutMillis. */
    public static void await(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("not done after " + timeoutMillis + " ms");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    // ---- redirection ----

    private static boolean isLoopback(String host) {
        String h = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceAll("[\\[\\]]", "");
        return h.equals("localhost") || h.startsWith("127.") || h.equals("::1") || h.equals("0:0:0:0:0:0:0:1");
    }

    private static void install() {
        // http: a ProxySelector sends non-loopback hosts to the current server as an HTTP proxy
        // (port 1, which refuses, when no server runs: never the real network).
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                String host = uri.getHost() != null ? uri.getHost() : uri.getAuthority();
                if (!"http".equalsIgnoreCase(uri.getScheme()) || isLoopback(host)) return List.of(Proxy.NO_PROXY);
                int port = Integer.parseInt(System.getProperty(PORT_PROP, "1"));
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        // https: opened as the same URL over http, so it goes through the selector above.
        synchronized (System.getProperties()) {
            if (System.getProperty(INSTALLED_PROP) != null) return;
            System.setProperty(INSTALLED_PROP, "true");
        }
        // The https handler opens each URL as plain http on the same host, port and file, unlike
        // the JDK handler, which speaks TLS and returns an HttpsURLConnection, so code that casts
        // the connection to HttpsURLConnection gets a ClassCastException.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equalsIgnoreCase(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return asHttp(u).openConnection();
            }
            // The proxy argument is ignored, unlike the JDK handler, which connects through the
            // proxy it is given; only the ProxySelector decides the route.
            @Override protected URLConnection openConnection(URL u, Proxy ignored) throws IOException {
                return asHttp(u).openConnection(); // the selector decides, so https never leaves
            }
            @Override protected int getDefaultPort() { return 443; }
        });
    }

    private static URL asHttp(URL u) throws MalformedURLException {
        return new URL("http", u.getHost(), u.getPort(), u.getFile());
    }

    // ---- serving ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() // absolute-form URI, as a proxy gets it
                    : Objects.toString(ex.getRequestHeaders().getFirst("Host"), "").replaceFirst(":\\d+$", "");
            host = host.toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            requests.add(host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
            if (failing.contains(host)) {
                json(ex, 500, "{\"success\":false,\"status\":500}");
            } else if (host.equals("api.imgur.com") && path.matches("/3/album/[A-Za-z0-9]+/?")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Client-ID ")) json(ex, 403, "{\"success\":false,\"status\":403}");
                else json(ex, 200, album(path.replaceAll("^/3/album/|/$", "")));
            } else if (host.equals("i.imgur.com") && images().stream().anyMatch(f -> path.equals("/" + f.getName()))) {
                File f = new File(dir, path.substring(1));
                send(ex, 200, type(f), Files.readAllBytes(f.toPath()));
            } else if (host.equals("version1.api.memegenerator.net") && path.endsWith("/Generators_Select_ByPopular")) {
                Map<String, String> q = query(uri.getRawQuery());
                int size = intOr(q.get("pageSize"), 12); // pageIndex counts pages from 0
                json(ex, 200, memegenerator(intOr(q.get("pageIndex"), 0) * size, size));
            } else if (host.equals("api.imgflip.com") && path.equals("/get_memes")) {
                json(ex, 200, imgflip());
            } else {
                json(ex, 404, "{\"success\":false,\"status\":404}");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            try { json(ex, 500, "{\"success\":false,\"status\":500}"); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private List<File> images() {
        File[] files = dir.listFiles((d, n) -> n.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g|gif)$"));
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    private static String id(File f) { return f.getName().replaceFirst("\\.[^.]*$", ""); }

    private static String link(File f) { // percent-encoded; the server decodes the path again
        return "https://i.imgur.com/" + URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String type(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg";
    }

    private String album(String albumId) {
        List<File> files = images();
        StringJoiner items = new StringJoiner(",", "[", "]");
        for (File f : files) {
            // Each image carries only id, datetime and link, fewer fields than the real album
            // images, which also give type, width and height.
            items.add("{\"id\":" + q(id(f)) + ",\"datetime\":" + f.lastModified() / 1000
                    + ",\"link\":" + q(link(f)) + "}");
        }
        return "{\"data\":{\"id\":" + q(albumId) + ",\"images_count\":" + files.size() + ",\"images\":" + items
                + "},\"success\":true,\"status\":200}";
    }

    private String memegenerator(int start, int pageSize) {
        List<File> files = images();
        StringJoiner items = new StringJoiner(",", "[", "]");
        for (int i = Math.max(start, 0); i < Math.min(files.size(), start + (long) pageSize); i++) {
            File f = files.get(i);
            items.add("{\"generatorID\":" + (i + 1) + ",\"displayName\":" + q(displayName(f))
                    + ",\"imageUrl\":" + q(link(f)) + "}");
        }
        return "{\"success\":true,\"result\":" + items + "}";
    }

    private String imgflip() {
        StringJoiner items = new StringJoiner(",", "[", "]");
        for (File f : images()) {
            // Each meme has only id, name and url, without the width, height and box_count fields
            // that the real get_memes response includes.
            items.add("{\"id\":" + q(id(f)) + ",\"name\":" + q(displayName(f)) + ",\"url\":" + q(link(f)) + "}");
        }
        return "{\"success\":true,\"data\":{\"memes\":" + items + "}}";
    }

    private static String displayName(File f) { return id(f).replace('_', ' ').replace('-', ' '); }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            String[] p = (kv + "=").split("=", 2);
            m.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), URLDecoder.decode(p[1].replaceFirst("=$", ""), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static int intOr(String s, int dflt) {
        return s != null && s.matches("-?\\d{1,9}") ? Integer.parseInt(s) : dflt;
    }

    /** JSON string literal with proper escaping. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
