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

public class Audioplayer_1581417487_203152b34b_PlaylistManager extends IntentService
{
	/**
	 * Broadcast actions are built from this prefix too, so getPrefix() lets receivers match every
	 * action and broadcast of this service.
	 */
	private static final String ACTION_PREFIX = "com.brabevik.thomasarya.Audioplayer_1581417487_203152b34b.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.brabevik.thomasarya.PlaylistManager.extra.";

	/**
	 * Intent action to load a playlist.
	 * <ul>
	 * <li><em>Parameters</em>: the {@link #EXTRA_FILENAME} extra and optionally the {@link #EXTRA_MAX_AGE_MILLISECS} extra</li>
	 * </ul>
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Intent action to expand the current playlist.
	 * <ul>
	 * <li><em>Parameters</em>: the following extras:
	 * <ul>
	 * <li>{@link #EXTRA_FILES_RES_ID}</li>
	 * <li>{@link #EXTRA_TITLES_RES_ID}</li>
	 * <li>{@link #EXTRA_DESCRIPTIONS_RES_ID}</li>
	 * <li>{@link #EXTRA_TRACK_TYPES_RES_ID}</li>
	 * <li>{@link #EXTRA_FILENAME} (optional)</li>
	 * <li>{@link #EXTRA_SAVE_AFTER_EXPANDING} (optional)</li>
	 * </ul>
	 * </li>
	 * </ul>
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Intent action to save the playlist to file.
	 * <ul>
	 * <li><em>Parameters</em>: the {@link #EXTRA_FILENAME} extra</li>
	 * </ul>
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra {@code String}: the filename ({@code String}).<br>
	 * Used in {@link #ACTION_LOAD}, {@link #ACTION_EXPAND}, {@link #ACTION_SAVE}, and in most of the
	 * broadcasts.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Extra {@code long}: the maximum age, in milliseconds, of the file to load; if the file is
	 * older than this, it is "stale" and not loaded. Values of {@code 0} or less disable the check;
	 * used in {@link #ACTION_LOAD}.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Extra {@code int}: the resource id of the tracks' base file names ({@code String[]}); used in
	 * {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * Extra {@code int}: the resource id of the tracks' titles ({@code String[]}); used in
	 * {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * Extra {@code int}: the resource id of the tracks' descriptions ({@code String[]}); used in
	 * {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * Extra {@code int}: the resource id of the tracks' types ({@code String[]}); used
	 * in {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Extra {@code boolean}: whether the expanded playlist is saved to {@link #EXTRA_FILENAME}
	 * afterwards; used in {@link #ACTION_EXPAND}.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Extra {@code String}: the id ({@link Playlist#id}) of the playlist; sent in the broadcasts.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Extra {@code String}: the name of the current {@link LoadStatus}; sent in the error and
	 * not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	//Preference keys
	private static final String PREFS_NAME = "com.brabevik.thomasarya.Audioplayer_1581417487_203152b34b.PlaylistManager";
	/**
	 * Key under which setStatus persists the status and readStatus reads it.
	 */
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Written on the worker thread, read in onDestroy on the main thread, hence volatile.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	/**
	 * Set by onStartCommand on the main thread while onHandleIntent may be running on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it is shared by all instances and outlives one run of the service within the
	 * process.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an instance of the service and initializes it so it is ready to be
	 * started.
	 */
	public Audioplayer_1581417487_203152b34b_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super(Audioplayer_1581417487_203152b34b_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled, since every broadcast goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Creates an Intent with the {@link #ACTION_LOAD} action.
	 * @param context the Context
	 * @param filename the name of the file to load into the playlist
	 * @return the {@code Intent}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1581417487_203152b34b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, so the 86,400,000 ms default in onHandleIntent applies only to
		// intents built without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from an external file. This is executed by this service.
	 * @param filename the file name
	 * @param maxAgeMillisecs an interval in milliseconds (computed from now) representing the maximum age
	 * of the file; if its modification time is more than this, the file is "stale" and not loaded.
	 * Values of {@code 0} or less disable the check.
	 * @return the loaded {@code Playlist}
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistFile = new Playlist.PlaylistLoader();

		Playlist list = null;
		try {
			// Taken before reading, so the time the read takes does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			playlistFile.read(this, filename);
			// On cancel the status is left as set by the caller; a read failure sets ERROR_LOADING.
			// Null is returned either way.
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (playlistFile.hasFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				}
				return list;
			}
			long age = now - playlistFile.lastModified;

			// A negative age (modification time after now) also counts as stale. E.g. with
			// 86,400,000 and a file modified 90,000,000 ms ago, age > max and nothing is loaded.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(LoadStatus.STALE);
				return list;
			}

			list = playlistFile.getPlaylist(this);
			setStatus(LoadStatus.FRESH);
			AudioService.onPlaylistLoaded(list);

		} catch (FileNotFoundException e) {
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
        return list;
	}

