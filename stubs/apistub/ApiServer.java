package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the provider's API server, which can't be had here: HTTPS on this machine, JDK
 * only. It answers every action the app's TBillConnection sends (a POST of action=... to the
 * string resource serverurl) with the JSON arrays that TBillConnection parses, computed from the
 * data file beside it, and serves the channel icons, the channels' streams (an HLS playlist of one
 * segment each) and the update APK. It prints each request it handles.
 *
 * Run on its own: java stubs/apistub/ApiServer.java [port [keystore.p12 [data.txt]]]
 * (the build makes target/stub/keystore.p12, password changeit, for localhost and 127.0.0.1).
 */
public class ApiServer {

    static final ZoneOffset ZONE = ZoneOffset.ofHours(2);

    /** The version reported as current and the shutdown timer; a test may change them. */
    public volatile String version, shutdownTimer;
    /** Each request handled, as it is printed: method, path and form. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final Map<Integer, String> pins = Collections.synchronizedMap(new LinkedHashMap<Integer, String>());
    private final Map<String, List<String[]>> data = new HashMap<String, List<String[]>>();
    private final HttpsServer server;

    public ApiServer(int port, String keystore, String dataFile) throws Exception {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            data.computeIfAbsent(f[0], k -> new ArrayList<String[]>()).add(f);
        }
        version = one("version")[1];
        shutdownTimer = one("shutdowntimer")[1];
        for (String[] p : all("pin")) pins.put(Integer.valueOf(p[1]), p[2]);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
    }

    public ApiServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private List<String[]> all(String kind) {
        return data.getOrDefault(kind, Collections.<String[]>emptyList());
    }

    private String[] one(String kind) {
        return all(kind).get(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String base = "https://" + ex.getRequestHeaders().getFirst("Host");
        Map<String, String> form = new HashMap<String, String>();
        for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) form.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        String request = ex.getRequestMethod() + " " + path + (form.isEmpty() ? "" : " " + form);
        requests.add(request);
        System.out.println("[api stub] " + request);
        try {
            if (path.equals("/api")) {
                String answer = answer(form, base);
                send(ex, answer == null ? 400 : 200, "application/json", answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/icon/\\d+\\.png")) {
                send(ex, 200, "image/png", icon(Integer.parseInt(path.replaceAll("\\D", ""))));
            } else if (path.matches("/stream/\\d+/index\\.m3u8")) {
                String list = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                        + "#EXTINF:10.0,\nseg0.ts\n#EXT-X-ENDLIST\n";
                send(ex, 200, "application/vnd.apple.mpegurl", list.getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/stream/\\d+/seg0\\.ts")) {
                // MPEG-TS null packets: a segment that carries no programme.
                byte[] ts = new byte[188 * 64];
                for (int i = 0; i < ts.length; i += 188) {
                    ts[i] = 0x47;
                    ts[i + 1] = 0x1F;
                    ts[i + 2] = (byte) 0xFF;
                    ts[i + 3] = 0x10;
                }
                send(ex, 200, "video/mp2t", ts);
            } else if (path.equals("/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", apk());
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(Map<String, String> form, String base) {
        long now = System.currentTimeMillis() / 1000;
        String action = form.getOrDefault("action", "");
        switch (action) {
            case "getchannellist": {
                boolean iptv = "1".equals(form.get("isiptv"));
                List<String> channels = new ArrayList<String>();
                for (String[] c : all("channel")) {
                    int id = Integer.parseInt(c[1]);
                    String[] cur = current(id, now);
                    channels.add(arr(id, q(c[2]), q(iptv ? c[7] : base + "/stream/" + id + "/index.m3u8"), 0,
                            q(base + "/icon/" + id + ".png"), q(cur[0]), q(cur[1]), q(cur[2]),
                            c[3], q(c[4]), c[5], c[6]));
                }
                List<String> groups = new ArrayList<String>();
                for (String[] g : all("group")) groups.add(arr(g[1], q(g[2]), q(g[3]), q(g[4])));
                String[] m3u = one("m3u");
                return arr(0, arr(channels.toArray()), now, arr(groups.toArray()), q(one("parentpin")[1]),
                        q(m3u[1]), q(m3u[2]), shutdownTimer, q(version));
            }
            case "getcurepg": {
                List<String> rows = new ArrayList<String>();
                if (form.containsKey("timefrom")) {
                    long from = Long.parseLong(form.get("timefrom"));
                    int id = Integer.parseInt(form.get("channelid"));
                    for (long[] p : programmes(id, from)) {
                        if (p[1] > from) rows.add(arr(id, q(String.valueOf(p[0])), q(String.valueOf(p[1])), q(title(id, p))));
                    }
                } else {
                    for (String id : form.getOrDefault("channelid", "").split(",")) {
                        if (id.isEmpty()) continue;
                        String[] cur = current(Integer.parseInt(id), now);
                        rows.add(arr(id, q(cur[0]), q(cur[1]), q(cur[2])));
                    }
                }
                return arr(0, arr(rows.toArray()), now);
            }
            case "logswitchchannel":
                return arr(0);
            case "getupdateurl":
                return arr(0, q(base + "/app.apk"));
            case "getaccountinfo": {
                String[] a = one("account");
                List<String> devices = new ArrayList<String>();
                for (String[] d : all("device")) devices.add(arr(q(d[1]), q(d[2]), q(d[3]), q(d[4])));
                return arr(q("0"), q(a[1]), q(a[2]), q(a[3]), arr(devices.toArray()));
            }
            case "checkauth": {
                String password = form.getOrDefault("password", "");
                if (password.isEmpty()) return arr(q("3"));
                return arr(q(password.equals(one("authcode")[1]) ? "0" : "4"));
            }
            case "getpins": {
                List<String> rows = new ArrayList<String>();
                synchronized (pins) {
                    for (Map.Entry<Integer, String> p : pins.entrySet()) rows.add(arr(p.getKey(), q(p.getValue())));
                }
                return arr(0, arr(rows.toArray()));
            }
            case "setpin": {
                int id = Integer.parseInt(form.get("chanid"));
                String pin = form.getOrDefault("pin", "");
                if (pin.isEmpty()) pins.remove(id);
                else pins.put(id, pin);
                return arr(0);
            }
            default:
                return null;
        }
    }

    /**
     * The channel's programmes over the day of time and the day after: {start, end, index in its
     * schedule}. The schedule repeats every day, so a guide asked from a later time (getcurepg's
     * timefrom) is laid over that day, as a provider's server holds its guide well ahead.
     */
    private List<long[]> programmes(int id, long time) {
        List<String[]> day = new ArrayList<String[]>();
        for (String[] e : all("epg")) if (Integer.parseInt(e[1]) == id) day.add(e);
        List<long[]> list = new ArrayList<long[]>();
        if (day.isEmpty()) return list;
        long dayStart = LocalDate.ofEpochDay(Math.floorDiv(time + ZONE.getTotalSeconds(), 86400)).atStartOfDay().toEpochSecond(ZONE);
        for (int d = 0; d < 2; d++) {
            for (int i = 0; i < day.size(); i++) {
                String[] hm = day.get(i)[2].split(":");
                long start = dayStart + d * 86400L + Integer.parseInt(hm[0]) * 3600L + Integer.parseInt(hm[1]) * 60L;
                if (!list.isEmpty()) list.get(list.size() - 1)[1] = start;
                list.add(new long[]{start, 0, i});
            }
        }
        list.get(list.size() - 1)[1] = dayStart + 2 * 86400L;
        return list;
    }

