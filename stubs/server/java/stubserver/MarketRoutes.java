/*
 * Registers the catalogue, cart, address and purchase-history routes into the map that add()
 * receives; each handler reads the request through r, works on the shared r.db lists and returns
 * an ok(...) reply or throws fail(...). The category route builds a tree of variety, then color,
 * then status, then level, using child() to find or append one node per value, with blank values
 * grouped under NONE, and sends the tree as a JSON string. Cart changes answer with the user's
 * total item count through carts(). Adding or deleting an address keeps def_address on one of the
 * user's addresses, or sets it to 0 once none is left. The purchase list walks orders newest
 * first, skips status 6 and sums the quantities per flower.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.*;

import static stubserver.StubServer.*;

/** Catalogue, cart, addresses and the purchase list. */
class MarketRoutes {
    static final String NONE = "values";

    /** FlowerData: desc_alt is one picture. */
    static JsonObject data(Db.Flower f) {
        JsonObject o = Db.obj(f);
        o.addProperty("desc_alt", f.pics.isEmpty() ? "" : f.pics.get(0));
        return o;
    }

    /** Flower_Level and SearchFlowerList.Flower: desc_alt is a list. */
    static JsonObject level(Db.Flower f) {
        JsonObject o = Db.obj(f);
        o.add("desc_alt", Db.json(f.pics));
        return o;
    }

    static String dim(String s) { return s == null || s.isEmpty() ? NONE : s; }

    static JsonObject child(JsonArray a, String key, String val, String sub) {
        for (int i = 0; i < a.size(); i++) if (a.get(i).getAsJsonObject().get(key).getAsString().equals(val)) return a.get(i).getAsJsonObject();
        JsonObject o = new JsonObject();
        o.addProperty(key, val);
        o.add(sub, new JsonArray());
        a.add(o);
        return o;
    }

