// Stand-in for the IM SDK's PeerMessageDB (com.torvinor.bauhinia.db): peer_message rows with secret 0.
package com.torvinor.bauhinia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

public class PeerMessageDB {
    private static final PeerMessageDB instance = new PeerMessageDB();

    public static PeerMessageDB getInstance() { return instance; }

    SQLiteDatabase db;

    public void setDb(SQLiteDatabase db) { this.db = db; }

    public void insertMessage(long peer, long sender, long receiver, String content) {
        if (db == null) return;
        ContentValues values = new ContentValues();
        values.put("peer", peer);
        values.put("sender", sender);
        values.put("receiver", receiver);
        values.put("timestamp", System.currentTimeMillis() / 1000);
        values.put("flags", 0);
        values.put("content", content);
        values.put("uuid", UUID.randomUUID().toString());
        db.insert("peer_message", null, values);
    }

    // Columns sender, content of the peer's messages, oldest first; null while logged out.
    public Cursor queryMessages(long peer) {
        if (db == null) return null;
        return db.query("peer_message", new String[]{"sender", "content"}, "peer=? AND secret=0",
                new String[]{String.valueOf(peer)}, null, null, "id");
    }
}
