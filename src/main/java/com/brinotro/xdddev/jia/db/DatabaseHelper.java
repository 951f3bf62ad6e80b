package com.brinotro.xdddev.jia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brinotro.xdddev.jia.XddApp;
import com.brinotro.xdddev.jia.entity.Account;
import com.brinotro.xdddev.jia.entity.cache.ObjectCache;
import com.brinotro.xdddev.jia.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the app database. It starts without tables: PersistenceHelper creates each entity's table
 * on first use and adds the columns a newer entity class brings, so no schema lives here and an
 * upgrade has nothing to migrate.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "DatabaseHelper";

    public static final String DATABASE_NAME = "xdd_jia.db";

    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Empties every table of user data (notes, users, profiles, chats, timelines, settings, ...)
     * and the entity cache. The account list is kept, so the sign-in screen still offers the
     * accounts.
     */
    public static void cleanUserData() {
        SQLiteDatabase db = XddApp.database;
        String accountTable = PersistenceHelper.getTableName(Account.class);

        List<String> tables = new ArrayList<String>();
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (!name.startsWith("sqlite_") && !name.equals("android_metadata") && !name.equals(accountTable)) {
                    tables.add(name);
                }
            }
        } finally {
            cursor.close();
        }

        db.beginTransaction();
        try {
            for (String table : tables) {
                db.delete(PersistenceHelper.quote(table), null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        ObjectCache.getInstance().cleanup();
        LogUtils.i(TAG, "user data cleaned: " + tables.size() + " tables");
    }
}
