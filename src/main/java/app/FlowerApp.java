/*
 * Application subclass whose onCreate sets up Fresco, crash reporting, the IM service (host, API
 * address, upload hook, device ID, connectivity receiver, message handlers, file cache) and the
 * built-in group table, then resolves the IM host names in the background. Lifecycle callbacks
 * count started activities and switch the IM service to background when the count reaches zero,
 * and back to foreground when an activity starts again. Uploads requested by the IM layer go
 * through postFile, which sends single files to ImageOss. Static helpers launch activities and
 * send the user to login, treating MainActivity.mainActivity as the top activity.
 */
package app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import bean.CommonGroup;

import com.torvinor.bauhinia.api.IMHttpAPI;
import com.torvinor.bauhinia.db.CustomerMessageHandler;
import com.torvinor.bauhinia.db.GroupMessageHandler;
import com.torvinor.bauhinia.db.PeerMessageHandler;
import com.torvinor.bauhinia.tools.FileCache;
import com.torvinor.im.IMService;
import com.easemob.easeui.widget.emoticon.EmoticonManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.bugly.crashreport.CrashReport;

import flower.flower.LoginActivity;
import flower.flower.MainActivity;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import people.People;

import util.ImageOss;

public class FlowerApp extends Application {
    /**
     * Set in onCreate to the running application object; getInstance only creates one itself if it
     * is called before that.
     */
    private static FlowerApp instance = null;

    /**
     * Login state for the process, reached through getInstance().getPeople().
     */
    private People people = new People();

    /**
     * Each upload wraps its one path in a one-element list, picks the storage category named by
     * the ImageOss constant (image, video or audio) and reports entry 0 of the success list back
     * to the IM callback.
     */
    IMHttpAPI.PostFile postFile = new IMHttpAPI.PostFile() {
        @Override
        public void postImage(final String image, final IMHttpAPI.PostFile_CallBack callBack) {
            ArrayList<String> array = new ArrayList<String>();
            array.add(image);
            ImageOss.putImage(array, ImageOss.OSS_IM_IMAGE, new ImageOss.Put_CallBack() {
                @Override
                public void onSuccess(ArrayList<String> array) {
                    // Only one path was submitted, so the first entry is taken as its result.
                    callBack.onSuccess(array.get(0));
                }

                @Override
                public void onFail() {
                    callBack.onFail();
                }
            });
        }

        @Override
        public void postVideo(String path, IMHttpAPI.PostFile_CallBack callBack) {
            ArrayList<String> array = new ArrayList<String>();
            array.add(path);
            ImageOss.putImage(array, ImageOss.OSS_IM_VIDEO, new ImageOss.Put_CallBack() {
                @Override
                public void onSuccess(ArrayList<String> array) {
                    callBack.onSuccess(array.get(0));
                }

                @Override
                public void onFail() {
                    callBack.onFail();
                }
            });
        }

        @Override
        public void postAudios(String path, IMHttpAPI.PostFile_CallBack callBack) {
            ArrayList<String> array = new ArrayList<String>();
            array.add(path);
            ImageOss.putImage(array, ImageOss.OSS_IM_AUDIOS, new ImageOss.Put_CallBack() {
                @Override
                public void onSuccess(ArrayList<String> array) {
                    callBack.onSuccess(array.get(0));
                }

                @Override
                public void onFail() {
                    callBack.onFail();
                }
            });
        }
    };

    /**
     * Walks the running processes to find the one whose pid matches this process; returns null if
     * none matches.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    public static FlowerApp getInstance() {
        if (instance == null) {
            instance = new FlowerApp();
        }
        return instance;
    }

    public People getPeople()
    {
        return people ;
    }

    /**
     * Filled by init_app_info from the package manager; they keep "" and 0 if the lookup fails.
     */
    public static String versionname = "";
    public static int versioncode;

    /**
     * Exceptions are ignored, so the fields keep their previous values.
     */
    static void init_app_info(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versioncode = pi.versionCode;
            versionname = pi.versionName;
        } catch (Exception e) {

        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Fresco.initialize(getApplicationContext());

        // Set before the services below are started, so code they run can already reach
        // getInstance().
        instance = this;

        init_app_info(this.getBaseContext());

        //init Bugly
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        // The IM service gets its host, API address, upload hook and device ID before the
        // connectivity receiver and message handlers are attached.
        IMService im = IMService.getInstance();
        im.setHost("im.app.example");

        IMHttpAPI.setAPIURL("http://imapi.app.example:6688");

        //图片存储到OSS上
        IMHttpAPI.setPostFile(postFile);

        // The device ID is this device's Settings.Secure ANDROID_ID.
        im.setDeviceID(Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID));

        IMService.getInstance().registerConnectivityChangeReceiver(this.getApplicationContext());

