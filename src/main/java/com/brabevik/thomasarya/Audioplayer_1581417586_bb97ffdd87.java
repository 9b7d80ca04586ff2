package com.brabevik.thomasarya;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
    /** The track info built by populateTrackInfo, for the view and dialog 2. */
    private String trackInfo = "";
    /** Dialog 2, kept once created so that populateTrackInfo updates what it shows. */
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
        TextView info = (TextView) findViewById(R.id.track_info);
        info.setText(trackInfo);
        info.setVisibility(showTrackInfo ? View.VISIBLE : View.GONE);
        trackList = (RecyclerView) findViewById(R.id.track_list);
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
        AudioTrackLoader.load(getFileStreamPath(item.path), new Audioplayer_1581417586_bb97ffdd87$16(this, item));
        if (audioTrackError != null) {
            Toast.makeText(this, audioTrackError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows dialog 3 while the track's file is read off the main thread, then hands the result to
     * the callbacks on the main thread.
     */
    private void readTrackInfo(final AudioItem item) {
        showDialog(DIALOG_READING_TRACK_INFO);
        final File file = getFileStreamPath(item.path);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Audioplayer_1581417586_bb97ffdd87 owner = Audioplayer_1581417586_bb97ffdd87.this;
                if (!file.exists()) {
                    runOnUiThread(new Audioplayer_1581417586_bb97ffdd87$18(owner, item));
                    return;
                }
                try {
                    final TrackInfo info = TrackInfo.read(file);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new Audioplayer_1581417586_bb97ffdd87$17(owner, item).onTrackInfo(info);
                        }
                    });
                } catch (IOException e) {
                    runOnUiThread(new Audioplayer_1581417586_bb97ffdd87$19(owner));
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
