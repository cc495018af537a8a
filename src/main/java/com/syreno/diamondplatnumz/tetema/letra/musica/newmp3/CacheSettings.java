package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.content.Context;

import java.io.File;

/**
 * Static cache settings shared by the screens, AudioCacheService and AudioCacheMap. The download
 * directory needs a Context, so it stays unset until init runs; until then the cache counts as
 * unavailable.
 */
public final class CacheSettings {

    private static volatile File directory;
    /**
     * Keep ("pin") downloaded files. When false, the screens' sync pass drops the pins.
     */
    static volatile boolean cacheEnabled = true;
    /**
     * Let the screens' sync pass download QUEUED items.
     */
    static volatile boolean autoDownloadEnabled = true;

    private CacheSettings() {
    }

    /**
     * Sets the download directory to "audio_cache" in the app's private files dir.
     */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache");
    }

    /**
     * The download directory, or "" before init.
     */
    static String getDirectory() {
        // Read the volatile field once, so the null check and the use see the same value even if
        // init runs in between.
        File dir = directory;
        return (dir != null) ? dir.getPath() : "";
    }

    /**
     * True when the directory is set and exists, or can be made, and is writable.
     */
    public static boolean isCacheAvailable() {
        File dir = directory;
        // mkdirs runs only when the directory is missing, so the first check after init may create
        // it. A failed mkdirs or an unwritable directory reports the cache as unavailable.
        return (dir != null) && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
