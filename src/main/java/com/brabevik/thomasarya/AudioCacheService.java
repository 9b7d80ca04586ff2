package com.brabevik.thomasarya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implementing CacheStatusObserver is what lets its nested CacheStatusListener type be named
 * without qualification in the statusCallback field below.
 */
public class AudioCacheService extends Service implements CacheStatusObserver {

    /**
     * Capacity argument passed to every AudioCacheMap this service constructs, in the field
     * initializer, in selectCurrentFile and in onCreate; getDefaultCacheSize returns the same
     * value.
     */
    static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * lastSaveTime is assigned only from saveStartTime, when the saver confirms SAVED for the file
     * in flight; saveStartTime is stamped each time startSaving launches a save.
     */
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * savingFileName names the file whose save is in flight and is the empty string when none is;
     * startSaving refuses a second save of that name and the saver receiver ignores replies for
     * any other name. currentFileName is the file the active cacheMap belongs to, empty until
     * setCurrentFile selects one.
     */
    private String savingFileName;
    private String currentFileName = "";

    /**
     * loadingFileName does the same job for loads, guarding loadCache and filtering loader
     * replies. A non-empty pendingLoadFileName is loaded as soon as any save reply (SAVED,
     * CANCELLED or ERROR) is accepted, and it is cleared whenever a load of that same file starts.
     */
    private String loadingFileName;
    private String pendingLoadFileName = "";

    // Keeps track of downloads with their source URI as the key.
    private Set<String> pendingDownloads;

    /**
     * Static, so it is shared by every instance of the service and by the static registerCache and
     * getCache; registerCache creates it lazily as a ConcurrentHashMap. It maps a cache file name
     * to the in-memory map for that file, so a map switched away from stays reachable by name.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Set in onCreate; used to re-post the foreground notification with progress under the same
     * id.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused; its content text and progress are changed
     * in place, so each build carries the last values that were set on it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads holding the foreground notification: one is added per queued download and
     * one is removed when a DOWNLOADED, CANCELLED or ERROR reply settles a tracked download.
     * Whenever it reaches zero it is clamped there, pending changes are saved and foreground state
     * ends.
     */
    private int activeDownloads;

    /**
     * Created and registered in onCreate behind null checks so a repeated onCreate does not
     * register twice; unregistered and set back to null in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Stamped by every status change reported through statusCallback and by each completed load or
     * merge. externalListener, when non-null, receives each status change after the local
     * broadcast has been sent.
     */
    private long lastChangeTime;
    private CacheStatusObserver.CacheStatusListener externalListener;

