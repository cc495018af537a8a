package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies the asset, local
 * file or cached download into the public Ringtones, Notifications or Alarms folder, adds it to
 * MediaStore and sets it with RingtoneManager. Answers with a local RINGTONE_SET or ERROR broadcast.
 * From API 29 (scoped storage) MediaStore makes the file and the copy is written through it; before,
 * the file is written directly and then registered by its path.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.";
    /** Extra: the AudioItem to use. */
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    /** Extra: the playlist's asset folder; null or "" is the asset root. */
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** Extra: RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    /** Failure broadcast; ERROR_MESSAGE holds the reason. */
    public static final String ERROR = PREFIX + "ERROR";
    public static final String ERROR_MESSAGE = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.ERROR_MESSAGE";

    /** The active audio cache, registered with AudioCacheService under the name the screens select. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type defaults to ringtone. Any other unknown value gets the Ringtones folder
        // in store and sets none of the IS_ flags.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        // Try-with-resources closes the input even when store or setting the default fails.
        try (InputStream in = open(item, intent.getStringExtra(AUDIO_FOLDER))) {
            // Without permission to write system settings this throws SecurityException, which is
            // reported as ERROR below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, in, type));
            reply = new Intent(RINGTONE_SET);
        } catch (IOException | SecurityException e) {
            reply = new Intent(ERROR);
            reply.putExtra(ERROR_MESSAGE, e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /** Opens the track's bytes: the asset, the local file, or the audio cache's copy of a URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        File file = new File(item.uri);
        // A uri that is not an existing file is taken as a URL whose bytes must already be in the
        // audio cache.
        if (!file.isFile()) {
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
            // With no registered cache the path is empty, so this fails like an uncached URL.
            String path = cache != null ? cache.getPath(item.uri) : "";
            file = new File(path);
            if (path.length() == 0 || !file.isFile()) {
                throw new FileNotFoundException("Not downloaded: " + item.uri);
            }
        }
        return new FileInputStream(file);
    }

    /**
     * Copies in to a file named after the last segment of the item's uri, in the public folder for
     * the sound type, and returns its MediaStore URI marked as that kind of sound.
     */
    private Uri store(AudioItem item, InputStream in, int type) throws IOException {
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        if (name.length() == 0) {
            name = "sound";
        }
        String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // With no '.', lastIndexOf is -1 and the whole name is looked up as the extension. An
        // unknown extension falls back to audio/mpeg.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one flag is true for the three known types, matching the folder chosen above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
            // The insert creates the file under RELATIVE_PATH, and the bytes are then written
            // through the returned uri.
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            copy(in, resolver.openOutputStream(uri));
            return uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        String path = new File(dir, name).getAbsolutePath();
        // A file already there with the same name is overwritten.
        copy(in, new FileOutputStream(path));
        // An earlier row for the same path is replaced.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore refused " + path);
        }
        return uri;
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only out is closed here; in belongs to the caller's try-with-resources.
            out.close();
        }
    }
}
