/*
 * End-to-end tests of the topic screens: the news tab, group lists, topic and comment pages, topic
 * messages and a user's own topics. Each runs against a fresh stub server with a main screen
 * already built. Actions by other users go straight to the server through as() and a token, and
 * the app's screens then show them. The list helpers assume a wrapping adapter with one header
 * before the data rows and one further non-data item, and they poll the main looper until the
 * network callbacks have filled the rows.
 */
package flower.flower;

import static flower.flower.TestEnv.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import adapter.GroupTopicAdapter;
import custview.MarqueeTextView;
import custview.PagerSlidingTabStrip;
import custview.rfview.AnimRFRecyclerView;
import httpapi.RongApi;
import httpapi.TopicApi;

@RunWith(RobolectricTestRunner.class)
public class TopicsTest {
    /**
     * Built anew in setUp for every test; tests that open other screens still read started
     * activities from it or from the screen that launched them.
     */
    MainActivity main;

    @Before public void setUp() {
        TestEnv.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }
    @After public void tearDown() { TestEnv.stop(); }

    /**
     * A fragment's view may itself be the RecyclerView or may hold one under R.id.recycler.
     */
    static RecyclerView rv(View root) { return root instanceof RecyclerView ? (RecyclerView) root : root.findViewById(R.id.recycler); }
    static RecyclerView rv(Activity a) { return a.findViewById(R.id.recycler); }
    /**
     * Subtracts the wrapper's header and the one further non-data item, so an adapter count of 4
     * means 2 data rows.
     */
    static int rows(RecyclerView rv) { return rv.getAdapter().getItemCount() - 2; }

    /** Lays the list out tall enough to hold every row and gives row pos (the wrapper's header is 0). */
    static View row(RecyclerView rv, int pos) {
        // At 30000 px tall every row is laid out and bound, so findViewHolderForAdapterPosition
        // does not return null for rows below the fold.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 30000);
        // Adds one for the header: row(list, 0) reads adapter position 1.
        return rv.findViewHolderForAdapterPosition(pos + 1).itemView;
    }

    /**
     * Extras come as key and Integer pairs. An odd count or a non-Integer value throws. For
     * example open(TopicActivity.class, "gid", 100, "tid", 1) puts gid=100 and tid=1.
     */
    static <T extends Activity> T open(Class<T> c, Object... extras) {
        Intent i = new Intent();
        for (int k = 0; k < extras.length; k += 2) i.putExtra((String) extras[k], (Integer) extras[k + 1]);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** Another user's action, set up straight on the server (as that user's own app would send it). */
    static String as(String phone, String path) {
        // Appends the token with & when the path already has a query and with ? when it does not.
        // Each call logs in again through token(), which is one more server request.
        return TestEnv.admin(path + (path.contains("?") ? "&" : "?") + "token=" + token(phone));
    }

    static void send(Activity a, String content) {
        ((EditText) a.findViewById(R.id.et_sendmessage)).setText(content);
        // Goes through TestEnv.click, which first idles the clock 600 ms so the 500 ms double-tap
        // guard does not drop the send.
        click(a.findViewById(R.id.btn_send));
    }

    @Test
    public void news_tab_shows_the_notice_the_groups_and_the_advisories_and_opens_an_article_group() {
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_market);
        TestEnv.settle();
        View tab = main.market.getView();
        RecyclerView list = rv(tab);
        // The marquee row shows only once the notice has loaded, so the test waits for it together
        // with the two advisory rows.
        TestEnv.await(() -> rows(list) == 2 && tab.findViewById(R.id.ll_marquee).getVisibility() == View.VISIBLE);
        assertEquals("斗南花市春节期间正常发货", ((MarqueeTextView) tab.findViewById(R.id.tv_marquee)).getMargueeString());
        assertEquals("斗南花市春节安排", text(row(list, 0), R.id.tv_title));
        assertEquals("花艺小编", text(row(list, 0), R.id.tv_name));
        // The second advisory opens the article page with topic id 4, read from the page's brief.
        row(list, 1).performClick();
        ArticleTopicActivity article = next(main, ArticleTopicActivity.class);
        assertEquals(4, article.brief.tid);