        FileCache.getInstance().setDir(this.getDir("cache", Context.MODE_PRIVATE));
        im.setPeerMessageHandler(PeerMessageHandler.getInstance());
        im.setGroupMessageHandler(GroupMessageHandler.getInstance());
        im.setCustomerMessageHandler(CustomerMessageHandler.getInstance());

        refreshHost();

        // 初始化表情管理类
        EmoticonManager.getInstance().init(this);

        initBackgroundCallBack();
        // Fills the static group table that CommonGroup lookups read.
        CommonGroup.init();
    }

    /**
     * Resolves both IM host names off the main thread. It retries up to ten times, one second
     * apart, until both resolve. The addresses are only logged and are not stored here.
     */
    private void refreshHost() {
        AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {

            // Returns "" when the name cannot be resolved; the retry loop treats that as a
            // failure.
            private String lookupHost(String hostName) {
                InetAddress address = null;
                try {
                    address = InetAddress.getByName(hostName);
                    Log.i("beetle", "host name:" + address.getHostName() + " " + address.getHostAddress());
                    return address.getHostAddress();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                return "";
            }

            @Override
            protected Integer doInBackground(Void... arg0) {
                // Example: if the second host fails twice and then resolves, the loop sleeps twice
                // (about 2 s) and breaks on the third pass. After ten failed passes the loop just
                // ends.
                for (int i = 0; i < 10; i++) {
                    String ip1 = lookupHost("im.app.example");
                    String ip2 = lookupHost("imapi.app.example");

                    if (TextUtils.isEmpty(ip1) || TextUtils.isEmpty(ip2)) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    }
                    break;
                }
                return 0;
            }
        };
        task.execute();
    }

    /*
     * 应用处于后台
     */

    int appCount = 0;  //App打开的Activity的个数
    /**
     * Set true when the started-activity count drops to zero, and false again when an activity
     * starts.
     */
    boolean isRunInBackground = false;  //是否在后台运行
    /**
     * Counts started minus stopped activities. During an in-app switch the new activity's onStart
     * comes before the old one's onStop, so the count reaches zero only when the app leaves the
     * foreground.
     */
    private void initBackgroundCallBack() {

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Incremented before the check, so the count is already correct when the app
                // returns from the background.
                appCount++;
                if (isRunInBackground)
                    back2App(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                appCount--;
                // Example: opening B from A takes the count 1→2→1, so leaveApp is not called.
                // Pressing Home takes it 1→0, and leaveApp runs.
                if (appCount == 0)
                    leaveApp(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }


    private void back2App(Activity activity) {
        isRunInBackground = false;
        IMService.getInstance().enterForeground();
    }


    private void leaveApp(Activity activity) {
        isRunInBackground = true;
        IMService.getInstance().enterBackground();
    }

    //bundle是Bundle类型，可取null则直接传null 比如FlowerApp.startActivity(this, MallActivity.class, null);
    public static void startActivity(Activity this_activity, Class<?> cls, Bundle bundle) {
        // A null caller is ignored, for example when getTopAcivity finds no main activity.
        if (this_activity == null)
            return;

        Intent i = new Intent();
        i.setClass(this_activity, cls);
        if (bundle != null)
            i.putExtras(bundle);
        this_activity.startActivity(i);
    }

    //bundle可直接传null，第四个参数为request code
    public static void startActivityResult(Activity this_activity, Class<?> cls, Bundle bundle, int requestCode) {
        // this_activity must not be null here, because there is no check before it is used.
        Intent i = new Intent();
        i.setClass(this_activity, cls);
        if (bundle != null)
            i.putExtras(bundle);
        this_activity.startActivityForResult(i, requestCode);
    }

    //获得最上层的activity
    public static Activity getTopAcivity() {
        // The top activity is taken to be MainActivity.mainActivity. When that is null, an error
        // is logged and null is returned.
        Activity mainActivity = MainActivity.mainActivity;
        if (mainActivity == null) {
            Log.e("error mainactivity", "error");
        }

        return MainActivity.mainActivity;
    }


    //关闭某个activity
    public static void finishActivity(Activity closeActivity) {
        closeActivity.finish();
    }

    // 没有登陆时候自动登陆
    // 返回值true 说明需要退出去登陆  ,否则就是已经登陆上了
    public boolean auto_login()
    {
        // Example: for a logged-out user, startLogin opens LoginActivity from the main activity,
        // and true tells the caller to stop what it was doing.
        if(getPeople().isLogin() == false)
        {
            startLogin();
            return true;
        }

        return false;
    }

    public void startLogin() {
        // If there is no main activity, startActivity returns without opening anything.
        startActivity(getTopAcivity(), LoginActivity.class, null);
    }

    public static void logined_out() {
        // Nothing happens when there is no main activity. Otherwise the logout and the toast run
        // on its UI thread, because a Toast must be shown from a looper thread.
        if (MainActivity.mainActivity != null) {
            MainActivity.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getInstance().getPeople().logined_out();
                    Toast toast = Toast.makeText(MainActivity.mainActivity.getBaseContext(), "未登录", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }

    }
}
