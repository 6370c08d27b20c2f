// Stand-in for the platform server (a test/host double, not the product): its identity provider.
// Users and clients come from the data folder (users.txt, clients.txt); codes, tokens, generated
// operators and browser sessions live in memory while the server runs.
package server;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs an OAuth 2.0 / OpenID Connect style identity provider: users and clients are read once, at
 * construction, from pipe-separated users.txt and clients.txt, while authorization codes, tokens,
 * anonymous operators created at run time and browser sessions are kept in maps. authorize shows a
 * sign-in form, then redirects with a code tied to an S256 PKCE challenge; token removes that code
 * before checking it, so a code works at most once. token also accepts refresh tokens (revoking
 * the one used), passwords, jwt-bearer assertions or client credentials, and issues an access
 * token; for a user it adds a refresh token, and with the openid scope an id token signed with
 * HMAC-SHA256. The signing key is drawn at random for each instance, so id tokens and jwt-bearer
 * assertions verify only against the Identity that signed them. Lifetimes are read from cfg in
 * seconds, with defaults of 60 for codes, 3600 for access tokens and sessions, and 86400 for
 * refresh tokens.
 */
final class Identity {
  record User(String name, String password, String operator, String fullName, String email, List<String> groups) {}
  record Client(String id, String secret, List<String> grants, List<String> redirects) {}
  record Code(String client, String redirect, String challenge, User user, String scope, long expires) {}
  record Session(User user, long expires) {}

  static final class Token {
    final String value, client, scope;
    final boolean refresh;
    final User user;
    volatile long expires;
    volatile boolean revoked;
    Token pair;

    Token(boolean refresh, String client, User user, String scope, long expires) {
      value = random(); this.refresh = refresh; this.client = client; this.user = user; this.scope = scope; this.expires = expires;
    }

    boolean valid() { return !revoked && expires > System.currentTimeMillis(); }
  }

  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
  final Map<String, User> users = new ConcurrentHashMap<>();
  final Map<String, Token> tokens = new ConcurrentHashMap<>();
  private final Map<String, Client> clients = new LinkedHashMap<>();
  private final Map<String, Code> codes = new ConcurrentHashMap<>();
  private final Map<String, Session> sessions = new ConcurrentHashMap<>();
  private final byte[] key = new byte[32];
  private final Properties cfg;
  private final String issuer;

  Identity(Path data, Properties cfg, String issuer) throws IOException {
    this.cfg = cfg;
    this.issuer = issuer;
    RANDOM.nextBytes(key);
    for (String[] f : rows(data.resolve("users.txt"), 6)) users.put(f[0], new User(f[0], f[1], f[2], f[3], f[4], split(f[5])));
    for (String[] f : rows(data.resolve("clients.txt"), 4)) clients.put(f[0], new Client(f[0], f[1], split(f[2]), split(f[3])));
  }

  /** The "a|b|c" lines of a data file, without blank lines and # comments. */
  static List<String[]> rows(Path file, int fields) throws IOException {
    List<String[]> out = new ArrayList<>();
    for (String l : Files.readAllLines(file))
      if (!l.isBlank() && !l.startsWith("#")) out.add(Arrays.stream(Arrays.copyOf(l.split("\\|", -1), fields)).map(f -> f == null ? "" : f.trim()).toArray(String[]::new));
    return out;
  }

  static List<String> split(String s) { return s.isEmpty() ? List.of() : List.of(s.split("\\s*,\\s*")); }

  static String random() {
    byte[] b = new byte[24];
    RANDOM.nextBytes(b);
    return B64.encodeToString(b);
  }

  private long millis(String key, long seconds) { return Long.parseLong(cfg.getProperty(key, "" + seconds)) * 1000; }

  private User check(String name, String password) {
    User u = name == null ? null : users.get(name);
    return u != null && u.password().equals(password) ? u : null;
  }

  User byOperator(String op) { return users.values().stream().filter(u -> u.operator().equals(op)).findFirst().orElse(null); }

  static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

  static String page(String title, String body) { return "<!doctype html><html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>"; }

