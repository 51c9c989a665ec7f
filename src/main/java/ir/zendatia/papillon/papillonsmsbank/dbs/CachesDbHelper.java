/*
 * Stores string payloads in a SQLite table keyed by the text in column a, each with a save time
 * and a lifetime so that reads can reject stale entries. saveCache replaces any earlier row for
 * the same key and stamps it with the current epoch milliseconds. getCache returns the payload
 * only while that stamp plus the stored lifetime is still in the future. Removal is all or nothing
 * through removeAllCaches.
 */
package ir.zendatia.papillon.papillonsmsbank.dbs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class CachesDbHelper extends SQLiteOpenHelper {

    // Database Name
    private static final String DATABASE_NAME = "caches";

    public CachesDbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Columns a to d are all TEXT, so the save time and the lifetime are written as decimal
        // strings and parsed back with Long.parseLong on read.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS caches(key_id INTEGER PRIMARY KEY,a TEXT,b TEXT,c TEXT,d TEXT)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Wall-clock epoch milliseconds, used both as the stored save time and as "now" in the expiry
     * check, so both sides share one unit.
     */
    private long timeNow() {
        return Calendar.getInstance().getTimeInMillis();
    }


    public String getCache(String maincategoryid) {
        try {
            String selectQuery = "SELECT  * FROM caches WHERE a = ? ";
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, new String[]{maincategoryid});
            if (cursor != null && (cursor.getCount() > 0)) {
                cursor.moveToFirst();
                // The entry is valid while now < save time + lifetime, and c counts in
                // milliseconds because it is added directly to a millisecond stamp. Example: an
                // entry saved at 1000 with c = 500 is returned until now reaches 1500, and after
                // that null is returned. Only the first matching row is checked.
                if (timeNow() < Long.parseLong(cursor.getString(cursor.getColumnIndex("d"))) + Long.parseLong(cursor.getString(cursor.getColumnIndex("c")))) {
                    //valid
                    String cache = cursor.getString(cursor.getColumnIndex("b"));
                    cursor.close();
                    return cache;
                } else {
                    //too old
                    cursor.close();
                    return null;
                }
            } else if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
        }
        // Any exception, such as non-numeric c or d text, ends up here. So null covers an absent
        // row, an expired row and a failed read alike.
        return null;
    }


    public void saveCache(String s, String b, int c) {
        // Deleting first keeps at most one row per key for rows written through this method, so
        // the first-row read in getCache sees the latest save.
        deleteCache(s);
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("b", b);
        values.put("d", "" + timeNow());
        values.put("c", "" + c);
        values.put("a", s);
        db.insert("caches", null, values);
    }


    private void deleteCache(final String a) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("caches", "a = ?", new String[]{a});
    }


    public void removeAllCaches() {//a single cache  does not have unique a
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("caches", null, null);
    }


    public void removeOldCaches() {
        // clears every cache entry, not only expired ones
        removeAllCaches();
    }
}
