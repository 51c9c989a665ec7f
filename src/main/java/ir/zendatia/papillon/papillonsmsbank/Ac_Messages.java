/*
 * Shows the messages stored in the local content database as a card list, and can first sync them
 * with the server. When the screen is opened from the menu while online, one chain of tasks runs:
 * FetchValidIdsTask gets the public message ids and drops the ones already stored, then
 * FetchMessagesTask downloads and stores the rest. The same two steps then run for the personal
 * ids, and LoadLocalMessagesTask finally reads the database and attaches MessageAdapter. Otherwise
 * the chain skips straight to the local load. Every task starts the next from onPostExecute on the
 * UI thread, so only one step runs at a time, and the messages field holds the list that the
 * adapter reads. A shared overlay shows the loading, retry and hidden states, and each card's tap
 * action is built from the JSON stored with its message.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ir.zendatia.papillon.papillonsmsbank.dbs.ContentDbHelper;
import ir.zendatia.papillon.papillonsmsbank.dialogs.D_SearchOffline;
import ir.zendatia.papillon.papillonsmsbank.util.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ac_Messages extends Activity {

    /**
     * Rows read from the database, one map per message with keys such as seen, message_title and
     * message_json_todo. LoadLocalMessagesTask sets it on its worker thread, and the adapter only
     * reads it after that task's onPostExecute.
     */
    private ArrayList<HashMap<String, String>> messages;
    /**
     * True only when the launching intent carries the extra fromMenu set to true. It picks the
     * full server sync over the local-only load and turns off the row slide-in animation.
     */
    private boolean isFromMenu = false;
    /**
     * The overlay is shown before any task starts, so it covers the list until a task hides it or
     * turns it into a retry button. When the intent has no extras, getExtras gives no bundle and
     * the call throws; the catch turns that into false, the same as a missing key.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_messages);
        showLoading();
        try {
            Bundle bnd = getIntent().getExtras();
            isFromMenu = bnd.getBoolean("fromMenu");
        } catch (Exception e) {
            isFromMenu = false;
        }
        // The server sync runs only when the device is online and the screen was opened from the
        // menu. In every other case stored messages are loaded directly, and offline users also
        // get a toast first.
        if (NetUtil.isConnected(getApplicationContext())) {
            if (!isFromMenu) {
                new LoadLocalMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new FetchValidIdsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            Toast.makeText(getApplicationContext(), "شما به اینترنت متصل نیستید ، نمایش پیام های ذخیره شده", Toast.LENGTH_LONG).show();
            new LoadLocalMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        Typeface tf= Helper.getFontTypeFace(getApplicationContext());
        ((TextView)findViewById(R.id.tv_title)).setTypeface(tf);
        findViewById(R.id.fr_acbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Puts the overlay back into its spinning state and removes any retry listener, so taps made
     * while a request is running start nothing.
     */
    private void showLoading() {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_error).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.GONE);
        findViewById(R.id.ll_loading).setOnClickListener(null);
    }

    /**
     * Turns the whole overlay into a retry button: the spinner is swapped for the retry view and
     * the given text, and the listener goes on ll_loading itself. The listener decides what to
     * restart.
     */
    private void showRetry(String action, View.OnClickListener onClick) {
        findViewById(R.id.ll_loading).setVisibility(View.VISIBLE);
        findViewById(R.id.newpbar).setVisibility(View.GONE);
        findViewById(R.id.retry).setVisibility(View.VISIBLE);
        TextView tv = (TextView) findViewById(R.id.tv_error);
        tv.setText(action);
        tv.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
        tv.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_loading).setOnClickListener(onClick);
    }

    /**
     * Called only after the local load succeeds, once the list or the empty-state text is ready.
     */
    private void hideLoading() {
        findViewById(R.id.ll_loading).setVisibility(View.GONE);
    }

    /***************************
     * Items Actions
     */
    private View.OnClickListener createItemClickListener(HashMap<String, String> item) {
        // Builds the tap action for one message from its message_json_todo JSON. The onclick_type
        // picks the action: 1 opens an activity of this app, 2 views a URL, 3 and 4 hand a package
        // and a web URL to Market, 5 only shows the toast, and 7 opens the offline search dialog.
        // Any other number leaves the listener null. Any parse failure, such as bad JSON or a
        // missing onclick_type, also returns null, so the card gets no action.
        try {
            final Context context = getApplicationContext();
            String msg_json_todo = item.get("message_json_todo");
            final JSONObject jsonToDo = new JSONObject(msg_json_todo);
            String toastToDo;
            // The toast is optional: a missing or empty toast value becomes null, and each action
            // then skips its toast.
            try {
                toastToDo = jsonToDo.getString("toast");
                if (toastToDo.equals("")) {
                    toastToDo = null;
                }
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                toastToDo = null;
            }
            // The listeners are anonymous classes that run later, so they can only capture an
            // effectively final copy of the toast text.
            final String finalToastToDo = toastToDo;

            int onClickType = Integer.parseInt(jsonToDo.getString("onclick_type"));
            View.OnClickListener currentItemActionListener = null;

            switch (onClickType) {
                case 1: // is a class
                    // These getString calls throw when a key is missing. That is caught by the
                    // outer try, so a type 1 item without extras gets no listener at all.
                    final String className = jsonToDo.getString("class_name");
                    final String classExtras = jsonToDo.getString("extras");
                    currentItemActionListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openTargetActivity(className, classExtras);
                            if (finalToastToDo != null) {
                                PapillonUtils.showLongToast(context, finalToastToDo);
                            }
                        }
                    };
                    break;

                case 2: // is a url
                    final String url = jsonToDo.getString("url");
                    currentItemActionListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            if (finalToastToDo != null) {
                                PapillonUtils.showLongToast(context, finalToastToDo);
                            }
                        }
                    };
                    break;

                case 3: // is an app
                    final String app_package = jsonToDo.getString("app_package");
                    final String open_in_web = jsonToDo.getString("url");
                    currentItemActionListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Market.OpenAppInMarket(Ac_Messages.this, app_package, open_in_web);
                            if (finalToastToDo != null) {
                                PapillonUtils.showLongToast(context, finalToastToDo);
                            }
                        }
                    };
                    break;

                case 4: // app package with web fallback url
                    final String app_package1 = jsonToDo.getString("app_package");
                    final String open_in_web1 = jsonToDo.getString("url");
                    currentItemActionListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Market.openMarketOrFallback(Ac_Messages.this, app_package1, open_in_web1);
                            if (finalToastToDo != null) {
                                PapillonUtils.showLongToast(context, finalToastToDo);
                            }
                        }
                    };
                    break;

                case 5: // toast only
                    currentItemActionListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (finalToastToDo != null) {
                                PapillonUtils.showLongToast(context, finalToastToDo);
                            }
                        }
                    };
                    break;

                case 7: // search offline
                    currentItemActionListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            D_SearchOffline Fragment_Dialog = new D_SearchOffline(Ac_Messages.this);
                            Fragment_Dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            Fragment_Dialog.show();
                            if (finalToastToDo != null) {
                                PapillonUtils.showLongToast(context, finalToastToDo);
                            }
                        }
                    };
                    break;
            }
            return currentItemActionListener;
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            return null;
        }
    }

    /**
     * Loads the target activity by its name relative to the app package and starts it with extras
     * decoded from a ### separated string. If the class is missing, an extra has an unknown type
     * or a number fails to parse, nothing starts and Ac_Splash.showProblem is shown instead.
     */
    private void openTargetActivity(String className, String extras) {
        Class<?> cls = null;
        boolean success = true;
        String targetActivityFullName = getPackageName() + "." + className;

        if (targetActivityFullName != null) {
            try {
                cls = Class.forName(targetActivityFullName);
            } catch (ClassNotFoundException e) {
                success = false;
                PapillonUtils.printStackTrace(e);
            }
        }

        if (success) {
            Intent intent = new Intent(Ac_Messages.this, cls);
            if (extras != null && !extras.equals("")) {
                try {
                    // For example, int###page###3###String###q###abc splits into six parts and
                    // gives an int extra page=3 and a String extra q=abc.
                    String[] parts = extras.split("###");

                    // extras are triples of type###key###value
                    if (parts.length % 3 == 0) {
                        for (int i = 0; i < parts.length; i += 3) {
                            String type = parts[i];
                            String key = parts[i + 1];
                            String value = parts[i + 2];

                            switch (type) {
                                case "boolean":
                                case "Boolean":
                                    // Boolean.parseBoolean never throws, so any value other than
                                    // true, in any letter case, becomes false. Integer.parseInt
                                    // throws on text like abc, and the catch below turns that into
                                    // a failure.
                                    intent.putExtra(key, Boolean.parseBoolean(value));
                                    break;

                                case "Int":
                                case "int":
                                    intent.putExtra(key, Integer.parseInt(value));
                                    break;

                                case "String":
                                case "string":
                                    intent.putExtra(key, value);
                                    break;

                                default:
                                    success = false;
                                    break;
                            }

                            // The first unknown type stops the loop, and the activity is not
                            // started.
                            if (!success) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    success = false;
                    PapillonUtils.printStackTrace(e);
                }
            }

            if (success) {
                startActivity(intent);
            }
        }

        if (!success) {
            Ac_Splash.showProblem(getApplicationContext());
        }
    }

    /**********************
     * Fetch valid message ids from server
     */
    private class FetchValidIdsTask extends AsyncTask<String, String, String> {

        /**
         * Ids the server reports as valid. onPostExecute reduces them to the ids not yet in the
         * database and passes that list on to FetchMessagesTask without copying it. isPublic
         * chooses between the public and personal endpoints and decides which step comes next in
         * the chain.
         */
        ArrayList<String> validIds;
        boolean success, isPublic;

        FetchValidIdsTask(boolean isPublic) {
            success = true;
            this.isPublic = isPublic;
            validIds = new ArrayList<>();
        }

        @Override
        protected String doInBackground(String... params) {
            // A personal request from a logged-out user sends nothing and leaves success true with
            // no ids. onPostExecute then goes straight to the local load, so logged-out users
            // still see their stored messages.
            if (isPublic || UserFunction.isUserLoggedIn(getApplicationContext())) { // if i'm logged in , or it's a public request .
                try {
                    String sdk = "" + Build.VERSION.SDK_INT;
                    String market = "" + Market.MARKET_NUM;
                    String is_logged_in = "" + (UserFunction.isUserLoggedIn(getApplicationContext()) ? 1 : 0);

                    HashMap<String, String> requestParams = new HashMap<>();
                    // The version_code is a fixed literal and is not read from the build. Only
                    // personal requests add the user's hid and token.
                    requestParams.put("version_code", "450");
                    requestParams.put("sdk", sdk);
                    requestParams.put("market", market);
                    requestParams.put("is_registered", is_logged_in);

                    String url;
                    if (isPublic) {
                        url = "https://api.host.example/410/messages/public-valid-ids/";
                    } else {
                        url = "https://api.host.example/410/messages/personal-valid-ids/";
                        requestParams.put("hid", UserFunction.getUserHID(getApplicationContext()));
                        requestParams.put("token", UserFunction.getUserToken(getApplicationContext()));
                    }
                    JSONObject json = JSONParser.get(url, requestParams, true, getApplicationContext());
                    // Anything other than success 1 counts as a failed request. A response without
                    // success or messages throws, and the catch also marks it failed.
                    if (json.getInt("success") == 1) {
                        JSONArray ar = json.getJSONArray("messages");
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject mm = ar.getJSONObject(i);
                            validIds.add(mm.getString("id"));
                        }
                    } else {
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                    PapillonUtils.printStackTrace(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (success) {
                ContentDbHelper db = new ContentDbHelper(getApplicationContext());
                ArrayList<String> myIds = db.messages_getAllIds();
                db.close();

                // removing my Ids from validIds
                Log.e("rcIDS_" + isPublic, validIds.toString());
                Log.e("oldIDS_" + isPublic, myIds.toString());
                // The j-- after each removal keeps the next element from being skipped when the
                // list shifts left. For example, validIds [5,7,7] with myIds [7] ends as [5].
                for (int i = 0; i < myIds.size(); i++) {
                    for (int j = 0; j < validIds.size(); j++) {
                        if (validIds.get(j).equals(myIds.get(i))) {
                            validIds.remove(j);
                            j--;
                        }
                    }
                }

                // The order is always public ids, then personal ids, then the local load. When
                // nothing new is found, the chain moves to the next step without a download.
                if (validIds.size() > 0) {
                    if (NetUtil.isConnected(getApplicationContext())) {
                        new FetchMessagesTask(validIds, isPublic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        return;
                    }
                } else {
                    if (isPublic) {
                        new FetchValidIdsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new LoadLocalMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    return;
                }
            }
            // A failed request, or new ids found while offline, shows the retry.
            showRetry("تلاش دوباره", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetUtil.isConnected(getApplicationContext())) {
                        showLoading();
                        new FetchValidIdsTask(isPublic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }
    }

    /**************
     * Fetch missing messages from server and store them locally
     */
    private class FetchMessagesTask extends AsyncTask<String, String, String> {

        boolean success, isPublic;
        ArrayList<String> ids;
        ArrayList<HashMap<String, String>> fetchedMessages;

        /**
         * ids is the list that FetchValidIdsTask already filtered, so it only holds ids missing
         * from the database.
         */
        FetchMessagesTask(ArrayList<String> validIds, boolean isPublic) {
            success = true;
            ids = validIds;
            fetchedMessages = new ArrayList<>();
            this.isPublic = isPublic;
        }

        @Override
        protected String doInBackground(String... params) {
            if (isPublic || UserFunction.isUserLoggedIn(getApplicationContext())) { // if i'm logged in , or it's a public request .
                try {
                    // The ids go to the server as one JSON array string, for example ["12","15"].
                    String newIds = new JSONArray(ids).toString();
                    HashMap<String, String> requestParams = new HashMap<>();
                    requestParams.put("ids", newIds);

                    String url;
                    if (isPublic) {
                        url = "https://api.host.example/410/messages/public-by-id/";
                    } else {
                        url = "https://api.host.example/410/messages/personal-by-id/";
                        requestParams.put("hid", UserFunction.getUserHID(getApplicationContext()));
                        requestParams.put("token", UserFunction.getUserToken(getApplicationContext()));
                    }

                    JSONObject json = JSONParser.get(url, requestParams, true, getApplicationContext());
                    if (json.getInt("success") == 1) {
                        ContentDbHelper db = new ContentDbHelper(getApplicationContext());
                        try {
                        JSONArray ar = json.getJSONArray("messages");
                        for (int i = 0; i < ar.length(); i++) {
                            JSONObject m = ar.getJSONObject(i);
                            // Messages of type 1 are never stored, which fits the local load
                            // reading only types 2 and 3. Each stored message starts with seen set
                            // to 0, so it counts as unread on the next load.
                            if (!m.getString("type").equals("1")) {
                                HashMap<String, String> map = new HashMap<>();
                                map.put("id", m.getString("id"));
                                map.put("type", m.getString("type"));
                                map.put("seen", "0");
                                map.put("message_title", m.getString("message_title"));
                                map.put("message_text", m.getString("message_text"));
                                map.put("message_image", m.getString("message_image"));
                                map.put("message_date", m.getString("message_date"));
                                map.put("message_json_todo", m.getString("message_json_todo"));
                                map.put("message_toast", m.getString("message_toast"));
                                map.put("message_has_auto_link", m.getString("message_has_auto_link"));
                                map.put("message_is_html", m.getString("message_is_html"));
                                map.put("notif_title", m.getString("notif_title"));
                                map.put("notif_text", m.getString("notif_text"));
                                map.put("notif_text_small", m.getString("notif_text_small"));
                                map.put("notif_ticker", m.getString("notif_ticker"));
                                map.put("notif_summary", m.getString("notif_summary"));
                                map.put("notif_json_todo", m.getString("notif_json_todo"));
                                map.put("notif_has_sound", m.getString("notif_has_sound"));
                                fetchedMessages.add(map);
                                db.messages_insert(map);
                            }
                        }
                        } finally {
                            db.close();
                        }
                    } else {
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                    PapillonUtils.printStackTrace(e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (success) {
                // A successful public download continues with the personal ids, and a successful
                // personal download ends with the local load.
                if (isPublic) {
                    new FetchValidIdsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new LoadLocalMessagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                // The retry restarts the id check for the same endpoint, not the download, so it
                // also picks up ids that changed in the meantime.
                showRetry("تلاش دوباره", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetUtil.isConnected(getApplicationContext())) {
                            showLoading();
                            new FetchValidIdsTask(isPublic).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });
            }
        }
    }

    /**********************
     * Load local messages of type 2 and 3
     */
    private class LoadLocalMessagesTask extends AsyncTask<String, String, String> {

        /**
         * Set to false only when a database call throws. In that case onPostExecute shows a retry
         * instead of the list.
         */
        boolean success;

        LoadLocalMessagesTask() {
            success = true;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                ContentDbHelper db = new ContentDbHelper(getApplicationContext());
                // Rows are read before they are marked seen, so their seen flags still show which
                // messages were unread on this visit. The toast count in onPostExecute depends on
                // this order.
                messages = db.messages_getAll_Type2and3();
                db.messages_setAllSeen();
                db.close();
            } catch (Exception e) {
                PapillonUtils.printStackTrace(e);
                success = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (success) {
                if (messages.size() == 0) { // empty
                    TextView tvno = (TextView) findViewById(R.id.tv_nothing);
                    tvno.setTypeface(Helper.getFontTypeFace(getApplicationContext()));
                    tvno.setVisibility(View.VISIBLE);
                    findViewById(R.id.listview).setVisibility(View.GONE);
                } else {
                    int c = 0;
                    // Counts the rows still flagged unread. For example, seen values 0, 1 and 0
                    // give c = 2, and that count is passed through Helper.number2farsi into the
                    // toast.
                    for (int i = 0; i < messages.size(); i++) {
                        String seen = messages.get(i).get("seen");
                        if (seen.equals("0"))
                            c++;
                    }
                    ListView lv = (ListView) findViewById(R.id.listview);
                    lv.setAdapter(new MessageAdapter());
                    if (c > 0) {
                        Toast.makeText(getApplicationContext(), Helper.number2farsi(c) + " پیام خوانده نشده", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "تمام پیام ها خوانده شده اند", Toast.LENGTH_LONG).show();
                    }
                }
                hideLoading();
            } else {
                showRetry("تلاش دوباره", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetUtil.isConnected(getApplicationContext())) {
                            showLoading();
                            // A failed local read restarts the full sync from the public ids,
                            // whatever isFromMenu was.
                            new FetchValidIdsTask(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                });
            }
        }
    }

    /***************************
     * Adaptor
     */
    private class MessageAdapter extends BaseAdapter {
        /**
         * Binds each entry of messages to a recycled b_notifs row through a ViewHolder. It gives
         * each row its title, body text, optional date and image, and the tap action from
         * createItemClickListener. lastPosition is the last position bound, and it decides whether
         * a row slides in.
         */
        private LayoutInflater inflater = null;
        private int lastPosition = -1;
        Typeface tf;

        MessageAdapter() {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            tf = Helper.getFontTypeFace(Ac_Messages.this);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            ViewHolder holder;
            // A new row is inflated only when there is nothing to recycle, and its child views are
            // cached in the tag. A recycled row reuses its cached holder, so every field below has
            // to be set again for the new position.
            if (vi == null) {
                vi = inflater.inflate(R.layout.b_notifs, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) vi.findViewById(R.id.messages_title);
                holder.contentView = (TextView) vi.findViewById(R.id.messages_content);
                holder.dateView = (TextView) vi.findViewById(R.id.messages_date);
                holder.cardView = vi.findViewById(R.id.card_view);
                holder.imageView = (ImageView) vi.findViewById(R.id.messages_img);
                vi.setTag(holder);
            } else
                holder = (ViewHolder) vi.getTag();

            HashMap<String, String> no = messages.get(position);

            // title
            holder.titleView.setTypeface(tf, Typeface.BOLD);
            holder.titleView.setText(no.get("message_title"));

            // content
            holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            // The listener is built again on every bind, because a recycled card still holds the
            // previous message's action. The body listener is cleared first for the same reason.
            View.OnClickListener itemClickListener = createItemClickListener(no);
            holder.cardView.setOnClickListener(itemClickListener);
            holder.contentView.setOnClickListener(null);
            // For plain text with auto links, Linkify and LinkMovementMethod make URL spans open
            // on tap. Plain text without links passes body taps to the card's action. An HTML body
            // is shown through Html.fromHtml and gets no listener of its own.
            if (!no.get("message_is_html").equals("1")) { // normal
                holder.contentView.setTypeface(tf);
                holder.contentView.setText(no.get("message_text"));
                if (no.get("message_has_auto_link").equals("1")) {
                    Linkify.addLinks(holder.contentView, Linkify.WEB_URLS);
                } else {
                    holder.contentView.setOnClickListener(itemClickListener);
                }
            } else { // is html
                holder.contentView.setTypeface(tf);
                holder.contentView.setText(Html.fromHtml(no.get("message_text")));
            }

            // date
            String dateOfNotif = Helper.stringToDate(no.get("message_date"));
            // When Helper.stringToDate returns null, the date view is hidden. Otherwise it is
            // shown again, since a recycled row may have hidden it for an earlier message.
            if (dateOfNotif == null) {
                holder.dateView.setVisibility(View.GONE);
            } else {
                holder.dateView.setText(dateOfNotif);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.dateView.setTypeface(tf);
            }

            // image
            String imageUrl = no.get("message_image");
            // An image value of 0 or an empty string both mean no image. Any other value is loaded
            // by ImageLoader with R.drawable.blank as the placeholder.
            if (imageUrl.equals("0") || imageUrl.equals("")) {
                holder.imageView.setVisibility(View.GONE);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                ImageLoader.LoadImage(Ac_Messages.this, holder.imageView, no.get("message_image"), R.drawable.blank, false);
            }

            // Only rows entering below the last one bound slide up from one row height down to
            // their place over 700 ms. Scrolling back up lowers the position, so those rows appear
            // without animation. Screens opened from the menu never animate.
            if (position > lastPosition && !isFromMenu) {
                TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
                animation.setDuration(700);
                vi.startAnimation(animation);
            }
            lastPosition = position;
            return vi;
        }

        /**
         * Caches a row's child views so that rebinding a recycled row does not need findViewById
         * again.
         */
        class ViewHolder {
            public TextView titleView;
            public TextView contentView;
            TextView dateView;
            View cardView;
            ImageView imageView;
        }

    }

}
