/*
 * Moves orders through numbered statuses: buy creates status 1 from cart lines after checking the
 * client's flower price and shipping quote against quote(). paid() moves 1 to 2, the admin ship
 * route 2 to 3 and sets real_price, receiving or an extra payment moves 3 to 4, evaluating 4 to 5,
 * and cancelling sets 6 and frees the coupon. pay() builds the payment block and, for WeChat,
 * records in wx_wait which payment the later result call confirms. Merge orders group orders
 * through moid, with cancelled orders left out by ordersOf. kd() answers express queries with the
 * traces that shipping and receiving append.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import static stubserver.StubServer.*;

/** Orders, shipping quotes, pay, merge orders, the admin ship route and express tracking. */
class OrderRoutes {
    static final String KD_KEY = "YOUR_KDNIAO_API_KEY"; // the app's express-query API key
    static final String[] SHIPPERS = {"", "", "SF", "EMS", "ZTO", "STO", "YTO", "YD"};

    static List<Db.Express> serving(Db db, String city) {
        return Db.all(db.expresses, e -> e.cities.isEmpty() || e.cities.stream().anyMatch(city::contains));
    }

    static Db.Express carrier(Db db, String city, int type) {
        List<Db.Express> l = serving(db, city);
        Db.Express e = Db.find(l, x -> x.type == type);
        if (e == null && type == 0) e = Db.find(l, x -> x.type == db.default_express);
        if (e == null && type == 0 && !l.isEmpty()) e = l.get(0);
        if (e == null) throw fail("该物流不支持送达" + city);
        return e;
    }

    /** {price, service_charge} for a weight and number of lines. */
    static int[] quote(Db db, String city, int type, int weight, int lines) {
        Db.Express e = carrier(db, city, type);
        int units = Math.max(1, (weight + db.weight_unit - 1) / db.weight_unit);
        return new int[]{e.start_price + e.unit_price * (units - 1), db.service_charge * lines, e.type};
    }

    static Db.Order mine(Req r, int uid) {
        Db.Order o = Db.find(r.db.orders, x -> x.orderid == r.i("orderid") && x.uid == uid);
        if (o == null) throw fail("订单不存在");
        return o;
    }

    static Db.Order arrears(Db db, int uid) {
        return Db.find(db.orders, o -> o.uid == uid && o.status == 3 && o.real_price > o.pre_price && !o.extra_paid);
    }

    static JsonObject list(Req r, int... status) {
        int uid = r.uid();
        List<Db.Order> l = Db.all(r.db.orders, o -> o.uid == uid && (status.length == 0 || o.status == status[0]));
        Collections.reverse(l);
        return ok(Db.page(r, l, "orders"));
    }

    static String money(int fen) { return String.format("%d.%02d", fen / 100, fen % 100); }

