// Stand-in for the platform server (a test/host double, not the product): the client-store data
// sync. Tables, items and search indexes come from the data folder (sync.json, search.json,
// items/); the actions the client posts change them in memory, every change gets a stamp, and a
// sync that sends back a stamp (or a table's ctip) gets only what changed since. A request without
// actions resumes the synchronisation of its id; one whose first request never arrived is reset.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.BiFunction;

final class SyncService {
  static final class Table {
    final String name;
    final List<Object> columns, indices;
    final List<String> names = new ArrayList<>(), types = new ArrayList<>();
    final List<Integer> keys = new ArrayList<>();
    final Map<String, Row> rows = new LinkedHashMap<>();

    Table(String name, Map<String, Object> def) {
      this.name = name;
      columns = Json.list(def.get("columns"));
      indices = Json.list(def.get("indices"));
      for (Object o : columns) {
        if (Boolean.TRUE.equals(Json.obj(o).get("isKey"))) keys.add(names.size());
        names.add("" + Json.obj(o).get("name"));
        types.add("" + Json.obj(o).get("type"));
      }
    }

    /** A row in wire form: booleans 1/0, numbers as text, dates as epoch milliseconds. */
    String[] row(Map<String, Object> values) {
      String[] v = new String[names.size()];
      for (int i = 0; i < v.length; i++) {
        Object o = values.get(names.get(i));
        v[i] = o instanceof Boolean ? ((Boolean) o ? "1" : "0") : Json.str(o);
      }
      return v;
    }

    String key(String[] v) {
      StringJoiner j = new StringJoiner("/");
      for (int k : keys) j.add(Objects.requireNonNull(v[k], () -> "key " + names.get(k) + " of " + name + " is missing"));
      return j.toString();
    }

    /** A row as lists and search show it: server date formats, booleans as words. */
    Map<String, Object> display(String[] v) {
      Map<String, Object> m = new LinkedHashMap<>();
      for (int i = 0; i < v.length; i++) {
        String t = types.get(i), s = v[i];
        if (s != null && t.startsWith("date")) {
          SimpleDateFormat f = new SimpleDateFormat(t.equals("date") ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss.SSS", Locale.US);
          f.setTimeZone(TimeZone.getTimeZone("GMT"));
          s = f.format(new Date(Long.parseLong(s)));
        } else if (s != null && t.equals("boolean")) s = "" + s.equals("1");
        m.put(names.get(i), s);
      }
      return m;
    }
  }

  static final class Row { String[] v; long stamp; boolean deleted; }

  static final class Item { String type, handle, content, ext; boolean binary, deleted; long created, stamp; }

  final Map<String, Table> tables = new LinkedHashMap<>();
  private final Map<String, Item> items = new LinkedHashMap<>();
  private final List<Map<String, Object>> searchIndexes = new ArrayList<>();
  private final Set<String> received = new HashSet<>();
  private final Path uploads, state;
  private final BiFunction<Identity.User, String, String> render;
  private long clock;
  private final long baseline = tick();

  SyncService(Path data, Path state, List<Object> searchCategories, BiFunction<Identity.User, String, String> render) throws IOException {
    this.state = state;
    this.render = render;
    uploads = Files.createDirectories(state.resolve("uploads"));
    Map<String, Object> sync = Json.obj(Json.parse(Files.readString(data.resolve("sync.json"))));
    Json.obj(sync.get("tables")).forEach((name, def) -> {
      Table t = new Table(name, Json.obj(def));
      for (Object r : Json.list(Json.obj(def).get("rows"))) {
        Map<String, Object> values = new HashMap<>();
        for (int i = 0; i < Json.list(r).size(); i++) values.put(t.names.get(i), Json.list(r).get(i));
        put(t, t.row(values), baseline);
      }
      tables.put(name, t);
    });
    for (Object o : Json.list(sync.get("items"))) {
      Map<String, Object> m = Json.obj(o);
      byte[] b = Files.readAllBytes(data.resolve("" + m.get("file")));
      boolean binary = Boolean.TRUE.equals(m.get("binary"));
      putItem(m, binary ? Base64.getEncoder().encodeToString(b) : new String(b, StandardCharsets.UTF_8), binary, baseline);
    }
    // The full-text indexes the client store builds (each SearchConfiguration is its table virtual_<name>): one
    // for the native search over all categories' tables (cid = the category id), and one per list of sync.json's
    // "lists", named after its data page, with the columns the client-store list reads.
    List<Object> categories = new ArrayList<>();
    for (Object o : searchCategories) {
      Map<String, Object> c = Json.obj(o);
      categories.add(source(c.get("table"), c.get("id"), c.get("titleColumn"), Map.of("description", Json.list(c.get("descriptionColumns")))));
    }
    searchIndexes.add(index("search", categories, "ins_key", "cid", "source", "title", "description", "content"));
    Json.obj(sync.get("lists")).forEach((page, def) -> {
      Map<String, Object> l = Json.obj(def);
      searchIndexes.add(index(page, List.of(source(page, page, l.get("title"), Map.of("description", Json.list(l.get("description")),
          "status", Json.list(l.get("status")), "icon_id", Json.list(l.get("icon"))))), "ins_key", "title", "description", "status", "icon_id", "content"));
    });
  }