    private String title(int id, long[] programme) {
        int i = 0;
        for (String[] e : all("epg")) {
            if (Integer.parseInt(e[1]) == id && i++ == programme[2]) return e[3];
        }
        return "";
    }

    /** The programme running now: {start, end, title}, or "null" three times without a guide. */
    private String[] current(int id, long now) {
        for (long[] p : programmes(id, now)) {
            if (p[0] <= now && now < p[1]) return new String[]{String.valueOf(p[0]), String.valueOf(p[1]), title(id, p)};
        }
        return new String[]{"null", "null", "null"};
    }

    /** A square in a colour of the channel's own, its id written on it. */
    private static byte[] icon(int id) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id * 37 % 360) / 360f, 0.7f, 0.8f));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.BLACK);
        g.drawString(String.valueOf(id), 8, 38);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** The update package: a zip that names the version the server offers. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(version.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String arr(Object... items) {
        StringBuilder sb = new StringBuilder("[");
        for (Object o : items) {
            if (sb.length() > 1) sb.append(',');
            sb.append(o);
        }
        return sb.append(']').toString();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String keystore = args.length > 1 ? args[1] : "target/stub/keystore.p12";
        String dataFile = args.length > 2 ? args[2] : "stubs/apistub/data.txt";
        new ApiServer(port, keystore, dataFile).start();
        System.out.println("[api stub] listening on https://127.0.0.1:" + port + "/api");
    }
}