    /** The PayData block the app hands to the Alipay or WeChat SDK. */
    static JsonObject pay(Db db, Db.Order o, String type, boolean extra) {
        int amount = extra ? o.real_price - o.pre_price : o.pre_price;
        int score = amount / 100 * db.score_per_yuan;
        String extraId = extra ? o.orderid + "-E" : "", trade = extra ? extraId : "" + o.orderid;
        JsonObject p = new JsonObject();
        p.addProperty("score", score);
        p.addProperty("extra_orderid", extraId);
        JsonObject d = ok(null);
        if ("weixin".equals(type)) {
            o.wx_wait = extra ? "extra" : "pre";
            // The prepay id is made here from an MD5 of the trade number and timestamp, whereas
            // WeChat Pay issues prepay ids from its own unified-order call.
            String nonce = Db.md5("n" + System.nanoTime()), ts = "" + System.currentTimeMillis() / 1000, prepay = "wx" + Db.md5(trade + ts).substring(0, 20);
            p.addProperty("appid", "YOUR_WECHAT_APP_ID"); p.addProperty("partnerid", "1900000109");
            p.addProperty("orderid", o.orderid); p.addProperty("timestamp", ts); p.addProperty("noncestr", nonce);
            p.addProperty("prepayid", prepay); p.addProperty("packageValue", "Sign=WXPay");
            // The sign is an uppercase MD5 of four values joined without separators, whereas
            // WeChat Pay signs the sorted key=value list with the merchant key appended.
            p.addProperty("sign", Db.md5(prepay + nonce + ts + amount).toUpperCase());
            p.addProperty("extData", o.orderid + "--" + score);
            d.add("weixin", p);
        } else {
            JsonObject biz = new JsonObject();
            biz.addProperty("out_trade_no", trade); biz.addProperty("total_amount", money(amount));
            biz.addProperty("subject", "订单" + o.orderid); biz.addProperty("product_code", "QUICK_MSECURITY_PAY");
            String arg = "app_id=YOUR_ALIPAY_APP_ID&biz_content=" + URLEncoder.encode(biz.toString(), StandardCharsets.UTF_8)
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp=" + URLEncoder.encode(Db.now(), StandardCharsets.UTF_8) + "&version=1.0";
            p.addProperty("orderid", "" + o.orderid);
            // The sign is a hex MD5 of the argument string, whereas Alipay with sign_type=RSA2
            // expects a Base64 RSA signature over SHA-256.
            p.addProperty("req_arg", arg + "&sign=" + Db.md5(arg));
            d.add("ali", p);
        }
        return d;
    }

    /** A confirmed payment: 1 -> 2, or the extra payment 3 -> 4. */
    static void paid(Db db, Db.Order o, boolean extra, String type) {
        int amount = extra ? o.real_price - o.pre_price : o.pre_price;
        if (extra) { o.extra_paid = true; o.status = 4; } else { o.status = 2; o.realpay_type = type; }
        o.wx_wait = "";
        db.user(o.uid).score += amount / 100 * db.score_per_yuan;
    }

    static void trace(Db.Order o, String station) { o.traces.add(new String[]{Db.now(), station}); }

