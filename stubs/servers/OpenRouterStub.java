// Stand-in for OpenRouter's chat completions endpoint (a language model no package serves). The
// JDK and Gson, no hardening. It answers in OpenRouter's reply shape, working from the request alone:
//  - to the service-notes prompt (NotesPolisher): the draft's sections back, as the JSON the prompt
//    asks for;
//  - to a display photo (DisplayReader): the readings that the technician's caption names, as
//    "<field id or label> <value>" parts separated by commas, semicolons or lines
//    (e.g. "Input volts 486V, output_hz: 60.0 Hz"), mapped to the prompt's known field ids; an
//    empty reading when the caption names none. It does not look at the image.
//
//   java -cp $GSON stubs/servers/OpenRouterStub.java [--port 8081] [--key K]
//
// Listens on 127.0.0.1: POST /api/v1/chat/completions. With --key, only "Authorization: Bearer K"
// is accepted; without it, any non-blank bearer key.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenRouterStub {

    public static void main(String[] args) throws IOException {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i], args[i + 1]);
        HttpServer s = start(Integer.parseInt(o.getOrDefault("--port", "8081")), o.get("--key"));
        System.out.println("OpenRouter stand-in on http://127.0.0.1:" + s.getAddress().getPort()
            + "/api/v1/chat/completions");
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = any free port); key null = any key. Stop with stop(0). */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/chat/completions", ex -> {
            try {
                handle(ex, key);
            } catch (Exception e) {
                send(ex, 500, error(500, String.valueOf(e)));
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange ex, String key) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, error(405, "Method not allowed"));
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String given = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (given.isEmpty() || (key != null && !key.equals(given))) {
            send(ex, 401, error(401, given.isEmpty() ? "No auth credentials found" : "Invalid API key"));
            return;
        }
        Map<String, Object> req;
        try {
            req = (Map<String, Object>) Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, error(400, "Invalid JSON body"));
            return;
        }
        // The text of the last user turn (string content, or the text parts of a parts array).
        StringBuilder prompt = new StringBuilder();
        Object messages = req.get("messages");
        if (messages instanceof List<?> l) for (Object m : l) {
            if (!(m instanceof Map<?, ?> mm) || !"user".equals(mm.get("role"))) continue;
            prompt.setLength(0);
            Object c = mm.get("content");
            if (c instanceof String str) prompt.append(str);
            else if (c instanceof List<?> parts) for (Object p : parts) {
                if (p instanceof Map<?, ?> pm && "text".equals(pm.get("type"))) prompt.append(pm.get("text"));
            }
        }
        String text = prompt.toString();
        String content;
        if (text.contains("Data-driven draft to rewrite:")) {
            content = Json.write(notes(text));
        } else if (text.contains("Known field ids:")) {
            content = Json.write(display(text));
        } else {
            send(ex, 400, error(400, "The stand-in answers only the notes and display prompts"));
            return;
        }
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("role", "assistant");
        message.put("content", content);
        message.put("refusal", null);
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put("index", 0);
        choice.put("finish_reason", "stop");
        choice.put("native_finish_reason", "stop");
        choice.put("message", message);
        Map<String, Object> usage = new LinkedHashMap<>();
        usage.put("prompt_tokens", text.length() / 4);
        usage.put("completion_tokens", content.length() / 4);
        usage.put("total_tokens", text.length() / 4 + content.length() / 4);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("id", "gen-" + System.nanoTime());
        reply.put("provider", "stand-in");
        reply.put("model", req.getOrDefault("model", ""));
        reply.put("object", "chat.completion");
        reply.put("created", System.currentTimeMillis() / 1000);
        reply.put("choices", List.of(choice));
        reply.put("usage", usage);
        send(ex, 200, Json.write(reply));
    }

    /** The draft's sections from the notes prompt, as the JSON it asks for. */
    private static Map<String, Object> notes(String p) {
        String block = p.substring(p.indexOf("Data-driven draft to rewrite:"));
        int end = block.length();
        for (String stop : new String[] {"\nHouse style example", "\nInstructions from the technician", "\nRules: "}) {
            int k = block.indexOf(stop);
            if (k >= 0 && k < end) end = k;
        }
        block = block.substring(0, end);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("inspection", between(block, "\nInspection: ", "\nMeasurements and adjustments: "));
        out.put("measurements", between(block, "\nMeasurements and adjustments: ", "\nBatteries: "));
        out.put("batteries", between(block, "\nBatteries: ", "\nBattery outlook: "));
        out.put("outlook", between(block, "\nBattery outlook: ", null));
        out.put("recommendations", none(between(p, "\nDraft recommendations: ", "\nDraft action required: ")));
        out.put("actionRequired", none(between(p, "\nDraft action required: ", "\nReply with JSON only")));
        return out;
    }

    private static String none(String s) { return s.equals("(none)") ? "" : s; }

    /** The text after [from] up to [to] (or the end), trimmed; "" when [from] is absent. */
    private static String between(String s, String from, String to) {
        int a = s.indexOf(from);
        if (a < 0) return "";
        a += from.length();
        int b = to == null ? -1 : s.indexOf(to, a);
        return s.substring(a, b < 0 ? s.length() : b).trim();
    }

    private static final Pattern FIELD = Pattern.compile("^- (\\S+): (.*) \\(([^()]*)\\)(, format like \".*\")?$");

    /** The readings the caption names, by field id or label, as the JSON the display prompt asks for. */
    private static Map<String, Object> display(String p) {
        Map<String, String> names = new LinkedHashMap<>(); // lower-case id or label -> field id
        Map<String, String> labels = new HashMap<>();
        String fields = between(p, "Known field ids:\n", "\n\n");
        for (String line : fields.split("\n")) {
            Matcher m = FIELD.matcher(line.trim());
            if (!m.matches()) continue;
            names.putIfAbsent(m.group(1).toLowerCase(Locale.ROOT), m.group(1));
            names.putIfAbsent(m.group(2).toLowerCase(Locale.ROOT), m.group(1));
            labels.putIfAbsent(m.group(1), m.group(2));
        }
        boolean menuCoded = p.contains("This display lists numbered menu items");
        String marker = "Caption the technician gave this photo: ";
        int c = p.indexOf(marker);
        String caption = c < 0 ? "" : p.substring(c + marker.length());
        List<Object> readings = new ArrayList<>();
        for (String part : caption.split("[,;\n]")) {
            String t = part.trim();
            String lower = t.toLowerCase(Locale.ROOT);
            String id = null;
            int len = 0;
            for (Map.Entry<String, String> e : names.entrySet()) {
                String n = e.getKey();
                if (n.length() > len && lower.startsWith(n) && (t.length() == n.length() || !Character.isLetterOrDigit(t.charAt(n.length())) && t.charAt(n.length()) != '_')) {
                    id = e.getValue();
                    len = n.length();
                }
            }
            if (id == null && menuCoded) {
                Matcher m = Pattern.compile("^(m\\d{3})\\b").matcher(lower);
                if (m.find()) { id = m.group(1); len = id.length(); }
            }
            if (id == null) continue;
            String value = t.substring(len).replaceFirst("^\\s*[:=]?\\s*", "").trim();
            if (value.isEmpty()) continue;
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", id);
            r.put("value", value);
            r.put("confidence", "high");
            r.put("label", labels.getOrDefault(id, ""));
            readings.add(r);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("readings", readings);
        out.put("events", List.of());
        out.put("batteryTest", null);
        out.put("jars", List.of());
        out.put("notes", readings.isEmpty() ? "The caption names no reading." : "");
        return out;
    }

    private static String error(int code, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("message", message);
        e.put("code", code);
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("error", e);
        return Json.write(root);
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** JSON through Gson: objects as maps, arrays as lists, numbers kept as written. */
    static final class Json {
        private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create();

        static Object parse(String text) { return GSON.fromJson(text, Object.class); }

        static String write(Object v) { return GSON.toJson(v); }
    }
}
