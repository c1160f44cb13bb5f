// Stand-in for Tencent XG push's XGPushManager (com.tencent.android.tpush): keeps account and tags, no push service.
package com.tencent.android.tpush;

import android.content.Context;

import java.util.HashSet;

public class XGPushManager {
    static String account;
    static HashSet<String> tags = new HashSet<String>();

    /**
     * Reports success at once with null data, where the real XG SDK first registers with its push
     * server.
     */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        account = null;
        callback.onSuccess(null, 0);
    }

    public static void registerPush(Context context, String acc, XGIOperateCallback callback) {
        account = acc;
        callback.onSuccess(null, 0);
    }

    public static void setTag(Context context, String tag) {
        tags.add(tag);
    }

    public static void deleteTag(Context context, String tag) {
        tags.remove(tag);
    }
}
