// Stand-in for the platform server the app talks to (a test/host double, not the product).
// Plain Java on the JDK's HTTP server; it serves under /prweb/ only the endpoints the app's client
// code calls, and computes every answer from its data folder (default stubs/server/data) and from
// what it received. What it receives (actions, uploads, logs, analytics, push tokens) is written
// to a state folder (a fresh temporary folder unless one is given).
// Start: java -cp <classes> server.PlatformServer [port (0 = free)] [data dir] [state dir]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public final class PlatformServer {
    private static final String COOKIE = "Pega-RULES";
    private static final String[] AUTH_ERROR = {"X-Mobile-Authorization-Error", "X-Mobile-Auth-Error"};
    private static final Identity.User NOBODY = new Identity.User("", "", "", "", "", List.of());
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Path data, state;
    private final Properties cfg = new Properties();
    private final Identity identity;
    private final SyncService sync;
    private final Map<String, Object> portals, search;
    private final Map<String, String[]> logRequests = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> pushTokens = new ConcurrentHashMap<>();

    private PlatformServer(int port, Path data, Path state) throws IOException {
        this.data = data;
        this.state = Files.createDirectories(state);
        try (InputStream in = Files.newInputStream(data.resolve("server.properties"))) { cfg.load(in); }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        identity = new Identity(data, cfg, baseUrl());
        portals = Json.obj(Json.parse(Files.readString(data.resolve("portal.json"))));
        search = Json.obj(Json.parse(Files.readString(data.resolve("search.json"))));
        sync = new SyncService(data, this.state, Json.list(search.get("categories")), (u, html) -> html.replace("{{configure}}", configureScript(u, null)));
        for (String[] f : Identity.rows(data.resolve("logrequests.txt"), 4)) logRequests.put(f[0], f);
        http.createContext("/", ex -> {
            Call c = new Call(ex);
            try { route(c); } catch (Exception e) { c.send(500, "text/plain", String.valueOf(e)); } finally { ex.close(); }
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on a loopback port (0 = a free one) with the given data folder. */
    public static PlatformServer start(int port, Path dataDir) throws IOException {
        return start(port, dataDir, Files.createTempDirectory("platform-server-state"));
    }

    public static PlatformServer start(int port, Path dataDir, Path stateDir) throws IOException {
        return new PlatformServer(port, dataDir, stateDir);
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/prweb/"; }

    /** The folder holding what the server received. */
    public Path stateDir() { return state; }

    /** Lets every issued access token run out now; refresh tokens stay valid. */
    public void expireTokens() { identity.expireAccessTokens(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        PlatformServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, Paths.get(args.length > 1 ? args[1] : "stubs/server/data"),
                args.length > 2 ? Paths.get(args[2]) : Files.createTempDirectory("platform-server-state"));
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
        System.out.println("state: " + s.stateDir());
    }

    // ---- one exchange ----

    static final class Call {
        final HttpExchange ex;
        final List<String> segs = new ArrayList<>();
        final Map<String, String> query = new LinkedHashMap<>();
        private byte[] body;
        private Map<String, String> form;

        Call(HttpExchange ex) {
            this.ex = ex;
            for (String s : ex.getRequestURI().getRawPath().split("/"))
                if (!s.isEmpty()) segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            decode(ex.getRequestURI().getRawQuery(), query);
        }

        static void decode(String raw, Map<String, String> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                into.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String method() { return ex.getRequestMethod(); }

        String header(String n) { return ex.getRequestHeaders().getFirst(n); }

        byte[] body() throws IOException {
            if (body == null) {
                InputStream in = ex.getRequestBody();
                body = ("gzip".equalsIgnoreCase(header("Content-Encoding")) ? new GZIPInputStream(in) : in).readAllBytes();
            }
            return body;
        }

        String text() throws IOException { return new String(body(), StandardCharsets.UTF_8); }

        Map<String, String> form() throws IOException {
            if (form == null) {
                form = new LinkedHashMap<>();
                if (String.valueOf(header("Content-Type")).contains("x-www-form-urlencoded")) decode(text(), form);
            }
            return form;
        }

        Map<String, String> params() throws IOException {
            Map<String, String> m = new LinkedHashMap<>(query);
            m.putAll(form());
            return m;
        }

        String[] basic() {
            String a = header("Authorization");
            if (a == null || !a.regionMatches(true, 0, "Basic ", 0, 6)) return null;
            String s = new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
            int i = s.indexOf(':');
            return i < 0 ? null : new String[]{s.substring(0, i), s.substring(i + 1)};
        }

        String bearer() {
            String a = header("Authorization");
            return a != null && a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
        }

        String cookie(String name) {
            for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
                for (String p : h.split(";")) {
                    String[] kv = p.trim().split("=", 2);
                    if (kv[0].equals(name) && kv.length == 2) return kv[1];
                }
            return null;
        }

        Call set(String h, String v) { ex.getResponseHeaders().add(h, v); return this; }

        void send(int status, String type, byte[] b) throws IOException {
            if (type != null) set("Content-Type", type);
            ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
            if (b.length > 0) ex.getResponseBody().write(b);
        }

        void send(int status, String type, String s) throws IOException {
            send(status, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
        }

        void json(int status, Object o) throws IOException { send(status, "application/json", Json.write(o)); }

        void redirect(String base, String... kv) throws IOException {
            set("Location", Identity.query(base, kv)).send(302, null, new byte[0]);
        }
    }

    // ---- routing ----

    private void route(Call c) throws IOException {
        List<String> s = c.segs;
        if (s.isEmpty() || !s.get(0).equals("prweb")) { c.send(404, "text/plain", "not found"); return; }
        String p = String.join("/", s.subList(1, s.size())), m = c.method();
        boolean get = m.equals("GET"), post = m.equals("POST");
        Identity.User u;
        if (p.equals("oauth2/v1/authorize") && (get || post)) identity.authorize(c);
        else if (p.equals("oauth2/v1/token") && post) identity.token(c);
        else if (p.equals("oauth2/v1/revoke") && post) identity.revoke(c);
        else if (p.equals("oauthclients/v1/userinfo/json") && get) { if ((u = caller(c, true, false)) != null) c.json(200, identity.claims(u)); }
        else if (p.equals("mobile/v1/nologin/operator") && post) operator(c);
        else if ((p.startsWith("PRAuth/") || p.startsWith("PRMobileOAuth2/") || p.equals("PRAuth") || p.equals("PRMobileOAuth2")) && get) browserSession(c, s.subList(1, s.size()));
        else if (p.isEmpty() && get) portal(c);
        else if (p.equals("offlinehttp/DataSync/pzSynchronizationInfoService") && get) { if ((u = caller(c, false, false)) != null) info(c, u); }
        else if (p.equals("offlinehttp/DataSync/pzSynchronizationService") && post) { if ((u = caller(c, true, false)) != null) synchronize(c, u); }
        else if (p.equals("offlinehttp/DataSync/pzBinaryUploadService") && post) { if (caller(c, true, false) != null) upload(c); }
        else if (p.equals("offlinehttp/DataSync/pzLogoffService") && get) c.json(200, Map.of("loggedOff", identity.closeSession(c.cookie(COOKIE))));
        else if (p.equals("mobile/v1/search/results") && get) { if (caller(c, true, false) != null) c.json(200, searchResults(c.query.get("phrase"), c.query.get("categories"))); }
        else if (p.equals("mobile/v1/search/cache") && get) { if (caller(c, true, false) != null) c.json(200, searchResults(null, null)); }
        else if (p.startsWith("mobile/v1/search/icons/") && s.size() == 6 && get) icon(c, s.get(5));
        else if (p.startsWith("mobile/v1/list/source/") && s.size() == 7 && get) { if (caller(c, true, false) != null) list(c, s.get(5), s.get(6)); }
        else if (p.startsWith("EventLogger/v1/pzCheckMobileLogsRequest/") && s.size() == 5 && get) logRequest(c, s.get(4));
        else if (p.equals("EventLogger/EventAlerts/pzEventLoggerService") && post) events(c);
        else if (p.equals("EventLogger/EventAlerts/pzEventLoggerConfigurationService") && get)
            c.json(200, Map.of("PRPCClientStore", Map.of("synchronizationErrorTypeFilteringMode", cfg.getProperty("analytics_filtering", "NONE"))));
        else if (p.equals("mobile/v1/push/tokens") && post) { if ((u = caller(c, true, false)) != null) pushToken(c, u); }
        else c.send(404, "text/plain", "not found: " + m + " " + p);
    }

    /**
     * The calling operator, from a bearer token or else the session cookie. A missing credential
     * gets 401 when required (else NOBODY); an unknown, revoked or expired one always gets 401.
     * Returns null once it has answered.
     */
    private Identity.User caller(Call c, boolean required, boolean clientTokenOk) throws IOException {
        String b = c.bearer();
        if (b != null) {
            Identity.Token t = identity.tokens.get(b);
            if (t == null || t.refresh || !t.valid()) {
                c.set("WWW-Authenticate", "Bearer error=\"invalid_token\", error_description=\"" + (t == null || t.refresh ? "unknown token" : t.revoked ? "revoked token" : "expired token") + "\"")
                        .json(401, Map.of("error", "invalid_token"));
                return null;
            }
            if (t.user != null) return t.user;
            if (clientTokenOk) return NOBODY;
            c.json(403, Map.of("error", "insufficient_scope", "error_description", "needs an operator's token"));
            return null;
        }
        Identity.User u = identity.session(c.cookie(COOKIE));
        if (u != null || !required) return u != null ? u : NOBODY;
        c.set("WWW-Authenticate", "Bearer").json(401, Map.of("error", "invalid_token", "error_description", "no credentials"));
        return null;
    }

    private void operator(Call c) throws IOException {
        if (caller(c, true, true) == NOBODY) identity.operator(c, identity.tokens.get(c.bearer()));
    }

    // ---- browser session and portal ----

    /** {B}PRAuth/[app/<alias>/]mobile/[<tenant>/!STANDARD] (or PRMobileOAuth2/...): bearer in, cookie out. */
    private void browserSession(Call c, List<String> s) throws IOException {
        List<String> rest = new ArrayList<>(s.subList(1, s.size()));
        String alias = rest.size() >= 2 && rest.get(0).equals("app") ? rest.get(1) : "";
        if (!alias.isEmpty()) rest.subList(0, 2).clear();
        rest.remove("mobile");
        rest.remove("!STANDARD");
        String tenant = rest.isEmpty() ? "" : rest.get(0);
        if (rest.size() > 1 || !alias.equals(cfg.getProperty("app_alias", alias)) || !tenant.equals(cfg.getProperty("tenant_hash", ""))) {
            c.send(404, "text/plain", "unknown application or tenant");
            return;
        }
        if (cfg.getProperty("mobile_auth", "enabled").equals("disabled")) { authError(c, 403, "mobile_auth_service_disabled"); return; }
        if (c.bearer() == null) { authError(c, 401, "invalid_request"); return; }
        Identity.User u = caller(c, true, false);
        if (u == null) return;
        if (u.groups().isEmpty()) { authError(c, 403, "insufficient_permissions"); return; }
        c.set("Set-Cookie", COOKIE + "=" + identity.openSession(u) + "; Path=/prweb; HttpOnly")
                .send(200, "text/html", "<!doctype html><html><body>Session established for " + Identity.esc(u.fullName()) + "</body></html>");
    }

    private static void authError(Call c, int status, String error) throws IOException {
        for (String h : AUTH_ERROR) c.set(h, error);
        c.json(status, Map.of("error", error));
    }

    /** The portal's configuration: portal.json's entry with the search categories of search.json. */
    private Map<String, Object> portalConfig(String portal) {
        Map<String, Object> all = Json.obj(portals.get("portals"));
        Object p = portal == null ? all.values().stream().findFirst().orElse(null) : all.get(portal);
        if (p == null) return null;
        Map<String, Object> conf = Json.obj(Json.parse(Json.write(p))), layout = Json.obj(conf.get("portal"));
        List<Object> cats = new ArrayList<>();
        for (Object o : Json.list(search.get("categories"))) {
            Map<String, Object> k = Json.obj(o), cat = new LinkedHashMap<>();
            for (String f : new String[]{"id", "title", "iconUrl", "userInfo"}) if (k.containsKey(f)) cat.put(f, k.get(f));
            cats.add(cat);
        }
        layout.put("search", Map.of("remoteSearchPhraseLength", search.getOrDefault("remoteSearchPhraseLength", 3L), "categories", cats));
        conf.put("portal", layout);
        return conf;
    }

    private String configureScript(Identity.User u, String portal) {
        Map<String, Object> conf = portalConfig(portal);
        if (conf == null) return "";
        conf.put("operator", Map.of("id", u.operator(), "name", u.fullName()));
        String enc = Json.write(Json.bridge(conf)).replace("</", "<\\/");
        return "<script>window.__pms && window.__pms.configure(" + enc + ", null);</script>";
    }

    private void portal(Call c) throws IOException {
        Identity.User u = identity.session(c.cookie(COOKIE));
        if (u == null) { c.set("WWW-Authenticate", "Bearer"); for (String h : AUTH_ERROR) c.set(h, "invalid_request"); c.send(401, "text/html", "<!doctype html><html><body>Session expired</body></html>"); return; }
        String group = c.query.get("accessGroup"), portal = c.query.get("portal");
        if (group != null && !u.groups().contains(group)) { authError(c, 403, "insufficient_permissions"); return; }
        if (portalConfig(portal) == null) { c.send(404, "text/html", "<!doctype html><html><body>Unknown portal</body></html>"); return; }
        String title = Identity.esc((portal == null ? "Portal" : portal) + " - " + u.fullName());
        c.send(200, "text/html", "<!doctype html><html><head><meta name=viewport content=\"width=device-width\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>Access group " + Identity.esc(group == null ? String.join(", ", u.groups()) : group) + "</p>" + configureScript(u, portal) + "</body></html>");
    }

    // ---- data sync ----

    private void info(Call c, Identity.User u) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        boolean estimate = Boolean.parseBoolean(cfg.getProperty("download_estimation", "false"));
        m.put("isOfflineDownloadEstimationEnabled", estimate);
        if (estimate) m.put("offlineDownloadSize", sync.fullSize(u));
        m.put("defaultAppName", cfg.getProperty("app_name", ""));
        if (!u.groups().isEmpty()) m.put("defaultAccessGroupName", u.groups().get(0));
        c.json(200, m);
    }

    private void synchronize(Call c, Identity.User u) throws IOException {
        String version = cfg.getProperty("protocol_version", "5"), asked = c.header("Pega-DataSync-Protocol-Version");
        if (asked != null && !asked.equals(version)) { c.set("Pega-DataSync-Protocol-Version", version).json(400, Map.of("error", "protocol version " + asked + " not supported")); return; }
        String group = c.query.get("accessGroup");
        if (group != null && !u.groups().contains(group)) { authError(c, 403, "insufficient_permissions"); return; }
        Map<String, Object> body;
        try { body = Json.obj(Json.parse(c.text())); } catch (RuntimeException e) { c.json(400, Map.of("error", "bad request body: " + e.getMessage())); return; }
        String syncId = String.valueOf(c.header("Pega-Installation-Id")) + "/" + c.header("Pega-Synchronization-Id");
        c.send(200, "text/plain", sync.synchronize(u, body, syncId));
    }

    private void upload(Call c) throws IOException {
        String ref = c.header("Pega-File-Reference-Id"), start = c.header("Pega-File-Byte-Start");
        long[] r = ref == null || start == null || !start.matches("\\d+") ? null : sync.receive(ref, Long.parseLong(start), c.body());
        if (r == null) { c.json(400, Map.of("error", "bad Pega-File-Reference-Id or Pega-File-Byte-Start")); return; }
        c.set("Pega-Bytes-Received", String.valueOf(r[1])).json((int) r[0], Map.of("fileReferenceId", ref, "bytesReceived", r[1]));
    }

    // ---- search and lists ----

    /** Rows of the categories' tables whose title or description columns contain the phrase. */
    private List<Object> searchResults(String phrase, String categories) {
        List<Object> out = new ArrayList<>();
        List<String> wanted = categories == null ? List.of() : Identity.split(categories);
        for (Object o : Json.list(search.get("categories"))) {
            Map<String, Object> k = Json.obj(o);
            List<Map<String, Object>> rows = sync.rows(String.valueOf(k.get("table")));
            if (rows == null || !wanted.isEmpty() && !wanted.contains(String.valueOf(k.get("id")))) continue;
            SyncService.Table t = sync.tables.get(String.valueOf(k.get("table")));
            for (Map<String, Object> row : rows) {
                List<Object> desc = new ArrayList<>();
                Json.list(k.get("descriptionColumns")).forEach(d -> desc.add(Objects.toString(row.get(String.valueOf(d)), "")));
                String title = Objects.toString(row.get(String.valueOf(k.get("titleColumn"))), "");
                if (phrase != null && !(title + " " + desc).toLowerCase(Locale.ROOT).contains(phrase.toLowerCase(Locale.ROOT))) continue;
                String id = t.name + "!" + t.key(t.row(row));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("id", id);
                r.put("title", title);
                r.put("description", desc);
                r.put("categoryId", k.get("id"));
                r.put("iconUrl", k.get("iconUrl"));
                r.put("userInfo", Json.write(Map.of("id", id, "table", t.name, "row", row)));
                out.add(r);
            }
        }
        return out;
    }

    /** GET mobile/v1/search/icons/<base64(iconUrl)>: a PNG in the colour search.json gives that icon. */
    private void icon(Call c, String encoded) throws IOException {
        String url;
        try { url = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { url = ""; }
        Object colour = Json.obj(search.get("icons")).get(url);
        if (colour == null) { c.send(404, "text/plain", "no icon " + url); return; }
        BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        int rgb = Color.decode(String.valueOf(colour)).getRGB();
        for (int x = 2; x < 22; x++) for (int y = 2; y < 22; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        c.set("Cache-Control", "max-age=3600").send(200, "image/png", png.toByteArray());
    }

    /** GET mobile/v1/list/source/<type>/<name>: a "datapage" source lists the rows of that sync table. */
    private void list(Call c, String type, String name) throws IOException {
        List<Map<String, Object>> rows = type.equalsIgnoreCase("datapage") ? sync.rows(name) : null;
        if (rows == null) c.json(404, Map.of("error", "unknown list source " + type + "/" + name));
        else c.json(200, Map.of("pxResults", rows));
    }

    // ---- event logger and push ----

    private void logRequest(Call c, String operator) throws IOException {
        String[] f = logRequests.get(operator);
        Map<String, Object> m = new LinkedHashMap<>();
        if (f != null) {
            m.put("logLevel", f[1]);
            if (f[2].matches("\\d+")) m.put("startTimestamp", Long.parseLong(f[2]));
            if (f[3].matches("\\d+")) m.put("endTimestamp", Long.parseLong(f[3]));
        }
        c.json(200, m);
    }

    /** Device logs (form field requestJSON) and analytics logbooks (text/plain "requestJSON=[...]"). */
    private void events(Call c) throws IOException {
        String json = c.form().containsKey("requestJSON") ? c.form().get("requestJSON") : c.text().startsWith("requestJSON=") ? c.text().substring(12) : null;
        List<Object> entries;
        try { entries = json == null ? null : (List<Object>) Json.parse(json); } catch (RuntimeException e) { entries = null; }
        if (entries == null) { c.json(400, Map.of("error", "requestJSON must be a JSON array")); return; }
        StringBuilder out = new StringBuilder();
        for (Object e : entries) {
            Map<String, Object> entry = Json.obj(e);
            out.append(Json.write(Map.of("time", System.currentTimeMillis(), "entry", entry))).append('\n');
            if ("DeviceLogs".equals(entry.get("name"))) logRequests.remove(String.valueOf(Json.obj(entry.get("data")).get("pxOperatorID")));
        }
        append("events.jsonl", out.toString());
        c.json(200, Map.of("received", entries.size()));
    }

    private void pushToken(Call c, Identity.User u) throws IOException {
        Map<String, String> f = new LinkedHashMap<>(c.form());
        for (String k : new String[]{"appID", "deviceID", "platform", "pushToken"})
            if (f.getOrDefault(k, "").isEmpty()) { c.json(400, Map.of("error", k + " is missing")); return; }
        f.put("operator", u.operator());
        pushTokens.put(f.get("deviceID"), f);
        append("push-tokens.jsonl", Json.write(f) + "\n");
        c.json(200, Map.of("registered", f.get("deviceID"), "devices", pushTokens.size()));
    }

    private synchronized void append(String file, String text) throws IOException {
        Files.writeString(state.resolve(file), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
