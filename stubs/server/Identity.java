// Stand-in for the platform server (a test/host double, not the product): its identity provider.
// Users and clients come from the data folder (users.txt, clients.txt); codes, tokens, generated
// operators and browser sessions live in memory for the life of the server.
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

final class Identity {
    record User(String name, String password, String operator, String fullName, String email, List<String> groups) {}
    record Client(String id, String secret, Set<String> grants, List<String> redirects) {}
    record Code(String client, String redirect, String challenge, User user, String scope, long expires) {}
    record Session(User user, long expires) {}

    static final class Token {
        final String value, client, scope;
        final boolean refresh;
        final User user;
        volatile long expires;
        volatile boolean revoked;
        Token pair;

        Token(String value, boolean refresh, String client, User user, String scope, long expires) {
            this.value = value; this.refresh = refresh; this.client = client; this.user = user; this.scope = scope; this.expires = expires;
        }

        boolean valid() { return !revoked && expires > System.currentTimeMillis(); }
    }

    static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final SecureRandom RANDOM = new SecureRandom();
    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, Client> clients = new LinkedHashMap<>();
    final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final byte[] signingKey = new byte[32];
    private final Properties cfg;
    private final String issuer;

    Identity(Path data, Properties cfg, String issuer) throws IOException {
        this.cfg = cfg;
        this.issuer = issuer;
        RANDOM.nextBytes(signingKey);
        for (String[] f : rows(data.resolve("users.txt"), 6))
            users.put(f[0], new User(f[0], f[1], f[2], f[3], f[4], split(f[5])));
        for (String[] f : rows(data.resolve("clients.txt"), 4))
            clients.put(f[0], new Client(f[0], f[1], new HashSet<>(split(f[2])), split(f[3])));
    }

