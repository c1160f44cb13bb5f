package stubserver;

import com.google.gson.JsonObject;

import java.util.*;
import java.util.function.Predicate;

import static stubserver.StubServer.*;

/** Topic groups, topics, comments, replies, collections and topic messages. */
class TopicRoutes {
    static boolean article(int gid) { return gid >= 104 && gid <= 108; }

    static JsonObject brief(Db db, Db.Topic t, Integer me) {
        JsonObject j = with(Db.obj(t), "author", db.author(t.uid));
        j.addProperty("comments", Db.all(db.comments, c -> c.tid == t.tid).size());
        j.addProperty("is_collect", me != null && t.collectors.contains(me) ? 1 : 0);
        return j;
    }

    static JsonObject reply(Db db, Db.Reply x) {
        JsonObject j = with(Db.obj(x), "r_author", db.author(x.uid));
        return with(j, "c_author", db.author(x.cuid));
    }

    static JsonObject comment(Db db, Db.Comment c) {
        Db.Topic t = Db.find(db.topics, x -> x.tid == c.tid);
        JsonObject j = with(Db.obj(c), "author", db.author(c.uid));
        with(j, "topic_author", db.author(t == null ? 0 : t.uid));
        List<JsonObject> rs = new ArrayList<>();
        for (Db.Reply x : db.replies) if (x.cid == c.cid) rs.add(reply(db, x));
        JsonObject p = new JsonObject();
        p.addProperty("start", 0);
        p.addProperty("total", rs.size());
        return with(j, "reply", with(p, "replys", rs.subList(0, Math.min(3, rs.size()))));
    }

    /** Last activity: the newest of the topic, its comments and replies. */
    static String active(Db db, Db.Topic t) {
        String a = t.create_time;
        for (Db.Comment c : db.comments) if (c.tid == t.tid && c.create_time.compareTo(a) > 0) a = c.create_time;
        for (Db.Reply x : db.replies) if (x.tid == t.tid && x.create_time.compareTo(a) > 0) a = x.create_time;
        return a;
    }

    static JsonObject topics(Req r, Predicate<Db.Topic> p, Comparator<Db.Topic> order) {
        List<Db.Topic> l = Db.all(r.db.topics, p);
        l.sort(order);
        Integer me = r.db.uidOf(r.s("token"));
        List<JsonObject> out = new ArrayList<>();
        for (Db.Topic t : l) out.add(brief(r.db, t, me));
        return ok(Db.page(r, out, "topics"));
    }

    static final Comparator<Db.Topic> NEWEST = (a, b) -> a.create_time.equals(b.create_time) ? b.tid - a.tid : b.create_time.compareTo(a.create_time);

    static Db.Topic topic(Req r) {
        Db.Topic t = Db.find(r.db.topics, x -> x.tid == r.i("tid"));
        if (t == null) throw fail("帖子不存在");
        return t;
    }

    static Db.Comment cmt(Req r) {
        Db.Comment c = Db.find(r.db.comments, x -> x.cid == r.i("cid"));
        if (c == null) throw fail("评论不存在");
        return c;
    }

    static void msg(Db db, int to, int from, Db.Topic t, Db.Comment c, Db.Reply x, String content) {
        if (to == 0 || to == from || db.user(to) == null) return;
        Db.Msg m = new Db.Msg();
        m.id = db.next(); m.to = to; m.from = from; m.reply = x != null; m.tuid = t.uid; m.cuid = c.uid;
        m.topic_id = t.tid; m.group_id = t.gid; m.comment_id = c.cid; m.reply_id = x == null ? 0 : x.rid;
        m.content = content; m.create_time = Db.now();
        db.msgs.add(m);
    }

    static JsonObject msgs(Req r, boolean reply, String key) {
        int uid = r.uid();
        List<JsonObject> l = new ArrayList<>();
        for (Db.Msg m : r.db.msgs) {
            if (m.to != uid || m.reply != reply) continue;
            JsonObject j = with(Db.obj(m), "author", r.db.author(m.from));
            with(j, "t_author", r.db.author(m.tuid));
            if (reply) with(j, "c_author", r.db.author(m.cuid));
            l.add(0, j);
        }
        return ok(Db.page(r, l, key));
    }

