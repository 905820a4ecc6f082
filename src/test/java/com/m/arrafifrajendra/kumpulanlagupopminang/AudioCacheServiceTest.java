/*
 * Tests AudioCacheService and AudioCacheMap under Robolectric against an HttpServer on a loopback
 * port. The server serves one 100000-byte song at three paths: a plain one, a slow one that stalls
 * after the first kilobyte until a latch is released, and one typed as HTML. Each test starts the
 * service, binds it for direct calls, and collects the cache broadcasts and the downloader's
 * progress through Host. It then drives the cache with start intents or method calls and waits
 * with Host.await for a status or broadcast. The last two tests use AudioCacheMap on its own.
 */
package com.m.arrafifrajendra.kumpulanlagupopminang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The download cache, with a server on this machine serving the songs. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of the cache's action and broadcast names; EXTRA matches FileDownloader's extra
     * prefix.
     */
    private static final String CACHE = "com.m.sampledev.kumpulanlagupopminang.AudioCache.";
    private static final String EXTRA = "com.m.sampledev.kumpulanlagupopminang.extra.";
    /**
     * Shared by all tests and refilled in each setup.
     */
    private static final byte[] SONG = new byte[100000];

    private final Host host = new Host();
    /**
     * Holds every slow response. stop counts it down so a stalled server handler can finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * The broadcasts Host has collected, in the order they arrived.
     */
    private List<Intent> heard;
    private PendingIntent autoplay;

    @Before
    public void start() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            // The cast wraps, so byte 256 holds 0 and byte 300 holds 44. The repeating pattern
            // lets the content comparison catch chunks written out of order.
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> serve(exchange, "audio/mpeg", false));
        server.createContext("/slow.mp3", exchange -> serve(exchange, "audio/mpeg", true));
        server.createContext("/page.mp3", exchange -> serve(exchange, "text/html; charset=utf-8", false));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Includes FileDownloader's PROGRESS broadcast along with the cache's own broadcasts.
        heard = host.listen(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
                CACHE + "broadcast.LOADED", CACHE + "broadcast.SAVED", CACHE + "broadcast.STATUS_CHANGE",
                "com.m.sampledev.kumpulanlagupopminang.FileDownloader.broadcast.PROGRESS");
        controller = host.service(AudioCacheService.class);
        // The service is started with START before it is bound; the binder then hands over the
        // service object that the tests call directly.
        send(new Intent(CACHE + "action.START"));
        @SuppressWarnings("unchecked")
        AudioCacheBinder<AudioCacheService> binder = (AudioCacheBinder<AudioCacheService>) controller.get().onBind(null);
        cache = binder.getService();
        // autoplayed() looks for this PendingIntent's "autoplay" broadcast.
        autoplay = PendingIntent.getBroadcast(host.context, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    @After
    public void stop() {
        // Releasing first lets any stalled handler finish before the server stops without delay.
        release.countDown();
        host.close();
        server.stop(0);
    }

    /** Sends the first kilobyte, then the rest, after the release when the download is slow. */
    private void serve(HttpExchange exchange, String type, boolean slow) {
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is declared up front, so the downloader's total is 100000.
            exchange.sendResponseHeaders(200, SONG.length);
            OutputStream out = exchange.getResponseBody();
            out.write(SONG, 0, 1000);
            // Flushing sends the first kilobyte right away, so a slow download reaches DOWNLOADING
            // while the rest is held back.
            out.flush();
            if (slow) {
                release.await();
            }
            out.write(SONG, 1000, SONG.length - 1000);
            out.close();
        } catch (Exception e) {
            // Any failure, such as the client going away, closes the exchange.
            exchange.close();
        }
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Returns the earliest matching broadcast, so tests clear heard when they need a later one.
     */
    private Intent heard(String action) {
        for (Intent intent : heard) {
            if (intent.getAction().equals(CACHE + "broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    private boolean autoplayed() {
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (intent.getAction().equals("autoplay")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asserts the request was accepted, waits until the item is DOWNLOADED, and returns its local
     * path.
     */
    private String download(final String url) throws Exception {
        assertTrue(cache.downloadFile(url));
        host.await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADED);
        return cache.getPath(url);
    }

    @Test
    public void downloadsTheSongIntoTheCacheAndSavesTheCache() throws Exception {
        cache.selectCache("songs.cache");
        final String url = base + "/song.mp3";
        send(new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // The item is QUEUED right after the start intent, before the download runs.
        assertEquals(CacheItem.Status.QUEUED, cache.getItem(url).status);
        // SAVED is awaited because it comes after the download has finished.
        host.await(() -> heard("SAVED") != null);

        assertEquals(url, heard("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(cache.getPath(url), heard("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getPath(url)).toPath()));
        assertTrue(cache.isDownloaded(url));
        assertTrue(autoplayed());
        // The service must have left the foreground once the download completed.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        // Reads the saved cache file back with capacity 10 to check that the download was
        // recorded.
        assertTrue(AudioCacheMap.read(host.context.getFileStreamPath("songs.cache"), 10).isDownloaded(url));
    }

    @Test
    public void requestsThatSendNoDownloadLeaveNoDownloadingNotification() throws Exception {
        String url = base + "/song.mp3";
        download(url);
        // Requesting a song that is already cached still returns true and broadcasts
        // ALREADY_IN_CACHE.
        assertTrue(cache.downloadFile(url));
        host.await(() -> heard("ALREADY_IN_CACHE") != null);
        assertEquals(url, heard("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));

        ConnectivityManager network = (ConnectivityManager) host.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkChecker.isConnected returns false, so the request is
        // refused, no item is added and no service is started.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(base + "/other.mp3"));
        assertFalse(cache.hasItem(base + "/other.mp3"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void aRefusedTypeIsAnErrorWithItsMessageAndLeavesNoFile() throws Exception {
        final String url = base + "/page.mp3";
        cache.downloadFile(url);
        host.await(() -> heard("ERROR") != null);
        // The ERROR broadcast names the URL under FILE. Its message contains "text/html" from the
        // served Content-Type.
        assertEquals(url, heard("ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(heard("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void cancellingStopsTheDownloadAndRemovesThePartialFile() throws Exception {
        final String url = base + "/slow.mp3";
        cache.downloadFile(url);
        host.await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(url);
        // host.startServices runs before the release, so any service start the cancel made happens
        // while the response is still stalled. The downloader only checks for cancels after a
        // read, which the release then allows.
        host.startServices();
        release.countDown();
        host.await(() -> cache.getItem(url).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getPath(url)).exists());
    }

    @Test
    public void deletesACachedSongOrReportsWhyItCannot() throws Exception {
        String url = base + "/song.mp3";
        File file = new File(download(url));
        send(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", url));
        host.await(() -> heard("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(cache.isDownloaded(url));

        // A folder that is not empty can't be deleted.
        download(url);
        // The downloaded file is replaced by a folder with something inside, which cannot be
        // deleted.
        assertTrue(file.delete() && new File(file, "inside").mkdirs());
        assertTrue(cache.deleteCache(url));
        host.await(() -> heard("ERROR") != null);
        assertEquals(host.context.getString(R.string.unable_to_delete_file, file.getPath()),
                heard("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Removes the folder so later runs start clean.
        assertTrue(new File(file, "inside").delete() && file.delete());
    }

    @Test
    public void savesLoadsAndMergesCacheFiles() throws Exception {
        cache.selectCache("first.cache");
        // first.cache has no file yet, and the test waits for the resulting ERROR.
        host.await(() -> heard("ERROR") != null);
        cache.setCountAndStatus("mine", 2, CacheItem.Status.DOWNLOADED);
        Intent save = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        send(save);
        host.await(() -> heard("SAVED") != null);
        // Nothing has changed since the save, so ONLY_IF_CHANGED keeps the second request from
        // starting any service.
        send(save);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        send(new Intent(CACHE + "action.LOAD_CACHE"));
        host.await(() -> heard("LOADED") != null);
        assertEquals(2, cache.getItem("mine").count);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setCount("theirs", 5);
        final File second = host.context.getFileStreamPath("second.cache");
        other.write(second);
        heard.clear();
        cache.mergeCache("second.cache");
        // A merge loads the second file and then deletes it.
        host.await(() -> heard("LOADED") != null && !second.exists());
        assertEquals(5, cache.getItem("theirs").count);
        assertEquals(2, cache.getItem("mine").count);
        // With the file gone, merging again starts no service.
        cache.mergeCache("second.cache");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void aDownloadFinishingAfterTheCacheWasSwitchedIsRecordedInItsOwnFile() throws Exception {
        cache.selectCache("before.cache");
        final String url = base + "/slow.mp3";
        cache.queueDownload(url, false, true, autoplay);
        host.await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
        // The cache is switched while the slow download is stalled.
        cache.selectCache("after.cache");
        release.countDown();
        host.await(() -> heard("DOWNLOADED") != null);
        // The finished download must be missing from the new cache and recorded in before.cache
        // instead, and its autoplay still fires.
        assertFalse(cache.hasItem(url));
        assertTrue(AudioCacheMap.read(host.context.getFileStreamPath("before.cache"), 10).isDownloaded(url));
        assertTrue(autoplayed());
    }

    @Test
    public void itemValuesAreKeptPerUrlAndStatusChangesAreBroadcast() throws Exception {
        cache.setCountAndStatus("a", 4, CacheItem.Status.QUEUED);
        cache.setDownloaded("a", true);
        host.await(() -> heard("STATUS_CHANGE") != null);
        assertEquals("a", heard("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", heard("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(4, cache.getItem("a").count);
        assertTrue(cache.hasItem("a") && cache.isDownloaded("a"));
        // An item that has no file name gives an empty path.
        assertEquals("", cache.getPath("a"));
        assertFalse(cache.hasItem("b"));
    }

    @Test
    public void theMapEvictsTheLeastRecentlyUsedEntryAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each evicted key and whether it was downloaded.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
        map.setDownloaded("a", true);
        map.setFileName("a", "evicted.mp3");
        File file = new File(map.getPath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setCount("b", 1);
        map.getItem("a");
        // The order was b then a, because getItem touched a, so adding c evicts b. b was never
        // downloaded, so the listener is not called.
        map.setCount("c", 1);
        assertFalse(map.contains("b"));
        assertTrue(deleted.isEmpty());
        // The order is now a then c, so adding d evicts a. a was downloaded, so its file is
        // deleted and the listener hears "a true".
        map.setCount("d", 1);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals("[a true]", deleted.toString());
    }

    @Test
    public void aMergedEntryReplacesOnlyWhereItLosesNoDownloadedFile() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setDownloaded("kept", true);
        mine.setCount("replaced", 1);
        AudioCacheMap theirs = new AudioCacheMap(10, null);
        theirs.setCount("kept", 7);
        theirs.setCount("replaced", 8);
        theirs.setCount("added", 9);
        // kept is downloaded locally, so the other map's count of 7 does not replace it. replaced
        // is not downloaded, so it takes 8, and added is simply copied in.
        mine.merge(theirs);
        assertTrue(mine.isDownloaded("kept"));
        assertEquals(0, mine.getItem("kept").count);
        assertEquals(8, mine.getItem("replaced").count);
        assertEquals(9, mine.getItem("added").count);
    }
}
