/*
 * One shared instance holds the current SQLiteDatabase, which setDb swaps, and every method checks
 * it for null first. addConversation creates or renames rows and setUnread sets their unread
 * column. getConversations and getUnreadCount read the rows back, and the list query joins
 * peer_message for its order and preview text.
 */
package galvitor;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Reads and writes the conversation table of MessageDatabaseHelper. While the db is null (logged
 * out) reads are empty and writes do nothing.
 */
public class ConversationDB {
    private static final ConversationDB instance = new ConversationDB();

    public static ConversationDB getInstance() {
        return instance;
    }

    /**
     * Replaced as a whole by setDb; null stands for no account.
     */
    private SQLiteDatabase db;

    public void setDb(SQLiteDatabase db) {
        this.db = db;
    }

    // Newest first; the detail is the peer's last message.
    public ArrayList<Conversation> getConversations() {
        ArrayList<Conversation> list = new ArrayList<Conversation>();
        if (db == null) return list;
        // last is the peer's newest message id. A conversation with no messages gets NULL there,
        // which SQLite sorts lowest, so it falls to the end under DESC, with such rows ordered by
        // newest row id. The preview column skips messages whose secret flag is set.
        Cursor cursor = db.rawQuery("SELECT c.id, c.cid, c.type, c.name, c.unread, (SELECT m.content FROM peer_message m WHERE m.peer = c.cid AND m.secret = 0 ORDER BY m.id DESC LIMIT 1), (SELECT MAX(m.id) FROM peer_message m WHERE m.peer = c.cid) AS last FROM conversation c ORDER BY last DESC, c.id DESC", null);
        while (cursor.moveToNext()) {
            Conversation conv = new Conversation();
            conv.rowid = cursor.getLong(0);
            conv.cid = cursor.getLong(1);
            conv.type = cursor.getInt(2);
            conv.name = cursor.getString(3);
            conv.unreadCount = cursor.getInt(4);
            // detail stays null when the peer has no message with secret set to 0.
            conv.detail = cursor.getString(5);
            list.add(conv);
        }
        cursor.close();
        return list;
    }

    // Adds the peer's row, or renames the existing one.
    public void addConversation(long cid, int type, String name) {
        if (db == null) return;
        ContentValues values = new ContentValues();
        values.put("name", name);
        String[] args = new String[]{String.valueOf(cid), String.valueOf(type)};
        // update returns the number of rows changed; zero means there is no row for this cid and
        // type yet, so one is inserted with the same name. Calling it again for the same peer
        // renames the row instead of adding a duplicate.
        if (db.update("conversation", values, "cid=? AND type=?", args) == 0) {
            values.put("cid", cid);
            values.put("type", type);
            db.insert("conversation", null, values);
        }
    }

    public void setUnread(long rowid, int unread) {
        if (db == null) return;
        ContentValues values = new ContentValues();
        values.put("unread", unread);
        db.update("conversation", values, "id=?", new String[]{String.valueOf(rowid)});
    }

    public int getUnreadCount() {
        if (db == null) return 0;
        Cursor cursor = db.rawQuery("SELECT SUM(unread) FROM conversation", null);
        // SUM over an empty table yields NULL, which getInt reads as 0, so no conversations count
        // as 0 unread.
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }
}
