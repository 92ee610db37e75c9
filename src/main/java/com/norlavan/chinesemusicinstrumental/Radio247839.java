/*
 * Lists a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * AudioCacheService used for downloads when it is bound. The playlist is built directly from
 * resource arrays, or, when expandable, comes from Radio247839_PlaylistManager, which loads a
 * saved JSON file or expands the resources and answers with local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers;
 * onStop saves the playlist, unbinds and unregisters them, so the receiver fields are only live
 * between those two calls. Transport buttons send Intents to the service, and its state, position
 * and now-playing broadcasts update the buttons, seek bar and title. Context-menu actions cover
 * sound settings behind a two-step permission flow, sharing, caching and a track-info dialog
 * filled by background tasks.
 */
package com.norlavan.chinesemusicinstrumental;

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

public class Radio247839 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable queries
	 * it with the "material" key.
	 */
	private static ParentChecker parentHelper = new ParentChecker();
    
    /**
     * Taken from the binder in audioServiceConnection and cleared in onDestroy, so it is null
     * before the first bind; every use below checks for null first.
     */
    private AudioService audioService;
    /**
     * Set only when cacheServiceConnection connects; while it is null, the context-menu cache
     * actions fall back to starting AudioCacheService with an Intent.
     */
    private AudioCacheService audioCacheService;
    
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a sync started while the screen is visible cannot
	 * outlive it.
	 */
	private CacheSyncTask prefetchTask;

	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * serviceBound becomes true in onServiceConnected, and bindRequested stops onStart from
	 * issuing a second bindService while one is still pending; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
    
    /**
     * True while the track-info dialog (id 2) is up; OK and cancel clear it, and it is saved so
     * onCreate can see that the dialog was showing before a restart.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView: captured in onSaveInstanceState, reapplied in
     * onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * These strings feed dialog 2; onPrepareDialog hides the heading, divider and text of any
     * field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose details are being fetched behind progress dialog 3; cleared when the result
     * arrives or the fetch is cancelled, and parcelled into the saved state so a restart keeps it.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * isTrackChanged compares against this; it is saved and restored under the "LastBad7Html" key,
     * and volatile gives reads on the main thread a consistent view across threads.
     */
    volatile String lastBadUrl;
    
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * starts the spinner once it finds the item.
     */
    private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is only set true for
     * expandable playlists.
     */
    private boolean refreshNeeded;
	/**
	 * True only for a fresh launch that did not come from a notification; the first point where
	 * both playlist and service are ready consumes it by setting it back to false.
	 */
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	private boolean retainingInstance;

	private CacheLoader playlistLoadTask;
	/**
	 * -1 means no request pending; otherwise it holds action code 1, 2 or 3 (ringtone,
	 * notification, alarm) across the settings screen or permission prompt round trip, with
	 * permissionItemIndex holding the playlist row.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	/**
	 * -1 until onCreate looks up the theme; used later to pick the app name for the share text
	 * fallback.
	 */
	int themeIndex = -1;
    
    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
    /**
     * One Toast is reused so that quick taps replace the text on screen instead of queueing
     * several toasts.
     */
    private Toast toast = null;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int toolbarColor;
	/**
	 * Starting tint, replaced by applyThemeColor during onCreate.
	 */
	private int iconColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * These flags gate both the context-menu entries and their handlers; as set here, ringtone,
	 * notification and alarm are off and sharing is on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareAsAction = true;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible; startTitleBlink runs it
	 * while playback is paused and stopTitleBlink stops it.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// The time view is looked up lazily, so a tick can arrive before it has been found.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * The visibility the next tick will apply, toggled after each use.
	 */
	private boolean titleBlinkVisible = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so posts from the info-fetch
	 * callbacks run on the UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Row index requested through the launching Intent's "AutoPlayTrack" extra; -1 means none, and
	 * it is cleared once autoplay has been tried.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Last text put in the title view; it is saved across restarts and compared against the
	 * no_track string to decide whether a stop should clear the title.
	 */
	private String statusText;

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio247839_activity_title);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(final int bgColor, final int fgColor)
	{
		// -1 means no background swatch was found, so the controls keep their current background;
		// the foreground colour is still applied, where -1 falls back to the theme.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(fgColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		// A null view is ignored rather than dispatched.
		if (v != null)
		{
			switch (v.getId())
			{
				case R.id.play:
				{
					if (audioService != null)
					{
						// The service is handed this screen's playlist before the play command, so
						// it plays this list rather than whatever it held; with no playlist the
						// index sent is 0.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						// Pass the position to the service using an Intent
						Intent intent = new Intent(audioService.getPlayAction(), null, Radio247839.this, audioService.getClass());
						intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}

				case R.id.pause:
				{
					// Pause and stop only forward the action to the service and do nothing while
					// it is unbound.
					if (audioService != null)
						startService(new Intent(audioService.getPauseAction(),
								null, Radio247839.this, audioService.getClass()));
					break;
				}

				case R.id.stop:
				{
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(),
								null, Radio247839.this, audioService.getClass()));
					break;
				}

				case R.id.prev:
				{
					// When the service holds this playlist it moves the track itself; otherwise
					// only the local selection moves and the rows are redrawn to show it, and
					// nothing starts playing.
					if (isPlayingCurrentPlaylist())
					{
						startService(new Intent(audioService.getPrevAction(),
								null, Radio247839.this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Radio247839.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}

				case R.id.next:
				{
					// Same rule as previous: the service advances when it holds this playlist,
					// otherwise the selection advances locally with a MANUAL reason.
					if (isPlayingCurrentPlaylist())
					{
						startService(new Intent(audioService.getNextAction(),
								null, Radio247839.this, audioService.getClass()));
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Radio247839.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				}

				case R.id.indicator_shuffle:
				{
					// Only SEQUENTIAL counts as off, so from any other mode a tap switches to
					// SEQUENTIAL.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
					}
					break;
				}

				case R.id.indicator_repeat:
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					switch (repeatMode)
					{
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						}

						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						}

						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Maps the three RingtoneManager types to the labels used in error toasts; any other value
	 * throws IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId = 0;
		switch (type)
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
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(resId);
	}

	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Null or empty text is ignored; the shared Toast is created on first use and afterwards only
	 * has its text replaced.
	 */
	private void showToast(final String text)
	{
		if ((text != null) && (text.length() > 0))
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
	 * Starts a full expansion: a new playlist with this screen's key, current shuffle mode and
	 * repeat OFF is published to the manager, and the manager service is then sent the resource
	 * array IDs, the JSON file name and a save-after-expanding flag. The reply, PLAYLIST_EXPANDED
	 * or ERROR, stops the spinner started at the end.
	 */
	private void loadPlaylistFromResources()
	{
		Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio247839_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio247839/radio_playlist_10";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
		// Published before the service starts, and PlaylistManagerReceiver later reads the result
		// back through getCurrentPlaylist.
		Radio247839_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio247839_track_files);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio247839_track_titles);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio247839_track_descriptions);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio247839_track_types);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247839_playlist.json");
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Asks the manager to read the saved JSON playlist, passing the maximum age in milliseconds;
	 * onCreate passes 24 × 60 × 60 × 1000 = 86,400,000 or 0. PLAYLIST_LOADED installs the result,
	 * and PLAYLIST_NOT_LOADED falls back to loadPlaylistFromResources.
	 */
	private void requestPlaylistLoad(final long maxAgeMillisecs)
	{
		final Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.action.LOAD",
				null, this, Radio247839_PlaylistManager.class);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247839_playlist.json");
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Keeps exactly one of play and pause visible: pause only when isPlaying is true and the
	 * service holds this playlist. If the service is playing a different playlist, play stays
	 * visible here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// Show Pause instead of Play while this playlist is the one being played
		final boolean isPlayingCurrentPlaylist = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlayingCurrentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlayingCurrentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Reconciles cache records with files on disk and with live playback state on a worker thread,
	 * reading this screen's fields through the activity reference, which must be set before
	 * execute. It returns whether any record changed, and onPostExecute redraws the rows only in
	 * that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio247839 activity;

		@Override
		protected final void onPostExecute(final Object result)
		{
			// The Boolean built in doInBackground; a cancelled task skips the redraw.
			final Boolean changed = (Boolean)result;
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params)
		{
			boolean changed = false;
			// Nothing is checked unless both a playlist and a bound cache service exist, and then
			// changed stays false.
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				final boolean isCachingEnabled = CacheSettings.isCacheEnabled();
				final boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
				AudioItem currentItem;
				boolean playingThis;
				if (activity.audioService != null)
				{
					// When the service holds a different playlist, the current item becomes
					// AudioItem.empty(), so no row is treated as the one playing.
					playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					currentItem = (playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty());
					final int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; ++i)
					{
						if (isCancelled())
							break;
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String placeUrl = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							// Rows without a cache record are left alone apart from the live-state
							// update further down.
							if (activity.audioCacheService.hasItem(placeUrl))
							{
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(placeUrl);
								// A pinned record whose file is missing, or any pinned record
								// while caching is disabled, loses its flag.
								if (cacheItem.pinned)
								{
									final boolean fileIsCached = (isCachingEnabled && (activity.audioCacheService != null)
										&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
										&& (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()));
									if (!fileIsCached)
									{
										// Cache item with no file
										activity.audioCacheService.setItemFlag(placeUrl, false);
										changed = true;
									}
								}
								else
								{
									// An unpinned DOWNLOADED record is flagged when its file
									// exists and reset to NONE when it does not; both count as a
									// change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										final boolean fileIsCached = (isCachingEnabled && (activity.audioCacheService != null)
											&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()));
										if (fileIsCached)
											activity.audioCacheService.setItemFlag(placeUrl, true);
										else
											activity.audioCacheService.setItemStatus(placeUrl, CacheItem.CacheState.NONE);
										changed = true;
									}
								}

								final CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, QUEUED records are handed to the download
								// queue again, but only for cacheable items that are not live
								// streams.
								if (isQueueEnabled && (cacheState == CacheItem.CacheState.QUEUED))
								{
									// Queued items are handed to the download queue again
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadIfNeeded(item.uri);
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING mark on any row other than the
									// service's current track of this playlist becomes STOPPED;
									// continue skips the live-state update for that row.
									if (!playingThis || !isCurrentItem)
									{
										activity.audioCacheService.setItemStatus(placeUrl, CacheItem.CacheState.STOPPED);
										changed = true;
										continue;
									}
								}
							}
							// The row the service is on is marked STREAMING, PLAYING or PAUSED
							// from the service's state; when the service is stopped the record is
							// left as it is.
							if (playingThis && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(placeUrl, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(placeUrl, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(placeUrl, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// No audio service
					final int numItems = activity.playlist.size();
					for (int i = 0; i < numItems; ++i)
					{
						if (isCancelled())
							break;
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String placeUrl = item.uri;
							if (activity.audioCacheService.hasItem(placeUrl))
							{
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(placeUrl);
								if (cacheItem.pinned)
								{
									final boolean fileIsCached = (isCachingEnabled && (activity.audioCacheService != null)
										&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
										&& (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()));
									if (!fileIsCached)
									{
										// Cache item with no file
										activity.audioCacheService.setItemFlag(placeUrl, false);
										changed = true;
									}
								}
								else
								{
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
									{
										final boolean fileIsCached = (isCachingEnabled && (activity.audioCacheService != null)
											&& (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)
											&& (new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()));
										if (fileIsCached)
											activity.audioCacheService.setItemFlag(placeUrl, true);
										else
											activity.audioCacheService.setItemStatus(placeUrl, CacheItem.CacheState.NONE);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Before a newly loaded playlist is given to the service, carries over the track the service
	 * is on so the highlight and playback agree. If the service holds a different playlist it
	 * returns early and the service keeps its own. Example: the service is on item X at index 4,
	 * but X sits at index 2 in the new list, so indexOf returns 2 and that index becomes current.
	 */
	private void syncPlaylistWithService(final Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// Callers assign the new playlist to the field first, so this compares the
				// service's copy with the new one; equal playlists skip the index transfer.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					// Keep the track the service is on selected in the new playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					// A -1 index, or an index whose item is no longer the service's current item,
					// is replaced by a search for that item, first by identity and then by URI.
					if ((currentIndex == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentIndex = -1;
					}
					// If the item is not found, the index stays -1 and the new playlist keeps its
					// own current index.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// The copied state is what saveListState later stores under "playerState".
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * First step for setting a sound when system-settings write access is missing: the action and
	 * row are stored, and OK opens the system write-settings screen with request code 50, which
	 * onActivityResult resumes into handleStoragePermission. Cancel, back or any other button
	 * clears the pending request.
	 */
	private void requestWriteSettingsPermission(int actionCode, int itemIndex)
	{
		permissionRequestCode = actionCode;
		permissionItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.norlavan.chinesemusicinstrumental"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
					}
					default:
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialogInterface)
			{
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		});
	}
	
	/**
	 * One click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back or an outside tap.
	 */
	private void showPermissionDialog(final String message,
	                                  final DialogInterface.OnClickListener clickListener,
	                                  final DialogInterface.OnCancelListener cancelListener)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).
			setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
			setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}
	
	/**
	 * Before API 23 (M) there is no runtime check, so the method returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		return canWrite;
	}
	
	/**
	 * Second step of setting a sound. If external-storage write is already granted, the action
	 * runs at once (1 ringtone, 2 notification, 3 alarm) and the pending request is cleared.
	 * Otherwise the permission is requested with the action code as request code, sometimes after
	 * a rationale dialog, and onRequestPermissionsResult finishes the job.
	 */
	private void handleStoragePermission(int actionCode, int itemIndex)
	{
		permissionRequestCode = actionCode;
		permissionItemIndex = itemIndex;
		final int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio247839.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
							}
							default:
							{
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialogInterface)
					{
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
			}
			else
				ActivityCompat.requestPermissions(Radio247839.this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, actionCode);
		}
		else
		{
			switch (actionCode)
			{
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}
	
	/**
	 * Checks, in order: external storage mounted, playlist present, index valid, item not a live
	 * stream, and a phone radio for the ringtone type. Only then does it send the item, the
	 * playlist folder and the type to SetRingtoneService; each failed check shows its own toast,
	 * several of them naming the sound type.
	 */
	private void setRingtone(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem ringtoneItem = null;
				if (playlist.isValidIndex(index))
					ringtoneItem = playlist.getItem(index);
				if (ringtoneItem != null)
				{
					if (ringtoneItem.type.isLiveStream())
					{
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG);
						toast.show();
					}
					else if ((hasTelephony()) || (type != RingtoneManager.TYPE_RINGTONE))
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
						intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type)), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * fgColor -1 means take the primary colour of the toolbar theme; if that theme attribute does
	 * not resolve, the previous iconColor stays. The accent defaults to the icon colour and is
	 * replaced by the theme's secondary colour when the theme resolves. Play, pause and stop and
	 * both text views are tinted with the icon colour.
	 */
	private void applyThemeColor(final int fgColor)
	{
		int newIconColor = fgColor;
		if (fgColor == -1)
		{
			final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				// Retrieve the expected primary icon color from the theme
				final int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				newIconColor = primaryColor;
				iconColor = primaryColor;
			}
		}
		else
			iconColor = newIconColor;
		accentColor = iconColor;

		final int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			final int accentColorFromTheme = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), iconColor);
			accentColor = accentColorFromTheme;
		}

		final ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(iconColor);
		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(iconColor);
		final ImageView stopButton = (ImageView)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's replies to the LOAD, EXPAND and SAVE requests sent by this
	 * screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one with the same identity as the old one, in which case the service is
				// pointed at the new object.
				final boolean isSameAsPlaying = ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist)));
				// A loaded playlist always gets repeat OFF, while shuffle keeps the current mode.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio247839_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					// The synced playlist is written back through the manager, so the stored copy
					// carries the merged index and state.
					savePlaylist();
					if (isSameAsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
	
					updatePlaybackUi();
	
					// If the service holds this playlist and is paused, the time display starts
					// blinking again.
					if ((audioService != null) && (isPlayingCurrentPlaylist()))
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
							startTitleBlink();
					}
				}
			}
			else if ("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so the list is expanded from resources instead.
				loadPlaylistFromResources();
			}
			else if ("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				final boolean isSameAsPlaying = ((audioService != null) &&
					((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSameAs(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist newPlaylist = Radio247839_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					if (isSameAsPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager had no playlist to hand over.
				stopRefreshSpinner();
			}
			else if ("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do
			}
			else if ("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String statusString = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// Enum valueOf throws IllegalArgumentException for a status name it does not
					// know.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Every broadcast is ignored while the service is unbound or holds another playlist, so
	 * another screen's playback never changes this screen's controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateString = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.STATE");
				intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);
				// A missing or unknown state string makes valueOf throw.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state)
				{
					// A new track is starting: the title is taken from the service, pause is
					// shown, blinking stops and progress resets to 0:00.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getTrackTitle());
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					} 
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					// On stop the title is cleared unless it already reads no_track.
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							setTrackTitle("");
						break;
					}
				}

				// Rows are redrawn after every state change so their status icons follow the
				// player.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals(action))
			{
				// When the seek bar has not been looked up only the time text is updated; the text
				// is TimeFormatter's rendering of the position extra, 0 when the extra is missing.
				if (seekBar != null)
				{
					final int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					final int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track; while the service is stopped and a real title is
				// showing, the title is cleared instead.
				String text = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT");
				if ((text == null) || (text.length() == 0))
					text = getString(R.string.no_track);
				else if ((audioService != null) &&
					(audioService.getState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) && (!statusText.equals(getString(R.string.no_track))))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals(action))
			{
				final String errorMessage = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager telephonyManager = (TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * True whenever the bound service holds a playlist with the same identity as this one, whether
	 * it is playing, paused or stopped.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return ((audioService != null) && (playlist != null) &&
			(playlist.isSameAs(audioService.getPlaylist())));
	}
	
	/**
	 * True for a non-null URI that differs from lastBadUrl; null gives false.
	 */
	private boolean isTrackChanged(final String trackId)
	{
		return ((trackId != null) && (!trackId.equals(lastBadUrl)));
	}
	
	/**
	 * statusText is recorded even when the title view cannot be found, so it is still saved and
	 * compared later.
	 */
	private void setTrackTitle(final String newStatusText)
	{
		statusText = newStatusText;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(newStatusText);
	}
	
	private void setCurrentTimeText(final String newText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(newText);
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Only acts once the time view has been looked up, and forces it visible so blinking cannot
	 * leave it hidden.
	 */
	private void stopTitleBlink()
	{
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
			titleBlinker.start();
	}

	/**
	 * Publishes this screen's playlist to the manager and asks it to write the JSON file; the
	 * manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.action.SAVE", null,
			this, Radio247839_PlaylistManager.class);

		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247839_playlist.json");
		Radio247839_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Scrolls to the row saved under "listIndex" by saveListState, row 0 when nothing was saved.
	 */
	private void restoreListScroll()
	{
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleItem);
		}
	}

	/**
	 * Shared preference file holding the PLAYLIST_MODE and REPEAT_MODE names written by the two
	 * mode setters.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.norlavan.chinesemusicinstrumental.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Precedence: this playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
	 * scroll position. Autoplay is tried here and again in onServiceConnected because either the
	 * playlist or the service may become ready last; whichever sees both ready consumes the
	 * request.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				Radio247839.this, this, this, playlist, R.layout.audio_list_row_radio247839));
		}
		else
		{
			PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null))
		{
			boolean restartPlayback = false;
			// Start this playlist playing (unless it was already playing or has started
			// already)
			if ((autoPlayTrack >= 0) && ((audioService.isStopped()) ||
				((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())))))
			{
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				restartPlayback = true;
			}
			else
			{
				autoPlayTrack = -1;
			}
			// Without a specific track, a fresh launch starts row 0 under the same conditions.
			if ((!restartPlayback) && (autoPlayPending) && ((audioService.isStopped()) ||
				((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())))))
			{
				playTrack(0);
				restartPlayback = true;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, with the player state name and
	 * current index; commit writes synchronously, which matters because onPause calls this.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Selects the row, takes the item from the adapter, and when the service object exists hands
	 * it this playlist with service autoplay off before sending the play command with the index.
	 * Before refreshPlaylistView has set the adapter, the item is null and nothing is played.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
		final AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				// Pass the position to the service using an Intent
				Intent intent = new Intent(audioService.getPlayAction(), null,
						Radio247839.this, audioService.getClass());
				intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", trackIndex);
				startService(intent);

				// Dropping the cached title view makes updatePlaybackUi reload the title from the
				// service.
				titleView = null;
				// The service object can remain after its connection was lost, so the same intent
				// is used to bind again; once bound, onServiceConnected refreshes the UI.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlaybackUi();
			}
		}
	}
	
	// Binds the activity to AudioService
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Takes the service from the binder's reference and marks it bound; the reference may give
		// null, which the checks below handle. It then reconciles playlists and runs the same
		// one-time autoplay rules as refreshPlaylistView.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// We have bound to the service; get it from the binder so we can
			// communicate with it
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null)
			{
				if ((isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
					startTitleBlink();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service receives this playlist; a service already holding the same
				// playlist has its object adopted here, so the adapter and the service share one
				// instance and one current index.
				if ((audioPlaylist == null) || (audioPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(audioPlaylist))
				{
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(audioPlaylist);
				}

				boolean autoPlayStarted = false;
				if ((autoPlayTrack >= 0) && ((audioService.isStopped()) ||
					((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())))))
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayStarted = true;
				}
				else
					autoPlayTrack = -1;
				if ((!autoPlayStarted) && (autoPlayPending) && ((audioService.isStopped()) ||
					((audioService.isPaused()) && (!playlist.isSameAs(audioService.getPlaylist())))))
				{
					playTrack(0);
					autoPlayStarted = true;
				}
				autoPlayPending = false;
			}
		}

		// Only the flag is reset; audioService keeps the old object until onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	// Binds the activity to AudioCacheService
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Selects the shared cache file before preloading this screen's own cache file.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// We have bound to the service; get it from the binder so we can
			// communicate with it
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadCache("Radio247839_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			playlistLoadTask = null;
		}
	};

	/**
	 * If the options menu has not been created yet, the request is remembered and
	 * onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshSpinner()
	{
		startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;
	}

	/**
	 * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)"; a remote
	 * item then gets " " and its URI appended. Without a title the URI is used, and the result is
	 * always wrapped in the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0))
			{
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;

				final boolean isAlbum = (album != null) && (album.length() > 0);
				final boolean isArtist = (artist != null) && (artist.length() > 0);
				final boolean isYear = (year != null) && (year.length() > 0);

				if ((isAlbum) || (isArtist) || (isYear))
				{
					title += " (";
					if (isAlbum)
					{
						title += album;
						if (isArtist)
							title += ", " + artist;
						if (isYear)
							title += ", " + year;
					}
					else if (isArtist)
					{
						title += artist;
						if (isYear)
							title += ", " + year;
					}
					else if (isYear)
						title += year;
					title += ")";
				}

				// Items for which isRemote is true get their URI appended after the text.
				if ((audioItem.isRemote()))
				{
					if (title.length() > 0)
						title += " ";
					title += audioItem.uri;
				}

				nowPlayingText = title;
			}
			else
			{
				final String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0))
					nowPlayingText = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Runs only while the service holds this playlist. The title is fetched only when no title
	 * view is cached, the time shows the service position, and a progress tick is scheduled one
	 * second later while playing.
	 */
	private void updatePlaybackUi()
	{
		if ((audioService != null) && (isPlayingCurrentPlaylist()))
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
					setTrackTitle(audioService.getTrackTitle());
				final int position = audioService.getPosition();
				// A position of -1 is shown as 0:00.
				final String positionString = (position != -1 ?
									TimeFormatter.format(position) : "0:00");
				setCurrentTimeText(positionString);
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
				setCurrentTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Repeats every 1000 ms while the service is playing and stops rescheduling itself once it
	 * pauses or stops.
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
					final int position = audioService.getPosition();
					String text;
					if (position != -1)
					{
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						seekBar.setProgress(position);
						text = "0:00";
					}
					setCurrentTimeText(text);
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					final int position = audioService.getPosition();
					String text;
					if (position != -1)
						text = TimeFormatter.format(position);
					else
						text = "0:00";
					setCurrentTimeText(text);
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Order matters: the controls stub is inflated before the buttons are looked up, the list is
	 * set up before any playlist is shown, and saved state and the launch Intent are read before
	 * the playlist source is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio247839_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			// The stub is swapped for the radio controls layout; NO_ID leaves the inflated root's
			// own id as set in that layout.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(ViewStub.NO_ID);
	
			// Inflate the content
			final View inflatedView = viewStub.inflate();
			if (inflatedView == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// Recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Only looked up while still unset, so a value already held is kept.
		if (themeIndex == -1)
			themeIndex = AppInfo.getThemeId(this);

		// Set when track info was shown or being fetched before the restart
		boolean trackInfoPending = false;
		// Restores the track-info dialog state, the title text and the refresh flags; a pending
		// fetch also counts as showing info.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Returning from a notification or recreating after rotation never starts playback on its
		// own.
		autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

		// When the manager is idle, an expandable playlist is loaded from the saved file, with a
		// 86,400,000 ms (24 hour) age limit, or 0 while track info was showing or pending. A
		// non-expandable playlist is built directly from the resource arrays and shown at once.
		if (!Radio247839_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio247839_track_types, R.array.Radio247839_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// Try to show a previously-saved playlist (if found)
				requestPlaylistLoad((!showingTrackInfo && !trackInfoPending ?
					24L * 60L * 60L * 1000L : 0L));
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio247839/radio_playlist_10";
				expander = expander.withResources(this,
					R.array.Radio247839_track_files,
					R.array.Radio247839_track_titles,
					R.array.Radio247839_track_descriptions,
					R.array.Radio247839_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.playlistId = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already busy, so no new request is sent; flags are recomputed only on
			// a fresh start because restored state already holds them, and the spinner resumes if
			// an expansion is in progress.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio247839_track_types, R.array.Radio247839_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio247839_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyThemeColor(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The dialog's scroll offset is captured only while it is showing; every other track-info
	 * field is saved unconditionally.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			// Save scroll position
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Catches up with work the manager finished while the screen was stopped: an EXPANDED status
	 * triggers another expansion, and SAVED reloads the file with the 24-hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio247839_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				loadPlaylistFromResources();
			else if (status == PlaylistStatus.SAVED)
				requestPlaylistLoad(24L * 60L * 60L * 1000L);
		}
	}

	@Override
	public void onResume()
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
	 * Saves scroll position, player state and current track each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();
		retainingInstance = false;
	}

	/**
	 * Binds with the START action and the player-type extra unless a bind is done or pending, then
	 * registers the audio, ringtone and playlist receivers through LocalBroadcastManager, so only
	 * broadcasts sent within this app's process reach them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if ((!serviceBound) && (!bindRequested))
		{
			bindRequested = true;
			Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED");
			filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED");
			filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED");
			filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247839.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
	 * unbinds, unregisters all three receivers and stops the spinner. Cached views are dropped so
	 * they are looked up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio247839_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if (prefetchTask != null)
		{
			prefetchTask.cancel(true);
			prefetchTask = null;
		}
		
        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

		if (audioReceiver != null)
		{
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

		// The time view is kept, so blinking can still find it after a restart.
		titleView = null;
		seekBar = null;
		
		stopRefreshSpinner();
	}

	/**
	 * Cancels a running info fetch before the activity is destroyed.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingInfoTask != null)
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share is shown as a toolbar action with its own icon, or removed. Refresh is kept only when
	 * refreshNeeded, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
        if (shareAsAction)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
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

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the row position as its item id and an action code as its group id: 6 info,
	 * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected dispatches on the same
	 * numbers. Ringtone also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, // groupId
					position,
					0,
					R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, // groupId
					position,
					0,
					R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed)
			{
				menu.add(2, // groupId
					position,
					0,
					R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed)
			{
				menu.add(3, // groupId
					position,
					0,
					R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed)
			{
				menu.add(4, // groupId
					position,
					0,
					R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * found marks the item as consumed; the shuffle cases leave it false, so the superclass also
	 * receives those selections.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean found = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				found = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				found = true;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; 
				setPlaylistMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					found = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					found = true;
				}
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					found = true;
				}
				break;
			}
			// Share text precedence: the service's track title, unless it reads no_track, plus the
			// URI for remote items; otherwise the selected playlist item; otherwise the app name.
			case R.id.share:
			{
				String nowPlayingText = "";
				if ((audioService != null) && (audioService.hasTrack()))
				{
					String title = audioService.getTrackTitle();
					if ((title != null) && (title.length() > 0) &&
						(!title.equals(getString(R.string.no_track))))
					{
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote()))
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText =
						getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				found = true;
				break;
			}
			// Scroll position is saved first so restoreListScroll can return to the same row after
			// the expansion.
			case R.id.refresh:
			{
				saveListState();
				loadPlaylistFromResources();
				getEventName();
				getActivityTitleForAnalytics();
				found = true;
				break;
			}
		}
		return (found) || (super.onOptionsItemSelected(item));
	}
	
	/**
	 * Sets the mode on this playlist and on the service's playlist, which may be the same object,
	 * and saves the name under PLAYLIST_MODE. The menu paths pass a null message, so no toast is
	 * shown.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		if (audioService != null)
		{
			final Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
				audioServicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	
	/**
	 * The service receives the mode through its setter, the local playlist directly; the name is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		final SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMessage != null) && (toastMessage.length() > 0))
			showToast(toastMessage);
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * The item id carries the row position, and -1 goes to the superclass. Groups 1 to 3 check
	 * write-settings access first and either continue to the storage step or start the settings
	 * request.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		Intent shareIntent = null;
		switch (item.getGroupId())
		{
			case 1:
			{
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						handleStoragePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;
			}
			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						handleStoragePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;
			}
			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						handleStoragePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;
			}
			case 4:
			{
				if (shareAllowed)
				{
					String nowPlayingText = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							nowPlayingText = buildNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText =
									getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast toast = Toast.makeText(this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this,
							R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			}
			case 6:
            {
                AudioItem audioItem = null;
                if (playlist != null)
                    audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
                break;
            }
			// Group ids other than those added in onCreateItemContextMenu are handled here, and
			// any unknown group goes to the superclass.
			default:
			{
				switch (item.getGroupId())
				{
					// Builds a PendingIntent that plays this row through AudioService, carrying
					// the playlist id, manager prefix, title and a pending load intent for the
					// saved playlist, and hands it to the download so playback starts once the
					// file is cached. Each PendingIntent gets its own request code from
					// RequestCodes.next, so intents differing only in extras do not replace one
					// another.
					case 11:
					{
						// Download the track and play it once cached
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if ((audioItem != null) && (audioItem.isCacheable()) &&
								(!audioItem.type.isLiveStream()))
							{
								final int requestCode = RequestCodes.next();
								final Playlist currentPlaylist = playlist;
								final String title = audioItem.title;
								Intent playIntent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.PLAY",
									null, this, AudioService.class);
								playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
								if (currentPlaylist != null)
									playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID",
										currentPlaylist.playlistId);
								playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX",
									Radio247839_PlaylistManager.getActionPrefix());
								if ((title != null) && (!title.isEmpty()))
									playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TITLE", title);
								Intent loadIntent = Radio247839_PlaylistManager.createLoadIntent(this,
									"Radio247839_playlist.json");
								playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null)
								{
									// A bound cache service enqueues the download directly;
									// otherwise AudioCacheService is started with a DOWNLOAD
									// Intent carrying the autoplay extras.
									if (audioCacheService != null)
										audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
									else
									{
										Intent downloadIntent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT",
											playPendingIntent);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}

					// Caches only, without playing, and skips live streams and items that cannot
					// be cached.
					case 12:
					{
						// Cache the track
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if ((audioItem != null) && (audioItem.isCacheable()) &&
								(!audioItem.type.isLiveStream()))
							{
								if (audioCacheService != null)
									audioCacheService.downloadIfNeeded(audioItem.uri);
								else
								{
									Intent queueIntent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									queueIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri);
									queueIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false);
									startService(queueIntent);
								}
							}
						}
						break;
					}
					// Cancelling needs the bound cache service; there is no Intent fallback.
					case 13:
					{
						// Cancel caching the track
						if ((playlist != null) && (audioCacheService != null))
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
								audioCacheService.cancelDownload(audioItem.uri);
						}
						break;
					}
					case 19:
					{
						// Delete the cached track
						if (playlist != null)
						{
							final AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								if (audioCacheService != null)
									audioCacheService.deleteCached(audioItem.uri);
								else
								{
									Intent deleteIntent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
								}
							}
						}
						break;
					}
					// Both groups simply play the row.
					case 14:
					case 15:
					{
						playTrack(position);
						
						getEventName();
						getActivityTitleForAnalytics();
						break;
					}
					// Pauses only when the row is the service's current track of this playlist;
					// any other row is ignored.
					case 16:
					{
						// Pause
						if ((audioService != null) && (playlist != null))
						{
							if ((playlist.isSameAs(audioService.getPlaylist())) &&
								(playlist.isCurrentIndex(position)))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								startService(new Intent(audioService.getPauseAction(),
										null, Radio247839.this, audioService.getClass()));
							}
						}
						break;
					}
					case 17:
					{
						// Stop
						if ((audioService != null) && (playlist != null))
						{
							if ((playlist.isSameAs(audioService.getPlaylist())) &&
								(playlist.isCurrentIndex(position)))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);

								startService(new Intent(audioService.getStopAction(),
										null, Radio247839.this, audioService.getClass()));
							}
						}
						break;
					}
					// On the service's current track this seeks to 0 and resets the cache
					// priority; on any other row only the priority is reset, and only when the
					// cache service is bound.
					case 18:
					{
						// Restart from the beginning
						boolean refresh = false;
						if ((audioService != null) && (playlist != null))
						{
							if ((playlist.isSameAs(audioService.getPlaylist())) &&
								(playlist.isCurrentIndex(position)))
							{
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
									audioCacheService.setItemPriority(playlist.getUri(position), 0);
								refresh = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setItemPriority(playlist.getUri(position), 0);
								refresh = true;
							}
						}
						if (refresh)
						{
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						break;
					}
					default:
						return super.onContextItemSelected(item);
				}
			}
		}
		// Every handled group reports true, even when its flag disabled the action.
		return true;
	}
	
	/**
	 * For dialog 2 the saved track-info strings are written into the views. For dialog 3 the fetch
	 * for pendingItem starts: a live stream fetches listener stats, an asset or file reads tag
	 * info, and each path ends by swapping the progress dialog for dialog 2.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
        
		switch (id)
		{
			case 2:
			{
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					// Title
					TextView text = (TextView)
						trackInfoView.findViewById(R.id.title_text);
					if (text != null)
					{
						text.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
							trackInfoTitle : getString(R.string.track_has_no_title)));
					}
					// Artist
					View artistLabelView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistLabelView != null)
							artistLabelView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistLabelView != null)
							artistLabelView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					// Album
					View albumLabelView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumLabelView != null)
							albumLabelView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumLabelView != null)
							albumLabelView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					// Year
					View yearLabelView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearLabelView != null)
							yearLabelView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearLabelView != null)
							yearLabelView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					// Shoutcast
					View shoutcastLabelView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastLabelView != null)
							shoutcastLabelView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastLabelView != null)
							shoutcastLabelView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					// Description
					View summaryLabelView = trackInfoView.findViewById(R.id.description_heading);
					View summaryLineView = trackInfoView.findViewById(R.id.description_line);
					TextView summaryText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (summaryLabelView != null)
							summaryLabelView.setVisibility(View.VISIBLE);
						if (summaryLineView != null)
							summaryLineView.setVisibility(View.VISIBLE);
						if (summaryText != null)
						{
							summaryText.setText(trackInfoDescription);
							summaryText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, restoring the offset
								// saved before a restart.
								scrollView.post(new Runnable()
								{
								    @Override
								    public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
								    }
								});
							}
						}
					}
					else
					{
						if (summaryLabelView != null)
							summaryLabelView.setVisibility(View.GONE);
						if (summaryLineView != null)
							summaryLineView.setVisibility(View.GONE);
						if (summaryText != null)
							summaryText.setVisibility(View.GONE);
					}
				}
				break;
			}

			case 3:
			{
				final AudioItem trackItem = pendingItem;
				if (trackItem != null)
				{
					// A live stream fetches listener stats from its URI, unless the URI equals
					// lastBadUrl, in which case the dialog shows at once with empty stats.
					if (trackItem.type.isLiveStream())
					{
						if (isTrackChanged(trackItem.uri))
						{
							pendingItem = trackItem;
							final UrlInfoTask urlTask = new UrlInfoTask(new Radio247839FetchCallback(this, trackItem));
							pendingInfoTask = urlTask;
							urlTask.execute(new String[] { trackItem.uri });
						}
						else
							showTrackInfo(trackItem, ListenerStats.empty());
					}
					else
					{
						pendingItem = trackItem;
						// Runs when tag reading finishes: fills the fields, falling back to the
						// item's title, then posts the dialog swap to the main thread.
						final TrackInfoListener listener = new TrackInfoListener()
						{
							@Override
							public final void onTrackInfo(final TrackInfo fileInfo)
							{
								pendingInfoTask = null;
								pendingItem = null;
								trackInfoTitle = (((fileInfo != null) && (fileInfo.title != null)) ?
									fileInfo.title : trackItem.title);
								trackInfoAlbum = (fileInfo != null ? fileInfo.album : "");
								trackInfoArtist = (fileInfo != null ? fileInfo.artist : "");
								trackInfoYear = (fileInfo != null ? fileInfo.year : "");
								trackInfoShoutcast = "";
								trackInfoDescription = trackItem.description;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						// Assets are opened under the playlist folder; for example folder "audio"
						// and URI "a.mp3" give "audio/a.mp3". An IOException shows the dialog with
						// no stats, so only title and description appear.
						if (trackItem.isAsset())
						{
							final AssetInfoTask assetTask = new AssetInfoTask(listener);
							pendingInfoTask = assetTask;
							try
							{
								String filePath = trackItem.uri;
								final String audioFolder = playlist != null ? playlist.folder : null;
								if ((audioFolder != null) && (!"".equals(audioFolder)))
									filePath = audioFolder + "/" + filePath;
								assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								pendingInfoTask = null;
								pendingItem = null;
	
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(trackItem, null);
										}
									});
								}
							}
						}
						else
						{
							final FileInfoTask fileTask = new FileInfoTask(listener);
							pendingInfoTask = fileTask;
							fileTask.execute(new String[] { trackItem.uri });
						}
					}
				}
				else
				{
					// With no pending item, an error runnable is posted instead of a fetch.
					if (handler != null)
					{
						handler.post(new Radio247839ErrorRunnable(this));
					}
				}
				break;
			}

			default:
			{
				break;
			}
		}
	}

	/**
	 * Dialog 2 inflates trackInfoView, which onPrepareDialog fills; both its OK and cancel clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch
	 * and removes the dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).
					inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this).
					setCancelable(true).
		            setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
                            showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;
			}

			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						// Only acts while a fetch is still running.
						if (pendingInfoTask != null)
						{
							pendingInfoTask.cancel(true);
							pendingInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);				
				break;
			}
		}

		return dialog;
	}

	/**
	 * With real stats, the title gains the stream's song title after a blank line, and the stats
	 * text lists online status, current and unique listeners, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are cleared, so their rows are hidden.
	 */
	private void setTrackInfo(final AudioItem trackItem, final ListenerStats value)
	{
		String newStatus;
		if ((value != null) && (value != ListenerStats.empty()))
		{
			final String newLine = System.getProperty("line.separator");
			trackInfoTitle = (value.getSongTitle().length() > 0 ?
				trackItem.title + newLine + newLine + value.getSongTitle() : trackItem.title);
			newStatus = getString(value.online != 0 ?
				R.string.metadata_status_online :
				R.string.metadata_status_offline) + newLine +
				getString(R.string.metadata_current_listeners,
					value.currentListeners, value.uniqueListeners) + newLine +
				getString(R.string.metadata_peak_listeners, value.peakListeners) + newLine +
				getString(R.string.metadata_max_listeners, value.maxListeners) + newLine +
				getString(R.string.metadata_bitrate, value.bitrate);
		}
		else
		{
			trackInfoTitle = trackItem.title;
			newStatus = "";
		}
		trackInfoShoutcast = newStatus;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Clears the pending fetch, then on the main thread removes the progress dialog, fills the
	 * fields and shows dialog 2 scrolled to the top.
	 */
	void showTrackInfo(final AudioItem trackItem, final ListenerStats value)
	{
		pendingInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					setTrackInfo(trackItem, value);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isTrackChanged(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Request code 50 is the return from the write-settings screen: if access is now granted and a
	 * request is pending, the storage step continues; otherwise the pending request is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1)
					{
						if (permissionItemIndex != -1)
							handleStoragePermission(permissionRequestCode, permissionItemIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionItemIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Request codes 1 to 3 are the action codes; a grant sets the sound for the stored row, while
	 * a denial or an empty result array does nothing. The pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}
}
