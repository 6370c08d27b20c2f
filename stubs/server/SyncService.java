// Stand-in for the platform server (a test/host double, not the product): the client-store data
// sync. Tables, items and search indexes come from the data folder (sync.json, search.json,
// items/); the actions the client posts change them in memory, and every change gets a stamp, so a
// sync that sends back the stamp (or a table's ctip) receives only what changed since.
package server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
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
        long created;

        Table(String name, Map<String, Object> def) {
            this.name = name;
            columns = Json.list(def.get("columns"));
            indices = Json.list(def.get("indices"));
            for (Object o : columns) {
                Map<String, Object> c = Json.obj(o);
                if (Boolean.TRUE.equals(c.get("isKey"))) keys.add(names.size());
                names.add((String) c.get("name"));
                types.add((String) c.get("type"));
            }
        }

        /** Wire form of a value: booleans 1/0, numbers as text, datetime as epoch milliseconds. */
        String[] row(Map<String, Object> values) {
            String[] v = new String[names.size()];
            for (int i = 0; i < v.length; i++) {
                Object o = values.get(names.get(i));
                v[i] = o instanceof Boolean ? ((Boolean) o ? "1" : "0") : Json.str(o);
            }
            return v;
        }

        String key(String[] v) {
            StringBuilder b = new StringBuilder();
            for (int k : keys) {
                if (v[k] == null) throw new IllegalArgumentException("key column " + names.get(k) + " of " + name + " is missing");
                b.append(b.length() == 0 ? "" : "/").append(v[k]);
            }
            return b.toString();
        }

        /** A row as the list and search endpoints show it: Pega date formats, booleans as words. */
        Map<String, Object> display(String[] v) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < v.length; i++) {
                String t = types.get(i), s = v[i];
                if (s != null && (t.equals("datetime") || t.equals("date"))) {
                    SimpleDateFormat f = new SimpleDateFormat(t.equals("date") ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss.SSS", Locale.US);
                    f.setTimeZone(TimeZone.getTimeZone("GMT"));
                    s = f.format(new Date(Long.parseLong(s)));
                } else if (s != null && t.equals("boolean")) s = String.valueOf(s.equals("1"));
                m.put(names.get(i), s);
            }
            return m;
        }
    }

    static final class Row { String[] v; long stamp; boolean deleted; }

    static final class Item { String type, handle, content, ext; boolean binary, deleted; long created, stamp; }

    final Map<String, Table> tables = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final List<Object> searchIndexes = new ArrayList<>();
    private final Map<String, List<String>> lastResponse = new HashMap<>();
    private final Path uploads, state;
    private final BiFunction<Identity.User, String, String> render;
    private long clock;
    final long baseline;

    SyncService(Path data, Path state, List<Object> searchCategories, BiFunction<Identity.User, String, String> render) throws IOException {
        this.state = state;
        this.render = render;
        uploads = Files.createDirectories(state.resolve("uploads"));
        baseline = tick();
        Map<String, Object> sync = Json.obj(Json.parse(Files.readString(data.resolve("sync.json"))));
        Json.obj(sync.get("tables")).forEach((name, def) -> {
            Table t = new Table(name, Json.obj(def));
            t.created = baseline;
            for (Object r : Json.list(Json.obj(def).get("rows"))) {
                Map<String, Object> values = new HashMap<>();
                List<Object> l = Json.list(r);
                for (int i = 0; i < l.size(); i++) values.put(t.names.get(i), l.get(i));
                put(t, t.row(values), baseline);
            }
            tables.put(name, t);
        });
        for (Object o : Json.list(sync.get("items"))) {
            Map<String, Object> m = Json.obj(o);
            byte[] bytes = Files.readAllBytes(data.resolve((String) m.get("file")));
            boolean binary = Boolean.TRUE.equals(m.get("binary"));
            putItem((String) m.get("type"), (String) m.get("handle"), binary ? Base64.getEncoder().encodeToString(bytes) : new String(bytes, StandardCharsets.UTF_8), binary, (String) m.get("fileExtension"), baseline);
        }
        // One full-text index per searchable table, built from the search categories.
        for (Object o : searchCategories) {
            Map<String, Object> c = Json.obj(o);
            List<Object> desc = Json.list(c.get("descriptionColumns")), indexed = new ArrayList<>(desc);
            indexed.add(0, c.get("titleColumn"));
            List<Object> cols = new ArrayList<>();
            for (String n : new String[]{"ins_key", "cid", "source", "title", "description", "content"})
                cols.add(n.equals("ins_key") || n.equals("cid") || n.equals("source") ? Map.of("name", n, "isUnindexed", true) : Map.of("name", n));
            Map<String, Object> src = new LinkedHashMap<>();
            src.put("name", c.get("table"));
            src.put("categoryClass", c.get("id"));
            src.put("titleSource", c.get("titleColumn"));
            src.put("descriptionSource", desc.isEmpty() ? "" : desc.get(0));
            src.put("indexedColumns", indexed);
            searchIndexes.add(Map.of("responsePartType", "SearchConfiguration", "name", c.get("table"),
                    "module", Map.of("name", "fts5", "arguments", Map.of("columns", cols, "options", List.of())), "sourceTables", List.of(src)));
        }
    }

    private synchronized long tick() { return clock = Math.max(clock + 1, System.currentTimeMillis()); }

    private static void put(Table t, String[] v, long stamp) {
        Row r = t.rows.computeIfAbsent(t.key(v), k -> new Row());
        r.v = v; r.stamp = stamp; r.deleted = false;
    }

    private void putItem(String type, String handle, String content, boolean binary, String ext, long stamp) {
        if (type == null || handle == null || content == null) throw new IllegalArgumentException("item needs type, handle and content");
        Item it = items.get(type + "\n" + handle);
        if (it == null || it.deleted) { it = new Item(); it.created = stamp; items.put(type + "\n" + handle, it); }
        it.type = type; it.handle = handle; it.content = content; it.binary = binary; it.ext = ext; it.stamp = stamp; it.deleted = false;
    }

    synchronized List<Map<String, Object>> rows(String table) {
        Table t = tables.get(table);
        if (t == null) return null;
        List<Map<String, Object>> out = new ArrayList<>();
        t.rows.values().stream().filter(r -> !r.deleted).forEach(r -> out.add(t.display(r.v)));
        return out;
    }

    // ---- actions ----

    /**
     * Applies one posted action ({"content": metadata + data, "reference": {"filereferenceid"}}).
     * Verbs (metadata "action"): upsertRow / deleteRow (metadata "table", data = the row or its
     * keys), writeItem (metadata "type", "handle"; data "content", or the uploaded file the
     * reference names) and deleteItem. Any other action is only recorded.
     */
    private String apply(Map<String, Object> action, long stamp) throws IOException {
        Map<String, Object> c = Json.obj(action.get("content")), data = Json.obj(c.get("data"));
        String verb = String.valueOf(c.get("action"));
        Table t = tables.get(String.valueOf(c.get("table")));
        switch (verb) {
            case "upsertRow":
            case "deleteRow":
                if (t == null) return "rejected: unknown table " + c.get("table");
                String[] v = t.row(data);
                if (verb.equals("upsertRow")) put(t, v, stamp);
                else {
                    Row r = t.rows.get(t.key(v));
                    if (r == null || r.deleted) return "rejected: no such row";
                    r.deleted = true; r.stamp = stamp;
                }
                return "applied";
            case "writeItem": {
                Object ref = Json.obj(action.get("reference")).get("filereferenceid");
                Path up = ref == null ? null : upload(String.valueOf(ref));
                if (up != null && Files.exists(up))
                    putItem((String) c.get("type"), (String) c.get("handle"), Base64.getEncoder().encodeToString(Files.readAllBytes(up)), true, (String) c.get("fileExtension"), stamp);
                else putItem((String) c.get("type"), (String) c.get("handle"), Json.str(data.get("content")), false, null, stamp);
                return "applied";
            }
            case "deleteItem": {
                Item it = items.get(c.get("type") + "\n" + c.get("handle"));
                if (it == null || it.deleted) return "rejected: no such item";
                it.deleted = true; it.stamp = stamp;
                return "applied";
            }
            default:
                return "recorded";
        }
    }

    private Path upload(String ref) {
        String id = ref.substring(ref.lastIndexOf('.') + 1);
        return id.matches("[A-Za-z0-9_-]+") ? uploads.resolve(id) : null;
    }

    // ---- the part stream ----

    private static String part(Map<String, Object> header, String payload) {
        String h = Json.write(header);
        return h.length() + h + payload;
    }

    private static Map<String, Object> header(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String value(String s) { return s == null ? "0:" : s.length() + ":" + s; }

    /** The parts after the command: for a full sync everything, else what changed since the stamps. */
    private List<String> parts(Identity.User user, Long since, Map<String, Object> ctips, Set<String> known, long now) {
        List<String> parts = new ArrayList<>();
        for (Table t : tables.values()) {
            Object ctip = Json.obj(ctips.get(t.name)).get("ctip");
            long from = since == null ? -1 : ctip != null ? Long.parseLong(String.valueOf(ctip)) : since;
            boolean create = since == null || t.created > from;
            StringBuilder records = new StringBuilder();
            for (Row r : t.rows.values()) {
                if (create ? r.deleted : r.stamp <= from) continue;
                records.append(r.deleted ? "D" : "U");
                if (r.deleted) for (int k : t.keys) records.append(value(r.v[k]));
                else for (String s : r.v) records.append(value(s));
            }
            if (create) parts.add(part(header("responsePartType", "createTable", "name", t.name, "columns", t.columns, "indices", t.indices), ""));
            if (create || records.length() > 0)
                parts.add(part(header("responsePartType", "batchCUD", "tableName", t.name, "ctip", String.valueOf(now)), records.append('T').toString()));
        }
        if (since == null) searchIndexes.forEach(s -> parts.add(part(Json.obj(s), "")));
        for (Item it : items.values()) {
            String siip = String.valueOf(it.stamp);
            if (since != null && (it.stamp <= since || known.contains(siip) || it.deleted && it.created > since)) continue;
            if (since == null && it.deleted) continue;
            String op = it.deleted ? "remove" : since == null || it.created > since ? "add" : "update";
            String content = it.deleted ? "" : it.handle.endsWith(".html") && !it.binary ? render.apply(user, it.content) : it.content;
            parts.add(part(header("responsePartType", "synchronizationItem", "operation", op, "type", it.type, "handle", it.handle,
                    "dataLength", String.valueOf(content.length()), "siip", siip, "transmissionFormat", it.binary ? "base64" : "text",
                    "dataStorageFormat", it.binary ? "binaryFile" : null, "fileExtension", it.ext), content));
        }
        return parts;
    }

    /** Size in bytes of a first (full) synchronisation for this user, for the download estimate. */
    synchronized long fullSize(Identity.User user) {
        return parts(user, null, Map.of(), Set.of(), clock).stream().mapToLong(p -> p.getBytes(StandardCharsets.UTF_8).length).sum();
    }

    /** Applies the request's actions and answers with the part stream. */
    synchronized String synchronize(Identity.User user, Map<String, Object> body, String syncId) throws IOException {
        long now = tick();
        StringBuilder journal = new StringBuilder();
        for (Object a : Json.list(body.get("actions"))) {
            String result;
            try { result = apply(Json.obj(a), now); } catch (RuntimeException e) { result = "rejected: " + e.getMessage(); }
            journal.append(Json.write(header("time", now, "operator", user.operator(), "result", result, "action", a))).append('\n');
        }
        Files.writeString(state.resolve("actions.jsonl"), journal, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        List<String> previous = lastResponse.get(syncId);
        if (body.containsKey("numberOfItemsCompleted") && previous != null) {
            // A resumed replication gets the rest of the answer it was reading.
            int done = ((Number) body.get("numberOfItemsCompleted")).intValue();
            return String.join("", previous.subList(Math.min(previous.size(), 1 + done), previous.size()));
        }
        Object stamp = body.getOrDefault("smartStamp", body.get("accessGroupVersionTimestamp"));
        Long since = stamp instanceof Number && ((Number) stamp).longValue() >= baseline ? ((Number) stamp).longValue() : null;
        Set<String> known = new HashSet<>();
        for (Object k : Json.list(Json.obj(body.get("clientStoreContent")).get("knownToServer"))) known.add(Json.str(k));
        List<String> parts = parts(user, since, Json.obj(body.get("customTablesMetadata")), known, now);
        parts.add(0, part(header("responsePartType", since == null ? "fullSyncCommand" : "deltaSyncCommand", "numberOfItems", String.valueOf(parts.size()),
                "smartStamp", now, "accessGroupVersionTimestamp", now), ""));
        lastResponse.put(syncId, parts);
        return String.join("", parts);
    }

    /** Appends a chunk of a binary upload; a chunk that does not start where the file ends gets 422. */
    synchronized long[] receive(String ref, long start, byte[] bytes) throws IOException {
        Path f = upload(ref);
        if (f == null) return null;
        long have = Files.exists(f) ? Files.size(f) : 0;
        if (start != have) return new long[]{422, have};
        try (OutputStream out = Files.newOutputStream(f, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) { out.write(bytes); }
        return new long[]{200, have + bytes.length};
    }
}
