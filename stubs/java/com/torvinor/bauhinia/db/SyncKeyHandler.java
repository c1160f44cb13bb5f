// Stand-in for the IM SDK's SyncKeyHandler (com.torvinor.bauhinia.db): sync keys in the named SharedPreferences.
package com.torvinor.bauhinia.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class SyncKeyHandler {
    private static final String GROUP_PREFIX = "group_sync_key_";
    private final SharedPreferences preferences;
    private long syncKey;
    private HashMap<Long, Long> groupSyncKeys = new HashMap<Long, Long>();

    public SyncKeyHandler(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void load() {
        syncKey = preferences.getLong("sync_key", 0);
        groupSyncKeys.clear();
        for (Map.Entry<String, ?> e : preferences.getAll().entrySet()) {
            if (e.getKey().startsWith(GROUP_PREFIX) && e.getValue() instanceof Long) {
                groupSyncKeys.put(Long.parseLong(e.getKey().substring(GROUP_PREFIX.length())), (Long) e.getValue());
            }
        }
    }

    public long getSyncKey() { return syncKey; }

    public HashMap<Long, Long> getSuperGroupSyncKeys() { return groupSyncKeys; }
}
