/*
 * Stores one access and refresh token pair in a single-row auth table of a SQLite database, behind
 * one process-wide instance built on the application context. Writes replace row 1, and reads
 * query one column of that row, returning null until a pair has been saved.
 */
package ly.warp.sdk.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the user's access and refresh tokens.
 */
public class WarplyDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "warply.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_AUTH = "auth";

    private static WarplyDBHelper sInstance;

    public static synchronized WarplyDBHelper getInstance(Context context) {
        // Synchronized lazy creation, so concurrent first calls share one helper; holding the
        // application context keeps no activity alive.
        if (sInstance == null) {
            sInstance = new WarplyDBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private WarplyDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_AUTH + " (_id INTEGER PRIMARY KEY, access_token TEXT, refresh_token TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Replaces the stored pair with the given one. */
    public synchronized void saveAuthAccess(String accessToken, String refreshToken) {
        SQLiteDatabase db = getWritableDatabase();
        // The fixed _id of 1 makes INSERT OR REPLACE overwrite the previous pair, so the table
        // holds at most one row; the tokens are bound as arguments, not spliced into the SQL.
        db.execSQL("INSERT OR REPLACE INTO " + TABLE_AUTH + " (_id, access_token, refresh_token) VALUES (1, ?, ?)",
                new Object[]{accessToken, refreshToken});
    }

    public String getAccessToken() {
        return getAuthValue("access_token");
    }

    public String getRefreshToken() {
        return getAuthValue("refresh_token");
    }

    /**
     * Only ever given one of the two column names; try-with-resources closes the cursor even when
     * reading fails.
     */
    private synchronized String getAuthValue(String column) {
        try (Cursor cursor = getReadableDatabase().query(TABLE_AUTH, new String[]{column}, "_id = 1", null, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
