/*
 * Tracks a like state per id in SQLite, together with the last state recorded as sent, so that
 * pending changes can be sent in batches. LikeOrUnlike and LikeOrUnlikeNoSync insert a row the
 * first time an id is seen and otherwise update only the current state b. Update_OldState then
 * copies the sent state into c. A row is pending while b differs from c: get50LikeIdsToSend and
 * get50UnLikeIdsToSend return up to 50 pending likes or unlikes. The read helpers answer per-id
 * like queries over IN lists built with placeholders().
 */
package ir.zendatia.papillon.papillonsmsbank.dbs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class LikesPostsDbHelper extends SQLiteOpenHelper {
    // Database Name
    private static final String DATABASE_NAME = "likes_posts";

    public LikesPostsDbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        // 1 is the database version
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS likes(key_id INTEGER PRIMARY KEY,a TEXT not null unique,b INTEGER,c INTEGER,d INTEGER)";
        //like(a,b), like(id,one/zero<->like/unlike), lastLikeToSend(a,b), lastLikeToSend(id,one/zero<->like/unlike), Time
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns only the ids from postIds whose row has b = 1, in cursor order. Ids with no row, or
     * with b = 0, are left out. Each id is bound to a placeholder rather than written into the
     * SQL.
     */
    ArrayList<String> filterLikedIds(ArrayList<String> postIds) {
        ArrayList<String> likedIds = new ArrayList<>();
        String ids = placeholders(postIds.size());
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT a FROM likes WHERE b = 1 and a in " + ids + "";
        Cursor cursor = db.rawQuery(selectQuery, postIds.toArray(new String[postIds.size()]));
        if (cursor.moveToFirst()) {
            do {
                likedIds.add(cursor.getString(cursor.getColumnIndex("a")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return likedIds;
    }


    public ArrayList<String> get50LikeIdsToSend() {
        ArrayList<String> likedIds = new ArrayList<>();
        // With b = 1, the condition "b != c" means c is not 1, so the like has not yet been marked
        // as sent by Update_OldState. Example: a row inserted by LikeOrUnlike starts with b = 1, c
        // = 0 and is listed until Update_OldState(a, 1) sets c to 1.
        String selectQuery = "SELECT a FROM likes WHERE b = 1 and b != c limit 50";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                likedIds.add(cursor.getString(cursor.getColumnIndex("a")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return likedIds;
    }


    /**
     * Uses the same condition as get50LikeIdsToSend but without the limit, and counts by stepping
     * through the cursor, so the result can exceed 50.
     */
    public int getLikeIdsToSend_Count() {
        String selectQuery = "SELECT a FROM likes WHERE b = 1 and b != c";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            do {
                count++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return count;
    }


    /**
     * The limit of 50 is applied before liked rows already in LikesAllDbHelper with b = 1 are skipped. The
     * result can therefore be shorter than 50, or empty, while more rows remain.
     */
    public ArrayList<String> get50LikeIdsToSync(Context context) {
        LikesAllDbHelper db_LikesAll = new LikesAllDbHelper(context);
        ArrayList<String> likedIds = new ArrayList<>();
        String selectQuery = "SELECT a FROM likes WHERE b = 1 limit 50";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                String a = cursor.getString(cursor.getColumnIndex("a"));
                // Each id costs one more query on the likes_all database. Ids already stored there
                // as (a, 1) are dropped after the limit has been applied.
                if (!db_LikesAll.isLiked(a, 1)) {
                    likedIds.add(a);
                }
            } while (cursor.moveToNext());
        }
        // The LikesAllDbHelper helper is opened per call, so it is closed here.
        db_LikesAll.close();
        cursor.close();
        return likedIds;
    }


    public ArrayList<String> get50UnLikeIdsToSend() {
        ArrayList<String> likedIds = new ArrayList<>();
        // Pending unlikes are rows with b = 0 and c still not 0. Example: a synced like (b = 1, c
        // = 1) that is later unliked through updateLikeState becomes b = 0, c = 1 and is listed
        // here.
        String selectQuery = "SELECT a FROM likes WHERE b = 0 and b != c limit 50";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                likedIds.add(cursor.getString(cursor.getColumnIndex("a")));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return likedIds;
    }


    public boolean isLiked(String a) {
        SQLiteDatabase db1 = this.getReadableDatabase();
        String selectQuery1 = "SELECT  * FROM likes WHERE a = ? and b = 1 ";
        Cursor c1 = db1.rawQuery(selectQuery1, new String[]{a});
        if (c1 != null && (c1.getCount() > 0)) {
            c1.close();
            return true;
        } else if (c1 != null) {
            c1.close();
        }
        return false;
    }


    public HashMap<String, Boolean> getLikesByIds(ArrayList<String> postIds) {
        // Every requested id starts as false, so the map has an entry even when no row exists. The
        // query then overwrites the liked ids with true. Duplicate ids in postIds collapse to one
        // key. Example: ids [x, y] with only x liked give {x=true, y=false}.
        HashMap<String, Boolean> likedIds = new HashMap<>();
        for (int i = 0; i < postIds.size(); i++) {
            likedIds.put(postIds.get(i), false);
        }
        String ids = placeholders(postIds.size());
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT a FROM likes WHERE b = 1 and a in " + ids + "";
        Cursor cursor = db.rawQuery(selectQuery, postIds.toArray(new String[postIds.size()]));
        if (cursor.moveToFirst()) {
            do {
                likedIds.put(cursor.getString(cursor.getColumnIndex("a")), true);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return likedIds;
    }


    public void LikeOrUnlike(final String a, final int b, final int timeNow) {
        // Column a is unique, so a second insert for the same id would be rejected. Checking
        // isRecorded first turns a repeat call into an update of b alone, leaving c and the stored
        // time d as they were.
        if (!isRecorded(a)) {
            // inserting row
            SQLiteDatabase db2 = this.getWritableDatabase();
            ContentValues vs = new ContentValues();
            vs.put("a", a);
            vs.put("b", b);
            // c = 0 marks nothing as sent yet, so a new row with b = 1 is pending for
            // get50LikeIdsToSend.
            vs.put("c", 0);
            vs.put("d", timeNow);
            db2.insert("likes", null, vs);
        } else {
            //	updating a post
            updateLikeState(a, b);
        }
    }


    public void LikeOrUnlikeNoSync(final String a, final int b, final int timeNow) {
        if (!isRecorded(a)) {
            // inserting row
            SQLiteDatabase db2 = this.getWritableDatabase();
            ContentValues vs = new ContentValues();
            vs.put("a", a);
            vs.put("b", b);
            // c = 1 records the row as already sent when it is stored as a like, so an insert here
            // with b = 1 is not returned by get50LikeIdsToSend.
            vs.put("c", 1);
            vs.put("d", timeNow);
            db2.insert("likes", null, vs);
        } else {
            //	updating a post
            updateLikeState(a, b);
        }
    }


    private void updateLikeState(final String a, final int b) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only b changes here. c keeps the last sent state, so flipping b makes the row pending
        // again exactly when b now differs from c.
        values.put("b", b);

        // updating row
        db.update("likes", values, "a = ?", new String[]{a});
    }


    public void like_delete(final String a) {
        SQLiteDatabase db2 = this.getWritableDatabase();
        db2.delete("likes", "a = ?", new String[]{a});
    }


    public void Update_OldState(final String a, final int b) {
        // updateing row
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Called with the state that was sent. Once c equals b, the row drops out of both pending
        // lists.
        values.put("c", b);
        db.update("likes", values, "a = ?", new String[]{a});
    }


    private boolean isRecorded(final String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  * FROM likes WHERE a = ?";
        Cursor c = db.rawQuery(selectQuery, new String[]{id});
        if (c != null && (c.getCount() > 0)) {
            c.close();
            return true;
        } else if (c != null) {
            c.close();
        }
        return false;
    }


    public boolean isInDB(String id) {
        SQLiteDatabase db1 = this.getReadableDatabase();
        String selectQuery1 = "SELECT  * FROM likes WHERE a = ? ";
        Cursor c1 = db1.rawQuery(selectQuery1, new String[]{id});
        if (c1 != null && (c1.getCount() > 0)) {
            c1.close();
            return true;
        } else if (c1 != null) {
            c1.close();
        }
        return false;
    }

    public void removeAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("likes", null, null);
    }

    private static String placeholders(int count) {
        // Builds a parenthesised list of count question marks for an IN clause: count 3 gives "(?,
        // ?, ?)" and count 0 gives "()".
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(", ");
            sb.append("?");
        }
        return sb.append(")").toString();
    }

}
