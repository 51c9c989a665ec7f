/*
 * Keeps the signed-in user's profile in the private "uPref" preferences file, through static
 * getters and setters that open the file on every call. `loginUser` writes the whole profile and
 * sets "isLoggedIn". `logoutUser` puts guest defaults back, resets the sync markers in
 * "lastTime_checked" and clears the user identifier in two third-party SDKs. Readers use sentinels
 * rather than null in several places: "-1" means no hid, token or picture, and the text "null"
 * given to setters is stored as a real null. `refreshTokenAndPicUrl` derives the token and picture
 * address from the stored hid, so it has effect only once hid is set, for example by
 * `syncHidFromUid`.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import io.oblavio.sdk.Oblavio;

public class UserFunction {

    /**
     * Defaults to false when the key was never written, so a fresh install counts as logged out.
     */
    public static boolean isUserLoggedIn(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        return userPref.getBoolean("isLoggedIn", false);
    }

    public static String getUserHID(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        // The "-1" default is the same value `logoutUser` writes, so a never-logged-in user and a
        // logged-out user read alike.
        String hid = userPref.getString("hid", "-1");
        return hid;
    }

    public static String getUserDisplayName(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        String name = userPref.getString("name", "کاربر مهمان");
        return name;
    }

    public static String getUserMail(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        String mail = userPref.getString("email", null);
        return mail;
    }

    public static void setUserMail(Context context, String mail) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPref.edit();
        // The literal text "null" is saved as an absent value; a null argument throws
        // NullPointerException at `equals`.
        editor.putString("email", (mail.equals("null") ? null : mail));
        editor.apply();
    }

    static void logoutUser(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("uPref", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isLoggedIn", false);
        editor.putString("name", "کاربر مهمان");
        editor.putString("username", null);
        editor.putString("email", null);
        editor.putString("mobile", null);
        editor.putString("hid", "-1");
        editor.putString("token", "-1");
        editor.putString("pic_url", "-1");
        editor.putString("bio", "");
        editor.putString("color", "4175A6");
        // `commit` writes to disk before returning, unlike the `apply` used by the setters, so the
        // guest profile is stored before the SDK identifiers are cleared.
        editor.commit();

        // Each line opens its own editor for one key: the "_w" keys are reset to -1 and the "_lo"
        // keys to 0.
        context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE).edit().putInt("ltime_syncfollowings_w", -1).apply();
        context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE).edit().putInt("ltime_syncfollowings_lo", 0).apply();
        context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE).edit().putInt("ltime_synclikes_w", -1).apply();
        context.getSharedPreferences("lastTime_checked", Context.MODE_PRIVATE).edit().putInt("ltime_synclikes_lo", 0).apply();

        //clear the user identifier for Oblavio
        Oblavio.setUserIdentifier(context, null);

        //log out user for crashlytics
        try {
            // Any exception from the crash reporter is only printed, so logout still completes.
            Crashlytics.setUserIdentifier("");
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }
    }

    /**
     * Always returns true once it gets past the preference writes; mobile and mail may be null and
     * are stored as given unless they are the text "null".
     */
    public static boolean loginUser(Activity activity, String name, String username, String mobile, String mail, String hid, String token, String pic_url, String color) {

        SharedPreferences.Editor editor = activity.getSharedPreferences("uPref", Context.MODE_PRIVATE).edit();
        // The null check comes before `equals`, so null passes through unchanged, unlike the
        // single-field setters.
        mobile = (mobile != null && mobile.equals("null")) ? null : mobile;
        mail = (mail != null && mail.equals("null")) ? null : mail;
        editor.putBoolean("isLoggedIn", true);
        editor.putString("name", name);
        editor.putString("username", username);
        editor.putString("mobile", mobile);
        editor.putString("email", mail);
        editor.putString("hid", hid);
        editor.putString("token", token);
        editor.putString("pic_url", pic_url);
        editor.putString("color", color);
        editor.commit();

        //set user identifier for Oblavio
        Oblavio.setUserIdentifier(activity, hid);

        //add user id for Crashlytics
        try {
            Crashlytics.setUserIdentifier(hid);
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
        }

        return true;
    }

    /**
     * Copies the value stored under "uid" into "hid", or "-1" if there is none; it returns false
     * only if the editor throws, and `apply` saves asynchronously.
     */
    static boolean syncHidFromUid(Context context) {

        SharedPreferences shPreferences = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPreferences.edit();

        try {
            editor.putString("hid", shPreferences.getString("uid", "-1"));
            editor.apply();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static void refreshTokenAndPicUrl(Context context) {

        SharedPreferences shPreferences = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shPreferences.edit();

        try {
            //renew the token from hid
            String new_token = shPreferences.getString("hid", "-1");
            if (!new_token.equals("-1")) {
                // For each of the first 20 characters of hid, its position in the first table
                // string selects the character at the same position in the second; a character not
                // found there, such as '-', is copied unchanged. A hid shorter than 20 characters
                // makes `charAt` throw, the catch below swallows it, and because `commit` comes
                // later neither token nor pic_url is saved.
                String format = "0123456789.abcdefghijklmnopqrstuvwxyz";
                String output = "hu39o5tq7d64xny21p8ziabgn0wlkscmrfjve";
                char[] result = new char[20];

                for (int i = 0; i < 20; ++i) {
                    char ch = new_token.charAt(i);
                    int index = format.indexOf(ch);
                    if (index != -1) {
                        result[i] = output.charAt(index);
                    } else {
                        result[i] = ch;
                    }
                }
                editor.putString("token", new String(result));
            }

            //renew the pic_url
            boolean isUPicUploaded = shPreferences.getBoolean("isUserPicUploaded", false);
            // The address is rebuilt only when the upload flag is set; the counter is appended as
            // a query, so each counter value gives a distinct address for the same hid.
            if (isUPicUploaded) {
                int pCounter = shPreferences.getInt("pcounter", 0);
                String pic_url = "http://uploads.example/users/profile_pics/" + getUserHID(context) + ".jpg?" + pCounter;
                editor.putString("pic_url", pic_url);
            }
            // A single commit saves both the token and the picture address, or neither if anything
            // above threw.
            editor.commit();
        } catch (Exception ignored) {
        }
    }

    public static String getUserPicUrl(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        String pic_url = userPref.getString("pic_url", "-1");
        return pic_url;
    }

    static void setUserPicUrl(Context context, String pic_url) {
        SharedPreferences.Editor editor = context.getSharedPreferences("uPref", Context.MODE_PRIVATE).edit();
        editor.putString("pic_url", pic_url);
        editor.apply();
    }

    public static void setUserName(Context context, String new_name) {
        SharedPreferences.Editor editor = context.getSharedPreferences("uPref", Context.MODE_PRIVATE).edit();
        editor.putString("name", new_name);
        editor.apply();
    }

    public static String getUserMobile(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        String mobile = userPref.getString("mobile", null);
        return mobile;
    }

    static String getUserMobileNumber(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        String mobile = userPref.getString("mobile", null);
        // Keeps the text after the first ';', e.g. "a;b" becomes "b"; with no ';', `indexOf` gives
        // -1 and `substring(0)` returns the whole value; null and "null" are returned as they are.
        mobile = (mobile == null || mobile.equals("null")) ? mobile : mobile.substring(mobile.indexOf(";") + 1);
        return mobile;
    }

    public static void setUserMobile(Context context, String mobile) {
        SharedPreferences.Editor editor = context.getSharedPreferences("uPref", Context.MODE_PRIVATE).edit();
        // As in `setUserMail`, the text "null" is stored as absent and a null argument throws at
        // `equals`.
        editor.putString("mobile", (mobile.equals("null") ? null : mobile));
        editor.apply();
    }

    public static String getUserColor(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        // This default matches the colour `logoutUser` writes back.
        return userPref.getString("color", "4175A6");
    }

    public static void setUserColor(Context context, String color) {
        SharedPreferences.Editor editor = context.getSharedPreferences("uPref", Context.MODE_PRIVATE).edit();
        editor.putString("color", color);
        editor.apply();
    }

    public static String getUserToken(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        String token = userPref.getString("token", "-1");
        return token;
    }

    public static String getUser_UserName(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        String username = userPref.getString("username", null);
        return username;
    }

    public static void setUser_UserName(Context context, String mobile) {
        SharedPreferences.Editor editor = context.getSharedPreferences("uPref", Context.MODE_PRIVATE).edit();
        // The argument, named `mobile`, is stored under "username", the key that
        // `getUser_UserName` reads.
        editor.putString("username", mobile);
        editor.apply();
    }

    public static String getUserBio(Context context) {
        SharedPreferences userPref = context.getSharedPreferences("uPref", Context.MODE_PRIVATE);
        // An empty string, not null, is both the default here and the value `logoutUser` writes.
        String bio = userPref.getString("bio", "");
        return bio;
    }

    public static void setUserBio(Context context, String bio) {
        SharedPreferences.Editor editor = context.getSharedPreferences("uPref", Context.MODE_PRIVATE).edit();
        editor.putString("bio", bio);
        editor.apply();
    }
}
