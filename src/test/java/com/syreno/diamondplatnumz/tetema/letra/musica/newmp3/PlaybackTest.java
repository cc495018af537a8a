/*
 * Exercises AudioService through the three screens' rows, buttons, options menus and seek bar
 * under Robolectric, whose ShadowMediaPlayer and main looper clock drive playback time. Each test
 * launches a screen through AppHost, acts through small helpers that all let host settle
 * afterwards, and then checks the player's state and what the screen shows. Track lengths come
 * from AppHost.TRACK_MILLIS, and run() advances the clock, so positions, blinking, end-of-track
 * moves and scheduled errors happen without real waiting. One AudioService, fetched in setUp, is
 * shared by every screen a test opens, so modes and the current playlist carry across screens.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Playback through AudioService, driven from the three screens' player controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of action and extra names; broadcastsReportWhatHappens strips it together with
     * "broadcast.".
     */
    private static final String P = AppHost.PACKAGE + ".";

    private AppHost host;
    private AudioService player;

    @Before
    public void setUp() {
        // A fresh host for each test; the player fetched here is the instance every screen in the
        // test drives.
        host = new AppHost();
        player = host.service(AudioService.class);
    }

    private <T extends Activity> T open(Class<T> type) {
        T screen = host.launch(type).get();
        // Waits until the list has laid out at least one row, so getChildAt indexes are valid
        // afterwards.
        host.await("track rows", () -> rows(screen).getChildCount() > 0);
        return screen;
    }

    private static RecyclerView rows(Activity screen) {
        return screen.findViewById(R.id.recycler);
    }

    private void tap(Activity screen, int row) {
        // Clicks the row view at that position among the list's laid-out children, then settles so
        // the service reacts before any assertion.
        rows(screen).getChildAt(row).performClick();
        host.settle();
    }

    private void press(Activity screen, int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(Activity screen, int id) {
        // Takes the item from the activity's shadowed options menu and passes it to
        // onOptionsItemSelected, as choosing it from the menu would.
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(id));
        host.settle();
    }

    /** Lets the player run for ms. */
    private void run(int ms) {
        // Moves the main looper clock forward by ms; the player's position and the screen's timed
        // updates follow that clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String playing() {
        // Returns the title while playing and the state name otherwise (for example Paused), so
        // one string comparison covers both.
        return player.isPlaying() ? player.getCurrentItem().title : player.getState().name();
    }

    private static boolean rowPlays(Activity screen, int row) {
        View view = rows(screen).getChildAt(row);
        // A row counts as playing only when it is activated and its row_state view is visible; an
        // activated row alone marks just the cursor.
        return view.isActivated() && view.findViewById(R.id.row_state).getVisibility() == View.VISIBLE;
    }

    /** Robolectric's clock also steps a frame for each redraw, so positions are checked to 400 ms. */
    private static void assertNear(int expected, int actual) {
        // Accepts values from expected up to expected + 399; for example, 1000 allows 1000 through
        // 1399.
        assertTrue(actual + " is not near " + expected, actual >= expected && actual < expected + 400);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null means no playback notification is posted.
        return shadowOf(manager).getNotification(R.id.audio_playback_notification);
    }

    @Test
    public void tapPlaysRowOnFirstScreen() {
        Activity screen = open(Audio488818.class);
        tap(screen, 1);
        assertEquals("Evening Tone", playing());
        assertTrue(rowPlays(screen, 1));
        assertFalse(rowPlays(screen, 0));
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        // Tracks last three seconds, shown as 0:03.
        assertEquals("0:03", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));
        run(1500);
        // At about 1500 ms the label shows whole seconds, 0:01, while the seek bar works in
        // milliseconds.
        assertEquals("0:01", text(screen, R.id.time_current));
        assertNear(1000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void tapPlaysStreamAndFolderAssetOnSecondScreen() {
        Activity screen = open(Audio488828.class);
        // Row 3 is a stream and row 1 an asset from a folder; switching moves the playing mark and
        // turns streaming off.
        tap(screen, 3);
        assertEquals("Live Radio", playing());
        assertTrue(player.isStreaming());
        assertTrue(rowPlays(screen, 3));
        assertEquals("Live Radio", text(screen, R.id.track_title));
        tap(screen, 1);
        assertEquals("Extra Tone", playing());
        assertFalse(player.isStreaming());
        assertTrue(rowPlays(screen, 1));
        assertFalse(rowPlays(screen, 3));
    }

    @Test
    public void tapPlaysRowOnThirdScreen() {
        Activity screen = open(Audio488868.class);
        tap(screen, 2);
        assertEquals("Third Chime", playing());
        assertTrue(rowPlays(screen, 2));
        assertEquals("Third Chime", text(screen, R.id.track_title));
        assertEquals("0:03", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void controlsPauseBlinkPlaySeekSkipAndStop() {
        Activity screen = open(Audio488868.class);
        tap(screen, 0);
        run(1000);
        press(screen, R.id.pause);
        assertEquals(AudioService.State.Paused, player.getState());
        assertTrue(shown(screen, R.id.play));
        Set<Integer> blinks = new HashSet<>();
        // While paused, the current-time label toggles visibility; four 500 ms steps must see both
        // states, so the set ends with exactly two values.
        for (int i = 0; i < 4; i++) {
            run(500);
            blinks.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(2, blinks.size());
        press(screen, R.id.play);
        assertEquals("First Chime", playing());
        assertNear(1000, player.getCurrentPosition());
        assertTrue(shown(screen, R.id.time_current));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly with fromUser true, as dragging it to 2500 ms
        // would.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        host.settle();
        assertNear(2500, player.getCurrentPosition());
        assertEquals("0:02", text(screen, R.id.time_current));
        press(screen, R.id.next);
        assertEquals("Second Chime", playing());
        assertTrue(rowPlays(screen, 1));
        press(screen, R.id.prev);
        assertEquals("First Chime", playing());
        menu(screen, R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
    }

    @Test
    public void skipWhileAnotherScreensPlaylistPlaysMovesOnlyTheCursor() {
        ActivityController<Audio488818> first = host.launch(Audio488818.class);
        tap(first.get(), 0);
        // The first screen starts its playlist and is then paused and stopped, leaving the player
        // on that screen's list.
        first.pause().stop();
        Activity screen = open(Audio488828.class);
        press(screen, R.id.next);
        press(screen, R.id.next);
        press(screen, R.id.prev);
        // next, next, prev only move this screen's cursor back to row 0, which is activated but
        // not playing, while the player stays on Morning Tone at index 0 of the first screen's
        // list.
        assertTrue(rows(screen).getChildAt(0).isActivated());
        assertFalse(rowPlays(screen, 0));
        assertEquals("Morning Tone", playing());
        assertTrue(player.getPlaylist().id.startsWith("Audio488818/"));
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertEquals(host.app.getString(R.string.no_track), text(screen, R.id.track_title));
        // Once this screen plays, the first screen's list no longer shows a playing row.
        tap(screen, 1);
        // Brought back after this screen starts playing, the first screen must no longer mark its
        // row 0.
        first.restart().resume();
        host.settle();
        assertFalse(rowPlays(first.get(), 0));
    }

    @Test
    public void endOfTrackPlaysTheNextRow() {
        Activity screen = open(Audio488818.class);
        tap(screen, 0);
        // One full track length brings row 0 to its end, so the player moves on to row 1.
        run(AppHost.TRACK_MILLIS);
        assertEquals("Evening Tone", playing());
        assertTrue(rowPlays(screen, 1));
        assertEquals("Evening Tone", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheModes() {
        Activity screen = open(Audio488828.class);
        tap(screen, 0);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The shuffle indicator's filter while off, the reference for the on and off comparisons
        // below.
        Object offTint = shuffle.getColorFilter();
        press(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        assertNotEquals(offTint, shuffle.getColorFilter());
        press(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertNotEquals(offTint, repeat.getColorFilter());
        // The options menu sets repeat all and shuffle off directly, rather than stepping through
        // modes as the buttons do.
        menu(screen, R.id.repeat_mode_all);
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertEquals(offTint, shuffle.getColorFilter());
        Activity next = open(Audio488868.class);
        tap(next, 0);
        // Modes belong to the player: tapping a row on another screen keeps them.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
    }

    @Test
    public void broadcastsReportWhatHappens() {
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            // Player actions are P + "broadcast." + name, with no class segment as in the cache
            // broadcasts.
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                // An entry is the action suffix plus one extra: STATE if present, else
                // NOW_PLAYING_TEXT, replaced by SEEK_POSITION when present; a seek to 2000 records
                // "POSITION_CHANGED 2000".
                String extra = intent.getStringExtra(P + "extra.STATE");
                if (extra == null) {
                    extra = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
                if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    extra = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
                }
                seen.add(extra == null ? action : action + " " + extra);
            }
        }, filter);
        Activity screen = open(Audio488818.class);
        tap(screen, 0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        press(screen, R.id.pause);
        // The track change and its text come before Preparing and Playing, then the seek, then the
        // pause.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Morning Tone", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing", "POSITION_CHANGED 2000", "STATE_CHANGED Paused"), seen);
    }

    @Test
    public void unplayableSourceEndsInErrorShownInTitle() {
        // Setting the sample URL as a source throws, so row 2 fails before playing; the stream row
        // instead gets an I/O error 1 s into playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.org/audio/sample.mp3"),
                new IOException("no such track"));
        DataSource stream = DataSource.toDataSource("http://example.org:8000/live");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Every source lasts TRACK_MILLIS and prepares with no delay.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
            if (source.equals(stream)) {
                info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return info;
        });
        Activity screen = open(Audio488828.class);
        tap(screen, 2);
        assertTrue(player.isStopped());
        assertEquals("Unable to play Sample Download.", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
        // A failed start leaves no playback notification.
        assertNull(notification());
        tap(screen, 3);
        run(1000);
        assertTrue("an error while playing also stops", player.isStopped());
        assertEquals("Unable to play Live Radio.", text(screen, R.id.track_title));
    }

    @Test
    public void notificationWhilePlayingOpensTheScreen() {
        Activity screen = open(Audio488868.class);
        tap(screen, 1);
        Notification shown = notification();
        // The notification's content intent reopens the third screen with the fromNotification
        // extra set.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Audio488868.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // An activity built from that intent must show and mark the track that is still playing.
        Activity reopened = Robolectric.buildActivity(Audio488868.class, open).setup().get();
        host.settle();
        assertEquals("Second Chime", text(reopened, R.id.track_title));
        assertTrue(rowPlays(reopened, 1));
        assertEquals("Second Chime", playing());
        menu(reopened, R.id.stop);
        assertNull(notification());
    }

    @Test
    public void rotationKeepsThePlayingTrack() {
        ActivityController<Audio488818> controller = host.launch(Audio488818.class);
        tap(controller.get(), 1);
        run(1000);
        // recreate destroys and rebuilds the activity, as a rotation does; the service keeps
        // playing near 1000 ms.
        controller.recreate();
        host.settle();
        Activity screen = controller.get();
        assertEquals("Evening Tone", playing());
        assertNear(1000, player.getCurrentPosition());
        assertTrue(rowPlays(screen, 1));
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void launchWithAutoPlayTrackPlaysThatRow() {
        // The AutoPlayTrack extra of 2 makes the screen play row 2 on launch with no tap.
        Intent launch = new Intent(host.app, Audio488868.class).putExtra("AutoPlayTrack", 2);
        Activity screen = Robolectric.buildActivity(Audio488868.class, launch).setup().get();
        host.settle();
        assertEquals("Third Chime", playing());
        assertTrue(rowPlays(screen, 2));
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndShuffleOrder() {
        Activity screen = open(Audio488868.class);
        tap(screen, 2);
        run(AppHost.TRACK_MILLIS);
        // With repeat off, the end of the last row stops the player instead of wrapping.
        assertTrue("repeat off stops after the last track", player.isStopped());
        menu(screen, R.id.repeat_mode_single);
        tap(screen, 1);
        run(AppHost.TRACK_MILLIS);
        // Repeat single plays row 1 again at its end; repeat all then wraps from row 2 back to row
        // 0.
        assertEquals("Second Chime", playing());
        menu(screen, R.id.repeat_mode_all);
        tap(screen, 2);
        run(AppHost.TRACK_MILLIS);
        assertEquals("First Chime", playing());
        menu(screen, R.id.shuffle_mode_on);
        Set<String> round = new HashSet<>();
        // With shuffle on, three track lengths give three different titles, and after the round
        // the player is back on First Chime.
        for (int i = 0; i < 3; i++) {
            round.add(playing());
            run(AppHost.TRACK_MILLIS);
        }
        assertEquals("each track once per round", 3, round.size());
        assertEquals("First Chime", playing());
    }

    @Test
    public void previousAtTheStartRestartsTheFirstTrack() {
        Activity screen = open(Audio488818.class);
        tap(screen, 0);
        run(2000);
        // At 2000 ms, prev restarts the first track near 0; pressed again near the start with
        // repeat all, it wraps to the last track, Evening Tone.
        press(screen, R.id.prev);
        assertEquals("Morning Tone", playing());
        assertNear(0, player.getCurrentPosition());
        assertEquals("0:00", text(screen, R.id.time_current));
        menu(screen, R.id.repeat_mode_all);
        press(screen, R.id.prev);
        assertEquals("Evening Tone", playing());
    }

    @Test
    public void seekAndPositionBeforeATrackIsLoaded() {
        Activity screen = open(Audio488868.class);
        // Before any track loads, position and duration are -1, the seek bar is disabled and the
        // total shows 0:00.
        assertEquals(-1, player.getCurrentPosition());
        assertEquals(-1, player.getDuration());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals("0:00", text(screen, R.id.time_total));
        // A 500 ms preparation delay keeps the player in Preparing right after the tap.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 500));
        tap(screen, 0);
        assertEquals(AudioService.State.Preparing, player.getState());
        assertEquals(-1, player.getCurrentPosition());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // A seek made during Preparing is kept and applied once prepared, so after 500 ms the
        // position is near 1500.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        run(500);
        assertEquals("First Chime", playing());
        assertNear(1500, player.getCurrentPosition());
    }
}
