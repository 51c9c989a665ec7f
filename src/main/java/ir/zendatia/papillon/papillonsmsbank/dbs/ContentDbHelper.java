/*
 * Keeps a local SQLite store of posts, categories, followed user hids and messages, and converts
 * between table rows and string-keyed HashMaps for callers. Posts live in generic columns a
 * through i; every post reader maps them back to keys such as id, content, cat_id and u_name, and
 * adds a tdate value computed by Helper.stringToDate from column d. A SharedPreferences file "sst"
 * is kept in step with posts: single inserts and the bulk post job write 1 under the post id, and
 * deletes write 0. Bulk jobs parse a JSON array under key "c" and run a caller-compiled statement
 * inside one transaction. old300To400 moves rows from an older sms table into posts, using the
 * "sst" flags to choose which rows survive.
 */
package ir.zendatia.papillon.papillonsmsbank.dbs;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method fetches its own handle through getReadableDatabase or getWritableDatabase; methods
 * close the cursors they open, but none closes the database.
 */
public class ContentDbHelper extends SQLiteOpenHelper {


    /**
     * Opens the database file "newdb" at schema version 2; an installed database with a lower
     * version goes through onUpgrade on first open.
     */
    public ContentDbHelper(Context context) {
        super(context, "newdb", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only followings and messages are created with IF NOT EXISTS, so cats and posts must be
        // absent whenever this runs, including when onUpgrade calls it.
        db.execSQL("CREATE TABLE cats(kid INTEGER PRIMARY KEY,id TEXT,name TEXT,pid TEXT)");
        db.execSQL("CREATE TABLE posts(kid INTEGER PRIMARY KEY,a TEXT,b TEXT,c TEXT,d TEXT,e TEXT,f TEXT,g TEXT,h TEXT,i TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS followings(kid INTEGER PRIMARY KEY,fol_hid TEXT)");
        // UNIQUE(id) allows one message row per id, and kid as INTEGER PRIMARY KEY gives each row
        // an increasing key that the readers use for newest-first ordering.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages(kid INTEGER PRIMARY KEY,id TEXT,type TEXT,seen TEXT,message_title TEXT,message_text TEXT,message_image TEXT,message_date TEXT,message_json_todo TEXT,message_toast TEXT,message_has_auto_link TEXT,message_is_html TEXT,notif_title TEXT,notif_text TEXT,notif_text_small TEXT,notif_ticker TEXT,notif_summary TEXT,notif_json_todo TEXT,notif_has_sound TEXT, UNIQUE( id ))");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 the cats, posts and messages tables are dropped so that onCreate can
        // rebuild them; followings is never dropped here, so its rows survive the upgrade.
        if (oldVersion == 1) {
            db.execSQL("DROP TABLE IF EXISTS cats");
            db.execSQL("DROP TABLE IF EXISTS posts");
            db.execSQL("DROP TABLE IF EXISTS messages");
        }
        // Rebuilds the dropped tables; followings and messages are skipped if they still exist
        // because of IF NOT EXISTS.
        onCreate(db);
    }



    /**
     * Empties cats, posts and messages by dropping and recreating them; followings and the "sst"
     * flags are left as they are.
     */
    public void dropTables() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS cats");
        db.execSQL("DROP TABLE IF EXISTS posts");
        db.execSQL("DROP TABLE IF EXISTS messages");
        // These schemas must stay identical to the ones in onCreate, or readers that look up
        // columns by name will fail after a reset.
        db.execSQL("CREATE TABLE cats(kid INTEGER PRIMARY KEY,id TEXT,name TEXT,pid TEXT)");
        db.execSQL("CREATE TABLE posts(kid INTEGER PRIMARY KEY,a TEXT,b TEXT,c TEXT,d TEXT,e TEXT,f TEXT,g TEXT,h TEXT,i TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS messages(kid INTEGER PRIMARY KEY,id TEXT,type TEXT,seen TEXT,message_title TEXT,message_text TEXT,message_image TEXT,message_date TEXT,message_json_todo TEXT,message_toast TEXT,message_has_auto_link TEXT,message_is_html TEXT,notif_title TEXT,notif_text TEXT,notif_text_small TEXT,notif_ticker TEXT,notif_summary TEXT,notif_json_todo TEXT,notif_has_sound TEXT, UNIQUE( id ))");


    }

