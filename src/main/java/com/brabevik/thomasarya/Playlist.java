/*
 * Holds a playlist's tracks and player settings, plus two helpers that produce Playlist objects.
 * PlaylistLoader parses a playlist from a JSON file in internal storage, or writes its playlist to
 * one. It steps through a state that another thread may set to CANCELLED; after that, moveTo
 * refuses every later step, so the work stops at its next check. PlaylistExpander is given a
 * playlist's settings and tracks, appends tracks from parallel arrays with expand, then makes a
 * new Playlist with build. A cancel stops the appending and keeps the tracks added so far.
 */
package com.brabevik.thomasarya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the player's state for them.
 */
class Playlist {
    final String id;
    final String name;
    /**
     * The loader and the expander replace this list whole rather than copying into it, so a built
     * playlist shares the expander's list object.
     */
    List<AudioItem> tracks = new ArrayList<>();
    int position;
    boolean shuffleMode;
    int repeatMode;
    int sortOrder;
    int playMode;
    int currentTrack;
    int options;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's internal storage.
     */
    static class PlaylistLoader {
        enum LoaderState { IDLE, READING, PARSING, WRITING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read or write in progress. */
        public volatile LoaderState state = LoaderState.IDLE;
        /** The file's modification time, in milliseconds. */
        long lastModified;
        /** The time stored in the file when it was saved, in milliseconds. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Any state but CANCELLED can move to any other. CANCELLED cannot be left, so the next
         * step never overwrites a cancel set by another thread, and the false result tells the
         * caller to stop.
         */
        private boolean moveTo(LoaderState next) {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        /**
         * If the file is missing, openFileInput throws FileNotFoundException. A cancel makes this
         * return quietly without changing the playlist. Bad JSON or a missing key moves the state
         * to FAILED and keeps the earlier playlist.
         */
        void read(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.READING)) {
                return;
            }
            StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8)) {
                // The modification time is taken from the opened file before any of its text is
                // read.
                lastModified = context.getFileStreamPath(filename).lastModified();
                char[] buffer = new char[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The cancel is checked once per buffer of up to 4096 chars, so a long file
                    // stops partway through.
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
            }
            if (!moveTo(LoaderState.PARSING)) {
                return;
            }
            try {
                // Every key is required. getString, getInt and the rest throw JSONException for a
                // missing key or a wrong type, which ends in FAILED.
                JSONObject json = new JSONObject(text.toString());
                Playlist list = new Playlist(json.getString("id"), json.getString("name"));
                list.position = json.getInt("position");
                list.shuffleMode = json.getBoolean("shuffleMode");
                list.repeatMode = json.getInt("repeatMode");
                list.sortOrder = json.getInt("sortOrder");
                list.playMode = json.getInt("playMode");
                list.currentTrack = json.getInt("currentTrack");
                list.options = json.getInt("options");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    list.tracks.add(new AudioItem(track.getString("path"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                // The field is set only after every value has been parsed, so a failed parse never
                // exposes a half-filled playlist.
                playlist = list;
                moveTo(LoaderState.DONE);
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
            }
        }

        /**
         * Unlike read, a cancelled write throws InterruptedIOException, so a caller can tell it
         * apart from a finished write.
         */
        void write(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.WRITING)) {
                throw new InterruptedIOException("cancelled");
            }
            String text;
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                // The same millisecond value goes into the file and into this field, so a later
                // read of the file gives back the same timestamp.
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("name", playlist.name)
                        .put("position", playlist.position).put("shuffleMode", playlist.shuffleMode)
                        .put("repeatMode", playlist.repeatMode).put("sortOrder", playlist.sortOrder)
                        .put("playMode", playlist.playMode).put("currentTrack", playlist.currentTrack)
                        .put("options", playlist.options).put("tracks", tracks).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // This check runs just before opening, because openFileOutput in MODE_PRIVATE replaces
            // an existing file. A cancel up to this point leaves the old file intact.
            if (isCancelled()) {
                throw new InterruptedIOException("cancelled");
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            moveTo(LoaderState.DONE);
        }

        /**
         * Returns the playlist last parsed by read, or else the one given to the constructor. A
         * loader made with no playlist gives null until a read succeeds. The context is not read.
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isReading() {
            return state == LoaderState.READING;
        }

        boolean isParsing() {
            return state == LoaderState.PARSING;
        }

        boolean isWriting() {
            return state == LoaderState.WRITING;
        }
    }

    /**
     * Builds a new playlist from a playlist's state and the tracks of parallel resource arrays.
     */
    static class PlaylistExpander {
        private enum Stage { NEW, EXPANDING, BUILDING, DONE }

        private final String id;
        private final String name;
        List<AudioItem> tracks = new ArrayList<>();
        int position;
        boolean shuffleMode;
        int repeatMode;
        int sortOrder;
        int playMode;
        int currentTrack;
        int options;
        /**
         * The field is volatile so that threads polling isStarted or isRunning see the stage set
         * by the thread doing the work.
         */
        private volatile Stage stage = Stage.NEW;
        /**
         * cancel writes this from any thread, and expand's loop reads it before each track.
         */
        private volatile boolean cancelled;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends one track for each entry of the arrays to the tracks held; a cancel stops it.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            stage = Stage.EXPANDING;
            // A copy, so the list taken from the current playlist is left as it was.
            List<AudioItem> expanded = new ArrayList<>(tracks);
            // The arrays are read at the same index, so titles, descriptions and trackTypes must
            // each be at least as long as files. For example, 2 held tracks and 3 files give 5
            // tracks, or fewer if a cancel comes during the loop.
            for (int i = 0; i < files.length && !cancelled; i++) {
                expanded.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // The field is swapped only after the loop, so a reader of tracks never sees a list
            // that is still being appended to.
            tracks = expanded;
            return this;
        }

        /**
         * The new playlist gets the expander's tracks list itself, not a copy. The stage goes from
         * BUILDING to DONE, and a later expand sets EXPANDING again.
         */
        Playlist build() {
            stage = Stage.BUILDING;
            Playlist list = new Playlist(id, name);
            list.tracks = tracks;
            list.position = position;
            list.shuffleMode = shuffleMode;
            list.repeatMode = repeatMode;
            list.sortOrder = sortOrder;
            list.playMode = playMode;
            list.currentTrack = currentTrack;
            list.options = options;
            stage = Stage.DONE;
            return list;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return stage != Stage.NEW;
        }

        /**
         * NEW and DONE both count as not running, so this is true only between the start and end
         * of an expand or a build.
         */
        boolean isRunning() {
            return isExpanding() || isBuilding();
        }

        boolean isExpanding() {
            return stage == Stage.EXPANDING;
        }

        boolean isBuilding() {
            return stage == Stage.BUILDING;
        }
    }
}
