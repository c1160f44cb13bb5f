/*
 * Robolectric tests for app-wide helpers: a server reply of code 106 forcing a logout, HTML
 * rendering inside article topics, search history that keeps each word once, and avatar upload.
 * Each test runs between TestEnv.start and TestEnv.stop, drives one activity and checks the
 * outcome through views, toasts, AppConfig and direct API calls.
 */
package flower.flower;

import static flower.flower.TestEnv.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import app.AppConfig;
import httpapi.PeopleApi;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Before public void setUp() { TestEnv.start(); }
    @After public void tearDown() { TestEnv.stop(); }

    /**
     * Measures and lays out at an exact 1080×1920 so a RecyclerView binds its rows; without a
     * layout pass there are no child views for find to search.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    @Test
    public void a_106_reply_logs_the_user_out() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.login("13800000003");
        AppConfig config = AppConfig.getAppConfig(main);
        // A non-empty stored password shows the login saved credentials before the token is
        // revoked.
        assertFalse(config.get("user.password").isEmpty());

        // The server forgets the token (as when it expires elsewhere); the app's next call gets 106.
        ok(api(PeopleApi.class).loginOut(TestEnv.people().get_token(), "13800000003", "phone"));
        // Any authenticated call now gets 106; request_carts serves as that call.
        TestEnv.people().request_carts();
        TestEnv.await(() -> !TestEnv.people().isLogin());
        assertEquals("未登录", ShadowToast.getTextOfLatestToast());
        // After the forced logout the password is an empty string, while the token is removed
        // entirely and reads null.
        assertEquals("", config.get("user.password"));
        assertNull(config.get("user.token"));
    }

    @Test
    public void an_article_shows_its_html_as_text_views() {
        Bundle b = new Bundle();
        // gid 104 with tid 4 selects the article whose HTML holds one bold span.
        b.putInt("gid", 104);
        b.putInt("tid", 4);
        ArticleTopicActivity a = Robolectric.buildActivity(ArticleTopicActivity.class, new Intent().putExtras(b)).setup().get();
        TestEnv.await(() -> a.adapter.topic != null);
        View list = a.findViewById(R.id.recycler);
        layout(list);
        // find must locate the sentence as plain text, meaning the markup was parsed into spans
        // rather than shown as tags.
        TextView tv = find(list, "卡罗拉A级今日45元一扎。");
        assertNotNull(tv);
        assertFalse(tv.getText().toString().contains("<"));
        Spanned s = (Spanned) tv.getText();
        StyleSpan[] bold = s.getSpans(0, s.length(), StyleSpan.class);
        // Exactly one StyleSpan, bold, covering only 45元.
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("45元", s.subSequence(s.getSpanStart(bold[0]), s.getSpanEnd(bold[0])).toString());
    }

    @Test
    public void a_search_is_kept_in_the_history_once_newest_first() {
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // The third search repeats the first word.
        for (String word : new String[]{"玫瑰", "百合", "玫瑰"}) {
            text(s, R.id.et_search, word);
            s.findViewById(R.id.iv_search).performClick();
            TestEnv.settle();
        }
        // A new SearchActivity reloads history from storage, so the check also covers persistence.
        ListView history = Robolectric.buildActivity(SearchActivity.class).setup().get().findViewById(R.id.listView);
        // The repeat adds no row and does not move the old one: 百合, searched second, sits above
        // 玫瑰, searched first. Column 1 of each cursor row is the search text.
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("百合", ((Cursor) history.getAdapter().getItem(0)).getString(1));
        assertEquals("玫瑰", ((Cursor) history.getAdapter().getItem(1)).getString(1));
    }

    @Test
    public void a_picked_avatar_is_uploaded_and_its_url_serves_the_bytes() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.login("13800000003");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The avatar row starts a picker for result; getNext removes that request from the queue.
        p.findViewById(R.id.ll_avatar).performClick();
        Intent pick = shadowOf(p).getNextStartedActivityForResult().intent;
        // The bytes are arbitrary; only the round trip is compared.
        byte[] bytes = "\u0089PNG fake picture".getBytes("UTF-8");
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The content resolver serves these bytes when the activity reads the picked URI.
        shadowOf(p.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // Waits for any toast mentioning 头像, then requires the success text; String.valueOf keeps
        // the check from failing on a null text before any toast exists.
        TestEnv.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("头像"));
        assertEquals("更新头像成功", ShadowToast.getTextOfLatestToast());
        String url = TestEnv.people().get_avatar();
        assertTrue(url, url.startsWith("http://flower.oss.app.example/im/image/") && url.endsWith(".jpg"));
        // The server profile must report the same avatar URL the app stored locally.
        assertEquals(url, ok(api(PeopleApi.class).query(TestEnv.people().get_token(), 0)).avatar);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
