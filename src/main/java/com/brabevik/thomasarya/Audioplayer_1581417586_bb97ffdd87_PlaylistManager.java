/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a LoadStatus both in a
 * volatile field and in SharedPreferences under "STATUS", so the static queries (readStatus,
 * isExpanding and so on) can answer from any context. A loaded or expanded playlist replaces the
 * static currentPlaylist, which the expand and save actions then read. A cancel intent is caught
 * in onStartCommand on the main thread, where it raises a flag and cancels the loader or expander
 * that onHandleIntent is using on the worker thread.
 */
package com.brabevik.thomasarya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist operations (e.g. load,
 * save, expand) in a background thread.
 */
public class Audioplayer_1581417586_bb97ffdd87_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD_PLAYLIST action, etc.
    private static final String ACTION_LOAD_PLAYLIST = "com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager.action.EXPAND";
    /**
     * Recognised in onStartCommand rather than onHandleIntent, so it takes effect while another
     * queued intent is still being processed.
     */
    private static final String ACTION_CANCEL_ALL = "com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager.action.CANCEL";

    // Extras for most actions
    private static final String EXTRA_PREFIX = "com.brabevik.thomasarya.PlaylistManager.extra.";
    /**
     * Every extra key shares EXTRA_PREFIX; the same keys are used on incoming intents and on
     * outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of 0 or less disables the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent falls back to DEFAULT_MAX_AGE_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * Ignored when the filename is empty, because onHandleIntent forces save to false in that
     * case.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Default maximum age for loaded files when the intent supplies none, in milliseconds.
    // (24L * 60 * 60 * 1000 == one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60 * 60 * 1000;

    // Keep track of the current load/save/expand status.
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * A new loader is created for each load and each save. The field is volatile so that
     * onStartCommand and onDestroy on the main thread see the one currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by the cancel action. After that, every later load or expand handled
     * by this instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance. It is written by setCurrentPlaylist and by
     * the loaded and expanded broadcasts, and read by the expand and save actions.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1581417586_bb97ffdd87_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1581417586_bb97ffdd87_PlaylistManager");
    }

    /**
     * Create a load intent. The intent sets no maximum age for local data.
     * @param context application context
     * @param filename filename (e.g. "data.json")
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audioplayer_1581417586_bb97ffdd87_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 turns the age check off and overrides the one-day default that applies when
        // the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Create an expand intent. The current playlist takes in the app's track catalogue and is
     * saved to the file.
     * @param context application context
     * @param filename filename (e.g. "data.json")
     * @return the expand intent
     */
    static Intent createExpandIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null,
                context, Audioplayer_1581417586_bb97ffdd87_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // The intent carries resource array IDs rather than the strings themselves; onHandleIntent
        // resolves them with Resources.getStringArray.
        intent.putExtra(EXTRA_FILES_RES_ID, R.array.track_files);
        intent.putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        return intent;
    }

    /**
     * Load a playlist from internal storage.
     * @param filename the filename
     * @param maxAgeMillisecs maximum age of the stored playlist (0 or less: no limit)
     * @return the loaded playlist (null if not loaded)
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on every path except a fresh load, and the status field records why.
        Playlist newPlaylist = null;
        // Replaced before reading so that a cancel or onDestroy targets this read.
        loader = new Playlist.PlaylistLoader();
        try {
            // The clock is sampled before the read, so time spent reading does not count toward
            // the playlist's age.
            long currentTime = System.currentTimeMillis();
            loader.read(this, filename);
            // A cancelled read returns without changing the status; onHandleIntent then sees
            // loader.isCancelled() and records CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
                return newPlaylist;
            }
            long ageInMillisecs = currentTime - loader.timestamp;
            // A timestamp in the future also counts as stale. Example: with a max age of
            // 86,400,000 and a file written 90,000,000 ms ago, the age exceeds the limit, so the
            // status becomes STALE and the method returns null.
            if ((maxAgeMillisecs > 0) &&
                    ((ageInMillisecs < 0) || (ageInMillisecs > maxAgeMillisecs))) {
                setStatus(LoadStatus.STALE);
                return newPlaylist;
            }
            newPlaylist = loader.getPlaylist(this);
            setStatus(LoadStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(newPlaylist);
        } catch (FileNotFoundException e) {
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return newPlaylist;
    }

    /**
     * Reads the same preferences file and key that saveStatusPref writes. A value persists until
     * the next setStatus, and it must be the name of a LoadStatus constant, which is what
     * setStatus stores.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(
                "com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != pref) && pref.contains("STATUS")) {
            status = LoadStatus.valueOf(pref.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The broadcast actions below are this prefix followed by "broadcast." and the event name.
     */
    public static String getBroadcastPrefix() {
        return "com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Save a playlist to internal storage.
     * @param playlist the playlist
     * @param filename the filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true, so a null playlist or a null or empty filename skips the write and still
        // ends in ERROR_SAVING.
        boolean error = true;
        if ((null != playlist) && (null != filename) && (!"".equals(filename))) {
            // While the status is SAVING, onDestroy leaves the loader alone, so the write is not
            // cancelled.
            setStatus(LoadStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.write(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(LoadStatus.ERROR_SAVING);
            // When the filename is null, the error broadcast carries only the status.
            broadcastError(filename, null);
        }
    }

    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        // commit writes synchronously on the worker thread, so the stored status is updated once
        // this returns.
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, LoadStatus value) {
        SharedPreferences pref = this.getSharedPreferences(
                "com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager", Context.MODE_PRIVATE);
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at send time, which is why every caller calls setStatus
        // before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it works without a reference to the
        // service.
        return (LoadStatus.EXPANDING == readStatus(context));
    }

    /**
     * Returns TRUE if playlist is currently being loaded or expanded.
     * @param context the context
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return ((LoadStatus.LOADING == loadStatus) ||
                (LoadStatus.EXPANDING == loadStatus));
    }

    /**
     * Returns TRUE if playlist is currently being saved or expanded.
     * @param context the context
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus loadStatus = readStatus(context);
        return ((LoadStatus.SAVING == loadStatus) ||
                (LoadStatus.EXPANDING == loadStatus));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, before any onHandleIntent call can broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stop the loader thread or expansion if it is still running.
     */
    @Override
    public void onDestroy() {
        // Cancel loading - do NOT cause loss of a playlist save operation.
        if ((LoadStatus.SAVING != status) && (null != loader)
                && (loader.isReading() || loader.isParsing())) {
            // The existing SAVING check matters because during a save the same loader field holds
            // the writer.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != expander) && (expander.isStarted() || expander.isRunning())) {
            // Cancelled only while it has started or is running.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if ((null != filename) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander field may still hold the expander from an earlier expand intent
                    // in this instance. If any of the three checks shows a cancel,
                    // CANCELLED_LOADING overrides whatever loadPlaylist recorded.
                    if (!cancelled &&
                        ((null == loader) || (!loader.isCancelled())) &&
                        ((null == expander) || (!expander.isCancelled()))) {
                        if (null != playlist) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // The status extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers
                            // why nothing was loaded.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist playlist = null;
                // This local shadows the static field. The static one is replaced only in
                // broadcastPlaylistExpanded, after AudioService has been passed the expanded
                // playlist.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (null != currentPlaylist) {
                    // Keep the playlist ID for the error broadcasts below.
                    String playlistId = currentPlaylist.id;
                    // createExpandIntent supplies all four IDs; 0 is only the fallback for an
                    // intent built without them.
                    int fileResArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to "", so save follows the extra; savePlaylist
                    // then rejects the null filename and reports ERROR_SAVING.
                    boolean save = (("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (null != resources) {
                            // The expander starts from the current playlist's id, name, tracks,
                            // play mode, current track and options. It then receives the four
                            // catalogue arrays, and build() produces the new playlist.
                            expander = new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.name);
                            String[] files = resources.getStringArray(fileResArrayId);
                            String[] titles = resources.getStringArray(titleResArrayId);
                            String[] descriptions = resources.getStringArray(descriptionsResArrayId);
                            String[] trackTypes = resources.getStringArray(trackTypesResArrayId);
                            expander.tracks = currentPlaylist.tracks;
                            expander.playMode = currentPlaylist.playMode;
                            expander.currentTrack = currentPlaylist.currentTrack;
                            expander.options = currentPlaylist.options;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after expanding, because a cancel from onStartCommand can arrive
                    // mid-expansion. A cancel takes precedence over a playlist that was built.
                    if ((null != expander) && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (null != playlist) {
                            setStatus(LoadStatus.EXPANDED);
                            // The order is: AudioService first, then the broadcast that replaces
                            // the static playlist, then the optional save. A failed save therefore
                            // leaves the expansion in place, and the status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING.
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastPlaylistExpanded(playlist);
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again, and sets ERROR_SAVING if the static playlist is
                // null.
                setStatus(LoadStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_ALL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued. The cancel intent is still passed
        // to super and reaches onHandleIntent, which does nothing with it.
        if ((null != intent) && ACTION_CANCEL_ALL.equals(intent.getAction())) {
            cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // Asks the service to stop, after which onDestroy repeats the cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before sending, so a receiver that calls getCurrentPlaylist sees the new
        // playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction("com.brabevik.thomasarya.Audioplayer_1581417586_bb97ffdd87.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in the loaded broadcast, the static playlist is updated before receivers are
            // told.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
