// Stand-in for the IM SDK's CustomerMessageDB (com.torvinor.bauhinia.db): holds the shared database, null when logged out.
package com.torvinor.bauhinia.db;

import android.database.sqlite.SQLiteDatabase;

public class CustomerMessageDB {
    private static final CustomerMessageDB instance = new CustomerMessageDB();

    public static CustomerMessageDB getInstance() { return instance; }

    SQLiteDatabase db;

    public void setDb(SQLiteDatabase db) { this.db = db; }
}
