/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file through a Playlist.PlaylistLoader. EXPAND builds a new playlist from four
 * string-array resources through a Playlist.PlaylistExpander. SAVE writes a playlist back to a
 * file. A successful load or expand replaces the static currentPlaylist, so EXPAND and SAVE work
 * on whatever LOAD, an earlier EXPAND or setCurrentPlaylist left there. Each outcome is recorded
 * as a PlaylistStatus in SharedPreferences, which the static status helpers read from any context,
 * and is announced with local broadcasts, while CANCEL is caught in onStartCommand on the main
 * thread.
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

/**
 * Background service that loads playlists from storage, expands them from string array resources
 * and saves them back.  The latest playlist is kept in memory in a static field, and the current
 * operation status is stored in SharedPreferences.
 */
public class Audio488868_PlaylistManager extends IntentService {

	/**
	 * Prefix for the extra keys only; action and broadcast names are built from getPackagePrefix()
	 * instead, so the two kinds of keys do not share a prefix.
	 */
	private static final String PACKAGE_PREFIX = "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3" + ".";
	
	/**
	 * Process-wide and shared by every service instance and caller. It is replaced only by a
	 * successful LOAD or EXPAND or by setCurrentPlaylist, so it outlives the service while the
	 * process lives.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Intent actions.
	 */
	static final String LOAD = getPackagePrefix() + "action.LOAD";
	
	private static final String SAVE = getPackagePrefix() + "action.SAVE";
	
	private static final String EXPAND = getPackagePrefix() + "action.EXPAND";
	
	private static final String CANCEL = getPackagePrefix() + "action.CANCEL";
	
	static final String EXTRA_FILENAME = PACKAGE_PREFIX + "PlaylistManager.extra.FILENAME";
	
	/**
	 * Age limit in milliseconds. A value of 0 or less turns off the age check in loadPlaylist, and
	 * onHandleIntent falls back to 86400000 (one day) when the extra is absent.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds a PlaylistStatus constant name, as stored by setStatus.
	 */
	static final String EXTRA_STATUS = PACKAGE_PREFIX + "PlaylistManager.extra.STATUS";
	
	static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	
	static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Name for process' SharedPreferences.
	 */
	private static final String PREFS = getPackagePrefix().substring(0, getPackagePrefix().length() - 1);
	
	private static final String PREFS_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand and never reset, so once it is set, later LOAD and EXPAND intents
	 * handled by this instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Reused for both loading and saving, because savePlaylist replaces it with a saving loader;
	 * onDestroy uses status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	public Audio488868_PlaylistManager() {
		super("Audio488868_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, so a stored playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio488868_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. For the last
	 * two cases no status is set here, so the status stays LOADING from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before reading, so the time the load itself takes does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					long age = now - this.loader.timestamp;
					// For example, with maxAge 86400000 and a timestamp 90000000 ms before now,
					// age 90000000 exceeds maxAge and the playlist is STALE. A negative age,
					// meaning a timestamp in the future, also counts as too old.
					boolean isTooOld = (maxAge > 0) && ((age < 0) || (age > maxAge));
					if(!isTooOld) {
						playlist = this.loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// audio service can use the track data
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} // else cancelled or error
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
	 * Keeps the field and the preference in step. commit() writes synchronously, so getStatus from
	 * another context sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus s) {
		this.status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) return;
		prefsEditor.putString(PREFS_STATUS, s.name());
		prefsEditor.commit();
	}

	/**
	 * Sends this.status, so callers must call setStatus before this. A null filename or playlist
	 * id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the two helpers below read the persisted status, not the field, so they work
	 * without a running service and reflect the last recorded step.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. Enum.valueOf throws IllegalArgumentException if the
	 * stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			String savedStatusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatusName);
		}
		return status;
	}

	/**
	 * Ends with a dot, which the PREFS name strips off.
	 */
	public static String getPackagePrefix() {
		return "com.syreno.diamondplatnumz.tetema.letra.musica.newmp3.Audio488868.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here, so broadcasting only works after onCreate has run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels a pending or running load but leaves a loader alone while a save is in progress,
		// so a file write is not cut short when the service stops.
		if (this.status != PlaylistStatus.SAVING
				&& this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always puts 0, so the one-day default applies only to intents
				// built elsewhere.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading. It also counts an expander left cancelled by an earlier
				// EXPAND on this instance.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						Intent notIntent;
						if (playlist != null)  {
							notIntent = new Intent();
							notIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers calling getCurrentPlaylist see the
							// newly loaded playlist.
							currentPlaylist = playlist;
							notIntent.putExtra(EXTRA_FILENAME, filename);
							notIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(notIntent);
						}
					} else {
						Intent notIntent = new Intent();
						notIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader was cancelled or failed.
						notIntent.putExtra(EXTRA_STATUS, this.status.name());
						notIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(notIntent);
					}
				}
			} else if (EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the in-memory playlist; with none, the error
				// broadcast carries neither a filename nor an id.
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename is not equal to "", so the flag is still read; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					final boolean savingAfterExpanding = !"".equals(filenameToSaveTo) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
							if (this.expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// carry the source playlist's properties over to the expanded one
								this.expander.title = playlistToExpand.title;
								this.expander.creator = playlistToExpand.creator;
								this.expander.comment = playlistToExpand.comment;
								this.expander.location = playlistToExpand.location;
								expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins even if a playlist was built.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)  {
							Intent notIntent = new Intent();
							notIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							notIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(notIntent);
						}
						// Saving moves the status from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING, so the last recorded status is the outcome of the save.
						if (savingAfterExpanding) {
							savePlaylist(expandedPlaylist, filenameToSaveTo);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filenameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filenameToSaveTo);
			} else if (CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Also reached from the EXPAND path, which is why it sets SAVING again itself. A new loader
	 * wrapping the playlist replaces this.loader, so onDestroy skips cancelling it while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filenameToSaveTo) {
		if (playlist == null || filenameToSaveTo == null || "".equals(filenameToSaveTo)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSaveTo, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filenameToSaveTo);
				setStatus(PlaylistStatus.SAVED);
				Intent notIntent = new Intent();
				notIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				notIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notIntent.putExtra(EXTRA_FILENAME, filenameToSaveTo);
				this.broadcastManager.sendBroadcast(notIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filenameToSaveTo, null);
			}
		}
	}

	/**
	 * Lets other code seed the playlist that EXPAND and SAVE use without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Runs on the main thread before super queues the intent, so CANCEL can flag the loader and
	 * expander while another intent is still being handled. The CANCEL intent itself is still
	 * queued and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Asks the service to stop once the flags are set.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
