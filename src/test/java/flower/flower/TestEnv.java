package flower.flower;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import app.FlowerApp;
import people.People;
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
}
