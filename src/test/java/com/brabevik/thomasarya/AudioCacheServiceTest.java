/*
 * Serves test audio from a loopback HTTP server. Each body is "audio of " plus the request path,
 * with Content-Type text/html for .html paths and audio/mpeg otherwise. A /slow/ path holds back
 * the rest of its body until the release latch opens. Each test drives AudioCacheService through
 * its methods, onStartCommand or its binder, then calls settle. settle repeatedly hands started
 * intents to one helper instance per class and idles the main looper until a condition holds. The
 * assertions then read the broadcasts collected in received, the files on disk and the service's
 * answers.
 */
package com.brabevik.thomasarya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Runs the audio cache's jobs as Android runs them: each intent the service starts goes to its
 * helper service, whose worker thread handles it, and the broadcasts come back on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The extra prefix, so that EXTRA + "FROM_URI" names the key the service and its helpers read.
     */
    private static final String EXTRA = "com.brabevik.thomasarya.extra.";
    /**
     * The prefix of the actions the cache service accepts in onStartCommand, such as DOWNLOAD,
     * DELETE, SAVE_CACHE and LOAD_CACHE.
     */
    private static final String ACTION = "com.brabevik.thomasarya.AudioCache.action.";

    /**
     * Every matching broadcast, in the order it arrived. The receiver runs on the main looper, so
     * the list grows only while settle or a test idles it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds one helper instance per class name, so every later intent for that class reaches the
     * same object and its state. Because of this, a cancel reaches the instance whose worker is
     * running the download.
     */
    private final Map<String, Service> helpers = new HashMap<>();
    /**
     * Opened either by a test or by tearDown, so a server thread blocked on a slow response always
     * finishes before the server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 makes the system choose a free port, and url reads that port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool lets a response blocked on the latch run beside other requests without
        // stalling them.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            byte[] body = ("audio of " + path).getBytes(StandardCharsets.UTF_8);
            // With the HttpServer API, a length of 0 means a chunked response of any length, so
            // the client sees no content length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                // A slow file sends the rest only once the test lets it.
                if (path.startsWith("/slow/")) {
                    // The flush sends the first bytes at once, so the download can report
                    // DOWNLOADING while the rest waits on the latch.
                    out.flush();
                    release.await();
                    out.write(new byte[100000]);
                }
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so an interrupt during the wait is
                // wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED",
                "SAVED", "ERROR"}) {
            filter.addAction("com.brabevik.thomasarya.AudioCache.broadcast." + name);
        }
        // The service's broadcasts carry CATEGORY_DEFAULT, and an intent's categories must all
        // appear in a filter for it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create runs only onCreate, and the tests call the service's other methods directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Hands each intent the app started to its service, as Android does. */
    private void deliverStarted() throws Exception {
        Intent intent;
        // getNextStartedService takes the next queued startService intent off the queue, so each
        // intent is delivered once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service helper = helpers.get(name);
            if (helper == null) {
                // The first intent of a class builds and creates its service. Every later intent
                // reuses that instance, and each gets startId 1.
                helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                helpers.put(name, helper);
            }
            helper.onStartCommand(intent, 0, 1);
        }
    }

    /** Runs the services and the main looper until the condition holds. */
    private void settle(BooleanSupplier condition) throws Exception {
        // Polls every 10 ms for up to 10 seconds, and fails with "timed out" if the condition
        // never holds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // After the condition holds, the workers get 50 ms more and one more round runs,
                // so intents and broadcasts sent just after the condition also arrive before the
                // test asserts.
                Thread.sleep(50);
                deliverStarted();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns the earliest broadcast whose action ends in the name, or null if none matched.
     */
    private Intent broadcast(String name) {
        for (Intent intent : received) {
            if (intent.getAction().endsWith("." + name)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE whose FILE extra equals the key, in arrival
     * order.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith(".STATUS_CHANGE") && key.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    /**
     * Asserts that the download was accepted, waits until the service reports it downloaded, and
     * returns the full URL.
     */
    private String download(String path) throws Exception {
        String uri = url(path);
        assertTrue(service.download(uri));
        settle(() -> service.isDownloaded(uri));
        return uri;
    }

    private static String contents(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsThroughTheActionAndTheBinder() throws Exception {
        String uri = url("/audio/one.mp3");
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // DOWNLOAD with AUTOPLAY set is sent to onStartCommand, the path an action intent takes.
        // The expected result is a foreground notification, the three statuses in order, the
        // file's contents, and then the PLAY activity being started.
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        settle(() -> service.isDownloaded(uri));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals("audio of /audio/one.mp3", contents(service.getFilePath(uri)));
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("PLAY", shadowOf(app).getNextStartedActivity().getAction());

        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service.onBind(new Intent());
        assertTrue(binder.getService().download(uri));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(service.getFilePath(uri), broadcast("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // Nothing was queued, so no download notification is left up.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadFailsOnHtmlAndOffline() throws Exception {
        String page = url("/audio/page.html");
        assertTrue(service.download(page));
        // The .html path is served as text/html, which is expected to end in ERROR with no file
        // left behind.
        settle(() -> service.getCacheItem(page).status == CacheItem.CacheStatus.ERROR);
        assertNotNull(broadcast("ERROR"));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isDownloaded(page));

        // With no active network, NetworkChecker.isConnected is false, so download is expected to
        // refuse and add no entry.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String offline = url("/audio/offline.mp3");
        assertFalse(service.download(offline));
        assertFalse(service.containsItem(offline));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow/long.mp3");
        assertTrue(service.download(uri));
        // Waits until the status is DOWNLOADING, which the slow path's flushed first bytes allow.
        // The worker then stays blocked reading the held-back body.
        settle(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.DOWNLOADING);
        service.cancelDownload(uri);
        // Delivers whatever intent the cancel started while the download is still blocked. Only
        // after that does the release let the read return, so the copy loop sees the cancel.
        deliverStarted();
        release.countDown();
        settle(() -> service.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void deletesADownloadedEntry() throws Exception {
        String uri = download("/audio/delete.mp3");
        String path = service.getFilePath(uri);
        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        settle(() -> broadcast("DELETED") != null);
        assertEquals(path, broadcast("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void savesOnlyWhenAskedOrChanged() throws Exception {
        // setItemStatus gives the map a change, so the SAVE_CACHE with ONLY_IF_CHANGED writes the
        // file and broadcasts SAVED.
        service.setItemStatus("http://example/saved.mp3", CacheItem.CacheStatus.READY);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        settle(() -> broadcast("SAVED") != null);
        assertTrue(contents(app.getFileStreamPath("saved.json").getPath()).contains("saved.mp3"));

        app.getFileStreamPath("saved.json").delete();
        // Nothing has changed since that save, so the same request must start no helper, and the
        // deleted file stays gone.
        service.onStartCommand(save, 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadsTheCurrentFileAndReportsAMissingOne() throws Exception {
        // A map with one saved entry is written as kept.json, so making it the current file should
        // load that entry and broadcast LOADED.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setSaved("http://example/kept.mp3", true);
        saved.write(app, "kept.json");
        service.setCurrentFile("kept.json");
        settle(() -> broadcast("LOADED") != null);
        assertTrue(service.isDownloaded("http://example/kept.mp3"));

        // A filename with no file behind it is expected to report ERROR.
        service.onStartCommand(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"), 0, 1);
        settle(() -> broadcast("ERROR") != null);
    }

    @Test
    public void mergesAnotherFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setSaved("http://example/merged.mp3", true);
        other.write(app, "other.json");
        service.setCurrentFile("current.json");
        service.setItemSaved("http://example/current.mp3", true);
        // current.json does not exist yet, so loading it reports ERROR. Waiting for that keeps the
        // merge from racing the load.
        settle(() -> broadcast("ERROR") != null);

        service.mergeAndDelete("other.json");
        settle(() -> !app.getFileStreamPath("other.json").exists());
        assertEquals("other.json", broadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded("http://example/merged.mp3"));
        assertTrue(service.isDownloaded("http://example/current.mp3"));

        // other.json is gone by now, so a second merge must start no helper.
        service.mergeAndDelete("other.json");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recordsADownloadForAFileNoLongerCurrent() throws Exception {
        service.setCurrentFile("first.json");
        // first.json is missing, and its load failure is awaited before the download starts.
        settle(() -> broadcast("ERROR") != null);
        String uri = url("/audio/late.mp3");
        assertTrue(service.download(uri));
        // The current file changes while the download runs. The finished download is then expected
        // to be absent from the new map but recorded, as DOWNLOADED, in first.json on disk.
        service.setCurrentFile("second.json");
        settle(() -> broadcast("DOWNLOADED") != null);
        assertEquals(uri, broadcast("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isDownloaded(uri));
        AudioCacheService.registerCache("first.json", null);
        AudioCacheMap first = new AudioCacheMap(10, null);
        first.read(app, "first.json");
        assertTrue(first.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getStatus(uri));
    }

    @Test
    public void aFullMapEvictsItsEldestEntryAndDeletesItsFile() throws Exception {
        // A map built with 1 is registered for small.json, so the second download evicts the first
        // entry and deletes its file.
        AudioCacheService.registerCache("small.json", new AudioCacheMap(1, null));
        service.setCurrentFile("small.json");
        String first = download("/audio/first.mp3");
        String second = download("/audio/second.mp3");
        settle(() -> broadcast("DELETED") != null);
        assertEquals(first, broadcast("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(new File(service.getFilePath(first)).exists());
        assertFalse(service.containsItem(first));

        // A folder that isn't empty can't be deleted.
        File file = new File(service.getFilePath(second));
        // The second file is replaced by a folder with something inside, so when the third
        // download evicts that entry, the deletion fails and ERROR carries the
        // unable_to_delete_file message with the path.
        file.delete();
        new File(file, "inside").mkdirs();
        download("/audio/third.mp3");
        settle(() -> broadcast("ERROR") != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()),
                broadcast("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
