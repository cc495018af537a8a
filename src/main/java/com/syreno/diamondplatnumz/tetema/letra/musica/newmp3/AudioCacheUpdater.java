package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: item KEY of file
 * AUDIO_CACHE_FILENAME gets path PATH, the downloaded flag and status DOWNLOADED, and the file is
 * saved. A map registered under that name is updated in place, so a later save of it keeps the
 * change; otherwise the file is read, or started empty when missing. The reply (SAVED or ERROR)
 * carries all request extras, AUTOPLAY and AUTOPLAY_INTENT included.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued for onHandleIntent on the worker
        // thread.
        AudioCacheSaver.enterForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the item goes into a new empty map, and save
                    // writes the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, fileName);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }
        // For example, a success broadcasts PREFIX + "AudioCacheUpdater.broadcast.SAVED".
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT, or this reply will not match it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