  /** A source table of an index: its title column, and the columns joined into each mapped index column (all searched). */
  private static Map<String, Object> source(Object table, Object category, Object title, Map<String, List<Object>> mapped) {
    List<Object> indexed = new ArrayList<>(List.of(title)), mapping = new ArrayList<>();
    mapped.forEach((column, sources) -> {
      mapping.add(Map.of("column", column, "sources", sources, "separator", " \u00b7 "));
      if (!column.equals("icon_id")) indexed.addAll(sources);
    });
    return Map.of("name", table, "categoryClass", category, "titleSource", title, "indexedColumns", indexed, "mapping", mapping);
  }

  private static Map<String, Object> index(String name, List<Object> sources, String... columns) {
    List<Object> cols = new ArrayList<>();
    for (String n : columns)
      cols.add(List.of("ins_key", "cid", "source", "icon_id").contains(n) ? Map.of("name", n, "isUnindexed", true) : Map.of("name", n));
    return Map.of("responsePartType", "SearchConfiguration", "name", name, "sourceTables", sources,
        "module", Map.of("name", "fts5", "arguments", Map.of("columns", cols, "options", List.of())));
  }

  private synchronized long tick() { return clock = Math.max(clock + 1, System.currentTimeMillis()); }

  private static void put(Table t, String[] v, long stamp) {
    Row r = t.rows.computeIfAbsent(t.key(v), k -> new Row());
    r.v = v; r.stamp = stamp; r.deleted = false;
  }

  /** Adds or replaces the item named by m's "type" and "handle". */
  private void putItem(Map<String, Object> m, String content, boolean binary, long stamp) {
    Item it = items.get(m.get("type") + "\n" + m.get("handle"));
    if (m.get("type") == null || m.get("handle") == null || content == null) throw new IllegalArgumentException("an item needs type, handle and content");
    if (it == null || it.deleted) items.put(m.get("type") + "\n" + m.get("handle"), it = new Item());
    if (it.content == null || it.deleted) it.created = stamp;
    it.type = "" + m.get("type"); it.handle = "" + m.get("handle"); it.ext = (String) m.get("fileExtension");
    it.content = content; it.binary = binary; it.stamp = stamp; it.deleted = false;
  }

  /** The live rows of a table as lists show them, or null for an unknown table. */
  synchronized List<Map<String, Object>> rows(String table) {
    Table t = tables.get(table);
    List<Map<String, Object>> out = new ArrayList<>();
    if (t != null) t.rows.values().stream().filter(r -> !r.deleted).forEach(r -> out.add(t.display(r.v)));
    return t == null ? null : out;
  }

  /**
  * Applies one posted action, {"content": metadata with "data", "reference": {"filereferenceid"}}.
  * The metadata's "action": upsertRow / deleteRow ("table"; data = the row, or its keys),
  * writeItem ("type", "handle"; data "content", or else the upload the reference names),
  * deleteItem ("type", "handle"). Other actions are only recorded.
  */
  private String apply(Map<String, Object> action, long stamp) throws IOException {
    Map<String, Object> c = Json.obj(action.get("content")), data = Json.obj(c.get("data"));
    String verb = "" + c.get("action");
    Table t = tables.get("" + c.get("table"));
    if (verb.endsWith("Row") && t == null) return "rejected: unknown table " + c.get("table");
    if (verb.equals("upsertRow")) put(t, t.row(data), stamp);
    else if (verb.equals("deleteRow") || verb.equals("deleteItem")) {
      Row r = t == null ? null : t.rows.get(t.key(t.row(data)));
      Item it = items.get(c.get("type") + "\n" + c.get("handle"));
      if (verb.equals("deleteRow") ? r == null || r.deleted : it == null || it.deleted) return "rejected: not found";
      if (r != null) { r.deleted = true; r.stamp = stamp; }
      else { it.deleted = true; it.stamp = stamp; }
    } else if (verb.equals("writeItem")) {
      Path up = upload("" + Json.obj(action.get("reference")).get("filereferenceid"));
      if (up != null && Files.exists(up)) putItem(c, Base64.getEncoder().encodeToString(Files.readAllBytes(up)), true, stamp);
      else putItem(c, Json.str(data.get("content")), false, stamp);
    } else return "recorded";
    return "applied";
  }

  private Path upload(String ref) {
    String id = ref.substring(ref.lastIndexOf('.') + 1);
    return id.matches("[\\w-]+") && !id.equals("null") ? uploads.resolve(id) : null;
  }

  private static String part(Map<String, Object> header, String payload) {
    header.values().removeIf(Objects::isNull);
    String h = Json.write(header);
    return h.length() + h + payload;
  }

