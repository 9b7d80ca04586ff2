/*
 * Opens Audioplayer_1581417586_bb97ffdd87 through Robolectric and calls Start.runStartedServices,
 * then checks what Start.show reports, the track grid, playback, and the track info dialogs. Tests
 * write their inputs into the app's files directory beforehand. These are WAV files, optionally
 * ending in an ID3v1 tag, a non-empty folder that takes a track's file name, or a playlist.json
 * written by Playlist.PlaylistLoader. await and the main looper carry the work that finishes after
 * a click.
 */
package com.brabevik.thomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.AudioTrack;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Runs the player screen as a user opens and uses it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the manager's current playlist before each test, so no test starts from a
        // playlist that another test set.
        Audioplayer_1581417586_bb97ffdd87_PlaylistManager.setCurrentPlaylist(null);
    }

    private Audioplayer_1581417586_bb97ffdd87 open() throws Exception {
        Audioplayer_1581417586_bb97ffdd87 screen =
                Robolectric.buildActivity(Audioplayer_1581417586_bb97ffdd87.class).setup().get();
        Start.runStartedServices();
        return screen;
    }

    private static View track(Audioplayer_1581417586_bb97ffdd87 screen, String title) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children laid out and attached are searched, and their text must equal the
            // title exactly.
            if (title.contentEquals(((TextView) list.getChildAt(i)).getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no track " + title);
    }

    private static int columns(Audioplayer_1581417586_bb97ffdd87 screen) {
        // The span count of the list's GridLayoutManager is the number of columns on screen.
        return ((GridLayoutManager) ((RecyclerView) screen.findViewById(R.id.track_list)).getLayoutManager()).getSpanCount();
    }

    /** A mono 16-bit WAV of 8000 samples a second, followed by the bytes of a tag. */
    private void wav(String name, byte[] tag) throws Exception {
        // 1600 bytes of 16-bit mono are 800 samples, which at 8000 a second last 100 ms. That is
        // the duration the tap test expects.
        int data = 1600;
        ByteBuffer wav = ByteBuffer.allocate(44 + data + tag.length).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header. The RIFF size is 36 plus the data size, then comes a 16-byte fmt
        // chunk: format 1 (PCM), 1 channel, 8000 Hz, 16000 bytes a second (8000 × 2), block align
        // 2 and 16 bits, then the data chunk's size.
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        // The samples are left as zeros, and the tag bytes go right after them, at the end of the
        // file where TrackInfo.read looks.
        wav.position(44 + data);
        wav.put(tag);
        Files.write(app.getFileStreamPath(name).toPath(), wav.array());
    }

    private static byte[] id3v1(String title, String artist, String album, String year) {
        ByteBuffer tag = ByteBuffer.allocate(128);
        tag.put("TAG".getBytes(StandardCharsets.ISO_8859_1));
        for (String field : new String[] {title, artist, album}) {
            // copyOf pads each field with zeros to 30 bytes, or cuts it there. This puts the
            // artist at offset 33, the album at 63 and the year at 93, the offsets TrackInfo.read
            // uses. The last 31 bytes stay zero.
            tag.put(java.util.Arrays.copyOf(field.getBytes(StandardCharsets.ISO_8859_1), 30));
        }
        tag.put(year.getBytes(StandardCharsets.ISO_8859_1));
        return tag.array();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 seconds, each idling the main looper so that posted
        // results are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startsWithTheCatalogueThenTheSavedPlaylist() throws Exception {
        Audioplayer_1581417586_bb97ffdd87 screen = open();
        // With no saved playlist, the catalogue is shown and written as playlist.json, in 2
        // columns on this default screen.
        assertEquals("[Audio Player]\nMorning\nNoon\nEvening\n", Start.show(screen));
        assertTrue(app.getFileStreamPath("playlist.json").exists());
        assertEquals(2, columns(screen));

        Playlist saved = new Playlist("playlist.json", "Saved");
        saved.tracks.add(new AudioItem("saved.wav", "Saved track", "", "wav"));
        // A saved playlist written over that file should be shown instead on the next open, once
        // the current playlist is cleared.
        new Playlist.PlaylistLoader(saved).write(app, "playlist.json");
        Audioplayer_1581417586_bb97ffdd87_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[Audio Player]\nSaved track\n", Start.show(open()));
    }

    @Test
    public void tapPlaysATrackOrShowsItsError() throws Exception {
        wav("morning.wav", new byte[0]);
        Audioplayer_1581417586_bb97ffdd87 screen = open();
        track(screen, "Morning").performClick();
        // Only morning.wav exists, so tapping Morning should start playback at the header's 8000
        // Hz for 100 ms. Tapping Noon should set audioTrackError and show it as a toast.
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, screen.playing.track.getPlayState());
        assertEquals(8000, screen.playing.sampleRate);
        assertEquals(100, screen.playing.durationMillis);
        assertTrue(Start.show(screen).contains("Playing Morning"));

        track(screen, "Noon").performClick();
        assertNotNull(screen.audioTrackError);
        assertEquals(screen.audioTrackError, ShadowToast.getTextOfLatestToast());
    }

    /** The message of the latest dialog, the reading dialog's or the track info dialog's. */
    private static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void longPressShowsTheTrackInfo() throws Exception {
        wav("morning.wav", id3v1("Morning", "The Band", "Days", "2020"));
        // A non-empty folder takes the place of evening.wav, so reading its info must fail and
        // show the unable_to_get_track_info toast.
        assertTrue(new File(app.getFilesDir(), "evening.wav/unreadable").mkdirs());
        final Audioplayer_1581417586_bb97ffdd87 screen = open();

        track(screen, "Morning").performLongClick();
        // A ProgressDialog shows while the tag is read, and a second dialog with the artist, album
        // and year from the tag replaces it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> message().contains("Artist: The Band\nAlbum: Days\nYear: 2020"));
        String info = message();
        assertTrue(Start.show(screen).contains(info));

        track(screen, "Noon").performLongClick();
        await(() -> message().contains("noon.wav"));
        // Noon's info panel shows only the title and the path, with every tag field left empty.
        assertEquals("Noon\nArtist: \nAlbum: \nYear: \nComment: \nPath: noon.wav",
                ((TextView) screen.findViewById(R.id.track_info)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.track_info).getVisibility());

        track(screen, "Evening").performLongClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void aTabletFitsTheColumnsToTheGridWidth() throws Exception {
        Audioplayer_1581417586_bb97ffdd87 screen = open();
        // The qualifiers give 1200 dp at mdpi, which is one pixel per dp, so the list is 1200 px
        // wide. A smallest width of 800 dp is at least 600, so DisplayUtils.isTablet is true.
        assertEquals(1200, screen.findViewById(R.id.track_list).getWidth());
        assertEquals(4, columns(screen));

        // Attached again, the grid starts from its default count, not from the one it computed.
        View list = screen.findViewById(R.id.track_list);
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        // Idling lets the re-attached list lay out again before its column count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, columns(screen));
    }
}
