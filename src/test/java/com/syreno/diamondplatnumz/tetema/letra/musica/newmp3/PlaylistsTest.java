/*
 * Robolectric tests of how playlists are built from resource arrays, loaded from a JSON file in
 * the app's files directory, expanded and saved by the Audio488828 screen's playlist manager
 * service. Before each test a local broadcast receiver records every manager broadcast into
 * `heard`. Tests then drive the screen or send intents to the manager, wait on that list, and
 * compare the exact sequence of names. Helpers launch the screen and wait for its first save, stop
 * a screen and wait for its save, rewrite the file's timestamp to make it look older or newer, and
 * read the file back through a PlaylistLoader. Tests clear `heard` wherever only the broadcasts
 * that follow should count.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Playlists: built from the arrays, or loaded, expanded and saved by the screen's manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Prefix for the manager's intents. Actions are PM + "action.X" and broadcasts are PM +
     * "broadcast.X". With its trailing dot cut off, it also names the manager's shared preferences
     * file.
     */
    private static final String PM = AppHost.PACKAGE + ".Audio488828.PlaylistManager.";
    private static final String FILE = "Audio488828_playlist.json";
    private static final String ID = "Audio488828/playlist_922000_702461_488828";
    /**
     * One day in milliseconds (86,400,000). Used both as a maximum file age and as a timestamp
     * shift.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final AppHost host = new AppHost();
    /** The manager's broadcasts, as "NAME" or "NAME:STATUS". */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded, so `heard` holds nothing but the manager's
        // answers.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        // An intent filter rejects any intent carrying a category the filter lacks. Adding the
        // default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix and "broadcast.", so PM + "broadcast.ERROR" is recorded as
                // "ERROR".
                String name = intent.getAction().substring(PM.length() + "broadcast.".length());
                // The status key sits under AppHost.PACKAGE + ".PlaylistManager", not under the
                // screen-specific PM prefix.
                String status = intent.getStringExtra(AppHost.PACKAGE + ".PlaylistManager.extra.STATUS");
                // For example "PLAYLIST_NOT_LOADED:STALE", or plain "PLAYLIST_SAVED" when there is
                // no status extra.
                heard.add(status == null ? name : name + ":" + status);
            }
        }, filter);
    }

    /**
     * Every path the manager takes on first open, load or expand, ends with a save, so waiting for
     * PLAYLIST_SAVED means the screen has its playlist.
     */
    private ActivityController<Audio488828> openExpandable() {
        ActivityController<Audio488828> controller = host.launch(Audio488828.class);
        host.await("saved playlist", () -> heard.contains("PLAYLIST_SAVED"));
        return controller;
    }

    private PlaylistStatus status() {
        return Audio488828_PlaylistManager.readStatus(host.app);
    }

    private File file() {
        return new File(host.app.getFilesDir(), FILE);
    }

    /**
     * Reads the saved file directly with a fresh loader, independent of the manager's in-memory
     * playlist.
     */
    private Playlist loadFile() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        return loader.getPlaylist(host.app);
    }

    /** Rewrites the saved file's timestamp to now + shift. */
    private void shiftTimestamp(long shift) throws Exception {
        // The stored timestamp is replaced, not adjusted. Calling with -2 * DAY and then with DAY
        // leaves a timestamp one day in the future.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() + shift);
        Files.write(file().toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the manager a LOAD and returns the broadcast that answers it. */
    private String load(String filename, long maxAge) {
        // Remembering the list size makes the returned entry the first broadcast after this LOAD,
        // not one heard earlier.
        int before = heard.size();
        host.app.startService(new Intent(PM + "action.LOAD", null, host.app, Audio488828_PlaylistManager.class)
                .putExtra(AppHost.PACKAGE + ".PlaylistManager.extra.FILENAME", filename)
                .putExtra(AppHost.PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        host.await("load answer", () -> heard.size() > before);
        return heard.get(before);
    }

    /**
     * A one-asset playlist with the expandable screen's ID, built without the manager.
     */
    private static Playlist oneTrack() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Audio488828");
        expander.expand(new String[] {"intro.wav"}, new String[] {"Intro"}, new String[] {""}, new String[] {"asset"});
        return expander.build();
    }

    private static MenuItem option(Activity screen, int id) {
        // Idling the main looper lets the options menu be created before it is searched. findItem
        // returns null for an item the screen never adds.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu().findItem(id);
    }

    private static void tapRow(Activity screen, int index) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index).performClick();
    }

    @Test
    public void plainScreenBuildsItsPlaylistFromItsArrays() {
        // The plain screen has no manager step. It has no refresh item, leaves the status UNKNOWN
        // and writes no file.
        Activity screen = host.launch(Audio488868.class).get();
        assertNull(option(screen, R.id.refresh));
        // Row 2 is the third track, chime3.wav, and it plays from the assets.
        tapRow(screen, 2);
        AudioService player = host.service(AudioService.class);
        host.await("playing", player::isPlaying);
        Playlist playlist = player.getPlaylist();
        assertEquals("Audio488868/playlist_922000_702461_488868", playlist.folder);
        assertEquals("chime3.wav", playlist.getCurrentItem().uri);
        assertTrue(playlist.getCurrentItem().isAsset());
        assertEquals(PlaylistStatus.UNKNOWN, Audio488868_PlaylistManager.getStatus(host.app));
        assertFalse(new File(host.app.getFilesDir(), "Audio488868_playlist.json").exists());
    }

    @Test
    public void expandableScreenExpandsSavesThenLoadsTheFileUntilItIsStale() throws Exception {
        ActivityController<Audio488828> first = openExpandable();
        // First open with no file: the load fails as NOT_FOUND, the manager expands from
        // resources, then saves.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertTrue(loadFile().equalsPlaylist(first.get().playlist));
        ((RecyclerView) first.get().findViewById(R.id.recycler)).scrollBy(0, 1000);
        // Scrolling down moves the first fully visible row to 1. The second launch expects that
        // same position back from the saved playlist.
        assertEquals(1, first.get().layoutManager.findFirstCompletelyVisibleItemPosition());
        stopAndSave(first);
        first.destroy();
        ActivityController<Audio488828> second = host.launch(Audio488828.class);
        host.await("loaded playlist", () -> heard.contains("PLAYLIST_SAVED"));
        // Second open finds a fresh file, so it loads instead of expanding. It still ends with a
        // save.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(4, ScreensTest.rowTitles(second.get()).size());
        assertEquals(1, second.get().layoutManager.findFirstCompletelyVisibleItemPosition());
        stopAndSave(second);
        second.destroy();
        // Two days old is expected to be STALE for the screen's own maximum age, which forces a
        // new expansion.
        shiftTimestamp(-2 * DAY);
        openExpandable();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void screenSavesItsPlaylistOnStopWithModesAndCurrentTrack() throws Exception {
        ActivityController<Audio488828> controller = openExpandable();
        Audio488828 screen = controller.get();
        // Row 1 is extra.wav. The saved file must keep it as current index 1 along with both
        // chosen modes.
        tapRow(screen, 1);
        host.await("playing", () -> host.service(AudioService.class).isPlaying());
        screen.onOptionsItemSelected(option(screen, R.id.repeat_mode_all));
        screen.onOptionsItemSelected(option(screen, R.id.shuffle_mode_on));
        stopAndSave(controller);
        Playlist saved = loadFile();
        assertTrue(saved.equalsPlaylist(screen.playlist));
        assertEquals(ID, saved.id);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, saved.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, saved.shuffleMode);
        assertEquals(1, saved.getCurrentIndex());
        assertEquals("extra.wav", saved.getCurrentItem().uri);
        // The fourth resource track is stored as a stream, not an asset.
        assertEquals(AudioItem.SourceType.STREAM, saved.getItem(3).sourceType);
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerUntilTheManagerAnswers() throws Exception {
        Playlist.PlaylistExpander mine = new Playlist.PlaylistExpander(ID, "Audio488828");
        mine.expand(new String[] {"intro.wav", "extra.wav"}, new String[] {"Mine 1", "Mine 2"},
                new String[] {"", ""}, new String[] {"asset", "asset"});
        // A pre-saved file with two "Mine" tracks, so the screen loads it. The refresh must
        // replace it with the four resource tracks.
        new Playlist.PlaylistLoader(mine.build()).save(host.app, FILE);
        Audio488828 screen = openExpandable().get();
        assertEquals(Arrays.asList("Mine 1", "Mine 2"), ScreensTest.rowTitles(screen));
        MenuItem refresh = option(screen, R.id.refresh);
        heard.clear();
        screen.onOptionsItemSelected(refresh);
        // While the refresh is pending, the menu item shows a ProgressBar as its action view. The
        // view is cleared once the manager answers, whether with a save or an error.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.await("expanded again", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("Intro Tone", "Extra Tone", "Sample Download", "Live Radio"), ScreensTest.rowTitles(screen));
        tapRow(screen, 1);
        host.await("playing", () -> host.service(AudioService.class).isPlaying());
        assertEquals("Extra Tone", host.service(AudioService.class).getCurrentItem().title);

        // The manager has no playlist to expand: the error ends the spinner.
        heard.clear();
        screen.onOptionsItemSelected(refresh);
        // Clearing the manager's loaded playlist right after the refresh request leaves the expand
        // without a playlist. Its only answer is ERROR_EXPANDING.
        Audio488828_PlaylistManager.setLoadedPlaylist(null);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.await("expand error", () -> !heard.isEmpty());
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), heard);
        assertNull(refresh.getActionView());
    }

    @Test
    public void restartReloadsOrExpandsAsTheStatusSays() {
        ActivityController<Audio488828> controller = openExpandable();
        stopAndSave(controller);
        // With a fresh file saved on stop, restarting the same activity reloads it.
        controller.restart().resume();
        host.await("reloaded", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);

        stopAndSave(controller);
        // Forcing the stored status to "EXPANDED" makes the next restart expand again instead of
        // loading.
        host.app.getSharedPreferences(PM.substring(0, PM.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        controller.restart().resume();
        host.await("expanded", () -> heard.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void shuffleFromPreferencesShufflesAPlaylistLoadedFromItsFile() throws Exception {
        ActivityController<Audio488828> first = openExpandable();
        List<String> listOrder = ScreensTest.rowTitles(first.get());
        stopAndSave(first);
        first.destroy();
        // The file written with shuffle off is put back before every round, so each reopening
        // starts from the same unshuffled data.
        byte[] savedWhileShuffleOff = Files.readAllBytes(file().toPath());
        // Shuffle is switched on through the audio activity's preferences, not through the saved
        // file.
        host.app.getSharedPreferences(AppHost.PACKAGE + ".AudioActivity", 0).edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        Set<List<String>> orders = new HashSet<>();
        for (int reopening = 0; reopening < 5; reopening++) {
            Files.write(file().toPath(), savedWhileShuffleOff);
            // A new AppHost each round, so nothing in memory carries over between reopenings.
            AppHost process = new AppHost();
            heard.clear();
            ActivityController<Audio488828> controller = process.launch(Audio488828.class);
            process.await("loaded", () -> heard.contains("PLAYLIST_SAVED"));
            assertEquals(Playlist.ShuffleMode.SHUFFLE, controller.get().playlist.shuffleMode);
            List<String> played = new ArrayList<>();
            // Pressing next once per row must visit every title exactly once per round.
            for (int i = 0; i < listOrder.size(); i++) {
                controller.get().findViewById(R.id.next).performClick();
                process.settle();
                played.add(process.service(AudioService.class).getCurrentItem().title);
            }
            assertEquals("each row once per round", new HashSet<>(listOrder), new HashSet<>(played));
            orders.add(played);
            heard.clear();
            controller.pause().stop();
            process.await("saved on stop", () -> heard.contains("PLAYLIST_SAVED"));
            controller.destroy();
        }
        // Over five rounds, at least one play order must differ from the list order.
        assertNotEquals(Collections.singleton(listOrder), orders);

        // The shuffled order saved on stop is kept when the file is loaded again.
        Playlist saved = loadFile();
        // Two independent loads of the same file. Stepping one back changes its current track but
        // must leave the shuffled order equal to the other's.
        Playlist stepped = loadFile();
        stepped.moveToPrevious();
        assertTrue(stepped.hasSameOrder(saved));
    }

    private void stopAndSave(ActivityController<Audio488828> controller) {
        // Clearing both before and after the stop leaves callers with only the broadcasts that
        // come later.
        heard.clear();
        controller.pause().stop();
        host.await("saved on stop", () -> heard.contains("PLAYLIST_SAVED"));
        heard.clear();
    }

    @Test
    public void playerTakesALoadedOrReplacedPlaylistOfItsId() throws Exception {
        ActivityController<Audio488828> controller = openExpandable();
        tapRow(controller.get(), 1);
        AudioService player = host.service(AudioService.class);
        host.await("playing", player::isPlaying);
        Playlist held = player.getPlaylist();
        controller.pause().stop();
        host.app.startService(Audio488828_PlaylistManager.createLoadIntent(host.app, FILE));
        // The loaded playlist has equal content, so the wait is on object identity changing.
        host.await("loaded", () -> player.getPlaylist() != held);
        assertTrue(player.getPlaylist().equalsPlaylist(held));
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying());
        Playlist taken = player.getPlaylist();
        Playlist other = oneTrack();
        // Same tracks saved under another screen's id. The player must keep its own playlist
        // object when this file loads.
        other.id = "Audio488818/playlist_922000_702461_488818";
        new Playlist.PlaylistLoader(other).save(host.app, FILE);
        heard.clear();
        host.app.startService(Audio488828_PlaylistManager.createLoadIntent(host.app, FILE));
        host.await("other playlist loaded", () -> heard.contains("PLAYLIST_LOADED"));
        assertSame(taken, player.getPlaylist());

        // Expanded while no screen listens: the player takes the expanded playlist, on the track it plays.
        controller.restart().resume();
        host.settle();
        heard.clear();
        controller.get().onOptionsItemSelected(option(controller.get(), R.id.refresh));
        // Stopping right after the refresh means the expansion finishes with no screen listening.
        // The player still takes the manager's playlist and stays on index 1.
        controller.pause().stop();
        host.await("expanded", () -> heard.contains("PLAYLIST_SAVED"));
        assertSame(Audio488828_PlaylistManager.getLoadedPlaylist(), player.getPlaylist());
        assertEquals("extra.wav", player.getCurrentItem().uri);
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying());
    }

    @Test
    public void loadKeepsFreshFilesAndRejectsStaleMissingOrBadOnes() throws Exception {
        // A missing file is answered NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", load(FILE, DAY));
        new Playlist.PlaylistLoader(oneTrack()).save(host.app, FILE);
        shiftTimestamp(-DAY / 2);
        // A file half a day old is within a one-day maximum age and loads, setting the status to
        // FRESH.
        assertEquals("PLAYLIST_LOADED", load(FILE, DAY));
        assertEquals(PlaylistStatus.FRESH, status());
        shiftTimestamp(-2 * DAY);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", load(FILE, DAY));
        // A maximum age of 0 accepts the two-day-old file, so 0 applies no age limit here.
        assertEquals("PLAYLIST_LOADED", load(FILE, 0));
        shiftTimestamp(DAY);
        // A timestamp one day in the future is also rejected as STALE.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", load(FILE, DAY));
        Files.write(file().toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
        // A truncated JSON file fails as PLAYLIST_NOT_LOADED with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", load(FILE, 0));
        // An empty filename gets an ERROR broadcast instead of PLAYLIST_NOT_LOADED.
        assertEquals("ERROR:ERROR_LOADING", load("", 0));
    }

    @Test
    public void equalPlaylistsShareTracksAndOrderWhileSamePlaylistsShareTheirId() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(ID, "Audio488828");
        expander.expand(new String[] {"intro.wav", "http://example.org/a.mp3"}, new String[] {"Intro", "A"},
                new String[] {"", ""}, new String[] {"asset", "url"});
        Playlist playlist = expander.build();
        new Playlist.PlaylistLoader(playlist).save(host.app, FILE);
        Playlist loaded = loadFile();
        // prepareComparison is called before each round of comparisons, and again after the id
        // changes.
        Playlist.prepareComparison();
        assertTrue(loaded.equalsPlaylist(playlist) && loaded.isSamePlaylist(playlist));

        Playlist.PlaylistExpander fewer = new Playlist.PlaylistExpander(ID, "Audio488828");
        fewer.expand(new String[] {"intro.wav"}, new String[] {"Intro"}, new String[] {""}, new String[] {"asset"});
        // equalsPlaylist needs the same tracks in the same order. isSamePlaylist only needs the
        // same id, so the one-track playlist is the same but not equal.
        assertFalse(fewer.build().equalsPlaylist(playlist));
        assertTrue(fewer.build().isSamePlaylist(playlist));
        loaded.id = "Audio488818/playlist_922000_702461_488818";
        Playlist.prepareComparison();
        assertFalse(loaded.equalsPlaylist(playlist) || loaded.isSamePlaylist(playlist));
        // Comparing with null yields false for both checks.
        assertFalse(playlist.isSamePlaylist(null) || playlist.equalsPlaylist(null));
    }

    @Test
    public void cancelStopsTheRunningLoadAndTheQueuedExpand() throws Exception {
        new Playlist.PlaylistLoader(oneTrack()).save(host.app, "copy.json");
        byte[] saved = Files.readAllBytes(new File(host.app.getFilesDir(), "copy.json").toPath());
        // A named pipe holds the screen's load open until the writer below fills it.
        assertEquals(0, new ProcessBuilder("mkfifo", file().getPath()).start().waitFor());
        ActivityController<Audio488828> controller = host.launch(Audio488828.class);
        Audio488828 screen = controller.get();
        screen.onOptionsItemSelected(option(screen, R.id.refresh));
        // CANCEL arrives while the load is blocked and the refresh's expand waits behind it. Both
        // must report a cancellation.
        host.app.startService(new Intent(PM + "action.CANCEL", null, host.app, Audio488828_PlaylistManager.class));
        host.settle();
        Thread writer = new Thread(() -> {
            try (FileOutputStream pipe = new FileOutputStream(file())) {
                pipe.write(saved);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if its open of the pipe never finds a reader.
        writer.setDaemon(true);
        writer.start();
        host.await("cancelled", () -> heard.contains("ERROR:CANCELLED_EXPANDING"));
        controller.pause().stop();
        host.await("save on stop", () -> heard.contains("ERROR:ERROR_SAVING"));
        // With both steps cancelled the screen never gets a playlist, so the save on stop fails
        // with ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING", "ERROR:ERROR_SAVING"), heard);
        assertNull(screen.playlist);

        // An expander stops at its next entry once cancelled.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(screen);
        expander.id = ID;
        // Cancelling before fromResources makes the expander stop at its first entry, giving an
        // empty playlist.
        expander.cancel();
        assertEquals(0, expander.fromResources(screen, R.array.Audio488828_track_files, R.array.Audio488828_track_titles,
                R.array.Audio488828_track_descriptions, R.array.Audio488828_track_types).build().size());
    }
}
