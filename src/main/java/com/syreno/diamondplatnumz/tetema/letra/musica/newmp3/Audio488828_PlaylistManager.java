/*
 * Runs playlist work on a background queue: loading a playlist file, expanding the loaded playlist
 * with track data taken from string-array resources, and saving it back to a file. Each request is
 * an Intent whose action selects the step; results go out as local broadcasts carrying a filename,
 * playlist id or status name. The current playlist is kept in a static field that a load fills and
 * an expansion replaces, so expand and save only work after a successful load. Every status change
 * is also written to private SharedPreferences, which lets the static is…() helpers report
 * progress without a service instance. A cancel request is handled as soon as it arrives, ahead of
 * the queued work, by flagging and stopping the running loader or expander.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio488828_PlaylistManager extends IntentService {
    public static final String BROADCAST_ERROR = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Keys for the extras read from request intents and written to result broadcasts; the *_RES_ID
     * extras hold string-array resource ids for expansion.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Request actions are private, so callers build intents through helpers such as
     * createLoadIntent rather than naming the actions directly.
     */
    private static final String ACTION_CANCEL = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.action.SAVE";
    /**
     * Static so the playlist outlives each service instance; later EXPAND and SAVE requests and
     * outside callers of getLoadedPlaylist/setLoadedPlaylist all share it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set only by a CANCEL request and never cleared, so once it is set every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The worker thread writes these, and onStartCommand and onDestroy read them on the main
     * thread; volatile makes the latest loader or expander visible there for cancelling.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Mirrors the last value stored by setStatus; broadcasts report this in-memory copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio488828_PlaylistManager() {
        super("Audio488828_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is accepted
     * regardless of its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio488828_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading was cancelled or failed, the file is
     * missing or unreadable, or the file is too old. A cancelled or failed loader leaves the
     * status unchanged (still LOADING from the caller).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus failureStatus;
            try {
                // The clock is read before loading, so the age is measured from the start of the
                // request.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give
                    // age 90000000, which exceeds the limit, so the result is STALE and null. A
                    // timestamp later than now gives a negative age and is treated as stale too.
                    long ageMillis = currentTimeMillis - loader.timestamp;
                    // A non-positive max age disables the staleness check.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the new playlist before onHandleIntent publishes
                    // it in loadedPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(failureStatus);
        }

        return playlist;
    }

    /**
     * Reads the status last stored by setStatus; with no stored value the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * The common prefix of every action and broadcast string above, so receivers can match on it.
     */
    public static String getActionPrefix() {
        return "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Sends BROADCAST_PLAYLIST_SAVED on success. A null playlist, a null or empty filename, or an
     * IOException from the save all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist aPlaylist, String filename) {
        if (aPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is built around the given playlist and stored in the field, so onDestroy
            // sees it while the save runs.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The key is written with commit(), which returns only after the write completes, so
     * readStatus calls made right after a change see the new value.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", aStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * The broadcast carries the current status name, so receivers learn which step failed and how;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers let other components poll progress through the stored status without binding
     * to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any request is handled, because every result
        // path sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending save is left to finish; only a load in progress is marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcastIntent;
            String filename;
            long maxAgeMillis;
            Playlist playlist;
            Playlist expandedPlaylist;
            String playlistId;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            boolean saveAfterExpanding;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent carry 0, which disables the age check; an intent
                // without this extra accepts a saved copy up to 86400000 ms old.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation counts if it came from the flag, the loader or a leftover
                    // expander; a playlist loaded just before a cancel is discarded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published as the shared playlist only after all cancel checks
                                // have passed.
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            return;
                        }

                        // A null result without cancellation reports the reason through the
                        // status, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the
                        // loader failed silently.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null or empty filename never reaches the loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Expansion needs a playlist loaded earlier; without one the request ends as
            // ERROR_EXPANDING with no filename or id.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = loadedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent, and that 0 is
                    // passed unchanged to getStringArray below.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes the empty-string test, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new expander is stored in the field before expansion starts, so
                            // a CANCEL arriving meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Header fields are copied from the loaded playlist so the
                                // expanded one keeps them; the tracks come from the four parallel
                                // resource arrays.
                                expander.title = playlist.title;
                                expander.creator = playlist.creator;
                                expander.comment = playlist.comment;
                                expander.location = playlist.location;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // A cancel during expansion wins over a result, even a completed one, so
                    // nothing is published and the shared playlist stays as it was.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded form.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving here happens only after EXPANDED has been stored and broadcast,
                        // so receivers see the expansion result before the save result.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    return;
                }

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // savePlaylist sets SAVING again itself; setting it here first covers the moment
            // before its argument checks.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            // Cancel intents still reach this queue after onStartCommand has acted on them, and
            // nothing further is needed here.
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled on the main thread as the intent arrives, not in queue order, so it can stop
            // work that onHandleIntent is running now.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also leads to onDestroy, which repeats the cancellation for
                // a loader or expander that is still running.
                stopSelf();
            }
        }

        // Every intent, cancel included, is still passed on so it is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