    static void add(Map<String, Route> m) {
        m.put("/v1/topic/list.json", r -> {
            String label = r.str("label");
            if (label.equals("new")) return topics(r, t -> t.gid == r.i("gid"), (a, b) -> active(r.db, b).compareTo(active(r.db, a)));
            return topics(r, t -> t.gid == r.i("gid") && (!label.equals("essence") || t.is_good == 1), NEWEST);
        });
        m.put("/v1/topic/article/list.json", r -> topics(r, t -> t.gid == r.i("gid"), NEWEST));
        m.put("/v1/topic/advisory/list.json", r -> topics(r, t -> article(t.gid), NEWEST));
        m.put("/v1/topic/city/list.json", r -> topics(r, t -> t.gid == r.i("gid") && (!r.has("city") || r.str("city").equals(t.city)), NEWEST));
        m.put("/v1/topic/hot.json", r -> {
            r.p.put("count", "10");
            return topics(r, t -> true, Comparator.comparingInt((Db.Topic t) -> Db.all(r.db.comments, c -> c.tid == t.tid).size()).reversed().thenComparing(NEWEST));
        });
        m.put("/v1/topic/query.json", r -> {
            Db.Topic t = topic(r);
            JsonObject o = with(ok(null), "brief", brief(r.db, t, r.db.uidOf(r.s("token"))));
            r.p.put("start", "0");
            r.p.put("count", "10");
            return with(o, "comment", comments(r, t.tid));
        });
        m.put("/v1/topic/comment/list.json", r -> ok(comments(r, topic(r).tid)));
        m.put("/v1/topic/query/comment.json", r -> ok(comment(r.db, cmt(r))));
        m.put("/v1/topic/reply/list.json", r -> {
            int cid = cmt(r).cid;
            List<JsonObject> l = new ArrayList<>();
            for (Db.Reply x : r.db.replies) if (x.cid == cid) l.add(reply(r.db, x));
            return ok(Db.page(r, l, "replys"));
        });
        m.put("/v1/topic/new.json", r -> {
            Db.User u = r.db.user(r.uid());
            if (r.str("title").trim().isEmpty() && r.str("content").trim().isEmpty()) throw fail("请输入内容");
            Db.Topic t = new Db.Topic();
            t.tid = r.db.next(); t.gid = r.i("gid"); t.uid = u.uid; t.anon = r.i("anon");
            t.title = r.str("title"); t.content = r.str("content"); t.create_time = Db.now();
            t.pic = OrderRoutes.pics(r.s("pic"));
            t.head_pic = t.pic.isEmpty() ? "" : t.pic.get(0);
            t.city = r.has("city") ? r.str("city") : u.city;
            r.db.topics.add(t);
            JsonObject o = ok(null, "发表成功");
            o.addProperty("id", t.tid);
            return o;
        });
        m.put("/v1/topic/del.json", r -> {
            int uid = r.uid();
            Db.Topic t = topic(r);
            if (t.uid != uid) throw fail("只能删除自己的帖子");
            r.db.topics.remove(t);
            r.db.comments.removeIf(c -> c.tid == t.tid);
            r.db.replies.removeIf(x -> x.tid == t.tid);
            r.db.msgs.removeIf(x -> x.topic_id == t.tid);
            return ok(null, "已删除");
        });
        m.put("/v1/topic/comment/new.json", r -> {
            int uid = r.uid();
            Db.Topic t = topic(r);
            if (r.str("content").trim().isEmpty()) throw fail("请输入内容");
            Db.Comment c = new Db.Comment();
            c.cid = r.db.next(); c.tid = t.tid; c.gid = t.gid; c.uid = uid; c.title = t.title;
            c.content = r.str("content"); c.create_time = Db.now();
            r.db.comments.add(c);
            msg(r.db, t.uid, uid, t, c, null, c.content);
            JsonObject o = ok(null, "评论成功");
            o.addProperty("id", c.cid);
            return o;
        });
        m.put("/v1/topic/comment/del.json", r -> {
            int uid = r.uid();
            Db.Comment c = cmt(r);
            if (c.uid != uid) throw fail("只能删除自己的评论");
            r.db.comments.remove(c);
            r.db.replies.removeIf(x -> x.cid == c.cid);
            r.db.msgs.removeIf(x -> x.comment_id == c.cid);
            return ok(null, "已删除");
        });
        m.put("/v1/topic/reply/new.json", r -> {
            int uid = r.uid();
            Db.Comment c = cmt(r);
            Db.Topic t = Db.find(r.db.topics, x -> x.tid == c.tid);
            if (r.str("content").trim().isEmpty()) throw fail("请输入内容");
            Db.Reply x = new Db.Reply();
            x.rid = r.db.next(); x.cid = c.cid; x.tid = c.tid; x.gid = c.gid; x.uid = uid;
            x.cuid = r.db.user(r.i("c_author")) != null ? r.i("c_author") : c.uid;
            x.content = r.str("content"); x.create_time = Db.now();
            r.db.replies.add(x);
            msg(r.db, x.cuid, uid, t, c, x, x.content);
            if (c.uid != x.cuid) msg(r.db, c.uid, uid, t, c, x, x.content);
            JsonObject o = ok(null, "回复成功");
            o.addProperty("id", x.rid);
            return o;
        });
        m.put("/v1/topic/reply/del.json", r -> {
            int uid = r.uid();
            Db.Reply x = Db.find(r.db.replies, y -> y.rid == r.i("rid") && y.cid == r.i("cid"));
            if (x == null) throw fail("回复不存在");
            if (x.uid != uid) throw fail("只能删除自己的回复");
            r.db.replies.remove(x);
            r.db.msgs.removeIf(y -> y.reply_id == x.rid);
            return ok(null, "已删除");
        });
        m.put("/v1/user/collect/topic.json", r -> {
            int uid = r.uid();
            Db.Topic t = topic(r);
            if (t.collectors.remove(uid)) return ok(null, "已取消收藏");
            t.collectors.add(uid);
            return ok(null, "已收藏");
        });
        m.put("/v1/user/topic/list.json", r -> { int uid = r.uid(); return topics(r, t -> t.uid == uid, NEWEST); });
        m.put("/v1/user/collect/topic/list.json", r -> { int uid = r.uid(); return topics(r, t -> t.collectors.contains(uid), NEWEST); });
        m.put("/v1/user/comment/list.json", r -> {
            int uid = r.uid();
            List<JsonObject> l = new ArrayList<>();
            for (Db.Comment c : r.db.comments) if (c.uid == uid) l.add(0, comment(r.db, c));
            return ok(Db.page(r, l, "comments"));
        });
        m.put("/v1/user/reply/list.json", r -> {
            int uid = r.uid();
            List<JsonObject> l = new ArrayList<>();
            for (Db.Reply x : r.db.replies) if (x.uid == uid) l.add(0, reply(r.db, x));
            return ok(Db.page(r, l, "replys"));
        });
        m.put("/v1/topicmessage/comment/list.json", r -> msgs(r, false, "comments"));
        m.put("/v1/topicmessage/reply/list.json", r -> msgs(r, true, "replys"));
        m.put("/v1/topicmessage/unread/num.json", r -> {
            int uid = r.uid();
            JsonObject o = ok(null);
            o.addProperty("unread_count", Db.all(r.db.msgs, x -> x.to == uid && !x.read).size());
            return o;
        });
        m.put("/v1/topicmessage/read.json", r -> {
            int uid = r.uid();
            Db.Msg x = Db.find(r.db.msgs, y -> y.id == r.i("id") && y.to == uid);
            if (x == null) throw fail("消息不存在");
            x.read = true;
            return ok(null, "成功");
        });
        m.put("/v1/topicmessage/del.json", r -> {
            int uid = r.uid();
            Db.Msg x = Db.find(r.db.msgs, y -> y.id == r.i("id") && y.to == uid);
            if (x == null) throw fail("消息不存在");
            r.db.msgs.remove(x);
            return ok(null, "已删除");
        });
    }

    static JsonObject comments(Req r, int tid) {
        List<JsonObject> l = new ArrayList<>();
        for (Db.Comment c : r.db.comments) if (c.tid == tid) l.add(comment(r.db, c));
        return Db.page(r, l, "comments");
    }
}