    /**
     * Upserts a post keyed on its id in column a: an existing row is overwritten in place by
     * updatePost, and otherwise a new row is added with the next kid. A key missing from the map
     * stores NULL in its column.
     */
    public void posts_insertByMap(HashMap<String, String> map, Context context) {
        SQLiteDatabase db = this.getWritableDatabase();

        if (postExists(map.get("id"))) {
            updatePost(map);
        } else {
            ContentValues values = new ContentValues();
            values.put("a", map.get("id"));
            values.put("b", map.get("content"));
            values.put("c", map.get("cat_id"));
            values.put("d", map.get("approved_date"));
            values.put("e", map.get("cm_allowed"));
            values.put("f", map.get("u_hid"));
            values.put("g", map.get("u_name"));
            values.put("h", map.get("u_color"));
            values.put("i", map.get("u_pic_url"));
            db.insert("posts", null, values);
        }



        // The flag is written for both the insert and the update path; apply() saves in the
        // background, so a read made straight after may not see it yet.
        context.getSharedPreferences("sst", Context.MODE_PRIVATE).edit()
                .putInt(map.get("id"), 1).apply();
    }

    /**
     * Any matching row means the post exists. String.valueOf turns a null id into the text "null",
     * which is then compared against column a.
     */
    private boolean postExists(String id) {
        String countQuery = "SELECT  * FROM posts WHERE a = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(id)});
        if (cursor != null && cursor.getCount() > 0) {
            closeCursor(cursor);
            return true; //exists
        }
        closeCursor(cursor);
        return false;
    }

