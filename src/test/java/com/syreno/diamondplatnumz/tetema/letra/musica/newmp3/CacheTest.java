/*
 * Drives the audio cache end to end under Robolectric: each test launches screens through AppHost,
 * picks row context-menu items by group id, and then checks CacheItem status, the files under
 * audio_cache, the saved cache files and the broadcasts received. start() runs a local HttpServer
 * on a free port. Every reply declares 20000 bytes and sends the first 1000 at once, so a test can
 * see a held download part-way through and then let it finish. One local receiver sorts
 * FileDownloader and AudioCache broadcasts into finals and cacheBroadcasts, which the tests
 * compare in order. stop() opens the latch before stopping the server so that no handler thread
 * stays blocked.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache through the screens: row menu groups 11-19, FileDownloader against a local server, and the
 * cache files. Audio488828 gets a saved playlist [asset, held url, url, text/html url]; a "held" reply sends its
 * first 1000 bytes and the rest only after {@link #release}.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of every action and extra name; the receiver strips it by its length so entries read
     * like "DOWNLOADED <uri>".
     */
    private static final String P = AppHost.PACKAGE + ".";
    /**
     * Name of the main cache file; savedAsDownloaded reads it, and several tests write it before a
     * screen launches.
     */
    private static final String CACHE = "audio_cache.dat";

    private final AppHost host = new AppHost();
    /**
     * Two handler threads let one request be served while a held reply sits blocked on the latch
     * in the other.
     */
    private final ExecutorService serverThreads = Executors.newFixedThreadPool(2);
    /**
     * Request count per path, merged atomically because handlers run on serverThreads; tests use
     * it to prove a URL was fetched once, or never (no entry, so get returns null).
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * Count of one: opened once, by a test or by stop(); every /held reply waits on it after its
     * first 1000 bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Body of every reply, filled with 7s in start(); its length is the declared content length
     * and the expected progress maximum.
     */
    private final byte[] audio = new byte[20000];
    /** The downloader's final replies (action FROM_URI) and the cache service's broadcasts (action). */
    private final List<String> finals = new ArrayList<>();
    /**
     * Last dot segment of each AudioCache action, such as DELETED or SAVED, in arrival order.
     */
    private final List<String> cacheBroadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * URLs of the three served tracks, built in start() once the server's port is known.
     */
    private String held, two, page;

    @Before
    public void start() throws IOException {
        Arrays.fill(audio, (byte) 7);
        // Port 0 lets the system pick a free port, which is read back through getAddress() below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                // Paths under /page are labelled HTML although the body is the same audio bytes,
                // so a refusal can only come from the content type.
                exchange.getResponseHeaders().set("Content-Type",
                        path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Declares all 20000 bytes up front; this is what the download notification's
                // progress maximum is compared with.
                exchange.sendResponseHeaders(200, audio.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(audio, 0, 1000);
                    // Flushing pushes the first 1000 bytes to the client before a held reply
                    // blocks, so progress can show between 1 and 1000.
                    out.flush();
                    // A held reply waits at most 10 seconds; if the latch is still closed by then,
                    // the exchange fails with an IOException.
                    if (path.startsWith("/held") && !release.await(10, TimeUnit.SECONDS)) {
                        throw new IOException("never released");
                    }
                    out.write(audio, 1000, audio.length - 1000);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        server.setExecutor(serverThreads);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        held = base + "/held/one.mp3";
        two = base + "/two.mp3";
        page = base + "/page.mp3";
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category match; intents with no
        // category match either way.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[] {"DELETED", "ALREADY_IN_CACHE", "ERROR", "DOWNLOADED", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Removes the package prefix, leaving for example
                // "FileDownloader.broadcast.DOWNLOADED"; the part after the last dot becomes the
                // recorded word.
                String action = intent.getAction().substring(P.length());
                if (action.startsWith("FileDownloader")) {
                    finals.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(P + "extra.FROM_URI"));
                } else {
                    cacheBroadcasts.add(action.substring(action.lastIndexOf('.') + 1));
                }
            }
        }, filter);
    }

    @After
    public void stop() {
        // Opened first so that a handler still blocked on a held reply can finish before the
        // server stops and its threads are interrupted.
        release.countDown();
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** Audio488828 with a saved playlist pointing at the local server. */
    private Audio488828 openSecondScreen() throws IOException {
        // Builds a four-track playlist (one asset and three served URLs) under the id that
        // AudioService later reports, saves it as the screen's playlist file, then launches the
        // screen and waits for four rows; rows 0-3 are intro, held, two and page.
        Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander("Audio488828/playlist_922000_702461_488828", "Audio488828");
        tracks.expand(new String[] {"intro.wav", held, two, page}, new String[] {"Intro", "Held", "Two", "Page"},
                new String[] {"", "", "", ""}, new String[] {"asset", "url", "url", "url"});
        new Playlist.PlaylistLoader(tracks.build()).save(host.app, "Audio488828_playlist.json");
        Audio488828 screen = host.launch(Audio488828.class).get();
        host.await("the saved playlist", () -> ScreensTest.rowTitles(screen).size() == 4);
        return screen;
    }

    /** The cache and playback groups (11-19) of the context menu that the row at index builds. */
    private static Set<Integer> groups(Activity screen, int index) {
        // Keeps only ids of 11 and up, the cache and playback items; a TreeSet makes the result
        // equal to set(...) whatever the menu order.
        Set<Integer> groups = new TreeSet<>();
        ContextMenuBuilder menu = menu(screen, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() >= 11) {
                groups.add(menu.getItem(i).getGroupId());
            }
        }
        return groups;
    }

    private static ContextMenuBuilder menu(Activity screen, int index) {
        // Builds a fresh menu on each call by asking the laid-out row view to fill it, as a long
        // press would; index counts the RecyclerView's current children.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).createContextMenu(menu);
        return menu;
    }

    /** Picks the row's menu item of that group, as the user would. */
    private void choose(Activity screen, int index, int group) {
        // Selects the first item of that group and lets host settle so the service work it starts
        // can run; if no item matches, the error lists the groups the row does offer.
        ContextMenuBuilder menu = menu(screen, index);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                host.settle();
                return;
            }
        }
        throw new AssertionError("row " + index + " offers no group " + group + ": " + groups(screen, index));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private CacheItem.Status status(String uri) {
        return cache().getCacheItem(uri).status;
    }

    private void awaitStatus(String uri, CacheItem.Status status) {
        // Polls the service's live item rather than the saved file, so it can pass before the
        // saver writes anything.
        host.await(uri + " " + status, () -> status(uri) == status);
    }

    private static Set<Integer> set(Integer... groups) {
        return new TreeSet<>(Arrays.asList(groups));
    }

    private Notification downloadNotification() {
        // Reads posted notifications through Robolectric's shadow; null means nothing is showing
        // under the download notification id.
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /** Whether the cache file on disk records uri as downloaded. */
    private boolean savedAsDownloaded(String uri) {
        try {
            // Loads the file fresh from disk rather than the service's map; a missing or
            // unreadable file counts as false, so the check can be polled until the saver writes
            // it.
            return AudioCacheMap.load(host.app, CACHE).isDownloaded(uri);
        } catch (IOException e) {
            return false;
        }
    }

    /** Whether the cache file of that name holds uri. */
    private boolean savedIn(String fileName, String uri) {
        try {
            return AudioCacheMap.load(host.app, fileName).contains(uri);
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void downloadAndPlayPlaysTheRowOnceDownloaded() throws IOException {
        // The first screen starts its own playlist, so the player holds another screen's list when
        // group 11 is chosen on row 2 here.
        Activity first = host.launch(Audio488818.class).get();
        ((RecyclerView) first.findViewById(R.id.recycler)).getChildAt(0).performClick();
        AudioService player = host.service(AudioService.class);
        host.await("the first screen playing", player::isPlaying);
        Audio488828 screen = openSecondScreen();
        // Group 11 on row 2 (two.mp3) downloads the track and then plays it.
        choose(screen, 2, 11);
        // The player holds another screen's playlist: the row's intent reloads this one and plays row 2.
        host.await("row 2 playing", () -> player.isPlaying() && two.equals(player.getCurrentItem().uri));
        assertEquals("Audio488828/playlist_922000_702461_488828", player.getPlaylist().id);
        assertFalse("plays the downloaded file", player.isStreaming());
        assertTrue(cache().getCacheItem(two).pinned);
    }

    @Test
    public void downloadShowsProgressKeepsTheFileAndPlaysIt() throws IOException {
        Audio488828 screen = openSecondScreen();
        // Before any download, row 1 offers groups 11, 12 and 14; choosing 12 starts the held
        // download.
        assertEquals(set(11, 12, 14), groups(screen, 1));
        choose(screen, 1, 12);
        host.await("progress in the download notification", () -> downloadNotification() != null
                && downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) > 0);
        // The held reply has sent only its first 1000 bytes, so progress lies between 1 and 1000
        // of a maximum of 20000.
        assertTrue(downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS) <= 1000);
        assertEquals(audio.length, downloadNotification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(CacheItem.Status.DOWNLOADING, status(held));
        // While downloading, the row offers only cancel (13) and play (14).
        assertEquals(set(13, 14), groups(screen, 1));
        release.countDown();
        awaitStatus(held, CacheItem.Status.DOWNLOADED);
        CacheItem item = cache().getCacheItem(held);
        assertTrue(item.pinned);
        assertArrayEquals(audio, Files.readAllBytes(new File(item.fileName).toPath()));
        assertTrue(item.fileName.startsWith(new File(host.app.getFilesDir(), "audio_cache").getPath()));
        assertNull("the notification ends with the download", downloadNotification());
        // Exactly one final reply arrives, the DOWNLOADED one, with no cancel or error alongside
        // it.
        assertEquals(Arrays.asList("DOWNLOADED " + held), finals);
        // The saver writes the changed cache; the row now offers the downloaded file.
        host.await("the saved cache file", () -> savedAsDownloaded(held));
        // Once the file is kept, the row offers 15 and 19; choosing 15 plays the local file.
        assertEquals(set(15, 19), groups(screen, 1));
        choose(screen, 1, 15);
        AudioService player = host.service(AudioService.class);
        host.await("row 1 playing", () -> player.isPlaying() && held.equals(player.getCurrentItem().uri));
        assertFalse(player.isStreaming());
        // The server saw a single request for the held file, so playback did not fetch it again.
        assertEquals(1, (int) hits.get("/held/one.mp3"));
        // Redrawn for the player, the row tells that its file is kept.
        TextView subtitle = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).findViewById(R.id.row_subtitle);
        assertEquals(screen.getString(R.string.status_cached), subtitle.getText().toString());
    }

    @Test
    public void cancelStopsARunningDownload() throws IOException {
        Audio488828 screen = openSecondScreen();
        choose(screen, 1, 12);
        awaitStatus(held, CacheItem.Status.DOWNLOADING);
        // Cancel (13) is chosen while the reply is still held; the latch is opened only
        // afterwards, and the item must still end CANCELLED.
        choose(screen, 1, 13);
        release.countDown();
        awaitStatus(held, CacheItem.Status.CANCELLED);
        assertEquals(Arrays.asList("CANCELLED " + held), finals);
        String[] left = new File(host.app.getFilesDir(), "audio_cache").list();
        // audio_cache must be empty: the bytes already received are not left behind as a file.
        assertEquals("no file or part left", 0, left.length);
        assertFalse(cache().getCacheItem(held).pinned);
        assertEquals(set(11, 12, 14), groups(screen, 1));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws IOException {
        Audio488828 screen = openSecondScreen();
        choose(screen, 2, 12);
        awaitStatus(two, CacheItem.Status.DOWNLOADED);
        File file = new File(cache().getCacheItem(two).fileName);
        assertTrue(file.exists());
        // Group 19 deletes the download; the item goes back to READY, unpinned, and a DELETED
        // broadcast is seen.
        choose(screen, 2, 19);
        awaitStatus(two, CacheItem.Status.READY);
        assertFalse(file.exists());
        assertFalse(cache().getCacheItem(two).pinned);
        assertTrue(cacheBroadcasts.contains("DELETED"));
        assertEquals(set(11, 12, 14), groups(screen, 2));
    }

    @Test
    public void playThenPauseTheRowOnTheFirstScreen() {
        Activity screen = host.launch(Audio488818.class).get();
        // An idle row on the first screen offers only play (14); while it plays it offers 16, 17
        // and 18, and after pause (16), 14 takes the place of 16.
        assertEquals(set(14), groups(screen, 0));
        choose(screen, 0, 14);
        AudioService player = host.service(AudioService.class);
        host.await("row 0 playing", player::isPlaying);
        assertEquals(set(16, 17, 18), groups(screen, 0));
        choose(screen, 0, 16);
        assertTrue(player.isPaused());
        assertEquals(set(14, 17, 18), groups(screen, 0));
    }

    @Test
    public void backToTheStartThenStopTheRowOnTheThirdScreen() {
        Activity screen = host.launch(Audio488868.class).get();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        AudioService player = host.service(AudioService.class);
        host.await("row 1 playing", player::isPlaying);
        // Advances the main looper clock by 1.5 s so the position passes 1000 ms before group 18
        // brings it back under 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player.getCurrentPosition() >= 1000);
        choose(screen, 1, 18);
        assertTrue(player.getCurrentPosition() < 100);
        choose(screen, 1, 17);
        assertTrue(player.isStopped());
        assertEquals(set(14), groups(screen, 1));
    }

    @Test
    public void cacheFileIsLoadedAndTheScreenFileMergedOnceKeepingTheNewerItem() throws IOException {
        // The main cache file has held as CANCELLED at /newer.mp3; the screen's own file has held
        // at /older.mp3 and page as ERROR.
        AudioCacheMap current = new AudioCacheMap(null);
        current.setPath(held, "/newer.mp3");
        current.setStatus(held, CacheItem.Status.CANCELLED);
        current.save(host.app, CACHE);
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(held, "/older.mp3");
        old.setStatus(page, CacheItem.Status.ERROR);
        old.save(host.app, "Audio488818_cache.dat");
        host.launch(Audio488818.class);
        File screenFile = host.app.getFileStreamPath("Audio488818_cache.dat");
        // The merge deletes the screen file and adds page, while held keeps the main file's path
        // and status.
        host.await("the screen's cache file merged", () -> !screenFile.exists() && cache().isCached(page));
        assertEquals("/newer.mp3", cache().getCacheItem(held).fileName);
        assertEquals(CacheItem.Status.CANCELLED, status(held));
        // A second screen file of that name is not merged again.
        old.setStatus(two, CacheItem.Status.ERROR);
        // Cleared so that only a LOADED broadcast from the reload below ends the wait.
        cacheBroadcasts.clear();
        old.save(host.app, "Audio488818_cache.dat");
        host.launch(Audio488818.class);
        // A reload through the serial loader comes back after any merge load the screen started.
        host.app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class));
        host.await("the reload", () -> cacheBroadcasts.contains("LOADED"));
        assertTrue(screenFile.exists());
        assertFalse(cache().isCached(two));
    }

    @Test
    public void syncBringsTheRowStatesInLineWithTheFiles() throws IOException {
        // Saved state disagrees with the disk: held is DOWNLOADED with a real file, while two is
        // marked downloaded but gone.mp3 was never written.
        File kept = new File(host.app.getFilesDir(), "kept.mp3");
        Files.write(kept.toPath(), audio);
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(held, kept.getPath());
        saved.setStatus(held, CacheItem.Status.DOWNLOADED);
        saved.setPath(two, new File(host.app.getFilesDir(), "gone.mp3").getPath());
        saved.setDownloaded(two, true);
        saved.save(host.app, CACHE);
        host.launch(Audio488868.class);
        // two being cached shows the main file has loaded before the second screen opens.
        host.await("the loaded cache", () -> cache().isCached(two));
        Audio488828 screen = openSecondScreen();
        // Sync pins held because its file exists and unpins two because its file is missing; the
        // menus then show 15/19 and the undownloaded set.
        host.await("pinned and unpinned rows", () -> cache().getCacheItem(held).pinned && !cache().getCacheItem(two).pinned);
        assertEquals(set(15, 19), groups(screen, 1));
        assertEquals(set(11, 12, 14), groups(screen, 2));
    }

    @Test
    public void downloadFinishedForAnotherCacheFileIsRecordedByTheUpdater() throws IOException {
        Audio488828 screen = openSecondScreen();
        choose(screen, 1, 12);
        awaitStatus(held, CacheItem.Status.DOWNLOADING);
        // Switches the service to another file mid-download; the finished download is still
        // written into the main cache file but not into the newly selected map.
        cache().selectFile("Audio488899_cache.dat");
        release.countDown();
        host.await("the updater's reply", () -> cacheBroadcasts.contains("DOWNLOADED"));
        assertTrue("recorded in " + CACHE, savedAsDownloaded(held));
        assertFalse(cache().isCached(held));
    }

    /** Items set before the first file is chosen, or while the file switched from is saved, reach their files. */
    @Test
    public void itemsSetBeforeTheFirstFileOrDuringASaveAreKept() throws Exception {
        AudioCacheService service = cache();
        // A status set before any file is selected must carry into CACHE once it is selected.
        service.setStatus(held, CacheItem.Status.ERROR);
        service.selectFile(CACHE);
        host.settle();
        assertTrue(service.isCached(held));
        service.selectFile("other_cache.dat");
        // The short sleep lets the background save of CACHE begin, so two is set while that save
        // runs.
        Thread.sleep(5);
        service.setStatus(two, CacheItem.Status.ERROR);
        host.await("the first file saved", () -> cacheBroadcasts.contains("SAVED"));
        assertTrue(savedIn(CACHE, held));
        // ONLY_IF_CHANGED saves only if the map is marked changed, so two reaching other_cache.dat
        // shows the edit made during the earlier save was kept as a change.
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.await("the change made during the save saved", () -> savedIn("other_cache.dat", two));
    }

    @Test
    public void textHtmlReplyIsRefused() throws IOException {
        Audio488828 screen = openSecondScreen();
        // Row 3 is page.mp3, which the server labels text/html.
        choose(screen, 3, 12);
        awaitStatus(page, CacheItem.Status.ERROR);
        assertEquals(Arrays.asList("ERROR " + page), finals);
        assertTrue(cacheBroadcasts.contains("ERROR"));
        assertEquals(0, new File(host.app.getFilesDir(), "audio_cache").list().length);
        assertEquals(set(11, 12, 14), groups(screen, 3));
    }

    @Test
    public void cancelOfAQueuedDownloadNeverRequestsIt() throws IOException {
        Audio488828 screen = openSecondScreen();
        // The held reply keeps the first download busy, so two waits as QUEUED and its cancel
        // takes effect at once.
        choose(screen, 1, 12);
        choose(screen, 2, 12);
        awaitStatus(held, CacheItem.Status.DOWNLOADING);
        assertEquals(CacheItem.Status.QUEUED, status(two));
        choose(screen, 2, 13);
        assertEquals(CacheItem.Status.CANCELLED, status(two));
        release.countDown();
        awaitStatus(held, CacheItem.Status.DOWNLOADED);
        host.settle();
        // The queued cancel is broadcast before held finishes, and /two.mp3 has no hit, so it was
        // never requested.
        assertEquals(Arrays.asList("CANCELLED " + two, "DOWNLOADED " + held), finals);
        assertNull(hits.get("/two.mp3"));
    }

    @Test
    public void alreadyCachedIsNotFetchedAgainAndAMissingFileIsJustForgotten() throws IOException {
        Audio488828 screen = openSecondScreen();
        choose(screen, 2, 12);
        awaitStatus(two, CacheItem.Status.DOWNLOADED);
        // download on an already downloaded item returns true without fetching: the item shows
        // READY, ALREADY_IN_CACHE is broadcast and the hit count stays at one.
        assertTrue(cache().download(two));
        host.settle();
        assertEquals(CacheItem.Status.READY, status(two));
        assertTrue(cacheBroadcasts.contains("ALREADY_IN_CACHE"));
        assertNull("out of the foreground again", downloadNotification());
        assertEquals(1, (int) hits.get("/two.mp3"));
        // The kept file is removed behind the service's back; delete (19) then only unpins the
        // item, with no DELETED broadcast.
        assertTrue(new File(cache().getCacheItem(two).fileName).delete());
        choose(screen, 2, 19);
        assertEquals(CacheItem.Status.READY, status(two));
        assertFalse(cache().getCacheItem(two).pinned);
        assertFalse(cacheBroadcasts.contains("DELETED"));
    }
}
