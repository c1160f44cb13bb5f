package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** Stand-in for the app's backend (API, express query, OSS), reached as an HTTP proxy; any host is answered by path. */
public class StubServer {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().addSerializationExclusionStrategy(new ExclusionStrategy() {
        public boolean shouldSkipField(FieldAttributes f) { return f.getAnnotation(Db.Hide.class) != null; }
        public boolean shouldSkipClass(Class<?> c) { return false; }
    }).create();

    interface Route { JsonObject run(Req r) throws Exception; }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String desc) { super(desc); this.code = code; }
    }

    static Fail fail(String desc) { return new Fail(100, desc); }

    static class Req {
        Db db; Map<String, String> p = new HashMap<>();
        boolean has(String k) { return p.containsKey(k); }
        String s(String k) { return p.get(k); }
        String str(String k) { String v = p.get(k); return v == null ? "" : v; }
        int i(String k) { try { return Integer.parseInt(p.get(k).trim()); } catch (Exception e) { return 0; } }
        int uid() { Integer u = db.uidOf(p.get("token")); if (u == null) throw new Fail(106, "未登录"); return u; }
    }

    static JsonObject ok(Object bean, String desc) {
        JsonObject o = bean == null ? new JsonObject() : Db.obj(bean);
        o.addProperty("code", 101);
        o.addProperty("msg", "ok");
        o.addProperty("msg_desc", desc);
        if (!o.has("id")) o.addProperty("id", 0);
        return o;
    }

    static JsonObject ok(Object bean) { return ok(bean, "成功"); }

    static JsonObject with(JsonObject o, String k, Object v) { o.add(k, v == null ? JsonNull.INSTANCE : Db.json(v)); return o; }

    final Db db;
    final HttpServer http;
    final Map<String, Route> routes = new HashMap<>();

    StubServer(Db db, HttpServer http) { this.db = db; this.http = http; }

    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(loadSeed(), HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
            UserRoutes.add(s.routes);
            MarketRoutes.add(s.routes);
            OrderRoutes.add(s.routes);
            TopicRoutes.add(s.routes);
            s.http.createContext("/", s::handle);
            s.http.start();
            return s;
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    static Db loadSeed() throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/seed.json"), StandardCharsets.UTF_8)) { return G.fromJson(r, Db.class); }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public String last_code(String phone) { synchronized (db) { return db.lastCode.get(phone); } }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stub server on port " + s.port());
    }

    static void parse(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) return;
        for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            into.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
        }
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    void handle(HttpExchange x) throws IOException {
        try {
            URI u = x.getRequestURI();
            String host = u.getHost() != null ? u.getHost() : x.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            String path = u.getPath(), ctype = x.getRequestHeaders().getFirst("Content-Type");
            byte[] body = x.getRequestBody().readAllBytes();
            Route rt = path.endsWith("/EbusinessOrderHandle.aspx") ? OrderRoutes::kd : routes.get(path);
            if (rt == null) { oss(x, x.getRequestMethod(), host + path, body, ctype); return; }
            Req r = new Req();
            r.db = db;
            parse(u.getRawQuery(), r.p);
            if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded")) parse(new String(body, StandardCharsets.UTF_8), r.p);
            JsonObject o;
            synchronized (db) {
                try { o = rt.run(r); }
                catch (Fail f) {
                    o = new JsonObject();
                    o.addProperty("code", f.code);
                    o.addProperty("msg", f.code == 106 ? "unlogin" : "error");
                    o.addProperty("msg_desc", f.getMessage());
                }
            }
            send(x, 200, "application/json; charset=utf-8", G.toJson(o).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally { x.close(); }
    }

    static void send(HttpExchange x, int status, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
    }

    /** Object storage: PUT/POST keeps the bytes under host+path, GET gives them back. */
    void oss(HttpExchange x, String method, String key, byte[] body, String ctype) throws IOException {
        Object[] o;
        synchronized (db) {
            // Unlike OSS, this stores the raw request body for POST just as for PUT, so a
            // multipart form upload is kept whole, boundaries and form fields included, rather
            // than as the file field alone; it also accepts any request without checking a
            // signature.
            if (method.equals("PUT") || method.equals("POST")) db.objects.put(key, new Object[]{ctype == null ? "application/octet-stream" : ctype, body});
            o = db.objects.get(key);
        }
        // A missing key gets a plain-text 404 here, while OSS answers with an XML error document.
        if (o == null) { send(x, 404, "text/plain", "not found".getBytes()); return; }
        x.getResponseHeaders().set("ETag", "\"" + Db.md5((byte[]) o[1]).toUpperCase() + "\"");
        x.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        if (method.equals("GET")) send(x, 200, (String) o[0], (byte[]) o[1]);
        else send(x, 200, (String) o[0], new byte[0]);
    }
}
