package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The row context menu's "Track info": stream status page, asset and file tags, cancel, rotation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The dialog joins its lines with the platform separator, so expected texts are built with it
     * too.
     */
    private static final String EOL = System.lineSeparator();
    private static final String A28_ID = "Audio488828/playlist_922000_702461_488828";
    /**
     * The stream assertions read this as 12 listeners, 40 peak, 100 maximum, 9 unique and 128
     * kbps. Everything after the sixth comma is the song, so its own comma is kept.
     */
    private static final String STATUS_PAGE =
            "<html><head></head><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>";

    private final AppHost host = new AppHost();
    private HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    /** The server holds each reply until this opens. */
    private CountDownLatch gate = new CountDownLatch(0);

    @After
    public void stopServer() {
        // The gate is opened before stopping, so a handler blocked on it returns at once instead
        // of waiting out its 10 s timeout.
        if (server != null) {
            gate.countDown();
            server.stop(0);
        }
    }

    @Test
    public void streamRowShowsItsStatusPage() throws Exception {
        String url = startServer("200 " + STATUS_PAGE);
        savePlaylist(new String[] {url, "Local Radio", "A test stream.", "stream"});
        Audio488828 screen = launchSecondScreen(1);

        openInfo(screen, 0);
        Dialog dialog = awaitInfoDialog();
        assertEquals("Local Radio" + EOL + EOL + "Artist - Song, Part 2", field(dialog, "title"));
        assertEquals(String.join(EOL, "The stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), field(dialog, "shoutcast"));
        assertNull(field(dialog, "artist"));
        assertNull(field(dialog, "album"));
        assertNull(field(dialog, "year"));
        assertEquals("A test stream.", field(dialog, "description"));
        // One lookup sends exactly one status request.
        assertEquals(1, requests.get());
    }

    @Test
    public void assetRowShowsItsTags() throws Exception {
        String asset = "Audio488818/playlist_922000_702461_488818/morning.wav";
        tagAsset(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Example");
        // The year field comes from the date key: "20080101T000000.000Z" is shown as "2008".
        tagAsset(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "20080101T000000.000Z");
        Audio488818 screen = host.launch(Audio488818.class).get();

        openInfo(screen, 0);
        Dialog dialog = awaitInfoDialog();
        assertEquals("Morning Tone", field(dialog, "title"));
        assertEquals("Ann Example", field(dialog, "artist"));
        assertNull(field(dialog, "album"));
        assertEquals("2008", field(dialog, "year"));
        assertNull(field(dialog, "shoutcast"));
        assertEquals("A short low tone.", field(dialog, "description"));
    }

    @Test
    public void fileRowShowsItsTags() throws Exception {
        File file = new File(host.app.getFilesDir(), "song.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file only has to exist. Its bytes are never parsed, since the shadow retriever
            // answers by path.
            out.write(new byte[44]);
        }
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bo");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Demo");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        savePlaylist(new String[] {file.getPath(), "Saved Song", "A file on the device.", "file"});
        Audio488828 screen = launchSecondScreen(1);

        openInfo(screen, 0);
        Dialog dialog = awaitInfoDialog();
        assertEquals("Saved Song", field(dialog, "title"));
        assertEquals("Bo", field(dialog, "artist"));
        assertEquals("Demo", field(dialog, "album"));
        assertEquals("1999", field(dialog, "year"));
        assertNull(field(dialog, "shoutcast"));
        assertEquals("A file on the device.", field(dialog, "description"));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheQuery() throws Exception {
        // A count of one holds the server's reply, so the query is still running when its progress
        // dialog is cancelled.
        gate = new CountDownLatch(1);
        String url = startServer("200 " + STATUS_PAGE);
        savePlaylist(new String[] {url, "Local Radio", "A test stream.", "stream"});
        Audio488828 screen = launchSecondScreen(1);

        openInfo(screen, 0);
        // Wait until the request has reached the server, so the cancel lands while the task is
        // inside its network call.
        host.await("status query", () -> requests.get() == 1);
        LoaderTask<?, ?, ?> task = screen.currentLoader;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());

        // Once the reply is released, the cancelled task must finish without opening the info
        // dialog. No newer dialog than the progress one may appear.
        gate.countDown();
        host.await("cancelled query to end", () -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(screen.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoDialogSurvivesRotation() throws Exception {
        tagAsset("Audio488868/playlist_922000_702461_488868/chime2.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM,
                "Chimes");
        ActivityController<Audio488868> controller = host.launch(Audio488868.class);
        openInfo(controller.get(), 1);
        Dialog before = awaitInfoDialog();

        // Dialog id 2 is the managed info dialog here. It was showing, so the recreated activity
        // must show it again.
        rotate(controller, 2);
        Dialog after = awaitInfoDialog();
        // The dialog must be a new one owned by the new activity, not the old activity's copy.
        assertNotSame(before, after);
        assertSame(controller.get(), after.getOwnerActivity());
        assertEquals("Second Chime", field(after, "title"));
        assertNull(field(after, "artist"));
        assertEquals("Chimes", field(after, "album"));
        assertEquals("The second of three chimes.", field(after, "description"));
    }

    /** The recreated screen of an expandable playlist prepares the lookup before its playlist is loaded again. */
    @Test
    public void progressDialogSurvivesRotationBeforeThePlaylistIsBack() throws Exception {
        tagAsset("Audio488828/playlist_922000_702461_488828/intro.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST,
                "Ann Example");
        ActivityController<Audio488828> controller = host.launch(Audio488828.class);
        // All four rows must be bound before row 0 can be opened.
        host.await("rows", () -> ScreensTest.rowTitles(controller.get()).size() == 4);
        openInfo(controller.get(), 0);
        // Dialog 3 is still up when the activity is recreated. The new screen has to prepare it
        // before its playlist is loaded again.
        rotate(controller, 3);
        Dialog dialog = awaitInfoDialog();
        assertSame(controller.get(), dialog.getOwnerActivity());
        assertEquals("Intro Tone", field(dialog, "title"));
        assertEquals("Ann Example", field(dialog, "artist"));
    }

    /** Failures show the plain title and description; -1 (I/O) and -3 (not a status page) mark the URL bad. */
    @Test
    public void failedStreamQueriesShowPlainInfoAndBadUrlsAreNotAskedAgain() throws Exception {
        // The first request gets 500 and every later one gets a 200 page with no status line.
        String url = startServer("500 ", "200 <html><body>It works!</body></html>");
        String unreachable;
        // The port is bound and then closed, so a connect to it is refused and the query fails
        // with an I/O error.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            unreachable = "http://127.0.0.1:" + socket.getLocalPort() + "/live";
        }
        savePlaylist(new String[] {url, "Local Radio", "A test stream.", "stream"},
                new String[] {unreachable, "Gone Radio", "A closed port.", "stream"});
        ActivityController<Audio488828> controller = host.launch(Audio488828.class);
        host.await("saved playlist", () -> ScreensTest.rowTitles(controller.get()).size() == 2);

        openInfo(controller.get(), 1);
        Dialog dialog = awaitInfoDialog();
        assertEquals("Gone Radio", field(dialog, "title"));
        assertNull(field(dialog, "shoutcast"));
        assertEquals("A closed port.", field(dialog, "description"));
        // The failed URL is remembered as the bad one.
        assertEquals(unreachable, controller.get().lastUrl);
        close(dialog);

        // Robolectric prepares a managed dialog only when it creates it, so the other row is asked after a rotation
        // (which keeps the remembered URL). Then: HTTP 500, not remembered; asked again, a page with no status
        // line, remembered; the third look-up asks nothing.
        Audio488828 screen = rotate(controller, 2);
        assertEquals(unreachable, screen.lastUrl);
        host.await("rows after rotation", () -> ScreensTest.rowTitles(screen).size() == 2);
        // Expected requests by lookup: 1, 2, 2. The third lookup sends nothing because the URL is
        // remembered.
        for (int lookup = 1; lookup <= 3; lookup++) {
            openInfo(screen, 0);
            dialog = awaitInfoDialog();
            assertEquals("Local Radio", field(dialog, "title"));
            assertNull(field(dialog, "shoutcast"));
            assertEquals("A test stream.", field(dialog, "description"));
            assertEquals(Math.min(lookup, 2), requests.get());
            assertEquals(lookup == 1 ? unreachable : url, screen.lastUrl);
            close(dialog);
        }
    }

    /**
     * Starts the local status server and returns a stream URL on it. Request n gets reply n ("code body"); the last
     * reply repeats. Only /7.html is served, so any other path gets 404.
     */
    private String startServer(final String... replies) throws IOException {
        // Port 0 picks a free port. A backlog of 0 makes HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            int n = requests.incrementAndGet();
            // n starts at 1. Past the end the last reply repeats: with two replies, request 3 gets
            // replies[1].
            String reply = replies[Math.min(n, replies.length) - 1];
            try {
                // The wait is bounded and its result ignored, so a gate that never opens only
                // delays the reply by 10 s.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the reply is still sent.
                Thread.currentThread().interrupt();
            }
            // A reply is three status digits, a space, then the body. "500 " gives an empty body
            // of length 0, which HttpServer sends chunked and ends when the stream closes.
            byte[] body = reply.substring(4).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply.substring(0, 3)), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The app is handed /live, but the request counts show it asks /7.html on the same host
        // and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** Writes Audio488828's saved playlist; each row is {uri, title, description, type}. */
    private void savePlaylist(String[]... rows) throws IOException {
        // expand takes one array per field, so rows are turned into columns: two rows give four
        // arrays of two.
        String[][] columns = new String[4][rows.length];
        for (int i = 0; i < rows.length; i++) {
            for (int c = 0; c < 4; c++) {
                columns[c][i] = rows[i][c];
            }
        }
        Playlist playlist = new Playlist.PlaylistExpander(A28_ID, "Test").expand(columns[0], columns[1], columns[2],
                columns[3]).build();
        // This is the file Audio488828 loads its saved rows from, so it must be written before the
        // screen launches.
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio488828_playlist.json");
    }

    private Audio488828 launchSecondScreen(int rows) {
        Audio488828 screen = host.launch(Audio488828.class).get();
        host.await("saved playlist", () -> ScreensTest.rowTitles(screen).size() == rows);
        return screen;
    }

    /**
     * Tags for a bundled asset. Robolectric keys a descriptor data source by the FileDescriptor object, which is new
     * on each openFd, so descriptors are keyed by their offset in the APK instead.
     */
    private void tagAsset(String path, int key, String value) throws IOException {
        // The transform must be set before toDataSource so the key built here matches the one the
        // app's descriptor produces.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = host.app.getAssets().openFd(path)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + asset.getStartOffset()),
                    key, value);
        }
    }

    /**
     * A rotation: the activity is recreated from its saved state. Robolectric's ShadowActivity keeps no managed
     * dialogs across it, so the host does the framework's part: it dismisses the old dialog and, if it was showing,
     * has the new activity create, prepare and show it again (Activity.restoreManagedDialogs).
     */
    private <T extends Activity> T rotate(ActivityController<T> controller, int dialogId) {
        // The dialog id must already have been created on this activity, or old is null. Its state
        // is read before recreate replaces the activity.
        Dialog old = shadowOf(controller.get()).getDialogById(dialogId);
        boolean showing = old.isShowing();
        controller.recreate();
        // The old copy must stop showing, because awaitInfoDialog only looks at the latest showing
        // dialog.
        old.dismiss();
        if (showing) {
            controller.get().showDialog(dialogId);
        }
        host.settle();
        return controller.get();
    }

    /** Picks "Track info" from the context menu the row's own listener builds. */
    private static void openInfo(Activity screen, int row) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The menu is built by the row's own listener, so it holds the same items a long press
        // would show.
        recycler.getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Track info is found by group id 6, not by its title.
            if (item.getGroupId() == 6) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        fail("row " + row + " has no track info item");
    }

    private Dialog awaitInfoDialog() {
        host.await("track info dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The title_text check keeps a showing progress dialog, which is also the latest, from
            // being taken for the info dialog.
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        return ShadowDialog.getLatestDialog();
    }

    private void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertFalse(dialog.isShowing());
    }

    /** The text of a field, or null when its heading, line and text are all hidden. */
    private static String field(Dialog dialog, String name) {
        View text = view(dialog, name + "_text");
        boolean shown = text.getVisibility() == View.VISIBLE;
        // The title has no heading or line. Every other field must show or hide all three
        // together.
        if (!name.equals("title")) {
            assertEquals(name + " heading", shown, view(dialog, name + "_heading").getVisibility() == View.VISIBLE);
            assertEquals(name + " line", shown, view(dialog, name + "_line").getVisibility() == View.VISIBLE);
        }
        return shown ? ((TextView) text).getText().toString() : null;
    }

    private static View view(Dialog dialog, String id) {
        // Ids are looked up by name because they are built from the field name.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier(id, "id", AppHost.PACKAGE));
    }
}
