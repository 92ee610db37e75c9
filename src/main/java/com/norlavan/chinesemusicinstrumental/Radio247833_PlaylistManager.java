/*
 * Runs playlist work as queued requests on the IntentService worker thread. A load request reads a
 * playlist file and checks its age, an expand request builds a larger playlist from the held one
 * and four string-array resources, and a save request writes the held playlist to a file. Each
 * step records a PlaylistStatus both in the instance field and in private shared preferences, so
 * the static readStatus and isLoading-style helpers can query progress from any context. Results
 * reach listeners through local broadcasts and AudioService callbacks. The static loadedPlaylist
 * carries a playlist from a load to later expand and save requests, while cancel requests bypass
 * the queue in onStartCommand.
 */
package com.norlavan.chinesemusicinstrumental;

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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio247833_PlaylistManager
		extends IntentService {

	private static final String ACTION_LOAD="com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND="com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE="com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL="com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED="com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED="com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED="com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED="com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR="com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME="com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS="com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS="com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID="com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID="com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREF_STATUS="STATUS";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms; used as the age limit when a load request carries no max-age
	 * extra.
	 */
	private static final long ONE_DAY_IN_MILLISECS=86400000L;

	/* The status is set by the service during execution and saved to shared preferences,
	  * where readStatus() can read it. */
	private static Playlist loadedPlaylist=null;
	/**
	 * Name of the private preferences file that holds the status under PREF_STATUS; saveStatus
	 * writes it and readStatus reads it.
	 */
	private static final String PREF_NAME="com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager";
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; once set it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the expander or loader of the current request so onStartCommand and onDestroy can
	 * cancel it from another thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private LocalBroadcastManager localBroadcaster;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	public Radio247833_PlaylistManager() {

		super("Radio247833_PlaylistManager");
	}

	// Builds a load request that accepts a playlist file of any age.
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent=new Intent(ACTION_LOAD, null, context, Radio247833_PlaylistManager.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				// 0 turns off the age check in loadPlaylist, unlike an absent extra, which
				// onHandleIntent turns into one day.
				intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a new {@link Playlist} object from the specified file.
	 *
	 * @param filename the filename of the file from which the playlist should be loaded
	 * @param maxAgeMillis the maximum accepted age of the file; 0 or less accepts any age
	 * @return the loaded playlist, or null if the file is stale, loading was cancelled
	 *         or the file could not be loaded
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_MAX_AGE_MILLISECS
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {

		Playlist playlist=null;
		// Kept in the field before loading so that a cancel arriving during the load can flag it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the request.
				long now=System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAgeMillis 86400000 and a file stamped two days before now,
					// age is 172800000, over the limit, so the status becomes STALE and null is
					// returned; a timestamp later than now gives a negative age and is also stale.
					long age=now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist=loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, ahead of the cancel check and
						// the loaded broadcast in onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the status last committed by setStatus, or UNKNOWN when none is stored; a stored
	 * string that names no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status=PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {

		// Matches the start of every ACTION_ and BROADCAST_ constant but not the EXTRA_ keys.
		return "com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {

		// Replaces the playlist that later expand and save requests work on.
		Radio247833_PlaylistManager.loadedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

		// A missing playlist or a null or empty filename ends the save with ERROR_SAVING and an
		// error broadcast before any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// SAVED is committed before the broadcast, so a receiver that calls readStatus already
			// sees it.
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored preference stay equal.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String filename) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcaster.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {

		SharedPreferences prefs=getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the worker takes its
				// next step.
				editor.commit();
			}
		}
	}

	private void broadcastError(final String filename, final String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller set just before, so receivers can tell which step failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {

		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {

		PlaylistStatus status=readStatus(context);
		// EXPANDING counts as loading here and as saving in isSavingOrExpanding.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {

		PlaylistStatus status=readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// Set before any intent is handled; every broadcast method depends on it.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// The loader is not flagged while the status is SAVING, so a running save is left alone;
		// the expander is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Handles the load, expand and save actions on the worker thread.
	 *
	 * @param intent the value passed to {@link
	 *               android.content.Context#startService(Intent)}
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// Requests run one at a time, so load, expand and save never overlap in one instance; each
		// of these three sets an in-progress status first and ends with a final status and a
		// broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes 0 to accept any
				// age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// && binds tighter than ||, so the flag, a cancelled loader or a cancelled
				// expander each count; checking after loadPlaylist lets a cancel during the read
				// win over its result.
				if (cancelled || (loader != null && loader.isCancelled() ||
						(expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Held statically so later expand and save requests use this playlist,
						// even in a new service instance within the same process.
						loadedPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcaster.sendBroadcast(localIntent);
					}
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING,
					// tells receivers why nothing was loaded.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcaster.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works only on the held playlist, set by an earlier load or by
				// setLoadedPlaylist.
				Playlist playlist = loadedPlaylist;
				String playlistId = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = playlist.id;
				// Each id names a string array read below; an id left at the default 0 names no
				// resource, and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, so a save can be requested with no name;
				// savePlaylist then ends with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				// Catches a cancel that arrived before expansion started.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Copies the source playlist's folder, description, artwork and
							// category into the expanded playlist.
							expander.folder = playlist.folder;
							expander.description = playlist.description;
							expander.artwork = playlist.artwork;
							expander.category = playlist.category;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that arrived while expand was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the held one, so a later save writes it.
						loadedPlaylist = expandedPlaylist;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcaster.sendBroadcast(localIntent);
					}
					// Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING, so
					// EXPANDED is then no longer the stored status.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist checks its arguments; a missing playlist or
				// filename turns it into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles the cancel action as soon as it is delivered: sets the cancelled flag,
	 * cancels a running loader and expander and stops the service.
	 *
	 * @param intent the intent passed to startService
	 * @param flags additional data about the start request
	 * @param startId id of the start request
	 * @return the result of the superclass implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread as each start request arrives, ahead of the queue, so a cancel
		// can reach a loader or expander that the worker is still running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled=true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is passed on here, so the superclass queues it for
		// onHandleIntent, whose cancel branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
