/*
 * Robolectric checks of app start-up against a fresh stub server that TestEnv starts and stops
 * around each test. The first test launches from the manifest and walks the five tabs. The second
 * logs in from stored settings across rebuilt screens. The third logs in by phone and password,
 * then tries again with the server stopped. The fourth waits for a version entry to start the
 * download service.
 */
package flower.flower;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.AppConfig;
import util.DownloadService;
import util.General;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before public void setUp() { TestEnv.start(); }
    @After public void tearDown() { TestEnv.stop(); }

    @Test
    public void starts_to_five_tabs_from_the_manifest() throws Exception {
        // Resolves the launcher intent the package manager builds from the manifest, so the test
        // covers the declared entry point and not just the class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("flower.flower");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The activity publishes itself in a static; TestEnv.start clears it before each test, so
        // any instance seen here comes from this setup.
        assertSame(main, MainActivity.mainActivity);
        RadioGroup tabs = main.findViewById(R.id.rg_tab);
        assertEquals(5, tabs.getChildCount());
        // Each tab is checked in turn, and after the looper settles the fragment held in
        // main.current must be showing.
        for (int id : new int[]{R.id.rb_market, R.id.rb_coc, R.id.rb_cart, R.id.rb_me, R.id.rb_order}) {
            tabs.check(id);
            TestEnv.settle();
            assertTrue(main.current.isVisible());
        }
        // TestEnv.start also clears the AppConfig singleton, so no stored account carries over and
        // the app stays logged out.
        assertFalse(TestEnv.people().isLogin());
    }

    @Test
    public void a_stored_account_logs_in_by_itself_and_the_me_tab_shows_the_user() {
        AppConfig config = AppConfig.getAppConfig(RuntimeEnvironment.getApplication());
        // Account, type and hashed password are stored before the activity exists, so its setup
        // finds them and logs in without any input.
        config.set("user.account", "13800000003");
        config.set("user.account_type", "phone");
        config.set("user.password", General.toMd5Ex("123456".getBytes()));
        ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = opened.get();
        ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_me);
        // The login reply arrives on the main looper, so the test spins it until the user id
        // becomes 3.
        TestEnv.await(() -> TestEnv.people().get_uid() == 3);
        TestEnv.settle();
        assertEquals("玫瑰花店", ((TextView) main.me.getView().findViewById(R.id.tv_title)).getText().toString());
        // Four rounds of destroying the screen and building a new one; login state and the me
        // tab's title must survive each round without logging in again.
        for (int i = 0; i < 4; i++) {
            opened.pause().stop().destroy();
            opened = Robolectric.buildActivity(MainActivity.class).setup();
            main = opened.get();
            ((RadioGroup) main.findViewById(R.id.rg_tab)).check(R.id.rb_me);
            TestEnv.settle();
            assertTrue(TestEnv.people().isLogin());
            assertEquals("玫瑰花店", ((TextView) main.me.getView().findViewById(R.id.tv_title)).getText().toString());
        }
    }

    @Test
    public void login_with_phone_and_password_and_a_wrong_one_shows_the_server_message() {
        // The login screen is opened on top of an already started main screen.
        Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText("13800000002");
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        login.findViewById(R.id.bt_login).performClick();
        // A wrong password leaves the user logged out and shows a toast with the server's text,
        // which must be non-empty.
        TestEnv.await(() -> ShadowToast.getLatestToast() != null);
        assertFalse(TestEnv.people().isLogin());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.bt_login).performClick();
        // A successful login finishes the login screen, so the test waits for isFinishing instead
        // of a toast.
        TestEnv.await(() -> login.isFinishing());
        assertTrue(TestEnv.people().isLogin());
        // With the stub server stopped the request cannot be answered, so the callback must take
        // the fail path. The one-element array lets the anonymous class set a flag that the lambda
        // then reads.
        TestEnv.stop();
        boolean[] failed = {false};
        TestEnv.people().login("13800000002", "phone", General.toMd5Ex("123456".getBytes()), new people.People.Login_Callback() {
            public void onLoginSuccess(bean.Login l) { }
            public void onLoginFail(bean.Login l) { failed[0] = true; }
        });
        TestEnv.await(() -> failed[0]);
    }

    @Test
    public void a_newer_version_on_the_server_starts_the_download() {
        // The version entry is placed on the stub server before the activity is built, so the
        // check made during setup sees it.
        TestEnv.admin("/admin/version.json?version_code=1909032154&downloadurl=http://api.app.example/flower.apk&file_size=3");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // peek only looks at the queued service intent and leaves it in place; the get on the next
        // line then takes it off the queue.
        TestEnv.await(() -> shadowOf(main.getApplication()).peekNextStartedService() != null);
        Intent service = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
    }
}
