/*
 * Robolectric tests that drive three screens: a group topic list that pulls to refresh and loads a
 * second page, a tab badge that draws its unread count, and an area picker dialog whose choice
 * flows into an address form and on to a saved address. Each test first creates its data through
 * TestEnv helpers such as token and json, then builds the activity and waits for asynchronous
 * results with idleFor or TestEnv.await. Every test runs between TestEnv.start and TestEnv.stop.
 */
package flower.flower;

import static flower.flower.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import custview.TipImageView;
import custview.rfview.AnimRFRecyclerView;
import custview.widget.LocationSelectorDialogBuilder;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Before public void setUp() { TestEnv.start(); }
    @After public void tearDown() { TestEnv.stop(); }

    /**
     * Runs the main-looper tasks that fall due within the next ms of virtual time, without any
     * real waiting.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test
    public void a_list_refreshes_and_loads_more() {
        String t = token("13800000002");
        // Thirteen topics are more than one page, so the list has something left to load.
        for (int i = 0; i < 13; i++) json("/v1/topic/new.json?token=" + t + "&gid=104&anon=0&title=p" + i + "&content=c");
        GroupArticleActivity a = Robolectric.buildActivity(GroupArticleActivity.class,
                new android.content.Intent().putExtra("gid", 104)).setup().get();
        TestEnv.await(() -> a.topicList != null);
        assertEquals(10, a.topicList.topics.size());
        AnimRFRecyclerView list = a.recyclerView;
        // The ten topics plus two extra rows give 12; after loading more, 14 topics plus the same
        // two rows give 16.
        assertEquals(12, list.getAdapter().getItemCount());
        idleFor(50);
        // Child 0 is read as the refresh header and its second child as the status label checked
        // below.
        TextView state = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        drag(list, 100, 500);
        assertEquals("正在刷新", state.getText().toString());
        // Three virtual seconds let the refresh finish, so the label returns to its idle text.
        idleFor(3000);
        assertEquals("下拉刷新", state.getText().toString());
        // Position 11 is the last of the 12 rows, so reaching it starts the load of the next page.
        list.smoothScrollToPosition(11);
        idleFor(3000);
        TestEnv.await(() -> a.topicList.topics.size() == 14);
        assertEquals(16, list.getAdapter().getItemCount());
    }

    /**
     * Legacy graphics mode lets the shadow canvas record drawn text for the check below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void a_badge_shows_its_count() {
        JsonObject topic = json("/v1/topic/new.json?token=" + token("13800000002") + "&gid=100&anon=0&title=t&content=c");
        // A second user comments on the first user's topic, which leaves the author one unread
        // comment.
        json("/v1/topic/comment/new.json?token=" + token("13800000003") + "&tid=" + topic.get("id").getAsInt() + "&content=" + enc("好"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.login("13800000002");
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_coc);
        TestEnv.settle();
        TipImageView tip = main.findViewById(R.id.iv_topic_msg);
        // The count is only drawn, not kept as view text, so each poll draws the badge onto a
        // fresh canvas and expects exactly one text draw, "1".
        TestEnv.await(() -> {
            Canvas c = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
            tip.draw(c);
            return shadowOf(c).getTextHistoryCount() == 1 && "1".equals(shadowOf(c).getDrawnTextEvent(0).text);
        });
    }

    @Test
    public void the_area_picker_hands_a_choice_back_to_the_address_screen() {
        TestEnv.login("13800000002");
        AddressActivity a = Robolectric.buildActivity(AddressActivity.class).setup().get();
        a.findViewById(R.id.ll_select_area).performClick();
        // The builder is itself the shown dialog, so the latest dialog can be cast to it.
        LocationSelectorDialogBuilder d = (LocationSelectorDialogBuilder) ShadowDialog.getLatestDialog();
        pick(d.getAreasWheel(), "云南", "昆明");
        find(d.getWindow().getDecorView(), "确定").performClick();
        assertFalse(d.isShowing());
        // The area label joins province and city with one space.
        assertEquals("云南 昆明", text(a, R.id.tv_area));
        text(a, R.id.et_account, "李四");
        text(a, R.id.et_address, "斗南花市1号");
        text(a, R.id.et_phone, "13900000000");
        click(a.findViewById(R.id.tv_make));
        TestEnv.await(a::isFinishing);
        assertEquals(AddressActivity.RESULT_ADD_ADDRESS_CODE, shadowOf(a).getResultCode());
        JsonArray l = json("/v1/user/address/list.json?token=" + TestEnv.people().get_token()).getAsJsonArray("addresses");
        // The last address in the list is taken to be the one just saved.
        JsonObject saved = l.get(l.size() - 1).getAsJsonObject();
        assertEquals("昆明", saved.get("city").getAsString());
        assertEquals("云南 昆明", saved.get("area").getAsString());
    }
}
