/*
 * Drives an audio playlist screen. It builds the playlist in one of two ways: directly from
 * resource arrays, or through Audio488828_PlaylistManager, which loads, expands and saves it in
 * the background and answers by local broadcast. The playlist is shown in a RecyclerView, and the
 * transport controls are forwarded to a bound AudioService, whose broadcasts and queries flow back
 * into the seek bar, time labels, play/pause buttons and title. A second bound AudioCacheService
 * tracks downloads, and CacheSyncTask reconciles its records with files on disk and with the
 * playing item. Services are bound and receivers registered in onStart and released in onStop;
 * repeat and shuffle modes persist in a named preferences file. The long-press menu offers track
 * info, setting a track as ringtone, notification or alarm sound, sharing, and per-track download
 * and playback actions.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the transport buttons and the adapter's row-click
 * and context-menu listener; refreshPlaylistView passes this instance to AudioListAdapter in all
 * three roles.
 */
public class Audio488828 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.PlaylistItemListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Handles the playlist manager's replies. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's static loaded playlist, stamp it with the stored repeat and shuffle modes, sync it
     * with the service and refresh the list. Only LOADED writes the file back and refreshes the
     * transport area, and only EXPANDED, or an expanding error, hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Only hand the new playlist to the service if it has none or is already playing this one
                boolean updateServicePlaylist = true;
                // The test reads the playlist field before it is replaced below, so it compares
                // the service's playlist with the one this screen showed until now. With no
                // service bound the flag is false, which also keeps the setPlaylist call further
                // down from running on a null service.
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateServicePlaylist = false;
                }

                // Get the current playlist and apply the repeat/shuffle settings to it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager keeps its result in a static slot rather than in the broadcast; a
                // null there means nothing usable arrived, and the screen is left unchanged.
                Playlist currentPlaylist = Audio488828_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Must run after the playlist field is reassigned. syncServicePlaylist
                    // compares the service's playlist with that field, carries the service's
                    // current track over, and then hands the new object to the service.
                    syncServicePlaylist(playlist);

                    // Refresh UI elements with the new data
                    refreshPlaylistView();
                    updateModeIcons();

                    // Writes the just-loaded playlist back through the manager's SAVE action; the
                    // manager answers with PLAYLIST_SAVED, which this receiver accepts without
                    // further work.
                    savePlaylistFile();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    onPlaybackUpdate();
                    updateFromService();
                    onSeekBarUnavailable();
                    // After a reload, no STATE_CHANGED broadcast arrives to start the blinking
                    // time label, so it is started here when this playlist is the paused one.
                    if ((audioService != null)
                            && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.State.Paused)) {
                        startTimeBlink();
                    }
                    syncCacheStatus();
                    // Restarts the background reconciliation against the new item list, cancelling
                    // a sync that is still walking the old one.
                    startCacheSync();
                }
            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // There is no current playlist, so expand it now
                expandPlaylist();
            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same steps as PLAYLIST_LOADED, except that the file is not saved and the
                // transport controls are not refreshed; expandPlaylist already asked the manager
                // to save after expanding.
                boolean updateServicePlaylist = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateServicePlaylist = false;
                }

                // Get the current playlist and apply the repeat/shuffle settings to it
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Audio488828_PlaylistManager.getLoadedPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    syncCacheStatus();
                    startCacheSync();
                }
                // Runs even when no playlist came back, so the spinner started by expandPlaylist
                // stops either way.
                hideRefreshSpinner();
            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing we need to do here...
            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status travels as an enum name and is parsed with PlaylistStatus.valueOf, so
                // it must match a constant exactly. Only an expanding failure needs UI work here:
                // it stops the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives AudioService playback broadcasts through the local broadcast manager and mirrors
     * them into the transport controls. Every event is dropped while the service plays some other
     * playlist, so another screen's playback does not overwrite this one's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Don't do UI updates from broadcasts if it's not our playlist
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.STATE");
                intent.getIntExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYER_TYPE", 0);

                // The STATE extra is an AudioService.State name; valueOf maps it back to the
                // constant.
                switch (AudioService.State.valueOf(state)) {

                    // While a track prepares, the pause button is shown and the time restarts at
                    // 0:00, so the controls react before the first position update arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopTimeBlink();
                        // Don't erase the status text while it shows that there is no track
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                        }
                        break;

                    case Playing:
                        onPlaybackUpdate();
                        updateFromService();
                        updatePlayPauseVisibility(true);
                        stopTimeBlink();
                        break;

                    // Pausing keeps the position on screen but makes the current-time label blink
                    // until playback resumes or stops.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTimeBlink();
                        break;

                    default:
                        break;

                }

                // Rows draw their own play state, so every state change redraws the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's max, which
                    // updateFromService takes from the service's duration; TimeFormatter turns it
                    // into the label text.
                    int position = intent.getIntExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    onSeekBarUnavailable();
                }
            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                onNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string. When the service is
                // stopped, any other text is blanked unless the title currently reads the no-track
                // string, which matches what the Stopped state does.
                if ((nowPlayingText == null) || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getState() == AudioService.State.Stopped)) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.ERROR".equals(action)) {
                // The error replaces the track title and is also stored in statusText through
                // setTrackTitleText, so it survives recreation through onSaveInstanceState.
                String error = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitleText(error);
                }
            }
        }
    }

    /**
     * Calls syncCacheStatus for any broadcast it receives, whatever the action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            syncCacheStatus();
        }
    }

    /**
     * Reconciles cache records with files on disk and with the playing item, off the UI thread.
     * The activity field must be set before execute, because doInBackground reads and writes
     * through it. onPostExecute redraws the list only when a record changed and the task was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; doInBackground dereferences it at once.
         */
        Audio488828 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // Each path of doInBackground returns a Boolean, so this cast holds.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task falls through to return false.
            if (activity.playlist == null || activity.cacheService == null) {

            } else {

                // With caching disabled, the cachedFileExists results below count as false for
                // every item. Pinned items are then unpinned, and finished downloads are reset to
                // NONE.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // The current item counts only when the service is playing this playlist.
                    // Otherwise AudioItem.empty() matches no item.
                    boolean playingSelectedPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingSelectedPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    boolean changed = false;

                    int count = activity.playlist.size();
                    // count is read once. The loop checks isCancelled on every pass, so
                    // startCacheSync or onStop can stop a long walk part way.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // Pinned means a usable local copy, and the pin is kept only while
                                // the file exists and caching is on. Example: a pinned item whose
                                // file was deleted is unpinned, and changed becomes true.
                                if (cacheItem.pinned) {
                                    boolean cachedFileExists = useCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (! cachedFileExists) {
                                        activity.cacheService.setPinned(fromUri, false); // unpin unusable files
                                        changed = true;
                                    }
                                } else {
                                    // A finished but unpinned download is promoted to pinned when
                                    // its file is present, or reset to NONE when it is not; either
                                    // way the row has changed.
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean cachedFileExists = useCache && activity.cachedFileExists(cacheItem.fileName);
                                        if (cachedFileExists) {
                                            activity.cacheService.setPinned(fromUri, true); // pin completed downloads
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // The status read here comes from the record fetched at the top of
                                // this pass.
                                CacheItem.Status status = cacheItem.status;
                                // Queued items start downloading only when auto-download is on,
                                // and only when they are cacheable and not live streams.
                                if (autoDownload && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isCacheable()) {
                                        if (! item.sourceType.isLiveStream()) {
                                            activity.cacheService.download(item.uri);
                                        }
                                    }
                                } else if ((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current item in this playlist is turned into
                                    // STOPPED.
                                    if (! playingSelectedPlaylist || ! isCurrentItem) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // Runs for the service's current item whether or not it has a cache
                            // record. A playing service marks it STREAMING or PLAYING according to
                            // isStreaming, a paused service marks it PAUSED, and a stopped service
                            // changes nothing.
                            if (playingSelectedPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    return new Boolean(changed);

                } else { // no audio service, so there is no playing item to compare with

                    // Same pin reconciliation as above, without any playing-item logic: no row is
                    // marked PLAYING, PAUSED or STOPPED, and nothing is queued for download.
                    boolean changed = false;

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isCached(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean cachedFileExists = useCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (cachedFileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(fromUri, false);
                                    changed = true;
                                } else {
                                    if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                        boolean cachedFileExists = useCache && activity.cachedFileExists(cacheItem.fileName);
                                        if (cachedFileExists) {
                                            activity.cacheService.setPinned(fromUri, true);
                                        } else {
                                            activity.cacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    return new Boolean(changed);
                }
            }

            // Reached only when the playlist or the cache service is missing.
            return new Boolean(false);
        }

    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    } // e.g. "audio_event"

    /**
     * Filled from StationNames.getDefaultIndex in onCreate; the station name is the fallback share
     * text.
     */
    private int stationIndex = -1; // default to indicate not set

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The pending sound-setting request, kept across the permission dialogs and the write-settings
     * screen: a REQUEST_SET_* code and a playlist index. -1 in either field means nothing is
     * pending, and the result and cancel paths set both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Used both as runtime-permission request codes and as the tag that saveItemWithPermission
     * switches on, so onRequestPermissionsResult can tell which sound type a grant was for.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; its result arrives in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Sound type passed to SetRingtoneService as its RINGTONE_TYPE extra; getSoundTypeName accepts
     * only these three values.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Bundle key under which lastUrl is kept across recreation.
     */
    private static final String LAST_FAILED_URL = "LastBad7Html";

    /**
     * The track whose info is being looked up while the progress dialog is open. onPrepareDialog
     * reads it to start the lookup, and it is saved in the instance state so the lookup can start
     * again after recreation.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Bundle keys for the track-info dialog's text fields and scroll offset, written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * GETTING_TRACK_INFO holds the pending lookup item; SHOWING_TRACK_INFO records that the info
     * dialog is open.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Keys for the refresh-spinner, refresh-availability and expandability flags and for the title
     * text, all restored in onCreate.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_TO_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The dark swatch from the toolbar image, used as the music controls' background.
     */
    private int toolbarColor;

    private Toast toast = null;

    private TextView trackTitleView;

    /**
     * Text shown in the track-info dialog. showTrackInfo fills it and onPrepareDialog lays it out;
     * an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * True while the info dialog is open. onPrepareDialog fills the views only when it is set, and
     * both dialog exits clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * after the dialog's layout.
     */
    int trackInfoScrollY;
    /**
     * Last text put in the track title, kept even when the view is missing. It is compared with
     * the no-track string to decide whether a status message may be overwritten.
     */
    private String statusText;

    /**
     * Each flag gates both the context-menu entry and its handling in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar.
     */
    private boolean shareIconVisible = true;

    /**
     * themeColor colours the transport controls and active mode icons; themeTint is its dimmed
     * form for inactive mode icons. applyThemeColors replaces both.
     */
    private int themeColor = 0xdfffffff;
    private int themeTint = 0xdfffffff;

    private static boolean tintEnabled = true;

    /**
     * serviceStarting is set as soon as a bind is requested, and serviceBound once
     * onServiceConnected runs. Together they keep onStart and playTrackAt from binding twice, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Reference taken from the binder; null until the first connection and again after onDestroy.
     */
    private AudioService audioService;
    /**
     * The running reconciliation task, replaced by startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receivers are registered with this in-process broadcast manager, so only broadcasts sent
     * through it in this app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Download and cache-record service, bound alongside the audio service and null until
     * connected. cacheBound holds the bindService result and is cleared on unbind or disconnect.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStatusListener pendingCacheWork;

    /**
     * Looked up lazily and kept; updatePlayPauseVisibility makes exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Shared across instances; used only to ask whether the current theme style is material.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    @Override
    protected void onToolbarSwatchReady(int darkVibrant, int vibrant) {
        if (darkVibrant != -1) {
            toolbarColor = darkVibrant;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(vibrant);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio488828_activity_title);

        // On first creation the music controls are a ViewStub. With NO_ID as the inflated id, the
        // inflated layout keeps its own root id instead of taking the stub's id.
        ViewStub stubMusicControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubMusicControls != null) {
            stubMusicControls.setLayoutResource(R.layout.music_controls);
            stubMusicControls.setInflatedId(View.NO_ID);
            View musicControls = stubMusicControls.inflate();
            if (musicControls == null) {
                stubMusicControls.setVisibility(View.GONE);
            }
        }

        // Initialize music control UI elements
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that its own size does not depend on the
        // adapter's contents, so data changes do not force a relayout of the list view itself.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Station to play
        if (stationIndex == -1) {
            // Set only while the index is still -1, so a value already present is kept.
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Becomes true when the info dialog was open or a lookup was pending; this makes the
        // initial playlist load accept a saved file of any age.
        boolean restoringTrackInfo;
        // Saved values
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastUrl = savedInstanceState.getString(LAST_FAILED_URL);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Shows the saved title text at once, before the service connects and
                // updateFromService may replace it.
                setTrackTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshAvailable = savedInstanceState.getBoolean(NEED_TO_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Index of a track to play once the playlist and service are ready, or -1 for none;
            // refreshPlaylistView and onServiceConnected consume it.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new is requested.
        if (!Audio488828_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandable playlists go through the manager service; the others are built here from
            // the resource arrays at once.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio488828_track_types,
                    R.array.Audio488828_track_files
            );

            if (playlistExpandable) {

                // Call the playlist manager service to load or expand the playlist in the background
                refreshAvailable = true;

                // A pending or open track-info dialog means the screen is being restored, so the
                // saved file is accepted whatever its age. The one-day limit works out as 24 * 60
                // * 60 * 1000 = 86,400,000 ms.
                boolean doNetworkRequest = !restoringTrackInfo;
                if (doNetworkRequest && !showingTrackInfo) {
                    // Accept a saved file that is at most one day old
                    loadPlaylistIfStale(24 * 60 * 60 * 1000L);
                } else {
                    // Accept a saved file of any age
                    loadPlaylistIfStale(0L);
                }

            } else {

                // Build the playlist directly from this activity's resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string that expandPlaylist gives its expander.
                expander.id = "Audio488828/playlist_922000_702461_488828";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this,
                        R.array.Audio488828_track_files,
                        R.array.Audio488828_track_titles,
                        R.array.Audio488828_track_descriptions,
                        R.array.Audio488828_track_types
                );
                // The stored modes are applied before build, so the playlist starts with the
                // user's repeat and shuffle choice.
                tracks.source = Playlist.Source.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                // Built synchronously, so the list appears at once and the cache sync can start;
                // no broadcast is involved on this path.
                playlist = tracks.build();
                refreshPlaylistView();
                startCacheSync();
            }

        } else {

            // On a fresh start the flags come from resources; after recreation they were already
            // restored from the bundle above.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio488828_track_types,
                        R.array.Audio488828_track_files
                );

                refreshAvailable = playlistExpandable;
            }

            // A running expansion shows the spinner. If the menu is not built yet,
            // showRefreshSpinner leaves refreshSpinning set, and onCreateOptionsMenu shows the
            // spinner later.
            if (Audio488828_PlaylistManager.isExpanding(this)) {

                showRefreshSpinner();
            }
        }

        // Allow the volume control buttons to change the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Get the display rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The recorded rotation stays -1 until a display is available.
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text colour until a palette swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * Set when state is retained across a configuration change, and cleared again in the next
     * onPause.
     */
    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio488828_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent is offered only with the material theme style.
        return themeHelper.isThemeStyle(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private int displayRotation = -1;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Pulls the current state from the service into the seek bar, time labels, title and
     * play/pause buttons. The seek bar is looked up again on every call because onStop clears the
     * cached field. With no service, or another playlist playing, the controls are reset to the
     * no-track state.
     */
    private void updateFromService() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService != null) && isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);
                // With no loaded track the seek bar stays enabled at 0, and the labels are left as
                // they were.
                if (audioService.hasTrackLoaded()) {

                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current text only when there is no view
                    // yet, no status, or the no-track message, so an error or other status stays
                    // visible.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {

                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String strTime = "0:00";
                    // -1 from the service means the position is not known; the bar goes to 0 and
                    // the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        strTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(strTime);

                    int duration = audioService.getDuration();
                    strTime = "0:00";
                    if (duration != -1) {
                        strTime = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(strTime);

                    // Starts the once-a-second updater only while playing; the updater stops
                    // rescheduling itself once the service is no longer playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on each call. A user drag seeks the service only while
                // this playlist plays, but the time label follows the thumb whenever a service is
                // bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

                // audioService is non-null here, as the enclosing condition checks it.
                updatePlayPauseVisibility(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));

                stopTimeBlink();

                // Rows may still show a playing mark from before, so the list is redrawn.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A true argument is overridden to false when the service plays another playlist, so this
     * screen shows a pause button only for playback of its own playlist.
     */
    private void updatePlayPauseVisibility(boolean playing) {

        if (playing) {
            if (!isPlayingThisPlaylist()) {
                playing = false;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Computes themeColor and its dimmed themeTint, then colours each control that exists.
     * Example: vibrant = -1 with a toolbar theme gives themeColor = that theme's text colour,
     * while any other vibrant value is used as it is. The mode indicators take themeTint here;
     * updateRepeatIcon and updateShuffleIcon raise an active mode to themeColor.
     */
    private void applyThemeColors(int vibrant) {

        int themeRes;
        if (vibrant == -1) {
            themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme resource of 0 means the attribute is unset, and the previous colour is kept.
            if (themeRes != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            themeColor = vibrant;
        }
        themeTint = themeColor;
        themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeTint =
                    ThemeUtils.getDimmedColor(
                            ThemeUtils.getThemedContext(this, themeRes),
                            themeColor
                    );
        }

        ImageView imageView;
        TextView textView;

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action always shows in the toolbar with its own icon; otherwise
        // it is removed from the menu.
        if (shareIconVisible) {

            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshAvailable is set. Its reference is kept for
        // showRefreshSpinner, and a spin requested before the menu existed, recorded in
        // refreshSpinning, starts now.
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            // A null reference keeps showRefreshSpinner and hideRefreshSpinner from touching a
            // removed item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem;
        SubMenu subMenu;

        // Checks the sub-menu radio item that matches the stored mode. Example: a stored SHUFFLE
        // selects shuffle_mode_on, and a stored ALL_TRACKS selects repeat_mode_all, while OFF or
        // any other repeat value selects repeat_mode_off.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // No result code is returned, so check the permission directly
            if (canWriteSettings()) {
                // Resumes the stored request only when both the request code and the track index
                // are still set; it then goes through the storage-permission check.
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    saveItemWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // Without write-settings access, the pending request is dropped.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true; // this setting is always granted below OS version 23
        }
    }

    /**
     * Maps a sound type to its display string for toast messages; any value other than the three
     * RINGTONE_TYPE constants throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {

        int id;
        switch (ringtoneType) {

            case RINGTONE_TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                id = R.string.notification_sound;
                break;

            case RINGTONE_TYPE_ALARM_SOUND:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Sets a playlist item as the device's ringtone, notification or alarm sound by starting
     * SetRingtoneService, which reports back through SetRingtoneReceiver. Each failed precondition
     * shows its own toast: storage not mounted, no playlist, an invalid index or null item, a live
     * stream, or a ringtone request on a device without phone service.
     */
    private void setItemAsSound(int contextIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // Get the selected item from the playlist
            AudioItem item = null;
            if (playlist != null) {

                // An invalid index leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(contextIndex)) {
                    item = playlist.getItem(contextIndex);
                }
                if (item != null) {

                    // A live stream cannot be the device's default Ringtone, Notification or Alarm.
                    if (item.sourceType.isLiveStream()) {

                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)
                                ),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {

                        if ((!hasPhoneService()) && (ringtoneType == RINGTONE_TYPE_RINGTONE)) {

                            // A device without phone service cannot have a ringtone
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();

                        } else {

                            // The service receives the item, the playlist's folder and the sound
                            // type as extras.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }

        } else {

            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)
                    ),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Each sound request code maps to its type. The track index comes from the field stored
        // before the request, since the result does not carry it, and a denied or empty result
        // does nothing.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setItemAsSound(permissionTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared on every result, granted or not, including codes handled by the superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * A null TelephonyManager counts as having phone service, so only a PHONE_TYPE_NONE answer
     * hides the ringtone option.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers the back key or a touch outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request is stored first so that onActivityResult can resume it after the user returns
     * from the system write-settings screen.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: // positive/ok
                                // Launch the settings screen so the user can grant the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page for this package rather
                                // than the general list.
                                intent.setData(Uri.parse("package:com.syreno.diamondplatnumz.tetema.letra.musica.newmp3"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            // The negative button, or any other non-positive choice, abandons the
                            // request.
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Second stage of setting a sound: the storage permission. With it granted, the sound is set
     * at once; otherwise the request goes through the runtime-permission dialog and continues in
     * onRequestPermissionsResult.
     */
    private void saveItemWithPermission(int requestCode, int trackIndex) {

        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // 1. Check if we have android.permission.WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // 2. If permission isn't granted, then check if we should show explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // 3. Show explanation to user and request when confirmed, or cancel when denied
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: // positive/ok
                                        // The stored request code is reused, so the result maps
                                        // back to the same sound type.
                                        ActivityCompat.requestPermissions(Audio488828.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );

            } else {

                // 4. Request the permission; the result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {

            // Permission has already been granted
            switch (requestCode) {

                case REQUEST_SET_RINGTONE:
                    setItemAsSound(trackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setItemAsSound(trackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;

                case REQUEST_SET_ALARM:
                    setItemAsSound(trackIndex, RINGTONE_TYPE_ALARM_SOUND);
                    break;

                default:
                    break;
            }
            // The request is finished at this point, so nothing is left pending.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case TRACK_INFO_DIALOG_ID:

                // Inflated at each dialog creation and kept in trackInfoView; onPrepareDialog
                // fills it, and onSaveInstanceState reads the scroll offset from it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();

            case DOWNLOAD_DIALOG_ID:

                // The progress dialog shown while a track's info loads. Cancelling it stops the
                // running loader and removes the dialog, so the next lookup creates a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                // Stop getting the item
                                if (currentLoader != null) {
                                    currentLoader.cancel(true);
                                    currentLoader = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DOWNLOAD_DIALOG_ID);
                                }
                            }
                        }
                );
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs before each display of a managed dialog. That makes it the place
        // that fills the info views and, for the progress dialog, starts the lookup.
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case TRACK_INFO_DIALOG_ID:

                // The dialog's views are reset when it is reopened, so fill them in again
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView view;
                    View heading;

                    // An empty or missing title shows the no-title string instead.
                    view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String itemTitle = trackInfoTitle;
                        if ((itemTitle != null) && (itemTitle.length() > 0)) {
                            // nothing to do
                        } else {
                            itemTitle = getString(R.string.track_has_no_title);
                        }
                        view.setText(itemTitle);
                    }
                    // Each optional section has a heading, a separator line and a text view, which
                    // are shown or hidden together depending on whether the section's field is
                    // non-empty.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out its content;
                                // before layout the scroll view has no content height to scroll
                                // within.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );

                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (view != null)
                            view.setVisibility(View.GONE);
                    }
                }
                break;

            case DOWNLOAD_DIALOG_ID:

                // Preparing the progress dialog is what starts the lookup, so
                // showDialog(DOWNLOAD_DIALOG_ID) both shows it and begins loading
                // pendingTrackInfoItem.
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    if (item.sourceType.isLiveStream()) {

                        // A live stream is queried again only when its URL differs from lastUrl;
                        // otherwise the info dialog opens with empty metadata.
                        if (isNewUrl(item.uri)) {

                            pendingTrackInfoItem = item;
                            Audio488828_StreamInfoCallback callback = new Audio488828_StreamInfoCallback(this, item);

                            DownloadTask downloadTask = new DownloadTask(callback);
                            // currentLoader holds the task so that cancelling the dialog, or
                            // onDestroy, can stop it.
                            currentLoader = downloadTask;
                            downloadTask.execute(item.uri);

                        } else {

                            showTrackInfo(item, IcecastMetadata.empty());
                        }

                    } else {

                        pendingTrackInfoItem = item;
                        Audio488828_FileInfoCallback callback = new Audio488828_FileInfoCallback(this, item);

                        // Assets are read through a file descriptor, and other files by URI
                        // through FileInfoTask.
                        if (item.isAsset()) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                            currentLoader = assetInfoTask;
                            try {
                                AssetFileDescriptor assetFileDescriptor;

                                String sourceUri = item.uri;
                                // A recreated screen may prepare this before its playlist is loaded again.
                                Playlist owner = (playlist != null) ? playlist : Audio488828_PlaylistManager.getLoadedPlaylist();
                                String folder = (owner != null) ? owner.folder : null;
                                String filePath = sourceUri;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                if ((folder != null) && (!"".equals(folder))) {
                                    filePath = folder + "/" + sourceUri;
                                }
                                assetFileDescriptor = getAssets().openFd(filePath);
                                assetInfoTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the lookup is cleared, and the
                                // info dialog still opens with empty metadata after the progress
                                // dialog is removed on the UI thread.
                                e.printStackTrace();
                                currentLoader = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(
                                            new Runnable() {

                                                @Override
                                                public void run() {
                                                    removeDialog(DOWNLOAD_DIALOG_ID); // cancel the progress dialog
                                                    showTrackInfo(item, IcecastMetadata.empty());
                                                }
                                            }
                                    );
                                }
                            }
                        } else {

                            // Show metadata for the track file
                            FileInfoTask fileInfoTask = new FileInfoTask(callback);
                            currentLoader = fileInfoTask;
                            fileInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing to look up, the progress dialog is removed. The removal is
                    // posted so that it runs after the current show has finished.
                    if (uiHandler != null) {
                        uiHandler.post(
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(DOWNLOAD_DIALOG_ID);
                                    }
                                }
                        );
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {

        // Stops any lookup and drops the service reference; unbinding already happened in onStop.
        if (currentLoader != null) {
            currentLoader.cancel(true);
            currentLoader = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when a lookup finishes, possibly off the UI thread, so all dialog work is posted to
     * uiHandler. The loader and pending item are cleared first, so a later cancel of the progress
     * dialog does nothing.
     */
    void showTrackInfo(final AudioItem item, final IcecastMetadata metadata) {

        currentLoader = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(
                    new Runnable() {

                        @Override
                        public void run() {

                            removeDialog(DOWNLOAD_DIALOG_ID);

                            // IcecastMetadata.empty() is compared by identity as the no-metadata
                            // marker. With metadata, the stream title is added under the track
                            // title after a blank line. Example: title "Radio" and stream title
                            // "Song" give "Radio", two line breaks, then "Song".
                            if ((metadata != null) && (metadata != IcecastMetadata.empty())) {

                                String eol = System.getProperty("line.separator");

                                trackInfoTitle = item.title;
                                if (metadata.getStreamTitle().length() > 0) {
                                    trackInfoTitle += eol;
                                    trackInfoTitle += eol;
                                    trackInfoTitle += metadata.getStreamTitle();
                                }

                                // Artist, album and year stay empty for streams, so
                                // onPrepareDialog hides those sections.
                                trackInfoArtist = "";

                                trackInfoAlbum = "";

                                trackInfoYear = "";

                                StringBuilder sb = new StringBuilder();
                                // A status of 0 reads as offline, and any other value as online.
                                // The listener, peak, maximum and bitrate lines follow, one per
                                // line.
                                sb.append(getString(metadata.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online));
                                sb.append(eol);
                                sb.append(getString(
                                        R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners
                                ));
                                sb.append(eol);
                                sb.append(getString(
                                        R.string.metadata_peak_listeners,
                                        metadata.peakListeners
                                ));
                                sb.append(eol);
                                sb.append(getString(
                                        R.string.metadata_max_listeners,
                                        metadata.maxListeners
                                ));
                                sb.append(eol);
                                sb.append(getString(
                                        R.string.metadata_bitrate,
                                        metadata.bitrate
                                ));
                                trackInfoShoutcast = sb.toString();

                                trackInfoDescription = item.description;
                            } else {

                                // Without metadata only the title and description are shown, and
                                // the other sections are hidden.
                                trackInfoTitle = item.title;
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoDescription = item.description;
                                trackInfoShoutcast = "";
                            }

                            // The scroll offset is reset to the top for a new result.
                            // showingTrackInfo is set before showDialog so that onPrepareDialog
                            // fills the views.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                            isNewUrl(item.uri);
                        }
                    }
            );
        }
    }

    /** Clears the finished lookup (loader and pending item), as showTrackInfo does first. */
    static void resetTrackInfoState(Audio488828 activity) {
        activity.currentLoader = null;
        activity.pendingTrackInfoItem = null;
    }

    /** Puts the info view back to its top once new fields are in. */
    static void updateTrackInfoViews(Audio488828 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Refills the open info dialog's views from the trackInfo fields: showDialog on the existing
     * dialog runs onPrepareDialog, which does the filling (show() does nothing while it is open).
     */
    static void refreshTrackInfoView(Audio488828 activity) {
        if (activity.showingTrackInfo && (activity.trackInfoView != null)) {
            activity.showDialog(TRACK_INFO_DIALOG_ID);
        }
    }

    @Override
    public final void onPlaylistItemClicked(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the row index and its group id
     * names the action, which is how onContextItemSelected recovers both. Nothing is added when
     * there is no playlist or the index is out of range.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int index) {

        AudioItem item;

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {

                item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only for a row that holds a real item.
                    menu.add(CM_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is left out on devices without phone service, matching the
                // check in setItemAsSound.
                if (ringtoneMenuEnabled) {
                    if (hasPhoneService()) {
                        menu.add(CM_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(CM_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(CM_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(CM_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }

                // The cache and playback groups are added only where onContextItemSelected would
                // act on this row.
                if (item != null) {
                    // Without a bound cache service, CacheItem.empty() is read in place of a
                    // record.
                    CacheItem cacheItem = (cacheService != null) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                    boolean downloading = (cacheItem.status == CacheItem.Status.QUEUED)
                            || (cacheItem.status == CacheItem.Status.DOWNLOADING);
                    // True only when the service holds this playlist and this row is its current
                    // index. It implies audioService is non-null, which the later calls on
                    // audioService rely on.
                    boolean playingRow = (audioService != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index);
                    // Download entries appear only for cacheable, non-live items that are neither
                    // pinned nor already queued or downloading, and only with a bound cache
                    // service.
                    if ((cacheService != null) && item.isCacheable() && !item.sourceType.isLiveStream()
                            && !cacheItem.pinned && !downloading) {
                        menu.add(CM_GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(CM_GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                    }
                    if (downloading) {
                        menu.add(CM_GROUP_CANCEL, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Play is offered unless this row is the current one and the service is
                    // neither paused nor stopped; a pinned row offers to play its download
                    // instead.
                    if (!playingRow || audioService.isPaused() || audioService.isStopped()) {
                        if (cacheItem.pinned) {
                            menu.add(CM_GROUP_PLAY_DOWNLOADED, index, 0, R.string.audio_context_menu_play_downloaded);
                        } else {
                            menu.add(CM_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                        }
                    }
                    if (playingRow && audioService.isPlaying()) {
                        menu.add(CM_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (playingRow && !audioService.isStopped()) {
                        menu.add(CM_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    }
                    // Restart appears when the row has saved progress, or when it is this
                    // playlist's current row and is playing or paused.
                    if ((audioService != null) && ((cacheItem.progress > 0)
                            || (playingRow && (audioService.isPlaying() || audioService.isPaused())))) {
                        menu.add(CM_GROUP_RESET, index, 0, R.string.audio_context_menu_restart);
                    }
                    if (cacheItem.pinned) {
                        menu.add(CM_GROUP_DELETE, index, 0, R.string.audio_context_menu_delete_download);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        // Items built in populateContextMenu carry the row index as their id; an id of -1 goes
        // straight to the superclass.
        if (itemId != -1) {
            AudioItem item;
            Intent intent = null;
            switch (menuItem.getGroupId()) {
                case CM_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            item.sourceType.isLiveStream();

                            // Bring up the progress dialog, which starts loading the track info
                            pendingTrackInfoItem = item;
                            // Loading starts when the progress dialog is prepared in
                            // onPrepareDialog.
                            showDialog(DOWNLOAD_DIALOG_ID);
                        }
                    }
                    break;

                case CM_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                // The share text comes from the row's title, album, artist,
                                // composer and shareable URI, falling back to the station name
                                // when the result is empty.
                                String sharedText = formatTrackLabel(shareItem);
                                if (sharedText.length() == 0) {
                                    String station = StationNames.getName(this, stationIndex);
                                    sharedText = getString(R.string.listening_to, station);

                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        sharedText
                                );

                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case CM_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // With write-settings access, the request goes straight to the storage
                        // check. Without it, the user is first sent to the system settings screen,
                        // and onActivityResult continues from there.
                        if (canWriteSettings()) {
                            // Set the item as the default Ringtone
                            saveItemWithPermission(REQUEST_SET_RINGTONE, itemId);
                            return true;
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;

                case CM_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            // Set the item as the default Notification sound
                            saveItemWithPermission(REQUEST_SET_NOTIFICATION, itemId);
                            return true;
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_SET_NOTIFICATION,
                                    itemId
                            );
                        }
                    }
                    break;

                case CM_GROUP_ALARM:
                    if (alarmMenuEnabled) {

                        if (canWriteSettings()) {
                            // Set the item as the default Alarm sound
                            saveItemWithPermission(REQUEST_SET_ALARM, itemId);
                            return true;
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, itemId);
                        }
                    }
                    break;

                default:
                    // A second switch on the same group id handles the cache and playback actions.
                    // PLAY and PLAY_DOWNLOADED break out to the shared return, and the others
                    // return themselves.
                    switch (menuItem.getGroupId()) {

                        case CM_GROUP_PLAY:
                            playTrackAt(itemId);
                            break;

                        case CM_GROUP_PLAY_DOWNLOADED:
                            playTrackAt(itemId);
                            break;

                        case CM_GROUP_DOWNLOAD_AND_PLAY: {
                            if (playlist == null) {
                                return true;
                            }
                            item = playlist.getItem(itemId);
                            if ((item == null) || !item.isCacheable() || item.sourceType.isLiveStream()) {
                                return true;
                            }

                            // A fresh request code keeps this PendingIntent apart from earlier
                            // ones for the same action, because extras such as the track index do
                            // not make two PendingIntents different.
                            int pendingIntentId = RequestCodeGenerator.next();

                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            // The play request is wrapped in a PendingIntent so the cache service
                            // can start playback later. It carries the track index, player type,
                            // playlist id, manager prefix and an optional title.
                            Intent playIntent =
                                    new Intent(
                                            "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class
                                    );
                            playIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(
                                        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYLIST_ID",
                                        currentPlaylist.id
                                );
                            }
                            playIntent.putExtra(
                                    "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio488828_PlaylistManager.getActionPrefix()
                            );

                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                    Audio488828_PlaylistManager.createLoadIntent(
                                            this,
                                            PLAYLIST_FILENAME
                                    );
                            // The service also gets a PendingIntent for the manager's LOAD action
                            // on this screen's playlist file.
                            playIntent.putExtra(
                                    "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodeGenerator.next(),
                                            loadIntent,
                                            0
                                    )
                            );

                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(
                                            this,
                                            pendingIntentId,
                                            playIntent,
                                            0
                                    );
                            if (playPendingIntent != null) {

                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent carrying the
                                // same URI and autoplay PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            item.uri,
                                            false,
                                            true,
                                            playPendingIntent
                                    );
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                break;
                            }
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }

                        case CM_GROUP_DOWNLOAD:
                            if (playlist != null) {
                                item = playlist.getItem(itemId);
                                if ((item != null) && item.isCacheable() && !item.sourceType.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(item.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent(
                                            "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    downloadIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            return true;

                        case CM_GROUP_CANCEL:
                            if ((playlist != null) && (cacheService != null)) {
                                item = playlist.getItem(itemId);
                                if (item != null) {
                                    cacheService.cancelDownload(item.uri);
                                    return true;
                                }
                            }
                            return true;

                        case CM_GROUP_PAUSE:
                            // Pause and stop act only when this row is the service's current item
                            // in this playlist. They first clear resumePosition and turn
                            // auto-resume off, then send the service's own action.
                            if ((audioService != null) && (playlist != null)
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );
                                startService(intent);
                                return true;
                            }
                            return true;

                        case CM_GROUP_STOP:
                            if ((audioService != null) && (playlist != null)
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                intent = new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()
                                );
                                startService(intent);
                                return true;
                            }
                            return true;

                        case CM_GROUP_RESET: {
                            // Needs a bound audio service. On the active row, restart seeks to 0
                            // and clears the stored progress; on any other row it only clears the
                            // stored progress, which needs the cache service. The list is redrawn
                            // when anything changed.
                            if ((audioService != null) && (playlist != null)) {
                                boolean changed = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.resumePosition = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);

                                    // Reset the cached playback progress
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                                    }
                                    changed = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUri(itemId), 0);
                                    changed = true;
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        }

                        case CM_GROUP_DELETE:
                            if (playlist != null) {
                                item = playlist.getItem(itemId);
                                if (item != null) {
                                    // Deleting goes through the bound cache service when
                                    // available, and otherwise through a DELETE intent to
                                    // AudioCacheService.
                                    if (cacheService != null) {
                                        cacheService.deleteCachedFile(item.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent(
                                            "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                                    deleteIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }
                            return true;

                        default:
                            return super.onContextItemSelected(menuItem);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
            }

            return true;
        } else {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Repeat choices count as handled only with a playlist. Shuffle choices are applied even
        // without one but stay unhandled, so the superclass also sees them.
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The list position and player state are saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back afterwards.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text and the current item's
                // shareable URI. Without a loaded track it falls back to the playlist's current
                // item, and with nothing at all to the station name. Example: now playing "Song"
                // with a shareable URI gives the listening_to text for "Song", a space, then the
                // URI.
                String currentStatusText = "";
                if ((audioService != null) && (audioService.hasTrackLoaded())) {

                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) &&
                            (nowPlayingText.length() > 0) &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentStatusText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if ((currentAudioItem != null) && (currentAudioItem.isUrlShareable())) {
                        if (currentStatusText.length() > 0) {
                            currentStatusText += " ";
                        }
                        currentStatusText += currentAudioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    currentStatusText = formatTrackLabel(playlist.getCurrentItem());
                }
                String sharedText = currentStatusText;
                if (sharedText.length() == 0) {
                    String station = StationNames.getName(this, stationIndex);
                    sharedText = getString(R.string.listening_to, station);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                        Intent.EXTRA_TEXT,
                        sharedText
                );
                startActivity(intent);
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Builds "title (album, artist, composer)" from whichever parts are non-empty, appends the URI
     * if it is shareable, and wraps the result in the listening_to string. Example: title "T",
     * artist "B", composer "C" and no album give "T (B, C)". A missing title uses the URI alone,
     * and a null item formats an empty string.
     */
    private String formatTrackLabel(AudioItem item) {

        String itemText = "";

        if (item != null) {
            itemText = item.title;

            if ((itemText != null) && (itemText.length() > 0)) {

                String values[] = { item.album, item.artist, item.composer };

                boolean hasAlbum = (values[0] != null) && (values[0].length() > 0);
                boolean hasArtist = (values[1] != null) && (values[1].length() > 0);
                boolean hasComposer = (values[2] != null) && (values[2].length() > 0);
                if (hasAlbum || hasArtist || hasComposer) {

                    itemText += " (";

                    if (hasAlbum) {
                        itemText += values[0];
                        if (hasArtist) {
                            itemText += ", ";
                            itemText += values[1];
                        }
                        if (hasComposer) {
                            itemText += ", ";
                            itemText += values[2];
                        }
                    } else if (hasArtist) {
                        itemText += values[1];
                        if (hasComposer) {
                            itemText += ", ";
                            itemText += values[2];
                        }
                    } else if (hasComposer) {
                        itemText += values[2];
                    }

                    itemText += ")";
                }

                if (item.isUrlShareable()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {

                itemText = "";
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    itemText += item.uri;
                }
            }
        }

        itemText = getString(R.string.listening_to, itemText);

        return itemText;
    }

    @Override
    public void onClick(View view) {

        if (view != null) {
            switch (view.getId()) {

                case R.id.play:
                    // Play hands this playlist to the service and starts its play action at the
                    // playlist's current index, or at 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        intent.putExtra(
                                "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TRACK_INDEX",
                                ((playlist != null)
                                        ? playlist.getCurrentIndex()
                                        : 0)
                        );
                        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When this playlist is playing, prev and next go to the service; otherwise
                    // they only move the local selection and redraw, without starting playback.
                    if (isPlayingThisPlaylist()) {

                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else {

                        if (playlist != null) {
                            playlist.moveToPrevious();

                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {

                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {

                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);

                    } else {

                        if (playlist != null) {
                            playlist.moveToNext(Playlist.Advance.MANUAL);

                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {

                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:

                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:

                    // Each tap steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    switch (getRepeatMode()) {

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * A named file used by any code that asks for this name, separate from getPreferences, which
     * holds the scroll position and player state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences decide, and a missing key reads as OFF. Enum.valueOf throws for an unknown name
     * and never returns null, so the fallbacks below run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            appPreferences.getString(
                                    KEY_REPEAT_MODE,
                                    Playlist.RepeatMode.OFF.name()
                            )
                    );
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * OFF shows the plain repeat icon with themeTint, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon; the last two both end up tinted with themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = themeTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, and stores the mode name
     * with commit, which writes before returning. A non-empty text is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {

        // Set repeat in service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set repeat in playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save so it shows up next time
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show toast notification
        if ((text != null) && (text.length()) > 0) {
            showToast(text);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            // With no stored value the mode is SEQUENTIAL. A stored name that is not a
            // ShuffleMode throws.
            playlistMode =
                    Playlist.ShuffleMode.valueOf(
                            appPreferences.getString(
                                    KEY_PLAYLIST_MODE,
                                    Playlist.ShuffleMode.SEQUENTIAL.name()
                            )
                    );
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = themeTint;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getPlaylistMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Selecting SHUFFLE reshuffles this playlist. The service's playlist takes the mode and is
     * reshuffled only if its order differs from this playlist's, or in every case when there is no
     * local playlist. SEQUENTIAL only changes the mode fields here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {

        // Set mode in playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set mode in the service's playlist
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save so it shows up next time
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            SharedPreferences.Editor editor = appPreferences.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Show toast notification
        if ((text != null) && (text.length()) > 0) {
            showToast(text);
        }
    }

    /**
     * One Toast is kept and its text replaced, so rapid taps update the message in place rather
     * than queueing a toast per tap.
     */
    private void showToast(String message) {

        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only with a bound service whose playlist is the same as this screen's; many UI paths
     * use it to ignore playback of other playlists.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Starts a CacheSyncTask for the current playlist in place of one that is still running.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity reference is set before execute because doInBackground reads it on the
        // worker thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void setTrackTitleText(String text) {

        // Stored first, so the text survives in instance state even when the view is not yet
        // available.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void resetSeekBar() {

        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * null counts as not new; any other URL that differs from lastUrl is new.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && (!url.equals(lastUrl));
    }

    /**
     * False without a bound cache service or with an empty name; otherwise it checks for that file
     * at the cache service's path on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null)
                && (fileName != null)
                && (fileName.length() > 0)
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    private static boolean onPlaybackUpdate() {
        return true;
    }

    private static boolean onSeekBarUnavailable() {
        return false;
    }

    private static boolean onNowPlayingText() {
        return true;
    }

    private static boolean syncCacheStatus() {
        return false;
    }

    /**
     * Brings the service in line with a freshly loaded playlist. When the service's playlist
     * differs from this screen's but is the same playlist, the service's current track is located
     * in the new one and selected there. The player state is then copied across, and the new
     * object becomes the service's playlist. A service holding a different playlist is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {

        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when the item there is still its current
                    // item. Otherwise the current item is looked up in the new list, first as the
                    // same object and then by URI. Example: after an edit, service index 3 holds
                    // another track and the current item sits at 5 in the new list, so 5 is
                    // selected.
                    if ((index == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new playlist's
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // A null service playlist skips the comparison above, and the new playlist is handed
            // over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Dialog ids for showDialog; the download id is the progress dialog that starts a lookup.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int DOWNLOAD_DIALOG_ID = 3;

    /**
     * The URL isNewUrl compares against to decide whether a stream needs a fresh lookup; it is
     * saved in the instance state.
     */
    volatile String lastUrl;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The running info lookup, cancelled from the progress dialog or in onDestroy.
     */
    LoaderTask currentLoader;

    /**
     * Context-menu group ids, each naming an action; the menu item id carries the row index.
     */
    private static final int CM_GROUP_RINGTONE = 1;
    private static final int CM_GROUP_NOTIFICATION = 2;
    private static final int CM_GROUP_ALARM = 3;
    private static final int CM_GROUP_SHARE = 4;

    private static final int CM_GROUP_TRACK_INFO = 6;

    private static final int CM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CM_GROUP_DOWNLOAD = 12;
    private static final int CM_GROUP_CANCEL = 13;
    private static final int CM_GROUP_PLAY = 14;
    private static final int CM_GROUP_PLAY_DOWNLOADED = 15;
    private static final int CM_GROUP_PAUSE = 16;
    private static final int CM_GROUP_STOP = 17;
    private static final int CM_GROUP_RESET = 18;
    private static final int CM_GROUP_DELETE = 19;

    /**
     * LAST_TRACK_INDEX, PLAYER_STATE and CURRENT_TRACK are keys in the activity's own preferences,
     * written by savePlaybackState, and refreshPlaylistView reads LAST_TRACK_INDEX back.
     * AUTO_PLAY_TRACK_INDEX and FROM_NOTIFICATION are launch-intent extras.
     */
    private static final String LAST_TRACK_INDEX = "listIndex";
    private static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * The playlist this screen shows. It may be replaced by the manager's loaded playlist, or by
     * the service's copy in onServiceConnected.
     */
    Playlist playlist;

    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio488828_playlist.json";

    /**
     * Asks the manager to load the saved file; maxAge is in milliseconds, and 0 accepts any age.
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(long maxAge) {

        Intent intent =
                new Intent(
                        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio488828_PlaylistManager.class
                );
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylistFile() {

        Intent intent =
                new Intent(
                        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio488828_PlaylistManager.class
                );
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The intent carries only the file name; the playlist itself travels through the manager's
        // static slot, so the slot must be set before the service starts.
        Audio488828_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Rebuilds the playlist from the resource arrays in the background. The manager's slot is
     * seeded with an expander-built playlist carrying the id, modes and owner, and the intent
     * passes the resource ids and file name with save-after-expanding set. The reply is
     * PLAYLIST_EXPANDED, whose handler stops the spinner started here.
     */
    private void expandPlaylist() {

        Intent intent =
                new Intent(
                        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio488828_PlaylistManager.class
                );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio488828/playlist_922000_702461_488828";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio488828_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra(
                "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio488828_track_files
        );
        intent.putExtra(
                "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio488828_track_titles
        );
        intent.putExtra(
                "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio488828_track_descriptions
        );
        intent.putExtra(
                "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio488828_track_types
        );
        intent.putExtra(
                "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME
        );
        intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Makes index the current one. Then, if the adapter has an item there and a service is bound,
     * it gives the service this playlist with auto-resume off and starts the play action for
     * index; without a service, only the selection changes.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropped so that the title view is looked up again on the next update.
            trackTitleView = null;

            // An unbound service is bound with the play intent, and updateFromService then runs
            // from onServiceConnected rather than here.
            if (!serviceBound) {

                // Bind to the service so we can get playback updates
                serviceStarting = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }

            updateFromService();
        }
    }

    /**
     * refreshSpinning means a spin is wanted but not yet shown. With the menu item present, the
     * progress view is attached and the flag cleared; without it, the flag stays true and
     * onCreateOptionsMenu attaches the view later.
     */
    private void showRefreshSpinner() {

        boolean startProgressAnimation = true;

        if (refreshMenuItem != null) {

            startProgressAnimation = false;
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }

        refreshSpinning = startProgressAnimation;
    }

    private void hideRefreshSpinner() {

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the saved
     * row and handles a pending auto-play.
     */
    private void refreshPlaylistView() {

        if (playlistView == null) {
            return;
        }

        // Set the adapter if we haven't yet
        if (playlistView.getAdapter() == null) {

            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488828));

        } else { // else update the data for the existing adapter

            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences adapterSharedPref = getPreferences(MODE_PRIVATE);
        if (adapterSharedPref != null) {

            // Restore the scroll position in the playlist view
            int listIndex = adapterSharedPref.getInt(LAST_TRACK_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play the new list if asked to
        if (playlist != null && audioService != null) {
            // A launch-requested track plays only when the service is stopped, or paused on some
            // other playlist, so playback running or paused on this playlist is left as it is. The
            // request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean playingSelectedList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !playingSelectedList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1; // no longer pending
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingSelectedList = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && !playingSelectedList)) {
                    playTrackAt(0); // auto-play at top of list
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) { // no view is completely within the playlist window
                listIndex = 0;
            }

            SharedPreferences adapterSharedPref = getPreferences(MODE_PRIVATE);
            if (adapterSharedPref != null) {
                SharedPreferences.Editor editor = adapterSharedPref.edit();
                if (editor != null) {

                    editor.putInt(LAST_TRACK_INDEX, listIndex);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder holds a reference to the service; the cast relies on AudioService
            // returning a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refresh the UI elements so we know what the user is listening to (if anything)
            updateFromService();
            onSeekBarUnavailable();

            // A service that is already paused on this playlist sends no fresh STATE_CHANGED, so
            // the blinking time label is started here.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    startTimeBlink();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // When the service already holds this playlist, its copy becomes the screen's,
                    // so both share one object's current index and state. syncCacheStatus()
                    // returns false, so auto-resume is switched off.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist; // use the service's copy of this playlist
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(syncCacheStatus());
                        syncCacheStatus();

                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                        startCacheSync();
                    }
                } else { // the service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(syncCacheStatus());
                }
                syncCacheStatus();
                // Auto-play here runs without the stopped or paused checks that
                // refreshPlaylistView applies.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1; // no longer pending
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0); // auto-play at top of list
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; audioService still points at the old object until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // selectFile and loadCache run before the sync starts, so the task reads the loaded
            // records.
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.loadCache("Audio488828_cache.dat");
            syncCacheStatus();
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            cacheBound = false;
            pendingCacheWork = null;
            syncCacheStatus();
        }
    };

    /**
     * The refresh menu item reference, valid while the options menu exists. refreshSpinning marks
     * a spin waiting for that item, and refreshAvailable keeps the item in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;

    private boolean blinkVisible = false;
    /**
     * Each run flips the current-time label between visible and invisible, which makes the paused
     * blink; stopTimeBlink stops it and leaves the label visible.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible; //  toggle visibility for next call
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A -1 position is passed to setProgress, which clamps it to the bar's
                    // minimum, and the label reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduled only while playing, so pausing or stopping ends the chain;
                    // updateFromService starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                onSeekBarUnavailable();
            }
        }
    };

    private void startTimeBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopTimeBlink() {
        // The label is forced visible after stopping, so a blink cycle does not leave it hidden.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService while this activity is active
        if ((!serviceBound) && (!serviceStarting)) {

            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            serviceStarting = true;
            Intent audioIntent = new Intent(
                    "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            audioIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);

        }

        // Bind to AudioCacheService beside the player; cacheBound keeps a later start from binding
        // it a second time.
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound, which leaves cacheBound
            // false so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receive notifications from the AudioService about playback events
        if (audioServiceReceiver == null) {
            // Receivers are registered here and unregistered in onStop, so broadcasts reach this
            // screen only while it is started.
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.STATE_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488828.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Updates the controls from whatever service reference is held now; onServiceConnected
        // refreshes them again once the bind completes.
        updateFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written to its file when the screen stops, unless the manager
        // is already saving or expanding.
        if (playlistExpandable) {

            if (!Audio488828_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for onServiceConnected is released too.
        if (serviceBound || serviceStarting) {
            // Unbinding also clears serviceStarting, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so that they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears refreshSpinning, so a restarted screen does not bring back an old spinner.
        hideRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position survives leaving the screen.
        savePlaybackState();

        configChanging = false;

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending lookup item is saved so that onCreate can treat the restore as a track-info
        // restore.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        savedInstanceState.putString(LAST_FAILED_URL, lastUrl);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is not written, and onCreate reads 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_TO_REFRESH_ACTION, refreshAvailable);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(
                STATUS_TEXT,
                statusText
        );
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to a stopped screen, the manager's last status decides what happens.
        // EXPANDED re-expands from resources, SAVED reloads the file if it is older than a day,
        // and any other status leaves the playlist as it is.
        if (playlistExpandable) {

            AdHelper.reset();

            PlaylistStatus status = Audio488828_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload the saved file if it is more than a day old
                loadPlaylistIfStale(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {

    }

}