        GridView grid = tab.findViewById(R.id.gridView);
        assertEquals(5, grid.getCount());
        assertEquals("斗南资讯", text(grid.getAdapter().getView(1, null, grid), R.id.tv_title));
        // Position 1 in the group grid is the news group, whose title is checked just above.
        grid.performItemClick(null, 1, 1);
        GroupArticleActivity group = next(main, GroupArticleActivity.class);
        TestEnv.await(() -> rows(rv(group)) == 1);
        assertEquals("斗南资讯", text(group, R.id.tv_title));
        View r = row(rv(group), 0);
        assertEquals("斗南花市春节安排", text(r, R.id.tv_title));
        assertEquals("花艺小编", text(r, R.id.tv_author));
        r.performClick();
        // The single article in that group is topic 5, a different topic from the one the news tab
        // opened.
        assertEquals(5, next(group, ArticleTopicActivity.class).brief.tid);
        // a pull on the list brings in an article posted since
        as("13800000002", "/v1/topic/new.json?gid=" + group.gid + "&anon=0&title=" + enc("初四开市") + "&content=c");
        // A downward drag from y 100 to y 500 is a pull-to-refresh. The new article then comes
        // first, at row 0.
        drag(rv(group), 100, 500);
        TestEnv.await(() -> rows(rv(group)) == 2);
        assertEquals("初四开市", text(row(rv(group), 0), R.id.tv_title));
    }

    @Test
    public void a_group_has_latest_new_and_essence_tabs() {
        TestEnv.login("13800000002");
        // A comment by another user on topic 1 moves it to the top of the latest-activity tab.
        as("13800000003", "/v1/topic/comment/new.json?tid=1&gid=100&content=up");
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_coc);
        TestEnv.settle();
        main.coc.getView().findViewById(R.id.rl_group_1).performClick();
        GroupTopicActivity g = next(main, GroupTopicActivity.class);
        RecyclerView latest = rv(g.newUpdate.getView()), fresh = rv(g.newTopic.getView());
        TestEnv.await(() -> rows(latest) == 2 && rows(fresh) == 2);
        assertEquals("今年情人节玫瑰行情怎么样", text(row(latest, 0), R.id.tv_title));
        assertEquals("花材保鲜小技巧", text(row(fresh, 0), R.id.tv_title));
        ((ViewGroup) ((PagerSlidingTabStrip) g.findViewById(R.id.pagerStrip)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(2, ((ViewPager) g.findViewById(R.id.viewpager)).getCurrentItem());
        TestEnv.settle();
        RecyclerView good = rv(g.goodTopic.getView());
        TestEnv.await(() -> rows(good) == 1);
        assertEquals("今年情人节玫瑰行情怎么样", text(row(good, 0), R.id.tv_title));
        // Topic 1 now shows two comments: the one posted above and, going by the later tests,
        // comment 11 that was already there.
        assertEquals("2", text(row(good, 0), R.id.tv_comments));
    }

    @Test
    public void a_topic_from_a_list_shows_its_comments_and_takes_a_new_one() {
        TestEnv.login("13800000002");
        GroupTopicActivity g = open(GroupTopicActivity.class, "gid", 100);
        RecyclerView fresh = rv(g.newTopic.getView());
        TestEnv.await(() -> rows(fresh) == 2);
        // a tap on the avatar of a topic without an author opens nothing
        ((GroupTopicAdapter) ReflectionHelpers.getField(g.newTopic, "adapter")).getTopicList().topics.get(0).author = null;
        row(fresh, 0).findViewById(R.id.iv_head).performClick();
        // Nothing was started, so the null-author case is skipped and does not crash.
        assertNull(org.robolectric.Shadows.shadowOf(main).getNextStartedActivity());
        row(fresh, 1).performClick();
        TopicActivity t = next(main, TopicActivity.class);
        TestEnv.await(() -> rows(rv(t)) == 2);
        assertEquals("今年情人节玫瑰行情怎么样", text(row(rv(t), 0), R.id.tv_title));
        assertEquals("预计比去年贵两成。", text(row(rv(t), 1), R.id.tv_content));
        send(t, "我也想知道");
        TestEnv.await(() -> rows(rv(t)) == 3);
        assertEquals("我也想知道", text(row(rv(t), 2), R.id.tv_content));
        // A freshly opened page shows three rows, so the comment was stored on the server and not
        // only added to the local list.
        TopicActivity again = open(TopicActivity.class, "gid", 100, "tid", 1);
        TestEnv.await(() -> rows(rv(again)) == 3);
    }

    @Test
    public void a_topic_or_article_opened_by_gid_and_tid_alone_takes_a_comment() {
        TestEnv.login("13800000001");
        // Opened from ids alone with no brief passed in; the cid extra does not change the two
        // rows loaded.
        TopicActivity t = open(TopicActivity.class, "gid", 100, "tid", 2, "cid", 12);
        TestEnv.await(() -> rows(rv(t)) == 2);
        send(t, "好方法");
        TestEnv.await(() -> rows(rv(t)) == 3);
        ArticleTopicActivity a = open(ArticleTopicActivity.class, "gid", 104, "tid", 4);
        TestEnv.await(() -> rows(rv(a)) == 1);
        send(a, "涨得真快");
        TestEnv.await(() -> rows(rv(a)) == 2);
        ArticleTopicActivity again = open(ArticleTopicActivity.class, "gid", 104, "tid", 4);
        TestEnv.await(() -> rows(rv(again)) == 2);
        // the topic's author is told of each comment
        assertTrue(as("13800000002", "/v1/topicmessage/unread/num.json").contains("\"unread_count\":2"));
        // a comment sent while the topic is still loading (the server busy) is taken as well
        synchronized (ReflectionHelpers.getField(TestEnv.server, "db")) {
            send(open(ArticleTopicActivity.class, "gid", 104, "tid", 4), "还会涨吗");
        }
        TestEnv.await(() -> as("13800000001", "/v1/topic/comment/list.json?tid=4&gid=104&start=0&count=10").contains("还会涨吗"));
    }

    @Test
    public void a_member_removed_from_a_topics_discussion_is_no_longer_in_it() throws Exception {
        String editor = token("13800000002"), shop = token("13800000003");
        RongApi rong = api(RongApi.class);
        // The editor creates discussion d2 for gid 100 and tid 2 and adds user 3. User 3 then
        // passes the membership check until removed.
        ok(rong.create_discussion(editor, 100, 2, "d2"));
        ok(rong.add_member_discussion(editor, "3", "d2"));
        ok(rong.check_member_discussion(shop, "d2"));
        ok(rong.remove_member_discussion(editor, 3));
        // After removal the check call still returns a body, but that body is not ok.
        assertFalse(rong.check_member_discussion(shop, "d2").execute().body().isOk());
    }

    @Test
    public void a_deleted_topic_message_is_gone_from_the_list() throws Exception {
        // A comment on topic 3 sends a topic message to the shop user, whose first message id is
        // read back and deleted.
        as("13800000002", "/v1/topic/comment/new.json?tid=3&gid=103&content=hi");
        String shop = token("13800000003");
        int id = json("/v1/topicmessage/comment/list.json?token=" + shop).getAsJsonArray("comments").get(0).getAsJsonObject().get("id").getAsInt();
        ok(api(TopicApi.class).delete_topicmessage(shop, id));
        // The message list reports a total of 0 after the delete, not just a missing first entry.
        assertEquals(0, json("/v1/topicmessage/comment/list.json?token=" + shop).get("total").getAsInt());
    }

    @Test
    public void a_comments_replies_and_replying_to_the_comment_or_to_one_user() {
        TestEnv.login("13800000001");
        // The rid extra opens the comment page for reply 21 of comment 11.
        TopicCommentActivity c = open(TopicCommentActivity.class, "gid", 100, "tid", 1, "cid", 11, "rid", 21);
        RecyclerView list = c.findViewById(R.id.recycler);
        TestEnv.await(() -> rows(list) == 2);
        assertEquals("预计比去年贵两成。", text(row(list, 0), R.id.tv_content));
        // Reply rows read as name:text when answering the comment itself.
        assertTrue(text(row(list, 1), R.id.tv_reply).startsWith("玫瑰花店:那得早点备货了"));
        EditText input = c.findViewById(R.id.emoji_titile_input);
        input.setText("同意");
        click(c.findViewById(R.id.emoji_title_send));
        TestEnv.await(() -> rows(list) == 3);
        assertTrue(text(row(list, 2), R.id.tv_reply).startsWith("花集客服:同意"));

        // Tapping a reply makes its writer the target, shown in reply_tv, which is looked up from
        // the window's decor view.
        row(list, 1).performClick();
        assertEquals("回复玫瑰花店:", text(c.getWindow().getDecorView(), R.id.reply_tv));
        input.setText("早备早安心");
        click(c.findViewById(R.id.emoji_title_send));
        TestEnv.await(() -> rows(list) == 4);
        // A reply to one user reads as writer回复target:text.
        assertTrue(text(row(list, 3), R.id.tv_reply).startsWith("花集客服回复玫瑰花店:早备早安心"));
        // Opened without rid, the comment page still loads all four replies from the server.
        TopicCommentActivity again = open(TopicCommentActivity.class, "gid", 100, "tid", 1, "cid", 11);
        RecyclerView l2 = again.findViewById(R.id.recycler);
        TestEnv.await(() -> rows(l2) == 4);
        assertTrue(text(row(l2, 3), R.id.tv_reply).startsWith("花集客服回复玫瑰花店:早备早安心"));
    }

    @Test
    public void topic_messages_to_me_show_who_wrote_and_one_is_marked_read() {
        // One comment on the shop's topic 3 and one reply to its comment 12 give the shop user two
        // unread messages.
        as("13800000002", "/v1/topic/comment/new.json?tid=3&gid=103&content=" + enc("我也在上海") + "");
        as("13800000001", "/v1/topic/reply/new.json?cid=12&tid=2&gid=100&content=" + enc("客气") + "");
        RadioGroup tabs = main.findViewById(R.id.rg_tab);
        tabs.check(R.id.rb_coc);
        TestEnv.settle();
        TestEnv.login("13800000003");
        // Switching to another tab and back makes the coc tab fetch the counter again now that the
        // user is logged in.
        tabs.check(R.id.rb_order);
        tabs.check(R.id.rb_coc);
        // The message icon keeps its count in a field named num, read by reflection.
        TestEnv.await(() -> (int) ReflectionHelpers.getField(main.coc.getView().findViewById(R.id.iv_topic_msg), "num") == 2);
        main.coc.getView().findViewById(R.id.iv_topic_msg).performClick();
        TopicMessageActivity m = next(main, TopicMessageActivity.class);
        RecyclerView comments = (RecyclerView) m.comment.getView();
        TestEnv.await(() -> rows(comments) == 1);
        View r = row(comments, 0);
        assertEquals("花艺小编", text(r, R.id.tv_name1));
        // An unread message is drawn black; after it has been opened the list redraws it dark
        // gray.
        assertEquals(Color.BLACK, ((TextView) r.findViewById(R.id.tv_content)).getCurrentTextColor());
        r.performClick();
        TopicActivity t = next(m, TopicActivity.class);
        assertEquals(3, t.brief.tid);
        TestEnv.await(() -> ((TextView) row(comments, 0).findViewById(R.id.tv_content)).getCurrentTextColor() == Color.DKGRAY);

        ((RadioGroup) m.findViewById(R.id.tab_menu)).check(R.id.rb_reply);
        TestEnv.settle();
        RecyclerView replies = (RecyclerView) m.reply.getView();
        TestEnv.await(() -> rows(replies) == 1);
        assertEquals("花集客服", text(row(replies, 0), R.id.tv_name1));
        row(replies, 0).performClick();
        TopicCommentActivity c = next(m, TopicCommentActivity.class);
        TestEnv.await(() -> rows(c.findViewById(R.id.recycler)) == 2);
        // Opening both the comment and the reply marks both read, so the unread count drops to 0.
        assertTrue(as("13800000003", "/v1/topicmessage/unread/num.json").contains("\"unread_count\":0"));
        tabs.check(R.id.rb_order);
        tabs.check(R.id.rb_coc);
        TestEnv.await(() -> (int) ReflectionHelpers.getField(main.coc.getView().findViewById(R.id.iv_topic_msg), "num") == 0);

        // Ten more of each type make eleven messages each, one more than the ten rows of the first
        // page.
        for (int i = 0; i < 10; i++) {
            as("13800000002", "/v1/topic/comment/new.json?tid=3&gid=103&content=" + enc("再问" + i));
            as("13800000001", "/v1/topic/reply/new.json?cid=12&tid=2&gid=100&content=" + enc("再答" + i));
        }
        TopicMessageActivity more = open(TopicMessageActivity.class);
        RecyclerView all = (RecyclerView) more.comment.getView();
        TestEnv.await(() -> rows(all) == 10);
        ((AnimRFRecyclerView.LoadDataListener) ReflectionHelpers.getField(all, "listener")).onLoadMore();
        TestEnv.await(() -> rows(all) == 11);
        ((RadioGroup) more.findViewById(R.id.tab_menu)).check(R.id.rb_reply);
        TestEnv.settle();
        RecyclerView allReplies = (RecyclerView) more.reply.getView();
        TestEnv.await(() -> rows(allReplies) == 10);
        ((AnimRFRecyclerView.LoadDataListener) ReflectionHelpers.getField(allReplies, "listener")).onLoadMore();
        TestEnv.await(() -> rows(allReplies) == 11);
    }

    @Test
    public void my_topics_replies_comments_and_collections() {
        // The shop user collects article 5 before logging in, so the collection tab has one entry.
        as("13800000003", "/v1/user/collect/topic.json?tid=5");
        TestEnv.login("13800000003");
        OwnerTopicActivity o = open(OwnerTopicActivity.class);
        RecyclerView topics = (RecyclerView) o.topic.getView();
        TestEnv.await(() -> rows(topics) == 2);
        assertEquals("上海有一起拼单的吗", text(row(topics, 0), R.id.tv_title));
        assertEquals("玫瑰花店", text(row(topics, 0), R.id.tv_name1));
        RadioGroup tabs = o.findViewById(R.id.tab_menu);

        tabs.check(R.id.rb_reply);
        TestEnv.settle();
        RecyclerView replies = (RecyclerView) o.reply.getView();
        TestEnv.await(() -> rows(replies) == 1);
        assertEquals("那得早点备货了", text(row(replies, 0), R.id.tv_content));
        row(replies, 0).performClick();
        // A reply row opens the comment page for the comment it answers, comment 11.
        assertEquals(11, next(o, TopicCommentActivity.class).getIntent().getIntExtra("cid", 0));

        tabs.check(R.id.rb_comment);
        TestEnv.settle();
        RecyclerView comments = (RecyclerView) o.comment.getView();
        TestEnv.await(() -> rows(comments) == 1);
        assertEquals("学到了,谢谢!", text(row(comments, 0), R.id.tv_content));
        row(comments, 0).performClick();
        TopicActivity t = next(o, TopicActivity.class);
        TestEnv.await(() -> rows(rv(t)) == 2);

        tabs.check(R.id.rb_collect);
        TestEnv.settle();
        RecyclerView collects = (RecyclerView) o.collect.getView();
        TestEnv.await(() -> rows(collects) == 1);
        View r = row(collects, 0);
        assertEquals("斗南花市春节安排", text(r, R.id.tv_title));
        assertEquals("花艺小编", text(r, R.id.tv_name1));
        r.performClick();
        // The collected entry opens the article page for topic 5.
        assertEquals(5, next(o, ArticleTopicActivity.class).brief.tid);
    }

    @Test
    public void about_opens_from_the_options_and_goes_back() {
        OptionsActivity o = open(OptionsActivity.class);
        o.findViewById(R.id.ll_about).performClick();
        AboutActivity a = next(o, AboutActivity.class);
        a.findViewById(R.id.iv_back).performClick();
        assertTrue(a.isFinishing());
    }
}
