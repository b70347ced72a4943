// Stand-in for the office report server that the app's data/ServerClient talks to, plus the app's
// update feed (version.json and the .apk). A small working replacement for a server that can't be
// had here; the JDK and Gson, no hardening.
//
//   java -cp $GSON stubs/servers/ReportServer.java --token T --data DIR [--port 8080] [--openrouter-key K]
//        [--version-json FILE] [--apk FILE]
//
// Listens on 127.0.0.1. Every /api/ request must carry "Authorization: Bearer T", else 401.
//   GET  /api/meta                                  {"openRouterKey":"K"} ("" when none)
//   GET  /api/units                                 [{"id","label"}]: every unit a unit file or a stored visit names
//   GET  /api/units/{unitId}                        the unit file, else a UnitRecord from the unit's latest visit; 404
//   GET  /api/units/{unitId}/visits                 [{"id","startedAt"}] of the stored visits of that unit
//   GET  /api/visits/{visitId}                      the stored visit, listing only photos whose bytes are held; 404
//   PUT  /api/visits/{visitId}                      stores the visit JSON (overwrites), 204
//   PUT  /api/visits/{visitId}/photos/{name}?kind=&caption=   stores the photo bytes, 204
//   GET  /app/version.json                          the --version-json file (no auth)
//   GET  /app/{apk file name}                       the --apk file (no auth)
// The data folder has the tablet's layout: units/<unitId>.json, visits/<visitId>/visit.json,
// visits/<visitId>/photos/<name>.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReportServer {

    public static void main(String[] args) throws IOException {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i], args[i + 1]);
        if (o.get("--token") == null || o.get("--data") == null) {
            System.err.println("usage: java -cp $GSON stubs/servers/ReportServer.java --token T --data DIR [--port 8080]"
                + " [--openrouter-key K] [--version-json FILE] [--apk FILE]");
            System.exit(2);
        }
        HttpServer s = start(Integer.parseInt(o.getOrDefault("--port", "8080")), o.get("--token"),
            new File(o.get("--data")), o.getOrDefault("--openrouter-key", ""),
            o.containsKey("--version-json") ? new File(o.get("--version-json")) : null,
            o.containsKey("--apk") ? new File(o.get("--apk")) : null);
        System.out.println("Report server on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port); stop it with stop(0). */
    public static HttpServer start(int port, String token, File data, String openRouterKey,
                                   File versionJson, File apk) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ReportServer rs = new ReportServer(token, data, openRouterKey == null ? "" : openRouterKey, versionJson, apk);
        server.createContext("/", ex -> {
            try {
                rs.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "{\"error\":" + Json.write(String.valueOf(e)) + "}");
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private final String token;
    private final File units;
    private final File visits;
    private final String openRouterKey;
    private final File versionJson;
    private final File apk;

    private ReportServer(String token, File data, String openRouterKey, File versionJson, File apk) {
        this.token = token;
        this.units = new File(data, "units");
        this.visits = new File(data, "visits");
        this.openRouterKey = openRouterKey;
        this.versionJson = versionJson;
        this.apk = apk;
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        // The update feed: no auth, as the app sends none.
        if (path.startsWith("/app/") && method.equals("GET")) {
            String name = path.substring(5);
            if (versionJson != null && name.equals("version.json")) {
                sendBytes(ex, 200, "application/json", Files.readAllBytes(versionJson.toPath()));
            } else if (apk != null && name.equals(apk.getName())) {
                sendBytes(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
            } else {
                send(ex, 404, "{\"error\":\"not found\"}");
            }
            return;
        }
        if (!path.startsWith("/api/")) {
            send(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"error\":\"unauthorized\"}");
            return;
        }
        String[] p = path.substring(5).split("/");
        if (method.equals("GET") && p.length == 1 && p[0].equals("meta")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("openRouterKey", openRouterKey);
            send(ex, 200, Json.write(m));
        } else if (method.equals("GET") && p.length == 1 && p[0].equals("units")) {
            listUnits(ex);
        } else if (method.equals("GET") && p.length == 2 && p[0].equals("units")) {
            unit(ex, p[1]);
        } else if (method.equals("GET") && p.length == 3 && p[0].equals("units") && p[2].equals("visits")) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> v : storedVisits()) {
                if (!p[1].equals(unitIdOf(v))) continue;
                Map<String, Object> s = new LinkedHashMap<>();
                s.put("id", v.get("id"));
                s.put("startedAt", v.getOrDefault("startedAt", ""));
                out.add(s);
            }
            out.sort((a, b) -> String.valueOf(((Map<?, ?>) a).get("startedAt"))
                .compareTo(String.valueOf(((Map<?, ?>) b).get("startedAt"))));
            send(ex, 200, Json.write(out));
        } else if (method.equals("GET") && p.length == 2 && p[0].equals("visits")) {
            getVisit(ex, p[1]);
        } else if (method.equals("PUT") && p.length == 2 && p[0].equals("visits")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                if (!(Json.parse(new String(body, StandardCharsets.UTF_8)) instanceof Map)) throw new IllegalArgumentException();
            } catch (RuntimeException e) {
                send(ex, 400, "{\"error\":\"visit is not a JSON object\"}");
                return;
            }
            File dir = new File(visits, p[1]);
            dir.mkdirs();
            Files.write(new File(dir, "visit.json").toPath(), body);
            send(ex, 204, null);
        } else if (method.equals("PUT") && p.length == 4 && p[0].equals("visits") && p[2].equals("photos")) {
            putPhoto(ex, p[1], p[3]);
        } else {
            send(ex, 404, "{\"error\":\"not found\"}");
        }
    }

    /** Every unit that a unit file or a stored visit names, by id. */
    private void listUnits(HttpExchange ex) throws IOException {
        Map<String, String> labels = new TreeMap<>();
        for (Map<String, Object> v : storedVisits()) {
            labels.put(unitIdOf(v), label(v.get("unit"), v.get("site")));
        }
        File[] files = units.listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) for (File f : files) {
            Map<String, Object> r = readObject(f);
            if (r == null) continue;
            Object id = r.get("unit") instanceof Map ? ((Map<?, ?>) r.get("unit")).get("id") : null;
            labels.put(id != null ? id.toString() : f.getName().replaceAll("\\.json$", ""), label(r.get("unit"), r.get("site")));
        }
        List<Object> out = new ArrayList<>();
        labels.forEach((id, label) -> {
            Map<String, Object> u = new LinkedHashMap<>();
            u.put("id", id);
            u.put("label", label);
            out.add(u);
        });
        send(ex, 200, Json.write(out));
    }

    /** The unit's file, or else a UnitRecord made from the unit's latest stored visit. */
    private void unit(HttpExchange ex, String id) throws IOException {
        File f = new File(units, id + ".json");
        if (f.isFile()) {
            sendBytes(ex, 200, "application/json", Files.readAllBytes(f.toPath()));
            return;
        }
        Map<String, Object> latest = null;
        for (Map<String, Object> v : storedVisits()) {
            if (!id.equals(unitIdOf(v))) continue;
            if (latest == null || String.valueOf(v.get("startedAt")).compareTo(String.valueOf(latest.get("startedAt"))) > 0) latest = v;
        }
        if (latest == null) {
            send(ex, 404, "{\"error\":\"unknown unit\"}");
            return;
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("unit", latest.get("unit"));
        r.put("site", latest.get("site") != null ? latest.get("site") : new LinkedHashMap<>());
        r.put("lastVisitId", latest.get("id"));
        r.put("lastVisitAt", latest.getOrDefault("startedAt", ""));
        send(ex, 200, Json.write(r));
    }

    /** The stored visit, listing only the photos whose bytes the server holds. */
    @SuppressWarnings("unchecked")
    private void getVisit(HttpExchange ex, String id) throws IOException {
        File dir = new File(visits, id);
        Map<String, Object> v = readObject(new File(dir, "visit.json"));
        if (v == null) {
            send(ex, 404, "{\"error\":\"unknown visit\"}");
            return;
        }
        List<Object> held = new ArrayList<>();
        if (v.get("photos") instanceof List) for (Object ph : (List<Object>) v.get("photos")) {
            Object file = ph instanceof Map ? ((Map<?, ?>) ph).get("file") : null;
            if (file != null && new File(dir, file.toString()).isFile()) held.add(ph);
        }
        v.put("photos", held);
        send(ex, 200, Json.write(v));
    }

    /** Stores the bytes; a photo the stored visit doesn't list yet is added to it. */
    @SuppressWarnings("unchecked")
    private void putPhoto(HttpExchange ex, String visitId, String name) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        File dir = new File(visits, visitId);
        File photos = new File(dir, "photos");
        photos.mkdirs();
        Files.write(new File(photos, name).toPath(), ex.getRequestBody().readAllBytes());
        File vf = new File(dir, "visit.json");
        Map<String, Object> v = readObject(vf);
        if (v != null) {
            List<Object> list = v.get("photos") instanceof List ? (List<Object>) v.get("photos") : new ArrayList<>();
            String file = "photos/" + name;
            if (list.stream().noneMatch(ph -> ph instanceof Map && file.equals(((Map<?, ?>) ph).get("file")))) {
                Map<String, Object> ph = new LinkedHashMap<>();
                ph.put("id", name.replaceAll("\\.[^.]*$", ""));
                ph.put("kind", q.getOrDefault("kind", "OTHER"));
                ph.put("file", file);
                ph.put("caption", q.getOrDefault("caption", ""));
                list.add(ph);
                v.put("photos", list);
                Files.write(vf.toPath(), Json.write(v).getBytes(StandardCharsets.UTF_8));
            }
        }
        send(ex, 204, null);
    }

    private List<Map<String, Object>> storedVisits() {
        List<Map<String, Object>> out = new ArrayList<>();
        File[] dirs = visits.listFiles(File::isDirectory);
        if (dirs != null) for (File d : dirs) {
            Map<String, Object> v = readObject(new File(d, "visit.json"));
            if (v != null && unitIdOf(v) != null) out.add(v);
        }
        return out;
    }

    private static String unitIdOf(Map<String, Object> v) {
        Object id = v.get("unitId");
        if ((id == null || id.toString().isEmpty()) && v.get("unit") instanceof Map) id = ((Map<?, ?>) v.get("unit")).get("id");
        return id == null || id.toString().isEmpty() ? null : id.toString();
    }

    private static String label(Object unit, Object site) {
        String name = str(unit, "nickname");
        return (str(site, "customerName") + " " + (name.isEmpty() ? str(unit, "model") : name)).trim();
    }

    private static String str(Object map, String key) {
        Object v = map instanceof Map ? ((Map<?, ?>) map).get(key) : null;
        return v == null ? "" : v.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> readObject(File f) {
        if (!f.isFile()) return null;
        try {
            Object o = Json.parse(Files.readString(f.toPath()));
            return o instanceof Map ? (Map<String, Object>) o : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) continue;
            q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(code, -1);
        } else {
            sendBytes(ex, code, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void sendBytes(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + (type.endsWith("json") ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** JSON through Gson: objects as maps, arrays as lists, numbers kept as written. */
    static final class Json {
        private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

        static Object parse(String text) { return GSON.fromJson(text, Object.class); }

        static String write(Object v) { return GSON.toJson(v); }
    }
}
