/*
 * SQLite store for queued story stats, kept in a single table named stats. Each row is found by a
 * row key built from user id, id and type, held in the unique column b, together with the type in
 * column a. Rows are inserted unsynced (e = 0); getStatsToSend reads them in batches and setSynced
 * flips e to 1. deleteOldStats then removes synced rows whose f value is below a cutoff. The query
 * and update methods catch and report exceptions, returning what they have so far: an empty or
 * partial list, or the count reached.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class StoriesDB extends SQLiteOpenHelper {

    public StoriesDB(Context context) {
        // Database file "stories", schema version 1, default cursor factory.
        super(context, "stories", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // IF NOT EXISTS makes repeated creation harmless, and the unique b column allows at most
        // one row per user, id and type.
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS stats(" +
                "key_id INTEGER PRIMARY KEY," +
                "a INTEGER," +          // type
                "b TEXT not null unique," +          // row_key
                "c TEXT," +             // user_id
                "d TEXT," +             // id
                "e INTEGER," +          // synced
                "f TEXT)"               // last_synced_time
                ;
        database.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns up to limit unsynced rows of one type. Without ORDER BY, SQL leaves their order
     * unspecified. Each map holds id and user_id, which is what setSynced and delete need to
     * rebuild the row key.
     */
    public ArrayList<HashMap<String, String>> getStatsToSend(int type, int limit) {
        ArrayList<HashMap<String, String>> stats = new ArrayList<>();

        try {
            String selectQuery = "SELECT " +
                    "c, " + //user_id
                    "d " + //id
                    "FROM stats " +
                    "WHERE a = " + type + " " +
                    "and e = 0 " +
                    "limit " + limit;
            Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    HashMap<String, String> stat = new HashMap<>();
                    stat.put("id", cursor.getString(cursor.getColumnIndex("d")));
                    stat.put("user_id", cursor.getString(cursor.getColumnIndex("c")));
                    stats.add(stat);
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }

        return stats;
    }

    /**
     * Counts by stepping through every matching row; returns 0 when none match or on error.
     */
    public int getStatsToSendCount(int type) {
        int count = 0;

        try {
            String selectQuery = "SELECT " +
                    "key_id " +
                    "FROM stats " +
                    "WHERE a = " + type + " " +
                    "and e = 0";
            Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    count++;
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }

        return count;
    }

    /**
     * Same counting as above, but synced rows are included.
     */
    public int getStatsCount(int type) {
        int count = 0;

        try {
            String selectQuery = "SELECT " +
                    "key_id " +
                    "FROM stats " +
                    "WHERE a = " + type;
            Cursor cursor = this.getReadableDatabase().rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    count++;
                } while (cursor.moveToNext());
            }

            cursor.close();
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }

        return count;
    }

    public void create(int type, String userId, String id, long lastSynced) {
        try {
            // A row already present for this key is left untouched, so duplicate create calls are
            // ignored rather than failing on the unique column.
            if (!exists(type, userId, id)) {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("a", type);
                values.put("b", buildRowKey(userId, id, type));
                values.put("c", userId);
                values.put("d", id);
                values.put("e", 0); // not synced yet
                // deleteOldStats compares this value against its cutoff.
                values.put("f", lastSynced);

                db.insert("stats", null, values);
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * The row key goes in as a bound argument, and the cursor is closed on both paths.
     */
    private boolean exists(int type, String userId, String id) {
        Cursor cursor = this.getReadableDatabase().rawQuery("SELECT * FROM stats WHERE a = " + type + " and b = ?", new String[]{buildRowKey(userId, id, type)});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }

    /**
     * Marked rows leave the getStatsToSend results and become eligible for deleteOldStats. The
     * database is closed afterwards; the next getWritableDatabase call opens it again.
     */
    public void setSynced(int type, String userId, String id) {
        try {
            String updateQuery = "UPDATE stats " +
                    "SET e = 1 " +
                    "WHERE a = " + type + " " +
                    "and b = ?";

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(updateQuery, new Object[]{buildRowKey(userId, id, type)});
            db.close();
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Removes the single row for this key whether or not it was synced.
     */
    public void delete(int type, String userId, String id) {
        try {
            String deleteQuery = "DELETE FROM stats " +
                    "WHERE a = " + type + " " +
                    "and b = ?";

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(deleteQuery, new Object[]{buildRowKey(userId, id, type)});
            db.close();
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Only synced rows with f below maxDate go; unsynced rows stay however old they are.
     */
    public void deleteOldStats(int type, long maxDate) {
        try {
            String deleteQuery = "DELETE FROM stats " +
                    "WHERE a = " + type + " " +
                    "and e = 1 " +
                    "and f < " + maxDate;

            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(deleteQuery);
            db.close();
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * Empties stats for every type and keeps the table.
     */
    public void deleteAll() {
        try {
            this.getWritableDatabase().delete("stats", null, null);
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }
    }

    /**
     * For example, user "7", id "abc" and type 1 give "7:abc:1".
     */
    private String buildRowKey(String userId, String id, int type) {
        return userId + ":" + id + ":" + type;
    }
}
