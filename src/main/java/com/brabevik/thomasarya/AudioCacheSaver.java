package com.brabevik.thomasarya;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes the audio cache registered under FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "com.brabevik.thomasarya.AudioCacheSaver.broadcast.";
    /** Apart from AudioCacheService's download notification, which stays while this one goes. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, with a notification on
     * AudioCacheService's "audio_cache" channel.
     */
    static void showNotification(Service service) {
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(service.getString(R.string.app_name))
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.brabevik.thomasarya.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        try {
            if (cache == null) {
                throw new IOException("No cache registered under " + filename);
            }
            cache.write(this, filename);
            broadcast("SAVED", intent);
        } catch (IOException e) {
            broadcast("ERROR", intent);
        }
    }
}
