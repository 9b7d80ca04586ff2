/*
 * Loads a saved audio cache on the IntentService worker thread. onHandleIntent reads the named
 * file into a fresh AudioCacheMap and hands the filled map to AudioCacheService only after the
 * read succeeds. It then reports the outcome through a local broadcast that copies the request's
 * extras.
 */
package com.brabevik.thomasarya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME into a new map and registers it with AudioCacheService
 * under that name. Its broadcasts carry the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "com.brabevik.thomasarya.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    private void broadcast(String name, Intent request) {
        // The action is the prefix plus LOADED, FILE_NOT_FOUND or ERROR; copying the request's
        // extras lets receivers tell which file the result is for.
        Intent intent = new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            cache.read(this, filename);
            AudioCacheService.registerCache(filename, cache);
            broadcast("LOADED", intent);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
