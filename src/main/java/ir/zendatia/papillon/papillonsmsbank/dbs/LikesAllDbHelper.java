/*
 * Keeps a local set of (a, b) pairs in a SQLite table and answers whether a given pair has been
 * stored. insert adds a row without checking for an existing one, so the same pair can appear more
 * than once. isLiked only tests for at least one match, so duplicates do not change its answer.
 * removeAll empties the table.
 */
package ir.zendatia.papillon.papillonsmsbank.dbs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LikesAllDbHelper extends SQLiteOpenHelper {

    // Database Name
    private static final String DATABASE_NAME = "likes_all";

    public LikesAllDbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        // 1 is the database version
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS likes(key_id INTEGER PRIMARY KEY,a TEXT,b INTEGER)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isLiked(String a, int b) {
        SQLiteDatabase db1 = this.getReadableDatabase();
        // b is an int and is appended into the SQL text directly, while a is bound as a parameter.
        String selectQuery1 = "SELECT  * FROM likes WHERE a = ? and b = " + b + " ";
        Cursor c1 = db1.rawQuery(selectQuery1, new String[]{a});
        // Only the row count matters here, and the cursor is closed on both branches before
        // returning.
        if (c1 != null && (c1.getCount() > 0)) {
            c1.close();
            return true;
        } else if (c1 != null) {
            c1.close();
        }
        return false;
    }

    public void insert(String a, int b) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("a", a);
        values.put("b", b);
        // Inserting Row
        db.insert("likes", null, values);
    }


    public void removeAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("likes", null, null);
    }

}
