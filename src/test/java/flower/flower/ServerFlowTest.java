package flower.flower;

import static flower.flower.TestEnv.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bean.Base;
import bean.OrderDetail;
import bean.PayData;
import bean.ShipMent;
import bean.ShopCart;
import bean.TopicCommentList;
import bean.TopicReplyList;
import httpapi.OrderApi;
import httpapi.PayApi;
import httpapi.PeopleApi;
import httpapi.ShopCartApi;
import httpapi.TopicApi;
import retrofit2.Call;
import util.General;

@RunWith(RobolectricTestRunner.class)
public class ServerFlowTest {
    @Before public void setUp() { TestEnv.start(); }
    @After public void tearDown() { TestEnv.stop(); }

    /** Runs one of the app's calls and checks the server said ok. */
    static <T extends Base> T ok(Call<T> call) throws Exception {
        T b = call.execute().body();
        assertTrue(b == null ? "no body" : b.getDesc(), b != null && b.isOk());
        return b;
    }

    /** Adds 3 of flower 101 to the cart, buys them (WeChat) and reports the payment; the order id. */
    static int paid_order(String t) throws Exception {
        assertEquals(3, ok(api(ShopCartApi.class).add(t, 101, 3)).carts);
        ShopCart.ShopCartData row = ok(api(ShopCartApi.class).get(t)).flowers.get(0);
        OrderApi orders = api(OrderApi.class);
        ShipMent ship = ok(orders.get_ship_ment_price("昆明", "上海市", row.weight * row.num, 1, 0));
        int price = row.price * row.num;
        PayData pay = ok(orders.buy(t, "张三", "13900000009", "人民路1号", "上海市", 0, "[" + row.cartid + "]",
                price, ship.price, "", "weixin", ship.service_charge, 0, 0, row.num, 0));
        assertNotNull(pay.weixin);
        int id = pay.id;
        assertEquals(0, ok(api(ShopCartApi.class).get_carts(t)).carts);
        OrderDetail o = ok(orders.query(t, id));
        assertEquals(1, o.status);
        assertEquals(price + ship.price + ship.service_charge, o.pre_price);
        ok(api(PayApi.class).weixin_pay_order_result(String.valueOf(id)));
        assertEquals(2, ok(orders.query(t, id)).status);
        return id;
    }

    @Test
    public void register_login_buy_ship_receive_evaluate() throws Exception {
        PeopleApi people = api(PeopleApi.class);
        String pwd = General.toMd5Ex("abc123".getBytes());
        ok(people.apply("13900000009", "新花店", pwd, "上海市"));
        ok(people.register("13900000009", TestEnv.server.last_code("13900000009"), null));
        String t = ok(people.login_phone("phone", "13900000009", pwd)).token;

        int id = paid_order(t);
        OrderApi orders = api(OrderApi.class);
        assertTrue(TestEnv.admin("/admin/ship.json?orderid=" + id + "&express_no=SF100&express_code=SF").contains("\"code\":101"));
        assertEquals(3, ok(orders.query(t, id)).status);
        ok(orders.receive(t, id));
        ok(orders.evaluate(t, id, "花很新鲜", null));
        assertEquals(5, ok(orders.query(t, id)).status);
        assertEquals("花很新鲜", ok(orders.get_evaluate_info_list(t, 0, 10)).evaluates.get(0).content);
        assertEquals("新花店", ok(orders.get_evaluate_info_list(t, 0, 10)).evaluates.get(0).author.name);
    }

    @Test
    public void a_topic_gets_a_comment_and_a_reply_and_each_tells_the_one_answered() throws Exception {
        String a = token("13800000002"), b = token("13800000003");
        TopicApi topics = api(TopicApi.class);
        int tid = ok(topics.new_topic(a, 100, 0, "求购", "要100扎红玫瑰", null, null)).id;
        int cid = ok(topics.new_comment(b, tid, 100, "我有货", 2)).id;
        assertEquals(1, ok(topics.get_topicmessage_unread_num(a)).unread_count);
        ok(topics.new_reply(a, tid, 100, cid, 3, 3, 2, "多少钱一扎"));
        assertEquals(1, ok(topics.get_topicmessage_unread_num(b)).unread_count);
        TopicCommentList comments = ok(topics.get_comment_list(a, tid, 100, 0, 10));
        assertEquals(1, comments.total);
        assertEquals("我有货", comments.comments.get(0).content);
        assertEquals("玫瑰花店", comments.comments.get(0).author.name);
        TopicReplyList replies = ok(topics.get_reply_list(b, tid, 100, cid, 0, 10));
        assertEquals("多少钱一扎", replies.replys.get(0).content);
        assertEquals("花艺小编", replies.replys.get(0).r_author.name);
        assertEquals("玫瑰花店", replies.replys.get(0).c_author.name);
        assertFalse(topics.new_comment(null, tid, 100, "匿名", 2).execute().body().isOk());
    }
}
