package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra from the app's private files, registers the
 * map with AudioCacheService under that name and replies LOADED, FILE_NOT_FOUND or ERROR. The
 * reply carries the request's extras, so FILENAME and MERGE_AND_DELETE come back as sent.
 * Requests run one at a time, so replies come back in request order.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            // The map is registered only after a complete read, so a failed load leaves the
            // registry unchanged.
            AudioCacheService.registerCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The outcome is part of the action, so receivers filter on it, for example
        // ...AudioCacheLoader.broadcast.LOADED.
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so the receiver can match the reply to its request by
        // FILENAME.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