  /** The browser's part of the code flow: a sign-in form, then a redirect with a code bound to the PKCE challenge. */
  void authorize(PlatformServer.Call c) throws IOException {
    Map<String, String> q = c.params();
    Client cl = clients.get(q.get("client_id"));
    String redirect = q.get("redirect_uri"), state = q.get("state");
    if (cl == null || redirect == null || !cl.redirects().contains(redirect) && !cl.redirects().contains("*")) c.send(400, "text/html", page("Unknown client or redirect URI", ""));
    else if (!cl.grants().contains("authorization_code")) c.redirect(redirect, "error", "unauthorized_client", "state", state);
    else if (!"code".equals(q.get("response_type")) || !"S256".equals(q.get("code_challenge_method")) || q.getOrDefault("code_challenge", "").isEmpty())
      c.redirect(redirect, "error", "invalid_request", "state", state);
    else {
      User u = check(q.get("username"), q.get("password"));
      if (u == null) {
        StringBuilder b = new StringBuilder(q.containsKey("username") ? "<p>Invalid user name or password.</p>" : "").append("<form method=post action=authorize>");
        q.forEach((k, v) -> { if (!k.equals("username") && !k.equals("password")) b.append("<input type=hidden name=\"").append(esc(k)).append("\" value=\"").append(esc(v)).append("\">"); });
        b.append("<input name=username><input type=password name=password><button>Sign in</button></form>");
        c.send(q.containsKey("username") ? 401 : 200, "text/html", page("Sign in", b.toString()));
        return;
      }
      String code = random();
      codes.put(code, new Code(cl.id(), redirect, q.get("code_challenge"), u, q.getOrDefault("scope", ""), System.currentTimeMillis() + millis("code_seconds", 60)));
      c.redirect(redirect, "code", code, "state", state);
    }
  }

  /** The calling client: HTTP Basic, else a client_id of a public client, else the first public client. */
  private Client client(PlatformServer.Call c, Map<String, String> f) throws IOException {
    String[] basic = c.basic();
    Client cl = basic != null ? clients.get(basic[0]) : f.containsKey("client_id") ? clients.get(f.get("client_id"))
        : clients.values().stream().filter(x -> x.secret().isEmpty()).findFirst().orElse(null);
    if (cl != null && cl.secret().equals(basic != null ? basic[1] : "")) return cl;
    c.set("WWW-Authenticate", "Basic").json(401, Map.of("error", "invalid_client"));
    return null;
  }

  void token(PlatformServer.Call c) throws IOException {
    Map<String, String> f = c.form();
    Client cl = client(c, f);
    if (cl == null) return;
    String grant = f.getOrDefault("grant_type", ""), scope = f.getOrDefault("scope", "");
    User u = null;
    boolean ok = cl.grants().contains(grant);
    if (ok && grant.equals("authorization_code")) {
      Code k = codes.remove(f.getOrDefault("code", ""));
      ok = k != null && k.expires() > System.currentTimeMillis() && k.client().equals(cl.id()) && k.redirect().equals(f.get("redirect_uri"))
          && s256(f.getOrDefault("code_verifier", "")).equals(k.challenge());
      if (ok) { u = k.user(); scope = k.scope(); }
    } else if (ok && grant.equals("refresh_token")) {
      Token r = tokens.get(f.getOrDefault("refresh_token", ""));
      ok = r != null && r.refresh && r.valid() && r.client.equals(cl.id());
      if (ok) { r.revoked = true; u = r.user; scope = r.scope; }
    } else if (ok && grant.equals("password")) ok = (u = check(f.get("username"), f.get("password"))) != null;
    else if (ok && grant.endsWith(":jwt-bearer")) ok = (u = verify(f.getOrDefault("assertion", ""))) != null;
    else ok &= grant.equals("client_credentials");
    if (!ok) { c.json(400, Map.of("error", cl.grants().contains(grant) ? "invalid_grant" : "unauthorized_client", "error_description", "the " + grant + " grant was refused")); return; }
    long now = System.currentTimeMillis(), life = millis("access_token_seconds", 3600);
    Token a = new Token(false, cl.id(), u, scope, now + life);
    tokens.put(a.value, a);
    Map<String, Object> out = new LinkedHashMap<>(Map.of("access_token", a.value, "token_type", "bearer", "expires_in", life / 1000, "scope", scope));
    if (u != null) {
      Token r = new Token(true, cl.id(), u, scope, now + millis("refresh_token_seconds", 86400));
      r.pair = a;
      tokens.put(r.value, r);
      out.put("refresh_token", r.value);
      if (Arrays.asList(scope.split(" ")).contains("openid")) {
        Map<String, Object> claims = new LinkedHashMap<>(claims(u));
        claims.putAll(Map.of("iss", issuer, "aud", cl.id(), "iat", now / 1000, "exp", (now + life) / 1000));
        String content = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(Json.write(claims));
        out.put("id_token", content + "." + sign(content));
      }
    }
    c.set("Cache-Control", "no-store").json(200, out);
  }

