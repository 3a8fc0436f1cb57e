/*
 * A replacement for the backend of the app com.evrovan.zhongyibang, for local runs and tests. It is not
 * the real service, which can't be reached: it does the same work from small data files in
 * stubs/backend/data/ and keeps its users, codes, members, favourites and prescriptions in memory, so
 * they are gone when it stops. Plain JDK 17 (com.sun.net.httpserver), no libraries. Run it through
 * stubs/backend.sh, which builds it, makes the certificate and maps the app's host names (stubs/hosts).
 *
 * Every host name is served alike, on 127.0.0.1:80 (HTTP) and 127.0.0.1:443 (HTTPS, certificate for
 * cdn.symptoms.example):
 *   /tcm/?op=...                  the JSON operations (Store.java)
 *   /tcm_sugg?reqtype=..          suggestions from the data lists (Store.java)
 *   /update_platform/update.php   the newest version (data/update.properties), when newer than &v=
 *   /update_platform/download/F   the "apk" it names: a small zip made at runtime
 *   /data/symptom.txt, /zhongyibang/data/symptom.txt    the symptom data (data/symptom.txt)
 *   /app/zyb_80.png, /head/*.png  images made at runtime
 *   /__backend/status             "zhongyibang-backend <pid>" (backend.sh uses it)
 *   anything else                 an HTML page (Pages.java)
 *
 * Usage: java -cp CLASSES Backend [--root DIR] [--http PORT] [--https PORT] [--keystore FILE]
 *        [--storepass PASS]; the root (default ".") is the repository root, data and work dirs are
 *        ROOT/stubs/backend/{data,work}; --https 0 (or no keystore) leaves HTTPS off.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Backend {
    private Backend() {}

    static Path dataDir, workDir;
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path root = Path.of(".");
        int httpPort = 80, httpsPort = 443;
        String keystore = null, storepass = "changeit";
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--root" -> root = Path.of(args[i + 1]);
                case "--http" -> httpPort = Integer.parseInt(args[i + 1]);
                case "--https" -> httpsPort = Integer.parseInt(args[i + 1]);
                case "--keystore" -> keystore = args[i + 1];
                case "--storepass" -> storepass = args[i + 1];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        dataDir = root.resolve("stubs/backend/data");
        workDir = root.resolve("stubs/backend/work");
        Files.createDirectories(workDir);
        Data.load(dataDir);
        Store.smsOutbox = workDir.resolve("sms-outbox.txt");

        Path pidFile = workDir.resolve("backend-" + httpPort + ".pid");
        Files.writeString(pidFile, ProcessHandle.current().pid() + "\n");
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (Files.readString(pidFile).strip().equals(String.valueOf(ProcessHandle.current().pid()))) {
                    Files.delete(pidFile);
                }
            } catch (IOException ignored) {
                // already gone
            }
            log("stopped");
        }));
        // HTTPS first, so that HTTP (which backend.sh waits for) answers only once both are up
        InetAddress local = InetAddress.getByName("127.0.0.1");
        if (httpsPort > 0 && keystore != null) {
            char[] pass = storepass.toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(keystore))) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(local, httpsPort), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", Backend::handle);
            https.setExecutor(Executors.newCachedThreadPool());
            https.start();
            log("HTTPS on 127.0.0.1:" + httpsPort);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 64);
        http.createContext("/", Backend::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        log("HTTP on 127.0.0.1:" + httpPort);
        log("ready, pid " + ProcessHandle.current().pid());
    }

    static void log(String s) {
        OUT.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
    }

    /** One request: method, host, path, the query (and form body) parameters, and the raw body. */
    static final class Req {
        String method, host, path, contentType;
        final Map<String, String> params = new LinkedHashMap<>();
        byte[] body;
    }

    record Reply(int status, String type, byte[] body) {
        static Reply json(Map<String, Object> m) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(m).getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String s) {
            return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void handle(HttpExchange ex) {
        Reply reply;
        Req r = new Req();
        try (ex) {
            try {
                r.method = ex.getRequestMethod().toUpperCase();
                String host = ex.getRequestHeaders().getFirst("Host");
                r.host = host == null ? "" : host;
                r.path = ex.getRequestURI().getPath();
                r.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                r.body = ex.getRequestBody().readAllBytes();
                parseParams(ex.getRequestURI().getRawQuery(), r.params, true);
                // A form body adds its fields (the self-diagnosis POST carries a JPEG instead).
                if (r.method.equals("POST") && !"binary".equals(r.params.get("content_type"))
                        && !r.contentType.startsWith("multipart/")) {
                    parseParams(new String(r.body, StandardCharsets.UTF_8), r.params, false);
                }
                reply = route(r);
            } catch (Exception e) {
                log("error on " + r.path + ": " + e);
                e.printStackTrace(OUT);
                reply = Reply.text(500, "internal error: " + e);
            }
            ex.getResponseHeaders().set("Content-Type", reply.type());
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            boolean head = "HEAD".equals(r.method);
            ex.sendResponseHeaders(reply.status(), head ? -1 : reply.body().length == 0 ? -1 : reply.body().length);
            if (!head && reply.body().length > 0) ex.getResponseBody().write(reply.body());
            log(r.method + " " + (ex instanceof HttpsExchange ? "https://" : "") + r.host + ex.getRequestURI() + " -> " + reply.status()
                    + (reply.type().startsWith("application/json") ? " " + new String(reply.body(), StandardCharsets.UTF_8) : ""));
        } catch (IOException e) {
            log("send failed on " + r.path + ": " + e);
        }
    }

    /**
     * a=1&b=2 into the map, UTF-8 decoded ('+' is a space). With override the last of equal names
     * wins (the app appends "&gps=.." to a URL that may hold an empty gps already); without it the
     * map's earlier values stay (a form body does not override the query).
     */
    static void parseParams(String raw, Map<String, String> into, boolean override) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (override) into.put(k, v);
            else into.putIfAbsent(k, v);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a stray '%': keep it as sent
        }
    }

    private static Reply route(Req r) throws IOException {
        String p = r.path;
        if (p.equals("/__backend/status")) return Reply.text(200, "zhongyibang-backend " + ProcessHandle.current().pid());
        if (p.equals("/tcm") || p.equals("/tcm/")) return Reply.json(Store.op(r.params));
        if (p.equals("/tcm_sugg") || p.equals("/tcm_sugg/")) return Reply.json(Store.suggest(r.params));
        if (p.equals("/update_platform/update.php")) return Reply.json(update(r));
        if (p.startsWith("/update_platform/download/")) return download(p.substring("/update_platform/download/".length()));
        if (p.equals("/data/symptom.txt") || p.equals("/zhongyibang/data/symptom.txt")) {
            return new Reply(200, "text/plain; charset=utf-8", Files.readAllBytes(dataDir.resolve("symptom.txt")));
        }
        if (p.equals("/app/zyb_80.png")) return new Reply(200, "image/png", logo(80));
        if (p.matches("/head/[^/]+\\.(png|jpg|jpeg)")) return new Reply(200, "image/png", avatar(p, 120));
        if (p.equals("/favicon.ico") || p.matches(".*\\.(png|jpg|jpeg|gif|ico)")) return Reply.text(404, "no such image");
        return new Reply(200, "text/html; charset=utf-8", Pages.render(r).getBytes(StandardCharsets.UTF_8));
    }

    private static Properties updateSettings() throws IOException {
        Properties props = new Properties();
        try (var in = Files.newBufferedReader(dataDir.resolve("update.properties"), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        return props;
    }

    /** The newest version when it is newer than the asking app's &v= (its versionCode). */
    private static Map<String, Object> update(Req r) throws IOException {
        Properties s = updateSettings();
        if (!s.getProperty("appname", "zyb").equals(r.params.getOrDefault("appname", ""))) return Store.error(5);
        int newest = Integer.parseInt(s.getProperty("versionCode", "0").strip());
        int asking;
        try {
            asking = Integer.parseInt(r.params.getOrDefault("v", "0").strip());
        } catch (NumberFormatException e) {
            asking = 0;
        }
        if (asking >= newest) return Store.error(6);
        Map<String, Object> content = new LinkedHashMap<>();
        String host = r.host.isEmpty() ? "update.example" : r.host;
        content.put("url", "http://" + host + "/update_platform/download/" + s.getProperty("file", "app.apk").strip());
        content.put("ver_num", newest);
        content.put("ver_name", s.getProperty("versionName", "").strip());
        return Store.ok("content", content);
    }

    /** The file update.php names: a small zip (an apk is one) saying which version it stands for. */
    private static Reply download(String file) throws IOException {
        Properties s = updateSettings();
        if (!file.equals(s.getProperty("file", "").strip())) return Reply.text(404, "no such file");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("VERSION.txt"));
            zip.write(("Stand-in for the app update, made by the backend replacement (stubs/backend).\n"
                    + "versionCode=" + s.getProperty("versionCode", "").strip() + "\nversionName="
                    + s.getProperty("versionName", "").strip() + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return new Reply(200, "application/vnd.android.package-archive", bytes.toByteArray());
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The share image: a green disc with a white leaf-like mark. */
    static byte[] logo(int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x3c, 0x8d, 0x4f));
        g.fillOval(0, 0, size, size);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(size / 12f));
        g.drawArc(size / 4, size / 4, size / 2, size / 2, 45, 180);
        g.drawLine(size / 3, size * 2 / 3, size * 2 / 3, size / 3);
        g.dispose();
        return png(img);
    }

    /** A head image: a disc in a colour taken from the path, with a simple head and shoulders. */
    static byte[] avatar(String path, int size) throws IOException {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.getHSBColor((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.WHITE);
        g.fillOval(size * 3 / 10, size / 6, size * 2 / 5, size * 2 / 5);
        g.fillOval(size / 6, size * 3 / 5, size * 2 / 3, size * 2 / 3);
        g.dispose();
        return png(img);
    }
}
