package stubserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stub server, then the app under Robolectric (its
 * Application and launcher activity from the manifest) with the JVM's HTTP proxy pointed at the
 * server, and prints what the first screen shows. Given a phone and a password, it first stores them
 * as the account of an earlier login, so the app logs in by itself.
 */
public class Start {
    public static void main(String[] args) {
        // A system property, as the app runs in Robolectric's own class loader.
        if (args.length >= 2) System.setProperty("start.account", args[0] + " " + args[1]);
        StubServer server = StubServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(App.class);
        for (Failure f : result.getFailures()) System.out.println(f.getTrace());
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void start() throws Exception {
            if (System.getProperty("start.account") != null) {
                String[] account = System.getProperty("start.account").split(" ");
                app.AppConfig config = app.AppConfig.getAppConfig(RuntimeEnvironment.getApplication());
                config.set("user.account", account[0]);
                config.set("user.account_type", "phone");
                config.set("user.password", util.General.toMd5Ex(account[1].getBytes()));
            }
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            System.out.println("== " + launcher.getName() + " ==");
            print(activity.getWindow().getDecorView());
            people.People people = app.FlowerApp.getInstance().getPeople();
            System.out.println(people.isLogin() ? "logged in: " + people.get_name() : "not logged in");
        }

        static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.length() > 0) System.out.println(text);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
            }
        }
    }
}
