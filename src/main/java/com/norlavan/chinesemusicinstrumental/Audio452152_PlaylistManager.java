/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Every status change
 * goes through setStatus, which keeps the status in a volatile field and also commits it to a
 * private SharedPreferences file. Because of that, the static readStatus helpers let other
 * components poll progress without a service instance. The loaded or expanded playlist lives in a
 * static field shared by all instances, and expand and save both work from it, so a load or
 * setCurrentPlaylist must come first. Cancel requests skip the queue: onStartCommand sets the
 * cancel flags on the main thread while the worker may be busy, and the worker checks those flags
 * after loading and around expanding.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio452152_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built on this string, and it also names the SharedPreferences
	 * file that holds the status.
	 */
	private final static String PACKAGE = "com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager"; 
	private final static String ACTION_PREFIX = PACKAGE + ".action.";
	// Extras use a prefix without the "Audio452152" part
	private final static String EXTRA_PREFIX = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.";
	public final static String BROADCAST_PREFIX = PACKAGE + ".broadcast.";
	public final static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * 86,400,000 ms, used only as the default max age when a load intent lacks
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private final static long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000L;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance; load and expand replace it, save reads it,
	 * and getCurrentPlaylist and setCurrentPlaylist expose it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set by a cancel request in onStartCommand; the worker reads it after a load and before and
	 * after an expansion.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts send its name, and
	 * onDestroy checks it so a save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio452152_PlaylistManager() {
		super("Audio452152_PlaylistManager");
	}

	/**
	 * Max age 0 makes loadPlaylist skip the staleness check, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio452152_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		final long maxAgeMillisecs = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
		return intent;
	}

	/**
	 * Returns the playlist read from filename, or null with the reason left in status:
	 * ERROR_LOADING on a failed loader or IOException, NOT_FOUND on a missing file, STALE when too
	 * old. A cancelled loader also returns null but leaves the status untouched.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load runs, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// Make sure we aren't cancelled
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age exceeds the limit and the result is STALE. A timestamp later than now
				// gives a negative age, which also counts as stale, and a max age of 0 or less
				// turns the check off.
				final long age = now - loader.timestamp;
				if (maxAgeMillisecs > 0 
						&& (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService gets the playlist here, before onHandleIntent checks for
				// cancellation and stores it in currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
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
	 * Returns UNKNOWN until setStatus has stored something. The stored text must be the name of a
	 * PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(
				PACKAGE, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Unlike ACTION_PREFIX, this leaves out the "action." segment, so it is a prefix of both the
	 * action and the broadcast names.
	 */
	public static String getActionPrefix() {
		return PACKAGE + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader that wraps it. A null playlist or a null or
	 * empty filename ends in ERROR_SAVING and an error broadcast without touching disk, while
	 * success sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be set before the loader is created, because onDestroy leaves a loader
		// running while the status is SAVING so the file gets finished.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every transition goes through here so the field and the preferences agree; commit writes
	 * synchronously on the calling thread before the next step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				PACKAGE, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status name, so callers set the failure status first; the
	 * filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These read the persisted preferences rather than the instance field, so any ContextWrapper
	 * can call them while the service is not running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, and onCreate runs before any intent reaches
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Marks a running or pending loader cancelled unless a save is in progress, and cancels a
	 * running or pending expander, so work still going on the worker can stop once the service is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
	    // Don't interrupt playlist save before file is finished
	    if (status != PlaylistStatus.SAVING
		    && loader != null && (loader.isRunning() || loader.isPending())) {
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
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isLoadingOrExpanding reports it while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra this falls back to one day, whereas createLoadIntent always
				// sends 0.
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								ONE_DAY_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancel can arrive during the load, so the flags are checked after it returns,
				// and a playlist that did load is then dropped with CANCELLED_LOADING.
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// If the loader broke out of the loading, we've been cancelled
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
					// Replaced only on success; failed, stale or missing loads keep the previous
					// playlist.
					currentPlaylist = loadedPlaylist;
					if (currentPlaylist != null) {
						final Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadIntent.putExtra(EXTRA_FILENAME, filename);
						loadIntent.putExtra(EXTRA_PLAYLIST_ID,
								currentPlaylist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
				} else {
					// The status that loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING, goes with this broadcast so receivers can tell why.
					final Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadIntent.putExtra(EXTRA_STATUS, status.name());
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(loadIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The expansion starts from the current playlist; without an earlier load or
				// setCurrentPlaylist it fails with ERROR_EXPANDING.
				Playlist baseline = currentPlaylist;
				if (baseline == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = baseline.id;
				Playlist expandedPlaylist = null;
				
				// Each id is read as a string-array resource below, and a missing extra gives 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both a non-empty filename and the flag. A null filename passes this
				// first test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename);
				saveAfterExpanding &= intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// A cancel received before the expansion starts stops here, before any expander is
				// built.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseline.id);
					return;
				} else if (baseline != null) {
					final Resources res = this.getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(baseline.id,
								baseline.name);
						if (expander != null) {
							final String[] expandingFiles = res.getStringArray(filesResId);
							final String[] expandingTitles = res.getStringArray(titlesResId);
							final String[] expandingDescriptions = res.getStringArray(descriptionsResId);
							final String[] expandingTrackTypes = res.getStringArray(trackTypesResId);

							// The constructor takes only the id and name, so the rest of the
							// baseline's metadata is copied before expand so the built playlist
							// keeps it.
							expander.description = baseline.description;
							expander.artwork = baseline.artwork;
							expander.category = baseline.category;
							expander.language = baseline.language;
							expander.playlistId = baseline.playlistId;
							expandedPlaylist = expander.expand(expandingFiles,
									expandingTitles, expandingDescriptions,
									expandingTrackTypes).build();
						} 
					}
				}

				// If the expander broke out of the expanding, we've been cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// On success the status becomes EXPANDED, currentPlaylist is replaced and its id
				// broadcast, then an optional save under the same intent moves the status on to
				// SAVED or ERROR_SAVING.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist, and is called
					// before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent loadIntent = new Intent();
						loadIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						loadIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(loadIntent);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; it saves whatever currentPlaylist holds, and a
				// null playlist gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each intent before it is queued, so a cancel takes effect at
	 * once even while onHandleIntent is busy. The cancel intent still reaches onHandleIntent
	 * through super, where it does nothing, and stopSelf leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
				    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
				    expander.cancel();
				}
				
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
