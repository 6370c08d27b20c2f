// Stand-in for the platform server the app talks to (a test/host double, not the product).
// Plain Java on the JDK's HTTP server. Under /prweb/ it serves only the endpoints the app's client
// code calls, and computes every answer from its data folder (default stubs/server/data) and from
// what it received; what it receives (actions, uploads, documents, logs, analytics, push tokens) also goes to
// a state folder (a new temporary folder unless one is given).
// Start: java -cp <classes> server.PlatformServer [port (0 = free)] [data folder] [state folder]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPInputStream;
import javax.imageio.ImageIO;

public final class PlatformServer {
  private static final String COOKIE = "Pega-RULES", SYNC = "offlinehttp/DataSync/", EVENTS = "EventLogger/EventAlerts/pzEventLogger";
  private static final Identity.User NOBODY = new Identity.User("", "", "", "", "", List.of());
  private HttpServer http;
  private ExecutorService pool;
  private final Path state;
  private final Properties cfg = new Properties();
  private final Identity identity;
  private final SyncService sync;
  private final Map<String, Object> portals, search;
  private final Map<String, String[]> logRequests = new ConcurrentHashMap<>();

  private PlatformServer(int port, Path data, Path state) throws IOException {
    this.state = Files.createDirectories(state);
    try (InputStream in = Files.newInputStream(data.resolve("server.properties"))) { cfg.load(in); }
    // Binds only to the loopback address, so unlike a deployed platform server it can be reached
    // only from the same machine; with port 0 the JDK picks a free port, which port() then reads
    // back from the bound address.
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    identity = new Identity(data, cfg, baseUrl());
    portals = Json.obj(Json.obj(Json.parse(Files.readString(data.resolve("portal.json")))).get("portals"));
    search = Json.obj(Json.parse(Files.readString(data.resolve("search.json"))));
    sync = new SyncService(data, this.state, Json.list(search.get("categories")), (u, html) -> html.replace("{{configure}}", configureScript(u, null)));
    for (String[] f : Identity.rows(data.resolve("logrequests.txt"), 4)) logRequests.put(f[0], f);
    serve();
  }

  private void serve() {
    http.createContext("/", ex -> {
      Call c = new Call(ex);
      try { route(c); } catch (Exception e) {
        e.printStackTrace();
        try { c.send(500, "text/plain", "" + e); } catch (IOException ignored) { /* the answer had begun */ }
      } finally { ex.close(); }
    });
    http.setExecutor(pool = Executors.newCachedThreadPool());
    http.start();
  }

  /** Starts the server on a loopback port (0 = a free one) with the given data folder. */
  public static PlatformServer start(int port, Path dataDir) throws IOException { return start(port, dataDir, Files.createTempDirectory("platform-server")); }

  public static PlatformServer start(int port, Path dataDir, Path stateDir) throws IOException { return new PlatformServer(port, dataDir, stateDir); }

  public int port() { return http.getAddress().getPort(); }

  public String baseUrl() { return "http://127.0.0.1:" + port() + "/prweb/"; }

  public Path stateDir() { return state; }

  /** Makes every access token issued so far expire now (refresh tokens stay valid). */
  public void expireTokens() { identity.expireAccessTokens(); }

  public void stop() { http.stop(0); pool.shutdownNow(); }

  /** After stop(): listens on the same port again, keeping what it holds (tokens, sessions, data, uploads), as when the network is back. */
  public void restart() throws IOException {
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
    serve();
  }

