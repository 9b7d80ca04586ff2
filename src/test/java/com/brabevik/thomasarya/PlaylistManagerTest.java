/*
 * Exercises two IntentService playlist managers under Robolectric, one parameterized run per
 * class, reaching their static helpers through reflection. Each test sets the current playlist
 * through a static setter, builds an intent whose action carries a prefix taken from the class
 * name, and hands it to a fresh service. It then idles the main looper and checks the local
 * broadcasts a receiver collected. The current playlist, files in the app's file directory and a
 * status in shared preferences persist between service runs, so setUp clears the playlist and
 * registers the receiver, and tearDown unregisters it.
 */
package com.brabevik.thomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs each job of both playlist managers as Android runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one fixed prefix for both managers, unlike actions and broadcast
     * names, which use the per-class prefix.
     */
    private static final String EXTRA = "com.brabevik.thomasarya.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 86,400,000; the 24L literal keeps the product in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The {0} pattern labels each run with the row's first column.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row is the run label, the manager class and whether that manager copies tracks when
        // expanding.
        return Arrays.asList(new Object[][] {
            {"1581417487", Audioplayer_1581417487_203152b34b_PlaylistManager.class, false},
            {"1581417586", Audioplayer_1581417586_bb97ffdd87_PlaylistManager.class, true},
        });
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    /** Whether the manager copies the current playlist's tracks into the expanded one. */
    private final boolean copiesTracks;
    /**
     * Filled by the receiver as the main looper delivers broadcasts, and cleared at the start of
     * each run.
     */
    private final List<Intent> received = new ArrayList<>();
    private Application context;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };

    /**
     * The name argument only labels the run, through the {0} pattern.
     */
    public PlaylistManagerTest(String name, Class<? extends IntentService> manager, boolean copiesTracks) {
        this.manager = manager;
        this.copiesTracks = copiesTracks;
        // For example, com.brabevik.thomasarya.Audioplayer_1581417487_203152b34b_PlaylistManager
        // becomes com.brabevik.thomasarya.Audioplayer_1581417487_203152b34b.PlaylistManager. with
        // a trailing dot, so "action.SAVE" or "broadcast.ERROR" can be appended directly.
        this.prefix = manager.getName().replace("_PlaylistManager", ".PlaylistManager.");
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The current playlist is reached through a static setter, so a value from an earlier test
        // can remain; the cast passes a single null argument instead of a null varargs array.
        call("setCurrentPlaylist", (Object) null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An IntentFilter matches a broadcast only if it lists every category the broadcast
        // carries, so broadcasts marked with the default category need this line to reach the
        // receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Takes the first declared method with a matching name, whatever its parameter types, and
     * invokes it with a null receiver, so it only works for static methods.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent action(String name, String filename) {
        // The intent names the manager class explicitly, and the action is built from the
        // per-class prefix.
        return new Intent(prefix + "action." + name, null, context, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private IntentServiceController<? extends IntentService> create(Intent intent) {
        // Only onCreate runs here; handling waits for run, which lets a test send CANCEL to the
        // same instance before the job starts.
        return Robolectric.buildIntentService(manager, intent).create();
    }

    /** Hands the intent to a new service and returns the broadcasts it sent. */
    private List<Intent> run(IntentServiceController<? extends IntentService> service) {
        received.clear();
        // handleIntent runs the job synchronously on this thread, but LocalBroadcastManager
        // delivers on the main looper, so the idle call is needed before received holds anything.
        service.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, so the next run clearing received does not empty a list a test still
        // holds.
        return new ArrayList<>(received);
    }

    private List<Intent> run(Intent intent) {
        return run(create(intent));
    }

    private static void assertBroadcast(String name, String status, Intent intent) {
        // Compares only the part after the last dot, so "...broadcast.PLAYLIST_SAVED" yields
        // PLAYLIST_SAVED.
        assertEquals(name, intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        // A null status means the broadcast must carry no status extra.
        assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
    }

    private Playlist playlist() {
        Playlist list = new Playlist("list-1", "Mine");
        list.tracks.add(new AudioItem("old.wav", "Old", "An old track", "wav"));
        // The position 7 is checked again after a reload and after expanding.
        list.position = 7;
        return list;
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    @Test
    public void savesAndLoadsBack() throws Exception {
        call("setCurrentPlaylist", playlist());
        List<Intent> saved = run(action("SAVE", "list.json"));
        assertBroadcast("PLAYLIST_SAVED", null, saved.get(0));

        call("setCurrentPlaylist", (Object) null);
        List<Intent> loaded = run((Intent) call("createLoadIntent", context, "list.json"));
        assertEquals(1, loaded.size());
        assertBroadcast("PLAYLIST_LOADED", null, loaded.get(0));
        assertEquals("list.json", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("list-1", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist list = current();
        assertEquals("Mine", list.name);
        assertEquals(7, list.position);
        assertEquals("old.wav", list.tracks.get(0).path);
        assertEquals("Old", list.tracks.get(0).title);
        assertSame(list, AudioService.playlist);
        // After a successful load, the stored status reads FRESH.
        assertEquals(LoadStatus.FRESH, call("readStatus", context));
    }

    @Test
    public void loadReportsMissingEmptyAndStaleFiles() throws Exception {
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND",
                run((Intent) call("createLoadIntent", context, "missing.json")).get(0));
        // An empty filename produces an ERROR broadcast, while a missing or unparsable file
        // produces PLAYLIST_NOT_LOADED.
        assertBroadcast("ERROR", "ERROR_LOADING", run((Intent) call("createLoadIntent", context, "")).get(0));
        Files.write(context.getFileStreamPath("broken.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING",
                run((Intent) call("createLoadIntent", context, "broken.json")).get(0));
        // None of the failed loads leaves the stored status at LOADING or EXPANDING.
        assertEquals(false, call("isLoadingOrExpanding", context));

        // Two days old, with no maximum age given: older than the one-day default.
        call("setCurrentPlaylist", playlist());
        run(action("SAVE", "old.json"));
        File file = context.getFileStreamPath("old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Both the timestamp inside the saved JSON and the file's modification time are moved
            // back two days, so the load reports STALE whichever of the two the manager checks.
            out.write(json.put("timestamp", System.currentTimeMillis() - 2 * DAY).toString().getBytes(StandardCharsets.UTF_8));
        }
        file.setLastModified(System.currentTimeMillis() - 2 * DAY);
        call("setCurrentPlaylist", (Object) null);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", run(action("LOAD", "old.json")).get(0));
        // A three-day maximum age covers the two-day-old file, so the same file now loads.
        Intent withinAge = action("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * DAY);
        assertBroadcast("PLAYLIST_LOADED", null, run(withinAge).get(0));
    }

    private Intent expandIntent(String filename) {
        return action("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandsWithTheCatalogueAndSaves() throws Exception {
        Playlist before = playlist();
        call("setCurrentPlaylist", before);
        List<Intent> sent = run(expandIntent("expanded.json"));
        assertBroadcast("PLAYLIST_EXPANDED", null, sent.get(0));
        assertEquals("list-1", sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_SAVED", null, sent.get(1));
        assertEquals(LoadStatus.SAVED, call("readStatus", context));

        String[] titles = context.getResources().getStringArray(R.array.track_titles);
        Playlist list = current();
        assertSame(list, AudioService.playlist);
        // A manager that copies tracks puts the old track first, so the catalogue starts at index
        // 1 and the size is 1 plus the catalogue length; otherwise it starts at index 0.
        int old = copiesTracks ? 1 : 0;
        assertEquals(old + titles.length, list.tracks.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.tracks.get(old + i).title);
        }
        assertEquals("morning.wav", list.tracks.get(old).path);
        // Copying resets the position to 0, and the other manager keeps the 7 from the original
        // playlist.
        assertEquals(copiesTracks ? 0 : 7, list.position);
        // Expanding builds a new playlist and leaves the one passed in with its single track.
        assertEquals(1, before.tracks.size());

        run((Intent) call("createLoadIntent", context, "expanded.json"));
        assertEquals(list.tracks.size(), current().tracks.size());
        assertEquals(titles[titles.length - 1], current().tracks.get(list.tracks.size() - 1).title);
    }

    @Test
    public void expandAndSaveWithoutPlaylistFail() throws Exception {
        List<Intent> sent = run(expandIntent("none.json"));
        assertEquals(1, sent.size());
        assertBroadcast("ERROR", "ERROR_EXPANDING", sent.get(0));
        assertBroadcast("ERROR", "ERROR_SAVING", run(action("SAVE", "none.json")).get(0));
        // A save without a current playlist writes no file.
        assertFalse(context.getFileStreamPath("none.json").exists());
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        call("setCurrentPlaylist", playlist());
        run(action("SAVE", "list.json"));

        IntentServiceController<? extends IntentService> load = create(action("LOAD", "list.json"));
        // The CANCEL reaches the same service instance after onCreate but before the pending LOAD
        // is handled.
        load.get().onStartCommand(action("CANCEL", null), 0, 1);
        List<Intent> sent = run(load);
        assertEquals(1, sent.size());
        assertBroadcast("ERROR", "CANCELLED_LOADING", sent.get(0));

        // A null filename still expands, but leaves no saved file name.
        IntentServiceController<? extends IntentService> expand = create(expandIntent(null));
        expand.get().onStartCommand(action("CANCEL", null), 0, 1);
        sent = run(expand);
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", sent.get(0));
        for (Intent intent : sent) {
            assertFalse(intent.getAction().endsWith("PLAYLIST_EXPANDED"));
        }
        // After cancelling, the current playlist still has the saved one-track list, so the
        // expansion did not replace it.
        assertEquals(1, current().tracks.size());
    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() throws Exception {
        assertEquals(LoadStatus.UNKNOWN, call("readStatus", context));
        // The preferences file is named by the prefix without its trailing dot.
        String prefs = prefix.substring(0, prefix.length() - 1);
        for (LoadStatus status : LoadStatus.values()) {
            // commit writes synchronously, so readStatus sees the new value at once.
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, call("readStatus", context));
            assertEquals(status == LoadStatus.EXPANDING, call("isExpanding", context));
            assertEquals(status == LoadStatus.LOADING || status == LoadStatus.EXPANDING,
                    call("isLoadingOrExpanding", context));
            assertEquals(status == LoadStatus.SAVING || status == LoadStatus.EXPANDING,
                    call("isSavingOrExpanding", context));
        }
        // setUp cleared the playlist, so this save fails and leaves ERROR_SAVING as the stored
        // status.
        run(action("SAVE", "none.json"));
        assertEquals(LoadStatus.ERROR_SAVING, call("readStatus", context));
    }
}
