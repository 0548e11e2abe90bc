package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/**
 * The app's database. Table vod holds one row per lecture, keyed by its vod id, written by the
 * lecture list screen; the download service reads and updates its status and local path.
 */
public class DatabaseUtil extends SQLiteOpenHelper {

    public DatabaseUtil(Context context) {
        super(context, "tiku.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE vod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The row of vodId, or null where there is none. */
    public LiveVod queryByVodId(String vodId) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT status, localPath FROM vod WHERE vodId = ?", new String[]{vodId});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            LiveVod vod = new LiveVod();
            vod.status = cursor.getString(0);
            vod.localPath = cursor.getString(1);
            return vod;
        } finally {
            cursor.close();
        }
    }

    public void updateByVodId(LiveVod vod, String vodId) {
        ContentValues values = new ContentValues();
        values.put("status", vod.status);
        values.put("localPath", vod.localPath);
        getWritableDatabase().update("vod", values, "vodId = ?", new String[]{vodId});
    }
}
