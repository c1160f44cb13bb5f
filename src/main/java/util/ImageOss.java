/*
 * Uploads local files to Aliyun OSS. putImage first fetches temporary STS credentials, then runs
 * upload on a new thread. upload puts each file under a random key in its kind's folder, builds
 * the object URLs, and posts either the URLs or a failure back to the main thread. Each putImage
 * call fetches fresh credentials and builds its own OSSClient.
 */
package util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import app.FlowerApp;

import bean.Base;

import http.FlowerRestClient;

import httpapi.AliApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Uploads local files to Aliyun OSS with the temporary credentials of AliApi.get_sts.
 */
public class ImageOss {
    /**
     * These values index FOLDERS, so kind must be 0, 1 or 2 or the key lookup in upload throws.
     */
    public static final int OSS_IM_IMAGE = 0;
    public static final int OSS_IM_VIDEO = 1;
    public static final int OSS_IM_AUDIOS = 2;
    // Object key folder for each kind, indexed by the constants above.
    private static final String[] FOLDERS = {"im/image/", "im/video/", "im/audio/"};

    /**
     * get_sts returns these fields; the endpoint must be a full URL, because its scheme and host
     * are used to build the returned links.
     */
    public static class StsInfo extends Base {
        public String access_key_id;
        public String access_key_secret;
        public String security_token;
        public String bucket;
        public String endpoint;
    }

    /**
     * putImage's callbacks both arrive on the main thread, whether the failure comes from the
     * request or from an upload.
     */
    public interface Put_CallBack {
        void onSuccess(ArrayList<String> array);

        void onFail();
    }

    /** Copies a picked picture into the cache, so putImage gets a plain file path. */
    public static String save_picked(Context context, Uri uri) throws IOException {
        // The file name comes from the current time and always ends in .jpg, whatever the picked
        // content is.
        File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        byte[] buf = new byte[8192];
        int n;
        // The copy runs until read returns 0 or -1.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        out.close();
        return file.getPath();
    }

    /** Uploads every path, then hands back their URLs in the same order on the main thread. */
    public static void putImage(final ArrayList<String> paths, final int kind, final Put_CallBack cb) {
        // Credentials are fetched on every call, so each batch uploads with a current token.
        FlowerRestClient.create_retrofit().create(AliApi.class).get_sts().enqueue(new Callback<StsInfo>() {
            @Override
            public void onResponse(Call<StsInfo> call, Response<StsInfo> response) {
                final StsInfo sts = response.body();
                // A missing body or a refused request fails the whole batch before any upload
                // starts.
                if (sts == null || !sts.isOk()) {
                    cb.onFail();
                    return;
                }
                // putObject blocks, so the uploads run on their own thread and not in the Retrofit
                // callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        upload(sts, paths, kind, cb);
                    }
                }).start();
            }

            @Override
            public void onFailure(Call<StsInfo> call, Throwable t) {
                cb.onFail();
            }
        });
    }

    private static void upload(StsInfo sts, ArrayList<String> paths, int kind, final Put_CallBack cb) {
        // The endpoint is parsed once; its scheme and host are reused for every URL in the batch.
        Uri endpoint = Uri.parse(sts.endpoint);
        ClientConfiguration conf = new ClientConfiguration();
        // Objects are addressed as <bucket>.<endpoint host>, as on OSS's own endpoints.
        conf.setCustomCnameExcludeList(Collections.singletonList(endpoint.getHost()));
        OSS oss = new OSSClient(FlowerApp.getInstance(), sts.endpoint,
                new OSSStsTokenCredentialProvider(sts.access_key_id, sts.access_key_secret, sts.security_token), conf);
        final ArrayList<String> urls = new ArrayList<String>();
        boolean ok = true;
        try {
            for (String path : paths) {
                int dot = path.lastIndexOf('.');
                // The extension is kept only when the last dot comes after the last slash. For
                // example, "/x/p.jpg" gives ".jpg", while "/a.b/photo" gives no extension.
                String key = FOLDERS[kind] + UUID.randomUUID() + (dot > path.lastIndexOf('/') ? path.substring(dot) : "");
                // Uploads run one at a time; the first exception ends the loop, and the URLs
                // already built are dropped in favour of onFail.
                oss.putObject(new PutObjectRequest(sts.bucket, key, path));
                urls.add(endpoint.getScheme() + "://" + sts.bucket + "." + endpoint.getHost() + "/" + key);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }
        final boolean success = ok;
        // Results are handed back on the main looper. An empty paths list reaches onSuccess with
        // an empty list.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    cb.onSuccess(urls);
                } else {
                    cb.onFail();
                }
            }
        });
    }
}