    /**
     * Returns column a of every post in the order SQLite yields them; an empty table gives an
     * empty list.
     */
    public ArrayList<String> posts_getAllPostsIds() {
        ArrayList<String> returnVal = new ArrayList<>();
        String countQuery = "SELECT a FROM posts";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        if (cursor.moveToFirst()) {
            do {
                returnVal.add(cursor.getString(cursor.getColumnIndex("a")));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return returnVal;
    }

    /**
     * Works in two passes: filterLikedIds narrows the full list of post ids, then each fetched row
     * is checked again with isLiked before it is mapped. The first LikesPostsDbHelper is closed
     * before the query, and a second one is opened for the per-row checks.
     */
    public ArrayList<HashMap<String, String>> posts_getLikedOnes(Context context) {
        LikesPostsDbHelper likesPostsDatabase = new LikesPostsDbHelper(context);
        ArrayList<String> likedSmsIds = likesPostsDatabase.filterLikedIds(posts_getAllPostsIds());
        likesPostsDatabase.close();

        ArrayList<HashMap<String, String>> returnVal = new ArrayList<>();
        for (int q = 0; q < likedSmsIds.size(); q++) {
            // Each id is wrapped in double quotes before it goes into the IN list.
            likedSmsIds.set(q, "\"" + likedSmsIds.get(q) + "\"");
        }
        // Arrays.toString gives ["7", "9"] for ids 7 and 9, and the bracket replacement turns that
        // into ("7", "9"). An empty list becomes IN (), which SQLite treats as matching no rows.
        // Results are newest first by kid.
        String selectQuery = "SELECT * FROM posts WHERE a in " + Arrays.toString(likedSmsIds.toArray(new String[likedSmsIds.size()])).replace("[", "(").replace("]", ")") + " ORDER BY kid DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        LikesPostsDbHelper likesPostsDatabase2 = new LikesPostsDbHelper(context);
        if (cursor.moveToFirst()) {
            do {
                String tmpId = cursor.getString(cursor.getColumnIndex("a"));
                if (likesPostsDatabase2.isLiked(tmpId)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", tmpId);
                    map.put("content", cursor.getString(cursor.getColumnIndex("b")));
                    map.put("tdate", Helper.stringToDate(cursor.getString(cursor.getColumnIndex("d"))));
                    map.put("approved_date", cursor.getString(cursor.getColumnIndex("d")));
                    map.put("cat_id", cursor.getString(cursor.getColumnIndex("c")));
                    map.put("cm_allowed", cursor.getString(cursor.getColumnIndex("e")));
                    map.put("u_hid", cursor.getString(cursor.getColumnIndex("f")));
                    map.put("u_name", cursor.getString(cursor.getColumnIndex("g")));
                    map.put("u_color", cursor.getString(cursor.getColumnIndex("h")));
                    map.put("u_pic_url", cursor.getString(cursor.getColumnIndex("i")));
                    returnVal.add(map);
                }
            } while (cursor.moveToNext());
        }
        // The second likes helper is closed only after the whole cursor has been read.
        likesPostsDatabase2.close();
        closeCursor(cursor);
        return returnVal;
    }

    /**
     * Filters in Java rather than SQL: every post is read newest first, and only rows whose
     * content contains searchTerm are kept. The match is a case-sensitive substring test, so an
     * empty searchTerm keeps every row.
     */
    public ArrayList<HashMap<String, String>> posts_SearchBySearchTerm(String searchTerm) {
        ArrayList<HashMap<String, String>> returnVal = new ArrayList<>();
        String selectQuery = "SELECT  * FROM posts ORDER BY kid DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                String smsText = cursor.getString(cursor.getColumnIndex("b"));
                if (smsText.contains(searchTerm)) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", cursor.getString(cursor.getColumnIndex("a")));
                    map.put("content", smsText);
                    map.put("tdate", Helper.stringToDate(cursor.getString(cursor.getColumnIndex("d"))));
                    map.put("approved_date", cursor.getString(cursor.getColumnIndex("d")));
                    map.put("cat_id", cursor.getString(cursor.getColumnIndex("c")));
                    map.put("cm_allowed", cursor.getString(cursor.getColumnIndex("e")));
                    map.put("u_hid", cursor.getString(cursor.getColumnIndex("f")));
                    map.put("u_name", cursor.getString(cursor.getColumnIndex("g")));
                    map.put("u_color", cursor.getString(cursor.getColumnIndex("h")));
                    map.put("u_pic_url", cursor.getString(cursor.getColumnIndex("i")));
                    returnVal.add(map);
                }

            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return returnVal;
    }

    /**
     * Rewrites all nine columns of the rows whose a equals the id, writing the same value back
     * into a. kid is not touched, so the post keeps its place in newest-first lists.
     */
    private void updatePost(HashMap<String, String> map) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("a", map.get("id"));
        values.put("b", map.get("content"));
        values.put("c", map.get("cat_id"));
        values.put("d", map.get("approved_date"));
        values.put("e", map.get("cm_allowed"));
        values.put("f", map.get("u_hid"));
        values.put("g", map.get("u_name"));
        values.put("h", map.get("u_color"));
        values.put("i", map.get("u_pic_url"));
        // updating row
        db.update("posts", values, "a = ?", new String[]{map.get("id")});
    }

    /**
     * The flag is set to 0 before the row is deleted; an id with no row still gets its flag
     * written.
     */
    public void posts_deleteById(String id, Context context) {
        context.getSharedPreferences("sst", Context.MODE_PRIVATE).edit()
                .putInt(id, 0).apply();
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("posts", "a = ?", new String[]{id});
    }


    /**
     * Column c must equal cat_id exactly as text; rows come back newest first.
     */
    public ArrayList<HashMap<String, String>> posts_getPostByCatID(String cat_id) {
        ArrayList<HashMap<String, String>> returnVal = new ArrayList<>();
        String selectQuery = "SELECT  * FROM posts WHERE c = ? ORDER BY kid DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(cat_id)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<>();
                map.put("id", cursor.getString(cursor.getColumnIndex("a")));
                map.put("content", cursor.getString(cursor.getColumnIndex("b")));
                map.put("tdate", Helper.stringToDate(cursor.getString(cursor.getColumnIndex("d"))));
                map.put("approved_date", cursor.getString(cursor.getColumnIndex("d")));
                map.put("cat_id", cursor.getString(cursor.getColumnIndex("c")));
                map.put("cm_allowed", cursor.getString(cursor.getColumnIndex("e")));
                map.put("u_hid", cursor.getString(cursor.getColumnIndex("f")));
                map.put("u_name", cursor.getString(cursor.getColumnIndex("g")));
                map.put("u_color", cursor.getString(cursor.getColumnIndex("h")));
                map.put("u_pic_url", cursor.getString(cursor.getColumnIndex("i")));
                returnVal.add(map);
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return returnVal;
    }

