/*
 * Keeps the item map of one named cache file (the active cache) in memory and coordinates the
 * helper services that load, save, download into and update such files. Requests arrive through
 * binder calls and start intents. The work is handed to AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater, whose local broadcasts come back to four inner receivers
 * that update the map and rebroadcast the outcome as AudioCache events. Maps for other file names
 * stay in a static registry shared by all instances, so switching files can reuse or save them.
 * Status changes mark the map unsaved and a completed save clears that mark, while a counter of
 * running downloads holds the service in the foreground with a progress notification until the
 * last one ends.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusListener {

    /**
     * Static registry from cache file name to its map, created lazily by registerCache and shared
     * across service instances; a ConcurrentHashMap rejects null keys and values, so registerCache
     * turns a null map into a removal and ignores empty names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The active map that status setters, download handling and lookups act on. It is replaced
     * when another file is selected or a merge load finishes, and set to null in onDestroy, after
     * which the public getters fall back to empty results.
     */
    AudioCacheMap cache;
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the file the active map belongs to; empty until the first selectFile. Download
     * requests carry it so their replies can be matched to the cache that was active when they
     * were made.
     */
    private String currentFileName = "";
    /**
     * Name the running load was started for; startLoader skips a second request for the same name
     * until a loader reply resets it to empty.
     */
    private String loaderFileName;
    /**
     * Name of the save in progress; startSaver skips a repeat for the same name and each saver
     * reply resets it to empty, so one save per name runs at a time.
     */
    private String saverFileName;
    /** When the running save started; its SAVED reply stamps this as the save time. */
    private long saverStartTime;
    /**
     * A file queued to load after the running save ends; the saver replies start it and clear it,
     * and startLoader clears it when that name is loaded directly.
     */
    private String nextFileName = "";
    /**
     * Time of the last status change or completed load or merge; isChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * URIs with a download in flight, so repeat requests return early and only replies for tracked
     * URIs count down activeDownloads; set back to null when it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of download requests still holding the foreground notification; raised in
     * startDownload and lowered by finishDownload, which clamps it at zero.
     */
    private int activeDownloads;
    private CacheStatusListener.Listener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Turns the map's delete results into a DELETED broadcast, or an ERROR broadcast whose message
     * names the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleteResult(String id, String path, boolean success) {
            if (success) {
                sendDeleted(id, path);
            } else {
                sendErrorMessage(id, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Attached to whichever map is active. Each status change stamps lastChangeTime, which makes
     * isChanged true until a later save, then rebroadcasts the change with the status name and
     * key, and forwards it to listener when one is set.
     */
    private CacheStatusListener.Listener statusListener = new CacheStatusListener.Listener() {
        @Override
        public final void onStatusChanged(String id, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.STATUS", status.name());
            intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILE", id);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(id, status);
            }
        }
    };

    /**
     * Field initializers run before the constructor body, so cacheListener is already set here;
     * the status listener is attached later, in onCreate or selectCache.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(cacheListener);
    }

    /**
     * Registers map under path, or removes the entry when map is null; a null or empty path is
     * ignored and the registry is created on first use.
     */
    public static void registerCache(String path, AudioCacheMap map) {
        if ((path != null) && (path.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(path, map);
                } else {
                    cacheMaps.remove(path);
                }
            }
        }
    }

    /**
     * Returns null when path is null or empty, when nothing has been registered yet, or when the
     * name has no entry.
     */
    public static AudioCacheMap getCache(String path) {
        AudioCacheMap audioCacheItems = null;
        if ((path != null) && (path.length() > 0) && (cacheMaps != null)) {
            audioCacheItems = cacheMaps.get(path);
        }
        return audioCacheItems;
    }

    /**
     * Saves the active map under currentFileName only when a status change, load or merge happened
     * after the last completed save.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Flags fileName in private preferences as merged away or not found, so loadCache will not
     * request it again; null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load fileName for merging into the active map. It is skipped for
     * the current file and for names flagged by markNotFound. Unlike startLoader it does not set
     * loaderFileName, and its replies go to the merge branches of AudioCacheLoaderReceiver. A null
     * fileName throws NullPointerException.
     */
    public final void loadCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME", fileName);
                    intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Switches the active cache. Example: with no current file, selectFile("a") passes start=true,
     * so the items gathered so far move into the map for "a". A later selectFile("b") registers
     * the "a" map, starts its save, then selects "b" with start=false, so nothing carries over.
     * Selecting the current name does nothing.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    selectCache(fileName, true);
                    return;
                }
                // Registering first keeps the old map reachable by name, so selecting it again
                // later picks it up through getCache instead of loading a fresh one.
                registerCache(currentFileName, cache);
                saveCache(currentFileName);
            }
            selectCache(fileName, false);
        }
    }

    /**
     * Makes the map registered for fileName active, or creates, registers and starts loading a
     * fresh one when none exists. With start set, the previous active map's items are merged into
     * the selected one. Both branches attach this service's listeners, since registry maps may
     * have had them cleared by an earlier onDestroy.
     */
    private void selectCache(String fileName, boolean start) {
        AudioCacheMap currentCache = getCache(fileName);
        if (currentCache == null) {
            AudioCacheMap startCache = cache;
            cache = new AudioCacheMap(cacheListener);
            // On the first selection the new map takes the items collected so far.
            if ((start) && (startCache != null)) {
                cache.merge(startCache);
            }
            cache.statusListener = statusListener;
            registerCache(fileName, cache);
            startLoader(fileName);
        } else {
            currentCache.deleteListener = cacheListener;
            currentCache.statusListener = statusListener;
            // The identity check stops a map from being merged into itself.
            if ((start) && (cache != null) && (currentCache != cache)) {
                currentCache.merge(cache);
            }
            cache = currentCache;
        }
        currentFileName = fileName;
    }

    /**
     * Progress, status and pin setters all go to the active map and are dropped when there is
     * none.
     */
    public final void setProgress(String key, int percent) {
        if (cache != null) {
            cache.setProgress(key, percent);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Pinning is stored as the map's downloaded flag, the same flag that isTracked reads and
     * deleteCachedFile clears.
     */
    public final void setPinned(String key, boolean pinned) {
        if (cache != null) {
            cache.setDownloaded(key, pinned);
        }
    }

    /**
     * Each bind gets a new ServiceBinder built around this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialised first because startDownload and deleteCachedFile check cache availability
        // through CacheSettings.
        CacheSettings.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. The id must match the one
        // getNotificationBuilder uses; the channel is low importance, shows no badge, lights or
        // vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // After onDestroy the field is null. The shared EMPTY map is replaced too, so status
        // changes are not stored in that shared instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered once per creation; the null checks pair with onDestroy,
        // which unregisters and nulls them.
        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                saverFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                loaderFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saverFileName was reset just above, so this final save is not skipped as a duplicate of
        // a save still running.
        saveIfChanged();
        // Detaching the listeners keeps a map that outlives the service in the registry from
        // calling back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Maps of earlier files stay registered, so they lose this service's listeners too.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Compares times rather than keeping a flag. Example: a change at 1000 against lastSaveTime 0
     * counts as changed; a save started at 1500 ends with lastSaveTime 1500, and a change at 1600
     * made while it ran keeps this true.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches start intents by action; each intent is expected to carry an action.
     * START_NOT_STICKY tells the system not to recreate the service after killing it unless start
     * intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME");
            // An empty or missing name falls back to the current file; if both are empty,
            // startSaver drops the request.
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when isChanged reports unsaved changes.
            boolean onlyIfChanged = intent.getBooleanExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()){
                saveCache(fileName);
            }
        } else if (action.equals("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME");
            if (((fileName == null) || (fileName.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                fileName = currentFileName;
            }
            // A plain reload rather than a merge; its LOADED reply is applied only while the name
            // is still current.
            startLoader(fileName);
        } else if (action.equals("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY", false);
            // Passed on to FileDownloader and sent later, when the file arrives with AUTOPLAY set.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Registers cacheMap under fileName, where getCache finds it, records the save in progress and
     * its start time, and starts AudioCacheSaver. A request for the name already being saved is
     * dropped until the saver's reply clears saverFileName.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null)) {
            if (!fileName.equals(saverFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cacheMap);
                intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME", fileName);
                saverFileName = fileName;
                saverStartTime = System.currentTimeMillis();
                // On Android O and later this calls startForegroundService, which obliges the
                // started service to call startForeground soon after.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Starts AudioCacheLoader unless this name is already loading; a matching name queued in
     * nextFileName is cleared since it is now loading.
     */
    final void startLoader(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loaderFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME", fileName);
                loaderFileName = fileName;
                startService(intent);
                if (fileName.equals(nextFileName)) {
                    nextFileName = "";
                }
            }
        }
    }

    /**
     * Built once and reused, so each progress update changes the one notification; the channel id
     * is the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set is created lazily and dropped again by removePending when it empties.
     */
    private void markPending(String id) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(id);
    }

    final boolean isPending(String id) {
        return (pendingDownloads != null) && (id != null) && (pendingDownloads.contains(id));
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the request is already in flight, already cached, or queued. It returns
     * false only when the cache, the URI or cache storage is unavailable. Each call that gets past
     * the pending check enters the foreground and adds one to activeDownloads; one that starts no
     * download counts it down again at once.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }
        // Clearing the text stops the notification from showing the file name left by an earlier
        // download's progress.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Example: new requests for two URIs raise the count to 2. The first completion lowers it
        // to 1 and the notification stays; the second reaches 0, which saves if changed and leaves
        // the foreground.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // overwrite only skips this check. Without it, a tracked URI whose file still exists
            // is answered from the cache; if that file has gone, the request falls through and
            // downloads again.
            if (!overwrite) {
                if (cache.isDownloaded(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    if (new File(toPath).exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI", fromUri);
                        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                        // No download was started, so the count raised above is given back at
                        // once.
                        finishDownload();
                        return true;
                    }
                }
            }

            // With QUEUED set, cancelDownload will forward a cancel even before the downloader
            // reports DOWNLOADING. The directory is created and a fresh path is stored in the map,
            // then read back for TO_PATH.
            if (CacheSettings.isCacheAvailable()) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                new File(cache.getDirectory()).mkdirs();
                String filePath = cache.createPath(fromUri);
                cache.setPath(fromUri, filePath);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TO_PATH", cache.getPath(fromUri));
                // The downloader gets an audio Accept header, and text/html is listed as an
                // unacceptable response type.
                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY", autoPlay);
                // The current file name travels with the request and returns in every reply, where
                // FileDownloaderReceiver compares it with currentFileName.
                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                serviceIntent.putStringArrayListExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(serviceIntent);
                // Marked after the start request; the count stays raised until a downloader or
                // updater reply for this URI calls finishDownload.
                markPending(fromUri);
                return true;
            }
        }
        // Reached when the cache, the URI or cache storage is unavailable.
        finishDownload();
        return false;
    }

    /**
     * Only a queued or downloading item can be cancelled, and other states are ignored. The
     * request goes to FileDownloader, whose CANCELLED reply later sets the status and gives back
     * the count.
     */
    public final void cancelDownload(String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            CacheItem.Status status = cache.getStatus(fromUri);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent serviceIntent = new Intent("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI", fromUri);
                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TIMESTAMP", System.currentTimeMillis());
                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(serviceIntent);
            }
        }
    }

    /**
     * Returns true whenever storage is available and the URI is tracked as downloaded, even when
     * the path is empty. True does not mean the file is gone: the outcome arrives through the
     * callback as a DELETED or ERROR broadcast. A file already missing only clears the flag and
     * status, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (CacheSettings.isCacheAvailable()) {
                if (cache.isDownloaded(fromUri)) {
                    final String path = cache.getPath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        if (new File(path).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onComplete(boolean success) {
                                    if (success) {
                                        cache.setDownloaded(fromUri, false);
                                        cache.setStatus(fromUri, CacheItem.Status.READY);
                                        sendDeleted(fromUri, path);
                                    } else {
                                        sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            cache.setDownloaded(fromUri, false);
                            cache.setStatus(fromUri, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    final void sendDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Removing an absent URI has no effect; the set is released when it empties, so isPending
     * needs only a null check.
     */
    final void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Clamping at zero stops extra replies from pushing the count below zero. When the last
     * download ends, a pending change is saved and the foreground notification is removed.
     */
    final void finishDownload() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI", fromUri);
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Without an active map an empty item is returned instead of null.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
    }

    /**
     * isCached means the map holds an entry for the URI; isTracked below means that entry is
     * flagged downloaded.
     */
    public final boolean isCached(String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    public final boolean isTracked(String fromUri) {
        return cache != null && cache.isDownloaded(fromUri);
    }

    /**
     * Empty when there is no active map.
     */
    public final String getFilePath(String fromUri) {
        return (cache != null) ? cache.getPath(fromUri) : "";
    }

    /**
     * Maps a cached file's name (CacheItem.fileName) to its path in the cache directory. An
     * absolute name is returned as it is; "" for no name or no active cache.
     */
    public final String getCachePath(String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        // Example: "a.mp3" with cache directory "/x/cache" gives "/x/cache/a.mp3".
        if (new File(fileName).isAbsolute()) {
            return fileName;
        }
        return (cache != null) ? new File(cache.getDirectory(), fileName).getPath() : "";
    }

    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE and no ERROR_MESSAGE; used for loader and saver failures
     * and for download errors without a message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Applies FileDownloader replies to the active map. A reply counts when its
     * AUDIO_CACHE_FILENAME is the current file or the active map already holds the URI. Otherwise
     * it is ignored, except DOWNLOADED, which is also forwarded to AudioCacheUpdater so the file
     * it belongs to records the download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUDIO_CACHE_FILENAME");
            // A reply without a file name never counts as current.
            boolean isCurrentFile = ((audioCacheFilename != null) && (audioCacheFilename.equals(currentFileName)));

            if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marking the URI pending makes repeat startDownload calls for it return
                        // early.
                        markPending(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TO_PATH");
                        // Sets the downloaded flag, which isTracked and the already-cached check
                        // in startDownload read.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // pending is read before removePending, which would make isPending false;
                        // a current-file reply always gives back the count.
                        boolean pending = (isCurrentFile || isPending(fromUri));
                        removePending(fromUri);
                        sendDownloaded(fromUri, toPath);
                        if (pending) {
                            finishDownload();
                        }
                    }

                    // downloads for another cache file are recorded by the updater service
                    if (!isCurrentFile) {
                        // Example: a download requested while file a was current finishes after b
                        // is selected, and b's map lacks the URI. The block above is skipped, the
                        // updater records it in a with autoplay intact, and its SAVED reply sends
                        // DOWNLOADED and gives back the count. If b's map does hold the URI, the
                        // block above already removed it from pending, so the updater reply does
                        // not count it down twice.
                        String toPath = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TO_PATH");
                        if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (toPath != null) && (!toPath.isEmpty())) {
                            Intent serviceIntent = new Intent("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            // A URI the active cache holds has started its playback above already.
                            if (cache.contains(fromUri)) {
                                serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY", false);
                            }
                            serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TO_PATH");
                        String file;
                        if (path != null) {
                            // Shows only the last path segment, split on '/' or else on '\'.
                            // Example: "/d/music/song.mp3" gives "song.mp3"; a path with no
                            // separator is shown whole, and a missing path as empty text.
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                file = path.substring(index + 1);
                            } else {
                                file = path;
                            }
                        } else {
                            file = "";
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(file)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same notification id that startForeground posted, so the
                        // foreground notification itself is updated.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // The item is marked cancelled even when it is not pending; only a pending
                        // URI or a current-file reply gives back the count.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean pending = (isCurrentFile || isPending(fromUri));
                        if (pending) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // A downloader message is passed on with the URI; without one, sendError
                        // reports a generic error with no URI.
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            sendError();
                        }
                        boolean pending = (isCurrentFile || isPending(fromUri));
                        if (pending) {
                            removePending(fromUri);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Replies flagged MERGE_AND_DELETE come from loadCache and
     * fold a second cache file into the active map. The rest come from startLoader and apply only
     * to the file being loaded or still current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME");

                if ((fileName != null) && (fileName.length() > 0)) {
                    boolean isMerge = intent.getBooleanExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.MERGE_AND_DELETE", false);
                    if (isMerge) {
                        // merge the current items into the loaded cache, then drop the loaded file
                        boolean merged = false;
                        // Nothing happens when the registry holds no map for fileName or the name
                        // is the current file.
                        if ((fileName.length() > 0) && (!fileName.equals(currentFileName))) {
                            AudioCacheMap loadedCache = getCache(fileName);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = cacheListener;
                                loadedCache.statusListener = statusListener;
                                // The loaded map becomes active with the current items merged into
                                // it and is registered under the current name. The source file is
                                // then deleted, flagged by markNotFound and dropped from the
                                // registry, so it is not merged again.
                                if ((loadedCache != cache) && (cache != null)) {
                                    loadedCache.merge(cache);
                                }

                                cache = loadedCache;
                                registerCache(currentFileName, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete result is ignored.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                boolean hasFile = file.exists();
                                if (hasFile) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                        }

                    } else {
                        // A reply for a file that is no longer current is ignored.
                        if (fileName.equals(currentFileName)) {
                            // The registered map for the file becomes active and, with start=true,
                            // takes in the items collected since it was selected.
                            selectCache(fileName, true);

                            if (fileName.equals(nextFileName)) {
                                nextFileName = "";
                            }

                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                            // Cleared so the same file can be loaded again.
                            loaderFileName = "";
                        }
                    }
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loaderFileName))) {
                    sendCancelled(fileName);
                    loaderFileName = "";
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME");
                boolean isMerge = intent.getBooleanExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing source file is flagged so loadCache stops asking for it;
                // nothing is broadcast.
                if (isMerge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if ((fileName != null) && (fileName.equals(loaderFileName))) {
                        sendError();
                        loaderFileName = "";
                    }
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME");
                boolean isMerge = intent.getBooleanExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.MERGE_AND_DELETE", false);
                // Merge failures are ignored; only a load started by startLoader reports an error.
                if (!isMerge) {
                    if ((fileName != null) && (fileName.equals(loaderFileName))) {
                        sendError();
                        loaderFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another cache file. On SAVED it
     * sends the autoplay intent if AUTOPLAY is still set and broadcasts DOWNLOADED. On every
     * outcome a pending URI is removed and its count given back.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.KEY");

                if ((fromUri != null) && (fromUri.length() > 0)) {
                    String toPath = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // A URI already released by FileDownloaderReceiver is no longer pending, so
                    // the count is not lowered twice; DOWNLOADED is broadcast either way.
                    boolean pending = isPending(fromUri);
                    if (pending) {
                        removePending(fromUri);
                        sendDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        sendDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean pending = isPending(fromUri);
                    if (pending) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean pending = isPending(fromUri);
                    if (pending) {
                        removePending(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the save in progress and ignores replies for other
     * names. Each outcome clears saverFileName and then starts any load queued in nextFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(saverFileName))) {
                    // Stamping the time the save started clears isChanged, except for changes made
                    // while it ran.
                    lastSaveTime = saverStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    saverFileName = "";
                    // A load queued behind the save starts only now.
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME");
                // Cancelled and failed saves leave lastSaveTime unchanged, so isChanged stays true
                // and a later saveIfChanged tries again.
                if ((fileName != null) && (fileName.equals(saverFileName))) {
                    sendCancelled(fileName);
                    saverFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }

            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(saverFileName))) {
                    sendError();
                    saverFileName = "";
                    if ((nextFileName != null) && (nextFileName.length() > 0)) {
                        startLoader(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }
}
