/*
 * STAND-IN for the zenranor licence server, to try the app on this machine. It is not the real
 * server. It keeps installs in a JSON state file (reread on each request, written after each
 * change) and ALWAYS refuses unlock codes: no reply of it ever says "active".
 *
 *   java stubs/LicenceServer.java PORT STATE.json [price=5] [apk=stubs/apk] [com.example.app=VERSIONCODE ...]
 *
 * POST /register, /status   the install's status, ticket, name, price, and update when vc is older
 * POST /activate            wrong code (5 tries), then locked (423); revoked 403; 429 under 2 s
 * GET  /apk/<package>       <apk dir>/<package>.apk, 404 when there is none
 * A tester may edit an install's "status" (unpaid, locked, revoked) or give it a "name".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicenceServer {
    static Path state;
    static Path apks = Path.of("stubs/apk");
    static long price = 5;
    static final Map<String, Long> latest = new HashMap<>();

    public static void main(String[] args) throws IOException {
        state = Path.of(args[1]);
        for (int i = 2; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            if (kv[0].equals("price")) price = Long.parseLong(kv[1]);
            else if (kv[0].equals("apk")) apks = Path.of(kv[1]);
            else latest.put(kv[0], Long.parseLong(kv[1]));
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/register", ex -> answer(ex, status(ex)));
        http.createContext("/status", ex -> answer(ex, status(ex)));
        http.createContext("/activate", ex -> answer(ex, activate(ex)));
        http.createContext("/apk/", LicenceServer::apk);
        http.start();
        System.out.println("licence stand-in on http://127.0.0.1:" + args[0] + ", state in " + state);
    }

    /** Reply for /register and /status; an unknown install is created unpaid with a new ticket. */
    static synchronized Object[] status(HttpExchange ex) throws IOException {
        Map<String, Object> req = request(ex);
        Map<String, Object> all = load();
        Map<String, Object> in = install(all, String.valueOf(req.get("installId")));
        save(all);
        Map<String, Object> r = new LinkedHashMap<>();
        String st = (String) in.get("status");
        // Only locked and revoked are passed on: whatever the file says, nothing here is active.
        r.put("status", st.equals("locked") || st.equals("revoked") ? st : "unpaid");
        r.put("ticket", in.get("ticket"));
        if (in.get("name") != null) r.put("name", in.get("name"));
        r.put("price", price);
        Long newest = latest.get(String.valueOf(req.get("app")));
        r.put("update", newest != null && req.get("vc") instanceof Long && (Long) req.get("vc") < newest);
        return new Object[]{200, r};
    }

    /** Every code is wrong: counts attempts down, then locks the install. */
    static synchronized Object[] activate(HttpExchange ex) throws IOException {
        Map<String, Object> req = request(ex);
        Map<String, Object> all = load();
        Map<String, Object> in = install(all, String.valueOf(req.get("installId")));
        Map<String, Object> r = new LinkedHashMap<>();
        String st = (String) in.get("status");
        long now = System.currentTimeMillis(), last = (Long) in.getOrDefault("last", 0L);
        if (st.equals("revoked")) { r.put("error", "revoked"); return new Object[]{403, r}; }
        if (st.equals("locked")) { r.put("ticket", in.get("ticket")); return new Object[]{423, r}; }
        if (now - last < 2000) { r.put("error", "too_fast"); return new Object[]{429, r}; }
        // A lock lifted by editing the file starts a fresh count.
        long left = (Long) in.getOrDefault("left", 5L);
        if (left <= 0) left = 5;
        in.put("left", --left);
        in.put("last", now);
        if (left == 0) in.put("status", "locked");
        save(all);
        if (left == 0) { r.put("ticket", in.get("ticket")); return new Object[]{423, r}; }
        r.put("error", "wrong_code");
        r.put("left", left);
        return new Object[]{403, r};
    }

    static void apk(HttpExchange ex) throws IOException {
        Path f = apks.resolve(ex.getRequestURI().getPath().substring("/apk/".length()) + ".apk").normalize();
        byte[] body = f.startsWith(apks.normalize()) && Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
        ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { if (body != null) os.write(body); }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> install(Map<String, Object> all, String id) {
        Map<String, Object> installs = (Map<String, Object>) all.computeIfAbsent("installs", k -> new LinkedHashMap<>());
        return (Map<String, Object>) installs.computeIfAbsent(id, k -> {
            Map<String, Object> in = new LinkedHashMap<>();
            byte[] b = new byte[6];
            new SecureRandom().nextBytes(b);
            StringBuilder t = new StringBuilder();
            for (byte x : b) t.append(String.format("%02x", x));
            in.put("status", "unpaid");
            in.put("ticket", t.toString());
            in.put("left", 5L);
            return in;
        });
    }

    static void answer(HttpExchange ex, Object[] reply) throws IOException {
        byte[] body = json(reply[1]).getBytes(StandardCharsets.UTF_8);
        System.out.println(ex.getRequestURI().getPath() + " -> " + reply[0] + " " + json(reply[1]));
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders((Integer) reply[0], body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static Map<String, Object> request(HttpExchange ex) throws IOException {
        Object o = new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
        return o instanceof Map ? cast(o) : new LinkedHashMap<>();
    }

    static Map<String, Object> load() throws IOException {
        return Files.exists(state) ? cast(new Json(Files.readString(state)).value()) : new LinkedHashMap<>();
    }

    static void save(Map<String, Object> all) throws IOException { Files.writeString(state, json(all) + "\n"); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : cast(o).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof String) return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        return String.valueOf(o);
    }

    /** Just enough JSON for the requests and the state file: objects, strings, integers, booleans. */
    static final class Json {
        final String s; int i;
        Json(String s) { this.s = s; }
        void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
        Object value() {
            ws();
            if (i >= s.length()) return null;
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do { ws(); String k = (String) value(); ws(); i++; m.put(k, value()); ws(); } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) sb.append(s.charAt(i) == '\\' ? s.charAt(++i) : s.charAt(i));
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String w = s.substring(start, i);
            if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
            if (w.equals("null")) return null;
            try { return Long.valueOf(w); } catch (NumberFormatException e) { return w; }
        }
    }
}
