package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under the FILENAME extra to that private file and
 * replies SAVED, or ERROR when no map is registered or the write fails. Started as a foreground
 * service, so it enters the foreground for every request.
 */
public class AudioCacheSaver extends IntentService {

    private static final String PREFIX = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shows the cache notification as the service's foreground notification on API 26 and later,
     * where startForegroundService requires it. The channel is the one AudioCacheService creates.
     * The ids differ from R.id.audio_download_notification, so ending these services leaves the
     * download notification alone.
     */
    static void enterForeground(Service service, int id) {
        // Before API 26 the service runs without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new Notification.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setShowWhen(false)
                    .build();
            service.startForeground(id, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is called on every start, before the request is queued, because
        // startForegroundService allows only a few seconds before startForeground. startForeground
        // rejects id 0.
        enterForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(PREFIX + "extra.FILENAME");
        // This is null when no map is registered under fileName, and the reply is then ERROR.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                // save holds the map's lock only while it writes the items, so the screens can go
                // on changing the map during the file work.
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied so the receiver can match the reply by FILENAME and read
        // MERGE_AND_DELETE.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