    /** Lines "a|b|c" of a data file; blank lines and lines starting with # are skipped. */
    static List<String[]> rows(Path file, int fields) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : Files.readAllLines(file))
            if (!l.isBlank() && !l.startsWith("#")) out.add(Arrays.copyOf(l.split("\\|", -1), fields));
        out.forEach(f -> { for (int i = 0; i < f.length; i++) f[i] = f[i] == null ? "" : f[i].trim(); });
        return out;
    }

    static List<String> split(String s) { return s.isEmpty() ? List.of() : List.of(s.split("\\s*,\\s*")); }

    static String random() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private long seconds(String key, long def) { return Long.parseLong(cfg.getProperty(key, String.valueOf(def))) * 1000; }

    private User check(String name, String password) {
        User u = name == null ? null : users.get(name);
        return u != null && u.password().equals(password) ? u : null;
    }

    User byOperator(String op) { return users.values().stream().filter(u -> u.operator().equals(op)).findFirst().orElse(null); }

    // ---- authorize (the browser's part of the code flow) ----

    void authorize(PlatformServer.Call c) throws IOException {
        Map<String, String> q = c.params();
        Client cl = clients.get(q.get("client_id"));
        String redirect = q.get("redirect_uri"), state = q.get("state");
        if (cl == null || redirect == null || !(cl.redirects().contains(redirect) || cl.redirects().contains("*"))) {
            c.send(400, "text/html", page("Unknown client or redirect URI", ""));
            return;
        }
        if (!cl.grants().contains("authorization_code")) { c.redirect(redirect, "error", "unauthorized_client", "state", state); return; }
        if (!"code".equals(q.get("response_type")) || !"S256".equals(q.get("code_challenge_method")) || q.getOrDefault("code_challenge", "").isEmpty()) {
            c.redirect(redirect, "error", "invalid_request", "state", state);
            return;
        }
        if (q.get("username") == null) { c.send(200, "text/html", loginForm(q, "")); return; }
        User u = check(q.get("username"), q.get("password"));
        if (u == null) { c.send(401, "text/html", loginForm(q, "<p class=error>Invalid user name or password.</p>")); return; }
        String code = random();
        codes.put(code, new Code(cl.id(), redirect, q.get("code_challenge"), u, q.getOrDefault("scope", ""), System.currentTimeMillis() + seconds("code_seconds", 60)));
        c.redirect(redirect, "code", code, "state", state);
    }

    private static String page(String title, String body) {
        return "<!doctype html><html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    private static String loginForm(Map<String, String> q, String error) {
        StringBuilder b = new StringBuilder(error).append("<form method=post action=authorize>");
        q.forEach((k, v) -> { if (!k.equals("username") && !k.equals("password")) b.append("<input type=hidden name=\"").append(esc(k)).append("\" value=\"").append(esc(v)).append("\">"); });
        return page("Sign in", b.append("<label>User name <input name=username></label><label>Password <input type=password name=password></label><button type=submit>Sign in</button></form>").toString());
    }

    // ---- token endpoint ----

    /** The calling client: HTTP Basic, else a client_id with no secret, else the first public client. */
    private Client client(PlatformServer.Call c, Map<String, String> f) throws IOException {
        String[] basic = c.basic();
        Client cl = basic != null ? clients.get(basic[0]) : f.containsKey("client_id") ? clients.get(f.get("client_id"))
                : clients.values().stream().filter(x -> x.secret().isEmpty()).findFirst().orElse(null);
        if (cl == null || !cl.secret().equals(basic != null ? basic[1] : "")) {
            c.set("WWW-Authenticate", "Basic realm=\"oauth2\"").json(401, Map.of("error", "invalid_client"));
            return null;
        }
        return cl;
    }

    void token(PlatformServer.Call c) throws IOException {
        Map<String, String> f = c.form();
        Client cl = client(c, f);
        if (cl == null) return;
        String grant = f.getOrDefault("grant_type", "");
        if (!cl.grants().contains(grant)) { error(c, "unauthorized_client", "grant " + grant + " is not allowed for " + cl.id()); return; }
        long now = System.currentTimeMillis();
        switch (grant) {
            case "authorization_code": {
                Code k = codes.remove(f.getOrDefault("code", ""));
                if (k == null || k.expires() < now || !k.client().equals(cl.id())) { error(c, "invalid_grant", "unknown or expired code"); return; }
                if (!k.redirect().equals(f.get("redirect_uri"))) { error(c, "invalid_grant", "redirect_uri differs from the authorization request"); return; }
                if (!s256(f.getOrDefault("code_verifier", "")).equals(k.challenge())) { error(c, "invalid_grant", "code_verifier does not match the code_challenge"); return; }
                issue(c, cl, k.user(), k.scope(), true);
                return;
            }
            case "refresh_token": {
                Token r = tokens.get(f.getOrDefault("refresh_token", ""));
                if (r == null || !r.refresh || !r.valid() || !r.client.equals(cl.id())) { error(c, "invalid_grant", "unknown, revoked or expired refresh token"); return; }
                revoke(r);
                issue(c, cl, r.user, r.scope, true);
                return;
            }
            case "client_credentials":
                issue(c, cl, null, f.getOrDefault("scope", ""), false);
                return;
            case "password": {
                User u = check(f.get("username"), f.get("password"));
                if (u == null) { error(c, "invalid_grant", "invalid user name or password"); return; }
                issue(c, cl, u, f.getOrDefault("scope", ""), true);
                return;
            }
            case JWT_BEARER: {
                User u = verifyIdToken(f.getOrDefault("assertion", ""));
                if (u == null) { error(c, "invalid_grant", "assertion is not a valid id token of this server"); return; }
                issue(c, cl, u, f.getOrDefault("scope", ""), true);
                return;
            }
            default:
                error(c, "unsupported_grant_type", grant);
        }
    }

    private static void error(PlatformServer.Call c, String code, String text) throws IOException {
        c.json(400, Map.of("error", code, "error_description", text));
    }

    private void issue(PlatformServer.Call c, Client cl, User u, String scope, boolean withRefresh) throws IOException {
        long now = System.currentTimeMillis(), life = seconds("access_token_seconds", 3600);
        Token a = new Token(random(), false, cl.id(), u, scope, now + life);
        tokens.put(a.value, a);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("access_token", a.value);
        out.put("token_type", "bearer");
        out.put("expires_in", life / 1000);
        out.put("scope", scope);
        if (withRefresh && u != null) {
            Token r = new Token(random(), true, cl.id(), u, scope, now + seconds("refresh_token_seconds", 86400));
            r.pair = a;
            tokens.put(r.value, r);
            out.put("refresh_token", r.value);
        }
        if (u != null && Arrays.asList(scope.split(" ")).contains("openid")) out.put("id_token", idToken(u, cl.id(), now, life));
        c.set("Cache-Control", "no-store").json(200, out);
    }

    static String s256(String verifier) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private String sign(String content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static String b64(String s) { return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private String idToken(User u, String aud, long now, long life) {
        Map<String, Object> claims = new LinkedHashMap<>(claims(u));
        claims.put("iss", issuer);
        claims.put("aud", aud);
        claims.put("iat", now / 1000);
        claims.put("exp", (now + life) / 1000);
        String content = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(Json.write(claims));
        return content + "." + sign(content);
    }

    private User verifyIdToken(String jwt) {
        int dot = jwt.lastIndexOf('.');
        if (dot < 0 || !sign(jwt.substring(0, dot)).equals(jwt.substring(dot + 1))) return null;
        Map<String, Object> claims = Json.obj(Json.parse(new String(Base64.getUrlDecoder().decode(jwt.substring(jwt.indexOf('.') + 1, dot)), StandardCharsets.UTF_8)));
        return ((Number) claims.get("exp")).longValue() * 1000 > System.currentTimeMillis() ? byOperator(String.valueOf(claims.get("sub"))) : null;
    }

    Map<String, Object> claims(User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sub", u.operator());
        m.put("name", u.fullName());
        int sp = u.fullName().lastIndexOf(' ');
        m.put("given_name", sp < 0 ? u.fullName() : u.fullName().substring(0, sp));
        m.put("family_name", u.fullName().substring(sp + 1));
        m.put("preferred_username", u.name());
        m.put("email", u.email());
        m.put("operator_available", true);
        return m;
    }

    // ---- revoke, generated operator, sessions ----

    void revoke(PlatformServer.Call c) throws IOException {
        Map<String, String> f = c.form();
        Client cl = client(c, f);
        if (cl == null) return;
        Token t = tokens.get(f.getOrDefault("token", ""));
        if (t != null && t.client.equals(cl.id())) revoke(t);
        c.send(200, "text/plain", "");
    }

    private static void revoke(Token t) {
        t.revoked = true;
        if (t.pair != null) t.pair.revoked = true;
    }

    /** POST with a client-credentials token: creates an operator the password grant accepts. */
    void operator(PlatformServer.Call c, Token t) throws IOException {
        if (t.user != null) { c.json(403, Map.of("error", "insufficient_scope", "error_description", "needs a client credentials token")); return; }
        String channel = c.form().getOrDefault("mobileChannelId", "");
        if (channel.isEmpty()) { error(c, "invalid_request", "mobileChannelId is missing"); return; }
        String name = "anonymous-" + random().substring(0, 10).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "x");
        User u = new User(name, random(), name, "Anonymous " + channel, "", split(cfg.getProperty("anonymous_access_groups", "")));
        users.put(name, u);
        c.json(200, Map.of("username", u.name(), "password", u.password()));
    }

    String openSession(User u) {
        String id = random();
        sessions.put(id, new Session(u, System.currentTimeMillis() + seconds("session_seconds", 3600)));
        return id;
    }

    User session(String id) {
        Session s = id == null ? null : sessions.get(id);
        return s != null && s.expires() > System.currentTimeMillis() && users.containsValue(s.user()) ? s.user() : null;
    }

    boolean closeSession(String id) { return id != null && sessions.remove(id) != null; }

    /** Ages every access token so that the next call with it gets a 401 (for expiry checks). */
    void expireAccessTokens() { tokens.values().stream().filter(t -> !t.refresh).forEach(t -> t.expires = 0); }

    static String query(String base, String... kv) {
        StringBuilder b = new StringBuilder(base);
        for (int i = 0; i < kv.length; i += 2)
            if (kv[i + 1] != null) b.append(b.indexOf("?") < 0 ? '?' : '&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        return b.toString();
    }
}