    static void add(Map<String, Route> m) {
        m.put("/v1/order/express/query.json", r -> {
            List<Db.Express> l = serving(r.db, r.str("tocity"));
            if (l.isEmpty()) throw fail("该城市暂不支持配送");
            JsonObject o = with(ok(null), "expresss", l);
            o.addProperty("default_express", Db.find(l, e -> e.type == r.db.default_express) != null ? r.db.default_express : l.get(0).type);
            return o;
        });
        m.put("/v1/order/shipment/query.json", r -> {
            int[] q = quote(r.db, r.str("tocity"), r.i("express_type"), r.i("weight"), r.i("flower_count"));
            JsonObject o = ok(null);
            o.addProperty("city", r.str("tocity")); o.addProperty("price", q[0]); o.addProperty("service_charge", q[1]);
            return o;
        });
        m.put("/v1/order/buy.json", r -> {
            int uid = r.uid();
            Db db = r.db;
            Db.Order ar = arrears(db, uid);
            if (ar != null) return with(ok(null, "有订单未补款"), "arrears_order", "" + ar.orderid);
            List<Db.Cart> lines = new ArrayList<>();
            for (int id : G.fromJson(r.str("cart"), int[].class)) {
                Db.Cart c = Db.find(db.carts, x -> x.uid == uid && x.cartid == id);
                if (c == null) throw fail("购物车已变化,请刷新");
                lines.add(c);
            }
            Db.Order o = new Db.Order();
            for (Db.Cart c : lines) {
                Db.Flower f = db.flower(c.fid);
                Db.Line l = new Db.Line();
                l.fid = f.fid; l.name = f.name; l.avatar = f.avatar; l.level = f.level; l.color = f.color; l.variety = f.variety;
                l.status = f.status; l.desc_alt = f.pics.isEmpty() ? "" : f.pics.get(0); l.weight = f.weight; l.pre_price = f.price; l.num = c.num;
                o.flowers.add(l);
                o.pre_flower_price += f.price * c.num;
                o.pre_weight += f.weight * c.num;
            }
            if (o.pre_flower_price != r.i("flower_price")) throw fail("商品价格已变化,请刷新购物车");
            int[] q = quote(db, r.str("city"), r.i("express_type"), o.pre_weight, lines.size());
            if (q[0] != r.i("ship_price") || q[1] != r.i("service_charge")) throw fail("运费已变化,请重新选择物流");
            if (r.i("moid") > 0) {
                Db.Merge mo = Db.find(db.merges, x -> x.moid == r.i("moid"));
                if (mo == null || mo.status != 1) throw fail("拼单不存在或已结束");
                o.moid = mo.moid;
            }
            if (r.i("coupon_id") > 0) {
                Db.Coupon c = Db.find(db.usable(uid), x -> x.coupon_id == r.i("coupon_id"));
                if (c == null) throw fail("优惠券不可用");
                if (c.money_limit > o.pre_flower_price) throw fail("未达到优惠券使用门槛");
                c.used = true;
                o.coupon_id = c.coupon_id;
                o.couponed_price = c.money;
            }
            o.orderid = db.next(); o.uid = uid; o.status = 1; o.create_time = Db.now();
            o.name = r.str("name"); o.phone = r.str("phone"); o.address = r.str("address"); o.city = r.str("city"); o.sign = r.str("sign");
            o.prepay_type = r.s("pay"); o.express_type = q[2];
            o.pre_shipment = q[0]; o.pre_service_charge = q[1];
            o.pre_price = Math.max(0, o.pre_flower_price + o.pre_shipment + o.pre_service_charge - o.couponed_price);
            db.orders.add(o);
            db.carts.removeAll(lines);
            JsonObject d = pay(db, o, o.prepay_type, false);
            d.addProperty("id", o.orderid);
            return d;
        });
        m.put("/v1/order/list.json", r -> list(r));
        m.put("/v1/order/paying/list.json", r -> list(r, 1));
        m.put("/v1/order/ship/list.json", r -> list(r, 2));
        m.put("/v1/order/receive/list.json", r -> list(r, 3));
        m.put("/v1/order/evaluate/list.json", r -> list(r, 4));
        m.put("/v1/order/done/list.json", r -> list(r, 5));
        m.put("/v1/order/tip.json", r -> {
            int uid = r.uid();
            JsonObject o = ok(null);
            String[] k = {"pay_count", "ship_count", "receive_count", "evaluate_count"};
            for (int i = 0; i < 4; i++) { int s = i + 1; o.addProperty(k[i], Db.all(r.db.orders, x -> x.uid == uid && x.status == s).size()); }
            return o;
        });
        m.put("/v1/order/query.json", r -> ok(mine(r, r.uid())));
        m.put("/v1/order/cancel.json", r -> {
            Db.Order o = mine(r, r.uid());
            if (!(o.status == 1 || o.status == 2 && o.moid <= 0)) throw fail("此订单不能取消");
            if (o.status == 2) r.db.user(o.uid).score -= Math.min(r.db.user(o.uid).score, o.pre_price / 100 * r.db.score_per_yuan);
            o.status = 6;
            Db.Coupon c = Db.find(r.db.coupons, x -> x.coupon_id == o.coupon_id);
            if (c != null) c.used = false;
            return ok(null, "订单已取消");
        });
        m.put("/v1/order/receive.json", r -> {
            Db.Order o = mine(r, r.uid());
            if (o.status != 3) throw fail("订单不是待收货状态");
            if (o.real_price > o.pre_price && !o.extra_paid) throw fail("请先补款");
            o.status = 4;
            o.kd_state = 3;
            trace(o, "【" + o.city + "】已签收,签收人:" + o.name);
            return ok(null, "已确认收货");
        });
        m.put("/v1/order/evaluate.json", r -> {
            int uid = r.uid();
            Db.Order o = mine(r, uid);
            if (o.status != 4) throw fail("订单不是待评价状态");
            if (r.str("content").trim().isEmpty()) throw fail("请输入评价内容");
            Db.Eval e = new Db.Eval();
            e.uid = uid; e.orderid = o.orderid; e.content = r.str("content"); e.create_time = Db.now();
            e.evaluate_alt = pics(r.s("pic"));
            r.db.evals.add(e);
            o.status = 5;
            return ok(null, "评价成功");
        });
        m.put("/v1/order/evaluate/info/list.json", r -> {
            List<JsonObject> l = new ArrayList<>();
            for (int i = r.db.evals.size() - 1; i >= 0; i--) {
                Db.Eval e = r.db.evals.get(i);
                l.add(with(Db.obj(e), "author", r.db.author(e.uid)));
            }
            return ok(Db.page(r, l, "evaluates"));
        });

        // pay
        m.put("/v1/order/pay.json", r -> {
            Db.Order o = mine(r, r.uid());
            if (o.status != 1) throw fail("订单不是待付款状态");
            if (r.has("pay") && !r.str("pay").isEmpty()) o.prepay_type = r.str("pay");
            return pay(r.db, o, o.prepay_type, false);
        });
        m.put("/v1/order/pay/extra.json", r -> {
            Db.Order o = mine(r, r.uid());
            if (o.status != 3 || o.real_price <= o.pre_price || o.extra_paid) throw fail("此订单无需补款");
            return pay(r.db, o, r.has("pay") && !r.str("pay").isEmpty() ? r.str("pay") : o.prepay_type, true);
        });
        m.put("/v1/order/ali/pay/result.json", r -> {
            int uid = r.uid();
            JsonObject a = JsonParser.parseString(r.str("app_pay_response")).getAsJsonObject();
            if (!"10000".equals(a.get("code").getAsString())) throw fail("支付未成功");
            String trade = a.get("out_trade_no").getAsString();
            boolean extra = trade.endsWith("-E");
            int oid = Integer.parseInt(trade.replace("-E", ""));
            Db.Order o = Db.find(r.db.orders, x -> x.orderid == oid && x.uid == uid);
            if (o == null) throw fail("订单不存在");
            if (extra ? o.status != 3 || o.real_price <= o.pre_price || o.extra_paid : o.status != 1) throw fail("订单状态错误");
            int amount = extra ? o.real_price - o.pre_price : o.pre_price;
            if (!money(amount).equals(a.get("total_amount").getAsString())) throw fail("支付金额不符");
            paid(r.db, o, extra, "ali");
            return ok(null, "支付成功");
        });
        m.put("/v1/order/weixin/pay/result.json", r -> {
            Db.Order o = Db.find(r.db.orders, x -> ("" + x.orderid).equals(r.str("orderid").trim()));
            if (o == null) throw fail("订单不存在");
            if ("pre".equals(o.wx_wait) && o.status == 1) paid(r.db, o, false, "weixin");
            else if ("extra".equals(o.wx_wait) && o.status == 3 && !o.extra_paid) paid(r.db, o, true, "weixin");
            else throw fail("订单不在等待微信支付");
            return ok(null, "支付成功");
        });

        // admin: ship a paid order
        m.put("/admin/ship.json", r -> {
            Db.Order o = Db.find(r.db.orders, x -> x.orderid == r.i("orderid"));
            if (o == null) throw fail("订单不存在");
            if (o.status != 2) throw fail("订单不是待发货状态");
            if (r.str("express_no").trim().isEmpty()) throw fail("缺少快递单号");
            int t = Arrays.asList(SHIPPERS).indexOf(r.str("express_code").toUpperCase());
            if (t >= 2) o.express_type = t;
            for (String no : r.str("express_no").split(",")) if (!no.trim().isEmpty()) o.express_no.add(no.trim());
            o.flower_price = o.pre_flower_price; o.shipment = o.pre_shipment; o.weight = o.pre_weight; o.service_charge = o.pre_service_charge;
            o.real_price = r.has("real_price") ? r.i("real_price") : o.pre_price;
            for (Db.Line l : o.flowers) { l.real_price = l.pre_price; l.real_num = l.num; }
            Db.Express e = Db.find(r.db.expresses, x -> x.type == o.express_type);
            o.shipping_details = (e == null ? "" : e.name + " ") + "单号 " + String.join(",", o.express_no);
            o.status = 3;
            o.kd_state = 2;
            trace(o, "【昆明】快件已揽收");
            trace(o, "【昆明】快件已发出,发往【" + o.city + "】");
            JsonObject d = ok(null, "已发货");
            d.addProperty("id", o.orderid);
            return d;
        });

        // merge orders
        m.put("/v1/mergeorder/create.json", r -> {
            int uid = r.uid();
            if (r.str("name").isEmpty() || r.str("phone").isEmpty() || r.str("address").isEmpty()) throw fail("请填写完整地址");
            Db.Merge mo = new Db.Merge();
            mo.moid = r.db.next(); mo.uid = uid; mo.create_time = Db.now(); mo.show_phone = r.i("show_phone");
            mo.name = r.str("name"); mo.city = r.str("city"); mo.area = r.str("area"); mo.address = r.str("area") + r.str("address");
            mo.phone = r.str("phone"); mo.sign = r.str("sign");
            r.db.merges.add(mo);
            return ok(brief(r.db, mo), "拼单已创建");
        });
        m.put("/v1/mergeorder/create/list.json", r -> {
            int uid = r.uid();
            List<JsonObject> l = new ArrayList<>();
            for (Db.Merge mo : r.db.merges) if (mo.uid == uid) l.add(0, full(r.db, mo));
            return ok(Db.page(r, l, "merge_orders"));
        });
        m.put("/v1/mergeorder/list.json", r -> {
            r.uid();
            List<JsonObject> l = new ArrayList<>();
            for (Db.Merge mo : r.db.merges) if (mo.status == 1) l.add(0, brief(r.db, mo));
            JsonObject o = Db.page(r, l, "merge_orders");
            o.remove("total");
            return ok(o);
        });
        m.put("/v1/mergeorder/query.json", r -> { r.uid(); return ok(full(r.db, merge(r))); });
        m.put("/v1/mergeorder/query/orders.json", r -> {
            r.uid();
            JsonObject f = full(r.db, merge(r)), o = ok(null);
            o.add("moid", f.get("moid"));
            o.add("orders", f.get("orders"));
            return o;
        });
        m.put("/v1/mergeorder/add.json", r -> {
            int uid = r.uid();
            Db.Merge mo = merge(r);
            Db.Order o = Db.find(r.db.orders, x -> x.orderid == r.i("orderid"));
            if (o == null || o.uid != uid && mo.uid != uid) throw fail("订单不存在");
            if (mo.status != 1) throw fail("拼单已结束");
            if (o.status != 1 && o.status != 2 || o.moid > 0) throw fail("此订单不能加入拼单");
            o.moid = mo.moid;
            return ok(null, "已加入拼单");
        });
        m.put("/v1/mergeorder/remove.json", r -> {
            int uid = r.uid();
            Db.Merge mo = merge(r);
            Db.Order o = Db.find(r.db.orders, x -> x.orderid == r.i("orderid") && x.moid == mo.moid);
            if (o == null || o.uid != uid && mo.uid != uid) throw fail("订单不在此拼单中");
            if (mo.status != 1) throw fail("拼单已结束");
            o.premoid = o.moid;
            o.moid = 0;
            return ok(null, "已移出拼单");
        });
        m.put("/v1/mergeorder/change/address.json", r -> {
            int uid = r.uid();
            Db.Merge mo = merge(r);
            if (mo.uid != uid) throw fail("只有发起人可以修改地址");
            if (r.str("name").isEmpty() || r.str("phone").isEmpty() || r.str("address").isEmpty()) throw fail("请填写完整地址");
            mo.name = r.str("name"); mo.phone = r.str("phone"); mo.address = r.str("address");
            return ok(null, "地址已修改");
        });
    }

