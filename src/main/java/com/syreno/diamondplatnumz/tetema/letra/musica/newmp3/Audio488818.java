/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback by sending intents to AudioService while bound to it for state queries. Two
 * service connections fill the shared audioService and audioCacheService fields. onStart binds
 * both services and registers three local broadcast receivers; onStop saves the playlist, cancels
 * the cache sync task, unbinds and unregisters. Load and expand results from
 * Audio488818_PlaylistManager arrive as broadcasts, which replace the playlist field, hand it to
 * the player and start a CacheSyncTask that reconciles each row's cache state. Row context menus
 * lead to permission flows for setting sounds, cache downloads and a track info dialog built
 * through the showDialog and onPrepareDialog pair.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

public class Audio488818 extends AndromoActivity implements View.OnClickListener,
  AudioListAdapter.PlaylistItemListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
   * them, so the two values must stay distinct from each other.
   */
  static final int TRACK_INFO_DIALOG_ID = 2;
  static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

  private static boolean enabledByDefault = true;
  /**
   * Static, so one helper serves every instance of this screen; in the shown code it is read by
   * isParentReachable to test the theme style.
   */
  private static AndromoActivity.ThemeHelper sharedHelper = new AndromoActivity.ThemeHelper();

  /**
   * Background color from the toolbar swatch, set in onToolbarSwatchReady and painted onto the
   * music controls bar.
   */
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved under
   * "StatusText" and compared with the no_track string to decide whether the title may be
   * overwritten.
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from the return value of bindService, so it turns true as soon as the bind is requested,
   * before onServiceConnected; onStop reads it to unbind.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * The one running reconcile pass; startCacheSync cancels it before starting a new one, and
   * onStop cancels and drops it.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root of the inflated info dialog layout, created in onCreateDialog and filled in
   * onPrepareDialog; null until the dialog has been created once.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog; onSaveInstanceState reads it from the live ScrollView and
   * onPrepareDialog posts a scroll back to it.
   */
  int trackInfoScrollY;
  /**
   * The info dialog's fields; onPrepareDialog hides the heading, line and text of any field that
   * is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null while a lookup is pending, and saved as
   * "GettingTrackInfo" so a recreated screen that reopens the progress dialog starts the lookup
   * again.
   */
  AudioItem pendingTrackItem;
  /**
   * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  LoaderTask trackInfoTask;
  /**
   * Compared with a stream URI by isNewUrl: a live stream whose URI equals it skips the network
   * lookup and shows empty metadata. Saved and restored across recreation.
   */
  volatile String lastFailedUrl;
  /**
   * True when the resource arrays describe a playlist that Audio488818_PlaylistManager must
   * expand; it gates saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first point that sees both a playlist and a player starts track 0; onCreate
   * sets it false and both consumers clear it after use.
   */
  private boolean needsPlaylistRefresh;
  /**
   * Set when a configuration-change instance is being retained and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action item, or null when the menu is not built yet or refresh was removed;
   * beginRefresh and endRefresh swap its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * True when refresh progress was requested before the menu item existed; onCreateOptionsMenu
   * replays beginRefresh from it, and it survives recreation.
   */
  private boolean refreshProgressActive;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
   * expandable.
   */
  private boolean refreshNeeded;
  /**
   * True while the info dialog is meant to be on screen; cleared by its OK button or cancel, saved
   * across recreation, and it shortens the load max age in onCreate to 0.
   */
  boolean showingTrackInfo;
  /**
   * The list this screen displays; onServiceConnected can swap it for the player's own instance
   * when both are the same playlist, after which both objects are one.
   */
  private Playlist playlist;
  private CacheStatusListener cacheStateUpdater;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Index passed to StationNames for the share fallback text; -1 until onCreate fills in the
   * default.
   */
  int stationIndex = -1;
  /**
   * Sound kind (1 ringtone, 2 notification, 3 alarm) and row held across permission dialogs and
   * the settings screen; -1 in both means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Reloaded from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queuing another.
   */
  private Toast toast = null;
  // -536870913 marks a color that has not been resolved yet.
  private int iconColor = -536870913;
  private int inactiveIconColor = -536870913;
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Flipped on each blinker tick to alternate the time text between shown and hidden.
   */
  private boolean blinkVisible = false;
  /**
   * Built on the thread that creates the activity, so runnables posted from lookup callbacks run
   * on the UI thread where dialogs may be touched.
   */
  private final Handler mainHandler = new Handler();
  /**
   * Display rotation captured in onCreate.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra; consumed once by
   * onServiceConnected or refreshPlaylistView and then reset to -1.
   */
  private int autoPlayTrackIndex = -1;

  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder ibinder)
    {
      // The service instance comes from the binder's serviceReference; the null checks on
      // audioService below cover the case where it yields none.
      audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
      serviceBound = true;

      // Set up UI.
      refreshPlayerUi();

      // Restarts the blinking time after a bind when the player is paused on this screen's
      // playlist.
      if (audioService != null && isPlayingCurrentPlaylist() &&
        audioService.getState() == AudioService.State.Paused)
      {
        startBlinker();
      }

      // Connect to playlist.
      if (playlist != null && audioService != null)
      {
        // A non-empty player list that isSamePlaylist matches is adopted, so this screen shows the
        // player's order and current index; an empty or missing player list is replaced by this
        // screen's list; a non-empty but different player list is left as it is.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
            // CacheSyncTask does nothing until audioCacheService is set, so a pass is started from
            // both connections; whichever of the two services connects second gets the full pass.
            startCacheSync();
          }
        }
        else
        {
          // The service will need to initialize with our playlist.
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoResume(false);
        }

        // A pending auto-play index wins over the refresh request; both flags are cleared here so
        // refreshPlaylistView does not start playback a second time.
        if (autoPlayTrackIndex >= 0)
        {
          playTrackAt(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          needsPlaylistRefresh = false;
        }
        else if (needsPlaylistRefresh)
        {
          playTrackAt(0);
          needsPlaylistRefresh = false;
        }
      }

      // Update shuffle and repeat indicators.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder ibinder)
    {
      audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
      cacheBound = true;
      // The cache file is selected before the named cache index is loaded, and the sync pass runs
      // after both so rows match the loaded cache.
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadCache("Audio488818_cache.dat");
      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheStateUpdater = null;
    }
  };

  // Toggles the current time text to make it blink while paused.
  private BlinkController blinker = new BlinkController(new Runnable()
    {
      @Override
      public final void run()
      {
        if (currentTimeView != null)
        {
          // The view is set from the flag before the flag flips: starting from false, the first
          // tick hides the time, the second shows it, and so on.
          currentTimeView.setVisibility(
            blinkVisible ? View.VISIBLE : View.INVISIBLE);
          blinkVisible = !blinkVisible;
        }
      }
    });

  /**
   * Polls the player once per second and reschedules itself only while the player reports playing,
   * so polling ends by itself after a pause or stop; refreshPlayerUi starts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // A position of -1 means the player has none; the bar gets -1 and the text falls back to
          // 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share line: title, then in parentheses the non-empty parts of artist, album and
   * year joined by ", ", then a space and the URI if the item allows sharing its URL, all wrapped
   * in the listening_to string. Example: title "Song", artist "A", no album, year "2001" gives
   * "Song (A, 2001)"; album "B" alone gives "Song (B)". With no title the label is the URI, or
   * empty when that is empty too.
   */
  private String buildTrackLabel(AudioItem item)
  {
    String label = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parentheses appear only when at least one of artist, album or year has text;
        // otherwise the bare title is used.
        if (hasArtist || hasAlbum || hasYear)
        {
          String text = title + " (";
          if (hasArtist)
          {
            text = text + artist;
            if (hasAlbum)
              text = text + ", " + album;
            if (hasYear)
              text = text + ", " + year;
          }
          else if (!hasAlbum)
          {
            if (hasYear)
              text = text + year;
          }
          else
          {
            text = text + album;
            if (hasYear)
              text = text + ", " + year;
          }
          title = text + ")";
        }
        // With a shareable URL, a non-empty title gets a space before the URI; an empty title is
        // impossible here since this branch needs length above 0.
        label = item.isUrlShareable() ?
          (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          label = item.uri;
      }
    }
    return getString(R.string.listening_to, label);
  }

  /**
   * requestCode picks the sound kind (1 ringtone, 2 notification, 3 alarm) and trackIndex is the
   * playlist index of the track. Both are kept in the pending fields until the permission result
   * returns.
   */
  private void requestStorageAndSetRingtone(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    // Without the storage grant the flow splits: if a rationale is due, a confirm dialog comes
    // first; otherwise the system request goes out at once with requestCode, and the answer
    // reaches onRequestPermissionsResult.
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              switch (which)
              {
                case DialogInterface.BUTTON_NEGATIVE:
                  {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                  }

                case DialogInterface.BUTTON_POSITIVE:
                  {
                    // The request code is read from the field, which still holds the sound kind
                    // stored when the dialog opened, so onRequestPermissionsResult maps it back to
                    // the same type.
                    ActivityCompat.requestPermissions(Audio488818.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      pendingRequestCode);
                    return;
                  }

                default:
                  {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                  }
              }
            }
          },
          new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          });
        // Returning here leaves the pending fields set, and onRequestPermissionsResult reads
        // pendingTrackIndex to finish the job.
        return;
      }
      ActivityCompat.requestPermissions(this,
        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }

    // With the grant already held the sound is set at once; codes outside 1 to 3 do nothing but
    // still clear the pending pair below.
    switch (requestCode)
    {
      case 1:
        {
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }

      case 2:
        {
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }

      case 3:
        {
          setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }

      default:
        break;
    }

    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks Audio488818_PlaylistManager to load the saved JSON playlist; maxAge is passed through in
   * milliseconds, 86400000 (24 × 60 × 60 × 1000, one day) from onCreate and onRestart, or 0 from
   * onCreate when an info dialog is showing or pending. The outcome arrives as a PLAYLIST_LOADED
   * or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylistIfStale(long maxAge)
  {
    Intent intent = new Intent(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.action.LOAD",
      null, this, Audio488818_PlaylistManager.class);
    intent.putExtra(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILENAME",
      "Audio488818_playlist.json");
    intent.putExtra(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAge);
    startService(intent);
  }

  /**
   * Fills the dialog fields from the item plus optional stream metadata; metadata counts as
   * present only when it is not null and not the very instance returned by
   * IcecastMetadata.empty(), compared by identity.
   */
  private void fillTrackInfo(AudioItem audioItem, IcecastMetadata metadata)
  {
    String shoutcast;
    if (metadata != null && metadata != IcecastMetadata.empty())
    {
      final String NEW_LINE = System.getProperty("line.separator");
      // A non-empty stream title is placed two line breaks below the item title; the shoutcast
      // block then lists status, listeners, peak, maximum and bitrate, one per line.
      trackInfoTitle = metadata.getStreamTitle().length() > 0 ?
        audioItem.title + NEW_LINE + NEW_LINE + metadata.getStreamTitle() :
        audioItem.title;
      shoutcast = new StringBuilder()
        .append(getString(metadata.status != 0 ?
          R.string.metadata_status_online : R.string.metadata_status_offline))
        .append(NEW_LINE)
        .append(getString(R.string.metadata_current_listeners,
          metadata.currentListeners, metadata.uniqueListeners))
        .append(NEW_LINE)
        .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
        .append(NEW_LINE)
        .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
        .append(NEW_LINE)
        .append(getString(R.string.metadata_bitrate, metadata.bitrate))
        .toString();
    }
    else
    {
      trackInfoTitle = audioItem.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    // Stream metadata carries no file tags (those come through Audio488818_FileInfoCallback), so artist, album
    // and year are cleared here and the dialog hides those rows.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Called when a lookup ends: the lookup state is cleared at once, then on the main thread the
   * progress dialog is removed, the fields are filled, scroll is reset and the info dialog is
   * shown, whose onPrepareDialog renders the fields.
   */
  void showTrackInfo(final AudioItem audioItem, final IcecastMetadata metadata)
  {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (mainHandler != null)
    {
      mainHandler.post(
        new Runnable()
          {
            @Override
            public final void run()
            {
              // Remove the progress dialog.
              removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
              fillTrackInfo(audioItem, metadata);
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(TRACK_INFO_DIALOG_ID);
              isNewUrl(audioItem.uri);
            }
          }
      );
    }
  }

  /** Clears the finished lookup (task and pending item), as showTrackInfo does first. */
  static void resetTrackInfoState(Audio488818 activity)
  {
    activity.trackInfoTask = null;
    activity.pendingTrackItem = null;
  }

  /** Puts the info view back to its top once new fields are in. */
  static void updateTrackInfoViews(Audio488818 activity)
  {
    activity.trackInfoScrollY = 0;
  }

  /**
   * Refills the open info dialog's views from the trackInfo fields: showDialog on the existing
   * dialog runs onPrepareDialog, which does the filling (show() does nothing while it is open).
   */
  static void refreshTrackInfoView(Audio488818 activity)
  {
    if (activity.showingTrackInfo && activity.trackInfoView != null)
      activity.showDialog(TRACK_INFO_DIALOG_ID);
  }

  /**
   * SEQUENTIAL shows the shuffle icon in the dimmed color; SHUFFLE keeps whatever drawable is set
   * and tints it with the full icon color; any other mode is treated like SEQUENTIAL.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveIconColor;
          break;

        case SHUFFLE:
          color = iconColor;
          break;

        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to this screen's list and to the player's list, stores it under PLAYLIST_MODE
   * for later starts, updates the button and shows the toast if text is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
  {
    // Update current playlist
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    // Update player's playlist
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // The player's list is reshuffled only when hasSameOrder says it differs from this
        // screen's list, so a list that already matches the new order is not shuffled a second
        // time.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
          servicePlaylist.shuffle();
      }
    }

    // Update indicator
    updateShuffleIndicator(mode);

    // Update preferences for startup
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in full color,
   * ALL_TRACKS the plain icon in full color; the colorPrimary filter in the ALL_TRACKS case is
   * replaced by the iconColor filter after the switch.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveIconColor;
          break;

        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = iconColor;
          break;

        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = iconColor;
          break;

        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The player is updated before the list, then the mode is stored under REPEAT_MODE, which
   * getRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
  {
    // First update player
    if (audioService != null)
      audioService.setRepeatMode(mode);

    // Next update current playlist
    if (playlist != null)
      playlist.repeatMode = mode;

    // Update indicator
    updateRepeatIndicator(mode);

    // Update preferences for startup
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0)
      showToast(toastText);
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument; back or
   * an outside tap goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message,
    DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).
      setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows exactly one of play and pause: pause only when asked for and the player holds this
   * screen's playlist, so a different list playing elsewhere leaves play visible.
   */
  private void updatePlayPauseButtons(boolean show)
  {
    show = show && isPlayingCurrentPlaylist();

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (show)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (show)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * False without a bound cache service or with a null or empty name; otherwise checks that the
   * file exists at the path the cache service gives.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
      new File(audioCacheService.getCachePath(fileName)).exists();
  }

  /**
   * Null gives false, and so does a URI equal to lastFailedUrl; while lastFailedUrl is null every
   * non-null URI counts as new.
   */
  private boolean isNewUrl(String url)
  {
    return url != null && !url.equals(lastFailedUrl);
  }

  /**
   * Stores the pending pair, then after confirmation opens the system write-settings screen for
   * this package with request code 50; onActivityResult continues to the storage step if writing
   * is now allowed.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {
            case DialogInterface.BUTTON_NEGATIVE:
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
              }

            case DialogInterface.BUTTON_POSITIVE:
              {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse(
                  "package:com.syreno.diamondplatnumz.tetema.letra.musica.newmp3"));
                startActivityForResult(intent, 50);
                return;
              }

            default:
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                return;
              }
          }
        }
      },
      new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  // Hands a newly loaded playlist to the player while keeping its current track.
  private void syncPlaylistWithService(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        // prepareComparison is called before equalsPlaylist; when the player's list already equals
        // this screen's list, the index work is skipped and only the player state is copied.
        Playlist.prepareComparison();
        if (!servicePlaylist.equalsPlaylist(playlist))
        {
          // A player list that is not the same playlist at all is left in the player and the
          // method returns without handing over the new one.
          if (!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          // The player's index is trusted only when its item there is the one playing; otherwise
          // the playing item is searched in the new list, first as an item and then by URI.
          // Example: player index 3 but the playing track now sits at 5 in the new list, so 5 is
          // used.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
            audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            else
              index = -1;
          }
          // An index of -1 or out of range leaves the new list's own current index unchanged.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        newPlaylist.playerState = audioService.getState();
      }
      // If the player held no list, the new list is handed over without index or state copying.
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Null or empty text is ignored; otherwise the single Toast is created once and its text
   * replaced.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * A color of -1 means no swatch color: the text color of the toolbar theme is used, and without
   * that theme iconColor keeps its previous value. The inactive color is the icon color dimmed
   * through the toolbar theme, or equal to it when there is no theme.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
        iconColor = color;
      }
    }
    else
      iconColor = color;

    inactiveIconColor = iconColor;
    int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
      inactiveIconColor = ThemeUtils.getDimmedColor(
        ThemeUtils.getThemedContext(this, toolbarThemeId), iconColor);

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(iconColor);
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setTextColor(iconColor);
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    // Shuffle and repeat are painted dimmed here whatever their mode; updateModeIndicators
    // repaints them to match the stored modes.
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setTextColor(iconColor);
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and that a ringtone is only set on a device with a cellular radio;
   * then hands item, folder and type to SetRingtoneService, whose outcome is broadcast back.
   */
  private void setRingtoneFromItem(int i, int ringtoneType)
  {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state))
    {
      String unable = getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem item = playlist.isValidIndex(i) ?
      playlist.getItem(i) : null;
    if (item != null)
    {
      if (item.sourceType.isLiveStream())
      {
        String unable = getString(R.string.unable_to_set_live_stream,
          getRingtoneTypeName(ringtoneType));
        Toast.makeText(this, unable, Toast.LENGTH_LONG).show();
      }
      else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
      {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
          Toast.LENGTH_LONG).show();
      }
      else
      {
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra(
          "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.AUDIO_ITEM",
          item);
        setRingtoneIntent.putExtra(
          "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.AUDIO_FOLDER",
          playlist.folder);
        setRingtoneIntent.putExtra(
          "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.RINGTONE_TYPE",
          ringtoneType);
        startService(setRingtoneIntent);
      }
    }
    else
      Toast.makeText(this, R.string.error_could_not_get_selected_item,
        Toast.LENGTH_LONG).show();
  }

  /**
   * Looks up the total time view on first use and keeps it; a missing view makes the call do
   * nothing.
   */
  private void setTotalTime(String time)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(time);
  }

  /**
   * Moves the list's current index first, then proceeds only when the adapter has a row at the
   * index and the player is known. The list is handed to the player and playback starts through a
   * TRACK_INDEX intent; when not bound yet, a bind is requested and the UI refresh waits for
   * onServiceConnected.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
      playlist.setCurrentIndex(index);
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    if ((adapter != null ? adapter.getItem(index) : null) != null &&
      audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoResume(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
        audioService.getClass());
      playIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TRACK_INDEX",
        index);
      startService(playIntent);
      // Dropping the cached title view makes refreshPlayerUi treat the title as stale and write
      // the player's now-playing text.
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceStarted = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }

  private void setCurrentTime(String time)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(time);
  }

  /**
   * Returns "audio_event"; the lower-casing gives that result every time.
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps the three RingtoneManager types to display names; any other type throws
   * IllegalArgumentException, so callers pass only those three.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * The text is stored in statusText even when the view is missing, so a later save and restore
   * still carries it.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  /**
   * Publishes a fresh playlist shell (id, modes from preferences, owner class) as the manager's
   * current playlist, then sends EXPAND with the four resource array ids and the file name, asking
   * for a save afterwards. Refresh progress shows until the PLAYLIST_EXPANDED or ERROR broadcast
   * calls endRefresh.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.action.EXPAND",
      null, getApplicationContext(), Audio488818_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Audio488818/playlist_922000_702461_488818";
    expander.source = Playlist.Source.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio488818_PlaylistManager.setCurrentPlaylist(expander.build());

    expandIntent.putExtra(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILES_RES_ID",
      R.array.Audio488818_track_files);
    expandIntent.putExtra(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.TITLES_RES_ID",
      R.array.Audio488818_track_titles);
    expandIntent.putExtra(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Audio488818_track_descriptions);
    expandIntent.putExtra(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
      R.array.Audio488818_track_types);
    expandIntent.putExtra(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILENAME",
      "Audio488818_playlist.json");
    expandIntent.putExtra(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
      true);
    startService(expandIntent);
    beginRefresh();
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
   * saved by saveListPosition (0 if none). Playback starts only when the player is stopped, or
   * paused on a different playlist: isStopped() || (isPaused() && !samePlaylist). A player
   * playing, or paused on this list, is left alone.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
        R.layout.audio_list_row_audio488818));
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }

    if (playlist != null && audioService != null)
    {
      if (autoPlayTrackIndex >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrackAt(autoPlayTrackIndex);
        autoPlayTrackIndex = -1;
      }
      else
      {
        // Without a refresh request nothing is played and the flag is left as it is.
        if (!needsPlaylistRefresh)
          return;
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
          playTrackAt(0);
      }
      needsPlaylistRefresh = false;
    }
  }

  /**
   * Modes live in a named preferences file, apart from getPreferences, which holds the list
   * position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * With preferences present the stored name, default OFF, goes through valueOf, which throws
   * IllegalArgumentException for a name that is not a constant and does not return null; the
   * playlist and player fallbacks are reached only when getPrefs gives null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode;
    if (prefs != null)
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
        Playlist.RepeatMode.OFF.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (playlist != null)
        return playlist.repeatMode;
      if (audioService != null)
        return audioService.getRepeatMode();
      mode = Playlist.RepeatMode.OFF;
    }
    return mode;
  }

  /**
   * Same rule as getRepeatMode, with SEQUENTIAL as the default name and the PLAYLIST_MODE key.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode;
    if (prefs != null)
      mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
        Playlist.ShuffleMode.SEQUENTIAL.name()));
    else
      mode = null;
    if (mode == null)
    {
      if (playlist != null)
        return playlist.shuffleMode;
      if (audioService != null)
        return audioService.getShuffleMode();
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Saves the first fully visible row (0 when none is) plus, with a playlist, its player state and
   * current index; commit writes before returning, so refreshPlaylistView reads the new row.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
        position = 0;
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both player and playlist exist and isSamePlaylist matches; it gates seeking,
   * prev and next through the player, and all broadcasts in AudioServiceReceiver.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist());
  }

  // Brings the rows' cache states in line with the cache and the player, in place of a pass that
  // is still running.
  private void startCacheSync()
  {
    if (cacheSyncTask != null)
      cacheSyncTask.cancel(true);
    cacheSyncTask = new CacheSyncTask();
    // doInBackground reads everything through owner, so it must be set before execute.
    cacheSyncTask.owner = this;
    cacheSyncTask.execute();
  }

  /**
   * Before Android 6.0 there is no runtime grant for writing settings, so the answer there is
   * true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE gives false.
   */
  private boolean hasCellularRadio()
  {
    TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
      telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  // Shows refresh progress, or remembers to do so once the menu item exists.
  private void beginRefresh()
  {
    boolean pending;
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      pending = false;
    }
    else
      pending = true;
    refreshProgressActive = pending;
  }

  /**
   * Looks up the seek bar if it was cleared, zeroes it and resets the time text.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Also clears refreshProgressActive, so rebuilding the menu does not bring the progress view
   * back.
   */
  private void endRefresh()
  {
    if (refreshMenuItem != null)
      MenuItemCompat.setActionView(refreshMenuItem, null);
    refreshProgressActive = false;
  }

  /**
   * The seek bar is looked up again on each call because onStop clears it. Controls are live only
   * while the player holds this screen's playlist; otherwise they go idle with the no_track title.
   */
  private void refreshPlayerUi()
  {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrackLoaded())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when no title view is cached, no status is set, or the
          // status is still no_track, so a text already shown stays.
          if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String time;
          if (position != -1)
          {
            seekBar.setProgress(position);
            time = TimeFormatter.format(position);
          }
          else
          {
            seekBar.setProgress(0);
            time = "0:00";
          }
          setCurrentTime(time);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Starts per-second polling while the player is playing; progressUpdater stops
          // scheduling itself once playback halts.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
        else
          seekBar.setProgress(0);

        // Only drags by the user act: the player seeks when it holds this screen's list, and the
        // time text follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(
          new SeekBar.OnSeekBarChangeListener()
          {
            @Override
            public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
              if (fromUser && audioService != null)
              {
                if (isPlayingCurrentPlaylist())
                  audioService.seekTo(progress);
                setCurrentTime(TimeFormatter.format(progress));
              }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar bar)
            {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar bar)
            {
            }
          });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      // Show idle controls.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      resetBlinker();
      // The rows are redrawn so none keeps showing a playing state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  /**
   * The playlist is published to the manager before the SAVE intent is sent, so the manager has
   * the list to write to the JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.action.SAVE",
      null, this, Audio488818_PlaylistManager.class);
    intent.putExtra(
      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILENAME",
      "Audio488818_playlist.json");
    Audio488818_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startBlinker()
  {
    if (blinker != null)
      blinker.start();
  }

  /**
   * Needs the time view: once stopped, the view is forced visible whatever phase the blinker
   * stopped in.
   */
  private void resetBlinker()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Negative positions are ignored, such as -1 from a row with no adapter position.
   */
  @Override
  public final void onPlaylistItemClicked(int position)
  {
    if (position < 0)
      return;
    playTrackAt(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu item's group id names the action and its item id carries the row position, which
   * onContextItemSelected reads back. Group 6 is track info, 1 ringtone (only with a cellular
   * radio), 2 notification sound, 3 alarm sound, 4 share.
   */
  @Override
  public final void populateContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if (ringtoneEnabled && hasCellularRadio())
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      if (item != null)
      {
        // Groups 11 to 19 are the cache and playback actions, each added only where
        // onContextItemSelected would act on this row.
        CacheItem cacheItem = audioCacheService != null ?
          audioCacheService.getCacheItem(item.uri) : CacheItem.empty();
        // A row counts as downloading while QUEUED or DOWNLOADING; without a cache service an
        // empty cache item stands in, so no download entries appear.
        boolean downloading = cacheItem.status == CacheItem.Status.QUEUED ||
          cacheItem.status == CacheItem.Status.DOWNLOADING;
        // The row is the playing one when the player holds this list and the row is its current
        // index.
        boolean playingRow = audioService != null &&
          playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
        if (audioCacheService != null && item.isCacheable() && !item.sourceType.isLiveStream() &&
          !cacheItem.pinned && !downloading)
        {
          menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading)
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        // Play appears for rows not playing, or when the player is paused or stopped; a pinned row
        // offers play-downloaded instead of plain play.
        if (!playingRow || audioService.isPaused() || audioService.isStopped())
        {
          if (cacheItem.pinned)
            menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
          else
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (playingRow && audioService.isPlaying())
          menu.add(16, position, 0, R.string.audio_context_menu_pause);
        if (playingRow && !audioService.isStopped())
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
        // Restart appears when the cache item has saved progress above 0, or when this row is
        // playing or paused.
        if (audioService != null && (cacheItem.progress > 0 ||
          playingRow && (audioService.isPlaying() || audioService.isPaused())))
          menu.add(18, position, 0, R.string.audio_context_menu_restart);
        if (cacheItem.pinned)
          menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio488818_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * The up navigation target counts as reachable only under the material theme style.
   */
  @Override
  protected boolean isParentReachable()
  {
    return sharedHelper.isThemeStyle(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Code 50 is the write-settings screen; its resultCode is not used, canWrite is checked instead,
   * and on success the storage step resumes with the saved sound kind and row.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
          requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands this screen's list to the player and starts at its current index (0 without a
   * list); pause and stop forward the player's own actions.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null)
      return;

    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
        playIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYER_TYPE",
          0);
        startService(playIntent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
        startService(new Intent(audioService.getPauseAction(), null, this,
          audioService.getClass()));
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this,
          audioService.getClass()));
    }
    else if (id == R.id.prev)
    {
      // When the player holds this list it moves the track; otherwise only the list's cursor moves
      // and rows redraw, without starting playback.
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this,
          audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.moveToPrevious();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isPlayingCurrentPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this,
          audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.moveToNext(Playlist.Advance.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between two modes; repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each
      // step with a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      else
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      switch (getRepeatMode())
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
            getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
            getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF,
            getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Item id -1 means no row, so the base class handles it. Every action that does not reach super
   * ends by returning true, including disabled or failed ones.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    if (itemId == -1)
      return super.onContextItemSelected(item);

    int groupId = item.getGroupId();
    if (groupId != 6)
    {
      Intent shareIntent = null;
      boolean cacheChanged = false;
      groups: switch (groupId)
      {
        // Groups 1 to 3 use the sound kind as request code: with settings writable the storage
        // step runs at once, otherwise the write-settings screen comes first.
        case 1:
          if (ringtoneEnabled)
          {
            if (canWriteSettings())
            {
              requestStorageAndSetRingtone(1, itemId);
              return true;
            }
            requestWriteSettings(1, itemId);
            return true;
          }
          break;

        case 2:
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              requestStorageAndSetRingtone(2, itemId);
              return true;
            }
            requestWriteSettings(2, itemId);
            return true;
          }
          break;

        case 3:
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              requestStorageAndSetRingtone(3, itemId);
              return true;
            }
            requestWriteSettings(3, itemId);
            return true;
          }
          break;

        case 4:
          if (shareEnabled)
          {
            if (playlist != null)
            {
              AudioItem selected = playlist.getItem(itemId);
              if (selected != null)
              {
                String label = buildTrackLabel(selected);
                // The station name fallback is used only when the built label is empty.
                String shareText = label.length() == 0 ?
                  getString(R.string.listening_to, StationNames.getName(this, stationIndex)) :
                  label;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            if (shareIntent != null)
            {
              startActivity(shareIntent);
              return true;
            }
          }
          break;

        default:
          {
            switch (groupId)
            {
              case 11:
                if (playlist != null)
                {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null && selected.isCacheable() &&
                    !selected.sourceType.isLiveStream())
                  {
                    // Two fresh request codes keep the autoplay and reload PendingIntents from
                    // matching and replacing earlier ones.
                    int requestCode = RequestCodeGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = selected.title;
                    // The autoplay PLAY intent carries the track index, playlist id, manager
                    // action prefix, title and a PendingIntent that reloads the saved playlist;
                    // the cache starts it once the download allows playback.
                    Intent playIntent = new Intent(
                      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.audio.action.PLAY",
                      null, this, AudioService.class);
                    playIntent.putExtra(
                      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TRACK_INDEX",
                      itemId);
                    playIntent.putExtra(
                      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYER_TYPE",
                      0);
                    if (currentPlaylist != null)
                      playIntent.putExtra(
                        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYLIST_ID",
                        currentPlaylist.id);
                    playIntent.putExtra(
                      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio488818_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                      playIntent.putExtra(
                        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TITLE",
                        title);
                    Intent loadIntent = Audio488818_PlaylistManager.createLoadIntent(this,
                      "Audio488818_playlist.json");
                    playIntent.putExtra(
                      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                      playIntent, 0);
                    if (autoplayIntent != null)
                    {
                      // With the cache service bound the download starts directly; otherwise a
                      // DOWNLOAD intent carries the URI and autoplay intent to AudioCacheService.
                      if (audioCacheService != null)
                      {
                        audioCacheService.startDownload(selected.uri, false, true, autoplayIntent);
                        // This break leaves only the inner switch, so the path ends at the
                        // analytics calls and returns true.
                        break;
                      }
                      Intent downloadIntent = new Intent(
                        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra(
                        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI",
                        selected.uri);
                      downloadIntent.putExtra(
                        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY",
                        true);
                      downloadIntent.putExtra(
                        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                      startService(downloadIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                break groups;

              // Same download path as group 11 but without autoplay.
              case 12:
                if (playlist != null)
                {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null && selected.isCacheable() &&
                    !selected.sourceType.isLiveStream())
                  {
                    if (audioCacheService != null)
                    {
                      audioCacheService.download(selected.uri);
                      return true;
                    }
                    Intent downloadIntent = new Intent(
                      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra(
                      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI",
                      selected.uri);
                    downloadIntent.putExtra(
                      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY",
                      false);
                    startService(downloadIntent);
                    return true;
                  }
                }
                break groups;

              // Cancelling needs the bound cache service; without it the action falls through and
              // returns true.
              case 13:
                if (playlist != null && audioCacheService != null)
                {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null)
                  {
                    audioCacheService.cancelDownload(selected.uri);
                    return true;
                  }
                }
                break groups;

              case 14:
              case 15:
                playTrackAt(itemId);
                break;

              // Pause and stop act only on the row the player holds as current in this list.
              case 16:
                if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId))
                {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass()));
                  return true;
                }
                break groups;

              case 17:
                if (audioService != null && playlist != null &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(itemId))
                {
                  audioService.resumePosition = 0;
                  audioService.setAutoResume(false);
                  startService(new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass()));
                  return true;
                }
                break groups;

              // On the playing row the player seeks to 0 and the saved progress is cleared; on
              // other rows only the saved progress is cleared, and only through a bound cache
              // service. Rows redraw when something changed.
              case 18:
                if (audioService != null && playlist != null)
                {
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemId))
                  {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                      audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                    cacheChanged = true;
                  }
                  else if (audioCacheService != null)
                  {
                    audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                    cacheChanged = true;
                  }
                  if (cacheChanged)
                  {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                      adapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                break groups;

              // Deletes the cached file directly through the bound service, otherwise through a
              // DELETE intent.
              case 19:
                if (playlist != null)
                {
                  AudioItem selected = playlist.getItem(itemId);
                  if (selected != null)
                  {
                    if (audioCacheService != null)
                    {
                      audioCacheService.deleteCachedFile(selected.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent(
                      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra(
                      "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI",
                      selected.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                break groups;

              default:
                return super.onContextItemSelected(item);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;
          }
      }
    }
    else if (playlist != null)
    {
      // Group 6: the item is held as pending and the progress dialog shown; onPrepareDialog starts
      // the actual lookup.
      AudioItem selected = playlist.getItem(itemId);
      if (selected != null)
      {
        selected.sourceType.isLiveStream();
        pendingTrackItem = selected;
        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
      }
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio488818_activity_title);

    // NO_ID leaves the inflated root's own id in place; a failed inflate hides the stub.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(ViewStub.NO_ID);
      if (musicControls.inflate() == null)
        musicControls.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);

    // The layout must contain the recycler; no null check follows.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationIndex == -1)
      stationIndex = StationNames.getDefaultIndex(this);

    // True when the info dialog was showing or a lookup was pending before recreation; in that
    // case the load below asks for max age 0.
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null)
        trackInfoPending = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
      trackInfoPending = false;

    Intent startIntent = getIntent();
    if (startIntent != null)
    {
      // Read once here; onServiceConnected or refreshPlaylistView plays it later.
      autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }

    needsPlaylistRefresh = false;
    // When the manager is already loading, no new load starts; its broadcast will deliver the
    // result.
    if (!Audio488818_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio488818_track_types,
        R.array.Audio488818_track_files);
      // Expandable lists are loaded from the saved JSON and arrive by broadcast; otherwise the
      // list is built from the resource arrays here and shown at once.
      if (playlistExpandable)
      {
        refreshNeeded = true;
        loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        // Build the playlist directly from the resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio488818/playlist_922000_702461_488818";
        Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
          R.array.Audio488818_track_files,
          R.array.Audio488818_track_titles,
          R.array.Audio488818_track_descriptions,
          R.array.Audio488818_track_types);
        resourceExpander.source = Playlist.Source.AUTOMATIC;
        resourceExpander.shuffleMode = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = getClass().getName();
        playlist = resourceExpander.build();
        refreshPlaylistView();
        startCacheSync();
      }
    }
    else
    {
      // A fresh start recomputes the flags; a restored instance keeps the values read from the
      // bundle.
      if (savedInstanceState == null)
      {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio488818_track_types,
          R.array.Audio488818_track_files);
      }
      if (Audio488818_PlaylistManager.isExpanding(this))
        beginRefresh();
    }

    // Volume keys on this screen change the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display defaultDisplay =
      ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null)
      rotation = defaultDisplay.getRotation();

    // -1 applies the toolbar theme's text color until onToolbarSwatchReady supplies a real one.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case TRACK_INFO_DIALOG_ID:
        {
          // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach the
          // dialog's views.
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          return new AlertDialog.Builder(this).
            setCancelable(true).
            setView(trackInfoView).
            setPositiveButton(android.R.string.ok,
              new DialogInterface.OnClickListener()
                {
                  @Override
                  public final void onClick(DialogInterface dialog, int which)
                  {
                    showingTrackInfo = false;
                  }
                }).
            setOnCancelListener(
              new DialogInterface.OnCancelListener()
                {
                  @Override
                  public final void onCancel(DialogInterface dialog)
                  {
                    showingTrackInfo = false;
                  }
                }).
            create();
        }

      case GETTING_TRACK_INFO_DIALOG_ID:
        {
          ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener()
              {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                  // Cancelling stops the lookup and removes the dialog so the next showDialog
                  // builds a fresh one; with no task running, cancel only dismisses it.
                  if (trackInfoTask != null)
                  {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                  }
                }
              }
          );
          return progressDialog;
        }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is shown as an action with its icon when enabled, otherwise removed from the
    // menu.
    if (shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // The refresh item is kept only when refreshNeeded; progress that was requested before the
    // menu existed is applied now.
    if (refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressActive)
        beginRefresh();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
          break;
        }

      case R.id.refresh:
        {
          // The list position is saved before expanding so refreshPlaylistView restores it when
          // the expanded list arrives.
          saveListPosition();
          expandPlaylist();
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          handled = true;
          break;
        }

      case R.id.repeat_mode_all:
        {
          if (playlist != null)
          {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
            break;
          }
          handled = false;
          break;
        }

      case R.id.repeat_mode_off:
        {
          if (playlist != null)
          {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
            break;
          }
          handled = false;
          break;
        }

      case R.id.repeat_mode_single:
        {
          if (playlist != null)
          {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
            break;
          }
          handled = false;
          break;
        }

      case R.id.share:
        {
          String trackText = "";
          // With a loaded track the text is listening_to plus the now-playing text (skipped when
          // it is no_track), then the URI if shareable; otherwise the list's current item is
          // described by buildTrackLabel; an empty result falls back to the station name.
          if (audioService != null && audioService.hasTrackLoaded())
          {
            String desc = audioService.getNowPlayingText();
            if (desc != null && desc.length() > 0 &&
              !desc.equals(getString(R.string.no_track)))
            {
              trackText = getString(R.string.listening_to, desc);
            }
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.isUrlShareable())
            {
              if (trackText.length() > 0)
                trackText = trackText + " ";
              trackText = trackText + audioItem.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            trackText = buildTrackLabel(playlist.getCurrentItem());
          }

          String shareText = trackText.length() == 0 ?
            getString(R.string.listening_to, StationNames.getName(this, stationIndex)) :
            trackText;
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("text/plain");
          shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          startActivity(shareIntent);
          handled = true;
          break;
        }

      // The shuffle entries report unhandled, so the base class also receives them after the mode
      // is set.
      case R.id.shuffle_mode_off:
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
          handled = false;
          break;
        }

      case R.id.shuffle_mode_on:
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
          handled = false;
          break;
        }

      case R.id.stop:
        {
          if (audioService != null)
            startService(new Intent(audioService.getStopAction(), null, this,
              audioService.getClass()));
          handled = true;
          break;
        }

      default:
        handled = false;
        break;
    }

    if (!handled)
      return super.onOptionsItemSelected(item);
    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }

  /**
   * Runs on each showDialog. For the info dialog each field shows its rows when non-empty and
   * hides them otherwise; for the progress dialog it starts the lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == TRACK_INFO_DIALOG_ID)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // An empty or null title shows the track_has_no_title text.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
            trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it applies after the new text is laid out; the saved
              // offset is restored only on this path.
              scrollView.post(
                new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  }
              );
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == GETTING_TRACK_INFO_DIALOG_ID)
    {
      final AudioItem audioItem = pendingTrackItem;
      if (audioItem != null)
      {
        // A live stream whose URI is new gets a DownloadTask with the stream callback; a URI equal
        // to lastFailedUrl shows empty metadata straight away.
        if (audioItem.sourceType.isLiveStream())
        {
          if (isNewUrl(audioItem.uri))
          {
            pendingTrackItem = audioItem;
            DownloadTask.TrackCallback listener = new Audio488818_StreamInfoCallback(this, audioItem);
            DownloadTask streamTask = new DownloadTask(listener);
            trackInfoTask = streamTask;
            streamTask.execute(audioItem.uri);
            return;
          }
          showTrackInfo(audioItem, IcecastMetadata.empty());
          return;
        }

        // Non-stream items use an AssetInfoTask for packaged assets or a FileInfoTask otherwise,
        // both reporting to the file info callback.
        pendingTrackItem = audioItem;
        TrackInfoLoadCallback listener = new Audio488818_FileInfoCallback(this, audioItem);
        if (audioItem.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          trackInfoTask = assetTask;
          try
          {
            String fileName = audioItem.uri;
            // A recreated screen may prepare this before its playlist is loaded again.
            Playlist owner = playlist != null ? playlist : Audio488818_PlaylistManager.getCurrentPlaylist();
            String folder = owner != null ? owner.folder : null;
            // An asset path is folder/file when the owning list has a non-empty folder, else the
            // bare file name; an IOException opening it shows the dialog with empty metadata.
            String assetPath = folder != null && !"".equals(folder) ?
              folder + "/" + fileName : fileName;
            assetTask.execute(getAssets().openFd(assetPath));
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (mainHandler != null)
            {
              mainHandler.post(
                new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      showTrackInfo(audioItem, IcecastMetadata.empty());
                    }
                  }
              );
            }
            return;
          }
        }
        FileInfoTask fileTask = new FileInfoTask(listener);
        trackInfoTask = fileTask;
        fileTask.execute(audioItem.uri);
        return;
      }

      // With nothing pending, the progress dialog is removed; the removal is posted so it runs
      // after the current showDialog call returns.
      if (mainHandler != null)
      {
        mainHandler.post(
          new Runnable()
            {
              @Override
              public void run()
              {
                removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
              }
            }
        );
      }
    }
  }

  /**
   * Checks the submenu entries that match the stored modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode())
        {
          case ONE_TRACK:
            checkedId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            checkedId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 match the sound kinds; an empty result array, as from an interrupted request,
   * counts as denial. The pending pair is cleared on every path.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable lists only: an EXPANDED status re-expands from resources, a SAVED status
   * reloads the JSON if older than one day.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.reset();
      PlaylistStatus status = Audio488818_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylistIfStale(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The scroll offset is read from the live view only while the info dialog is showing; otherwise
   * no offset is saved and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    savedInstanceState.putString("LastBad7Html", lastFailedUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // serviceStarted marks a bind already requested, so a second onStart before the connection
    // does not bind twice.
    if (!serviceBound && !serviceStarted)
    {
      serviceStarted = true;
      Intent startIntent = new Intent(
        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.audio.action.START",
        null, this, AudioService.class);
      startIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYER_TYPE",
        0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound beside the player; cacheBound keeps a later start from binding
    // it a second time.
    if (!cacheBound)
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
        Context.BIND_AUTO_CREATE);
    // Each receiver is registered once per start; onStop unregisters it and nulls the field so the
    // next onStart registers again.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.STATE_CHANGED");
      filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.POSITION_CHANGED");
      filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.TRACK_CHANGED");
      filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter(
        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }
    // Before the player connects this shows idle controls; onServiceConnected refreshes again.
    refreshPlayerUi();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Saves an expandable list unless the manager is already saving.
    if (playlistExpandable && !Audio488818_PlaylistManager.isSaving(this))
      savePlaylist();
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // A bind still waiting for onServiceConnected is released too.
    if (serviceBound || serviceStarted)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
    }
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Both views are dropped so the next start looks them up again and refreshPlayerUi rewrites
    // the title.
    trackTitleView = null;
    seekBar = null;
    endRefresh();
  }

  /**
   * A background of -1 means the swatch has no color, so only the text color is applied.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    if (backgroundColor != -1)
    {
      toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null)
        controls.setBackgroundColor(toolbarColor);
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.RINGTONE_SET"
        .equals(action))
      {
        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles Audio488818_PlaylistManager results: LOADED and EXPANDED install the new list,
   * NOT_LOADED starts an expansion from resources, and an ERROR with ERROR_EXPANDING ends the
   * refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loadIntoPlayer = true;
      if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.broadcast.PLAYLIST_LOADED"
        .equals(action))
      {
        // The check runs against the list held before replacement: the loaded list goes into the
        // player only when a player exists and holds no list or the same playlist.
        if (audioService == null ||
          audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          loadIntoPlayer = false;
        }

        // keep the saved modes on the loaded playlist
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadPlaylist = Audio488818_PlaylistManager.getCurrentPlaylist();
        if (loadPlaylist != null)
        {
          playlist = loadPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          savePlaylist();
          if (loadIntoPlayer)
          {
            // loadIntoPlayer is true only with a non-null player, so audioService is set here.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          refreshPlayerUi();

          // restore the blinker if we were playing this list
          if (audioService != null && isPlayingCurrentPlaylist() &&
            audioService.getState() == AudioService.State.Paused)
          {
            startBlinker();
          }
          startCacheSync();
        }
        return;
      }

      if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action))
      {
        expandPlaylist();
        return;
      }

      if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action))
      {
        if (audioService == null ||
          audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
        {
          loadIntoPlayer = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadPlaylist = Audio488818_PlaylistManager.getCurrentPlaylist();
        if (loadPlaylist != null)
        {
          playlist = loadPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistWithService(playlist);
          refreshPlaylistView();
          updateModeIndicators();
          if (loadIntoPlayer)
          {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          startCacheSync();
        }
        endRefresh();
        return;
      }

      // Only ERROR broadcasts reach the status switch; PLAYLIST_SAVED and unknown actions do
      // nothing.
      if (!"com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action) &&
        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818.PlaylistManager.broadcast.ERROR"
          .equals(action))
      {
        String statusName = intent.getStringExtra(
          "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;

            case ERROR_EXPANDING:
              endRefresh();
              return;

            default:
              return;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Player broadcasts update the controls only while the player holds this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Ignore player broadcasts if not current.
      if (!isPlayingCurrentPlaylist())
        return;

      if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra(
          "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.STATE");
        intent.getIntExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYER_TYPE", 0);
        switch (AudioService.State.valueOf(stateName))
        {
          // Preparing shows the pause button and zeroes the time; Stopped resets the bar and
          // blanks the title unless it already reads no_track; Playing does a full refresh; Paused
          // starts blinking.
          case Preparing:
            {
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              updatePlayPauseButtons(true);
              resetBlinker();
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTime("0:00");
              break;
            }

          case Stopped:
            {
              resetSeekBar();
              updatePlayPauseButtons(false);
              resetBlinker();
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;
            }

          case Playing:
            {
              refreshPlayerUi();
              updatePlayPauseButtons(true);
              resetBlinker();
              break;
            }

          case Paused:
            {
              updatePlayPauseButtons(false);
              startBlinker();
              break;
            }

          default:
            break;
        }

        // Update progress indicators.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }

      if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int position = intent.getIntExtra(
            "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }

      if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.NOW_PLAYING_TEXT_CHANGED"
        .equals(action))
      {
        String text = intent.getStringExtra(
          "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track; while stopped with a status other than no_track, a
        // non-empty text is replaced by an empty one.
        if (text != null && text.length() != 0)
        {
          // Don't replace the status message while stopped.
          if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
          text = getString(R.string.no_track);
        setTrackTitle(text);
        return;
      }

      // Only ERROR carries a message; TRACK_CHANGED is taken without action here.
      if (!"com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.TRACK_CHANGED".equals(action) &&
        "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.ERROR".equals(action))
      {
        String errorText = intent.getStringExtra(
          "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.ERROR_MESSAGE");
        if (errorText != null)
          setTrackTitle(errorText);
      }
    }
  }

  // Brings the cache states of the playlist items in line with the cache and the player.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; doInBackground reads its fields from the background
     * thread.
     */
    Audio488818 owner;

    /**
     * Returns whether any cache state changed. Pinned entries whose file is missing, or with
     * caching off, are unpinned; unpinned DOWNLOADED entries are pinned when the file exists and
     * caching is on, else reset to NONE. Without a bound cache service or a playlist it returns
     * false.
     */
    @Override
    protected final Object doInBackground(Object[] args)
    {
      Playlist playlist = owner.playlist;
      boolean playlistChanged = false;
      if (playlist != null && owner.audioCacheService != null)
      {
        boolean autoCache = CacheSettings.isCacheEnabled();
        boolean queueAll = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null)
        {
          boolean playingCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When the player holds another list, the empty item stands in, so isSameAs finds no
          // playing row.
          AudioItem currentItem = playingCurrentPlaylist ? owner.audioService.getCurrentItem() :
            AudioItem.empty();
          int count = owner.playlist.size();
          playlistChanged = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null)
              continue;

            String fromURI = item.uri;
            boolean isCurrentlyPlayingThis = item.isSameAs(currentItem);
            if (owner.audioCacheService.isCached(fromURI))
            {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromURI);
              if (cacheItem.pinned)
              {
                if (!(autoCache && owner.isCachedFilePresent(cacheItem.fileName)))
                {
                  owner.audioCacheService.setPinned(fromURI, false);
                  playlistChanged = true;
                }
              }
              else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
              {
                if (autoCache && owner.isCachedFilePresent(cacheItem.fileName))
                  owner.audioCacheService.setPinned(fromURI, true);
                else
                  owner.audioCacheService.setStatus(fromURI, CacheItem.Status.NONE);
                playlistChanged = true;
              }

              // The status comes from the snapshot taken before the pin updates above, so changes
              // made earlier in this pass are not seen here.
              CacheItem.Status cacheState = cacheItem.status;
              // With auto-download on, QUEUED entries for cacheable non-stream items are
              // downloaded; a PLAYING or STREAMING entry that is not the playing row becomes
              // STOPPED.
              if (queueAll && cacheState == CacheItem.Status.QUEUED)
              {
                if (item.isCacheable() && !item.sourceType.isLiveStream())
                  owner.audioCacheService.download(item.uri);
              }
              else if ((cacheState == CacheItem.Status.PLAYING ||
                cacheState == CacheItem.Status.STREAMING) &&
                (!playingCurrentPlaylist || !isCurrentlyPlayingThis))
              {
                // Remove stuck caching state.
                owner.audioCacheService.setStatus(fromURI, CacheItem.Status.STOPPED);
                playlistChanged = true;
              }
            }

            // The playing row's status is set from the player: STREAMING or PLAYING while playing,
            // PAUSED while paused; when neither, the row is skipped without marking a change.
            if (playingCurrentPlaylist && isCurrentlyPlayingThis)
            {
              // Make sure caching state matches player state.
              if (owner.audioService.isPlaying())
              {
                if (owner.audioService.isStreaming())
                  owner.audioCacheService.setStatus(fromURI, CacheItem.Status.STREAMING);
                else
                  owner.audioCacheService.setStatus(fromURI, CacheItem.Status.PLAYING);
              }
              else
              {
                if (!owner.audioService.isPaused())
                  continue;
                owner.audioCacheService.setStatus(fromURI, CacheItem.Status.PAUSED);
              }
              playlistChanged = true;
            }
          }
        }
        else
        {
          // Without a player only the pin and DOWNLOADED rules apply; no playing states are
          // touched.
          int count = owner.playlist.size();
          playlistChanged = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = owner.playlist.getItem(i);
            if (item == null)
              continue;

            String fromURI = item.uri;
            if (owner.audioCacheService.isCached(fromURI))
            {
              CacheItem cacheItem = owner.audioCacheService.getCacheItem(fromURI);
              if (cacheItem.pinned)
              {
                if (autoCache && owner.isCachedFilePresent(cacheItem.fileName))
                  continue;
                owner.audioCacheService.setPinned(fromURI, false);
              }
              else
              {
                if (cacheItem.status != CacheItem.Status.DOWNLOADED)
                  continue;
                if (autoCache && owner.isCachedFilePresent(cacheItem.fileName))
                  owner.audioCacheService.setPinned(fromURI, true);
                else
                  owner.audioCacheService.setStatus(fromURI, CacheItem.Status.NONE);
              }
              playlistChanged = true;
            }
          }
        }
      }

      return new Boolean(playlistChanged);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Rows redraw only for a pass that finished uncancelled and changed something.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean playlistChanged = (Boolean)result;
      if (!isCancelled() && playlistChanged && owner.recyclerView != null)
      {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
