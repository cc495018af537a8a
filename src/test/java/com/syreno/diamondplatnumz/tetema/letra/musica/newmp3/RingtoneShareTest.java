/*
 * Robolectric tests of the row context-menu actions (ringtone, notification sound, alarm sound,
 * share) and the share option across three audio screens, including the write-settings and
 * storage-permission flows. Setup mounts external storage, grants both permissions, and records
 * SetRingtoneService's RINGTONE_SET and ERROR local broadcasts in `replies`. A sound counts as set
 * only when the bytes behind the new default URI equal the bundled asset. Refusals are checked by
 * toast text, by started activities, and by the absence of started SetRingtoneService intents.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound, and sharing it, from each screen. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Group ids of the row context-menu items. The screens also use them as permission request
     * codes, as the tests on requestCode expect.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4;

    private final AppHost host = new AppHost();
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWrite(true);
        shadowOf(host.app).grantPermissions(STORAGE);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    /** Grants or withholds "modify system settings" (Settings.System.canWrite). */
    private void canWrite(boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail; MODE_ALLOWED makes it pass.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The item of the given group in the context menu that the row at index builds, or null. */
    private static MenuItem rowItem(Activity screen, int index, int group) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler.getChildAt(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Only the first reply is checked; each test expects a single answer from the service.
     */
    private Intent awaitReply() {
        host.await("SetRingtoneService reply", () -> !replies.isEmpty());
        return replies.get(0);
    }

    /**
     * Reads in 8192-byte chunks until read returns -1. The finally block closes the stream even
     * when reading fails.
     */
    private static byte[] bytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** The default sound of the type now plays exactly the bundled asset. */
    private void assertDefaultSound(int type, String asset) throws IOException {
        // The reply must be RINGTONE_SET before the content behind the default URI is compared.
        assertEquals(SetRingtoneService.RINGTONE_SET, awaitReply().getAction());
        byte[] sound = bytes(host.app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(host.app, type)));
        assertArrayEquals(bytes(host.app.getAssets().open(asset)), sound);
    }

    /** The text of the text/plain send intent the screen started. */
    private static String sharedText(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The SetRingtoneService intents started so far (taken off the record). */
    private List<Intent> startedSoundServices() {
        List<Intent> started = new ArrayList<>();
        Intent intent;
        // Robolectric hands out started services one at a time and forgets each one. Draining the
        // queue also drops intents for other services.
        while ((intent = shadowOf(host.app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) {
                started.add(intent);
            }
        }
        return started;
    }

    private void click(int button) {
        // Presses a button on the newest dialog, then settles so its effects run before the next
        // assertion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.settle();
    }

    @Test
    public void setsRingtoneThroughTheWriteSettingsScreen() throws IOException {
        Audio488818 screen = host.launch(Audio488818.class).get();
        // Without write-settings access, the positive button sends the user to the system's
        // per-package write-settings screen.
        canWrite(false);
        screen.onContextItemSelected(rowItem(screen, 0, RINGTONE));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:" + AppHost.PACKAGE, settings.getDataString());
        canWrite(true);
        // Returning RESULT_OK after access is granted resumes the pending ringtone request for row
        // 0.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, "Audio488818/playlist_922000_702461_488818/morning.wav");
    }

    @Test
    public void setsNotificationSoundOnceStorageIsAllowed() throws IOException {
        Audio488868 screen = host.launch(Audio488868.class).get();
        shadowOf(host.app).denyPermissions(STORAGE);
        screen.onContextItemSelected(rowItem(screen, 1, NOTIFICATION));
        // Denied storage triggers a permission request whose code is the NOTIFICATION group id.
        assertEquals(NOTIFICATION, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(NOTIFICATION, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION,
                "Audio488868/playlist_922000_702461_488868/chime2.wav");
    }

    @Test
    public void setsAlarmSoundAfterTheStorageRationale() throws IOException {
        Audio488828 screen = host.launch(Audio488828.class).get();
        // This screen's rows come from the playlist manager asynchronously, so the test waits for
        // all four.
        host.await("expanded playlist", () -> ScreensTest.rowTitles(screen).size() == 4);
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen.onContextItemSelected(rowItem(screen, 0, ALARM));
        // When a rationale is due, an explanation dialog comes first. Its positive button then
        // requests the permission with the ALARM code.
        assertEquals(host.app.getString(R.string.file_save_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ALARM, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(STORAGE);
        screen.onRequestPermissionsResult(ALARM, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "Audio488828/playlist_922000_702461_488828/intro.wav");
    }

    @Test
    public void sharesARow() throws IOException {
        Playlist saved = new Playlist.PlaylistExpander("Audio488828/playlist_922000_702461_488828", "Radio")
                .expand(new String[] {"http://example.org/audio/sample.mp3"}, new String[] {"Sample"},
                        new String[] {"A download"}, new String[] {"url"}).build();
        saved.getItem(0).album = "Live Set";
        saved.getItem(0).artist = "The Band";
        new Playlist.PlaylistLoader(saved).save(host.app, "Audio488828_playlist.json");
        Audio488828 screen = host.launch(Audio488828.class).get();
        host.await("saved playlist", () -> ScreensTest.rowTitles(screen).size() == 1);
        screen.onContextItemSelected(rowItem(screen, 0, SHARE));
        // Format traced from the setup: "Listening to " + title + " (" + album + ", " + artist +
        // ") " + the track's URL.
        assertEquals("Listening to Sample (Live Set, The Band) http://example.org/audio/sample.mp3",
                sharedText(screen));
    }

    @Test
    public void sharesWhatIsPlaying() {
        Audio488818 screen = host.launch(Audio488818.class).get();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.getChildAt(1).performClick();
        host.await("playing", () -> host.service(AudioService.class).isPlaying());
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
        // Sharing from the options menu names the track playing, here row 1.
        assertEquals("Listening to Evening Tone", sharedText(screen));
    }

    @Test
    public void shareWithNoTrackNamesTheStation() {
        Audio488868 screen = host.launch(Audio488868.class).get();
        screen.onOptionsItemSelected(shadowOf(screen).getOptionsMenu().findItem(R.id.share));
        // With nothing played yet, the share text names the screen's station title instead.
        assertEquals("Listening to More Songs", sharedText(screen));
    }

    @Test
    public void refusalsShowTheirToasts() {
        Audio488818 songs = host.launch(Audio488818.class).get();
        // With storage removed, the request is refused with a toast before any service starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        songs.onContextItemSelected(rowItem(songs, 0, NOTIFICATION));
        assertEquals("Unable to set the notification sound: no external storage is available.",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Audio488868 more = host.launch(Audio488868.class).get();
        // The ringtone item is captured before the phone type changes, because afterwards the menu
        // no longer offers it.
        MenuItem ringtone = rowItem(more, 0, RINGTONE);
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(rowItem(more, 0, RINGTONE));
        // Selecting the captured item anyway gets the no-telephony toast.
        more.onContextItemSelected(ringtone);
        assertEquals(host.app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        Audio488828 radio = host.launch(Audio488828.class).get();
        host.await("expanded playlist", () -> ScreensTest.rowTitles(radio).size() == 4);
        // Row 3 is the live stream. It is refused by toast without starting SetRingtoneService.
        radio.onContextItemSelected(rowItem(radio, 3, ALARM));
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(startedSoundServices().isEmpty());
        // Row 2 is a URL track with no downloaded copy. The service starts, but answers ERROR with
        // a FileNotFoundException message.
        radio.onContextItemSelected(rowItem(radio, 2, ALARM));
        Intent error = awaitReply();
        assertEquals(SetRingtoneService.ERROR, error.getAction());
        assertEquals("java.io.FileNotFoundException: Not downloaded: http://example.org/audio/sample.mp3",
                error.getStringExtra(SetRingtoneService.ERROR_MESSAGE));
    }

    @Test
    public void withoutAPlaylistNothingIsSetOrShared() {
        // The screen is open but its playlist manager has not answered yet.
        Audio488828 radio = Robolectric.buildActivity(Audio488828.class).setup().get();
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        radio.onContextItemSelected(menu.add(NOTIFICATION, 0, 0, R.string.audio_context_menu_notification_sound));
        assertEquals(host.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        radio.onContextItemSelected(menu.add(SHARE, 0, 0, R.string.audio_context_menu_share));
        assertEquals(host.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(radio).getNextStartedActivity());
        assertTrue(startedSoundServices().isEmpty());
    }

    @Test
    public void declinedPermissionsSetNothing() {
        Audio488818 screen = host.launch(Audio488818.class).get();
        canWrite(false);
        screen.onContextItemSelected(rowItem(screen, 0, ALARM));
        // Declining the write-settings dialog opens no settings screen.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.onContextItemSelected(rowItem(screen, 0, ALARM));
        click(AlertDialog.BUTTON_POSITIVE);
        // Coming back from the settings screen with RESULT_CANCELED starts no service.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(startedSoundServices().isEmpty());

        canWrite(true);
        shadowOf(host.app).denyPermissions(STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        screen.onContextItemSelected(rowItem(screen, 0, ALARM));
        click(AlertDialog.BUTTON_NEGATIVE);
        screen.onContextItemSelected(rowItem(screen, 0, ALARM));
        // Both declining and cancelling the storage rationale leave the permission unrequested.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        host.settle();
        assertNull(shadowOf(screen).getLastRequestedPermission());

        screen.onContextItemSelected(rowItem(screen, 0, ALARM));
        click(AlertDialog.BUTTON_POSITIVE);
        // A denied permission result sets nothing and shows no toast.
        screen.onRequestPermissionsResult(ALARM, new String[] {STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(startedSoundServices().isEmpty());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
