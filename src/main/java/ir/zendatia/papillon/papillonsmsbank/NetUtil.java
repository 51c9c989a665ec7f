package ir.zendatia.papillon.papillonsmsbank;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;

/**
 * Connection state of the device, and the first-run download of the text bank.
 */
public class NetUtil {

    /** What getConnectivityStatus returns when there is no connection. */
    public static final int TYPE_NOT_CONNECTED = -1;

    /** The ConnectivityManager type of the active connection, or TYPE_NOT_CONNECTED. */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return activeNetwork.getType();
        }
        return TYPE_NOT_CONNECTED;
    }

    public static boolean isConnected(Context context) {
        return getConnectivityStatus(context) != TYPE_NOT_CONNECTED;
    }

    /** Like isConnected, and tells the user when there is no connection. */
    public static boolean isConnected_ShowToast(Context context) {
        if (isConnected(context)) {
            return true;
        }
        Toast.makeText(context, "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
        return false;
    }

    /** Downloads the category tree into the cats table; throws when that fails. */
    public static void importCategories(ContentDbHelper db, Context context) throws Exception {
        String json = JSONParser.getRawString("https://api.backend.example/410/op/categories", null, false, context);
        if (!db.newCatJob(json, "INSERT INTO cats (id,name,pid) VALUES( ? , ? , ? )")) {
            throw new Exception("the categories were not imported");
        }
    }

    /** Downloads the bank of texts into the posts table; throws when that fails. */
    public static void importPosts(ContentDbHelper db, Context context) throws Exception {
        String json = JSONParser.getRawString("https://api.backend.example/410/op/posts-bank", null, false, context);
        if (!db.newPostJob(json, PapillonUtils.insertQuery_Post, context)) {
            throw new Exception("the texts were not imported");
        }
    }
}
