// Stand-in for the IM SDK's EPeerMessageDB (com.torvinor.bauhinia.db): holds the shared database, null when logged out.
package com.torvinor.bauhinia.db;

import android.database.sqlite.SQLiteDatabase;

public class EPeerMessageDB {
    private static final EPeerMessageDB instance = new EPeerMessageDB();

    public static EPeerMessageDB getInstance() { return instance; }

    SQLiteDatabase db;

    public void setDb(SQLiteDatabase db) { this.db = db; }
}