	/**
	 * Reads an enumeration-like {@code String} corresponding to a {@link LoadStatus} value from
	 * {@code context}.
	 * @param context the Context
	 * @return the {@code LoadStatus}
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		// The status is kept in preferences rather than only in the field, so the static is...()
		// queries work from any component with a Context and without a service instance.
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(STATUS_KEY)) {
				// valueOf throws IllegalArgumentException unless the stored string is exactly a
				// LoadStatus name, as writeStatus stores it.
				status = LoadStatus.valueOf(preferences.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
			}
		}
        return status;
    }

	public static String getPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist list)
	{
		currentPlaylist = list;
	}
	
	/**
	 * Saves a playlist to an external file. This is executed by this service.
	 * @param list the playlist to save
	 * @param filename the name of the file
	 */
	private void savePlaylist(Playlist list, String filename) {
		// A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast,
		// as does an IOException on write.
		if (list != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(list);
			try {
				playlistFile.write(this, filename);
				// SAVED is set before broadcasting so receivers that call isSavingOrExpanding
				// already see the save as finished.
				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(LoadStatus status) {
		this.status = status;
		// Status is stored both in the field and in preferences; the field feeds the STATUS extra
		// of broadcasts.
		writeStatus(STATUS_KEY, status);
	}
	
	/**
	 * Broadcasts an Intent containing a {@link #EXTRA_FILENAME} extra.
	 * @param filename the filename to send along with the broadcast
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Writes a {@link LoadStatus} value as a {@link String}-mapped {@link SharedPreferences} value.
	 * @param key the key
	 * @param value the status to write
	 */
	private void writeStatus(String key, LoadStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
	    	SharedPreferences.Editor editor = preferences.edit();
	        if (editor != null) {
	        	editor.putString(key, value.name());
	            // commit() writes synchronously, so readStatus sees the new value once setStatus
	            // returns.
	            editor.commit();
	        }
		}
    }

    /**
     * Rebroadcasts the error.
     * @param filename a filename to add to the intent, if any
     * @param listId the ID ({@link Playlist#id}) of the playlist associated with the error
     */
    private void broadcastError(String filename, String listId) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (listId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, listId);
        }
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the {@link #currentPlaylist} so it can be accessed by other components.
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns whether a playlist is currently being expanded.
	 * @return {@code true} if expanding, {@code false} otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == LoadStatus.EXPANDING;
	}

	/**
	 * Returns whether a playlist is currently being loaded or expanded.
	 * @param context the context where the status is read from
	 * @return {@code true} if loading, {@code false} otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Returns whether a playlist is currently being saved, or being expanded before being saved.
	 * @param context the context where the status is read from
	 * @return {@code true} if saving or unsaved, {@code false} otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	@Override
	public void onDestroy()
	{
		//Stop a running load (but not a save) and a running expansion
		if (status != LoadStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isExpanding() || expander.isBuilding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is absent: 60*60*24*1000 = 86,400,000 ms, one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist list = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after the load, so a cancel that arrived during the read yields
				// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
				if (!cancelled &&
						(playlistFile == null || !playlistFile.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
					
					if (list != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers calling getCurrentPlaylist get
						// the new list.
						setCurrentPlaylist(list);
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
						broadcaster.sendBroadcast(playlistLoadedIntent);
						return;
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here tells receivers why nothing was loaded, e.g. STALE or
						// NOT_FOUND.
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(playlistNotLoadedIntent);
						return;
					}
				} else {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);

				// Expansion works on the current playlist; with none set it ends in
				// ERROR_EXPANDING with no playlist id.
				Playlist currentList = currentPlaylist;
				Playlist list = null;
				String listId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;

				if (currentList != null) {
					listId = currentList.id;
					// All four resource ids are required; a missing one stays 0 and getStringArray
					// cannot resolve it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding =
							!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentList.id, currentList.name);
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Playback position and modes are copied so the expanded list keeps
							// the current list's state.
							expander.position = currentList.position;
							expander.shuffleMode = currentList.shuffleMode;
							expander.repeatMode = currentList.repeatMode;
							expander.sortOrder = currentList.sortOrder;
							list = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// Cancellation is checked first, so a cancelled expansion never replaces the
					// current playlist or saves.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, listId);
						return;
					} else if (list != null) {
						setStatus(LoadStatus.EXPANDED);
						AudioService.onPlaylistExpanded(list);

						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting so receivers see the expanded list.
						setCurrentPlaylist(list);
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
						broadcaster.sendBroadcast(playlistExpandedIntent);

						if (saveAfterExpanding) {
							savePlaylist(list, filename);
						}
						return;
					} else {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, listId);
						return;
					}
				}
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				Playlist list = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(list, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because IntentService queues intents; a cancel handled in onHandleIntent
		// would only run after the work it should stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			this.stopSelf();
        }
        
        // The cancel intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
	}
}