    /**
     * Each call adds one to activeDownloads even though startForeground with the same id only
     * replaces the single notification, so every queued download needs its own matching decrement
     * for the count to return to zero.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Attached to every map this service adopts, so a deletion that AudioCacheMap reports is
     * announced as DELETED with the key as FROM_URI and the path as TO_PATH, or as an ERROR
     * carrying the unable_to_delete_file text with the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback =
        new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleteResult(String key, String path, boolean result) {
                if (result) {
                    broadcastDeleted(key, path);
                // Couldn't delete for some reason.
                } else {
                    broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Field initializers run in textual order, so deleteCallback above is already set when it is
     * passed here; statusCallback, declared below, is still null at this point, which is why
     * onCreate attaches it to this map afterwards.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);

    /**
     * Each change stamps lastChangeTime so the next saveIfChanged writes the map, then announces
     * STATUS_CHANGE locally with the enum name of the status and the item key.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key,
                CacheItem.CacheStatus status) {
            // Marks the cache as changed.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(
                "com.brabevik.thomasarya.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.brabevik.thomasarya.extra.STATUS", status.name());
            intent.putExtra("com.brabevik.thomasarya.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * A null or empty name is ignored. A null cache removes the entry, so passing null is how a
     * name is dropped; any other cache replaces whatever was registered under that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheRegistry.put(filename, cache);
        } else {
            cacheRegistry.remove(filename);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when nothing
     * is registered under the name; selectCurrentFile takes null as the cue to create a fresh map
     * and load it.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return null;
        }
        if (cacheRegistry == null) {
            return null;
        }
        return cacheRegistry.get(filename);
    }

    /**
     * Sets a notfound_ flag for the name in the private AudioCacheService preferences, which
     * mergeAndDelete reads to skip files already merged or found missing. apply writes to disk
     * asynchronously, while reads through the same preferences see the value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(
            "AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Lazily builds the one builder on the audio_cache channel that onCreate creates; it is
     * ongoing and alerts only once, so progress updates posted under the same id do not alert
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Initiate the saving of the current audio cache map.
     *
     * @param filename The file to save the cache to.
     */
    private void saveCacheFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Initiate the saving of the audio cache map.
     *
     * @param filename The file to save the cache to.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        // Nothing happens for a null or empty name or a null map, so a SAVE_CACHE request without
        // a name while no file is current is dropped here.
        if (filename == null || filename.length() == 0 ||
                cache == null) {
            return;
        }
        // If already being saved, don't start another save.
        if (filename.equals(savingFileName)) {
            return;
        }
        // The map is registered under the name before the saver starts, because the saver intent
        // carries only the file name. savingFileName and saveStartTime set here are read back when
        // SAVED arrives. ContextCompat.startForegroundService falls back to startService before
        // API 26.
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, cache);
        saverIntent.putExtra("com.brabevik.thomasarya.extra.FILENAME", filename);
        savingFileName = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Creates the set on first use; adding a key that is already present keeps one entry.
     * Receivers set the field back to null once the set empties, so null and empty mean the same
     * thing.
     */
    private void addPendingDownload(String path) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(path);
    }

    /**
     * Initiate the loading of the audio cache map.
     *
     * @param filename The file whose cache to load.
     */
    void loadCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        // If already being loaded, don't start another load.
        if (filename.equals(loadingFileName)) {
            return;
        }
        // Only the name goes to AudioCacheLoader; its reply arrives at AudioCacheLoaderReceiver,
        // which clears loadingFileName on a normal LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for
        // this file so it can be loaded again.
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.brabevik.thomasarya.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(loaderIntent);
        // Starting this load satisfies any pending request for the same file, so it is not loaded
        // a second time after the next save reply.
        if (filename.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * These setters delegate to the current map and do nothing once onDestroy has set cacheMap to
     * null.
     */
    public final void setItemSize(String path, int size) {
        if (cacheMap != null) {
            cacheMap.setSize(path, size);
        }
    }

    public final void setItemStatusAndSize(String path, int size,
            CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatusAndSize(path, size, status);
        }
    }

    public final void setItemStatus(String path,
            CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(path, status);
        }
    }

    /**
     * Saves under currentFileName; startSaving drops the request when no file is current or that
     * file is already being saved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Every broadcast helper sends through LocalBroadcastManager, so only receivers in this app
     * process hear it; FROM_URI carries the item key and TO_PATH the local file path.
     */
    void broadcastDownloaded(String fromPath, String toFile) {
        Intent intent = new Intent();
        intent.setAction(
            "com.brabevik.thomasarya.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.thomasarya.extra.FROM_URI", fromPath);
        intent.putExtra("com.brabevik.thomasarya.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromPath, String toFile) {
        Intent intent = new Intent();
        intent.setAction(
            "com.brabevik.thomasarya.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.thomasarya.extra.FROM_URI", fromPath);
        intent.putExtra("com.brabevik.thomasarya.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both after a normal load of the current file and after a merge, carrying the name of
     * the file that was loaded.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(
            "com.brabevik.thomasarya.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.thomasarya.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromPath, String toFile) {
        Intent intent = new Intent();
        intent.setAction(
            "com.brabevik.thomasarya.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.thomasarya.extra.FROM_URI", fromPath);
        intent.putExtra("com.brabevik.thomasarya.extra.TO_PATH", toFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both a cancelled load and a cancelled save, so listeners receive the file name but
     * not which of the two stopped.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(
            "com.brabevik.thomasarya.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.thomasarya.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no message, so listeners cannot tie it to an item;
     * broadcastErrorMessage below carries both.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(
            "com.brabevik.thomasarya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.thomasarya.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String fromPath, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(
            "com.brabevik.thomasarya.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brabevik.thomasarya.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.brabevik.thomasarya.extra.FILE", fromPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Associates a cache with the specified file. Creates a new
     * cache and starts loading it if none is registered.
     */
    private void selectCurrentFile(String filename,
            boolean loadCache) {
        // The loadCache flag only governs merging: when nothing is registered under the name, a
        // new empty map is created, registered and a load started whatever the flag says, since
        // the method loadCache is called here.
        AudioCacheMap newCache = AudioCacheService.getCache(filename);
        if (newCache == null) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            cacheMap.statusCallback = statusCallback;
            AudioCacheService.registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            // An already registered map takes this service's callbacks so its deletions and status
            // changes reach this instance. With the flag set, the in-memory map is merged into it
            // unless both are the same object; the flag is set for the first file selection and
            // when a load for the current file completes.
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            if (loadCache && cacheMap != null) {
                if (newCache != cacheMap) {
                    newCache.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCache;
        }
        // Set after cacheMap has been switched, so the field and the map name the same file once
        // this returns.
        currentFileName = filename;
    }

    /**
     * Example: switching from a.cache to b.cache registers and saves the a.cache map under its own
     * name, then selects b.cache without merging, taking its registered map or a new one that
     * starts loading. The same name returns at once, and a null filename throws at the length
     * check.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() == 0) {
            return;
        }
        // If there's already a cache loaded, Save it.
        if (cacheMap != null) {
            // Does the specified filename equal the one already associated
            // with the cache?
            if (filename.equals(currentFileName)) {
                return;
            }
            // With no file selected yet, the service's initial map has no name to be saved under,
            // so it is merged into the new file's map instead of being saved.
            if (currentFileName == null || currentFileName.length() <= 0) {
                selectCurrentFile(filename, true);
                return;
            }
            AudioCacheService.registerCache(currentFileName, cacheMap);
            saveCacheFile(currentFileName);
        }
        selectCurrentFile(filename, false);
    }

    /**
     * False for a null key and whenever nothing is pending, since the set is null then.
     */
    final boolean isDownloadPending(String fromPath) {
        return pendingDownloads != null && fromPath != null &&
            pendingDownloads.contains(fromPath);
    }

    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis(). For example, a change at 1000 followed
        // by a save started at 1500 counts as saved once that save is confirmed, while a change at
        // 1600 makes this true again. lastSaveTime moves, to the time its save started, only when
        // a SAVED broadcast arrives, so a cancelled or failed save leaves the changes pending.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Download the specified audio item to the cache.
     */
    public final boolean downloadItem(String from, boolean overwrite,
            boolean atFront, PendingIntent autoPlayIntent) {
        // Returns true when the item is already being fetched, already on disk, or newly queued;
        // false when there is no map, the key is null or empty, or the device is offline.
        if (isDownloadPending(from)) {
            return true;
        }
        if (cacheMap != null && from != null && from.length() > 0) {
            // Unless overwriting, reuse a file that's already cached.
            boolean addAnyway = overwrite || !cacheMap.isDownloaded(from);
            if (!addAnyway) {
                String path = cacheMap.getFilePath(from);
                // If the map reports the item downloaded but its file is gone, control falls
                // through and the item is downloaded again.
                if (new File(path).exists()) {
                    cacheMap.setStatus(from, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            // Add the item to the cache.
            // When offline nothing is queued and false is returned.
            if (NetworkChecker.isConnected()) {
                // Shown only for a download that is queued, whose DOWNLOADED, CANCELLED or ERROR
                // event takes it away again.
                Notification ongoingNotification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // This adds one to activeDownloads for this download; its DOWNLOADED, CANCELLED or
                // ERROR reply removes it again.
                showForegroundNotification(ongoingNotification);
                // Create the empty cache item.
                cacheMap.setStatus(from,
                    CacheItem.CacheStatus.QUEUED);
                // mkdirs runs on every call and just returns false when the directory already
                // exists. The temp path is recorded on the item before the downloader is told the
                // final path through TO_PATH.
                File directory = new File(
                    cacheMap.getDirectory());
                directory.mkdirs();
                String path = cacheMap.createTempPath(from);
                cacheMap.setTempPath(from, path);
                Intent downloadIntent = new Intent(this,
                    FileDownloader.class);
                downloadIntent.putExtra(
                    "com.brabevik.thomasarya.extra.FROM_URI", from);
                downloadIntent.putExtra(
                    "com.brabevik.thomasarya.extra.TO_PATH", cacheMap.getFilePath(from));
                downloadIntent.putExtra("com.brabevik.thomasarya.extra.ACCEPT_HEADER",
                    "audio/*");
                downloadIntent.putExtra("com.brabevik.thomasarya.extra.AUTOPLAY", atFront);
                // AUDIO_CACHE_FILENAME lets the downloader's replies name the cache file they
                // belong to; FileDownloaderReceiver compares it with currentFileName to choose
                // between updating the current map and handing the result to AudioCacheUpdater,
                // which matters when setCurrentFile switches files while a download runs.
                downloadIntent.putExtra(
                    "com.brabevik.thomasarya.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra(
                    "com.brabevik.thomasarya.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    downloadIntent.putExtra(
                        "com.brabevik.thomasarya.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                downloadIntent.putExtra(
                    "com.brabevik.thomasarya.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.brabevik.thomasarya.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // Recorded only after the downloader has been started; from then on
                // isDownloadPending makes repeat calls for the same key return true without
                // queueing it again.
                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: no overwrite, not flagged to play at the front, no autoplay intent.
     */
    public final boolean download(String from) {
        return downloadItem(from, false, false, null);
    }

    public final void cancelDownload(String from) {
        if (cacheMap == null || from == null || from.length() == 0) {
            return;
        }
        // Only sends CANCEL to FileDownloader; the item's status, the pending set and the counter
        // change when its CANCELLED reply reaches FileDownloaderReceiver.
        CacheItem.CacheStatus status = cacheMap.getStatus(from);
        // Only queued or running downloads can be cancelled.
        if (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent(
            "com.brabevik.thomasarya.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.brabevik.thomasarya.extra.FROM_URI", from);
        intent.putExtra(
            "com.brabevik.thomasarya.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra(
            "com.brabevik.thomasarya.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Returns true once the request is accepted, before the asynchronous delete finishes, and also
     * when the path is empty and nothing is done; false when there is no map, no key, no network
     * connection, or the item is not downloaded.
     */
    public final boolean deleteCache(final String from) {
        if (cacheMap == null || from == null || from.length() == 0) {
            return false;
        }
        if (!NetworkChecker.isConnected()) {
            return false;
        }
        if (!cacheMap.isDownloaded(from)) {
            return false;
        }
        final String path = cacheMap.getFilePath(from);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // When CacheFileDeleter reports success the item is marked unsaved and READY and
                // DELETED is broadcast; failure sends an ERROR naming the path.
                CacheFileDeleter deleter = new CacheFileDeleter(
                    new CacheFileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                cacheMap.setSaved(from, false);
                                cacheMap.setStatus(from,
                                    CacheItem.CacheStatus.READY);
                                broadcastDeleted(from, path);
                            // Couldn't delete for some reason.
                            } else {
                                broadcastErrorMessage(from,
                                    getString(R.string.unable_to_delete_file,
                                    path));
                            }
                        }
                    });
                deleter.execute(path);
            } else {
                // The file is already missing, so the item is reset the same way but no DELETED is
                // broadcast.
                cacheMap.setSaved(from, false);
                cacheMap.setStatus(from,
                    CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Loads the audio cache stored in the specified file so that it can
     * be merged with the current cache, after which that file is deleted.
     * Files already known to be missing are skipped.
     */
    public final void mergeAndDelete(String filename) {
        // filename must be non-null. The current file is never merged into itself, and a name
        // flagged by markNotFound is skipped, so a file already merged or found missing is not
        // requested again.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences(
                "AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                // The MERGE_AND_DELETE flag steers the loader's reply into the merge branch of
                // AudioCacheLoaderReceiver, which checks the same extra on that reply.
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.brabevik.thomasarya.extra.FILENAME", filename);
                loaderIntent.putExtra(
                    "com.brabevik.thomasarya.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * These accessors read the current map and return fixed fallbacks, an empty string, false or
     * CacheItem.empty(), once cacheMap is null after onDestroy.
     */
    public final String getFilePath(String from) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(from);
        }
        return "";
    }

    public final String getTempFilePath(String from) {
        if (cacheMap != null) {
            return cacheMap.getTempFilePath(from);
        }
        return "";
    }

    public final boolean isDownloaded(String from) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(from);
        }
        return false;
    }

    public final boolean containsItem(String from) {
        if (cacheMap != null) {
            return cacheMap.contains(from);
        }
        return false;
    }

    public final CacheItem getCacheItem(String url) {
        if (cacheMap != null) {
            return cacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final void setItemSaved(String path, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(path, saved);
        }
    }

    /**
     * Handles every FileDownloader reply. AUDIO_CACHE_FILENAME is compared with currentFileName,
     * and a reply for another file still updates the current map when that map holds the key, as
     * when the same source is in both caches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(
                "com.brabevik.thomasarya.extra.AUDIO_CACHE_FILENAME");
            boolean isForCurrentCache = filename != null && filename.equals(currentFileName);
            if ("com.brabevik.thomasarya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.brabevik.thomasarya.extra.FROM_URI");
                if (from == null || from.length() == 0) {
                    return;
                }
                if (!isForCurrentCache && !cacheMap.contains(from)) {
                    return;
                }
                String to = intent.getStringExtra("com.brabevik.thomasarya.extra.TO_PATH");
                cacheMap.setStatus(from,
                    CacheItem.CacheStatus.DOWNLOADING);
                // Added here as well so a download the service learns of only through this reply
                // is tracked; adding a key already present changes nothing.
                addPendingDownload(from);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction(
                    "com.brabevik.thomasarya.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.brabevik.thomasarya.extra.FROM_URI", from);
                downloadingIntent.putExtra("com.brabevik.thomasarya.extra.TO_PATH", to);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.brabevik.thomasarya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.brabevik.thomasarya.extra.FROM_URI");
                if (from == null || from.length() == 0) {
                    return;
                }
                if (isForCurrentCache || cacheMap.contains(from)) {
                    String to = intent.getStringExtra("com.brabevik.thomasarya.extra.TO_PATH");
                    cacheMap.setSaved(from, true);
                    cacheMap.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
                    // AUTOPLAY is the atFront flag set by downloadItem; the autoplay PendingIntent
                    // is fired when present, and a cancelled one is ignored.
                    if (intent.getBooleanExtra("com.brabevik.thomasarya.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.brabevik.thomasarya.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Broadcast first, then cancel the notification.
                    boolean decrement = isForCurrentCache ||
                        isDownloadPending(from);
                    // decrement is worked out before the key is removed, because removing it first
                    // would make isDownloadPending false and a tracked download for another file
                    // would never lower the counter. Example: two queued downloads put
                    // activeDownloads at 2; the first reply lowers it to 1 and keeps the
                    // notification, the second reaches 0, saves any changes and drops the
                    // notification.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(from, to);
                    if (decrement) {
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Even when the current map was updated above, the file named in the reply also
                // gets the result: AudioCacheUpdater is started with SET_DOWNLOADED, with all
                // reply extras copied plus KEY and PATH, and AudioCacheUpdaterReceiver checks its
                // answer for AUTOPLAY and the autoplay intent.
                if (!isForCurrentCache) {
                    String to = intent.getStringExtra("com.brabevik.thomasarya.extra.TO_PATH");
                    if (filename != null && filename.length() > 0 &&
                            to != null && to.length() > 0) {
                        // Download for an inactive file.
                        Intent downloadedIntent =
                            new Intent(
                                "com.brabevik.thomasarya.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        downloadedIntent.putExtras(intent.getExtras());
                        downloadedIntent.putExtra(
                            "com.brabevik.thomasarya.extra.AUDIO_CACHE_FILENAME", filename);
                        downloadedIntent.putExtra(
                            "com.brabevik.thomasarya.extra.KEY", from);
                        downloadedIntent.putExtra(
                            "com.brabevik.thomasarya.extra.PATH", to);
                        ContextCompat.startForegroundService(
                            AudioCacheService.this, downloadedIntent);
                    }
                }
            }
            // Progress only refreshes the notification text and bar; status, the pending set and
            // the counter are untouched.
            if ("com.brabevik.thomasarya.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.brabevik.thomasarya.extra.FROM_URI");
                if (from == null || from.length() == 0) {
                    return;
                }
                if (!isForCurrentCache && !cacheMap.contains(from)) {
                    return;
                }
                long current = intent.getLongExtra(
                    "com.brabevik.thomasarya.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra(
                    "com.brabevik.thomasarya.extra.TOTAL_BYTES", 0);
                String toFile = intent.getStringExtra("com.brabevik.thomasarya.extra.TO_PATH");
                // Extract the filename from the path.
                String txtProgress = "";
                if (toFile != null) {
                    String path = toFile;
                    // If there's a '/', or a '\', return from the
                    // position of the last occurrence of either
                    // character.
                    int posSlash = path.lastIndexOf('/');
                    if (posSlash < 0) {
                        posSlash = path.lastIndexOf('\\');
                    }
                    // Example: /data/files/song.mp3 gives song.mp3, C:\x\a.mp3 gives a.mp3, and a
                    // name with neither separator is shown whole. The backslash is searched for
                    // only when there is no slash at all.
                    if (posSlash >= 0) {
                        path = path.substring(posSlash + 1);
                    }
                    txtProgress = path;
                }
                // The byte counts are cast to int for setProgress; since the builder is shared,
                // this text stays on it until downloadItem sets an empty text for the next queued
                // download.
                Notification ongoingNotification =
                    getNotificationBuilder()
                        .setContentText(txtProgress)
                        .setProgress((int)total, (int)current, false)
                        .build();
                // Posting under the same id that startForeground used replaces the foreground
                // notification in place instead of adding another.
                notificationManager.notify(
                    R.id.audio_download_notification, ongoingNotification);
            }
            if ("com.brabevik.thomasarya.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra(
                    "com.brabevik.thomasarya.extra.FROM_URI");
                if (from == null || from.length() == 0) {
                    return;
                }
                if (!isForCurrentCache && !cacheMap.contains(from)) {
                    return;
                }
                // The item stays in the map with CANCELLED status; the pending entry and the
                // counter are released the same way as for a finished download.
                cacheMap.setStatus(from, CacheItem.CacheStatus.CANCELLED);
                boolean decrement = isForCurrentCache ||
                    isDownloadPending(from);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                if (decrement) {
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.brabevik.thomasarya.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.brabevik.thomasarya.extra.FROM_URI");
                if (from == null || from.length() == 0) {
                    return;
                }
                if (!isForCurrentCache && !cacheMap.contains(from)) {
                    return;
                }
                cacheMap.setStatus(from, CacheItem.CacheStatus.ERROR);
                String error = intent.getStringExtra(
                    "com.brabevik.thomasarya.extra.ERROR_MESSAGE");
                // The downloader's message is passed on with the key; when there is none, the
                // generic ERROR without a file is sent instead.
                if (error != null && error.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(
                        "com.brabevik.thomasarya.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.brabevik.thomasarya.extra.ERROR_MESSAGE", error);
                    errorIntent.putExtra("com.brabevik.thomasarya.extra.FILE", from);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                boolean decrement = isForCurrentCache ||
                    isDownloadPending(from);
                if (pendingDownloads != null) {
                    pendingDownloads.remove(from);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                if (decrement) {
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. A reply with MERGE_AND_DELETE comes from mergeAndDelete
     * and folds another file's cache into the current one; any other reply belongs to loadCache
     * and is acted on only for the current or currently loading file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabevik.thomasarya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    return;
                }
                if (intent.getBooleanExtra(
                        "com.brabevik.thomasarya.extra.MERGE_AND_DELETE", false)) {
                    boolean needsContentUpdate = false;
                    // The map registered under the old name is merged with the current map and
                    // becomes the current map, registered under currentFileName; the old file is
                    // deleted with its result ignored, flagged notfound_ so mergeAndDelete skips
                    // it, and removed from the registry. Nothing happens when no map is registered
                    // under the old name.
                    if (!filename.equals(currentFileName)) {
                        AudioCacheMap newCache = AudioCacheService.getCache(filename);
                        if (newCache != null) {
                            newCache.deleteCallback = deleteCallback;
                            newCache.statusCallback = statusCallback;
                            if (newCache != cacheMap && cacheMap != null) {
                                newCache.mergeFrom(cacheMap);
                            }
                            cacheMap = newCache;
                            registerCache(currentFileName, cacheMap);
                            File file = getFileStreamPath(filename);
                            final String oldCache = file.getAbsolutePath();
                            if (file.exists()) {
                                CacheFileDeleter deleter = new CacheFileDeleter(
                                    new CacheFileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                deleter.execute(oldCache);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheRegistry != null) {
                                cacheRegistry.remove(filename);
                            }
                            needsContentUpdate = true;
                        }
                    }
                    // The fresh stamp makes the merged map count as unsaved, so the next
                    // saveIfChanged writes it under the current name.
                    if (needsContentUpdate) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A load that finishes after setCurrentFile has moved to another file is
                    // dropped here.
                    if (!filename.equals(currentFileName)) {
                        return;
                    }
                    // With the flag set, selectCurrentFile adopts whatever map is registered under
                    // the name, merges the in-memory map into it when they differ and reattaches
                    // the callbacks; the fresh stamp then marks the result as unsaved.
                    selectCurrentFile(filename, true);
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFileName = "";
                }
            }
            if ("com.brabevik.thomasarya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                loadingFileName = "";
            }
            if ("com.brabevik.thomasarya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
                // A missing merge source is flagged so mergeAndDelete stops requesting it; for a
                // normal load the error is reported only when it matches the file being loaded.
                if (intent.getBooleanExtra(
                        "com.brabevik.thomasarya.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
            }
            if ("com.brabevik.thomasarya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
                // Merge failures are dropped without a flag, so a later mergeAndDelete call loads
                // that file again.
                if (intent.getBooleanExtra(
                        "com.brabevik.thomasarya.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename == null || !filename.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies, ignoring any whose name is not the save in flight. Each
     * accepted outcome clears savingFileName so the next save may start and begins any pending
     * load; only SAVED advances lastSaveTime, so after CANCELLED or ERROR the changes still count
     * as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabevik.thomasarya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                // Changes made after the save started may not be in the file, so they stay unsaved.
                lastSaveTime = saveStartTime;
                Intent savedIntent = new Intent();
                savedIntent.setAction(
                    "com.brabevik.thomasarya.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.brabevik.thomasarya.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFileName = "";
                if (pendingLoadFileName != null &&
                        pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            if ("com.brabevik.thomasarya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                broadcastCancelled(filename);
                savingFileName = "";
                if (pendingLoadFileName != null &&
                        pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
            if ("com.brabevik.thomasarya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
                if (filename == null || !filename.equals(savingFileName)) {
                    return;
                }
                broadcastError();
                savingFileName = "";
                if (pendingLoadFileName != null &&
                        pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater answers for downloads that finished for a file other than the
     * current one. SAVED announces DOWNLOADED whether or not the key was pending here, but the
     * pending entry and activeDownloads are released only for a key this service is tracking.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brabevik.thomasarya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.thomasarya.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                String path = intent.getStringExtra(
                    "com.brabevik.thomasarya.extra.PATH");
                // Launch the player.
                if (intent.getBooleanExtra(
                        "com.brabevik.thomasarya.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra(
                            "com.brabevik.thomasarya.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException exception) {
                        }
                    }
                }
                // Broadcast first, then cancel the notification.
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            // CANCELLED and ERROR from the updater only release tracking; no AudioCache event is
            // broadcast for them.
            if ("com.brabevik.thomasarya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.thomasarya.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.brabevik.thomasarya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.brabevik.thomasarya.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                if (isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks Android to call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // NetworkChecker gets the application context here, before downloadItem or deleteCache can
        // call isConnected.
        NetworkChecker.context = getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        // New in SDK 26
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one getNotificationBuilder uses; low importance with
            // lights, vibration, badge and lock-screen display turned off keeps the ongoing notice
            // quiet. Creating a channel that already exists leaves the user's changed settings as
            // they are.
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map, but it is replaced when it is null or the
        // shared AudioCacheMap.emptyCache; statusCallback is attached here because it was still
        // null when that initializer ran.
        if (cacheMap == null ||
                cacheMap == AudioCacheMap.emptyCache) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;
        if (downloaderReceiver == null) {
            // Each filter lists every action its receiver branches on, plus the default category
            // that the matching broadcasts carry.
            IntentFilter filter = new IntentFilter(
                "com.brabevik.thomasarya.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brabevik.thomasarya.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brabevik.thomasarya.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brabevik.thomasarya.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brabevik.thomasarya.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(
                downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.brabevik.thomasarya.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brabevik.thomasarya.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brabevik.thomasarya.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // The empty string is the value meaning no save is in flight; loadingFileName below is
            // initialized the same way for loads.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.brabevik.thomasarya.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brabevik.thomasarya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brabevik.thomasarya.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brabevik.thomasarya.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.brabevik.thomasarya.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brabevik.thomasarya.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brabevik.thomasarya.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no reply is handled while the service is torn down;
        // the in-flight names are reset with them.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes go to the saver before cacheMap is cleared; when a save starts,
        // startSaving has registered the map by name, so the registry still holds it afterwards.
        // The callbacks are detached so that registered map no longer calls into this destroyed
        // instance.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM have empty branches, so their only effect is the start request
        // itself; DOWNLOAD and DELETE pass straight to downloadItem and deleteCache and discard
        // the boolean result.
        String action = intent.getAction();
        if (action.equals("com.brabevik.thomasarya.AudioCache.action.START")) {
        } else if (action.equals("com.brabevik.thomasarya.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // With no FILENAME extra the current file is used; with neither, saveCacheFile and
                // loadCache drop the request.
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // Example: ONLY_IF_CHANGED set with no change since the last confirmed save skips the
            // save; without that extra the save is requested anyway, subject to the checks in
            // startSaving.
            if (!intent.getBooleanExtra("com.brabevik.thomasarya.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.brabevik.thomasarya.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.brabevik.thomasarya.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.brabevik.thomasarya.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.brabevik.thomasarya.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                "com.brabevik.thomasarya.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                "com.brabevik.thomasarya.extra.AUTOPLAY", false);
            PendingIntent playIntent =
                intent.getParcelableExtra(
                    "com.brabevik.thomasarya.extra.AUTOPLAY_INTENT");
            downloadItem(from, overwrite, autoplay, playIntent);
        } else if (action.equals("com.brabevik.thomasarya.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.brabevik.thomasarya.extra.FROM_URI");
            deleteCache(from);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