    /** The app posts its picture urls as a JSON array, or nothing. */
    static List<String> pics(String s) { return s == null ? new ArrayList<>() : Arrays.asList(G.fromJson(s, String[].class)); }

    static Db.Merge merge(Req r) {
        Db.Merge mo = Db.find(r.db.merges, x -> x.moid == r.i("moid"));
        if (mo == null) throw fail("拼单不存在");
        return mo;
    }

    static List<Db.Order> ordersOf(Db db, Db.Merge mo) { return Db.all(db.orders, o -> o.moid == mo.moid && o.status != 6); }

    /** MergeOrder with its MergeOrder_OrderInfo rows. */
    static JsonObject full(Db db, Db.Merge mo) {
        JsonObject j = Db.obj(mo);
        JsonArray a = new JsonArray();
        for (Db.Order o : ordersOf(db, mo)) {
            Db.Author au = db.author(o.uid);
            JsonObject x = new JsonObject();
            x.addProperty("avatar", au.avatar); x.addProperty("orderid", o.orderid); x.addProperty("uid", o.uid);
            x.addProperty("username", au.name); x.addProperty("status", o.status); x.addProperty("moid", mo.moid);
            x.addProperty("flower_num", o.flowers.stream().mapToInt(l -> l.num).sum()); x.addProperty("create_time", o.create_time);
            a.add(x);
        }
        j.add("orders", a);
        j.addProperty("num", a.size());
        return with(j, "creater", db.author(mo.uid));
    }

