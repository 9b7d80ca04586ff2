package com.brabevik.thomasarya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that records, in an audio cache file other than the current one, a
 * download that finished after that file stopped being current.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.brabevik.thomasarya.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.brabevik.thomasarya.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Marks KEY downloaded in the cache file AUDIO_CACHE_FILENAME, using the map registered under
     * it if there is one, and saves that file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.brabevik.thomasarya.extra.KEY");
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (getFileStreamPath(filename).exists()) {
                    cache.read(this, filename);
                }
            }
            cache.setSaved(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.write(this, filename);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
