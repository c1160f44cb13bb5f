// Stand-in for the IM SDK's SyncKeyHandler (com.torvinor.bauhinia.db): the sync key in the named SharedPreferences; no super groups.
package com.torvinor.bauhinia.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SyncKeyHandler {
    private final SharedPreferences preferences;
    private long syncKey;

    public SyncKeyHandler(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void load() { syncKey = preferences.getLong("sync_key", 0); }

    public long getSyncKey() { return syncKey; }

    public HashMap<Long, Long> getSuperGroupSyncKeys() { return new HashMap<Long, Long>(); }
}
