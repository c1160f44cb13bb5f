/*
 * Opens record.db at schema version 1 and creates its table on first use; onUpgrade runs only when
 * that version number is raised, and then it does nothing.
 */
package flower.flower;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SearchActivity's search history: table records(id, name).
 */
public class RecordSQLiteOpenHelper extends SQLiteOpenHelper {
    public RecordSQLiteOpenHelper(Context context) {
        super(context, "record.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With autoincrement, ids of deleted rows are never handed out again; name holds up to 200
        // characters of text.
        db.execSQL("create table records(id integer primary key autoincrement,name varchar(200))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
