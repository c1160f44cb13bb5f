package flower.flower;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.Arrays;

import custview.PagerSlidingTabStrip;
import custview.TipImageView;
import custview.rfview.AnimRFRecyclerView;
import custview.widget.AreasWheel;
import custview.widget.LocationSelectorDialogBuilder;
import util.General;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Before public void setUp() {
        TestEnv.start();
    }
    @After public void tearDown() { TestEnv.stop(); }

    static JsonObject api(String path) { return JsonParser.parseString(TestEnv.admin(path)).getAsJsonObject(); }

    static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { throw new RuntimeException(e); } }

    static String token(String phone) {
        return api("/v1/user/login.json?account=" + phone + "&password=" + General.toMd5Ex("123456".getBytes())).get("token").getAsString();
    }

    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text);
                if (r != null) return r;
            }
        return null;
    }

    /** Turns the wheels of an AreasWheel as a user would. */
    static void pick(AreasWheel w, String province, String city) {
        NumberPicker p = (NumberPicker) w.getChildAt(0), c = (NumberPicker) w.getChildAt(1);
        int i = Arrays.asList(p.getDisplayedValues()).indexOf(province);
        p.setValue(i);
        shadowOf(p).getOnValueChangeListener().onValueChange(p, 0, i);
        c.setValue(Arrays.asList(c.getDisplayedValues()).indexOf(city));
    }

    static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void a_screen_with_tabs_and_pages_opens() {
        Bundle b = new Bundle();
        b.putInt("gid", 100);
        GroupTopicActivity g = Robolectric.buildActivity(GroupTopicActivity.class,
                new android.content.Intent().putExtras(b)).setup().get();
        TestEnv.settle();
        ViewPager pager = g.findViewById(R.id.viewpager);
        ViewGroup strip = (ViewGroup) ((PagerSlidingTabStrip) g.findViewById(R.id.pagerStrip)).getChildAt(0);
        assertEquals(pager.getAdapter().getCount(), strip.getChildCount());
        strip.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void a_list_refreshes_and_loads_more() {
        String t = token("13800000002");
        for (int i = 0; i < 13; i++) api("/v1/topic/new.json?token=" + t + "&gid=104&anon=0&title=p" + i + "&content=c");
        Bundle b = new Bundle();
        b.putInt("gid", 104);
        GroupArticleActivity a = Robolectric.buildActivity(GroupArticleActivity.class,
                new android.content.Intent().putExtras(b)).setup().get();
        TestEnv.await(() -> a.topicList != null);
        assertEquals(10, a.topicList.topics.size());
        AnimRFRecyclerView list = a.recyclerView;
        assertEquals(12, list.getAdapter().getItemCount());
        idleFor(50);
        TextView state = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(1);
        drag(list, 100, 500);
        assertEquals("正在刷新", state.getText().toString());
        idleFor(3000);
        assertEquals("下拉刷新", state.getText().toString());
        list.smoothScrollToPosition(11);
        idleFor(3000);
        TestEnv.await(() -> a.topicList.topics.size() == 14);
        assertEquals(16, list.getAdapter().getItemCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void a_badge_shows_its_count() {
        JsonObject topic = api("/v1/topic/new.json?token=" + token("13800000002") + "&gid=100&anon=0&title=t&content=c");
        api("/v1/topic/comment/new.json?token=" + token("13800000003") + "&tid=" + topic.get("id").getAsInt() + "&content=" + enc("好"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.login("13800000002");
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_coc);
        TestEnv.settle();
        TipImageView tip = main.findViewById(R.id.iv_topic_msg);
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
        LocationSelectorDialogBuilder d = (LocationSelectorDialogBuilder) ShadowDialog.getLatestDialog();
        pick(d.getAreasWheel(), "云南", "昆明");
        find(d.getWindow().getDecorView(), "确定").performClick();
        assertFalse(d.isShowing());
        assertEquals("云南 昆明", ((TextView) a.findViewById(R.id.tv_area)).getText().toString());
        ((EditText) a.findViewById(R.id.et_account)).setText("李四");
        ((EditText) a.findViewById(R.id.et_address)).setText("斗南花市1号");
        ((EditText) a.findViewById(R.id.et_phone)).setText("13900000000");
        idleFor(600);
        a.findViewById(R.id.tv_make).performClick();
        TestEnv.await(a::isFinishing);
        assertEquals(AddressActivity.RESULT_ADD_ADDRESS_CODE, shadowOf(a).getResultCode());
        JsonArray l = api("/v1/user/address/list.json?token=" + TestEnv.people().get_token()).getAsJsonArray("addresses");
        JsonObject saved = l.get(l.size() - 1).getAsJsonObject();
        assertEquals("昆明", saved.get("city").getAsString());
        assertEquals("云南 昆明", saved.get("area").getAsString());
    }
}
