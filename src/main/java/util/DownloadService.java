package util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads a newer APK in the background and hands it to the installer. The file is shared
 * through the FileProvider "<package>.fileprovider" from API 24 on.
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    /** size is the APK's length in bytes, or -1 when unknown. */
    public static void startService(Context ctx, String url, int size) {
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("size", size);
        ctx.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File apk = new File(getCacheDir(), "update.apk");
        try {
            InputStream in = new URL(intent.getStringExtra("url")).openStream();
            FileOutputStream out = new FileOutputStream(apk);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.close();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // A download cut short is not offered for installing.
        int size = intent.getIntExtra("size", -1);
        if (size > 0 && apk.length() != size) return;

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            // The installer reads the file straight from the app's cache.
            apk.setReadable(true, false);
            uri = Uri.fromFile(apk);
        }
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(install);
    }
}
