/*
 * Holds the whole server state in memory: bean classes for users, catalogue, carts, orders, merge
 * orders, topics and messages, plus seed and runtime lists that the route handlers read and change
 * through r.db. Each new id comes from next(), so ids of every kind share the one counter that
 * starts from seq. Each token maps to {uid, expiry in ms}, and uidOf gives null once that expiry
 * has passed. page() cuts a list by the request's start and count values, with count 10 when
 * absent, and turns each item into JSON through json().
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** The server's in-memory state; Gson fills the seed part from seed.json. Fields marked @Hide stay out of replies. */
class Db {
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Hide {}

    static class Author { int uid; String name = "", avatar = ""; }
    static class User {
        int uid, def_address, score, balance, carts, coupon_num, referral_score;
        String avatar = "", name = "", city = "", sign = "", create_time = "";
        @Hide String phone, password; @Hide int referrer;
    }
    static class Address { int id; String name = "", phone = "", city = "", area = "", address = ""; @Hide int uid; }
    static class Coupon { int coupon_id, uid, money, money_limit; String endtime = "", source = ""; @Hide boolean used; }
    static class Flower {
        int fid, fcid, price, weight = 100, min_quantity = 1;
        String name = "", variety = "", color = "", status = "", level = "", avatar = "", desc = "", unit = "";
        @Hide List<String> pics = new ArrayList<>();
    }
    static class Cart { int cartid, num; String create_time = ""; @Hide int uid, fid; }
    static class Line {
        int fid, weight, real_price, pre_price, num, real_num = -1;
        String name = "", avatar = "", level = "", color = "", variety = "", status = "", desc_alt = "";
    }
    static class Order {
        int orderid, uid, express_type, real_price, weight, pre_shipment, shipment, pre_flower_price, flower_price,
                couponed_price, service_charge, pre_service_charge, pre_price, pre_weight, moid, status, premoid;
        String name = "", city = "", address = "", phone = "", prepay_type = "", realpay_type = "", create_time = "",
                sign = "", shipping_details = "";
        List<String> express_no = new ArrayList<>();
        List<Line> flowers = new ArrayList<>();
        @Hide int coupon_id, kd_state; @Hide boolean extra_paid; @Hide String wx_wait = "";
        @Hide List<String[]> traces = new ArrayList<>();
    }
    static class Eval { String create_time = "", content = ""; List<String> evaluate_alt = new ArrayList<>(); @Hide int uid, orderid; }
    static class Merge { int moid, status = 1, show_phone; String name = "", city = "", area = "", address = "", phone = "", sign = "", create_time = ""; @Hide int uid; }
    static class Topic {
        int tid, gid, anon, is_good, is_top, is_recommend;
        String title = "", content = "", discussion_id = "", create_time = "", head_pic = "", voice = "", city = "";
        List<String> pic = new ArrayList<>();
        @Hide int uid; @Hide Set<Integer> collectors = new HashSet<>();
    }
    static class Comment { int cid, tid, gid; String title = "", content = "", create_time = ""; @Hide int uid; }
    static class Reply { int rid, cid, tid, gid; String content = "", create_time = ""; @Hide int uid, cuid; }
    static class Msg {
        int id, mark, comment_id, reply_id, topic_id, group_id; String content = "", create_time = ""; boolean read;
        @Hide int from, to, cuid, tuid; @Hide boolean reply;
    }
    static class Express { int type, start_price, unit_price; String name = "", image = ""; @Hide List<String> cities = new ArrayList<>(); }

    // seed
    List<User> users = new ArrayList<>();
    JsonArray categories = new JsonArray();
    List<Flower> flowers = new ArrayList<>();
    List<Express> expresses = new ArrayList<>();
    int default_express, weight_unit = 100, service_charge, referral_score, score_per_yuan = 1;
    JsonObject notice = new JsonObject(), version = new JsonObject(), service = new JsonObject();
    List<Topic> topics = new ArrayList<>();
    List<Comment> comments = new ArrayList<>();
    List<Reply> replies = new ArrayList<>();

    // runtime
    int seq = 1000;
    Map<String, long[]> tokens = new HashMap<>();
    Map<String, String[]> pending = new HashMap<>();
    Map<String, String> resets = new HashMap<>(), lastCode = new HashMap<>();
    Map<Integer, String> imTokens = new HashMap<>();
    Map<String, Set<Integer>> discussions = new HashMap<>();
    List<Address> addresses = new ArrayList<>();
    List<Coupon> coupons = new ArrayList<>();
    List<Cart> carts = new ArrayList<>();
    List<Order> orders = new ArrayList<>();
    List<Eval> evals = new ArrayList<>();
    List<Merge> merges = new ArrayList<>();
    List<Msg> msgs = new ArrayList<>();
    List<String[]> suggestions = new ArrayList<>();
    Map<String, Object[]> objects = new HashMap<>();

    int next() { return ++seq; }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

    static String md5(String s) { return md5(s.getBytes(java.nio.charset.StandardCharsets.UTF_8)); }

    static String md5(byte[] s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static <T> T find(List<T> l, Predicate<T> p) { for (T t : l) if (p.test(t)) return t; return null; }
    static <T> List<T> all(List<T> l, Predicate<T> p) { return l.stream().filter(p).collect(Collectors.toList()); }

    Integer uidOf(String token) {
        long[] t = token == null ? null : tokens.get(token);
        if (t == null || t[1] < System.currentTimeMillis()) return null;
        return (int) t[0];
    }

    String token(int uid, long ms) {
        String t = md5(uid + ":" + System.nanoTime() + ":" + Math.random());
        tokens.put(t, new long[]{uid, System.currentTimeMillis() + ms});
        return t;
    }

    User user(int uid) { return find(users, u -> u.uid == uid); }
    Flower flower(int fid) { return find(flowers, f -> f.fid == fid); }

    Author author(int uid) {
        Author a = new Author();
        User u = user(uid);
        a.uid = uid;
        if (u != null) { a.name = u.name; a.avatar = u.avatar; }
        return a;
    }

    int cartCount(int uid) { return carts.stream().filter(c -> c.uid == uid).mapToInt(c -> c.num).sum(); }
    List<Coupon> usable(int uid) { return all(coupons, c -> c.uid == uid && !c.used && (c.endtime.isEmpty() || c.endtime.compareTo(now()) > 0)); }

    /** User as the User bean, with carts and coupons filled in. */
    User fill(User u) { u.carts = cartCount(u.uid); u.coupon_num = usable(u.uid).size(); return u; }

    /** A list reply part: start echoes the request, total is the full count. */
    static JsonObject page(StubServer.Req r, List<?> items, String key) {
        int start = Math.max(0, r.i("start")), count = r.has("count") ? r.i("count") : 10;
        JsonArray a = new JsonArray();
        for (int i = start; i < items.size() && i < start + count; i++) a.add(json(items.get(i)));
        JsonObject o = new JsonObject();
        o.addProperty("start", start);
        o.addProperty("total", items.size());
        o.add(key, a);
        return o;
    }

    static JsonElement json(Object o) { return o instanceof JsonElement ? (JsonElement) o : StubServer.G.toJsonTree(o); }
    static JsonObject obj(Object o) { return json(o).getAsJsonObject(); }
}