    /** MergeOrderBrief: every field sent, orders as id strings. */
    static JsonObject brief(Db db, Db.Merge mo) {
        JsonObject j = Db.obj(mo);
        Db.Author au = db.author(mo.uid);
        JsonArray a = new JsonArray();
        for (Db.Order o : ordersOf(db, mo)) a.add("" + o.orderid);
        j.addProperty("uid", mo.uid); j.addProperty("username", au.name); j.addProperty("avatar", au.avatar);
        j.addProperty("num", a.size()); j.add("orders", a);
        return with(j, "creater", au);
    }

    /** Express-query host: the trace of the order shipped with that number. */
    static JsonObject kd(Req r) {
        // The app URL-encodes both values before the form encoding.
        String data = dec(r.str("RequestData"));
        JsonObject q = JsonParser.parseString(data).getAsJsonObject();
        String no = q.get("LogisticCode").getAsString();
        boolean signed = dec(r.str("DataSign")).equals(Base64.getEncoder().encodeToString(Db.md5(data + KD_KEY).getBytes(StandardCharsets.UTF_8)));
        Db.Order o = signed ? Db.find(r.db.orders, x -> x.express_no.contains(no)) : null;
        JsonObject k = new JsonObject();
        k.addProperty("EBusinessID", r.str("EBusinessID"));
        k.add("ShipperCode", q.get("ShipperCode"));
        k.addProperty("LogisticCode", no);
        k.addProperty("Success", o != null ? "true" : "false");
        k.addProperty("Reason", o != null ? "" : signed ? "暂无轨迹信息" : "DataSign错误");
        k.addProperty("State", o != null ? o.kd_state : 0);
        JsonArray t = new JsonArray();
        if (o != null) for (String[] s : o.traces) {
            JsonObject x = new JsonObject();
            x.addProperty("AcceptTime", s[0]); x.addProperty("AcceptStation", s[1]); x.addProperty("Remark", "");
            t.add(x);
        }
        k.add("Traces", t);
        return ok(k, o != null ? "成功" : "暂无轨迹信息");
    }
}
