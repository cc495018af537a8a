package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

/**
 * One entry of an AudioCacheMap: the cached file, its status, whether it is kept ("pinned", the
 * map's downloaded flag) and the saved playback position. The map hands out copies, so a
 * CacheItem read by a caller never changes under it.
 */
public class CacheItem {

    /**
     * Download states set by AudioCacheService and playback states set by the screens. The name
     * of a status is what STATUS_CHANGE broadcasts carry.
     */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Absolute path of the cached file, or "" when none was assigned.
     */
    public String fileName = "";
    public Status status = Status.NONE;
    public boolean pinned;
    /**
     * Playback position stored by AudioCacheMap.setProgress.
     */
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Field-by-field copy. Every field is a String, enum, boolean or int, so the copy shares no
     * mutable state with the original.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.status = status;
        item.pinned = pinned;
        item.progress = progress;
        return item;
    }
}
