package galvitor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Holds one SQLiteOpenHelper for the whole process. Calling open again with another name closes
 * the previous helper before switching files.
 */
public class MessageDatabaseHelper {
    private static final String TAG = "goubuli";
    private DatabaseHelper databaseHelper;
    private static MessageDatabaseHelper instance;
    private static final Object lock = new Object();

    /**
     * Creation happens under the lock, so concurrent first calls all receive the same instance.
     */
    public static MessageDatabaseHelper getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new MessageDatabaseHelper();
            }
            return instance;
        }
    }

    /**
     * SQLiteOpenHelper compares this with the version stored in the file. Raising it calls
     * onUpgrade, which only logs here, so schema changes apply only to newly created files.
     */
    private static final int DATABASE_VERSION = 3;
    private MessageDatabaseHelper() {
    }

    public void open(Context context, String dbname) {
        if (databaseHelper != null) {
            databaseHelper.close();
        }
        databaseHelper = new DatabaseHelper(context, dbname, null, DATABASE_VERSION);
    }

    /**
     * Requires a prior open. Before open or after close, databaseHelper is null and this throws
     * NullPointerException. The first call on a new file runs onCreate.
     */
    public SQLiteDatabase getDatabase() {
        return this.databaseHelper.getWritableDatabase();
    }

    public void close() {
        if (databaseHelper != null) {
            databaseHelper.close();
            databaseHelper = null;
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "upgrade database, old version:" + oldVersion + " new version:" + newVersion);
        }

        /**
         * Runs only when the file is first created.
         */
        private void createDatabase(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE \"peer_message\" ( `id` INTEGER PRIMARY KEY AUTOINCREMENT, `peer` INTEGER NOT NULL, `secret` INTEGER DEFAULT 0, `sender` INTEGER NOT NULL, `receiver` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `content` TEXT, `uuid` TEXT );");
            db.execSQL("CREATE TABLE \"group_message\" ( `id` INTEGER PRIMARY KEY AUTOINCREMENT, `sender` INTEGER NOT NULL, `group_id` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `content` TEXT, `uuid` TEXT );");
            db.execSQL("CREATE TABLE \"customer_message\" ( `id` INTEGER PRIMARY KEY AUTOINCREMENT, `customer_id` INTEGER NOT NULL, `customer_appid` INTEGER NOT NULL, `store_id` INTEGER NOT NULL, `seller_id` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `flags` INTEGER NOT NULL, `is_support` INTEGER NOT NULL, `content` TEXT, `uuid` TEXT );");

            db.execSQL("CREATE VIRTUAL TABLE peer_message_fts USING fts4(content TEXT);");
            db.execSQL("CREATE VIRTUAL TABLE group_message_fts USING fts4(content TEXT);");
            db.execSQL("CREATE VIRTUAL TABLE customer_message_fts USING fts4(content TEXT);");

            // Lookups by peer and secret can return rows in id order from this index without a
            // separate sort.
            db.execSQL("CREATE INDEX `peer_index` ON `peer_message` (`peer`, `secret`, `id`);");
            db.execSQL("CREATE INDEX `peer_uuid_index` ON `peer_message` (`uuid`)");
            db.execSQL("CREATE INDEX `group_uuid_index` ON `group_message` (`uuid`)");
            db.execSQL("CREATE INDEX `customer_uuid_index` ON `customer_message` (`uuid`)");

            db.execSQL("CREATE TABLE IF NOT EXISTS \"conversation\" (\"id\" INTEGER PRIMARY KEY NOT NULL , \"cid\" INTEGER NOT NULL, \"type\" INTEGER NOT NULL, \"name\" VARCHAR(255), \"state\" INTEGER DEFAULT 0, \"unread\" INTEGER DEFAULT 0) ");
            // Allows at most one conversation row per cid and type pair. A duplicate insert fails
            // unless the statement has a conflict clause.
            db.execSQL("CREATE UNIQUE INDEX [cid_type_idx] On [conversation] ( [cid], [type] );");
        }
    }
}
