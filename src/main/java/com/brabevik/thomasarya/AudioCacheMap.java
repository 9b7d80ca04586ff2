/*
 * Keeps per-URI download state for the audio cache in insertion order, capped at a capacity.
 * Adding an entry past the cap evicts the oldest one and deletes its file in the Music folder off
 * the main thread. Getters hand back a blank CacheItem for unknown keys without adding one, while
 * setters create the entry on demand. The state round-trips through a JSON array in private app
 * storage via write and read, and every method that touches the entries is synchronized on the
 * map.
 */
package com.brabevik.thomasarya;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by the source URI of each file. Past its size it drops its
 * eldest entry and deletes that entry's file.
 */
class AudioCacheMap {
    interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /** A map that holds nothing, shared as a sentinel. */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    CacheStatusObserver.CacheStatusListener statusCallback;
    DeleteListener deleteCallback;
    private final int capacity;
    /**
     * Insertion-ordered, so the eldest is the first key added, and putting an existing key keeps
     * its place. With capacity 2, adding a third key evicts the first and deletes its file. With
     * capacity 0, as in emptyCache, each new entry is evicted as soon as it is added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            deleteFile(eldest.getKey());
            return true;
        }
    };

    AudioCacheMap(int size, DeleteListener deleteCallback) {
        this.capacity = size;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Runs only when the file exists. The listener is read when the delete finishes and gets the
     * key, the path and whether File.delete succeeded, on the main thread.
     */
    private void deleteFile(final String key) {
        final String path = getFilePath(key);
        if (!new File(path).exists()) {
            return;
        }
        new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean result) {
                if (deleteCallback != null) {
                    deleteCallback.onDeleteResult(key, path, result);
                }
            }
        }).execute(path);
    }

    /**
     * Unlike getItem, this adds a blank entry for an unknown key, which can evict the eldest.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** The folder the audio files go to. */
    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /** The file in {@link #getDirectory()} named after the key's last path segment. */
    String getFilePath(String key) {
        // A key whose path ends in /tracks/song.wav maps to song.wav in the Music folder, so two
        // keys with the same last segment share one file.
        return new File(getDirectory(), Uri.parse(key).getLastPathSegment()).getPath();
    }

    /** FileDownloader writes to its target path with this same suffix until the file is complete. */
    String createTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    synchronized String getTempFilePath(String key) {
        return getItem(key).tempPath;
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys get a fresh blank item that is not put in the map, so changes made to it
        // are not stored.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isDownloaded(String key) {
        return getItem(key).saved;
    }

    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        // The listener is called while the map's lock is held.
        item(key).status = status;
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    synchronized void setStatusAndSize(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    /** Takes in the other map's entries, which replace this map's entries of the same keys. */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // New keys are appended after this map's own, and each one can trigger an eviction.
            items.putAll(other.items);
        }
    }

    /** Reads the entries kept in the app's internal storage under the file name. */
    synchronized void read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[4096];
            // Reads until read returns a non-positive count, collecting the whole file before
            // parsing.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                // Entries go through item, so a file with more entries than the capacity evicts
                // the earliest ones and deletes their files while it is being read.
                CacheItem item = item(entry.getString("key"));
                item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
                item.size = entry.getInt("size");
                item.saved = entry.getBoolean("saved");
                item.tempPath = entry.getString("tempPath");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Writes the entries to the app's internal storage under the file name. */
    synchronized void write(Context context, String filename) throws IOException {
        JSONArray entries = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Status is stored by name, matching the valueOf lookup in read.
                entries.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                        .put("size", item.size).put("saved", item.saved).put("tempPath", item.tempPath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
