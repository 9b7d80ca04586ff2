package com.brabevik.thomasarya;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks in a column grid, plays a track on a tap and
 * shows its info on a long press.
 */
public class Audioplayer_1581417586_bb97ffdd87 extends Activity {
    private static final String PLAYLIST_FILE = "playlist.json";
    private static final int DEFAULT_COLUMNS = 2;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_READING_TRACK_INFO = 3;

    /** The last AudioTrack error recorded while loading a track, shown to the user. */
    String audioTrackError;
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoComment = "";
    String trackInfoPath = "";
    /** Whether the view that onSetContentView builds includes the track info. */
    boolean showTrackInfo;
    /** The track info built by populateTrackInfo, for the view and the track info dialog. */
    private String trackInfo = "";
    /** The track info dialog, kept once created so that populateTrackInfo updates what it shows. */
    private AlertDialog trackInfoDialog;
    private String status = "";
    AudioTrackInfo playing;
    private RecyclerView trackList;
    private Parcelable trackListState;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // First run: an empty playlist takes in the app's catalogue and is saved.
                Audioplayer_1581417586_bb97ffdd87_PlaylistManager.setCurrentPlaylist(
                        new Playlist(PLAYLIST_FILE, getString(R.string.app_name)));
                startService(Audioplayer_1581417586_bb97ffdd87_PlaylistManager.createExpandIntent(
                        Audioplayer_1581417586_bb97ffdd87.this, PLAYLIST_FILE));
            } else {
                onPreSetContentView();
                onSetContentView();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onSetContentView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        String prefix = Audioplayer_1581417586_bb97ffdd87_PlaylistManager.getBroadcastPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1581417586_bb97ffdd87_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (playing != null) {
            playing.track.release();
        }
        super.onDestroy();
    }

    /**
     * Keeps the track list's scroll position for the view that onSetContentView builds next.
     */
    void onPreSetContentView() {
        if (trackList != null) {
            trackListState = trackList.getLayoutManager().onSaveInstanceState();
        }
    }

    /**
     * Builds the screen: what is playing, the track info while it is shown, and the current
     * playlist's tracks.
     */
    void onSetContentView() {
        setContentView(R.layout.activity_audioplayer);
        ((TextView) findViewById(R.id.status)).setText(status);
        TextView info = findViewById(R.id.track_info);
        info.setText(trackInfo);
        info.setVisibility(showTrackInfo ? View.VISIBLE : View.GONE);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));
        Playlist playlist = Audioplayer_1581417586_bb97ffdd87_PlaylistManager.getCurrentPlaylist();
        trackList.setAdapter(new TrackAdapter(
                playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList()));
        if (trackListState != null) {
            trackList.getLayoutManager().onRestoreInstanceState(trackListState);
        }
    }

    void populateTrackInfo() {
        trackInfo = getString(R.string.track_info, trackInfoTitle, trackInfoArtist, trackInfoAlbum,
                trackInfoYear, trackInfoComment, trackInfoPath);
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfo);
        }
    }

    void onAudioTrackInitialized(AudioItem item, AudioTrackInfo audioTrack) {
        if (playing != null) {
            playing.track.release();
        }
        playing = audioTrack;
        audioTrack.track.play();
        status = getString(R.string.playing, item.title, audioTrack.durationMillis / 1000.0, audioTrack.sampleRate);
        ((TextView) findViewById(R.id.status)).setText(status);
    }

    private void playTrack(AudioItem item) {
        audioTrackError = null;
        AudioTrackLoader.load(getFileStreamPath(item.path), new PlayLoadedTrack(this, item));
        if (audioTrackError != null) {
            Toast.makeText(this, audioTrackError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the reading dialog while the track's file is read off the main thread, then hands the
     * result to the callbacks on the main thread.
     */
    private void readTrackInfo(final AudioItem item) {
        showDialog(DIALOG_READING_TRACK_INFO);
        final File file = getFileStreamPath(item.path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Audioplayer_1581417586_bb97ffdd87 owner = Audioplayer_1581417586_bb97ffdd87.this;
                if (!file.exists()) {
                    runOnUiThread(new ShowTitleAndPath(owner, item));
                    return;
                }
                try {
                    final TrackInfo info = TrackInfo.read(file);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ShowTrackInfo(owner, item).onTrackInfo(info);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new ShowTrackInfoError(owner));
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            return trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_title)
                    .setMessage(trackInfo)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_READING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Plays a track once it is loaded, or records the loader's error for playTrack. */
    static final class PlayLoadedTrack implements AudioTrackLoader.Listener {
        final Audioplayer_1581417586_bb97ffdd87 owner;
        final AudioItem item;

        PlayLoadedTrack(Audioplayer_1581417586_bb97ffdd87 audioplayer, AudioItem item) {
            owner = audioplayer;
            this.item = item;
        }

        @Override
        public final void onLoaded(AudioTrackInfo audioTrack) {
            // Forwards the loaded track together with the item it was requested for.
            owner.onAudioTrackInitialized(item, audioTrack);
        }
        @Override
        public final void onError(String message, int code) {
            // Only ERROR_INVALID_OPERATION and ERROR are recorded; any other code is ignored.
            if (code != AudioTrack.ERROR_INVALID_OPERATION && code != AudioTrack.ERROR) {
                return;
            }
            owner.audioTrackError = message;
        }
    }

    /** Shows the track info read from the item's file. */
    static final class ShowTrackInfo implements TrackInfoCallback {
        final Audioplayer_1581417586_bb97ffdd87 owner;
        final AudioItem item;

        ShowTrackInfo(Audioplayer_1581417586_bb97ffdd87 audioplayer, AudioItem item) {
            owner = audioplayer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Removes the reading dialog before building and showing the track info dialog.
            owner.removeDialog(DIALOG_READING_TRACK_INFO);
            owner.onPreSetContentView();
            owner.trackInfoTitle = item.title;
            if (info != null) {
                owner.trackInfoArtist = info.artist;
                owner.trackInfoAlbum = info.album;
                owner.trackInfoYear = info.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoComment = "";
            owner.trackInfoPath = item.path;
            owner.populateTrackInfo();
            // Set before onSetContentView so the rebuilt view includes the track info.
            owner.showTrackInfo = true;
            owner.onSetContentView();
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Shows the track info of an item whose file is missing. */
    static final class ShowTitleAndPath implements Runnable {
        final Audioplayer_1581417586_bb97ffdd87 owner;
        final AudioItem item;
        ShowTitleAndPath(Audioplayer_1581417586_bb97ffdd87 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        @Override
        public final void run() {
            // Shows only the item's title and path, clearing the other fields, without any metadata
            // lookup.
            owner.removeDialog(DIALOG_READING_TRACK_INFO);
            owner.onPreSetContentView();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoComment = "";
            owner.trackInfoPath = item.path;
            owner.populateTrackInfo();
            // Set before onSetContentView so the rebuilt view includes the track info.
            owner.showTrackInfo = true;
            owner.onSetContentView();
            owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /** Tells the user that the item's file could not be read. */
    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1581417586_bb97ffdd87 owner;

        ShowTrackInfoError(Audioplayer_1581417586_bb97ffdd87 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            // The reading dialog is removed first so it does not stay open behind the toast.
            owner.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /** A title each for the tracks: a tap plays the track, a long press shows its info. */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    playTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    readTrackInfo(item);
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