    /**
     * Returns a page of at most 20 posts, newest first, with counter rows skipped. For example,
     * counter 0 gives the 20 newest posts and counter 20 gives the next 20.
     */
    public ArrayList<HashMap<String, String>> posts_getLatestSavedPosts(int counter) {
        ArrayList<HashMap<String, String>> posts = new ArrayList<>();
        String selectQuery = "SELECT  * FROM posts ORDER BY kid DESC LIMIT 20 OFFSET '" + counter + "'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                // A row that fails while being mapped is logged and skipped, so a page can hold
                // fewer than 20 entries even when more rows exist.
                try {
                    HashMap<String, String> map = new HashMap<>();

                    map.put("id", cursor.getString(cursor.getColumnIndex("a")));
                    map.put("content", cursor.getString(cursor.getColumnIndex("b")));
                    map.put("tdate", Helper.stringToDate(cursor.getString(cursor.getColumnIndex("d"))));
                    map.put("approved_date", cursor.getString(cursor.getColumnIndex("d")));
                    map.put("cat_id", cursor.getString(cursor.getColumnIndex("c")));
                    map.put("cm_allowed", cursor.getString(cursor.getColumnIndex("e")));
                    map.put("u_hid", cursor.getString(cursor.getColumnIndex("f")));
                    map.put("u_name", cursor.getString(cursor.getColumnIndex("g")));
                    map.put("u_color", cursor.getString(cursor.getColumnIndex("h")));
                    map.put("u_pic_url", cursor.getString(cursor.getColumnIndex("i")));
                    posts.add(map);

                } catch (Exception e) {
                    PapillonUtils.printStackTrace(e);
                }
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return posts;
    }

    /**
     * Exceptions from close, including a NullPointerException for a null cursor, are logged and
     * swallowed so that callers can go on to return their result.
     */
    private void closeCursor(Cursor cursor) {
        try {
            cursor.close();
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
    }

    ///////// Cat Manipulation
    public String cats_getCatNameById(String id) {
        // Returns the name of the first cats row whose id matches, or "" when none does, so a
        // missing category and one with an empty name look the same to callers.
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT  name FROM cats WHERE id = ?";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        if (cursor != null && cursor.moveToFirst()) {
            String catName = cursor.getString(cursor.getColumnIndex("name"));
            closeCursor(cursor);
            return catName;
        }
        if (cursor != null) {
            closeCursor(cursor);
        }
        return "";
    }