  public static void main(String[] a) throws IOException {
    PlatformServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 0, Path.of(a.length > 1 ? a[1] : "stubs/server/data"), a.length > 2 ? Path.of(a[2]) : Files.createTempDirectory("platform-server"));
    Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
    System.out.println(s.baseUrl() + "\nstate folder: " + s.stateDir());
  }

  static final class Call {
    final HttpExchange ex;
    final List<String> segs = new ArrayList<>();
    final Map<String, String> query = new LinkedHashMap<>();
    private byte[] body;
    private Map<String, String> form;

    Call(HttpExchange ex) {
      this.ex = ex;
      for (String s : ex.getRequestURI().getRawPath().split("/")) if (!s.isEmpty()) segs.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
      decode(ex.getRequestURI().getRawQuery(), query);
    }

    static void decode(String raw, Map<String, String> into) {
      for (String p : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
        String[] kv = p.split("=", 2);
        into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
      }
    }

    String header(String n) { return ex.getRequestHeaders().getFirst(n); }

    byte[] body() throws IOException {
      if (body == null) body = ("gzip".equalsIgnoreCase(header("Content-Encoding")) ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody()).readAllBytes();
      return body;
    }

    String text() throws IOException { return new String(body(), StandardCharsets.UTF_8); }

    Map<String, String> form() throws IOException {
      if (form == null) decode(("" + header("Content-Type")).contains("x-www-form-urlencoded") ? text() : null, form = new LinkedHashMap<>());
      return form;
    }

    Map<String, String> params() throws IOException {
      Map<String, String> m = new LinkedHashMap<>(query);
      m.putAll(form());
      return m;
    }

    private String auth(String scheme) {
      String a = header("Authorization");
      return a != null && a.regionMatches(true, 0, scheme, 0, scheme.length()) ? a.substring(scheme.length()).trim() : null;
    }

    String[] basic() {
      String a = auth("Basic ");
      return a == null ? null : new String(Base64.getDecoder().decode(a), StandardCharsets.UTF_8).split(":", 2);
    }

    String bearer() { return auth("Bearer "); }

    String cookie(String name) {
      for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
        for (String p : h.split(";")) if (p.trim().startsWith(name + "=")) return p.trim().substring(name.length() + 1);
      return null;
    }

    Call set(String h, String v) { ex.getResponseHeaders().add(h, v); return this; }

    void send(int status, String type, byte[] b) throws IOException {
      if (type != null) set("Content-Type", type);
      ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
      if (b.length > 0) ex.getResponseBody().write(b);
    }

    void send(int status, String type, String s) throws IOException { send(status, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

    void json(int status, Object o) throws IOException { send(status, "application/json", Json.write(o)); }

    void redirect(String base, String... kv) throws IOException { set("Location", Identity.query(base, kv)).send(302, null, new byte[0]); }

    /** 401/403 with the mobile auth-error header under both names the app reads (by server version). */
    void authError(int status, String error) throws IOException {
      set("X-Mobile-Authorization-Error", error).set("X-Mobile-Auth-Error", error).json(status, Map.of("error", error));
    }
  }

  private void route(Call c) throws IOException {
    List<String> s = c.segs;
    String p = s.isEmpty() || !s.get(0).equals("prweb") ? null : String.join("/", s.subList(1, s.size())), m = c.ex.getRequestMethod();
    boolean get = m.equals("GET"), post = m.equals("POST");
    Identity.User u;
    if (p == null) c.send(404, "text/plain", "not found");
    else if (p.equals("oauth2/v1/authorize") && (get || post)) identity.authorize(c);
    else if (p.equals("oauth2/v1/token") && post) identity.token(c);
    else if (p.equals("oauth2/v1/revoke") && post) identity.revoke(c);
    else if (p.equals("oauthclients/v1/userinfo/json") && get) { if ((u = caller(c, true, false)) != null) c.json(200, identity.claims(u)); }
    else if (p.equals("mobile/v1/nologin/operator") && post) {
      if ((u = caller(c, true, true)) == NOBODY) identity.operator(c, identity.tokens.get(c.bearer()));
      else if (u != null) c.json(403, Map.of("error", "insufficient_scope"));
    }
    else if (p.matches("(PRAuth|PRMobileOAuth2)(/.*)?") && get) browserSession(c, new ArrayList<>(s.subList(2, s.size())));
    else if (p.isEmpty() && get) portal(c);
    else if (p.equals(SYNC + "pzSynchronizationInfoService") && get) { if ((u = caller(c, false, false)) != null) info(c, u); }
    else if (p.equals(SYNC + "pzSynchronizationService") && post) { if ((u = caller(c, true, false)) != null) synchronize(c, u); }
    else if (p.equals(SYNC + "pzBinaryUploadService") && post) { if (caller(c, true, false) != null) upload(c); }
    else if (p.equals(SYNC + "pzLogoffService") && get) c.json(200, Map.of("loggedOff", identity.closeSession(c.cookie(COOKIE))));
    else if (p.equals("mobile/v1/search/results") && get) { if (caller(c, true, false) != null) c.json(200, searchResults(c.query.get("phrase"), c.query.get("categories"))); }
    else if (p.equals("mobile/v1/search/cache") && get) { if (caller(c, true, false) != null) c.json(200, searchResults(null, null)); }
    else if (p.startsWith("mobile/v1/search/icons/") && s.size() == 6 && get) icon(c, s.get(5));
    else if (p.startsWith("mobile/v1/list/source/") && s.size() == 7 && get) { if (caller(c, true, false) != null) list(c, s.get(5), s.get(6)); }
    else if (p.startsWith("EventLogger/v1/pzCheckMobileLogsRequest/") && s.size() == 5 && get) logRequest(c, s.get(4));
    else if (p.equals(EVENTS + "Service") && post) events(c);
    else if (p.equals(EVENTS + "ConfigurationService") && get)
      c.json(200, Map.of("PRPCClientStore", Map.of("synchronizationErrorTypeFilteringMode", cfg.getProperty("analytics_filtering", "NONE"))));
    else if (p.equals("documents") && post) { if (caller(c, false, false) != null) document(c); }
    else if (p.startsWith("documents/") && s.size() == 3 && get) { if (caller(c, false, false) != null) storedDocument(c, s.get(2)); }
    else if (p.equals("mobile/v1/push/tokens") && post) { if ((u = caller(c, true, false)) != null) pushToken(c, u); }
    else if (p.startsWith("notifications/actions/")) { if ((u = caller(c, true, false)) != null) notificationAction(c, u); }
    else c.send(404, "text/plain", "not found: " + m + " " + p);
  }

  /**
  * The calling operator, by bearer token or else by session cookie. A missing credential gets
  * 401 when required (else NOBODY); an unknown, revoked or expired token always gets 401, a
  * client-credentials token 403 unless allowed (then NOBODY). Returns null once it answered.
  */
  private Identity.User caller(Call c, boolean required, boolean clientToken) throws IOException {
    String b = c.bearer();
    Identity.Token t = b == null ? null : identity.tokens.get(b);
    Identity.User u = b == null ? identity.session(c.cookie(COOKIE)) : t != null && !t.refresh && t.valid() ? t.user : null;
    if (u != null) return u;
    if (t != null && !t.refresh && t.valid()) {
      if (clientToken) return NOBODY;
      c.json(403, Map.of("error", "insufficient_scope"));
    } else if (b != null || required) {
      String why = b == null ? "no credentials" : t == null || t.refresh ? "unknown token" : t.revoked ? "revoked token" : "expired token";
      c.set("WWW-Authenticate", "Bearer error=\"invalid_token\", error_description=\"" + why + "\"").json(401, Map.of("error", "invalid_token", "error_description", why));
    } else return NOBODY;
    return null;
  }

  /** {B}PRAuth/[app/<alias>/]mobile/[<tenant>/!STANDARD] or PRMobileOAuth2/...: a bearer in, a session cookie out. */
  private void browserSession(Call c, List<String> rest) throws IOException {
    String alias = rest.size() >= 2 && rest.get(0).equals("app") ? rest.get(1) : "";
    if (!alias.isEmpty()) rest.subList(0, 2).clear();
    rest.removeAll(List.of("mobile", "!STANDARD"));
    if (rest.size() > 1 || !alias.equals(cfg.getProperty("app_alias", alias)) || !String.join("", rest).equals(cfg.getProperty("tenant_hash", ""))) c.send(404, "text/plain", "unknown application");
    else if (cfg.getProperty("mobile_auth", "enabled").equals("disabled")) c.authError(403, "mobile_auth_service_disabled");
    else if (c.bearer() == null) c.authError(401, "invalid_request");
    else {
      Identity.User u = caller(c, true, false);
      if (u != null && u.groups().isEmpty()) c.authError(403, "insufficient_permissions");
      else if (u != null) c.set("Set-Cookie", COOKIE + "=" + identity.openSession(u) + "; Path=/prweb; HttpOnly").send(200, "text/html", Identity.page("Signed in " + u.fullName(), ""));
    }
  }

  /** portal.json's entry for the portal (or the first one) with the search categories of search.json. */
  private Map<String, Object> portalConfig(String portal) {
    Object p = portal == null ? portals.values().stream().findFirst().orElse(null) : portals.get(portal);
    if (p == null) return null;
    Map<String, Object> conf = Json.obj(Json.parse(Json.write(p))), layout = Json.obj(conf.get("portal"));
    List<Object> cats = new ArrayList<>();
    for (Object o : Json.list(search.get("categories"))) {
      Map<String, Object> cat = new LinkedHashMap<>(Json.obj(o));
      cat.keySet().retainAll(List.of("id", "title", "iconUrl", "userInfo"));
      cats.add(cat);
    }
    layout.put("search", Map.of("remoteSearchPhraseLength", search.getOrDefault("remoteSearchPhraseLength", 3L), "categories", cats));
    conf.put("portal", layout);
    return conf;
  }

  /** The script that hands the portal configuration to the app (bridge wire format). */
  private String configureScript(Identity.User u, String portal) {
    Map<String, Object> conf = portalConfig(portal);
    if (conf == null) return "";
    conf.put("operator", Map.of("id", u.operator(), "name", u.fullName()));
    return "<script>window.__pms && window.__pms.configure(" + Json.write(Json.bridge(conf)) + ", null);</script>";
  }

  private void portal(Call c) throws IOException {
    Identity.User u = identity.session(c.cookie(COOKIE));
    String group = c.query.get("accessGroup"), portal = c.query.get("portal");
    if (u == null) c.set("WWW-Authenticate", "Bearer error=\"invalid_request\"").authError(401, "invalid_request");
    else if (group != null && !u.groups().contains(group)) c.authError(403, "insufficient_permissions");
    else if (portalConfig(portal) == null) c.send(404, "text/html", Identity.page("Unknown portal " + portal, ""));
    else c.send(200, "text/html", Identity.page((portal == null ? "Portal" : portal) + " - " + u.fullName(),
          "<p>" + Identity.esc(String.join(", ", group == null ? u.groups() : List.of(group))) + "</p>" + configureScript(u, portal)));
  }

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
    String version = cfg.getProperty("protocol_version", "5"), asked = c.header("Pega-DataSync-Protocol-Version"), group = c.query.get("accessGroup");
    Object body;
    try { body = Json.parse(c.text()); } catch (RuntimeException e) { body = null; }
    if (asked != null && !asked.equals(version)) c.set("Pega-DataSync-Protocol-Version", version).json(400, Map.of("error", "protocol version " + asked));
    else if (group != null && !u.groups().contains(group)) c.authError(403, "insufficient_permissions");
    else if (!(body instanceof Map)) c.json(400, Map.of("error", "the body is not a JSON object"));
    else {
      String answer;
      // a synchronisation the server fails to complete (e.g. its journal can't be written) is reported in the stream
      try { answer = sync.synchronize(u, c.header("Pega-Synchronization-Id"), Json.obj(body)); } catch (IOException e) { answer = SyncService.failure(e); }
      c.send(200, "text/plain", answer);
    }
  }

  private void upload(Call c) throws IOException {
    String ref = c.header("Pega-File-Reference-Id"), start = c.header("Pega-File-Byte-Start");
    long[] r = ref == null || start == null || !start.matches("\\d+") ? null : sync.receive(ref, Long.parseLong(start), c.body());
    if (r == null) c.json(400, Map.of("error", "bad Pega-File-Reference-Id or Pega-File-Byte-Start"));
    else c.set("Pega-Bytes-Received", "" + r[1]).json((int) r[0], Map.of("fileReferenceId", ref, "bytesReceived", r[1]));
  }

  /** Rows of the categories' tables whose title or description columns hold the phrase. */
  private List<Object> searchResults(String phrase, String categories) {
    List<Object> out = new ArrayList<>();
    List<String> wanted = categories == null ? List.of() : Identity.split(categories);
    for (Object o : Json.list(search.get("categories"))) {
      Map<String, Object> k = Json.obj(o);
      SyncService.Table t = sync.tables.get("" + k.get("table"));
      if (t == null || !wanted.isEmpty() && !wanted.contains("" + k.get("id"))) continue;
      for (Map<String, Object> row : sync.rows(t.name)) {
        List<Object> desc = new ArrayList<>();
        Json.list(k.get("descriptionColumns")).forEach(d -> desc.add(Objects.toString(row.get("" + d), "")));
        String title = Objects.toString(row.get("" + k.get("titleColumn")), ""), id = t.name + "!" + t.key(t.row(row));
        if (phrase != null && !(title + " " + desc).toLowerCase(Locale.ROOT).contains(phrase.toLowerCase(Locale.ROOT))) continue;
        out.add(new LinkedHashMap<>(Map.of("id", id, "title", title, "description", desc, "categoryId", k.get("id"), "iconUrl", k.get("iconUrl"),
            "userInfo", Json.write(Map.of("id", id, "table", t.name, "row", row)))));
      }
    }
    return out;
  }

  /** mobile/v1/search/icons/<base64 of the iconUrl>: a PNG in the colour search.json gives that icon. */
  private void icon(Call c, String encoded) throws IOException {
    String url;
    try { url = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { url = ""; }
    Object colour = Json.obj(search.get("icons")).get(url);
    if (colour == null) { c.send(404, "text/plain", "no icon " + url); return; }
    BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
    for (int i = 0; i < 400; i++) img.setRGB(2 + i % 20, 2 + i / 20, Color.decode("" + colour).getRGB());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(img, "png", png);
    c.set("Cache-Control", "max-age=3600").send(200, "image/png", png.toByteArray());
  }

  /** mobile/v1/list/source/datapage/<table>: the rows of that sync table. */
  private void list(Call c, String type, String name) throws IOException {
    List<Map<String, Object>> rows = type.equalsIgnoreCase("datapage") ? sync.rows(name) : null;
    c.json(rows == null ? 404 : 200, rows == null ? Map.of("error", "unknown list source " + type + "/" + name) : Map.of("pxResults", rows));
  }

  private void logRequest(Call c, String operator) throws IOException {
    String[] f = logRequests.getOrDefault(operator, new String[4]);
    Map<String, Object> m = new LinkedHashMap<>();
    if (f[1] != null) m.put("logLevel", f[1]);
    if (f[1] != null && f[2].matches("\\d+")) m.put("startTimestamp", Long.parseLong(f[2]));
    if (f[1] != null && f[3].matches("\\d+")) m.put("endTimestamp", Long.parseLong(f[3]));
    c.json(200, m);
  }

  /** Device logs (form field requestJSON) and analytics logbooks (text/plain "requestJSON=[...]"); logs fulfil a log request. */
  private void events(Call c) throws IOException {
    String json = c.form().containsKey("requestJSON") ? c.form().get("requestJSON") : c.text().startsWith("requestJSON=") ? c.text().substring(12) : "";
    Object parsed;
    try { parsed = Json.parse(json); } catch (RuntimeException e) { parsed = null; }
    if (!(parsed instanceof List)) { c.json(400, Map.of("error", "requestJSON must be a JSON array")); return; }
    StringBuilder out = new StringBuilder();
    for (Object e : Json.list(parsed)) {
      out.append(Json.write(Map.of("time", System.currentTimeMillis(), "entry", e))).append('\n');
      if ("DeviceLogs".equals(Json.obj(e).get("name"))) logRequests.remove("" + Json.obj(Json.obj(e).get("data")).get("pxOperatorID"));
    }
    append("events.jsonl", out);
    c.json(200, Map.of("received", Json.list(parsed).size()));
  }

  /** documents (multipart/form-data, as the documents plugin uploads): keeps the "file" part, answers what it got. */
  private void document(Call c) throws IOException {
    String type = "" + c.header("Content-Type"), boundary = type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9).replace("\"", "") : null;
    Map<String, Object> got = new LinkedHashMap<>();
    if (boundary != null) for (String part : new String(c.body(), StandardCharsets.ISO_8859_1).split("--" + java.util.regex.Pattern.quote(boundary))) {
      int h = part.indexOf("\r\n\r\n");
      if (h < 0) continue;
      String head = part.substring(0, h), data = part.substring(h + 4, Math.max(h + 4, part.length() - 2));
      java.util.regex.Matcher n = java.util.regex.Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(head), t = java.util.regex.Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(head);
      if (!n.find()) continue;
      if (n.group(3) == null) { got.put(n.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)); continue; }
      String name = Paths.get(n.group(3)).getFileName().toString();
      Files.write(Files.createDirectories(state.resolve("documents")).resolve(name), data.getBytes(StandardCharsets.ISO_8859_1));
      got.put("name", name); got.put("size", (long) data.length()); got.put("type", t.find() ? t.group(1) : "");
    }
    c.json(got.containsKey("name") ? 200 : 400, got.containsKey("name") ? got : Map.of("error", "no file part"));
  }

  /** documents/<name>: a document uploaded before, named in Content-Disposition. */
  private void storedDocument(Call c, String name) throws IOException {
    Path f = state.resolve("documents").resolve(Paths.get(name).getFileName().toString());
    if (!Files.isRegularFile(f)) c.send(404, "text/plain", "no document " + name);
    else c.set("Content-Disposition", "attachment; filename=\"" + f.getFileName() + "\"").send(200, Files.probeContentType(f), Files.readAllBytes(f));
  }

  private void pushToken(Call c, Identity.User u) throws IOException {
    Map<String, String> f = new LinkedHashMap<>(c.form());
    if (!List.of("appID", "deviceID", "platform", "pushToken").stream().allMatch(k -> !f.getOrDefault(k, "").isEmpty())) { c.json(400, Map.of("error", "missing field")); return; }
    f.put("operator", u.operator());
    append("push-tokens.jsonl", Json.write(f) + "\n");
    c.json(200, f);
  }

  /** notifications/actions/...: a notification action's request (any method, as the push payload names it), kept with its parameters. */
  private void notificationAction(Call c, Identity.User u) throws IOException {
    Map<String, Object> got = new LinkedHashMap<>();
    got.put("method", c.ex.getRequestMethod()); got.put("path", String.join("/", c.segs)); got.put("params", c.params()); got.put("operator", u.operator());
    append("notification-actions.jsonl", Json.write(got) + "\n");
    c.json(200, got);
  }

  /** Writes the longer file aside and moves it in place, so that a reader never sees half a line. */
  private synchronized void append(String file, CharSequence text) throws IOException {
    Path target = state.resolve(file), next = state.resolve(file + ".next");
    String before = Files.exists(target) ? Files.readString(target) : "";
    Files.writeString(next, before + text);
    Files.move(next, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }
}
