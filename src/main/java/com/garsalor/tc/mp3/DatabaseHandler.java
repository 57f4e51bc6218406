/*
 * Keeps a SQLite table of file paths, each with a date and a count, which is created the first
 * time the database opens. It reads back at most three distinct paths, ordered by date with the
 * newest first. addFile inserts one row on every call, so the same path can be stored many times,
 * and getMostRecentFiles merges these with DISTINCT. addFile closes the database after its insert.
 */
package com.garsalor.tc.mp3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "TVC_DATA";

    private static final String TABLE_NAME = "TVC_DB";
    private static final String NUMB_ATTR = "numb";
    private static final String PATH_ATTR = "path";
    private static final String DATE_ATTR = "date";
    private static final String COUNT_ATTR = "count";

    public DatabaseHandler(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // numb is INTEGER PRIMARY KEY, so SQLite fills it with the row id when addFile leaves it
        // out of the insert.
        String QUERY = "CREATE TABLE " + TABLE_NAME + "( " +
                NUMB_ATTR + " INTEGER PRIMARY KEY, " +
                PATH_ATTR + " VARCHAR(50) NOT NULL, " +
                DATE_ATTR + " DATETIME, " +
                COUNT_ATTR + " INTEGER NOT NULL )";
        db.execSQL(QUERY);
    }

    // Add a file record
    public void addFile(String filePath, String dateTime) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(PATH_ATTR, filePath);
        values.put(DATE_ATTR, dateTime);
        // Every new row gets a count of 1; no shown code ever changes it.
        values.put(COUNT_ATTR, 1);
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Returns null, not an empty list, when the query finds no rows; otherwise it returns one to
     * three paths. The loop's i < 3 check repeats the query's LIMIT 3, so it never reads past the
     * last row the cursor holds.
     */
    public List<String> getMostRecentFiles() {

        List<String> fileLst = null;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT DISTINCT " + PATH_ATTR + " FROM " + TABLE_NAME +
                " ORDER BY " + DATE_ATTR + " DESC LIMIT 3";
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            fileLst = new ArrayList<String>();

            for(int i = 0; i < cursor.getCount() && i < 3; i++) {
                fileLst.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        return fileLst;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
