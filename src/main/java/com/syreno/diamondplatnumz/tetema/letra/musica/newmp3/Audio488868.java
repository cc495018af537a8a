/*
 * Shows one playlist of audio tracks with player controls, drives a separately running player
 * service, and keeps the list's download and cache state in step with a cache service. The
 * playlist is built here from resource arrays, or loaded or expanded by a playlist-manager service
 * whose results come back as local broadcasts. Each new playlist is handed to the player service,
 * shown through the list adapter, and followed by a background cache-sync pass. Player broadcasts
 * then drive the play and pause buttons, the seek bar, the title text and a blinking time label.
 * Both services are bound and the receivers registered in onStart, and all of them are released in
 * onStop, so live updates happen only between those two calls. Row context menus offer track info,
 * share, download and playback actions, and setting a track as a system sound, which first passes
 * through write-settings and storage permission steps.
 */
package com.syreno.diamondplatnumz.tetema.letra.musica.newmp3;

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

/**
 * Audio playlist activity.
 */
public class Audio488868 extends AndromoActivity implements
		View.OnClickListener,
		AudioListAdapter.PlaylistItemListener,
		AudioListAdapter.ContextMenuListener
{
	private static boolean firstRun = true;
	/** Decides whether the parent activity can be reached */
	private static AndromoActivity.ThemeHelper navigationHelper = new AndromoActivity.ThemeHelper();

	/** Associated audio_service that plays selected audio */
	private AudioService audioService = null;
	/** Set while we're bound to audio_service */
	private boolean serviceBound = false;
	/** Set while we're waiting for audio_service to start */
	private boolean serviceStarting = false;
	/** Local broadcast receiver for getting notifications from audio_service */
	private AudioServiceReceiver audioReceiver;
	/** Local broadcast receiver for getting notifications from SetRingtoneService */
	private SetRingtoneReceiver ringtoneReceiver;
	/** Local broadcast receiver for getting notifications from this activity's PlaylistManager service */
	private PlaylistManagerReceiver playlistReceiver;

	/** Last stream URI whose track info query failed */
	volatile String lastFailedUrl;

	/**
	 * Station index used for the fallback share text when a track yields no text of its own. It
	 * stays -1 until onCreate replaces it with StationNames' default index, so it is set before
	 * any menu can use it.
	 */
	int listenTargetId = -1;

	/** Handles playlist shuffling and repeat. */
	private Playlist playlist;

	private CacheStatusListener playlistSource;

	/** Local broadcast manager of this activity */
	private LocalBroadcastManager broadcastManager;

	/** Service that caches streaming and on-demand audio. */
	private AudioCacheService cacheService;

	/** Set while we're bound to the audio cache service */
	private boolean cacheBound;

	/** Asynchronous task for synchronizing UI with cache status */
	private CacheSyncTask cacheSyncTask;

	/** Saved results of track info query (for repopulating after orientation change) */
	int trackInfoScrollY;
	/**
	 * Filled by fillTrackInfo, written to and read back from the instance state, and read by
	 * onPrepareDialog to build the info dialog. fillTrackInfo sets artist, album and year to "",
	 * so those dialog sections stay hidden unless restored values are non-empty.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/** Current track info dialog */
	private View trackInfoView;
	/** Track whose info is being requested */
	AudioItem pendingTrackItem;
	/** Task that fetches the track info. */
	LoaderTask currentTask;
	/** Set after track info dialog was successfully loaded */
	boolean showingTrackInfo;

	/** Determines if playlist is expandable or not. */
	private boolean playlistExpandable;

	/** The RecyclerView that shows the playlist. */
	protected RecyclerView playlistView;

	/** The layout manager used by the RecyclerView. */
	protected LinearLayoutManager layoutManager;

	/** Set while track 0 should start once the playlist and player are ready */
	private boolean autoPlayPending;

	/** Set while the activity is being re-created after a configuration change */
	private boolean retainedForConfigChange;

	/** Display rotation at creation time */
	private int displayRotation = -1;

	/** Track to play once the playlist is loaded and bound to audio service */
	private int autoPlayTrack = -1;

	/** Menu item to indicate that we're expanding the playlist */
	private MenuItem refreshItem;

	/** Set when we are waiting for the options menu to be ready */
	private boolean refreshSpinnerPending;

	/** If this is true, player options menu has a refresh item. */
	private boolean refreshAvailable;

	/** Permission request in progress, -1 if none */
	private int pendingPermissionType = -1;

	/** Set to -1 if no track selected */
	private int pendingTrackIndex = -1;

	/** Determines whether we're using streaming or direct URL for online audio (default to STREAM) */
	private PlayerType streamType = PlayerType.STREAM;

	/** Context menu options */
	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate which context-menu entries populateContextMenu adds, and which groups
	 * onContextItemSelected acts on. shareIconEnabled decides whether the toolbar share action is
	 * pinned as an icon or removed from the options menu.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareIconEnabled = true;

	/** Progress updater */
	private SeekBar progressBar;

	/** Track progress */
	private TextView currentTimeView, totalTimeView, trackTitleView;

	/**
	 * Flipped on every blink tick, so the current-time label alternates between visible and
	 * invisible while the player is paused.
	 */
	private boolean blinkVisible = false;

	/**
	 * startBlink starts this controller when playback pauses, and showTimeAndStopBlink stops it
	 * and forces the label visible again. Each run of the runnable toggles the label once.
	 */
	private BlinkController blinkTimer = new BlinkController(
		new Runnable()
		{
			@Override
			public final void run()
			{
				// currentTimeView stays null until setCurrentTimeText looks it up, so a tick that
				// comes earlier does nothing.
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	/** String buffer for player status messages */
	private String statusText;

	/** Background color of the music controls */
	private int toolbarColor;

	/** Toast for showing custom alerts */
	private Toast toast = null;

	/** Tint colors of the player controls */
	private int iconTint = -0x20000001;
	/**
	 * Tint for the shuffle and repeat indicators. applyToolbarTheme sets it to a dimmed form of
	 * iconTint whenever the toolbar theme resolves.
	 */
	private int iconTintActive = -0x20000001;

	/** Layout controls */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Handles transitions between background tasks and the UI thread */
	private final Handler handler = new Handler();

	/**
	 * Called by the list adapter for a row tap. A negative position, such as RecyclerView's
	 * NO_POSITION of -1, is dropped before any playlist or service state is touched.
	 */
	@Override
	public final void onPlaylistItemClicked(int position)
	{
		if (position < 0)
		{
			return;
		}

        playTrackAt(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

    /** Plays the track at the specified position in the adapter. */
    private void playTrackAt(final int pos)
    {
        // The playlist cursor moves first, so the playlist handed to the service below already
        // points at the chosen row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(pos);
        }

        // Before refreshAdapter has attached an adapter there is no item to look up, so the tap
        // starts nothing.
        final AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(pos) : null;

        // With no connected player service nothing is started. The playlist index set above is
        // still kept.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            // Clearing the resume position and turning auto-resume off makes the chosen track
            // start at its beginning rather than at a remembered offset.
            audioService.resumePosition = 0;

            audioService.setAutoResume(false);

            // The action string comes from the service itself, and the track index travels as an
            // extra that the service reads to choose what to play.
            final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra(EXTRA_TRACK_INDEX, pos);
            startService(audioIntent);
            // Dropping the cached title view makes refreshPlayerUi look it up again and, because
            // it is then null, rewrite the title from the service's now-playing text.
            trackTitleView = null;
            // When already bound the controls refresh at once. Otherwise the bind is started and
            // serviceStarting is set so onStart does not bind a second time; playerConnection
            // refreshes the controls once the bind completes.
            if (serviceBound)
            {
                refreshPlayerUi();
            }
            else
            {
                serviceStarting = true;
                bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

	/** Audio cache service */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder iBinder)
		{
			// The binder carries a reference to the service object, which is read directly. The
			// cache files are set up before startCacheSync so the first sync pass runs after that
			// setup.
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadCache(CACHE_FILENAME);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Clearing cacheBound lets the next onStart bind the cache service again.
			cacheBound = false;
			playlistSource = null;
		}
	};

	/** Audio player */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder iBinder)
		{
			// serviceBound is set before refreshPlayerUi because the later steps and
			// isPlayingThisPlaylist depend on audioService being assigned.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			// A connection made while this playlist is paused resumes the blinking time label
			// right away, without waiting for a state broadcast.
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.State.Paused)
			{
				startBlink();
			}

			// If local playlist doesn't match playlist in service, load player's playlist
			if (playlist != null && audioService != null)
			{
				// There are three cases. If the service has no playlist, it gets this activity's
				// playlist. If it holds the same playlist, the activity adopts the service's copy,
				// with its current index and order, and points the adapter at it. If it holds a
				// different playlist, that playlist is left playing untouched.
				Playlist p = audioService.getPlaylist();
				if (p == null || p.size() == 0)
				{
					// Initialize playlist with version that's loaded for this activity
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(p))
				{
					// Use existing playlist from player service
					playlist = p;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(p);
					}
					startCacheSync();
				}

				// A track index from the launching intent takes priority over autoPlayPending.
				// Both are cleared here so a later refreshAdapter does not start the same track
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The shuffle and repeat indicators are redrawn from the saved preferences once the
			// service is known.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			// Only serviceBound is cleared here. serviceStarting is reset in onStop.
			serviceBound = false;
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// Every broadcast is dropped while the player is busy with another playlist, or is
			// unbound. That way these controls only show state for this activity's own list.
			if (!isPlayingThisPlaylist())
			{
				// Intentionally blank
			}
			else
			if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.STATE_CHANGED".equals(action))
			{
				final String state = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws if the state extra is missing or not an AudioService.State name.
				final AudioService.State enumState = AudioService.State.valueOf(state);
				// Each player state maps to one set of control updates. After the switch the list
				// is redrawn so each row can show its new play state.
				switch (enumState)
				{
					case Paused:
						// On pause the play button shows again and the elapsed time starts
						// blinking.
						updatePlayPauseButtons(false);
						startBlink();
						break;

					case Playing:
						// The full refresh re-reads the duration and position and restarts the
						// one-second progress updater, because the updater stops posting itself
						// once playback stops.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						showTimeAndStopBlink();
						break;

					case Preparing:
						// While a track is preparing its title is shown early, and the progress is
						// zeroed so no value left over from the previous track stays on screen.
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeAndStopBlink();
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						// On stop the progress is reset and the title is cleared. A title that
						// already reads as the "no track" string is kept, so that message is not
						// blanked.
						resetProgress();
						updatePlayPauseButtons(false);
						showTimeAndStopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}
				// The adapter may be null if the playlist has not loaded yet, so the redraw is
				// skipped in that case.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.POSITION_CHANGED".equals(action))
			{
				// The seek bar is null between onStop and the next refreshPlayerUi, so position
				// broadcasts in that window are ignored.
				if (progressBar != null)
				{
					final int seekPosition = intent.getIntExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else
			if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.NOW_PLAYING_TEXT");
				// An empty title shows the "no track" string. A real title that arrives while the
				// player is stopped is blanked, matching what the Stopped case does.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				if (   audioService != null
					&& audioService.getState() == AudioService.State.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
				{
					title = "";
				}
				setTrackTitle(title);
			}
			else
			if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.TRACK_CHANGED".equals(action))
			{
				// Intentionally blank
			}
			else
			if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.ERROR".equals(action))
			{
				// A player error replaces the track title. A null message leaves the current title
				// as it is.
				final String errorMessage = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (!"com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}
	}

	/** ID in preferences file for last playlist position */
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";

	/**
	 * Modes are stored by enum name. getShuffleMode and getRepeatMode read them back with valueOf,
	 * so renaming an enum constant invalidates saved values.
	 */
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Id given to every playlist this activity builds or expands, both in onCreate and in
	 * expandPlaylist.
	 */
	private static final String PLAYLIST_SOURCE = "Audio488868/playlist_922000_702461_488868";

	// The name of the manifest file where file and status information will be saved
	private static final String CACHE_FILENAME = "Audio488868_cache.dat";
	// The name of the file that playlist info will be saved to
	private static final String PLAYLIST_FILENAME = "Audio488868_playlist.json";

	/**
	 * Extra that carries the playlist row to play in the play intents sent to the player service.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.FROM_URI";
	private static final String EXTRA_PLAYLIST_FILENAME = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILENAME";

	/** Context menu groups; the permission groups double as permission request codes */
	private static final int SET_RINGTONE_PERMISSION = 1;
	private static final int SET_NOTIFICATION_PERMISSION = 2;
	private static final int SET_ALARM_PERMISSION = 3;
	private static final int SHARE_AUDIO_TRACK = 4;
	/**
	 * Context-menu groups double as action codes. Each entry's item id carries the list row, and
	 * onContextItemSelected reads both back.
	 */
	private static final int CONTEXT_MENU_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY_ITEM = 14;
	private static final int CONTEXT_MENU_PLAY_CACHE_ITEM = 15;
	private static final int CONTEXT_MENU_PAUSE_ITEM = 16;
	private static final int CONTEXT_MENU_STOP_ITEM = 17;
	private static final int CONTEXT_MENU_PLAY_FROM_START = 18;
	private static final int CONTEXT_MENU_DELETE_CACHE_ITEM = 19;

	/** Dialog IDs */
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * These dialog ids share the values 2 and 3 with the menu group constants, but they live in
	 * the separate managed-dialog id space.
	 */
	static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to continue a
	 * pending set-as-sound request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

	/** Builds the share text for a track */
	private String describeTrack(final AudioItem audioItem)
	{
		// Show artist, album and year if they're present with the title
		String title = "";
		// A null item yields an empty title inside the listening_to text. Example: title "Song"
		// with artist "A" and album "B" gives "Song (A, B)"; album "B" alone gives "Song (B)". A
		// track with no title falls back to its URI.
		if (audioItem != null)
		{
			title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					// The bracket starts with the first field present and adds a ", " before each
					// later one. Artist with year but no album gives "(A, Y)".
					String end = " (";
					if (hasArtist)
					{
						end += artist;
						if (hasAlbum)
						{
							end += ", " + album;
						}
						if (hasYear)
						{
							end += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							end += album;
							if (hasYear)
							{
								end += ", " + year;
							}
						}
						else
						if (hasYear)
						{
							end += year;
						}
					}
					end += ")";
					title += end;
				}

				// The URI is appended after a space only for titled items the item marks as
				// shareable. Untitled items already use the URI as their text.
				if (audioItem.isUrlShareable())
				{
					title += (title.length() > 0 ? " " : "") + audioItem.uri;
				}
			}
			else
			{
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
				{
					title = audioItem.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/** Requests WRITE_EXTERNAL_STORAGE permission for setting audio as ringtones, etc, or sets the sound if granted */
	private void requestStoragePermission(final int permissionType, final int selectedPos)
	{
		// The type and row are remembered before any dialog or system prompt. The permission
		// callback, the rationale dialog and onActivityResult read them later;
		// resetPendingPermissionType clears them.
		pendingPermissionType = permissionType;
		pendingTrackIndex = selectedPos;

		final String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		final int permissionStatus = ContextCompat.checkSelfPermission(this, permission);
		// When the permission is already granted the sound is set at once. Otherwise a rationale
		// dialog or a direct request follows, using the permission type as request code so
		// onRequestPermissionsResult can map it back.
		if (permissionStatus != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermissionType still holds the type here, because only
								// the negative, default and cancel paths reset it.
								ActivityCompat.requestPermissions(Audio488868.this, new String[]{ permission }, pendingPermissionType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								resetPendingPermissionType();
								break;

							default:
								resetPendingPermissionType();
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						resetPendingPermissionType();
					}
				};
				final String title = getString(R.string.file_save_permission_request);
				showConfirmDialog(title, okListener, cancelListener);
			}
			else
			{
				final String[] permissions = { permission };
				ActivityCompat.requestPermissions(this, permissions, permissionType);
			}
		}
		else
		{
			// Only the three sound groups map to a RingtoneManager type. Any other value sets
			// nothing but still clears the pending state below.
			int ringtoneType = 0;
			switch (permissionType)
			{
				case SET_RINGTONE_PERMISSION:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setAsSound(selectedPos, ringtoneType);
					break;

				case SET_NOTIFICATION_PERMISSION:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setAsSound(selectedPos, ringtoneType);
					break;

				case SET_ALARM_PERMISSION:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setAsSound(selectedPos, ringtoneType);
					break;
			}
			resetPendingPermissionType();
		}
	}

	/** Resets the pending permission type and track index used in permission check dialogs */
	private void resetPendingPermissionType()
	{
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/** Loads the playlist asynchronously. */
	private void startPlaylistLoad(final long maxAge)
	{
		// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
		// PlaylistManagerReceiver. A not-loaded answer triggers expandPlaylist.
		final Intent intent = new Intent("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.action.LOAD", null, this, Audio488868_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/** Fills the track info fields from the stream metadata */
	private void fillTrackInfo(final AudioItem audioItem, final IcecastMetadata info)
	{
		String shoutcast;
		// The comparison with IcecastMetadata.empty() is by reference, so only that exact shared
		// instance counts as no metadata.
		if (info != null && info != IcecastMetadata.empty())
		{
			final String separator = System.getProperty("line.separator");
			// The stream title follows a blank line. Example: title "Radio" with stream title
			// "Live" gives "Radio", an empty line, then "Live", using the platform line separator.
			trackInfoTitle = info.getStreamTitle().length() > 0
				? audioItem.title + separator + separator + info.getStreamTitle()
				: audioItem.title;
			shoutcast = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(separator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
				.append(separator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(separator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(separator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
		}
		else
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared so onPrepareDialog hides those three sections for any
		// newly fetched info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/** Shows the track info dialog on the UI thread */
	void showTrackInfo(final AudioItem audioItem, final IcecastMetadata info)
	{
		// The task and pending item are cleared first, so cancelling the progress dialog no longer
		// reaches a finished task. The dialog work is posted to the UI handler, which is needed
		// when the fetch callback runs off the UI thread.
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						// removeDialog drops the managed progress dialog entirely, so the next
						// info request creates it again.
						removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						fillTrackInfo(audioItem, info);
						// New info always opens scrolled to the top. Only a restored dialog reuses
						// a saved offset.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
						isNewUrl(audioItem.uri);
					}
				}
			);
		}
	}

	/** Clears the finished lookup (task and pending item), as showTrackInfo does first */
	static void resetTrackInfoState(Audio488868 activity)
	{
		activity.currentTask = null;
		activity.pendingTrackItem = null;
	}

	/** Puts the info view back to its top once new fields are in */
	static void updateTrackInfoViews(Audio488868 activity)
	{
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Refills the open info dialog's views from the trackInfo fields: showDialog on the existing
	 * dialog runs onPrepareDialog, which does the filling (show() does nothing while it is open)
	 */
	static void refreshTrackInfoView(Audio488868 activity)
	{
		if (activity.showingTrackInfo && activity.trackInfoView != null)
			activity.showDialog(TRACK_INFO_DIALOG);
	}

	/** Returns true if the URI differs from the last one whose track info query failed */
	private boolean isNewUrl(final String uri)
	{
		// A null URI never counts as new. While lastFailedUrl is null, any non-null URI counts as
		// new.
		return uri != null && !uri.equals(lastFailedUrl);
	}

	/** Returns true if the cached file exists */
	private boolean cacheFileExists(final String fileName)
	{
		// False while the cache service is unbound or the name is empty. CacheSyncTask treats that
		// as a missing file when deciding whether to pin or unpin an entry.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachePath(fileName)).exists();
	}

	/** Closes any dialog tasks associated with this activity */
	private void stopDialogsAndTasks()
	{
		// Cancels the track-info fetch with interruption and forgets the pending item, so nothing
		// tries to show a dialog after the activity is destroyed.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
	}

	/**
	 * Builds the event name by lower-casing "Audio" and adding "_event", giving "audio_event". The
	 * builder grows past its initial capacity of 5.
	 */
	private static String analyticsEventName()
	{
		final String lastBit = "Audio";
		final StringBuilder builder = new StringBuilder(lastBit.length());
		builder.append(lastBit.toLowerCase()).append("_event");
		return builder.toString();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Ringtone keeps the default resource, and
	 * any other type throws IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getSoundTypeName(final int ringtoneType)
	{
		int resId = R.string.ringtone;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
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

	private void setAsSound(final int selectedPos, final int ringtoneType)
	{
		// Checks run in this order: storage mounted, playlist present, valid row, not a live
		// stream, and for ringtones a phone radio. Only when all pass does SetRingtoneService
		// start, with the item, the playlist folder and the type.
		String messageFormat = null;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				// isValidIndex guards the -1 that pendingTrackIndex holds after a reset, turning
				// it into the "could not get item" toast.
				final AudioItem audioItem = playlist.isValidIndex(selectedPos) ? playlist.getItem(selectedPos) : null;
				if (audioItem != null)
				{
					if (audioItem.sourceType.isLiveStream())
					{
						messageFormat = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast.makeText(this, messageFormat, Toast.LENGTH_LONG).show();
					}
					else
					if (!canUseCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			messageFormat = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
			Toast.makeText(this, messageFormat, Toast.LENGTH_LONG).show();
		}
	}

	private SharedPreferences getPreferences()
	{
		// A named file shared by the player settings. It is separate from the per-activity file
		// returned by Activity.getPreferences(int), which holds the list scroll position.
		return getSharedPreferences("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Restore shuffle state from shared preferences file
		final SharedPreferences preferences = getPreferences();
		// A missing key falls back to SEQUENTIAL, but a stored name that is not a ShuffleMode
		// makes valueOf throw. The fallbacks below only apply when no preferences object is
		// returned.
		Playlist.ShuffleMode shuffleMode = (preferences != null) ?
			Playlist.ShuffleMode.valueOf(preferences.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Restore repeat state from shared preferences file
		final SharedPreferences preferences = getPreferences();
		// Works the same way as getShuffleMode: a missing key gives OFF, and an unknown stored
		// name throws from valueOf.
		Playlist.RepeatMode repeatMode = (preferences != null) ?
			Playlist.RepeatMode.valueOf(preferences.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private void savePlaylist()
	{
		// The playlist goes to the manager through a static setter, not through the intent. The
		// outcome comes back as a PLAYLIST_SAVED or ERROR broadcast.
		final Intent intent = new Intent("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.action.SAVE", null, this, Audio488868_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		Audio488868_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Returns true if player is currently playing this playlist */
	private boolean isPlayingThisPlaylist()
	{
		// False while unbound or before any playlist exists. Most control handlers check this to
		// decide whether to drive the service or only the local list.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/** Starts a cache sync pass for the current playlist, cancelling one that is still running */
	private void startCacheSync()
	{
		// A running pass is cancelled and a new task is made each time, because an AsyncTask
		// instance can execute only once.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/** Updates layout to show playing option */
	private void updatePlayPauseButtons(final boolean playing)
	{
		// The pause button shows only while playing on this playlist. A false argument skips the
		// playlist check and shows the play button.
		final boolean onThisPlaylist = playing ? isPlayingThisPlaylist() : false;

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			// Toggle play button when playing
			if (onThisPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			// Toggle pause button when playing
			if (onThisPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshAdapter()
	{
		if (playlistView == null)
		{
			return;
		}

		// The first call creates the adapter, with this activity as click and context-menu
		// listener. Later calls only swap in the new playlist, so the view keeps its adapter.
		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio488868));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Restore playlist scroll position
		final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null)
		{
			final int listIndex = sharedPref.getInt(PREFS_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// A requested autoplay only fires when the player is stopped, or paused on another
		// playlist. Example: paused on this playlist makes playing true, so neither condition
		// holds and nothing is restarted.
		if (playlist != null && audioService != null)
		{
			boolean playing;
			if (autoPlayTrack >= 0)
			{
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (   audioService.isStopped()
					|| audioService.isPaused() && !playing)
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			if (autoPlayPending)
			{
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if (   audioService.isStopped()
					|| audioService.isPaused() && !playing)
				{
					playTrackAt(0);
				}
			}
			else return;
			autoPlayPending = false;
		}
	}

	/** Hands the new playlist to the audio service, keeping the service's current track */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// This runs before the new playlist replaces the service's one, so the service's current
		// track can be located in the new list. A different playlist in the service is left alone.
		if (audioService != null && newPlaylist != null)
		{
			final Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null)
			{
				Playlist.prepareComparison();
				if (!existingPlaylist.equalsPlaylist(playlist))
				{
					if (!existingPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int index = existingPlaylist.getCurrentIndex();
					// When the service playlist has no current index, or its current item is not
					// the service's playing item, the playing item is looked up in the new list by
					// item first and then by URI. Example: the playing track at row 3 before a
					// reload that moved it to row 5 gives index 5.
					if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = newPlaylist.indexOf(audioItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied into the new playlist so savePositionState stores the
				// live state, not a loaded one.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/** Update list contents and player state when playlist manager has prepared playlist */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist is swapped: the new list goes to the service only if
				// the service is idle or already on this activity's playlist.
				final boolean playThisPlaylist =
					audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist p = Audio488868_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					// The saved shuffle and repeat modes override whatever the loaded playlist
					// carried.
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// The loaded playlist is saved straight back through the manager, which
					// answers with a PLAYLIST_SAVED or ERROR broadcast.
					savePlaylist();
					if (playThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					refreshPlayerUi();
					if (audioService != null && isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.State.Paused)
					{
						startBlink();
					}
					startCacheSync();
				}
			}
			else
			if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no stored playlist the manager is asked to build one from the resource
				// arrays. Its answer arrives as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else
			if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean playThisPlaylist =
					audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist p = Audio488868_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (playThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					startCacheSync();
				}
				// The refresh spinner is cleared even when no playlist came back, so the refresh
				// action becomes usable again.
				showRefreshItem();
			}
			else
			if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Intentionally blank
			}
			else
			if ("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent.getStringExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws on a status name that PlaylistStatus does not define. Only a
					// failed expansion restores the refresh item.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							showRefreshItem();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	private void refreshPlayerUi()
	{
		// The seek bar is looked up on every call, because onStop drops the reference.
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null)
		{
			// With no service, or with the service on another playlist, the controls show an idle
			// state: disabled seek bar, zero times and the "no track" title.
			if (audioService == null || !isPlayingThisPlaylist())
			{
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeAndStopBlink();
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				progressBar.setEnabled(true);
				if (audioService.hasTrackLoaded())
				{
					// The seek bar's range is the track duration, so progress values share the
					// unit of getCurrentPosition and seekTo.
					progressBar.setMax(audioService.getDuration());
					// The title is only replaced when the view was just reset or shows nothing
					// useful. This keeps an error message set by a broadcast on screen.
					if (   trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					// A position of -1 from the service shows as 0 and "0:00".
					if (pos != -1)
					{
						progressBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					pos = audioService.getDuration();
					setTotalTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");
					if (audioService.isPlaying())
					{
						// The first progress tick is queued here. progressUpdater keeps re-posting
						// itself each second while the service reports playing.
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
					{
						// Only drags by the user seek. Programmatic setProgress calls from the
						// updater come in with fromUser false and are ignored.
						if (fromUser && audioService != null)
						{
							// Controls audioService seek position here
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekbar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekbar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/** Progress updater */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick reads the live position. Rescheduling stops as soon as the service no
			// longer reports playing, so a pause ends the loop until the next refresh.
			if (audioService == null)
			{
				return;
			}
			else
			if (progressBar != null)
			{
				final int pos = audioService.getCurrentPosition();
				if (pos != -1)
				{
					progressBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else
				{
					progressBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
				{
					progressBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/** Resets the progress bar and current time */
	private void resetProgress()
	{
		// Looks up the seek bar if onStop cleared it, so a Stopped broadcast can reset it.
		if (progressBar == null)
		{
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null)
		{
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(final String text)
	{
		// statusText is kept even when no view exists yet. It is saved in the instance state, and
		// the receivers compare it against the "no track" string.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/** Starts blinking the current time while paused */
	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	private void showTimeAndStopBlink()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void showToast(final String alert)
	{
		if (alert != null && alert.length() > 0)
		{
			// One Toast instance is created on first use and reused, with only its text replaced
			// for each alert.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(alert);
				toast.show();
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toastAlert)
	{
		// The local list is reshuffled only when switching to SHUFFLE. Going back to SEQUENTIAL
		// only changes the mode flag here.
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;
			// The service copy is shuffled only when its order differs from the local list. When
			// both are the same object, adopted in onServiceConnected, this avoids shuffling it
			// twice.
			if (   newMode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(newMode);

		// Save shuffle state to shared preferences file
		final SharedPreferences preferences = getPreferences();
		if (preferences != null)
		{
			// commit writes synchronously, so the new mode is already stored when getShuffleMode
			// is next called, for example by onPrepareOptionsMenu.
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFS_PLAYLIST_MODE, newMode.name());
				editor.commit();
			}
		}

		if (toastAlert != null && toastAlert.length() > 0)
		{
			showToast(toastAlert);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastAlert)
	{
		if (audioService != null)
		{
			// The service is told directly, while the local playlist just takes the new mode value
			// below.
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}

		updateRepeatIndicator(newMode);

		// Save repeat state to shared preferences file
		final SharedPreferences preferences = getPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE, newMode.name());
				editor.commit();
			}
		}

		if (toastAlert != null && toastAlert.length() > 0)
		{
			showToast(toastAlert);
		}
	}

	private void updateModeIndicators()
	{
		// Both indicators are redrawn from the stored preferences, not from the playlist objects.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode newMode)
	{
		final ImageButton shufflePlayer = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shufflePlayer != null)
		{
			int iconTintMode = -1;
			switch(newMode)
			{
				case SEQUENTIAL:
					shufflePlayer.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iconTintMode = iconTintActive;
					break;

				case SHUFFLE:
					iconTintMode = iconTint;
					break;

				default:
					shufflePlayer.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shufflePlayer.setColorFilter(iconTintActive, PorterDuff.Mode.SRC_IN);
					return;
			}
			shufflePlayer.setColorFilter(iconTintMode, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode newMode)
	{
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int iconTintMode = -1;
			switch(newMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iconTintMode = iconTintActive;
					break;

				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iconTintMode = iconTint;
					break;

				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					final int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(colorPrimary);
					iconTintMode = iconTint;
					break;

				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(iconTintActive, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(iconTintMode, PorterDuff.Mode.SRC_IN);
		}
	}

	private void showRefreshItem()
	{
		// Clearing the action view brings back the plain refresh icon. The pending flag is cleared
		// so a later menu creation does not show the spinner again.
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, null);
		}
		refreshSpinnerPending = false;
	}

	private void hideRefreshItem()
	{
		// With the menu already built, the refresh item shows a progress layout. Otherwise the
		// request is recorded, and onCreateOptionsMenu applies it once the item exists.
		boolean setPending = true;
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			setPending = false;
		}
		refreshSpinnerPending = setPending;
	}

	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio488868_PlaylistManager.class);
		// An empty playlist carrying the id, source, modes and owner is published through the
		// manager's static setter before the service starts. The manager then fills it from the
		// four resource arrays.
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = PLAYLIST_SOURCE;
		builder.source = Playlist.Source.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio488868_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio488868_track_files);
		intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio488868_track_titles);
		intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio488868_track_descriptions);
		intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio488868_track_types);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
		// calls showRefreshItem.
		hideRefreshItem();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is either pinned to the toolbar with its icon, or removed from the menu
		// altogether.
		if (shareIconEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is applied here.
		if (refreshAvailable)
		{
			refreshItem = menu.findItem(R.id.refresh);
			// Show the progress state if it was requested before the menu existed
			if (refreshSpinnerPending)
			{
				hideRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean eventHandled = false;

		switch (item.getItemId())
		{
            case R.id.refresh:
            {
            	// The scroll position is stored first, so the list reopens at the same row after
            	// the re-expanded playlist arrives.
            	savePositionState();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
                eventHandled = true;
                break;
			}
            case R.id.share:
            {
				String title = "";
                // The share text prefers the service's now-playing text wrapped in listening_to,
                // plus a shareable URI. Otherwise it uses describeTrack for the local current
                // track, and finally the station name. Example: no loaded track and no current row
                // give listening_to with the station name.
                if (audioService != null && audioService.hasTrackLoaded())
                {
					title = audioService.getNowPlayingText();
					if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))
					{
						title = "";
					}
					else
					{
						title = getString(R.string.listening_to, title);
					}

                    final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isUrlShareable())
					{
						title += (title.length() > 0 ? " " : "") + audioItem.uri;
					}
                }
                else
                {
                	if (playlist != null && playlist.getCurrentIndex() != -1)
                	{
                		title = describeTrack(playlist.getCurrentItem());
                	}
				}

                if (title.length() == 0)
                {
                	title = getString(R.string.listening_to, StationNames.getName(this, listenTargetId));
                }

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, title);

				startActivity(share);
                eventHandled = true;
                break;
			}
            case R.id.stop:
            {
                // Stop player
                if (audioService != null)
                {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

                eventHandled = true;
                break;
			}
            case R.id.goto_current_track:
            {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				eventHandled = true;
				break;
			}
            case R.id.repeat_mode_off:
            {
                // Each repeat choice only counts as handled when a playlist exists. Otherwise the
                // item falls through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
			{
				// eventHandled stays false for both shuffle choices, so
				// super.onOptionsItemSelected also receives the item.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
		}

		return (eventHandled) ? true : super.onOptionsItemSelected(item);
	}

	/** Adds playlist UI for setting as ringtone, notification and alarm */
	@Override
	public final void populateContextMenu(ContextMenu menu, int listItemIndex)
	{
		// Rows outside the playlist get no menu. A null item keeps the sound and share entries but
		// drops info and every cache or playback entry.
		if (playlist != null && playlist.isValidIndex(listItemIndex))
		{
			final AudioItem item = playlist.getItem(listItemIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_INFO, listItemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry needs a phone radio as well, matching the check setAsSound makes.
			if (ringtoneEnabled && canUseCellular())
				menu.add(SET_RINGTONE_PERMISSION, listItemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(SET_NOTIFICATION_PERMISSION, listItemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(SET_ALARM_PERMISSION, listItemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(SHARE_AUDIO_TRACK, listItemIndex, Menu.NONE, R.string.audio_context_menu_share);

			// Cache and playback options, each only where onContextItemSelected would act on this row
			if (item != null)
			{
				// While the cache service is unbound an empty CacheItem stands in, so the status
				// checks below read as not pinned and not downloading.
				final CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
				final boolean downloading = cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING;
				final boolean playingItem = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemIndex);
				// Download entries need a bound cache service and a cacheable, non-live item that
				// is neither pinned nor already queued or downloading.
				if (cacheService != null && item.isCacheable() && !item.sourceType.isLiveStream() && !cacheItem.pinned && !downloading)
				{
					menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, listItemIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(CONTEXT_MENU_DOWNLOAD, listItemIndex, Menu.NONE, R.string.audio_context_menu_download);
				}
				if (downloading)
					menu.add(CONTEXT_MENU_CANCEL_DOWNLOAD, listItemIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);

				// Play is offered unless this row is the service's current item and actively
				// playing. Pinned items get the "play downloaded" wording.
				if (!playingItem || audioService.isPaused() || audioService.isStopped())
				{
					if (cacheItem.pinned)
						menu.add(CONTEXT_MENU_PLAY_CACHE_ITEM, listItemIndex, Menu.NONE, R.string.audio_context_menu_play_downloaded);
					else
						menu.add(CONTEXT_MENU_PLAY_ITEM, listItemIndex, Menu.NONE, R.string.audio_context_menu_play);
				}
				if (playingItem && audioService.isPlaying())
					menu.add(CONTEXT_MENU_PAUSE_ITEM, listItemIndex, Menu.NONE, R.string.audio_context_menu_pause);

				if (playingItem && !audioService.isStopped())
					menu.add(CONTEXT_MENU_STOP_ITEM, listItemIndex, Menu.NONE, R.string.audio_context_menu_stop);

				// Restart is offered when the cache has a saved position for the row, or while
				// this row is playing or paused.
				if (audioService != null && (cacheItem.progress > 0 || playingItem && (audioService.isPlaying() || audioService.isPaused())))
					menu.add(CONTEXT_MENU_PLAY_FROM_START, listItemIndex, Menu.NONE, R.string.audio_context_menu_restart);

				if (cacheItem.pinned)
					menu.add(CONTEXT_MENU_DELETE_CACHE_ITEM, listItemIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemIndex = item.getItemId();
		// Entries created by this activity carry the list row as item id. An id of -1 is passed on
		// to the superclass.
		if (itemIndex == -1)
		{
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		if (groupId == CONTEXT_MENU_INFO)
		{
			// Both stream and file items only record the pending item and open the progress
			// dialog. onPrepareDialog then chooses and starts the matching info fetch.
			if (playlist != null)
			{
				final AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null)
				{
					if (audioItem.sourceType.isLiveStream())
					{
						pendingTrackItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
					else
					{
						pendingTrackItem = audioItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
			}
			return true;
		}

		switch (groupId)
		{
			case SET_ALARM_PERMISSION:
				if (alarmEnabled)
				{
					// Setting a sound needs the write-settings permission first. With it, the
					// storage step follows; without it, the settings request is shown, and
					// onActivityResult continues with the storage step.
					if (canWriteSettings())
					{
						requestStoragePermission(SET_ALARM_PERMISSION, itemIndex);
						return true;
					}
					else
					{
						requestWriteSettingsPermission(SET_ALARM_PERMISSION, itemIndex);
						return true;
					}
				}
				break;

			case SET_NOTIFICATION_PERMISSION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(SET_NOTIFICATION_PERMISSION, itemIndex);
						return true;
					}
					else
					{
						requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION, itemIndex);
						return true;
					}
				}
				break;

			case SET_RINGTONE_PERMISSION:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(SET_RINGTONE_PERMISSION, itemIndex);
						return true;
					}
					else
					{
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION, itemIndex);
						return true;
					}
				}
				break;

			case SHARE_AUDIO_TRACK:
			{
				Intent intent = null;
				if (shareEnabled)
				{
					String msg = null;
					if (playlist != null)
					{
						final AudioItem mediaItem = playlist.getItem(itemIndex);
						if (mediaItem != null)
						{
							// The share text comes from describeTrack. The station-name fallback
							// is only used when that yields an empty string.
							msg = describeTrack(mediaItem);
							if (msg.length() == 0)
							{
								msg = getString(R.string.listening_to, StationNames.getName(this, listenTargetId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;
			}
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            {
            	if (playlist != null)
            	{
            		final AudioItem audioItem = playlist.getItem(itemIndex);
            		if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream())
            		{
            			// A PendingIntent is built that plays this row through AudioService once
            			// the download completes. It carries the playlist id, the manager prefix,
            			// the title and a nested load intent that reloads the saved playlist. Each
            			// PendingIntent gets its own request code.
            			final int intentRequestId = RequestCodeGenerator.next();
            			final Playlist favoritePlaylist = playlist;
            			String msg = audioItem.title;
        				Intent audioIntent = new Intent("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
						audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (favoritePlaylist != null)
                        {
                        	audioIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYLIST_ID", favoritePlaylist.id);
                        }
                        audioIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYLIST_MANAGER_PREFIX", Audio488868_PlaylistManager.getPackagePrefix());
						if (msg != null && !msg.isEmpty())
						{
                            audioIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.TITLE", msg);
						}

                        // Reload the playlist when playback starts
                        Intent jsonIntent = Audio488868_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						audioIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodeGenerator.next(), jsonIntent, 0));

						final PendingIntent pendingIntent = PendingIntent.getService(this, intentRequestId, audioIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service starts the download directly. Otherwise a
							// DOWNLOAD intent with autoplay set hands the same PendingIntent to
							// the cache service.
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							}
							else
							{
	                            final Intent cacheIntent = new Intent("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								cacheIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY_INTENT", pendingIntent); // performed after download completes
								startService(cacheIntent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						analyticsEventName();
						getActivityTitleForAnalytics();
						return true;
            		}
            	}
            	break;
            }
            case CONTEXT_MENU_DELETE_CACHE_ITEM:
            {
            	if (playlist != null)
            	{
            		final AudioItem audioItem = playlist.getItem(itemIndex);
            		if (audioItem != null)
            		{
            			// The cached file is deleted through the bound service when possible, and
            			// otherwise by a DELETE intent to the cache service.
            			if (cacheService != null)
            			{
            				cacheService.deleteCachedFile(audioItem.uri);
            				return true;
            			}
            			else
            			{
                            final Intent cacheIntent = new Intent("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            				cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
            				startService(cacheIntent);
            				return true;
            			}
		            }
            	}
            	break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
            {
            	// Cancelling needs a bound cache service. Without one the selection falls through
            	// and is reported as handled.
            	if (playlist != null && cacheService != null)
            	{
            		AudioItem audioItem = playlist.getItem(itemIndex);
            		if (audioItem != null)
            		{
	            		cacheService.cancelDownload(audioItem.uri);
	            		return true;
            		}
				}
            	break;
            }
            case CONTEXT_MENU_DOWNLOAD:
            {
            	if (playlist != null)
            	{
            		AudioItem audioItem = playlist.getItem(itemIndex);
            		if (audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream())
            		{
	            		if (cacheService != null)
	            		{
	            			// The plain download path mirrors download-and-play but without
	            			// autoplay. Here the intent fallback sets AUTOPLAY to false.
	            			cacheService.download(audioItem.uri);
	            			return true;
	            		}
	            		else
	            		{
	                        Intent cacheIntent = new Intent("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	                        cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							cacheIntent.putExtra("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.extra.AUTOPLAY", false);
	                        startService(cacheIntent);
	                        return true;
	            		}
            		}
            	}
				break;
            }
            case CONTEXT_MENU_PLAY_CACHE_ITEM:
            case CONTEXT_MENU_PLAY_ITEM:
            {
            	// Play this clip
            	playTrackAt(itemIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
            	return true;
            }
            case CONTEXT_MENU_PAUSE_ITEM:
            {
            	// Pause if playing this item
            	boolean playingItem = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
            	if (playingItem)
            	{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
            		final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            		startService(pauseIntent);
        			return true;
            	}
            	break;
            }
            case CONTEXT_MENU_STOP_ITEM:
            {
            	// Stop if playing this item
            	boolean stopItem = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex));
            	if (stopItem)
            	{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
        			return true;
            	}
            	break;
            }
            case CONTEXT_MENU_PLAY_FROM_START:
            {
            	if (audioService != null && playlist != null)
            	{
	            	boolean cachePositionUpdated = false;
	            	// For the current row the player seeks to 0 and the cached position is reset.
	            	// For other rows only the cached position is reset, so the row's next playback
	            	// starts at the beginning.
	            	boolean playingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
	            	if (playingItem)
	            	{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
						}
						cachePositionUpdated = true;
	            	}
	            	else
	            	if (cacheService != null)
	            	{
	            		cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
	            		cachePositionUpdated = true;
	            	}

	            	if (cachePositionUpdated)
	            	{
	            		RecyclerView.Adapter adapter = playlistView.getAdapter();
	            		if (adapter != null)
	            		{
	            			adapter.notifyDataSetChanged();
	            			return true;
	            		}
	            	}
            	}
            	break;
            }
            default:
            	return super.onContextItemSelected(item);
		}

		// Cases that break out of the switch, for example a disabled option or a missing item,
		// still report the selection as handled.
		return true;
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			final int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands this activity's playlist to the service and plays its current index.
				// This is how the controls take over the service from another playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					audioIntent.putExtra(EXTRA_TRACK_INDEX, index);
					audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(audioIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else
			if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else
			if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			}
			else
			if (id == R.id.prev)
			{
				// When the service plays this playlist, prev and next go to the service. Otherwise
				// only the local cursor moves and the list is redrawn.
				if (isPlayingThisPlaylist())
				{
					final Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else
				if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else
			if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					final Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				else
				if (playlist != null)
				{
					playlist.moveToNext(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else
			if (id == R.id.indicator_shuffle)
			{
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The shuffle button toggles between the two modes, starting from the stored mode.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else
			if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
				// and toasts each new mode.
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	/** Updates state of shuffle and repeat as user navigates options */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The submenu radio checks are rebuilt from the stored modes each time the menu opens, so
		// changes made with the indicator buttons are shown.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null)
		{
			SubMenu submenu = shuffleModeMenuItem.getSubMenu();
			if (submenu != null)
			{
				// Set radio state for shuffle options
				boolean shuffleOn = (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
				int selectedShuffleModeGroupId = (shuffleOn) ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
				MenuItem shuffleRadioItem = submenu.findItem(selectedShuffleModeGroupId);
				if (shuffleRadioItem != null)
				{
					shuffleRadioItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null)
			{
				// Set radio state for repeat options
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeGroupId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ALL_TRACKS:
						repeatModeGroupId = R.id.repeat_mode_all;
						break;

					case ONE_TRACK:
						repeatModeGroupId = R.id.repeat_mode_single;
						break;
				}
				MenuItem repeatRadioItem = submenu.findItem(repeatModeGroupId);
				if (repeatRadioItem != null)
				{
					repeatRadioItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/** Returns true if this app may change system settings */
	private boolean canWriteSettings()
	{
		// Before API level 23 (Marshmallow) no runtime write-settings grant exists, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/** Determine if device has a phone radio */
	private boolean canUseCellular()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE blocks
		// ringtone use.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio488868_activity_title);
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

	protected @Override boolean isDetailActivity()
	{
		return false;
	}

	protected @Override boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent screen is only reachable under the theme style that navigationHelper reports
		// as "material".
		return navigationHelper.isThemeStyle(this, "material");
	}

	/** Creates activity */
	@Override
	public void onCreate(final Bundle instanceState)
	{
		super.onCreate(instanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

        // Toolbar
		setToolbarTitle(R.string.Audio488868_activity_title);

		final ViewStub controlView = (ViewStub)findViewById(R.id.music_controls);
		if (controlView != null)
		{
			controlView.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) makes the inflated root keep the id from its own
			// layout.
			controlView.setInflatedId(-1);
			View musicControls = controlView.inflate();
			if (musicControls == null)
			{
				controlView.setVisibility(View.GONE);
			}
		}

		// The control buttons are looked up after the stub is inflated. Each one found routes its
		// clicks to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The recycler view has no null check, so the layout must provide R.id.recycler.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (listenTargetId == -1)
		{
			listenTargetId = StationNames.getDefaultIndex(this);
		}

		// Set when track info was showing or being fetched before re-creation
		boolean restoringTrackInfo;
		// These keys match the ones onSaveInstanceState writes. A pending info item also counts as
		// restoring track info, which makes the playlist load below use a max age of 0.
		if (instanceState != null)
		{
			restoringTrackInfo = instanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = instanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) instanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = instanceState.getString("TrackInfoTitle");
			trackInfoAlbum = instanceState.getString("TrackInfoAlbum");
			trackInfoArtist = instanceState.getString("TrackInfoArtist");
			trackInfoYear = instanceState.getString("TrackInfoYear");
			trackInfoShoutcast = instanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = instanceState.getString("TrackInfoDescription");
			trackInfoScrollY = instanceState.getInt("TrackInfoScrollY", 0);
			statusText = instanceState.getString("StatusText");
			if (statusText != null)
			{
				// The saved title is shown at once, before any player state arrives.
				setTrackTitle(statusText);
			}
			refreshSpinnerPending = instanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = instanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = instanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		final Intent intent = getIntent();
		if (intent != null)
		{
			// A launching intent can name a track to start. It is played once the playlist and the
			// player service are both ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// While the manager is not loading or expanding, the playlist is either loaded from
		// storage, for expandable lists, or built here straight from the resource arrays.
		if (!Audio488868_PlaylistManager.isLoadingOrExpanding(this))
		{
			// When type and files res IDs exist, the playlist is expanded instead of built here
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio488868_track_types, R.array.Audio488868_track_files);
			if (playlistExpandable)
			{
				refreshAvailable = true;
				// Reload at once when track info is being restored, else accept a playlist up to one day old
				final long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
				startPlaylistLoad(maxAge);
			}
			else
			{
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = PLAYLIST_SOURCE;
				final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
					R.array.Audio488868_track_files,
					R.array.Audio488868_track_titles,
					R.array.Audio488868_track_descriptions,
					R.array.Audio488868_track_types);
				resourceBuilder.source = Playlist.Source.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				this.playlist = resourceBuilder.build();
				refreshAdapter();
				startCacheSync();
			}
		}
		else
		{
			// When the manager is already busy, its result arrives by broadcast. A fresh start
			// still needs the expandable flag, which a re-creation restored from the bundle.
			if (instanceState == null)
			{
				refreshAvailable = playlistExpandable = Playlist.isExpandable(this, R.array.Audio488868_track_types, R.array.Audio488868_track_files);
			}

			// An expansion already under way shows the refresh spinner, or marks it pending until
			// the menu exists.
			if (Audio488868_PlaylistManager.isExpanding(this))
			{
				hideRefreshItem();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	/** If tintColor is set to -1, the tint is determined from the toolbar theme */
	private void applyToolbarTheme(int tintColor)
	{
		// With -1 the tint comes from the toolbar theme's text colour. If that theme does not
		// resolve, iconTint keeps its previous value.
		if (tintColor == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				iconTint = tintColor;
			}
		}
		else
		{
			iconTint = tintColor;
		}

		// The shuffle and repeat indicators use a dimmed form of iconTint when the toolbar theme
		// resolves, and iconTint itself otherwise.
		iconTintActive = iconTint;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			iconTintActive = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, theme), iconTintActive);
		}

		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
		{
			playImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
		{
			pauseImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setTextColor(iconTint);
		}
		final TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
		{
			timeCurrentView.setTextColor(iconTint);
		}
		final ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null)
		{
			prevImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null)
		{
			nextImageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null)
		{
			shuffleImageView.setColorFilter(iconTintActive, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			repeatImageView.setColorFilter(iconTintActive, PorterDuff.Mode.SRC_IN);
		}

		final TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
		{
			timeTotalView.setTextColor(iconTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int primary, final int tint)
	{
		// A primary of -1 leaves the controls' background unchanged. The tint is applied in either
		// case.
		if (primary != -1)
		{
			toolbarColor = primary;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(tint);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on restart. An EXPANDED status re-expands the
		// list, and a SAVED status reloads it, accepting a stored copy up to one day old.
		if (playlistExpandable)
		{
			AdHelper.reset();

			final PlaylistStatus status = Audio488868_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Reload, accepting a playlist up to one day old
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position, player state and current track are stored on each pause.
		savePositionState();
		retainedForConfigChange = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		// serviceStarting blocks a second bind while a bind made here or in playTrackAt is still
		// waiting for onServiceConnected.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			final Intent audioIntent = new Intent("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.audio.action.START", null, this, AudioService.class);
				audioIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound beside the player; cacheBound keeps a later start from binding it again.
		if (!cacheBound)
		{
			// cacheBound takes the result of bindService, so a failed bind is tried again on the
			// next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Prepare broadcast receivers
		if (audioReceiver == null)
		{
			// Receivers are registered with the local broadcast manager only when absent. onStop
			// unregisters them and nulls the fields, so each start registers them exactly once.
			IntentFilter intentFilter = new IntentFilter("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.STATE_CHANGED");
				intentFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
				intentFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.POSITION_CHANGED");
				intentFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.TRACK_CHANGED");
				intentFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// The controls are refreshed at once. Until the bind completes this shows the idle state.
		refreshPlayerUi();
	}

	private void savePositionState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored. -1 means no row is fully visible and is saved
			// as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null)
			{
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null)
				{
					editor.putInt(PREFS_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						// The player state is stored by enum name, next to the playlist's current
						// index.
						editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Synchronizes the cache states of the playlist items with the files and the player */
	final class CacheSyncTask extends AsyncTask
	{
		Audio488868 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			// Runs off the UI thread and reads the activity's fields directly, including services
			// that may be unbound in the meantime. Each loop checks isCancelled so onStop can end
			// it early.
			Playlist playlist = activity.playlist;
			boolean updatedCache = false;
			if (playlist != null && activity.cacheService != null)
			{
				boolean keepItems = CacheSettings.isCacheEnabled();
				boolean keepPodcastItems = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// With a player, only the service's current item counts as playing on this
					// playlist. For another playlist an empty item is used, so no row matches.
					final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = activity.playlist.size();
					updatedCache = false;

					for (int index = 0 ; index < itemCount && !isCancelled() ; index++)
					{
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							final String uri = item.uri;
							final boolean playingItem = item.isSameAs(currentItem);
							if (activity.cacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									// A pinned entry is unpinned when caching is disabled or its
									// file is gone.
									if (!(keepItems && activity.cacheFileExists(cacheItem.fileName)))
									{
										activity.cacheService.setPinned(uri, false);
										updatedCache = true;
									}
								}
								else
								if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (keepItems && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.setPinned(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									updatedCache = true;
								}
								CacheItem.Status playState = cacheItem.status;
								// A queued item is downloaded when auto-download is on. A playing
								// or streaming status left on any row other than the service's
								// current one is reset to STOPPED.
								if (keepPodcastItems && playState == CacheItem.Status.QUEUED)
								{
									if (item.isCacheable() && !item.sourceType.isLiveStream())
									{
										activity.cacheService.download(item.uri);
									}
								}
								else
								if (   (playState == CacheItem.Status.PLAYING || playState == CacheItem.Status.STREAMING)
									&& (!playingThisPlaylist || !playingItem))
								{
									activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
									updatedCache = true;
								}
							}
							// The current row takes its status from the player: STREAMING or
							// PLAYING while playing, PAUSED when paused. A stopped player leaves
							// the row unchanged.
							if (playingThisPlaylist && playingItem)
							{
								CacheItem.Status nextStatus;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										nextStatus = CacheItem.Status.STREAMING;
									}
									else
									{
										nextStatus = CacheItem.Status.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									nextStatus = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setStatus(uri, nextStatus);
								updatedCache = true;
							}
						}
					}
				}
				// Update the downloaded status of all cache items when the player isn't running
				else
				{
					// Without a player only the pinned and downloaded states are reconciled. Rows
					// with another status are skipped.
					final int itemCount = activity.playlist.size();
					updatedCache = false;
					for (int index = 0 ; index < itemCount && !isCancelled() ; index++)
					{
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null)
						{
							final String uri = item.uri;
							if (activity.cacheService.isCached(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned)
								{
									if (keepItems && activity.cacheFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.cacheService.setPinned(uri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (keepItems && activity.cacheFileExists(cacheItem.fileName))
									{
										activity.cacheService.setPinned(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								updatedCache = true;
							}
						}
					}
				}
			}

			// The flag is returned boxed, because this raw AsyncTask passes results as Object.
			return new Boolean(updatedCache);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updatedCache = (Boolean) result;

			// onPostExecute runs on the UI thread. The list is redrawn only when something changed
			// and the task was not cancelled.
			if (!isCancelled() && updatedCache && activity.playlistView != null)
			{
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio488868_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for onServiceConnected is released too.
		if (serviceBound || serviceStarting)
		{
			// Unbind from audio_service
			unbindService(playerConnection);
			// Both flags are cleared, so the next onStart binds the player again.
			serviceBound = false;
			serviceStarting = false;
		}

		if (cacheBound)
		{
			// Unbind from the audio cache service
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			// Unregister broadcast receiver
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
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

		// Make sure we don't try to update non-existent views in our activity
		trackTitleView = null;
		progressBar = null;
		showRefreshItem();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The info dialog's scroll offset is read from the live view. A closed dialog keeps the
		// last stored offset.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshAvailable);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults)
    {
        // Request codes are the permission types used by requestStoragePermission. On a grant the
        // remembered row is set as that sound type; a denial only clears the state.
        switch (requestCode)
        {
            case SET_RINGTONE_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case SET_NOTIFICATION_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case SET_ALARM_PERMISSION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending type and row are cleared for every request code, including ones passed to
        // the superclass.
        resetPendingPermissionType();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The user is returning from the system write-settings screen. If the grant is now
        // present, the storage step runs for the remembered type and row; otherwise the request is
        // dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                // Recheck for storage permissions after we get WRITE_SETTINGS permissions
                if (pendingPermissionType != -1 &&
                    pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                resetPendingPermissionType();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the activity as retained for a configuration change before the superclass builds
        // its instance.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy()
    {
    	// The info fetch is cancelled and the service reference dropped before the superclass
    	// tears the activity down.
    	stopDialogsAndTasks();
    	audioService = null;
    	super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
    	super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                	.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear showingTrackInfo, so a re-created
								// activity does not reopen the dialog.
								showingTrackInfo = false;
							}
						})

					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})

					.create();
            }

            case TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                	new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog stops a running fetch and forgets its
							// item. With no task running the dialog simply closes.
							if (currentTask != null)
							{
								currentTask.cancel(true);
								currentTask = null;
								pendingTrackItem = null;
								removeDialog(TRACK_INFO_PROGRESS_DIALOG);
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

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
    	// The same click listener handles OK and Cancel, telling them apart by the button id it
    	// receives.
    	new AlertDialog.Builder(this).setMessage(message)
    		.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
    }

    /** Request WRITE_SETTINGS permission */
    private void requestWriteSettingsPermission(final int permissionType, final int selectedPos)
	{
		// The type and row are remembered for onActivityResult, which resumes the request after
		// the settings screen closes.
		pendingPermissionType = permissionType;
		pendingTrackIndex = selectedPos;

		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
    		            // The system write-settings screen opens for this app's package, with its
    		            // result arriving under WRITE_SETTINGS_PERMISSION_REQUEST.
    		            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.syreno.diamondplatnumz.tetema.letra.musica.newmp3"));
		            	startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						resetPendingPermissionType();
						break;

					default:
						resetPendingPermissionType();
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(final DialogInterface dialog)
			{
				resetPendingPermissionType();
			}
		};

		final String title = getString(R.string.write_settings_permission_request);
		showConfirmDialog(title, okListener, cancelListener);
	}

    /** Prepare dialog contents before display */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            // Dialog shows information even after orientation is changed
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView itemText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (itemText != null)
                {
                    // An empty title shows the track_has_no_title string instead.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                       getString(R.string.track_has_no_title);
                    itemText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the view hierarchy is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                        	// The scroll is posted so it runs after layout. Scrolling before the
                        	// description is measured would have no effect.
                        	scrollView.post(
                        		new Runnable()
								{
		                            @Override
		                            public void run()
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
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        if (id == TRACK_INFO_PROGRESS_DIALOG)
        {
            // Opening the progress dialog starts the fetch that matches the item: a stream query
            // for live streams, an asset reader for asset items, and a file reader otherwise.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null)
            {
                if (audioItem.sourceType.isLiveStream())
                {
                    // Don't request the same stream information twice
                    if (isNewUrl(audioItem.uri))
                    {
                        pendingTrackItem = audioItem;
                        final DownloadTask.TrackCallback listener = new Audio488868_StreamInfoCallback(this, audioItem);
                        final DownloadTask task = new DownloadTask(listener);
                        currentTask = task;
                        task.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfo(audioItem, IcecastMetadata.empty());
                    return;
                }

                pendingTrackItem = audioItem;
                final TrackInfoLoadCallback listener = new Audio488868_FileInfoCallback(this, audioItem);

                if (audioItem.isAsset()) // Asset-based audio
                {
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try
                    {
                        String uri = audioItem.uri;
                        // A recreated screen may prepare this before its playlist is loaded again.
                        Playlist owner = playlist != null ? playlist : Audio488868_PlaylistManager.getCurrentPlaylist();
                        String assetPath = owner != null ? owner.folder : null;
                        String path = (assetPath != null && !"".equals(assetPath)) ? assetPath + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset clears the fetch state and removes the progress dialog
                        // on the UI handler, so no empty dialog stays open.
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                    }
                                }
                            );
                        }
                        return;
                    }
                }

                final FileInfoTask task = new FileInfoTask(listener);
                currentTask = task;
                task.execute(audioItem.uri);
                return;
            }

            // With no pending item, for example after a re-creation that saved none, the progress
            // dialog is removed rather than left spinning.
            if (handler != null)
            {
                handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                );
            }
        }
    }
}
