/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, and saves a playlist, all on its worker thread, one intent at a time. It
 * reports each outcome as a local broadcast and writes a status to SharedPreferences, which the
 * static helpers read back. The static currentPlaylist is shared state: a successful load sets it,
 * expand reads and replaces it, and save writes it out, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. Cancellation comes through onStartCommand on the main thread, which flags
 * the loader and expander while a queued action may be running.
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

public class Radio247835_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcast names share this prefix, which getKeyPrefix exposes; the extra keys
	 * use a different literal prefix, so receivers must match those strings exactly.
	 */
	private static final String KEY_PREFIX = "com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.";

	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which still fits in an int. It applies only
	 * when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	private static final String MANAGER_PREFS = "com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static so it outlives this service instance and is reachable through getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and never cleared, so every later load or expand in this instance
	 * reports cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio247835_PlaylistManager()
	{
		super("Radio247835_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone, so a save in progress is not marked
		// cancelled; the expander is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is persisted before validation, so isLoadingOrExpanding reports true from
			// the start.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Returns null for stale, missing or unreadable files, and sets the matching status
			// first.
			final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
			// The load is reported as cancelled if the cancel flag is set, the loader reports
			// cancelled, or a previous expander was cancelled; any of these wins over a returned
			// playlist.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (loadedPlaylist != null)
			{
				if (loadedPlaylist != null)
				{
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on success, so a failed load keeps the
					// previous one.
					currentPlaylist = loadedPlaylist;
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(localIntent);
				}
			}
			else
			{
				final Intent localIntent = new Intent();
				localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status name (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why nothing
				// was loaded.
				localIntent.putExtra(EXTRA_STATUS, status.name());
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
			}
		}

		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Takes a snapshot so a concurrent setCurrentPlaylist cannot swap the playlist
			// mid-expand.
			final Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null)
			{
				final String playlistId = playlistToExpand.id;

				// An absent id reads as 0, and getStringArray throws Resources.NotFoundException
				// for it, so callers must supply all four ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the extra set to true and a non-empty filename; a null filename
				// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding =
					(!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) :
						false;

				Playlist expanded = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The expander gets only the id and name, so the other metadata is copied
						// onto it below.
						playlistExpander =
							new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

						if (playlistExpander != null)
						{
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.description = playlistToExpand.description;
							playlistExpander.artwork = playlistToExpand.artwork;
							playlistExpander.category = playlistToExpand.category;
							playlistExpander.language = playlistToExpand.language;

							expanded = playlistExpander.expand(
								files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// This is checked after expand because a cancel from the main thread can arrive
				// while expand runs; any result is then thrown away.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expanded != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service is given the expanded playlist.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null)
					{
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// A later SAVE now writes the expanded playlist, not the loaded one.
						currentPlaylist = expanded;
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(localIntent);
					}

					// Saving runs inside this handler, so status moves from EXPANDED to SAVING and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expanded, filename);

					return;
				}

				// Reached when resources were null or expand produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}

		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Writes the shared playlist; a null playlist or a missing filename ends in
			// ERROR_SAVING and an error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Storing a new loader in the field lets onStartCommand and onDestroy cancel this load.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist loadedPlaylist = null;
		if (playlistLoader != null)
		{
			try
			{
				// Age is measured from when loading began.
				final long startMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A loader that already reports cancelled or failed after load yields no playlist;
				// the null return then becomes a NOT_LOADED broadcast.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					// Example: a file stamped two days before start with the one-day default gives
					// 172,800,000 > 86,400,000, so it is STALE. A max age of 0 skips the check and
					// any timestamp loads.
					final long ageMillisecs = startMillisecs - playlistLoader.timestamp;
					// a positive max age rejects files that are too old or dated in the future
					final boolean skipLoad;
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
						skipLoad = true;
					else
						skipLoad = false;

					if (skipLoad)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist toSave, String filename)
	{
		if (toSave == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// This loader replaces the field; onDestroy will not cancel it while status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(toSave);
		if (playlistLoader == null)
			return;

		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread when the intent is delivered, so it can reach a load or
				// expand already running on the worker thread; the CANCEL intent itself later does
				// nothing in onHandleIntent.
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();

				// Stopping the service leads to onDestroy, which cancels whatever is still
				// pending.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Mirrors the status into preferences so the static helpers can read it without this
		// instance.
		putStatus(KEY_STATUS, status);

	}

	private void putStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = this.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a reader right after this sees the new status.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored string that names no enum constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed or was cancelled.
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			localIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio247835_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, so a file of any age loads.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||status == PlaylistStatus.EXPANDING);
	}

	public static String getKeyPrefix()
	{
		return KEY_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets callers provide a playlist for EXPAND or SAVE without loading one.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

}