  /** The stream of a synchronisation the server failed to complete: its failure command with the error. */
  static String failure(Exception e) { return part(header("responsePartType", "handleServerFailureCommand", "errorMessage", "" + e), ""); }

  private static Map<String, Object> header(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put("" + kv[i], kv[i + 1]);
    return m;
  }

  /** The parts after the command: everything when since is null, else what changed after the stamps. */
  private List<String> parts(Identity.User user, Long since, Map<String, Object> ctips, Set<String> known, long now) {
    List<String> parts = new ArrayList<>();
    for (Table t : tables.values()) {
      Object ctip = Json.obj(ctips.get(t.name)).get("ctip");
      long from = since == null ? -1 : ctip != null ? Long.parseLong("" + ctip) : since;
      StringBuilder records = new StringBuilder();
      for (Row r : t.rows.values()) {
        if (since == null ? r.deleted : r.stamp <= from) continue;
        records.append(r.deleted ? "D" : "U");
        for (int i = 0; i < r.v.length; i++)
          if (!r.deleted || t.keys.contains(i)) records.append(r.v[i] == null ? "0:" : r.v[i].length() + ":" + r.v[i]);
      }
      if (since == null) parts.add(part(header("responsePartType", "createTable", "name", t.name, "columns", t.columns, "indices", t.indices), ""));
      if (since == null || records.length() > 0) parts.add(part(header("responsePartType", "batchCUD", "tableName", t.name, "ctip", "" + now), records + "T"));
    }
    if (since == null) searchIndexes.forEach(s -> parts.add(part(new LinkedHashMap<>(s), "")));
    for (Item it : items.values()) {
      String siip = it.stamp + "-" + Integer.toHexString((it.type + "\n" + it.handle).hashCode());
      if (since == null ? it.deleted : it.stamp <= since || known.contains(siip) || it.deleted && it.created > since) continue;
      String content = it.deleted ? "" : it.handle.endsWith(".html") && !it.binary ? render.apply(user, it.content) : it.content;
      parts.add(part(header("responsePartType", "synchronizationItem", "operation", it.deleted ? "remove" : since == null || it.created > since ? "add" : "update",
          "type", it.type, "handle", it.handle, "dataLength", "" + content.length(), "siip", siip, "transmissionFormat", it.binary ? "base64" : "text",
          "dataStorageFormat", it.binary ? "binaryFile" : null, "fileExtension", it.ext), content));
    }
    return parts;
  }

  /** Bytes of a first (full) synchronisation for this user: the download estimate. */
  synchronized long fullSize(Identity.User user) {
    return parts(user, null, Map.of(), Set.of(), clock).stream().mapToLong(p -> p.getBytes(StandardCharsets.UTF_8).length).sum();
  }

  /** Applies the request's actions, then answers with the part stream (full without a current stamp, else a delta). */
  synchronized String synchronize(Identity.User user, String syncId, Map<String, Object> body) throws IOException {
    // a resumed synchronisation whose first request never arrived: the client takes its actions back and comes again
    if (received.add(syncId) && !body.containsKey("actions"))
      return part(header("responsePartType", "resetCommand"), "") + part(header("responsePartType", "scheduleCommand", "expectedDelay", "0"), "");
    long now = tick();
    StringBuilder journal = new StringBuilder();
    for (Object a : Json.list(body.get("actions"))) {
      String result;
      try { result = apply(Json.obj(a), now); } catch (RuntimeException e) { result = "rejected: " + e.getMessage(); }
      journal.append(Json.write(header("time", now, "operator", user.operator(), "result", result, "action", a))).append('\n');
    }
    Files.writeString(state.resolve("actions.jsonl"), journal, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    Object stamp = body.getOrDefault("smartStamp", body.get("accessGroupVersionTimestamp"));
    Long since = stamp instanceof Long && (Long) stamp >= baseline ? (Long) stamp : null;
    Set<String> known = new HashSet<>();
    Json.list(Json.obj(body.get("clientStoreContent")).get("knownToServer")).forEach(k -> known.add(Json.str(k)));
    List<String> parts = parts(user, since, Json.obj(body.get("customTablesMetadata")), known, now);
    parts.add(0, part(header("responsePartType", since == null ? "fullSyncCommand" : "deltaSyncCommand", "numberOfItems", "" + parts.size(),
        "smartStamp", now, "accessGroupVersionTimestamp", now), ""));
    return String.join("", parts);
  }

  /** Appends a chunk of a binary upload; a chunk that does not start where the file ends gets 422. */
  synchronized long[] receive(String ref, long start, byte[] bytes) throws IOException {
    Path f = upload(ref);
    long have = f != null && Files.exists(f) ? Files.size(f) : 0;
    if (f == null || start != have) return f == null ? null : new long[]{422, have};
    try (OutputStream out = Files.newOutputStream(f, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) { out.write(bytes); }
    return new long[]{200, have + bytes.length};
  }
}
