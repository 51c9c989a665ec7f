/*
 * Turns a click configuration stored as JSON into an Android intent launch, and reports the click
 * when the action asks for it. handleOnClick finds the entry for a click key under "oc", parses
 * it, and picks an action method from its "mt" number: view, explicit class, edit, dial or general
 * intent. Each action method returns whether the click should be reported, and reportAction then
 * hands the token, track name and "soc" value to SdkPrefs. Every action failure goes through
 * handleResult. It either opens the click key itself as a fallback URL when "fa" is 1, or calls
 * the Builder's onClickFailed with the action's type number. The ad request token lives on the
 * Builder and replaces "@req_token" in URLs.
 */
package io.oblavio.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionsCore {

    /**
     * Holds the context, the mutable ad request token and the failure callback. setAdRequestToken
     * writes straight into this object, so the core and the builder that created it see the same
     * token.
     */
    Builder builder;

    protected ActionsCore(Builder builder){
        this.builder = builder;
    }

    public void setAdRequestToken(String adRequestToken){
        builder.adRequestToken = adRequestToken;
    }

    /**
     * Null token or track name becomes an empty string first, so runDispatchTask gets non-null
     * strings here. handleOnClick calls this only after an action returns true, or directly for
     * "mt" 0.
     */
    void reportAction(String trackName, int soc){
        String s1 = "";
        if(builder.adRequestToken != null){
            s1 = builder.adRequestToken;
        }

        String s2 = "";
        if(trackName != null){
            s2 = trackName;
        }
        SdkPrefs.runDispatchTask(getContext(), s1, s2, soc);
    }

    protected Context getContext(){
        return builder.context;
    }

    /**
     * Opens "ur" with ACTION_VIEW. On success it returns the "co" flag, not true, so a launched
     * URL is reported only when "co" is 1. Every failure path returns false through handleResult
     * with action type 1.
     */
    protected boolean actionView(JSONObject jObj, String onClickKey){

        // Read before the try so the outer catch can still choose between the fallback URL and the
        // failure callback.
        boolean canShowError = isFallbackEnabled(jObj);

        try {

            Uri uri = null;

            if(existInJSON(jObj, "ur"))
            {
                String query = null;
                try{
                    // To replace @req_token
                    query = jObj.getString("ur").replace("@req_token", builder.adRequestToken != null ? builder.adRequestToken : "");
                }catch (Exception ex){
                    SdkUtils.logException(ex);
                }

                // If getString threw, query is null and parseUri retries on the raw value; it also
                // yields null on failure, which ends at the uri check. Example: "a@req_token" with
                // token "T1" becomes "aT1", and with no token it becomes "a".
                if(query != null)
                    uri = Uri.parse(query);
                else
                    uri = parseUri(jObj);
            }

            if(uri == null)
                return handleResult(canShowError, 1, onClickKey);

            boolean cff = false;
            try
            {
                // A "co" that is not an int sets cff to true, so a successful launch is still
                // reported.
                cff = existInJSON(jObj, "co") && jObj.getInt("co") == 1;
            } catch (Exception e) { SdkUtils.logException(e); cff = true; }


            boolean inb = false;
            try
            {
                if(existInJSON(jObj, "inb"))
                {
                    inb = jObj.getInt("inb") == 1;
                }
            } catch (Exception e) { SdkUtils.logException(e); inb = false; }

            // Open url in custom chrome tabs
            if(inb && SdkPrefs.isPackageInstalled("com.android.chrome", getContext())){
                // The in-browser path returns before the "pg"/"spi" package handling and the
                // resolveActivity check.
                new CustomTabsOpener().openUrl(getContext(), uri);
                return cff;
            }

            String packageName = null;
            try
            {
                if(existInJSON(jObj, "pg"))
                {
                    packageName = jObj.getString("pg");
                }
            } catch (Exception e) { SdkUtils.logException(e); }

            boolean spi = false;
            try
            {
                // "spi" is read only when a package is named. It turns a missing package into a
                // failure instead of letting any app handle the URI.
                if(packageName != null && existInJSON(jObj, "spi"))
                {
                    spi = jObj.getInt("spi") == 1;
                }
            } catch (Exception e) { SdkUtils.logException(e); spi = false; }

            Intent intent = new Intent(Intent.ACTION_VIEW);

            // step is false only when "pg" names a package that is not installed. Example: with
            // that package missing, "spi" 1 fails with type 1, while "spi" 0 sends the intent
            // without setPackage to any handler.
            boolean step = true;

            if(packageName != null)
            {
                if(SdkPrefs.isPackageInstalled(packageName, getContext()))
                {
                    intent.setPackage(packageName);
                    step = true;
                }
                else
                    step = false;
            }

            SdkUtils.logWarn("URI", uri.toString());

            if(spi && !step)
            {
                return handleResult(canShowError, 1, onClickKey);
            }

            intent.setData(uri);

            // Check that we have something to handle intent
            if(intent.resolveActivity(getContext().getPackageManager()) != null)
            {
                // startActivity runs only when some activity resolves; otherwise the failure route
                // below is taken.
                getContext().startActivity(intent);
                return cff;
            }

            return handleResult(canShowError, 1, onClickKey);
        }
        catch (Exception ex)
        {
            SdkUtils.logException(ex);
            return handleResult(canShowError, 1, onClickKey);
        }
    }

    /**
     * Opens a URL directly, with no JSON, token substitution, fallback, failure callback or
     * reporting; any exception is only logged. The boxed inb is unboxed in the condition.
     */
    protected void actionOverrideWithOutOnClick_OpenUrl(String url, Boolean inb) {
        try
        {
            Uri uri = Uri.parse(url);

            // Open url in custom chrome tabs
            if(inb && SdkPrefs.isPackageInstalled("com.android.chrome", getContext())){
                new CustomTabsOpener().openUrl(getContext(), uri);
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            // Check that we have something to handle intent
            if(intent.resolveActivity(getContext().getPackageManager()) != null)
            {
                getContext().startActivity(intent);
            }
        }
        catch (Exception ex)
        {
            SdkUtils.logException(ex);
        }
    }

    /**
     * True only when "fa" is present, non-null and equal to 1. A non-int "fa" is logged and counts
     * as false.
     */
    boolean isFallbackEnabled(JSONObject jObj){
        boolean canShowError = false;

        try
        {
            canShowError = existInJSON(jObj, "fa") && jObj.getInt("fa") == 1;
        }catch (Exception ex) { SdkUtils.logException(ex);}
        return canShowError;
    }

    void openFallbackUrl(int actionType, String onClickKey){
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(onClickKey
                    .replace("@req_token", builder.adRequestToken != null ? builder.adRequestToken : "")));
            getContext().startActivity(intent);
        }catch (Exception ex){
            SdkUtils.logException(ex);
            builder.onClickFailed(actionType);
        }
    }

    /**
     * Launches an explicit component built from "pg" and "cl", with optional typed extras from
     * "xt". It returns true on launch instead of reading "co", and fails with type 2. Example:
     * "pg" "a.b" with "cl" "Main" targets a.b.Main inside a.b.
     */
    protected boolean actionClass(JSONObject jObj, String onClickKey)
    {
        boolean canShowError = isFallbackEnabled(jObj);

        try
        {
            String packageName = null;
            try
            {
                if(existInJSON(jObj, "pg"))
                {
                    packageName = jObj.getString("pg");
                    // A package that is not installed is folded into null, so the check below
                    // fails with type 2.
                    if(!SdkPrefs.isPackageInstalled(packageName, getContext()))
                        packageName = null;
                }
            } catch (Exception e) { SdkUtils.logException(e); packageName = null; }

            JSONArray extras = null;

            try
            {
                if(existInJSON(jObj, "xt"))
                {
                    extras = jObj.getJSONArray("xt");
                }
            } catch (Exception e) { SdkUtils.logException(e); }


            String className = null;

            try
            {
                if(existInJSON(jObj, "cl"))
                {
                    className = jObj.getString("cl");
                }
            } catch (Exception e) { SdkUtils.logException(e); }

            if(packageName != null && className != null)
            {
                Intent intent = createIntent(className, extras, packageName);

                if(intent != null)
                {
                    // Restricts resolution to the package already named in the component set by
                    // createIntent.
                    intent.setPackage(packageName);
                    // Check that we have something to handle intent
                    if(intent.resolveActivity(getContext().getPackageManager()) != null)
                    {
                        getContext().startActivity(intent);
                        return true;
                    }
                }

                return handleResult(canShowError, 2, onClickKey);
            }

            return handleResult(canShowError, 2, onClickKey);

        }catch (Exception ex) { SdkUtils.logException(ex); return handleResult(canShowError, 2, onClickKey);}
    }

    /**
     * ACTION_EDIT on the raw "ur" through parseUri, with no token substitution. Unlike actionView,
     * a "pg" package that is not installed fails at once without needing "spi". Fails with type 3
     * and returns true on launch.
     */
    protected boolean actionEdit(JSONObject jObj, String onClickKey)
    {
        boolean canShowError = isFallbackEnabled(jObj);

        try
        {
            Uri uri = parseUri(jObj);

            if(uri == null)
                return handleResult(canShowError, 3, onClickKey);

            String packageName = null;
            try
            {
                if(existInJSON(jObj, "pg"))
                {
                    packageName = jObj.getString("pg");
                }
            } catch (Exception e) { SdkUtils.logException(e); }

            Intent intent = new Intent(Intent.ACTION_EDIT);

            if(packageName != null)
            {
                if(SdkPrefs.isPackageInstalled(packageName, getContext()))
                {
                    intent.setPackage(packageName);
                }
                else
                    return handleResult(canShowError, 3, onClickKey);
            }

            SdkUtils.logWarn("URI", uri.toString());

            intent.setData(uri);

            // Check that we have something to handle intent
            if(intent.resolveActivity(getContext().getPackageManager()) != null)
            {
                getContext().startActivity(intent);
                return true;
            }

            return handleResult(canShowError, 3, onClickKey);

        }catch (Exception ex) { SdkUtils.logException(ex); return handleResult(canShowError, 3, onClickKey);}
    }

    /**
     * Always returns false, so callers can return its result directly and a failed action is never
     * reported.
     */
    boolean handleResult(boolean canShowError, int actionType, String onClickKey) {
        if (canShowError) openFallbackUrl(actionType, onClickKey);
        else builder.onClickFailed(actionType);

        return false;
    }

    /**
     * ACTION_DIAL opens a dialer with the number filled in rather than placing the call. Uses the
     * raw "ur" without token substitution and fails with type 4.
     */
    protected boolean actionDial(JSONObject jObj, String onClickKey)
    {
        boolean canShowError = isFallbackEnabled(jObj);

        try
        {
            Uri uri = parseUri(jObj);

            if(uri == null)
                return handleResult(canShowError, 4, onClickKey);

            // For Phone Call open on android is DIAL
            Intent intent = new Intent(Intent.ACTION_DIAL);

            intent.setData(uri);

            // Check that we have something to handle intent
            if(intent.resolveActivity(getContext().getPackageManager()) != null)
            {
                getContext().startActivity(intent);
                return true;
            }

            return handleResult(canShowError, 4, onClickKey);

        }catch (Exception ex) { SdkUtils.logException(ex); return handleResult(canShowError, 4, onClickKey);}
    }

    /**
     * Returns null when "ur" is absent or JSON null. Uri.parse does not validate, so any string
     * present yields a Uri.
     */
    Uri parseUri(JSONObject jObj)
    {
        try
        {
            if(jObj.has("ur") && !jObj.isNull("ur"))
            {
                return Uri.parse(jObj.getString("ur"));
            }
        } catch (Exception e) { SdkUtils.logException(e); }

        return null;
    }

    /**
     * Builds a general intent whose action string comes from the required "ian". It can add a MIME
     * type from "in", a category from "icg", a package from "pg"/"spi", typed extras from "xt" and
     * flags from "ifg". Returns "co" on success and fails with type 11.
     */
    protected boolean actionGeneral(JSONObject jObj, String onClickKey)
    {
        boolean canShowError = isFallbackEnabled(jObj);

        try
        {
            boolean cff = false;
            try
            {
                cff = existInJSON(jObj, "co") && jObj.getInt("co") == 1;
            } catch (Exception e) { SdkUtils.logException(e); cff = true; }

            Uri uri = null;

            if(existInJSON(jObj, "ur"))
            {
                String query = null;
                try{
                    // To replace @req_token
                    query = jObj.getString("ur").replace("@req_token", builder.adRequestToken != null ? builder.adRequestToken : "");
                }catch (Exception ex){
                    SdkUtils.logException(ex);
                }

                if(query != null)
                    uri = Uri.parse(query);
                else
                    uri = parseUri(jObj);
            }

            if(uri == null)
                return handleResult(canShowError, 11, onClickKey);

            String ian = null;

            try
            {
                if(existInJSON(jObj, "ian"))
                {
                    ian = jObj.getString("ian");
                }
            } catch (Exception e) { SdkUtils.logException(e); }

            // No intent can be built without an action string, so a missing "ian" fails before
            // anything else is read.
            if(ian == null)
                return handleResult(canShowError, 11, onClickKey);

            String in = null;

            try
            {
                if(existInJSON(jObj, "in"))
                {
                    in = jObj.getString("in");
                }
            } catch (Exception e) { SdkUtils.logException(e); }

            String ictg = null;

            try
            {
                if(existInJSON(jObj, "icg"))
                {
                    ictg = jObj.getString("icg");
                }
            } catch (Exception e) { SdkUtils.logException(e); }

            String packageName = null;
            try
            {
                if(existInJSON(jObj, "pg"))
                {
                    packageName = jObj.getString("pg");
                }
            } catch (Exception e) { SdkUtils.logException(e); }

            boolean spi = false;
            try
            {
                if(packageName != null && existInJSON(jObj, "spi"))
                {
                    spi = jObj.getInt("spi") == 1;
                }
            } catch (Exception e) { SdkUtils.logException(e); }

            Intent intent = new Intent(ian);

            // setDataAndType is needed because on Intent setData clears any type and setType
            // clears any data, so calling them in turn would lose one of them.
            if(in != null)
                intent.setDataAndType(uri, in);
            else
                intent.setData(uri);

            if(ictg != null)
                intent.addCategory(ictg);

            boolean step = true;

            if(packageName != null)
            {
                if(SdkPrefs.isPackageInstalled(packageName, getContext()))
                {
                    intent.setPackage(packageName);
                    step = true;
                }
                else
                    step = false;
            }

            if(spi && !step)
            {
                return handleResult(canShowError, 11, onClickKey);
            }


            // Each "xt" entry holds "xty" type (case-insensitive), "xky" key and "xvl" value.
            // Example: type "Int", key "n", value "5" puts int 5 under "n". Value "five" throws,
            // and only that entry is skipped. Unknown types are ignored, and "boolean" gives false
            // for anything but "true".
            if(existInJSON(jObj, "xt"))
            {
                try{
                    JSONArray extras = jObj.getJSONArray("xt");

                    for(int i = 0; i < extras.length(); i++)
                    {
                        try{
                            JSONObject extra = extras.getJSONObject(i);
                            String extraType = extra.getString("xty").toLowerCase();
                            String extraKey = extra.getString("xky");
                            String extraValue = extra.getString("xvl");
                            switch(extraType)
                            {
                                case "string" : intent.putExtra(extraKey, extraValue); break;
                                case "int" : intent.putExtra(extraKey, Integer.parseInt(extraValue)); break;
                                case "boolean" : intent.putExtra(extraKey, Boolean.parseBoolean(extraValue)); break;
                                case "double" : intent.putExtra(extraKey, Double.parseDouble(extraValue)); break;
                                case "float" : intent.putExtra(extraKey, Float.parseFloat(extraValue)); break;
                                case "long" : intent.putExtra(extraKey, Long.parseLong(extraValue)); break;
                                default : break;
                            }
                        }catch (Exception ex) { SdkUtils.logException(ex); }
                    }
                }catch (Exception ex) { SdkUtils.logException(ex); }
            }

            if(existInJSON(jObj, "ifg"))
            {
                try{
                    JSONArray flags = jObj.getJSONArray("ifg");

                    for(int i = 0; i < flags.length(); i++)
                    {
                        try{
                            int mask = flags.getInt(i);
                            // URI-grant bits are cleared from each flag value, so the
                            // configuration cannot make the intent grant read, write, persistable
                            // or prefix URI access. Other bits pass, and values from several
                            // entries accumulate because addFlags ORs them in.
                            mask &= ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                            intent.addFlags(mask);
                        }catch (Exception ex) { SdkUtils.logException(ex); }
                    }
                }catch (Exception ex) { SdkUtils.logException(ex); }
            }

            // Check that we have something to handle intent
            if(intent.resolveActivity(getContext().getPackageManager()) != null)
            {
                getContext().startActivity(intent);
                return cff;
            }

            return handleResult(canShowError, 11, onClickKey);

        }catch (Exception ex) { SdkUtils.logException(ex); return handleResult(canShowError, 11, onClickKey);}
    }

    /**
     * Returns null when the package is not installed or anything throws. Extras follow the same
     * "xty"/"xky"/"xvl" scheme as actionGeneral, and a bad entry is skipped alone.
     */
    private Intent createIntent(String className, JSONArray extras, String packageName)
    {
        try
        {
            if(!SdkPrefs.isPackageInstalled(packageName, getContext()))
                return null;

            String fullClassName = packageName + "."+className;

            Intent intent = new Intent();
            intent.setClassName(packageName, fullClassName);

            if(extras != null)
            {
                try{
                    for(int i = 0; i < extras.length(); i++)
                    {
                        try{
                            JSONObject extra = extras.getJSONObject(i);
                            String extraType = extra.getString("xty").toLowerCase();
                            String extraKey = extra.getString("xky");
                            String extraValue = extra.getString("xvl");
                            switch(extraType)
                            {
                                case "string" : intent.putExtra(extraKey, extraValue); break;
                                case "int" : intent.putExtra(extraKey, Integer.parseInt(extraValue)); break;
                                case "boolean" : intent.putExtra(extraKey, Boolean.parseBoolean(extraValue)); break;
                                case "double" : intent.putExtra(extraKey, Double.parseDouble(extraValue)); break;
                                case "float" : intent.putExtra(extraKey, Float.parseFloat(extraValue)); break;
                                case "long" : intent.putExtra(extraKey, Long.parseLong(extraValue)); break;
                                default : break;
                            }
                        }catch (Exception ex) { SdkUtils.logException(ex); }
                    }
                }catch (Exception ex) { SdkUtils.logException(ex); }
            }

            return intent;
        }
        catch (Exception ex) { SdkUtils.logException(ex); return null;}
    }

    /**
     * True when the key is present and not JSON null. A null jObj throws inside, is logged, and
     * gives false.
     */
    protected boolean existInJSON(JSONObject jObj, String str)
    {
        try
        {
            return jObj.has(str) && !jObj.isNull(str);
        } catch (Exception e) {
            SdkUtils.logException(e);
        }

        return false;
    }

    /**
     * The entry under "oc" is read as a string and parsed as a new JSONObject. A missing "oc" or
     * missing key only logs a warning and does not call onClickFailed.
     */
    public void handleOnClick(JSONObject stateObject, String onClickKey) {
        try {
            if(existInJSON(stateObject, "oc"))
            {
                JSONObject oc = stateObject.getJSONObject("oc");

                if(existInJSON(oc, onClickKey))
                {

                    JSONObject jObj = new JSONObject(oc.getString(onClickKey));

                    String trackName = null;
                    if(existInJSON(jObj, "tn"))
                    {
                        trackName = jObj.getString("tn");
                    }

                    // "soc" defaults to 0. A missing "tn" stays null and becomes an empty string
                    // in reportAction.
                    int soc = 0;
                    if(existInJSON(jObj, "soc"))
                    {
                        soc = jObj.getInt("soc");
                    }

                    if(existInJSON(jObj, "mt"))
                    {
                        // "mt" 0 reports without launching anything. Unknown numbers, or a missing
                        // "mt", do nothing. The toast below shows whenever "ts" is non-empty,
                        // whatever the action result.
                        switch (jObj.getInt("mt"))
                        {
                            case 1 :
                                if(actionView(jObj, onClickKey))
                                    reportAction(trackName, soc);
                                break;
                            case 2 :
                                if(actionClass(jObj, onClickKey))
                                    reportAction(trackName, soc);
                                break;
                            case 3 :
                                if(actionEdit(jObj, onClickKey))
                                    reportAction(trackName, soc);
                                break;
                            case 4 :
                                if(actionDial(jObj, onClickKey))
                                    reportAction(trackName, soc);
                                break;
                            case 11 :
                                if(actionGeneral(jObj, onClickKey))
                                    reportAction(trackName, soc);
                                break;
                            case 0 :
                                reportAction(trackName, soc);
                                break;
                            default :
                                break;
                        }
                    }

                    try
                    {
                        if(existInJSON(jObj, "ts") && !jObj.get("ts").equals(""))
                            Toast.makeText(getContext(), jObj.getString("ts"), Toast.LENGTH_LONG).show();

                    } catch (Exception e) { SdkUtils.logException(e); }
                }
                else
                    SdkUtils.logWarn("no url or null", onClickKey);
            }
            else
                SdkUtils.logWarn("no onclick or null", onClickKey);
        }
        catch (Exception ex) { SdkUtils.logException(ex);
            // Only exceptions escaping the outer try reach here, such as "oc" not being an object
            // or the entry not parsing as JSON, and they report -1.
            builder.onClickFailed(-1);
        }
    }

    /**
     * Subclasses supply onClickFailed, which receives 1, 2, 3, 4 or 11 from the actions, or -1
     * from handleOnClick.
     */
    public static abstract class Builder{
        protected Context context;
        protected String adRequestToken;

        protected Builder(Context context){
            this.context = context;
        }

        public Builder setAdRequestToken(String adRequestToken) {
            this.adRequestToken = adRequestToken;
            return this;
        }

        /**
         * Passes this builder itself, so a token set later through either object is seen by both.
         */
        public ActionsCore build(){
            return new ActionsCore(this);
        }

        public abstract void onClickFailed(int actionType);
    }
}
