package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. The screens bind to it and start it with the
 * PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; it reports back with local broadcasts in
 * CATEGORY_DEFAULT. While a track is loaded it runs in the foreground with a notification that
 * opens the screen of the playing playlist.
 */
public class AudioService extends Service {

    /**
     * States travel by name in the STATE extra, so renaming one changes what receivers read.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The audio cache file all screens select; its map holds the downloaded copies of URL tracks. */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /** Shared with AudioCacheService: one "audio manager" channel for the app. */
    private static final String CHANNEL_ID = "audio_cache";

    /** The running instance, for the playlist managers' static calls. Written on the main thread. */
    private static volatile AudioService instance;

    /** Offset in ms the next prepared track starts at; used once, then back to 0. */
    public int resumePosition;

    /**
     * Main-looper handler: handOverCheck always runs on the main thread, after the current message
     * finishes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private boolean trackLoaded;
    private boolean streaming;
    /**
     * Never reset by a hand-over. Once turned off, it stays off until setAutoResume sets it again.
     */
    private boolean autoResume = true;
    /**
     * Kept from the last PLAY that carried it, and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** Id of the playlist a PLAY is waiting for, and the track to play once it is loaded. */
    private String pendingPlaylistId;
    private int pendingIndex;

    private final PlayerListener playerListener = new PlayerListener();

