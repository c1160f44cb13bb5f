package flower.flower;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.FlowerApp;
import bean.Base;
import custview.widget.AreasWheel;
import http.FlowerRestClient;
import people.People;
import retrofit2.Call;
import stubserver.StubServer;
import util.General;

/** Shared test set-up: a fresh stub server per test, reached as the JVM's HTTP proxy. */
public class TestEnv {
    public static StubServer server;

    public static StubServer start() {
        stop();
        // Statics outlive Robolectric's per-test application and clock: the last test's main
        // screen, its stored settings (AppConfig keeps the first context) and the double-tap
        // guard's last time.
        MainActivity.mainActivity = null;
        try {
            java.lang.reflect.Field config = app.AppConfig.class.getDeclaredField("appConfig");
            config.setAccessible(true);
            config.set(null, null);
            java.lang.reflect.Field last = util.ClickFilter.class.getDeclaredField("last_time");
            last.setAccessible(true);
            last.setLong(null, -500);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    public static void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** Calls one of the stub server's admin routes (as a run or test would), through the proxy. */
    public static String admin(String pathAndQuery) {
        try (java.io.InputStream in = new java.net.URL("http://api.app.example" + pathAndQuery).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the main looper, where the app's network callbacks arrive, until cond holds. */
    public static void await(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Lets pending requests finish and their callbacks run. */
    public static void settle() {
        long end = System.currentTimeMillis() + 400;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static People people() {
        return FlowerApp.getInstance().getPeople();
    }

    /** Logs a seed user in (all seed users have the password 123456) through People.login. */
    public static void login(String phone) {
        people().login(phone, "phone", General.toMd5Ex("123456".getBytes()), null);
        await(() -> people().isLogin() && people().get_uid() != 0);
    }

    // ---- shared by the job tests

    /** A server route called straight (as another user's app would send it); its reply. */
    public static JsonObject json(String pathAndQuery) {
        return JsonParser.parseString(admin(pathAndQuery)).getAsJsonObject();
    }

    public static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    /** A seed user's token, for set-up done as that user. */
    public static String token(String phone) {
        return json("/v1/user/login.json?account=" + phone + "&password=" + General.toMd5Ex("123456".getBytes())).get("token").getAsString();
    }

    public static <T> T api(Class<T> c) { return FlowerRestClient.create_retrofit().create(c); }

    /** Runs one of the app's calls and checks the server said ok. */
    public static <T extends Base> T ok(Call<T> call) throws Exception {
        T b = call.execute().body();
        assertTrue(b == null ? "no body" : b.getDesc(), b != null && b.isOk());
        return b;
    }

    /** Taps after a pause, so the app's 500 ms double-tap guard (ClickFilter) lets it through. */
    public static void click(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        v.performClick();
    }

    /** Starts the activity that from started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null || !c.getName().equals(i.getComponent().getClassName())) throw new AssertionError(c + " not started: " + i);
        return Robolectric.buildActivity(c, i).setup().get();
    }

    public static void toast(String s) { await(() -> s.equals(ShadowToast.getTextOfLatestToast())); }

    public static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    public static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    public static void text(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    /** The first TextView under v whose text contains s. */
    public static TextView find(View v, String s) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    /** A finger's slow drag down (toY > fromY) or up across v. */
    public static void drag(View v, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 4; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /** Turns the area picker's wheels as a user would. */
    public static void pick(AreasWheel w, String province, String city) {
        NumberPicker p = (NumberPicker) w.getChildAt(0), c = (NumberPicker) w.getChildAt(1);
        int i = Arrays.asList(p.getDisplayedValues()).indexOf(province);
        p.setValue(i);
        shadowOf(p).getOnValueChangeListener().onValueChange(p, 0, i);
        c.setValue(Arrays.asList(c.getDisplayedValues()).indexOf(city));
    }
}
