package ir.zendatia.papillon.papillonsmsbank;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * Connection state of the device.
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
}
