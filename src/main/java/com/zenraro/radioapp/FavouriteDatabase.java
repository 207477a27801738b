/*
 * Stores favourite station urls in one SQLite table keyed by url, reached through a single
 * process-wide instance built on the application context. Callers must call open() before any
 * insert, delete, update or query, because those use the db field that open() sets. Each row
 * carries a favourite flag, and getFavouriteUrls returns only the rows whose flag is 1.
 */
package com.zenraro.radioapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * SQLite store of the favourite stations, one row per station url.
 */
public class FavouriteDatabase extends SQLiteOpenHelper {

    private static FavouriteDatabase instance;

    private SQLiteDatabase db;

    private FavouriteDatabase(Context context) {
        super(context, "favourites.db", null, 1);
    }

    /**
     * Synchronized so that two threads cannot each build an instance; it uses the application
     * context rather than the caller's.
     */
    public static synchronized FavouriteDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new FavouriteDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE favourites (url TEXT PRIMARY KEY, favourite INTEGER NOT NULL DEFAULT 1)");
    }

    /**
     * Left empty because the schema has a single version, 1, set in the constructor.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public void insertFavourite(String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("favourite", 1);
        // CONFLICT_REPLACE turns adding a url that is already stored into a replace that sets its
        // flag back to 1, so a url never appears twice.
        db.insertWithOnConflict("favourites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteFavourite(String url) {
        db.delete("favourites", "url = ?", new String[]{url});
    }

    public void updateFavourite(String url, int favourite) {
        ContentValues values = new ContentValues();
        values.put("favourite", favourite);
        db.update("favourites", values, "url = ?", new String[]{url});
    }

    public ArrayList<String> getFavouriteUrls() {
        ArrayList<String> urls = new ArrayList<>();
        // The flag is bound as the text "1"; the column's INTEGER affinity makes it compare equal
        // to rows that store 1.
        Cursor cursor = db.query("favourites", new String[]{"url"}, "favourite = ?", new String[]{"1"}, null, null, null);
        while (cursor.moveToNext()) {
            urls.add(cursor.getString(0));
        }
        cursor.close();
        return urls;
    }
}
