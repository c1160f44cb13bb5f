package stubserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.*;

import static stubserver.StubServer.*;

/** Users, account, coupons, client info, IM/rong and OSS credentials. */
class UserRoutes {
    static final long DAY = 24 * 3600 * 1000L;

    static void add(Map<String, Route> m) {
        m.put("/v1/user/register/apply.json", r -> {
            String phone = r.str("phone").trim();
            if (phone.isEmpty()) throw fail("请输入手机号");
            if (Db.find(r.db.users, u -> phone.equals(u.phone)) != null) throw fail("该手机号已注册");
            String code = code(r.db, phone);
            r.db.pending.put(phone, new String[]{r.str("name"), r.str("password"), r.str("city"), code});
            return ok(null, "验证码已发送");
        });
        m.put("/v1/user/register.json", r -> {
            String phone = r.str("phone");
            String[] p = r.db.pending.get(phone);
            if (p == null || !p[3].equals(r.str("code"))) throw fail("验证码错误");
            Db.User u = new Db.User();
            u.uid = r.db.next(); u.phone = phone; u.name = p[0].isEmpty() ? phone : p[0]; u.password = p[1];
            u.city = p[2]; u.create_time = Db.now();
            Db.User ref = r.db.user(r.i("referralcode"));
            if (ref != null) { u.referrer = ref.uid; u.referral_score = r.db.referral_score; ref.score += r.db.referral_score; }
            r.db.users.add(u);
            r.db.pending.remove(phone);
            return ok(null, "注册成功");
        });
        m.put("/v1/user/login.json", r -> {
            Db.User u = Db.find(r.db.users, x -> r.str("account").equals(x.phone));
            if (u == null || !r.str("password").equalsIgnoreCase(u.password)) throw fail("账号或密码错误");
            return login(r.db, u.uid, 7 * DAY, "登录成功");
        });
        m.put("/v1/user/refresh_token.json", r -> {
            int uid = r.uid();
            return login(r.db, uid, r.i("expires") * 1000L, "成功");
        });
        m.put("/v1/user/loginout.json", r -> { r.uid(); r.db.tokens.remove(r.s("token")); return ok(null, "已退出"); });
        m.put("/v1/user/reset/password/apply.json", r -> {
            String phone = r.str("phone");
            if (Db.find(r.db.users, u -> phone.equals(u.phone)) == null) throw fail("该手机号未注册");
            r.db.resets.put(phone, code(r.db, phone));
            return ok(null, "验证码已发送");
        });
        m.put("/v1/user/reset/password.json", r -> {
            String phone = r.str("phone");
            Db.User u = Db.find(r.db.users, x -> phone.equals(x.phone));
            if (u == null || !r.str("code").equals(r.db.resets.get(phone))) throw fail("验证码错误");
            if (r.str("password").isEmpty()) throw fail("请输入密码");
            u.password = r.str("password");
            r.db.resets.remove(phone);
            r.db.tokens.values().removeIf(t -> t[0] == u.uid);
            return ok(null, "密码已重置");
        });
        m.put("/v1/user/query.json", r -> {
            Db.User u = r.db.user(r.i("uid") == 0 ? r.uid() : r.i("uid"));
            if (u == null) throw fail("用户不存在");
            return ok(r.db.fill(u));
        });
        m.put("/v1/user/update.json", r -> {
            Db.User u = r.db.user(r.uid());
            if (r.has("old_password") || r.has("new_password")) {
                if (!r.str("old_password").equalsIgnoreCase(u.password)) throw fail("原密码错误");
                if (r.str("new_password").isEmpty()) throw fail("请输入新密码");
                u.password = r.str("new_password");
            }
            if (r.has("name")) { if (r.str("name").trim().isEmpty()) throw fail("名字不能为空"); u.name = r.str("name").trim(); }
            if (r.has("sign")) u.sign = r.str("sign");
            if (r.has("city")) u.city = r.str("city");
            if (r.has("avatar")) u.avatar = r.str("avatar");
            return ok(null, "修改成功");
        });
        m.put("/v1/user/account.json", r -> {
            Db.User u = r.db.user(r.uid());
            JsonObject o = new JsonObject();
            o.addProperty("coupon_count", r.db.usable(u.uid).size());
            o.addProperty("score", u.score);
            return ok(o);
        });
        m.put("/v1/user/exchange/coupon.json", r -> {
            Db.User u = r.db.user(r.uid());
            int score = r.i("score");
            // The app's five choices: a coupon of score fen, for orders of ten times that, for 30 days.
            if (!Arrays.asList(500, 2000, 5000, 10000, 20000).contains(score)) throw fail("没有该兑换项");
            if (u.score < score) throw fail("积分不足");
            u.score -= score;
            Db.Coupon c = new Db.Coupon();
            c.coupon_id = r.db.next(); c.uid = u.uid; c.money = score; c.money_limit = score * 10; c.source = "积分兑换";
            c.endtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 30 * DAY));
            r.db.coupons.add(c);
            return ok(null, "兑换成功");
        });
        m.put("/v1/user/coupon/list.json", r -> ok(Db.page(r, r.db.usable(r.uid()), "coupons")));
        m.put("/v1/user/coupon/count.json", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("count", r.db.usable(r.uid()).size());
            return ok(o);
        });
        m.put("/v1/user/referralcode/list.json", r -> {
            int uid = r.uid();
            return ok(Db.page(r, Db.all(r.db.users, u -> u.referrer == uid), "users"));
        });
        m.put("/v1/user/city/list.json", r -> {
            Integer me = r.db.uidOf(r.s("token"));
            return ok(Db.page(r, Db.all(r.db.users, u -> (!r.has("city") || r.str("city").equals(u.city)) && (me == null || u.uid != me)), "users"));
        });
        m.put("/v1/user/suggest.json", r -> {
            int uid = r.uid();
            if (r.str("content").trim().isEmpty()) throw fail("请输入内容");
            r.db.suggestions.add(new String[]{"" + uid, r.str("content"), r.str("pic"), Db.now()});
            System.out.println("[stub] suggestion from " + uid + ": " + r.str("content"));
            return ok(null, "感谢您的反馈");
        });
        m.put("/client/android/version.json", r -> ok(r.db.version));
        // admin: publishes a new version (no app caller; for runs and tests)
        m.put("/admin/version.json", r -> {
            for (String k : new String[]{"version_code", "file_size"}) if (r.has(k)) r.db.version.addProperty(k, r.i(k));
            for (String k : new String[]{"version_name", "downloadurl"}) if (r.has(k)) r.db.version.addProperty(k, r.str(k));
            return ok(null);
        });
        m.put("/client/hsh/notice.json", r -> ok(r.db.notice));
        m.put("/v1/rong/online/service.json", r -> { r.uid(); return ok(r.db.service); });
        m.put("/im/access_token.json", r -> with(ok(null), "token", imToken(r)));
        m.put("/v1/user/rong/getToken.json", r -> with(with(ok(null), "token", imToken(r)), "userId", "" + r.uid()));
        m.put("/v1/rong/discussion/create.json", r -> {
            int uid = r.uid();
            Db.Topic t = Db.find(r.db.topics, x -> x.tid == r.i("tid") && x.gid == r.i("gid"));
            if (t == null) throw fail("帖子不存在");
            if (r.str("discussion_id").isEmpty()) throw fail("讨论组错误");
            t.discussion_id = r.str("discussion_id");
            r.db.discussions.computeIfAbsent(t.discussion_id, k -> new HashSet<>()).add(uid);
            return ok(null);
        });
        m.put("/v1/rong/discussion/add.json", r -> {
            r.uid();
            Set<Integer> d = r.db.discussions.get(r.str("discussion_id"));
            if (d == null) throw fail("讨论组不存在");
            for (String s : r.str("member").split("[,\\s]+")) if (s.matches("\\d+")) d.add(Integer.parseInt(s));
            return ok(null);
        });
        m.put("/v1/rong/discussion/check/member.json", r -> {
            Set<Integer> d = r.db.discussions.get(r.str("discussion_id"));
            if (d == null || !d.contains(r.uid())) throw fail("不是讨论组成员");
            return ok(null);
        });
        m.put("/v1/rong/discussion/remove.json", r -> {
            r.uid();
            for (Set<Integer> d : r.db.discussions.values()) d.remove(r.i("uid"));
            return ok(null);
        });
        m.put("/ali/oss/sts.json", r -> {
            // The three credentials are MD5 hashes of the clock, not keys issued by Alibaba Cloud
            // STS, so OSS itself would refuse them; only the one-hour UTC expiration and the fixed
            // bucket and endpoint have the response's shape.
            JsonObject o = new JsonObject();
            o.addProperty("access_key_id", "STS." + Db.md5("id" + System.nanoTime()).substring(0, 16));
            o.addProperty("access_key_secret", Db.md5("secret" + System.nanoTime()));
            o.addProperty("security_token", Db.md5("token" + System.nanoTime()));
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            o.addProperty("expiration", f.format(new Date(System.currentTimeMillis() + 3600 * 1000L)));
            o.addProperty("bucket", "flower");
            o.addProperty("endpoint", "http://oss.app.example");
            return ok(o);
        });
    }

    static String imToken(Req r) { return r.db.imTokens.computeIfAbsent(r.uid(), k -> Db.md5("im" + k + System.nanoTime())); }

    static String code(Db db, String phone) {
        String c = String.format("%06d", new Random().nextInt(1000000));
        db.lastCode.put(phone, c);
        // No SMS is sent here: the six-digit code goes only to lastCode and to stdout, where a run
        // reads it, and the matching check in register.json or reset/password.json compares
        // against the copy kept in pending or resets.
        System.out.println("[stub] SMS code for " + phone + ": " + c);
        return c;
    }

    static JsonObject login(Db db, int uid, long ms, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("token", db.token(uid, ms));
        o.addProperty("expires", (int) ms);
        o.addProperty("end_time", System.currentTimeMillis() + ms);
        return ok(o, desc);
    }
}
