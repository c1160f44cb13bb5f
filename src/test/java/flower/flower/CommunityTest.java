/*
 * Robolectric tests for the community side of the app: posting topics into groups, the city
 * dispatch and city-friends boards, a topic's detail and comments, a user's home page and peer
 * chat, customer-service entry points, and the unread badge. Each test logs in a seeded phone
 * number through main(), prepares server state directly with the HTTP API interfaces from api(),
 * then drives activities by clicking views and follows the intents they start. Screen contents are
 * compared through shown(), which joins the text of every TextView under a view into one string,
 * and chat launches are checked with assertChat, which consumes the next started intent.
 */
package flower.flower;

import static flower.flower.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import app.AppConfig;
import bean.ShipMent;
import bean.ShopCart;
import com.torvinor.bauhinia.PeerMessageActivity;
import custview.TipRadioButton;
import galvitor.Conversation;
import galvitor.ConversationDB;
import httpapi.OrderApi;
import httpapi.ShopCartApi;
import httpapi.TopicApi;

@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * setUp and tearDown bracket every test with TestEnv.start and TestEnv.stop, so each test
     * begins from the state start() sets up.
     */
    @Before public void setUp() { TestEnv.start(); }
    @After public void tearDown() { TestEnv.stop(); }

    /** Lets pending layout passes run, then gives every TextView's text under v. */
    static String shown(View v) {
        // Idling the main looper for 100 ms of fake time lets posted layout and adapter work run
        // first, so a freshly loaded list shows its current rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    /**
     * Depth-first walk: a TextView's text is appended before its children, each followed by '|'. A
     * chat row with name, last message and unread count therefore reads like 花艺小编|在吗2|3|, as the
     * unread test asserts. EditText and Button are TextView subclasses, so their text is included
     * too.
     */
    static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /**
     * MainActivity is created before the login, and the await blocks until AppConfig holds
     * user.imtoken; the chat and badge assertions in later tests run only after that token is
     * stored.
     */
    static MainActivity main(String phone) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.login(phone);
        AppConfig config = AppConfig.getAppConfig(main);
        TestEnv.await(() -> config.get("user.imtoken") != null);
        return main;
    }

    static View cocGroup(MainActivity main, int id) {
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_coc);
        // The settle lets the tab switch finish before main.coc's view is read.
        TestEnv.settle();
        return main.coc.getView().findViewById(id);
    }

    /**
     * The content is the title plus 的详情, so the title X gives the content X的详情, which the
     * city-topic test looks for in the detail screen; isOk() makes a refused post fail the test at
     * once.
     */
    static void apiTopic(int gid, String title, String city) throws Exception {
        assertTrue(api(TopicApi.class)
                .new_topic(TestEnv.people().get_token(), gid, 0, title, title + "的详情", null, city).execute().body().isOk());
    }

    static void assertChat(Activity from, long peer, String name) {
        // getNextStartedActivity removes the intent from the queue, so a second call on the same
        // activity checks a later start. The intent must target PeerMessageActivity and carry the
        // peer's uid and name plus the current user's uid and name from TestEnv.people(); a
        // missing long extra reads as the default 0.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(i);
        assertEquals(PeerMessageActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(peer, i.getLongExtra("peer_uid", 0));
        assertEquals(name, i.getStringExtra("peer_name"));
        assertEquals(TestEnv.people().get_uid(), i.getLongExtra("current_uid", 0));
        assertEquals(TestEnv.people().get_name(), i.getStringExtra("my_name"));
    }

    @Test
    public void post_a_topic_with_a_picture_and_it_shows_in_its_group() throws Exception {
        MainActivity main = main("13800000003");
        Bundle b = new Bundle();
        // Group 100 is the group whose three lists are checked after posting.
        b.putInt("gid", 100);
        GroupTopicActivity group = Robolectric.buildActivity(GroupTopicActivity.class, new Intent(main, GroupTopicActivity.class).putExtras(b)).setup().get();
        group.viewPager.setCurrentItem(1);
        click(group.findViewById(R.id.bt_post));
        // The new topic screen must inherit gid 100 from the group's bundle.
        NewTopicActivity post = next(group, NewTopicActivity.class);
        assertEquals(100, post.gid);

        click(post.findViewById(R.id.iv_add_pic));
        // peek leaves the pick request queued so receiveResult below can match it.
        Intent pick = shadowOf(post).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File jpg = new File(post.getCacheDir(), "picked.jpg");
        // Four arbitrary bytes; the test later downloads the uploaded picture and compares these
        // same bytes.
        Files.write(jpg.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        // After one picked picture the pictures row holds two children.
        assertEquals(2, post.pics.getChildCount());

        // Title and content are both needed; nothing is sent without them.
        click(post.findViewById(R.id.bt_publish));
        assertEquals("请填写标题和内容", ShadowToast.getTextOfLatestToast());
        ((EditText) post.findViewById(R.id.et_title)).setText("新到一批芍药");
        ((EditText) post.findViewById(R.id.et_content)).setText("欢迎来看货");
        click(post.findViewById(R.id.bt_publish));
        // Publishing runs asynchronously; the activity finishing marks the end of the round trip,
        // and only then is the success toast checked.
        TestEnv.await(post::isFinishing);
        assertEquals("发表成功", ShadowToast.getTextOfLatestToast());

        // Back on the group, a pull on each list brings in the topic, or essence topic 1's second comment.
        api(TopicApi.class).new_comment(TestEnv.people().get_token(), 1, 100, "芍药也到了", 2).execute();
        View[] lists = {group.newUpdate.getView(), group.newTopic.getView(), group.goodTopic.getView()};
        for (int i = 0; i < 3; i++) {
            View list = lists[i];
            // The first two lists (newest updates, newest topics) must gain the posted title; the
            // essence list must gain the essence topic's title followed by its comment count 2,
            // which shown() joins as title|2|.
            String added = i < 2 ? "新到一批芍药" : "大家备了多少货?|2|";
            // Checking absence first proves each list had not picked the change up on its own, so
            // the later match comes from the pull.
            assertFalse(shown(list).contains(added));
            drag(list, 100, 500);
            TestEnv.await(() -> shown(list).contains(added));
        }
        // Offset 0 with one item fetches the newest topic of group 100, to reach its picture URL.
        bean.TopicBrief top = api(TopicApi.class)
                .get_topic_brief_list(100, "newtopic", 0, 1).execute().body().topics.get(0);
        assertEquals("新到一批芍药", top.title);
        // Matching the downloaded bytes proves the picked file was uploaded unchanged.
        try (InputStream in = new URL(top.pic.get(0)).openStream()) {
            assertArrayEquals(new byte[]{1, 2, 3, 4}, in.readAllBytes());
        }
    }

    @Test
    public void the_city_dispatch_boards_list_need_and_supply_of_my_city() throws Exception {
        MainActivity main = main("13800000003");
        // Three topics: a need in gid 102 from 上海, a need in gid 102 from another city, and a
        // supply in gid 109 from 上海. The need board must list only the first, the supply board
        // only the third.
        apiTopic(102, "求购红玫瑰", "上海");
        apiTopic(102, "昆明求购百合", "昆明");
        apiTopic(109, "供应白百合", "上海");
        click(cocGroup(main, R.id.rl_group_2));
        CityDispatchActivity dispatch = next(main, CityDispatchActivity.class);
        TestEnv.settle();
        // Both boards are read after settle; passing the text as assertTrue's message prints the
        // whole board on failure.
        String need = shown(dispatch.need.getView()), supply = shown(dispatch.supply.getView());
        assertTrue(need, need.contains("求购红玫瑰"));
        assertFalse(need.contains("昆明求购百合") || need.contains("供应白百合"));
        assertTrue(supply, supply.contains("供应白百合"));
        assertFalse(supply.contains("求购红玫瑰"));

        ((ViewPager) dispatch.findViewById(R.id.viewpager)).setCurrentItem(1);
        click(dispatch.findViewById(R.id.bt_post));
        assertEquals(CityDispatchActivity.SUPPLY_GID, next(dispatch, NewTopicActivity.class).gid);
    }

    @Test
    public void city_friends_list_my_citys_topics_and_users_and_a_post_goes_to_my_city() {
        MainActivity main = main("13800000002");
        click(cocGroup(main, R.id.rl_group_5));
        CityGroupActivity city = next(main, CityGroupActivity.class);
        click(city.findViewById(R.id.bt_post));
        NewTopicActivity post = next(city, NewTopicActivity.class);
        ((EditText) post.findViewById(R.id.et_title)).setText("昆明花友周末聚会");
        ((EditText) post.findViewById(R.id.et_content)).setText("斗南见");
        click(post.findViewById(R.id.bt_publish));
        TestEnv.await(post::isFinishing);

        // A fresh CityGroupActivity loads its lists after the post; the first one was built before
        // the topic existed.
        city = Robolectric.buildActivity(CityGroupActivity.class).setup().get();
        TestEnv.settle();
        // The topic list must hold the new post but not a topic from another city, and the user
        // list must hold only users of the poster's city.
        String topics = shown(city.cityGroup.getView()), users = shown(city.cityUser.getView());
        assertTrue(topics, topics.contains("昆明花友周末聚会"));
        assertFalse(topics.contains("上海有一起拼单的吗"));
        assertTrue(users, users.contains("花集客服"));
        assertFalse(users.contains("玫瑰花店") || users.contains("花艺小编"));
    }

    @Test
    public void a_city_topic_opens_with_comments_and_messages_its_author() throws Exception {
        // 13800000002 logs in only to post the topic; the test then switches to 13800000003.
        main("13800000002");
        apiTopic(103, "周二拼单还有位置", "上海");
        TestEnv.login("13800000003");
        // The user switch completes asynchronously, so the board is built only after the new
        // user's profile reports its city.
        TestEnv.await(() -> "上海".equals(TestEnv.people().get_city()));
        CityGroupActivity city = Robolectric.buildActivity(CityGroupActivity.class).setup().get();
        TestEnv.settle();
        // Called for its looper idle, so the list rows exist before bt_look is looked up.
        shown(city.cityGroup.getView());
        click(city.cityGroup.getView().findViewById(R.id.bt_look));
        CityTopicActivity topic = next(city, CityTopicActivity.class);
        // adapter.topic is set once the topic detail arrives; before that the recycler has no
        // detail text to search.
        TestEnv.await(() -> topic.adapter.topic != null);
        assertTrue(shown(topic.findViewById(R.id.recycler)).contains("周二拼单还有位置的详情"));

        ((EditText) topic.findViewById(R.id.et_sendmessage)).setText("我也想拼");
        click(topic.findViewById(R.id.btn_send));
        // The comment field is cleared after a sent comment, which marks the end of the send.
        TestEnv.await(() -> topic.comment.getText().length() == 0);
        assertTrue(shown(topic.findViewById(R.id.recycler)).contains("我也想拼"));

        click(topic.findViewById(R.id.bt_message));
        // The topic's author, 13800000002, is uid 2 with the name 花艺小编, and bt_message opens a
        // chat with that author.
        assertChat(topic, 2, "花艺小编");
    }

    @Test
    public void a_users_home_page_and_messaging_them_stores_the_text() {
        // No login yet: the first home page is opened logged out to check the login gate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle b = new Bundle();
        b.putInt("uid", 2);
        b.putBoolean("from_rong", false);
        // The same intent is reused below to open the page again once logged in.
        Intent open = new Intent(main, HomePageActivity.class).putExtras(b);
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class, open).setup().get();
        TestEnv.await(() -> home.people != null);
        // Logged out, the message button asks for a login first.
        click(home.findViewById(R.id.bt_send));
        // The LoginActivity start is recorded on main's shadow, not on the home page's.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // main() builds a second MainActivity and logs in; the home page is then rebuilt from the
        // same intent.
        main("13800000003");
        HomePageActivity page = Robolectric.buildActivity(HomePageActivity.class, open).setup().get();
        TestEnv.await(() -> page.people != null);
        String text = shown(page.getWindow().getDecorView());
        assertTrue(text, text.contains("花艺小编") && text.contains("每天带来斗南花市新消息") && text.contains("昆明"));
        click(page.findViewById(R.id.bt_send));
        // Sending from the home page finishes it as it opens the chat.
        assertTrue(page.isFinishing());
        // peek keeps the intent queued, so assertChat can still consume it while the same intent
        // builds the chat screen.
        Intent chat = shadowOf(page).peekNextStartedActivity();
        assertChat(page, 2, "花艺小编");

        PeerMessageActivity peer = Robolectric.buildActivity(PeerMessageActivity.class, chat).setup().get();
        // The input bar is reached by position: the third child of the content root's first child,
        // holding the EditText at index 0 and the send button at index 1.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) peer.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
        ((EditText) bar.getChildAt(0)).setText("你好,有卡罗拉吗");
        click(bar.getChildAt(1));

        // A second chat screen built from the same intent must reload the sent text, proving it
        // was stored rather than held by the first instance.
        PeerMessageActivity reopened = Robolectric.buildActivity(PeerMessageActivity.class, chat).setup().get();
        ListView history = (ListView) ((ViewGroup) ((ViewGroup) reopened.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(1, history.getAdapter().getCount());
        // History rows read sender name, colon, text; 玫瑰花店 is the name of 13800000003, the user
        // logged in here.
        assertEquals("玫瑰花店: 你好,有卡罗拉吗", history.getAdapter().getItem(0));
        // The conversation store gains an entry whose cid is the peer's uid, named after the peer,
        // with the last message as its detail.
        Conversation conv = ConversationDB.getInstance().getConversations().get(0);
        assertEquals(2, conv.cid);
        assertEquals("花艺小编", conv.getName());
        assertEquals("你好,有卡罗拉吗", conv.getDetail());
    }

    @Test
    public void customer_service_chat_from_the_me_tab_an_order_list_and_the_order_detail() throws Exception {
        MainActivity main = main("13800000003");
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_me);
        TestEnv.settle();
        click(main.me.getView().findViewById(R.id.rl_custom));
        // The customer-service row opens a popup, taken as the latest popup recorded on the
        // application's shadow.
        android.widget.PopupWindow pop = shadowOf(main.getApplication()).getLatestPopupWindow();
        click(pop.getContentView().findViewById(R.id.item_popupwindows_online));
        // The chat starts asynchronously, so the test polls until an intent is queued.
        TestEnv.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertChat(main, 1, "花集客服");

        // An order waiting for payment, made as the app's settle screen makes one.
        String token = TestEnv.people().get_token();
        ShopCartApi carts = api(ShopCartApi.class);
        carts.add(token, 101, 1).execute();
        ShopCart cart = carts.get(token).execute().body();
        OrderApi orders = api(OrderApi.class);
        ShipMent ship = orders.get_ship_ment_price("昆明", "上海", 100, 1, 0).execute().body();
        int orderid = orders.buy(token, "张三", "13800000003", "南京路1号", "上海", 0, "[" + cart.flowers.get(0).cartid + "]",
                4500, ship.price, null, "ali", ship.service_charge, 0, 0, 1, 0).execute().body().id;
        // A positive id shows the server accepted the order.
        assertTrue(orderid > 0);

        // order_status 1 selects the list of unpaid orders, where the new order sits.
        Intent list = new Intent(main, OrderStatusListActivity.class).putExtra("order_status", 1);
        OrderStatusListActivity paying = Robolectric.buildActivity(OrderStatusListActivity.class, list).setup().get();
        TestEnv.settle();
        // Called for its idle and layout pass, so the row's bt_3 exists before it is clicked.
        shown(paying.findViewById(R.id.main_content));
        click(paying.findViewById(R.id.bt_3));
        TestEnv.await(() -> shadowOf(paying).peekNextStartedActivity() != null);
        // From the order screens the service peer is still uid 1, but under a different name than
        // from the Me tab.
        assertChat(paying, 1, "示例商城客服");

        Intent detail = new Intent(main, OrderDetailActivity.class).putExtra("orderid", orderid);
        OrderDetailActivity order = Robolectric.buildActivity(OrderDetailActivity.class, detail).setup().get();
        TextView service = order.findViewById(R.id.bt_pay);
        // Once the unpaid order loads, bt_pay reads 申请客服; the test waits for that text and then
        // requires the button to be visible.
        TestEnv.await(() -> "申请客服".equals(service.getText().toString()));
        assertEquals(View.VISIBLE, service.getVisibility());
        click(service);
        TestEnv.await(() -> shadowOf(order).peekNextStartedActivity() != null);
        assertChat(order, 1, "示例商城客服");
    }

    @Test
    public void the_chat_list_shows_unread_counts_and_the_community_tab_badge_their_total() {
        MainActivity main = main("13800000003");
        // One message to each of peer 1 and peer 2 creates a conversation for each, with last
        // texts 在吗1 and 在吗2.
        for (long peer : new long[]{1, 2}) {
            Intent i = new Intent(main, PeerMessageActivity.class).putExtra("peer_uid", peer)
                    .putExtra("peer_name", peer == 1 ? "花集客服" : "花艺小编").putExtra("current_uid", 3L).putExtra("my_name", "玫瑰花店");
            PeerMessageActivity chat = Robolectric.buildActivity(PeerMessageActivity.class, i).setup().get();
            ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2);
            ((EditText) bar.getChildAt(0)).setText("在吗" + peer);
            bar.getChildAt(1).performClick();
        }
        // Replies that came in while away: the IM SDK counts them into the conversation rows.
        for (Conversation c : ConversationDB.getInstance().getConversations())
            ConversationDB.getInstance().setUnread(c.rowid, (int) c.cid + 1);
        TipRadioButton badge = main.findViewById(R.id.rb_coc);
        // After a fresh login the badge must settle at 2 + 3 = 5.
        TestEnv.login("13800000003");
        TestEnv.await(() -> badge.getMessageNumber() == 5);

        View list = cocGroup(main, R.id.rong_content);
        String text = shown(list);
        // Each row joins name, last text and unread count, so peer 2 shows 3 and peer 1 shows 2;
        // the order of rows is not checked here.
        assertTrue(text, text.contains("花艺小编|在吗2|3|") && text.contains("花集客服|在吗1|2|"));
        // Rows sit two levels under rong_content; the first row is peer 2, as the assertChat below
        // confirms.
        ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) list).getChildAt(0)).getChildAt(0);
        View first = rows.getChildAt(0);
        click(first);
        // Opening a row hides its unread count, and the badge falls from 5 to 2, which is peer 1's
        // remaining count.
        assertEquals(View.GONE, first.findViewById(R.id.unReadCount).getVisibility());
        assertEquals(2, badge.getMessageNumber());
        assertChat(main, 2, "花艺小编");

        // After logout the badge must drop to 0 even though peer 1 still has unread messages.
        TestEnv.people().login_out(null);
        TestEnv.await(() -> badge.getMessageNumber() == 0);
    }
}
