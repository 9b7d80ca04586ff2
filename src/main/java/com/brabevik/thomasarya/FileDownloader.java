/*
 * Runs each download request on the service's single worker thread: it opens an HTTP connection to
 * FROM_URI, refuses a non-2xx code or a listed MIME type, streams the body into TO_PATH plus
 * ".tmp" and renames that onto TO_PATH. It sends DOWNLOADING, then PROGRESS after each chunk, then
 * CANCELLED, DOWNLOADED or ERROR. A CANCEL intent is handled twice. onStartCommand first adds its
 * URI to the shared cancelled set on the main thread, and the copy loop checks that set between
 * chunks. onHandleIntent later removes the URI when the intent comes up in the queue.
 */
package com.brabevik.thomasarya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH and reports through local broadcasts that carry the request's
 * extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.brabevik.thomasarya.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.brabevik.thomasarya.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.brabevik.thomasarya.extra.";

    /**
     * The URIs whose download is cancelled, added by onStartCommand on the main thread while a
     * download may be running on the worker thread.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        // IntentService names its worker thread with this string and handles the queued intents
        // there one at a time, in the order they arrive.
        super("FileDownloader");
    }

    /**
     * The action is the prefix plus the event name, as in ...broadcast.DOWNLOADED, and the intent
     * carries every extra of the request, so a receiver can tell which URI and path it concerns.
     * Because CATEGORY_DEFAULT is added, only a filter that lists that category matches it.
     */
    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        // A CANCEL downloads nothing. Removing its URI from the set means a later request for the
        // same URI is not stopped at its first chunk.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancelled.remove(from);
            return;
        }
        File to = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // The same suffix as AudioCacheMap.createTempPath.
        File temp = new File(to.getPath() + ".tmp");
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division keeps only the status class. 200 and 206 give 2 and pass, while 404
            // gives 4 and throws into the catch below, which reports ERROR.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" splits to "text/html".
            // The check is skipped when there is no Content-Type header or no refused list.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable type " + type);
            }
            // getContentLength gives -1 when the server sends no length, as a chunked response
            // does, so TOTAL_BYTES can be -1.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                // The set is checked after each read, so a cancel takes effect once the read in
                // progress returns, and the chunk just read is not written.
                for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(from); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    broadcast("PROGRESS", new Intent().putExtras(intent)
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total));
                }
            }
            // This check runs after the streams close, so a cancel that came during the final read
            // still deletes the partial temp file instead of renaming it.
            if (cancelled.contains(from)) {
                temp.delete();
                broadcast("CANCELLED", intent);
            } else if (temp.renameTo(to)) {
                broadcast("DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to write " + to);
            }
        } catch (IOException e) {
            temp.delete();
            // ERROR_MESSAGE is the exception's toString, for example "java.io.IOException: HTTP
            // 404 Not Found".
            broadcast("ERROR", new Intent().putExtras(intent).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, as the playlist managers' cancel does,
     * so a CANCEL reaches a download still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
        }
        // The super call queues every intent for onHandleIntent, a CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
