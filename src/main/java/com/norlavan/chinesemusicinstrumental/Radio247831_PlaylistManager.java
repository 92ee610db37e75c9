/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action. Load
 * reads a file through PlaylistLoader, expand rebuilds the current playlist from four string-array
 * resources through PlaylistExpander, and save writes the current playlist to a file. Every step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so other
 * components can poll progress through readStatus and the static is… helpers. The current playlist
 * sits in a static field shared across service instances, and a cancel intent is caught in
 * onStartCommand on the main thread so it can flag the busy loader or expander.
 */
package com.norlavan.chinesemusicinstrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.norlavan.chinesemusicinstrumental.Playlist.PlaylistExpander;
import com.norlavan.chinesemusicinstrumental.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio247831_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX ="com.norlavan.chinesemusicinstrumental.Radio247831." + "PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.norlavan.chinesemusicinstrumental.PlaylistManager.";

	/**
	 * Preferences file that holds the status string under STATUS_KEY, written by saveStatus and
	 * read by readStatus.
	 */
	private static final String SHARED_PREFS = "com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast." + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast." + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast." + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast." + "ERROR";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset, so any later load or expand handled by this instance
	 * reports cancellation; saves do not check it.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist outlives a single service instance; expand and save both start from
	 * this value.
	 */
	private static Playlist playlist;
	
	public Radio247831_PlaylistManager() {
		super("Radio247831_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any saved timestamp is
	 * accepted; without this extra, onHandleIntent would apply one day.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) {
		Intent intent = new Intent(Radio247831_PlaylistManager.ACTION_LOAD, null, ctx, Radio247831_PlaylistManager.class);
		intent.putExtra(Radio247831_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio247831_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and it is not stale;
	 * otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or it leaves
	 * LOADING in place when the loader only reports cancellation.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// Captured before loading, so the age is measured from the start of the request
				// rather than from its end.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {
					// Example: max age 86,400,000 (one day) and a timestamp 90,000,000 ms before
					// now give ageMillis 90,000,000, which exceeds the limit, so the status
					// becomes STALE and null is returned.
					long ageMillis = now - this.loader.timestamp;
					// A positive maximum age marks older (or future-dated) playlists as stale
					if (maxAgeMilliseconds > 0 && ((ageMillis < 0) || (ageMillis > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService hears about the playlist before onHandleIntent stores it as
						// current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	/**
	 * Reads the persisted status, so any component with a context can use it; an absent key gives
	 * UNKNOWN, and a stored string that is not a constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(STATUS_KEY)) {
				ps = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ps;
	}

	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Radio247831_PlaylistManager.playlist = playlist;
	}
	
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED; an IOException falls through to
	 * the same error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see this save, and onDestroy leaves it
			// alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) return;
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(final PlaylistStatus ps) {
		status = ps;
		saveStatus(STATUS_KEY, ps);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	private void saveStatus(final String key, final PlaylistStatus ps) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, ps.name());
				ed.commit();
			}
		}
	}

	
	/**
	 * The broadcast carries the current status name, so every caller sets the status first to tell
	 * receivers which step went wrong.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	
	static Playlist getCurrentPlaylist() {
		return playlist;
	}

	
	/**
	 * These helpers read the preferences rather than the field, so they show the last status
	 * written by any instance.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this, so it must be set before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// Cancel loader or expander tasks that are still running
		boolean loaderBusy = (status != PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending());
		if (loaderBusy) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets 0.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist pl = loadPlaylist(filename, maxAgeMilliseconds);
			// The load counts as cancelled if the service flag, the loader, or an expander left
			// over from an earlier expand in this instance says so.
			if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
				if (pl != null) {
					if (pl != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(pl);
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					// The status set by loadPlaylist, such as STALE or NOT_FOUND, travels with
					// this broadcast so receivers can tell why nothing was loaded.
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(localIntent);
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			return;
		}
		// Expanding needs a current playlist plus four array resource ids; a missing id defaults
		// to 0, and getStringArray fails with Resources.NotFoundException for an id that does not
		// exist.
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = null;
			int expandedFilesResId = 0;
			int expandedTitlesResId = 0;
			int expandedDescriptionsResId = 0;
			int expandedTrackTypesResId = 0;
			String playlistId = null;
			String unexpandedFilename = null;
			boolean savePlaylist = false;
			pl = getCurrentPlaylist();
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = pl.id;
			expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			expandedTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			unexpandedFilename = intent.getStringExtra(EXTRA_FILENAME);		
			// A null filename passes this test because "".equals(null) is false, and savePlaylist
			// then rejects it with ERROR_SAVING.
			savePlaylist = !"".equals(unexpandedFilename);
			savePlaylist = savePlaylist && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				return;
			} else if (pl != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the id and name, then copies the remaining metadata from
					// the current playlist so the expanded playlist keeps it.
					expander = new PlaylistExpander(pl.id, pl.name);
					if (expander != null) {
						String[] expandedFiles = res.getStringArray(expandedFilesResId);
						String[] expandedTitles = res.getStringArray(expandedTitlesResId);
						String[] expandedDescriptions = res.getStringArray(expandedDescriptionsResId);
						String[] expandedTrackTypes = res.getStringArray(expandedTrackTypesResId);
						expander.description = pl.description;
						expander.artwork = pl.artwork;
						expander.category = pl.category;
						expander.language = pl.language;
						expander.playlistId = pl.playlistId;
						expandedPlaylist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
					}
				}
			}
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Order on success: set EXPANDED, notify AudioService, replace the current playlist
			// and broadcast PLAYLIST_EXPANDED, then optionally save the result under the filename
			// from the intent.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Gets the expanded playlist, and the current playlist is replaced after this
				// call.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(localIntent);
				}
				if (savePlaylist) {
					savePlaylist(expandedPlaylist, unexpandedFilename);
				}
				return;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		}			
		if (ACTION_SAVE.equals(action)) {
			// A null current playlist makes savePlaylist report ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist pl = null;
			pl = getCurrentPlaylist();
			savePlaylist(pl, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, final int flags, final int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			boolean loaderBusy = loader != null;
			if (loaderBusy) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
}
