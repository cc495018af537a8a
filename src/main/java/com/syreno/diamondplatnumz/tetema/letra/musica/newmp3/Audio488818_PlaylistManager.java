/*
 * Runs playlist load, expand and save requests one after another on IntentService's worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers can answer isLoading and
 * similar questions from any context. A loaded or expanded playlist is kept in a static field
 * shared across instances, and SAVE and EXPAND read it, so a load must come first. Cancellation
 * arrives through onStartCommand on the main thread, which flags the loader or expander while the
 * worker is busy.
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

public class Audio488818_PlaylistManager extends IntentService {
	/**
	 * Static so it outlives a service instance between requests; set only after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist = null;

	private static final String PACKAGE_NAME = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488818";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	// Extras are keyed without the activity name
	private static final String EXTRA_PREFIX = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Assigned in onCreate; every broadcast goes through it, so the broadcasts stay within the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio488818_PlaylistManager() {
		super("Audio488818_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the saved
	 * copy is young enough. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with the caller's LOADING left in place after a cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = loadTime - playlistLoader.timestamp;
					// A maxAgeMillis of zero or less accepts any age; otherwise the age must lie
					// in 0..maxAgeMillis. E.g. loading at 1000 a copy stamped 400 gives 600, which
					// is STALE for a limit of 500; a timestamp after loadTime is stale too.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of a fresh playlist here, before the caller
						// broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise a new
	 * loader wrapping the playlist writes it, and a PLAYLIST_SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// SAVING is set before the write so that onDestroy, which checks status, does not
			// cancel the loader mid-save.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes before returning, which is acceptable on the worker thread and makes the new
	 * value visible to readStatus at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status, so callers set the failure status first;
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// The following methods are mostly static, so they can be called from the
	// outside on any valid Context

	public static String getActionPrefix() { return ACTION_PREFIX; }

	/**
	 * Falls back to UNKNOWN when nothing is stored; a stored name matching no constant makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PACKAGE_NAME + ".PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			pStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return pStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts here as in isLoading, because an expand request can finish by saving.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 disables the age check in loadPlaylist, so this intent accepts a saved copy
	 * of any age; without the extra the default is 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio488818_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Here come the overridden methods...

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish; only a pending or running load and a pending or running
		// expansion are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) { // -- LOAD --
				// LOADING is stored before the filename check so isLoading reports true from the
				// start of the request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				final long maxAgeMillis =
					intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist =
						loadPlaylist(filename, maxAgeMillis);
					// Checked after the load returns, because a CANCEL sets cancelRequested and
					// marks the loader from the main thread while the load runs.
					if (cancelRequested
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							successIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
							successIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(successIntent);
						}
					} else {
						Intent badIntent = new Intent();
						badIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						badIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The STATUS extra tells why nothing was loaded, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING.
						badIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
						badIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						broadcastManager.sendBroadcast(badIntent);
					}
				}
			}

			else if (ACTION_EXPAND.equals(action)) { // -- EXPAND --
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpandedPlaylist = currentPlaylist;
				String unexpandedPlaylistId = null;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					unexpandedPlaylistId = unexpandedPlaylist.id;
					// The four array ids default to 0; Resources.getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so a caller must
					// pass all four.
					int filesId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// A null filename passes this empty-string test; the later save then fails
					// with ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before expansion stops here and reports
					// CANCELLED_EXPANDING with the old playlist id.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander =
								new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] types = resources.getStringArray(typesId);
								playlistExpander.title = unexpandedPlaylist.title;
								playlistExpander.creator = unexpandedPlaylist.creator;
								playlistExpander.comment = unexpandedPlaylist.comment;
								playlistExpander.location = unexpandedPlaylist.location;
								expandedPlaylist =
									playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel during expansion wins over any playlist that was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Order: AudioService first, then currentPlaylist and the
						// PLAYLIST_EXPANDED broadcast, then the optional save, which moves the
						// status on to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							successIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(successIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			}
			
			else if (ACTION_SAVE.equals(action)) { // -- SAVE --
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				savePlaylist(playlist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) { // -- CANCEL --
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
	 * expander while onHandleIntent is still busy. The CANCEL intent still goes to super and later
	 * hits the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