    static void add(Map<String, Route> m) {
        m.put("/v1/mall/category.json", r -> with(ok(null), "categories", r.db.categories));
        m.put("/v1/mall/flower/category.json", r -> {
            int fcid = r.i("fcid");
            JsonArray vs = new JsonArray();
            for (Db.Flower f : r.db.flowers) {
                if (f.fcid != fcid) continue;
                JsonObject v = child(vs, "variety", dim(f.variety), "array_color");
                JsonObject c = child(v.getAsJsonArray("array_color"), "color", dim(f.color), "array_status");
                JsonObject s = child(c.getAsJsonArray("array_status"), "status", dim(f.status), "array_level");
                s.getAsJsonArray("array_level").add(level(f));
            }
            if (vs.size() == 0) throw fail("该分类暂无花材");
            JsonObject tree = new JsonObject();
            tree.addProperty("fcid", fcid);
            tree.add("array_variety", vs);
            JsonObject o = ok(null);
            o.addProperty("json", G.toJson(tree));
            return o;
        });
        m.put("/v1/mall/search.json", r -> {
            String k = r.str("key").trim();
            if (k.isEmpty()) throw fail("请输入关键字");
            JsonArray a = new JsonArray();
            for (Db.Flower f : r.db.flowers)
                if (f.name.contains(k) || f.variety.contains(k) || f.color.contains(k)) a.add(level(f));
            return with(ok(null), "searchs", a);
        });
        m.put("/v1/mall/flower/get.json", r -> {
            Db.Flower f = r.db.flower(r.i("fid"));
            if (f == null) throw fail("花材不存在");
            return with(ok(null), "flower", data(f));
        });
        m.put("/v1/mall/flower/variety/color/status.json", r -> {
            List<Db.Flower> l = Db.all(r.db.flowers, f -> f.fcid == r.i("fcid") && (!r.has("variety") || r.str("variety").equals(f.variety))
                    && (!r.has("color") || r.str("color").equals(f.color)) && (!r.has("status") || r.str("status").equals(f.status)));
            if (l.isEmpty()) throw fail("没有符合条件的花材");
            Db.Flower f0 = l.get(0);
            JsonObject o = new JsonObject();
            o.addProperty("name", f0.fcid);
            JsonArray lv = new JsonArray();
            for (Db.Flower f : l) lv.add(level(f));
            o.add("level", lv);
            o.addProperty("color", f0.color); o.addProperty("desc", f0.desc); o.addProperty("avatar", f0.avatar);
            o.addProperty("status", f0.status); o.addProperty("variety", f0.variety);
            return with(ok(null), "flower", o);
        });

        // cart
        m.put("/v1/user/shopcart/add.json", r -> {
            int uid = r.uid();
            Db.Flower f = r.db.flower(r.i("fid"));
            if (f == null) throw fail("花材不存在");
            if (r.i("num") <= 0) throw fail("数量错误");
            Db.Cart c = Db.find(r.db.carts, x -> x.uid == uid && x.fid == f.fid);
            if (c == null) {
                if (r.i("num") < f.min_quantity) throw fail("少于起订量" + f.min_quantity);
                c = new Db.Cart();
                c.cartid = r.db.next(); c.uid = uid; c.fid = f.fid; c.create_time = Db.now();
                r.db.carts.add(c);
            }
            c.num += r.i("num");
            return carts(r.db, uid, "已加入购物车");
        });
        m.put("/v1/user/shopcart/remove.json", r -> {
            int uid = r.uid();
            if (!r.db.carts.removeIf(c -> c.uid == uid && c.cartid == r.i("cartid"))) throw fail("购物车中没有该花材");
            return carts(r.db, uid, "已删除");
        });
        m.put("/v1/user/shopcart/update.json", r -> {
            int uid = r.uid();
            Db.Cart c = Db.find(r.db.carts, x -> x.uid == uid && x.cartid == r.i("cartid"));
            if (c == null) throw fail("购物车中没有该花材");
            Db.Flower f = r.db.flower(c.fid);
            if (r.i("num") < Math.max(1, f.min_quantity)) throw fail("少于起订量" + f.min_quantity);
            c.num = r.i("num");
            JsonObject o = carts(r.db, uid, "已修改");
            o.addProperty("cartid", c.cartid);
            o.addProperty("num", c.num);
            return o;
        });
        m.put("/v1/user/shopcart/get.json", r -> {
            int uid = r.uid();
            JsonArray a = new JsonArray();
            for (Db.Cart c : r.db.carts) {
                if (c.uid != uid) continue;
                JsonObject o = data(r.db.flower(c.fid));
                o.addProperty("cartid", c.cartid); o.addProperty("num", c.num); o.addProperty("create_time", c.create_time);
                a.add(o);
            }
            return with(ok(null), "flowers", a);
        });
        m.put("/v1/user/shopcart/num.json", r -> carts(r.db, r.uid(), "成功"));

        // addresses
        m.put("/v1/user/address/list.json", r -> {
            Db.User u = r.db.user(r.uid());
            List<Db.Address> l = Db.all(r.db.addresses, a -> a.uid == u.uid);
            if (l.isEmpty()) throw fail("没有地址");
            JsonObject o = with(ok(null), "addresses", l);
            o.addProperty("def", u.def_address);
            return o;
        });
        m.put("/v1/user/address/get.json", r -> {
            Db.User u = r.db.user(r.uid());
            Db.Address a = Db.find(r.db.addresses, x -> x.uid == u.uid && x.id == u.def_address);
            if (a == null) a = Db.find(r.db.addresses, x -> x.uid == u.uid);
            if (a == null) throw fail("没有地址");
            return with(ok(null), "address", a);
        });
        m.put("/v1/user/address/add.json", r -> {
            Db.User u = r.db.user(r.uid());
            Db.Address a = new Db.Address();
            a.id = r.db.next(); a.uid = u.uid;
            fill(r, a);
            r.db.addresses.add(a);
            if (Db.find(r.db.addresses, x -> x.uid == u.uid && x.id == u.def_address) == null) u.def_address = a.id;
            JsonObject o = ok(null, "已添加");
            o.addProperty("id", a.id);
            return o;
        });
        m.put("/v1/user/address/update.json", r -> {
            int uid = r.uid();
            Db.Address a = Db.find(r.db.addresses, x -> x.uid == uid && x.id == r.i("id"));
            if (a == null) throw fail("地址不存在");
            fill(r, a);
            return ok(null, "已修改");
        });
        m.put("/v1/user/address/delete.json", r -> {
            Db.User u = r.db.user(r.uid());
            if (!r.db.addresses.removeIf(x -> x.uid == u.uid && x.id == r.i("id"))) throw fail("地址不存在");
            if (u.def_address == r.i("id")) {
                Db.Address a = Db.find(r.db.addresses, x -> x.uid == u.uid);
                u.def_address = a == null ? 0 : a.id;
            }
            return ok(null, "已删除");
        });
        m.put("/v1/user/address/def.json", r -> {
            Db.User u = r.db.user(r.uid());
            if (Db.find(r.db.addresses, x -> x.uid == u.uid && x.id == r.i("def")) == null) throw fail("地址不存在");
            u.def_address = r.i("def");
            return ok(null, "已设为默认地址");
        });

        m.put("/v1/user/purchase/list.json", r -> {
            int uid = r.uid();
            Map<Integer, JsonObject> by = new LinkedHashMap<>();
            for (int i = r.db.orders.size() - 1; i >= 0; i--) {
                Db.Order o = r.db.orders.get(i);
                if (o.uid != uid || o.status == 6) continue;
                for (Db.Line l : o.flowers) {
                    Db.Flower f = r.db.flower(l.fid);
                    if (f == null) continue;
                    JsonObject p = by.get(f.fid);
                    if (p == null) {
                        by.put(f.fid, p = data(f));
                        p.addProperty("max_num", 0); p.addProperty("total_num", 0); p.addProperty("last_num", l.num);
                    }
                    p.addProperty("max_num", Math.max(p.get("max_num").getAsInt(), l.num));
                    p.addProperty("total_num", p.get("total_num").getAsInt() + l.num);
                }
            }
            return with(ok(null), "flowers", by.values());
        });
    }

    static void fill(Req r, Db.Address a) {
        if (r.str("name").trim().isEmpty() || r.str("phone").trim().isEmpty() || r.str("address").trim().isEmpty()) throw fail("请填写完整地址");
        a.name = r.str("name"); a.phone = r.str("phone"); a.city = r.str("city"); a.area = r.str("area"); a.address = r.str("address");
    }

    static JsonObject carts(Db db, int uid, String desc) {
        JsonObject o = ok(null, desc);
        o.addProperty("carts", db.cartCount(uid));
        return o;
    }
}
