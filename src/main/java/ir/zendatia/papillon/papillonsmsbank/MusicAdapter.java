/*
 * Backs a list of audio items, each a map of string fields read under "id", "name", "desc", "size"
 * and "link", whose rows can stream or play a downloaded copy, pause, seek and download the file
 * to external storage. getView binds each row and attaches listeners. The play button and the
 * whole row run the same start-or-resume logic over three lists indexed by list position: one
 * MediaPlayer per item in players, plus playingFlags and pausedFlags. Starting a different item
 * stops, releases and replaces the player at playingPosition. Downloads run in DownloadTask, which
 * writes the item's link to a file under storagePath and then sets a "_dled_" flag in
 * SharedPreferences; getView and the play logic read that flag to pick the local file over the
 * link.
 */
package ir.zendatia.papillon.papillonsmsbank;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The three per-item lists are sized once from children, which is also kept as items, so every
 * position that getView indexes into them stays valid only while that list keeps the size it had
 * at construction.
 */
class MusicAdapter extends BaseAdapter {
    /**
     * Highest row bound so far, as set at the end of each getView; a row slides in only when its
     * position is above it. Starting at -1 lets row 0 animate on first layout.
     */
    private int lastPosition = -1;
    /**
     * Cleared when a new item starts and set again 100 ms after its playback begins, so rows
     * rebound by notifyDataSetChanged during a switch do not slide in.
     */
    private boolean animationEnabled = true;

    private ArrayList<HashMap<String, String>> items;

    Typeface typeface;
    private LayoutInflater inflater;

    private Context context;

    /**
     * Created in DownloadTask.onPreExecute and then used by the same task to set its maximum and
     * progress and to dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Row whose download was last started; DownloadTask reads the link and the preference id from
     * this row, so it is set before every startDownload call.
     */
    private int selectedPosition;

    private Activity activity;

    /**
     * Relative path under external storage. The constructor appends type_storage; with "/" as the
     * separator and type "x", it becomes "/Papillon/x", and file paths then add "/" plus the
     * item's "name".
     */
    private String storagePath = File.separator + "Papillon" + File.separator;


    /**
     * Opened from the "musicsPref" file. A key of prefKey + "_dled_" + item id set to true marks
     * that item as downloaded; a missing key reads as false.
     */
    private SharedPreferences prefs;
    private String prefKey;

    /**
     * key_sharepref prefixes the download-flag keys so lists with different keys keep separate
     * flags; type_storage names the subfolder for this list's files.
     */
    MusicAdapter(Activity act, Context context, ArrayList<HashMap<String, String>> children, String key_sharepref, String type_storage) {
        this.items = children;
        this.activity = act;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface = Helper.getFontTypeFace(this.context);
        this.prefKey = key_sharepref;
        this.storagePath = this.storagePath + type_storage;
        this.playingFlags = new ArrayList<>();
        this.pausedFlags = new ArrayList<>();
        this.players = new ArrayList<>();
        // One false pair of flags and one idle MediaPlayer per item, so all three lists line up
        // with items by index.
        for (int i = 0; i < children.size(); i++) {
            this.playingFlags.add(false);
            this.pausedFlags.add(false);
            this.players.add(new MediaPlayer());
        }
        this.prefs = this.activity.getSharedPreferences("musicsPref", Context.MODE_PRIVATE);
    }

    /**
     * -1 until the first item starts; afterwards it holds the last started position, and it is not
     * reset when playback completes.
     */
    int playingPosition = -1;
    /**
     * Shared by all rows: onPrepared overwrites it with the latest prepared player's length in
     * milliseconds, and both seeking and progress polling divide by it.
     */
    private int duration;
    /**
     * Created on the thread that builds the adapter; progress polling posts its one-second ticks
     * to it.
     */
    private final Handler handler = new Handler();