  static String s256(String verifier) {
    try { return B64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8))); }
    catch (Exception e) { throw new IllegalStateException(e); }
  }

  private static String b64(String s) { return B64.encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

  private String sign(String content) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return B64.encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) { throw new IllegalStateException(e); }
  }

  /** The operator of an unexpired id token this server signed (the jwt-bearer assertion). */
  private User verify(String jwt) {
    int dot = jwt.lastIndexOf('.');
    if (dot < 0 || !sign(jwt.substring(0, dot)).equals(jwt.substring(dot + 1))) return null;
    Map<String, Object> claims = Json.obj(Json.parse(new String(Base64.getUrlDecoder().decode(jwt.substring(jwt.indexOf('.') + 1, dot)), StandardCharsets.UTF_8)));
    return ((Number) claims.get("exp")).longValue() * 1000 > System.currentTimeMillis() ? byOperator("" + claims.get("sub")) : null;
  }

  Map<String, Object> claims(User u) {
    return new LinkedHashMap<>(Map.of("sub", u.operator(), "name", u.fullName(), "preferred_username", u.name(), "email", u.email(), "operator_available", true));
  }

  void revoke(PlatformServer.Call c) throws IOException {
    Client cl = client(c, c.form());
    Token t = cl == null ? null : tokens.get(c.form().getOrDefault("token", ""));
    if (t != null && t.client.equals(cl.id())) {
      t.revoked = true;
      if (t.pair != null) t.pair.revoked = true;
    }
    if (cl != null) c.send(200, "text/plain", "");
  }

  /** With a client-credentials token: creates an operator for the password grant of anonymous login. */
  void operator(PlatformServer.Call c, Token t) throws IOException {
    String channel = c.form().getOrDefault("mobileChannelId", "");
    if (t.user != null || channel.isEmpty()) { c.json(t.user != null ? 403 : 400, Map.of("error", t.user != null ? "insufficient_scope" : "invalid_request")); return; }
    String name = "anonymous-" + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    User u = new User(name, random(), name, "Anonymous " + channel, "", split(cfg.getProperty("anonymous_access_groups", "")));
    users.put(name, u);
    c.json(200, Map.of("username", u.name(), "password", u.password()));
  }

  String openSession(User u) {
    String id = random();
    sessions.put(id, new Session(u, System.currentTimeMillis() + millis("session_seconds", 3600)));
    return id;
  }

  User session(String id) {
    Session s = id == null ? null : sessions.get(id);
    return s != null && s.expires() > System.currentTimeMillis() ? s.user() : null;
  }

  boolean closeSession(String id) { return id != null && sessions.remove(id) != null; }

  void expireAccessTokens() { tokens.values().stream().filter(t -> !t.refresh).forEach(t -> t.expires = 0); }

  static String query(String base, String... kv) {
    StringBuilder b = new StringBuilder(base);
    for (int i = 0; i < kv.length; i += 2)
      if (kv[i + 1] != null) b.append(b.indexOf("?") < 0 ? '?' : '&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
    return b.toString();
  }
}
