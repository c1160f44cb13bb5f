package flower.flower;

import static org.junit.Assert.*;

import com.torvinor.bauhinia.db.PeerMessageHandler;
import com.torvinor.im.IMService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import app.AppConfig;
import app.FlowerApp;
import bean.CommonGroup;
import fragment.IMMessageCount;

@RunWith(RobolectricTestRunner.class)
public class ImTest {
    @Before public void setUp() { TestEnv.start(); }
    @After public void tearDown() { TestEnv.stop(); }

    /** The stand-ins keep their state in package-private fields. */
    static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) { throw new RuntimeException(e); }
    }

    @Test
    public void the_app_start_sets_up_im_and_the_screens_move_it_to_the_background_and_back() {
        assertSame(RuntimeEnvironment.getApplication(), FlowerApp.getInstance());
        IMService im = IMService.getInstance();
        assertEquals("im.app.example", field(im, "host"));
        assertSame(PeerMessageHandler.getInstance(), field(im, "peerMessageHandler"));
        assertEquals("行业交流", CommonGroup.get_group_info(100).name);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        assertEquals(false, field(im, "foreground"));
        main.start().resume();
        assertEquals(true, field(im, "foreground"));
    }

    @Test
    public void login_starts_im_with_the_server_im_token_and_logout_stops_it() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IMService im = IMService.getInstance();
        im.stop();
        TestEnv.login("13800000002");
        TestEnv.await(() -> (Boolean) field(im, "started"));
        String token = (String) field(im, "token");
        AppConfig config = AppConfig.getAppConfig(main);
        assertEquals(token, config.get("user.imtoken"));
        assertTrue(TestEnv.admin("/im/access_token.json?token=" + TestEnv.people().get_token()).contains(token));
        assertTrue(new File(main.getDir("db", 0), "gobelieve_2.db").exists());
        assertEquals(true, field(IMMessageCount.getInstance(), "started"));

        TestEnv.people().login_out(null);
        TestEnv.await(() -> !(Boolean) field(im, "started"));
        assertFalse(TestEnv.people().isLogin());
        assertNull(config.get("user.imtoken"));
        assertEquals(false, field(IMMessageCount.getInstance(), "started"));
        assertEquals(0, main.rb_coc.getMessageNumber());
    }
}