    private ArrayList<Boolean> playingFlags;
    private ArrayList<Boolean> pausedFlags;
    /**
     * One player per item; a slot gets a fresh MediaPlayer when a different item takes over
     * playback.
     */
    ArrayList<MediaPlayer> players;

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rebinds a row from the shared flags and preferences every time, because a recycled view may
     * carry another row's icons. Listeners capture position and the holder, so callbacks later
     * compare holder.position with position before touching views.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder itemHolder;
        // The first inflation caches the child views in a holder on the view's tag; later binds
        // reuse it and skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.b_music, parent, false);
            itemHolder = new ViewHolder();
            itemHolder.nameView = (TextView) convertView.findViewById(R.id.tv_music_name);
            itemHolder.sizeView = (TextView) convertView.findViewById(R.id.tv_music_size);
            itemHolder.playButton = (ImageView) convertView.findViewById(R.id.music_play);
            itemHolder.seekLayout = (RelativeLayout) convertView.findViewById(R.id.rel_seek);
            itemHolder.seekBar = (SeekBar) convertView.findViewById(R.id.seekbar_music);
            itemHolder.pauseButton = (ImageView) convertView.findViewById(R.id.music_pause);
            itemHolder.downloadButton = (ImageView) convertView.findViewById(R.id.music_download);
            itemHolder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.rel_music);
            convertView.setTag(itemHolder);

        } else {
            itemHolder = (ViewHolder) convertView.getTag();
        }
        // Recorded on every bind so player callbacks can tell whether this holder still shows
        // their row.
        itemHolder.position = position;
        // The stored size gets "MB" appended; for example "3.2" shows as "3.2MB".
        itemHolder.sizeView.setText(this.items.get(position).get("size") + "MB");
        itemHolder.nameView.setText(this.items.get(position).get("desc"));
        itemHolder.nameView.setTypeface(this.typeface);
        itemHolder.seekBar.setMax(99);
        itemHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SeekBar sb = (SeekBar) v;
                // Maps the bar's percentage to milliseconds using the shared duration; with
                // duration 245000 and progress 40 this gives (245000 / 100) * 40 = 98000.
                // Returning false lets the SeekBar still handle the touch and move its thumb.
                int playPositionInMillisecconds = (MusicAdapter.this.duration / 100) * sb.getProgress();
                MusicAdapter.this.players.get(position).seekTo(playPositionInMillisecconds);
                return false;
            }
        });
        // Icons follow the flags rather than the player, so a recycled view shows the state of the
        // row it now displays.
        if (this.playingFlags.get(position)) {
            itemHolder.playButton.setImageResource(R.drawable.music_play_on);
        } else {
            itemHolder.playButton.setImageResource(R.drawable.music_play);
        }
        if (this.pausedFlags.get(position)) {
            itemHolder.pauseButton.setImageResource(R.drawable.music_pause_on);
        } else {
            itemHolder.pauseButton.setImageResource(R.drawable.music_pause);
        }
        // The seek area is visible only while the item is playing or paused, and hidden after a
        // stop, a switch or completion.
        if (this.pausedFlags.get(position) || this.playingFlags.get(position)) {
            itemHolder.seekLayout.setVisibility(View.VISIBLE);
        } else {
            itemHolder.seekLayout.setVisibility(View.GONE);
        }
        // The download icon switches to its "on" image once the item's download flag is stored.
        if (!this.prefs.getBoolean(this.prefKey + "_dled_" + this.items.get(position).get("id"), false)) {
            itemHolder.downloadButton.setImageResource(R.drawable.music_download);
        } else {
            itemHolder.downloadButton.setImageResource(R.drawable.music_download_on);
        }
        // Below Android M the write permission needs no runtime grant, so the download goes ahead
        // directly. On M and later, a missing permission only triggers a request with code 50 and
        // nothing starts; a later click after the grant takes the same path as the pre-M branch.
        itemHolder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    File directory = new File(Environment.getExternalStorageDirectory()
                            + MusicAdapter.this.storagePath);
                    // Creates the storage folder before the containment check, because canonical
                    // paths are compared only after the directory exists.
                    directory.mkdirs();
                    File file = new File(Environment.getExternalStorageDirectory()
                            + MusicAdapter.this.storagePath + File.separator + MusicAdapter.this.items.get(position).get("name"));
                    // The item's "name" could resolve outside the folder, such as "../a.mp3"
                    // landing in its parent; such a path makes the click do nothing.
                    if (!MusicAdapter.this.isInsideDirectory(directory, file)) {
                        return;
                    }
                    // An existing file is never fetched again, only reported with the storage
                    // path; a missing file needs a connection, and the offline case only shows a
                    // toast.
                    if (!file.exists()) {
                        if (MusicAdapter.this.isOffline()) {
                            Toast.makeText(MusicAdapter.this.context, "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                        } else {
                            // Must be set before startDownload, since the task reads the link and
                            // the id from this row.
                            MusicAdapter.this.selectedPosition = position;
                            MusicAdapter.this.startDownload(Environment.getExternalStorageDirectory()
                                    + MusicAdapter.this.storagePath + File.separator + MusicAdapter.this.items.get(position).get("name"));
                        }
                    } else {
                        Toast.makeText(MusicAdapter.this.context, "فایل دانلود شده است ، " + MusicAdapter.this.storagePath, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Same steps as the pre-M branch, run only once WRITE_EXTERNAL_STORAGE is
                    // granted.
                    if (ContextCompat.checkSelfPermission(MusicAdapter.this.activity,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MusicAdapter.this.activity,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 50);
                    } else {
                        File directory = new File(Environment.getExternalStorageDirectory()
                                + MusicAdapter.this.storagePath);
                        directory.mkdirs();
                        File file = new File(Environment.getExternalStorageDirectory()
                                + MusicAdapter.this.storagePath + File.separator + MusicAdapter.this.items.get(position).get("name"));
                        if (!MusicAdapter.this.isInsideDirectory(directory, file)) {
                            return;
                        }
                        if (!file.exists()) {
                            if (MusicAdapter.this.isOffline()) {
                                Toast.makeText(MusicAdapter.this.context, "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                            } else {
                                MusicAdapter.this.selectedPosition = position;
                                MusicAdapter.this.startDownload(Environment.getExternalStorageDirectory()
                                        + MusicAdapter.this.storagePath + File.separator + MusicAdapter.this.items.get(position).get("name"));
                            }
                        } else {
                            Toast.makeText(MusicAdapter.this.context, "فایل دانلود شده است ، " + MusicAdapter.this.storagePath, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        // A click on an item that is neither playing nor paused starts it from the beginning; a
        // click on a paused item resumes it; a click on a playing item changes nothing.
        itemHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(MusicAdapter.this.players.get(position).isPlaying())
                        && !MusicAdapter.this.pausedFlags.get(position)) {
                    MusicAdapter.this.animationEnabled = false;
                    // A different item was started before: its flags are cleared and its player is
                    // stopped and released, so two items never keep playing at once.
                    if (MusicAdapter.this.playingPosition != -1 && MusicAdapter.this.playingPosition != position) {
                        // Rebinds rows so the previous row's play and pause icons fall back to
                        // their idle images.
                        MusicAdapter.this.notifyDataSetChanged();
                        MusicAdapter.this.playingFlags.set(MusicAdapter.this.playingPosition, false);
                        MusicAdapter.this.pausedFlags.set(MusicAdapter.this.playingPosition, false);
                        MusicAdapter.this.players.get(MusicAdapter.this.playingPosition).stop();
                        MusicAdapter.this.players.get(MusicAdapter.this.playingPosition).release();
                        // A released player cannot be reused, so its slot gets a fresh
                        // MediaPlayer; listeners set on the old one are dropped with it.
                        MusicAdapter.this.players.set(MusicAdapter.this.playingPosition, new MediaPlayer());
                    }
                    MusicAdapter.this.playingFlags.set(position, true);
                    MusicAdapter.this.pausedFlags.set(position, false);
                    MusicAdapter.this.playingPosition = position;
                    itemHolder.pauseButton.setImageResource(R.drawable.music_pause);
                    try {
                        // Reset returns the player to the idle state, so setDataSource is allowed
                        // even after an earlier playback or completion.
                        MusicAdapter.this.players.get(position).reset();
                        // Source choice: online and not downloaded streams the link; downloaded
                        // plays the local file whether online or not; offline and not downloaded
                        // only shows a toast and sets no source, so prepareAsync below throws
                        // IllegalStateException on the idle player and the catch prints it.
                        if (!MusicAdapter.this.isOffline() && !MusicAdapter.this.prefs.getBoolean(MusicAdapter.this.prefKey + "_dled_" +
                                MusicAdapter.this.items.get(position).get("id"), false)) {
                            Toast.makeText(MusicAdapter.this.context, "Loading ...", Toast.LENGTH_SHORT).show();
                            MusicAdapter.this.players.get(position).setDataSource(MusicAdapter.this.items.get(position).get("link"));
                        } else if (MusicAdapter.this.prefs.getBoolean(MusicAdapter.this.prefKey + "_dled_" +
                                MusicAdapter.this.items.get(position).get("id"), false)) {
                            MusicAdapter.this.players.get(position).setDataSource(Environment.getExternalStorageDirectory()
                                    + MusicAdapter.this.storagePath + File.separator + MusicAdapter.this.items.get(position).get("name"));
                        } else if (isOffline()) {
                            Toast.makeText(MusicAdapter.this.context, "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                        }
                        // Clears the bar from any earlier playback before the new source is
                        // prepared.
                        itemHolder.seekBar.setProgress(0);

                        // Runs once preparation finishes: it records the length, starts playback,
                        // updates the row if this holder still shows it, re-enables animations
                        // after 100 ms, and starts polling. Then it attaches the buffering and
                        // completion listeners.
                        MusicAdapter.this.players.get(position).setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                MusicAdapter.this.duration = MusicAdapter.this.players.get(position).getDuration();
                                if (!(MusicAdapter.this.players.get(position).isPlaying())) {
                                    MusicAdapter.this.players.get(position).start();
                                    // The player's callbacks leave a view that was recycled for
                                    // another row alone.
                                    if (itemHolder.position == position) {
                                        itemHolder.playButton.setImageResource(R.drawable.music_play_on);
                                        itemHolder.seekLayout.setVisibility(View.VISIBLE);
                                    }
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MusicAdapter.this.animationEnabled = true;
                                        }
                                    }, 100);

                                    syncProgress();
                                }
                                // The buffering percentage, 0 to 100, drives the secondary
                                // progress, but only while this holder still shows the row.
                                MusicAdapter.this.players.get(position).setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                    @Override
                                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                        if (itemHolder.position == position)
                                            itemHolder.seekBar.setSecondaryProgress(percent);
                                    }
                                });
                                // Completion clears only playingFlags; pausedFlags is already
                                // false, so the next click takes the fresh-start branch and
                                // replays from the beginning.
                                MusicAdapter.this.players.get(position).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        if (itemHolder.position == position) {
                                            itemHolder.playButton.setImageResource(R.drawable.music_play);
                                            itemHolder.seekLayout.setVisibility(View.GONE);
                                        }
                                        MusicAdapter.this.playingFlags.set(position, false);
                                    }
                                });
                            }
                        });
                        // Returns at once; everything that needs the loaded media waits for
                        // onPrepared.
                        MusicAdapter.this.players.get(position).prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Resume keeps the current position and restarts polling, which had stopped
                    // when the pause made isPlaying false.
                    if (MusicAdapter.this.pausedFlags.get(position)) {
                        MusicAdapter.this.playingFlags.set(position, true);
                        MusicAdapter.this.pausedFlags.set(position, false);
                        itemHolder.pauseButton.setImageResource(R.drawable.music_pause);
                        itemHolder.playButton.setImageResource(R.drawable.music_play_on);
                        MusicAdapter.this.players.get(position).start();
                        syncProgress();
                    }
                }

            }

            // Polls once per second while the player runs: it reads the current position, writes a
            // percentage to the bar if the holder still shows this row, and reposts itself. For
            // example, 61250 ms of 245000 gives 0.25 * 100 = 25. Once isPlaying is false after a
            // pause, completion or stop, it stops reposting.
            private void syncProgress() {
                int mCurrentPosition = MusicAdapter.this.players.get(position).getCurrentPosition();
                if (itemHolder.position == position)
                    itemHolder.seekBar.setProgress((int) (((float) mCurrentPosition / MusicAdapter.this.duration) * 100));

                if (MusicAdapter.this.players.get(position).isPlaying()) {
                    Runnable notification = new Runnable() {
                        public void run() {
                            syncProgress();
                        }
                    };
                    MusicAdapter.this.handler.postDelayed(notification, 1000);
                }
            }
        });
        // Pause takes effect only on a running player; the flags flip so rebinds show the pause
        // icon as active and keep the seek area visible.
        itemHolder.pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MusicAdapter.this.players.get(position).isPlaying()) {
                    MusicAdapter.this.playingFlags.set(position, false);
                    MusicAdapter.this.pausedFlags.set(position, true);
                    itemHolder.playButton.setImageResource(R.drawable.music_play);
                    itemHolder.pauseButton.setImageResource(R.drawable.music_pause_on);
                    MusicAdapter.this.players.get(position).pause();
                }
            }
        });
        // A click anywhere on the row runs the same start-or-resume logic as the play button, with
        // its own copy of the progress poller.
        itemHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(MusicAdapter.this.players.get(position).isPlaying())
                        && !MusicAdapter.this.pausedFlags.get(position)) {
                    MusicAdapter.this.animationEnabled = false;
                    // Same hand-over as the play button: the previous item's player is stopped,
                    // released and replaced before this item starts.
                    if (MusicAdapter.this.playingPosition != -1 && MusicAdapter.this.playingPosition != position) {
                        MusicAdapter.this.notifyDataSetChanged();
                        MusicAdapter.this.playingFlags.set(MusicAdapter.this.playingPosition, false);
                        MusicAdapter.this.pausedFlags.set(MusicAdapter.this.playingPosition, false);
                        MusicAdapter.this.players.get(MusicAdapter.this.playingPosition).stop();
                        MusicAdapter.this.players.get(MusicAdapter.this.playingPosition).release();
                        MusicAdapter.this.players.set(MusicAdapter.this.playingPosition, new MediaPlayer());
                    }
                    MusicAdapter.this.playingFlags.set(position, true);
                    MusicAdapter.this.pausedFlags.set(position, false);
                    MusicAdapter.this.playingPosition = position;
                    itemHolder.pauseButton.setImageResource(R.drawable.music_pause);
                    try {
                        MusicAdapter.this.players.get(position).reset();
                        // Same source choice as the play button: stream when online and not
                        // downloaded, local file when downloaded, toast otherwise.
                        if (!MusicAdapter.this.isOffline() && !MusicAdapter.this.prefs.getBoolean(MusicAdapter.this.prefKey + "_dled_" +
                                MusicAdapter.this.items.get(position).get("id"), false)) {
                            Toast.makeText(MusicAdapter.this.context, "Loading ...", Toast.LENGTH_SHORT).show();
                            MusicAdapter.this.players.get(position).setDataSource(MusicAdapter.this.items.get(position).get("link"));
                        } else if (MusicAdapter.this.prefs.getBoolean(MusicAdapter.this.prefKey + "_dled_" +
                                MusicAdapter.this.items.get(position).get("id"), false)) {
                            MusicAdapter.this.players.get(position).setDataSource(Environment.getExternalStorageDirectory()
                                    + MusicAdapter.this.storagePath + File.separator + MusicAdapter.this.items.get(position).get("name"));
                        } else if (isOffline()) {
                            Toast.makeText(MusicAdapter.this.context, "ارتباط با اینترنت برقرار نیست", Toast.LENGTH_LONG).show();
                        }
                        itemHolder.seekBar.setProgress(0);

                        // Same preparation callback as the play button: record the length, start,
                        // update the row if still shown, re-enable animations, poll, then attach
                        // the buffering and completion listeners.
                        MusicAdapter.this.players.get(position).setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                MusicAdapter.this.duration = MusicAdapter.this.players.get(position).getDuration();
                                if (!(MusicAdapter.this.players.get(position).isPlaying())) {
                                    MusicAdapter.this.players.get(position).start();
                                    // The player's callbacks leave a view that was recycled for
                                    // another row alone.
                                    if (itemHolder.position == position) {
                                        itemHolder.playButton.setImageResource(R.drawable.music_play_on);
                                        itemHolder.seekLayout.setVisibility(View.VISIBLE);
                                    }
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            MusicAdapter.this.animationEnabled = true;
                                        }
                                    }, 100);

                                    syncProgress();
                                }
                                MusicAdapter.this.players.get(position).setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                                    @Override
                                    public void onBufferingUpdate(MediaPlayer mp, int percent) {
                                        if (itemHolder.position == position)
                                            itemHolder.seekBar.setSecondaryProgress(percent);
                                    }
                                });
                                MusicAdapter.this.players.get(position).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        if (itemHolder.position == position) {
                                            itemHolder.playButton.setImageResource(R.drawable.music_play);
                                            itemHolder.seekLayout.setVisibility(View.GONE);
                                        }
                                        MusicAdapter.this.playingFlags.set(position, false);
                                    }
                                });
                            }
                        });
                        MusicAdapter.this.players.get(position).prepareAsync();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Only a paused item resumes here; a click on a playing row does nothing.
                    if (MusicAdapter.this.pausedFlags.get(position)) {
                        MusicAdapter.this.playingFlags.set(position, true);
                        MusicAdapter.this.pausedFlags.set(position, false);
                        itemHolder.pauseButton.setImageResource(R.drawable.music_pause);
                        itemHolder.playButton.setImageResource(R.drawable.music_play_on);
                        MusicAdapter.this.players.get(position).start();
                        syncProgress();
                    }
                }

            }

            // Same one-second polling as the play button's copy, ending once the player stops
            // playing.
            private void syncProgress() {
                int mCurrentPosition = MusicAdapter.this.players.get(position).getCurrentPosition();
                if (itemHolder.position == position)
                    itemHolder.seekBar.setProgress((int) (((float) mCurrentPosition / MusicAdapter.this.duration) * 100));

                if (MusicAdapter.this.players.get(position).isPlaying()) {
                    Runnable notification = new Runnable() {
                        public void run() {
                            syncProgress();
                        }
                    };
                    MusicAdapter.this.handler.postDelayed(notification, 1000);
                }
            }
        });
        // Slides the row up from one parent height below its place to its own position over 700
        // ms, only when moving to a higher position and not during an item switch.
        if (position > this.lastPosition && this.animationEnabled) {
            TranslateAnimation animate = new TranslateAnimation(
                    TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 0,
                    TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0);
            animate.setDuration(700);
            convertView.startAnimation(animate);
        }
        // Updated on every bind, including while scrolling up, so scrolling down again animates
        // rows that reappear.
        this.lastPosition = position;
        return convertView;
    }

    /**
     * Negation of NetUtil.isConnected, so the play and download code can branch on the offline
     * case directly.
     */
    private boolean isOffline() {
        return !NetUtil.isConnected(context);
    }

    /**
     * Compares canonical paths, which resolve ".." and links, and adds a trailing separator so a
     * sibling folder such as "/Papillon/xy" does not match the prefix "/Papillon/x/". Any
     * IOException while resolving counts as outside.
     */
    private boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cached child views of one row, kept as the row view's tag.
     */
    public static class ViewHolder {
        TextView nameView;
        TextView sizeView;
        ImageView playButton;
        ImageView pauseButton;
        ImageView downloadButton;
        RelativeLayout seekLayout;
        SeekBar seekBar;
        RelativeLayout itemLayout;
        /** The row this view shows now; a recycled view shows another. */
        int position;
    }

    private void onFileDownloaded(String filePath) {

    }

    /**
     * Takes the destination path as its only parameter, publishes running byte totals as strings,
     * and returns the saved path, or null when setup or copying fails.
     */
    private class DownloadTask extends AsyncTask<String, String, String> {
        /**
         * Cleared by the dialog's Cancel button; the copy loop checks it after each read, and
         * onDownloadFinished uses it to decide between keeping and deleting the file.
         */
        private boolean running = true;
        /**
         * Set at the start of downloadFile so onCancelled knows which partial file to delete.
         */
        String filePath;

        @Override
        protected String doInBackground(String... paths) {
            return downloadFile(paths);
        }

        @Override
        protected void onPostExecute(String result) {
            onDownloadFinished(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        /**
         * Runs on the UI thread before the download; the dialog cannot be dismissed with back, so
         * Cancel is the only way out. Cancel both clears running and calls cancel(true), which
         * interrupts the worker thread.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage("Downloading file..");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DownloadTask.this.running = false;
                    DownloadTask.this.cancel(true);
                }
            });
            progressDialog.show();
            super.onPreExecute();
        }

        /**
         * After a cancel, AsyncTask calls this instead of onPostExecute, so this is where the
         * partial file is removed; the toast appears only if the delete succeeded.
         */
        @Override
        protected void onCancelled() {
            File file = new File(filePath);
            if (file.delete())
                Toast.makeText(MusicAdapter.this.context, "دانلود کنسل شد.", Toast.LENGTH_LONG).show();
            super.onCancelled();
        }

        /**
         * Runs on the worker thread. It opens the item's link, sizes the dialog from the content
         * length, copies the stream into the file in 1 KB chunks, publishing totals, then closes
         * both streams. It returns null on any connection or open failure and on a read or write
         * error, deleting the file in the last case.
         */
        protected String downloadFile(String... paths) {
            int count;
            URL url = null;
            filePath = paths[0];
            try {
                // The URL comes from the item at selectedPosition; paths[0] only names the
                // destination file.
                url = new URL(MusicAdapter.this.items.get(selectedPosition).get("link"));
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            URLConnection conn = null;
            try {
                conn = url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            try {
                conn.connect();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            // getContentLength returns -1 when the server sends no length, and that value still
            // becomes the dialog's maximum.
            int lengthOfFile = conn.getContentLength();
            progressDialog.setMax(lengthOfFile);
            InputStream input = null;
            try {
                // openStream opens its own connection to the URL rather than reading from conn.
                input = new BufferedInputStream(url.openStream());
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            OutputStream output = null;
            try {
                // FileOutputStream truncates any existing file at this path before writing.
                output = new FileOutputStream(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            // Each chunk publishes the running total; after three full reads the text is "3072".
            byte data[] = new byte[1024];
            long total = 0;
            boolean failed = false;
            try {
                // The read happens before running is checked, so after a cancel the loop ends at
                // the next chunk, and the partial file is closed and its path returned.
                while ((count = input.read(data)) != -1 && this.running) {
                    total += count;
                    publishProgress("" + total);
                    output.write(data, 0, count);
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
            try {
                output.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Only an IOException while copying deletes the file here; a loop ended by a cancel
            // keeps it for onCancelled or onDownloadFinished to handle.
            if (failed) {
                file.delete();
                return null;
            }
            return filePath;
        }

        /**
         * Runs on the UI thread with the byte total as text; the value is logged and then parsed
         * back into an int for the dialog.
         */
        protected void updateProgress(String... values) {
            Log.d("ANDRO_ASYNC", values[0]);
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Runs on the UI thread with the worker's result. Null means failure, and the dialog is
         * closed. Otherwise, if not cancelled, the download flag is stored, the dialog closed and
         * rows rebound; if running was cleared, the saved file is deleted instead.
         */
        protected void onDownloadFinished(String result) {
            if (result == null) {
                progressDialog.dismiss();
                Toast.makeText(MusicAdapter.this.context, "Download failed.", Toast.LENGTH_LONG).show();
                return;
            }
            if (running) {
                Toast.makeText(MusicAdapter.this.context, "فایل دانلود شد : " + MusicAdapter.this.storagePath, Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = MusicAdapter.this.prefs.edit();
                // Same key that getView and the play logic read, so the rebind below shows the
                // download icon as done and later plays use the local file.
                editor.putBoolean(MusicAdapter.this.prefKey + "_dled_" + MusicAdapter.this.items.get(selectedPosition).get("id"), true);
                editor.apply();
                progressDialog.dismiss();
                notifyDataSetChanged();
                onFileDownloaded(result);
            } else {
                File file = new File(result);
                if (file.delete()) Toast.makeText(MusicAdapter.this.context, "File deleted.", Toast.LENGTH_LONG).show();
                else Toast.makeText(MusicAdapter.this.context, "File not deleted!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Called only after selectedPosition is set to the clicked row; the path given is where
     * DownloadTask writes the file.
     */
    private void startDownload(String downloadPath) {
        new DownloadTask().execute(downloadPath);
    }
}