    /**
     * Runs after a playlist hand-over, so the caller can still turn auto resume off: a playlist
     * handed over as playing while the player is idle gets its current track restarted.
     */
    private final Runnable handOverCheck = new Runnable() {
        @Override
        public void run() {
            // Checked when the check runs, not when setPlaylist posted it.
            if (autoResume && state == State.Stopped && playlist != null && playlist.playerState == State.Playing) {
                play(playlist.getCurrentIndex());
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        // Required from Android O on for the builder's channel. Creating an existing channel again
        // only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Drops a hand-over check still queued, so it cannot play on a destroyed service.
        handler.removeCallbacks(handOverCheck);
        releasePlayer();
        // A newer instance created meanwhile is not cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is never null because START_NOT_STICKY is returned. A sticky return would
        // allow a restart with a null intent here.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // Without the extra, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                // A PAUSE during Preparing is ignored, and onPrepared then starts the track
                // anyway.
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int before = playlist.getCurrentIndex();
                if (ACTION_NEXT.equals(action)) {
                    playlist.moveToNext(Playlist.Advance.MANUAL);
                } else {
                    playlist.moveToPrevious();
                }
                // With repeat off the cursor stays at either end: previous then restarts the track.
                if (playlist.getCurrentIndex() != before) {
                    play(playlist.getCurrentIndex());
                } else if (ACTION_PREVIOUS.equals(action)) {
                    // With no loaded track, seekTo(0) only resets resumePosition.
                    seekTo(0);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the held playlist, or resumes it when it is the paused track. A PLAY for
     * a playlist the service does not hold that carries a load intent, as the screens'
     * download-and-play requests do, sends that intent and plays the track in onPlaylistLoaded.
     */
    private void handlePlay(Intent intent) {
        // -1 means the playlist's current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A PLAY for the playlist already held never sends the load intent, even when one is
        // attached.
        if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A canceled load intent leaves nothing pending and reports the error.
                pendingPlaylistId = null;
                fail();
            }
        } else if (playlist != null) {
            if (index < 0) {
                // A cursor of -1 (no current track) becomes track 0.
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            // Resume only when the same track sits at that index; otherwise it reloads from the
            // start. Paused is set only right after player.pause(), so player is set here.
            if (state == State.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
                playlist.setCurrentIndex(index);
                player.start();
                setState(State.Playing);
            } else {
                play(index);
            }
        }
    }

    /** Loads item index of the playlist into a new player; onPrepared starts it. */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player and its callbacks are released before the new one is created.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : getString(R.string.track_has_no_title);
        send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(playerListener);
        player.setOnCompletionListener(playerListener);
        player.setOnErrorListener(playerListener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // For example, folder "songs" and uri "a.mp3" open "songs/a.mp3". openFd works
                // only for assets stored uncompressed in the APK; otherwise it throws, and the
                // track fails.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // Closed also when setDataSource throws.
                    fd.close();
                }
            } else {
                String cached = cachedPath(item);
                // True for URL and STREAM items with no cached copy. Assets keep the false set by
                // releasePlayer.
                streaming = cached == null && item.sourceType != AudioItem.SourceType.FILE;
                player.setDataSource(cached != null ? cached : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** The audio cache's downloaded copy of a cacheable item, or null when there is none on disk. */
    private static String cachedPath(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        if (cache != null && item.isCacheable() && cache.isDownloaded(item.uri)) {
            String path = cache.getPath(item.uri);
            // A recorded path whose file is gone falls back to playing from the network.
            if (new File(path).isFile()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Bound screens keep the service alive; otherwise it ends here.
        stopSelf();
    }

    /** Stops and reports that the current track cannot be played; the screens show the message as the title. */
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        // nowPlayingText already names the failing track, because play sets it before loading.
        // Without any track it is the no-track text.
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        trackLoaded = false;
        streaming = false;
    }

    /** Records the state on the playlist too (its rows show it), broadcasts it and updates the notification. */
    private void setState(State newState) {
        state = newState;
        // The playlist's own state is what its rows show.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == State.Stopped) {
            // true removes the notification as well.
            stopForeground(true);
            return;
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setSmallIcon(newState == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        // Playlist ids start with the owning screen's class name ("Audio488818/playlist_...").
        String id = playlist != null && playlist.id != null ? playlist.id : "";
        // An id with no '/' after its first character gives a notification that opens nothing.
        if (id.indexOf('/') > 0) {
            Intent open = new Intent().setClassName(this, PREFIX + id.substring(0, id.indexOf('/')))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, whose intent each
            // update replaces.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // The same id every time, so each state change replaces the notification instead of adding
        // one.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Takes a loaded playlist: the one a PLAY waits for (then plays its track), or a fresh copy of
     * the held one, kept on the playing item.
     */
    private void adopt(Playlist loaded) {
        // The pending request is matched by id alone.
        boolean pending = loaded.id != null && loaded.id.equals(pendingPlaylistId);
        if (!pending && !loaded.isSamePlaylist(playlist)) {
            return;
        }
        // If the playing track is not in the loaded list, the loaded list keeps its own cursor.
        if (currentItem != null && loaded.indexOfUri(currentItem.uri) >= 0) {
            loaded.setCurrentIndex(loaded.indexOfUri(currentItem.uri));
        }
        loaded.playerState = state;
        playlist = loaded;
        if (pending) {
            pendingPlaylistId = null;
            play(pendingIndex);
        }
    }

    /** Called on a playlist manager's worker thread after a fresh load. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, where the player and its state are touched. instance is read
        // when the post runs, so a service destroyed meanwhile is skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null) {
                    service.adopt(loaded);
                }
            }
        });
    }

    /** Called on a playlist manager's worker thread with the expanded playlist that replaces the one of its id. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands a playlist to the player; see setAutoResume. A playlist it leaves no longer shows a playing row. */
    public void setPlaylist(Playlist playlist) {
        // The old playlist stops showing a playing row. Handing over the same object keeps its
        // state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = State.Stopped;
        }
        this.playlist = playlist;
        // Posted, not run, so a setAutoResume(false) right after this call still takes effect.
        handler.post(handOverCheck);
    }

    /** False keeps a playlist hand-over from restarting the track it was playing. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public int getCurrentPosition() {
        // -1 without a prepared track, since the player's position is only read once onPrepared
        // has run.
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return trackLoaded ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean hasTrackLoaded() {
        return trackLoaded;
    }

    /** Playing from the network, not from a local file or the audio cache. */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Seeks the loaded track; without one the offset is kept for the next track that loads. */
    public void seekTo(int ms) {
        if (trackLoaded) {
            player.seekTo(ms);
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", ms));
        } else {
            // Applied by onPrepared. Only values above 0 are used, so 0 clears it.
            resumePosition = ms;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Player callbacks, on the main thread. */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            trackLoaded = true;
            // Used once: cleared so the next track starts at 0.
            if (resumePosition > 0) {
                mp.seekTo(resumePosition);
                resumePosition = 0;
            }
            mp.start();
            setState(State.Playing);
        }

        /** ONE_TRACK keeps the cursor (replay), ALL_TRACKS wraps, OFF stays at the end (stop). */
        @Override
        public void onCompletion(MediaPlayer mp) {
            int before = playlist != null ? playlist.getCurrentIndex() : -1;
            if (playlist != null) {
                playlist.moveToNext(Playlist.Advance.AUTOMATIC);
            }
            if (playlist == null || (playlist.getCurrentIndex() == before && playlist.repeatMode == Playlist.RepeatMode.OFF)) {
                stop();
            } else {
                play(playlist.getCurrentIndex());
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            // Returning true marks the error handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }
    }
}