    /**
     * Lists the child categories of a parent: rows whose pid equals id, each reduced to id and
     * name. There is no ORDER BY, so the order is whatever SQLite returns.
     */
    public ArrayList<HashMap<String, String>> cats_getCatsByPID(String id) {
        ArrayList<HashMap<String, String>> catList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM cats WHERE pid = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(id)});
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<>();
                map.put("id", cursor.getString(cursor.getColumnIndex("id")));
                map.put("name", cursor.getString(cursor.getColumnIndex("name")));
                catList.add(map);
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return catList;
    }


    /////////////followings
    public void followings_deleteAll() {
        // Deletes every row; the table itself stays in place.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("followings", null, null);
    }

    /**
     * Adds the hid only when no row holds it yet, so the table keeps each hid once as long as rows
     * are added through here. The check and the insert are separate statements.
     */
    public void followings_insertByHid(String fol_hid) {
        if (!followings_IsFollowing(fol_hid)) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("fol_hid", fol_hid);
            db.insert("followings", null, contentValues);
        }
    }

    /**
     * Returns true when one or more rows hold this hid.
     */
    public boolean followings_IsFollowing(String hid) {
        String countQuery = "SELECT  * FROM followings WHERE fol_hid = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(hid)});
        if (cursor != null && cursor.getCount() > 0) {

            closeCursor(cursor);
            return true; //exists

        }

        closeCursor(cursor);
        return false;
    }

    /**
     * Removes every row holding this hid.
     */
    public void followings_delete(String fol_hid) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("followings", "fol_hid = ?", new String[]{fol_hid});
    }


    ////////////Messages
    public void messages_insert(HashMap<String, String> map) {
        // Copies 18 map keys into columns of the same names; a missing key stores NULL. Under
        // UNIQUE(id), inserting an id that already exists fails, and SQLiteDatabase.insert reports
        // that by returning -1 while the existing row is kept.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", map.get("id"));
        values.put("type", map.get("type"));
        values.put("seen", map.get("seen"));
        values.put("message_title", map.get("message_title"));
        values.put("message_text", map.get("message_text"));
        values.put("message_image", map.get("message_image"));
        values.put("message_date", map.get("message_date"));
        values.put("message_json_todo", map.get("message_json_todo"));
        values.put("message_toast", map.get("message_toast"));
        values.put("message_has_auto_link", map.get("message_has_auto_link"));
        values.put("message_is_html", map.get("message_is_html"));

        values.put("notif_title", map.get("notif_title"));
        values.put("notif_text", map.get("notif_text"));
        values.put("notif_text_small", map.get("notif_text_small"));
        values.put("notif_ticker", map.get("notif_ticker"));
        values.put("notif_summary", map.get("notif_summary"));
        values.put("notif_json_todo", map.get("notif_json_todo"));
        values.put("notif_has_sound", map.get("notif_has_sound"));

        db.insert("messages", null, values);
    }


    /**
     * type is a TEXT column, so SQLite compares it with 2 and 3 as the text '2' and '3'. The
     * ordering on message_date is textual, so it follows date order only when the stored strings
     * sort that way.
     */
    public ArrayList<HashMap<String, String>> messages_getAll_Type2and3() {
        ArrayList<HashMap<String, String>> returnVal = new ArrayList<>();
        String countQuery = "SELECT  * FROM messages WHERE type = 2 OR type = 3 ORDER BY message_date DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<>();
                map.put("id", cursor.getString(cursor.getColumnIndex("id")));
                map.put("type", cursor.getString(cursor.getColumnIndex("type")));
                map.put("seen", cursor.getString(cursor.getColumnIndex("seen")));
                map.put("message_title", cursor.getString(cursor.getColumnIndex("message_title")));
                map.put("message_text", cursor.getString(cursor.getColumnIndex("message_text")));
                map.put("message_image", cursor.getString(cursor.getColumnIndex("message_image")));
                map.put("message_date", cursor.getString(cursor.getColumnIndex("message_date")));
                map.put("message_json_todo", cursor.getString(cursor.getColumnIndex("message_json_todo")));
                map.put("message_toast", cursor.getString(cursor.getColumnIndex("message_toast")));
                map.put("message_has_auto_link", cursor.getString(cursor.getColumnIndex("message_has_auto_link")));
                map.put("message_is_html", cursor.getString(cursor.getColumnIndex("message_is_html")));

                map.put("notif_title", cursor.getString(cursor.getColumnIndex("notif_title")));
                map.put("notif_text", cursor.getString(cursor.getColumnIndex("notif_text")));
                map.put("notif_text_small", cursor.getString(cursor.getColumnIndex("notif_text_small")));
                map.put("notif_ticker", cursor.getString(cursor.getColumnIndex("notif_ticker")));
                map.put("notif_summary", cursor.getString(cursor.getColumnIndex("notif_summary")));
                map.put("notif_json_todo", cursor.getString(cursor.getColumnIndex("notif_json_todo")));
                map.put("notif_has_sound", cursor.getString(cursor.getColumnIndex("notif_has_sound")));
                returnVal.add(map);
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return returnVal;
    }

    /**
     * Sets seen to "1" on every message row, whatever its type.
     */
    public void messages_setAllSeen() {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("seen", "1");
        db.update("messages", values, null, null);
    }

    /**
     * Returns the id of every stored message; an empty table gives an empty list.
     */
    public ArrayList<String> messages_getAllIds() {
        ArrayList<String> returnVal = new ArrayList<>();
        String selectQuery = "SELECT  id FROM messages";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                returnVal.add(cursor.getString(cursor.getColumnIndex("id")));
            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return returnVal;
    }

    /**
     * Bulk-loads posts from json of the form {"c":[{"id","cnt","cid","date"},...]}. sqlLiteQuery
     * must have nine ? parameters in the order of columns a through i, because parameters 1 to 9
     * are bound to id, content, category, date, then fixed values. Returns true only when every
     * element has been written.
     */
    public boolean newPostJob(String json, String sqlLiteQuery, Context context) {
        SharedPreferences.Editor smsSeen = context.getSharedPreferences("sst", Context.MODE_PRIVATE).edit();
        SQLiteDatabase db = this.getWritableDatabase();
        // The statement is compiled before the try block, so invalid SQL throws out of this method
        // instead of returning false.
        SQLiteStatement statement = db.compileStatement(sqlLiteQuery);
        db.beginTransaction();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray cArray = jsonObject.getJSONArray("c");
            for (int i = 0; i < cArray.length(); i++) {
                JSONObject cObject = cArray.getJSONObject(i);
                // Clearing the bindings between rows keeps values from one element from carrying
                // into the next.
                statement.clearBindings();
                String sms_id = cObject.getString("id");
                // Flags are only buffered in the editor here; they reach SharedPreferences at
                // apply(), after the whole loop has succeeded.
                smsSeen.putInt(sms_id, 1);
                statement.bindString(1, sms_id);
                statement.bindString(2, cObject.getString("cnt"));
                statement.bindString(3, cObject.getString("cid"));
                statement.bindString(4, cObject.getString("date"));
                // Parameters 5 to 9 are the same for every row, so all posts from this job share
                // one cm_allowed value and one author hid, name, u_color and picture URL.
                statement.bindString(5, "1"); //cm_allowed
                statement.bindString(6, "papillon");
                statement.bindString(7, "\u067e\u0627\u067e\u06cc\u0648\u0646");
                statement.bindString(8, "4175A6");
                statement.bindString(9, "http://cdn.example/tpic/system.jpg");
                statement.execute();
            }
            // If a JSON key is missing or an insert fails, control skips this apply(), so no flags
            // from the batch are saved.
            smsSeen.apply();
            // Without this call, endTransaction in finally rolls back every row inserted in the
            // loop.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return false;
        } finally {
            // Ends the transaction before the statement is closed, on success and on failure.
            db.endTransaction();
            statement.close();
        }
        return true;
    }

    /**
     * Bulk-loads categories the same way newPostJob loads posts: each element of "c" binds id,
     * name and pid to parameters 1 to 3 of the caller's statement. Any parse or database error is
     * logged, the whole batch is rolled back, and false is returned. No "sst" flags are written.
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean newCatJob(String json, String sqlLiteQuery) {

        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement(sqlLiteQuery);
        db.beginTransaction();
        try {

            JSONObject jsonObject = new JSONObject(json);
            JSONArray cArray = jsonObject.getJSONArray("c");
            for (int i = 0; i < cArray.length(); i++) {
                JSONObject cObject = cArray.getJSONObject(i);
                statement.clearBindings();
                statement.bindString(1, cObject.getString("id"));
                statement.bindString(2, cObject.getString("name"));
                statement.bindString(3, cObject.getString("pid"));
                statement.execute();
            }
            db.setTransactionSuccessful();

        } catch (JSONException e) {
            PapillonUtils.printStackTrace(e);
            return false;
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return false;
        } finally {
            db.endTransaction();
            statement.close();
        }
        return true;
    }

    //migrate messages and posts
    public void old300To400(Context context) {
        // The order of steps matters: the sms rows must be read into memory before the sms table
        // is dropped, and they are inserted only after posts has been recreated. The messages
        // table is emptied without carrying over any rows.
        SQLiteDatabase db = this.getWritableDatabase();

        //1- Recreate messages table
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("CREATE TABLE IF NOT EXISTS messages(kid INTEGER PRIMARY KEY,id TEXT,type TEXT,seen TEXT,message_title TEXT,message_text TEXT,message_image TEXT,message_date TEXT,message_json_todo TEXT,message_toast TEXT,message_has_auto_link TEXT,message_is_html TEXT,notif_title TEXT,notif_text TEXT,notif_text_small TEXT,notif_ticker TEXT,notif_summary TEXT,notif_json_todo TEXT,notif_has_sound TEXT, UNIQUE( id ))");


        //2- Read sms table and fill temp posts
        ArrayList<HashMap<String, String>> tmpMessages = getSmsPostsToMigrate(context);

        //3- Drop old sms table
        String tableName = "sms";
        // After this drop the sms data exists only in tmpMessages.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        //posts
        db.execSQL("DROP TABLE IF EXISTS posts");
        // posts is recreated empty, so after migration it holds only the migrated sms rows.
        db.execSQL("CREATE TABLE posts(kid INTEGER PRIMARY KEY,a TEXT,b TEXT,c TEXT,d TEXT,e TEXT,f TEXT,g TEXT,h TEXT,i TEXT)");

        //4- Insert into posts
        insertMigratedPosts(tmpMessages);
    }

    /**
     * Keeps only sms rows whose id has flag 1 in "sst"; other rows are left out of the migration.
     * Rows are read oldest first by kid, so inserting them in list order keeps their relative
     * order in the new posts table.
     */
    private ArrayList<HashMap<String, String>> getSmsPostsToMigrate(Context context) {
        SharedPreferences SmsSeen = context.getSharedPreferences("sst", Context.MODE_PRIVATE);
        ArrayList<HashMap<String, String>> postsList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM " + "sms" + " ORDER BY " + "kid" + " ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                String sms_id = cursor.getString(cursor.getColumnIndex("id"));
                if (SmsSeen.getInt(sms_id, 0) == 1) {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("a", sms_id);
                    map.put("b", cursor.getString(cursor.getColumnIndex("cnt")));
                    map.put("c", cursor.getString(cursor.getColumnIndex("cid")));
                    map.put("d", cursor.getString(cursor.getColumnIndex("date")));
                    String uhid = cursor.getString(cursor.getColumnIndex("uhid"));
                    // A uhid of "0" is carried as f "0" with no name; any other uhid carries both
                    // the uhid and the row's uname.
                    if (uhid.equals("0")) {
                        map.put("f", "0"); //uhid
                    } else {
                        map.put("f", uhid); //uhid
                        map.put("g", cursor.getString(cursor.getColumnIndex("uname"))); //uname
                    }
                    postsList.add(map);
                }

            } while (cursor.moveToNext());
        }
        closeCursor(cursor);
        return postsList;
    }

    /**
     * Writes the migrated rows through one compiled INSERT in a single transaction. A row with f
     * "0" gets the same fixed author values as newPostJob; any other row uses its uhid, its uname
     * and a picture URL ending in the uhid plus ".jpg". If any row fails, the batch is logged and
     * rolled back, posts stays empty, and nothing is reported to the caller.
     */
    private void insertMigratedPosts(ArrayList<HashMap<String, String>> tmpPosts) {
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteStatement statement = db.compileStatement("INSERT INTO " + "posts" + " (a,b,c,d,e,f,g,h,i) VALUES( ? , ? , ? , ? , ? , ? , ? , ? , ? )");
        db.beginTransaction();
        try {


            // Rows are inserted in list order, so each new kid is larger than the one before it.
            for (int i = 0; i < tmpPosts.size(); i++) {
                HashMap<String, String> map = tmpPosts.get(i);
                statement.clearBindings();
                statement.bindString(1, map.get("a")); //id
                statement.bindString(2, map.get("b")); //text
                statement.bindString(3, map.get("c")); //cat
                statement.bindString(4, map.get("d")); //date
                statement.bindString(5, "1"); //cm_allowed
                String uhid = map.get("f");
                if (uhid.equals("0")) {
                    statement.bindString(6, "papillon");
                    statement.bindString(7, "\u067e\u0627\u067e\u06cc\u0648\u0646");
                    statement.bindString(8, "4175A6");
                    statement.bindString(9, "http://cdn.example/tpic/system.jpg");
                } else {
                    statement.bindString(6, uhid);
                    statement.bindString(7, map.get("g"));
                    statement.bindString(8, "4175A6");
                    statement.bindString(9, "http://pics.example/users/profile_pics/" + uhid + ".jpg");
                }
                statement.execute();
            }
            // Only a loop that finishes without error reaches this point, so the migrated rows are
            // kept all together or not at all.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        } finally {
            db.endTransaction();
            statement.close();
        }
    }

}
