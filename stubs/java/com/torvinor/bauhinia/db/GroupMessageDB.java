// Stand-in for the IM SDK's GroupMessageDB (com.torvinor.bauhinia.db): holds the shared database, null when logged out.
package com.torvinor.bauhinia.db;

import android.database.sqlite.SQLiteDatabase;

public class GroupMessageDB {
    private static final GroupMessageDB instance = new GroupMessageDB();

    public static GroupMessageDB getInstance() { return instance; }

    SQLiteDatabase db;

    public void setDb(SQLiteDatabase db) { this.db = db; }
}
