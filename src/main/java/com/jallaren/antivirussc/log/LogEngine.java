package com.jallaren.antivirussc.log;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * The event log, a SQLite table in the folder given to openDB. Types: 2 scan begin, 3 scan end,
 * 4 virus found, 6 deleted, 7 delete failed, 9 and 10 virus DB update ok and failed, 11 and 12
 * anti-lost on and off.
 */
public class LogEngine {
    private SQLiteDatabase db;

    public void openDB(String dir) {
        db = SQLiteDatabase.openOrCreateDatabase(dir + "/log.db", null);
        db.execSQL("CREATE TABLE IF NOT EXISTS log (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " type INTEGER, descript TEXT, time TEXT)");
    }

    public void insertItem(int type, String descript) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("descript", descript);
        values.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        db.insert("log", null, values);
    }

    /** All entries; order 1 lists the newest first, any other the oldest first. */
    public Vector<LogItem> getItems(int order) {
        Vector<LogItem> items = new Vector<LogItem>();
        Cursor c = db.query("log", new String[] {"type", "descript", "time"}, null, null, null, null,
                order == 1 ? "_id DESC" : "_id ASC");
        try {
            while (c.moveToNext()) {
                LogItem item = new LogItem();
                item.type = c.getInt(0);
                item.descript = c.getString(1);
                item.time = c.getString(2);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    public void deleteAllItem() {
        db.delete("log", null, null);
    }

    public void closeDB() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
