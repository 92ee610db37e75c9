/*
 * Shows a playlist of radio tracks in a RecyclerView with play, pause and stop controls, and runs
 * playback by sending intents to AudioService while also binding to it to read its state. The
 * playlist is either built straight from string-array resources or, when those resources mark it
 * as expandable, loaded, expanded and saved in the background by Radio247833_PlaylistManager,
 * which reports back through local broadcasts. Three receivers registered in onStart and
 * unregistered in onStop keep the now-playing bar, seek bar and list rows in step with the service
 * and the playlist manager. After binding, the activity may adopt the service's own Playlist
 * object, so index, shuffle and repeat changes made here are seen by playback. Context-menu
 * entries, permission prompts and two managed dialogs (2 for track info, 3 for the fetch progress)
 * cover track details, sharing, caching and setting a track as a ringtone, notification or alarm
 * sound.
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

/**
 * <p>
 * The function of {@code Radio247833} is analogous to that of any other Activity with a list of items and detail.
 * Clicking an item plays the track through {@link AudioService}.</p>
 */
public class Radio247833 extends AndromoActivity
                       implements PlaylistAdapter.ItemClickListener,
                               PlaylistAdapter.ItemContextMenuListener,
                               View.OnClickListener {
   /**
    * Name of the shared-preferences file opened by getPrefs; setPlaylistMode and setRepeatMode
    * store their choices there, apart from the per-activity preferences that hold the scroll
    * position.
    */
   private static final String PREFERENCES_NAME = "com.norlavan.chinesemusicinstrumental.AudioActivity";
   /**
    * Keys in the per-activity preferences written by saveScrollPosition; only LIST_STATE_KEY is
    * read back, by restoreScrollPosition.
    */
   private static final String LIST_STATE_KEY = "listIndex";
   private static final String PLAYLIST_STATE_KEY = "playerState";
   private static final String CURRENT_TRACK_KEY = "currentTrack";
   /**
    * Bundle key that carries statusText across recreation so the title bar text can be shown again
    * before the service reconnects.
    */
   private static final String STATUS_TEXT_KEY = "StatusText";
   /**
    * These two keys hold the name() of the chosen Playlist.ShuffleMode and Playlist.RepeatMode
    * enum values.
    */
   private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
   private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

   /**
    * Obtained in onCreate and used in onStart and onStop, so it is set before any receiver is
    * registered.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * A null receiver field means it is not registered: onStart creates and registers each one only
    * when null, and onStop unregisters and nulls it, which keeps registration from happening
    * twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * Static, so one helper is shared by every instance of this activity; isParentReachable passes
    * it this activity and a fixed key.
    */
   private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();
   /**
    * Assigned in onServiceConnected from the binder's service reference and cleared only in
    * onDestroy, so it can still hold the previous service between onStop and the next connection.
    */
   private AudioService audioService;
   /**
    * Assigned when cacheConnection reports a connection; every use in this class checks it for
    * null first, falling back to intents sent to AudioCacheService where one exists.
    */
   private AudioCacheService audioCacheService;

   private int toolbarColor;
   /**
    * -1 means not resolved yet; onCreate fills it from AppInfo and the share fallback text passes
    * it to AppInfo.getAppName.
    */
   int accentTheme = -1;

   /**
    * Cancelled and cleared by cancelCacheSyncTask from onStop.
    */
   private CacheSyncTask cacheTask;

   /**
    * Last text placed in the title view by setTrackTitle; saved in the bundle and compared with
    * the no_track string to decide whether a stop should blank the title.
    */
   private String statusText;

   /**
    * Sound type (one of the *_GROUP ids) and list position of a ringtone request that is waiting
    * on a permission dialog, the system write-settings screen or a permission result; -1 means
    * nothing is pending, and every outcome resets both to -1.
    */
   private int pendingType = -1;
   private int pendingIndex = -1;
   /**
    * Non-null only while the options menu holds the refresh item; showRefreshOption swaps its
    * action view for a progress spinner.
    */
   private MenuItem refreshMenuItem;

   /**
    * True when the track resources say the playlist must go through the playlist manager; it
    * selects the load path in onCreate and the reload and save paths in onRestart and onStop.
    */
   private boolean playlistExpandable;
   /**
    * Set only for a fresh launch not opened from a notification; cleared as soon as refreshAdapter
    * or onServiceConnected sees both a playlist and a service, whether or not playback was
    * started.
    */
   private boolean autoPlayOnStart;
   /**
    * Remembers a request to show the refresh spinner made before the menu existed;
    * onCreateOptionsMenu honours it once refreshMenuItem is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh item stays in the options menu; saved in the bundle.
    */
   private boolean needRefreshAction;
   /**
    * True while track-info dialog 2 is showing; saved in the bundle, and on recreation it makes
    * onCreate skip the one-day reload so the restored dialog is not disturbed.
    */
   boolean showingTrackInfo;
   /**
    * Set when the service connection completes and reset in onStop after unbinding or when the
    * connection drops.
    */
   private boolean serviceBound = false;
   /**
    * Set as soon as bindService is called so onStart does not bind a second time while the
    * connection is still pending; reset with serviceBound in onStop.
    */
   private boolean bindRequested = false;
   private boolean cacheBound = false;
   private boolean retainingInstance;
   /**
    * Vertical scroll offset of the track-info text, saved in onSaveInstanceState and reapplied by
    * onPrepareDialog; set back to 0 whenever new info is shown.
    */
   int trackInfoScrollY;

   /**
    * Feature switches read by onCreateItemContextMenu and onContextItemSelected; with these three
    * false, the ringtone, notification and alarm entries are never added to the context menu.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   /**
    * shareEnabled adds the share entry to the context menu; shareAsAction pins the share item to
    * the toolbar instead of removing it from the options menu.
    */
   private boolean shareEnabled = true;
   private boolean shareAsAction = true;

   /**
    * Colours in ARGB form; 0xdf is 223 of 255, so the default is white at about 87 percent opacity
    * until applyToolbarColors replaces it with a theme or swatch colour.
    */
   private int toolbarIconColor = 0xdfffffff;
   private int toolbarSubColor = 0xdfffffff;

   /**
    * Looked up in onCreate; playTrackAt, the receivers and the context-menu handlers read its
    * adapter directly, so it must be assigned before any of them run.
    */
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Null until built from resources or delivered by the playlist manager; it may be replaced by
    * the service's own copy in onServiceConnected so both share one current index.
    */
   private Playlist playlist;
   private CacheLoader cacheStatusListener;

   /**
    * Found lazily by setTimeText and kept for the life of the activity; the progress updater and
    * blinker post to it and change its visibility.
    */
   private TextView timeCurrentView;
   /**
    * Both are nulled in onStop so they are looked up again next time; a null trackTitleView also
    * makes updateNowPlayingUi reload the title from the service.
    */
   private TextView trackTitleView;
   private SeekBar seekBar;

   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;

   /**
    * One Toast is reused so rapid mode changes replace the visible message instead of queueing
    * several.
    */
   private Toast toast = null;

   /**
    * Toggled on every blinker tick; starting at false makes the first tick hide the time text.
    */
   private boolean blinkVisible = false;
   /**
    * Created while the activity is constructed on the main thread, so runnables posted from
    * background callbacks run on the UI thread where dialogs and views can be touched.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * List position taken from the launching intent's AutoPlayTrack extra, -1 for none; it takes
    * priority over autoPlayOnStart and is cleared once handled.
    */
   private int autoPlayTrack = -1;

   private PlayerType audioMode = PlayerType.STREAM;
   private View trackInfoView;
   /**
    * Text shown by track-info dialog 2; filled by showTrackInfo or the track-info listener in
    * onPrepareDialog, and saved to and restored from the bundle so the dialog survives recreation.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Item whose details are being fetched for dialog 3; saved in the bundle, and its presence on
    * recreation tells onCreate that a track-info request was under way.
    */
   AudioItem pendingItem;
   /**
    * Background task fetching track details; cancelled when progress dialog 3 is cancelled or the
    * activity is destroyed.
    */
   TrackInfoTask pendingTask;
   /**
    * Stream address compared by isNewBadHtml; volatile because it may be read and written from
    * threads other than the one that wrote it last.
    */
   volatile String lastBadHtml;

   private static boolean firstLaunch = true;

   /**
    * Context-menu group ids; the first three also serve as pendingType values and as permission
    * request codes, which onRequestPermissionsResult switches on.
    */
   private final static int RINGTONE_GROUP = 1;
   private final static int NOTIFICATION_SOUND_GROUP = 2;
   private final static int ALARM_SOUND_GROUP = 3;
   private final static int SHARE_GROUP = 4;
   private final static int SHOW_INFO_GROUP = 6;
   /**
    * Groups handled by onContextItemSelected for cache and playback actions; as with every group
    * here, the menu item id carries the list position.
    */
   private final static int DOWNLOAD_GROUP = 11;
   private final static int DOWNLOAD_AGAIN_GROUP = 12;
   private final static int CANCEL_DOWNLOADING_GROUP = 13;
   private final static int PLAY_TRACK_GROUP = 14;
   private final static int PLAY_TRACK_BUFFERED_GROUP = 15;
   private final static int PAUSE_TRACK_GROUP = 16;
   private final static int STOP_TRACK_GROUP = 17;
   private final static int UNBUFFER_TRACK_GROUP = 18;
   private final static int UNCACHE_TRACK_GROUP = 19;

   //<editor-fold desc="AndromoActivity method overrides">

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio247833_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return appHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void onToolbarSwatchReady(int primary, int other) {
      // A primary of -1 means no swatch colour, so the controls bar keeps its colour; the other
      // value is forwarded either way and applyToolbarColors treats -1 there as use the theme
      // colour.
      if (primary != -1) {
         toolbarColor = primary;
         LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }
      applyToolbarColors(other);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   //</editor-fold>

   private void refreshAdapter() {
      // Returns early when onCreate has not yet found the RecyclerView; otherwise it shows the
      // current playlist, restores the scroll position and then runs any pending auto-play.
      if (recyclerView == null) {
         return;
      }

      // The first call creates the adapter with this activity as click and context-menu listener;
      // later calls only swap in the new playlist so the existing adapter is reused.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                 playlist, R.layout.audio_list_row_radio247833));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreScrollPosition();

      // Auto-play needs both the playlist and the service; if either is missing the flags stay set
      // and onServiceConnected repeats the same test. Playback starts only when the service is
      // stopped, or paused on a different queue, so a paused copy of this playlist is never
      // restarted. Example: service paused on this playlist at track 5 with autoPlayOnStart true
      // leaves playback alone and just clears the flag.
      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameQueue = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
               playTrackAt(autoPlayTrack);
            }
            // Flags are cleared even when playback was skipped so later refreshes do not try
            // again.
            autoPlayTrack = -1;
            autoPlayOnStart = false;
         }
         else if (autoPlayOnStart) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean sameQueue = playlist.isSameAs(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !sameQueue)) {
               playTrackAt(0);
            }
            autoPlayOnStart = false;
         }
      }
   }

   private SharedPreferences getPrefs() {
      return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
   }

   private Playlist.ShuffleMode getPlaylistMode() {
      // Prefers the activity's playlist, then the service's, and falls back to SEQUENTIAL when
      // neither exists yet.
      Playlist.ShuffleMode shuffleMode = null;
      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   private void restoreScrollPosition() {
      // Set the current scroll position based on a value stored in shared preferences.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Reads the per-activity preferences, not the file opened by getPrefs; with nothing
         // stored the list goes to position 0.
         int listIndex = prefs.getInt(LIST_STATE_KEY, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   private void saveScrollPosition() {
      if (layoutManager != null) {
         // Uses the first fully visible row; NO_POSITION, for example on an empty list, is stored
         // as 0 so restoreScrollPosition always gets a valid start.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(LIST_STATE_KEY, listIndex);
               if (playlist != null) {
                  // The player state is stored by enum name together with the playlist's current
                  // index.
                  editor.putString(PLAYLIST_STATE_KEY, playlist.playerState.name()).putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
               }
               // commit writes synchronously, so the values are on disk before onPause returns.
               editor.commit();
            }
         }
      }
   }

   private boolean isPlayingThisPlaylist() {
      // Central gate for the receivers and controls: true only when a bound service is playing a
      // playlist that isSameAs this activity's, which need not be the same object.
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   private boolean canWriteSettings() {
      // Before API level 23 (M) the write-settings permission is granted at install time, so no
      // runtime check is needed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      else {
         return true;
      }
   }

   //<editor-fold desc="Initial setup">

   @Override public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Created before the receivers are registered in onStart, which depends on it.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Radio247833_activity_title);

      // Inflate the radio controls into their placeholder
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null) {
         // NO_ID keeps the id declared in the inflated layout rather than giving the inflated view
         // a new one; if inflation yields nothing the stub is hidden.
         stub.setLayoutResource(R.layout.radio_controls);
         stub.setInflatedId(View.NO_ID);
         View result = stub.inflate();
         if (result == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Enable button clicks
      if (playButton == null) {
         // Each button is looked up only when not yet found; the same lazy lookup in
         // updatePlayPauseButtons reuses these fields.
         playButton = (ImageButton)findViewById(R.id.play);
      }

      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if (stopButton == null) {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }

      if (stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Tells the RecyclerView that adapter changes never alter its own size, so it can skip a
      // full layout pass on updates.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved once per instance; later calls keep the first value.
      if (accentTheme == -1) {
         accentTheme = AppInfo.getThemeId(this);
      }

      // Restore the saved state, if any
      boolean trackInfoPending;
      if (savedInstanceState != null) {
         // trackInfoPending becomes true when dialog 2 was open or a fetch for dialog 3 was in
         // progress, and it suppresses the timed reload further down.
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
         // The restored title is shown at once so the bar is not blank while the service
         // reconnects.
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else {
         trackInfoPending = false;
      }

      Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         // fromNotification marks a launch from the playback notification, which must not restart
         // playback.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // Auto-play on start applies only to a brand-new launch: recreation after rotation has a
      // saved state, and a notification launch is excluded, so neither restarts playback.
      autoPlayOnStart = savedInstanceState == null && !fromNotification;

      // When the playlist manager is idle, an expandable playlist is requested from its saved
      // file; otherwise the playlist is built from resources synchronously and shown at once.
      if (!Radio247833_PlaylistManager.isLoading(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio247833_track_types, R.array.Radio247833_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            boolean refresh = !showingTrackInfo && !trackInfoPending;
            // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, in the normal case;
            // while a track-info dialog is being restored, 0 is passed instead.
            loadPlaylist(refresh ? 24 * 60 * 60 * 1000 : 0);
         }
         else {
            // Resource-built playlist settings: fixed key, automatic expansion, the current
            // shuffle mode, repeat off, and this class's name as the playlist id.
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.key = "Radio247833/radio_playlist_4";
            Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio247833_track_files,
                    R.array.Radio247833_track_titles,
                    R.array.Radio247833_track_descriptions,
                    R.array.Radio247833_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.playlistId = getClass().getName();
            playlist = resourceBuilder.build();
            refreshAdapter();
         }
      }
      else {
         // Reload playlist loaded or expanded by another activity
         if (savedInstanceState == null) {
            // The manager is already loading, so its broadcast will deliver the playlist; on a
            // fresh start the expandable flag has to be worked out here, while on recreation the
            // bundle already restored it.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247833_track_types, R.array.Radio247833_track_files);
            needRefreshAction = playlistExpandable;
         }

         // An expansion already in progress shows the spinner, or queues it until the menu exists.
         if (Radio247833_PlaylistManager.isExpanding(this)) {
            showRefreshOption();
         }
      }

      // Set audio stream type for this application
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // Set display rotation tracker so we know if phone was rotated
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         // Rotation recorded at creation time.
         displayRotation = display.getRotation();
      }

      // Theme colours are applied now; onToolbarSwatchReady may later replace them.
      applyToolbarColors(-1);
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      // Both buttons share one listener, which tells them apart by its which argument; the cancel
      // listener covers the back key and outside touches, which reach neither button.
      new AlertDialog.Builder(this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, listener)
              .setNegativeButton(android.R.string.cancel, listener)
              .setOnCancelListener(cancelListener)
              .create()
              .show();
   }

   //</editor-fold>

   //region Activity lifecycle overrides

   @Override
   public void onStart() {
      super.onStart();

      // Player type preference is reread on every start.
      audioMode = PodcastPreferences.getPlayerType(this);

      if (!serviceBound) {
         // Binds with the START action and a PLAYER_TYPE extra of 3; BIND_AUTO_CREATE creates the
         // service if it is not running, and bindRequested blocks a duplicate bind until
         // onServiceConnected or onStop.
         if (!bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }

      if (audioServiceReceiver == null) {
         // Registered with the local broadcast manager, so only broadcasts sent inside this
         // process arrive here.
         IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED");
         filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED");
         filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED");
         filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Does nothing while audioService is null or playing another playlist; onServiceConnected
      // calls it again after binding.
      updateNowPlayingUi();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // Only an expandable playlist can have been changed by another activity; EXPANDED status
      // rebuilds it through the manager, SAVED reloads the saved file if it is at most one day
      // old.
      if (playlistExpandable) {
         AdHelper.refresh();
         // Reload playlist loaded or expanded by another activity
         PlaylistStatus playlistStatus = Radio247833_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            loadPlaylistFromResources();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            loadPlaylist(24 * 60 * 60 * 1000);
         }
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onPause() {
      super.onPause();
      // Stored on every pause so the next refreshAdapter restores the row the user last saw.
      saveScrollPosition();
      retainingInstance = false;
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Saved only when a fetch is pending; onCreate treats the item's presence as a request still
      // in progress.
      if (pendingItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog only while it is showing; otherwise no
      // value is written and onCreate's default of 0 applies.
      if (showingTrackInfo && trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onStop() {
      super.onStop();

      if (playlistExpandable) {
         // An expandable playlist is saved on stop unless the manager is already saving or
         // expanding, so two writes of the same file do not overlap.
         if (!Radio247833_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      // Any cache sync task is cancelled before the service is unbound.
      cancelCacheSyncTask();

      if (serviceBound) {
         // Flags are reset so the next onStart binds again; audioService itself keeps its
         // reference until onDestroy or the next connection.
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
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

      // Reset views so they are looked up again next time the activity is started
      trackTitleView = null;
      seekBar = null;

      // Also clears startProgressWhenReady so a stale spinner request is not replayed on the next
      // menu creation.
      hideRefreshOption();
   }

   @Override
   public void onDestroy() {
      // Cancels any track-info fetch and drops the references to it and to the service.
      if (pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
      // screen; if permission is now granted the remembered request resumes, otherwise it is
      // forgotten.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            // In the resumed path requestSetRingtone, or later onRequestPermissionsResult, clears
            // the pending values.
            if (pendingType != -1 && pendingIndex != -1) {
               requestSetRingtone(pendingType, pendingIndex);
            }
         }
         else {
            pendingType = -1;
            pendingIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case RINGTONE_GROUP:
            // The request code is the sound group passed by requestSetRingtone; an empty
            // grantResults array means the request was interrupted, which is treated like a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case NOTIFICATION_SOUND_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case ALARM_SOUND_GROUP:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      // Pending values are cleared after every result, including codes passed on to the base
      // class.
      pendingType = -1;
      pendingIndex = -1;
   }

   //endregion

   //<editor-fold desc="Button handling">

   @Override
   public void onClick(View v) {
      // Clicks from any view with an unhandled id fall through the switch and do nothing.
      if (v == null) {
         return;
      }

      switch(v.getId()) {
         case R.id.play:
            if (audioService != null) {
               // The service gets this playlist before the play intent so the index in the intent
               // refers to it; with no playlist the index sent is 0.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
               startService(intent);

               analyticsEventName();
               getActivityTitleForAnalytics();
            }
            break;

         case R.id.pause:
            if (audioService != null) {
               // Pause and stop are sent as intents to the service class; with no service
               // connection the click does nothing.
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

         // Previous track
         case R.id.prev:
            // If we're connected to a playlist, send an Intent
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            }
            // Otherwise, update our own state and RecyclerView directly
            else if (playlist != null) {
               // When the service is not playing this playlist only the local index moves, and the
               // list is redrawn so the highlighted row follows it.
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         // Next track
         case R.id.next:
            // If we're connected to a playlist, send an Intent
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            // Otherwise, update our own state and RecyclerView directly
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

         case R.id.indicator_shuffle:
            // Toggles SEQUENTIAL to SHUFFLE; any other mode, including a future one, goes back to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

         case R.id.indicator_repeat:
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or null repeat
            // mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

   //</editor-fold>

   //<editor-fold desc="OnItemClickListener implementation">

   /**
    * Play the item whose number was clicked
    */
   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0) {
         return;
      }

      playTrackAt(position);

      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   private void playTrackAt(int index) {
      // Set playlist index, then start playback through the service
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      AudioItem item = null;
      // The item is looked up through the adapter so the index matches the clicked row; a position
      // with no item ends the call after the playlist index has already moved.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         item = (AudioItem) adapter.getItem(index);
      }
      if (item == null) {
         return;
      }

      if (audioService != null) {
         // Auto-play is turned off in the service before it is told to play this index.
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the title view makes updateNowPlayingUi reload the title from the service for
         // the new track.
         trackTitleView = null;
         // If the service is not bound yet the same play intent is used to bind, and
         // onServiceConnected refreshes the UI; otherwise it is refreshed now.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else {
            updateNowPlayingUi();
         }
      }
   }

   //</editor-fold>

   /**
    * Update the now playing controls from the state of the playback service.
    */
   private void updateNowPlayingUi() {
      // Runs only when the service is playing this activity's playlist; the controls are left as
      // they are otherwise.
      if (audioService != null && isPlayingThisPlaylist()) {
         if (audioService.hasTrack()) {
            if (trackTitleView == null) {
               // The title is taken from the service only when the view has to be looked up again,
               // so status or error text already on screen is not overwritten on every refresh.
               setTrackTitle(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            // A position of -1 means none is known and shows as 0:00.
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
            if (audioService.isPlaying() && timeCurrentView != null) {
               // Starts the once-per-second progress loop; progressUpdater keeps rescheduling
               // itself while the service reports playing.
               timeCurrentView.postDelayed(progressUpdater, 1000);
            }
         }
         else {
            setTimeText("0:00");
         }
         updatePlayPauseButtons(audioService.isPlaying());
      }
   }

   //<editor-fold desc="Playlist functions">

   /**
    * @param millisecs maximum age of a saved playlist that may be reused
    */
   private void loadPlaylist(long millisecs) {
      // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable file
      // exists, which makes the receiver fall back to loadPlaylistFromResources.
      Intent serviceIntent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.action.LOAD", null, this, Radio247833_PlaylistManager.class);
      serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247833_playlist.json");
      // A saved file older than this many milliseconds is not used.
      serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecs);
      startService(serviceIntent);
   }

   /**
    * Load a playlist using default resources.
    */
   private void loadPlaylistFromResources() {
      // Uses the application context for the intent so the request is not tied to this activity
      // instance.
      Intent serviceIntent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247833_PlaylistManager.class);
      Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
      builder.key = "Radio247833/radio_playlist_4";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getPlaylistMode();
      builder.repeatMode = Playlist.RepeatMode.OFF;
      builder.playlistId = getClass().getName();
      // A resource-free playlist carrying this activity's settings is handed to the manager
      // through a static setter; it must be set before startService so the expansion works on it.
      Radio247833_PlaylistManager.setLoadedPlaylist(builder.build());
      serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247833_track_files);
      serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247833_track_titles);
      serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247833_track_descriptions);
      serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247833_track_types);
      serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247833_playlist.json");
      // The manager fills the playlist from the four resource arrays, saves it to the same JSON
      // file and then broadcasts PLAYLIST_EXPANDED.
      serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(serviceIntent);
      // Spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
      showRefreshOption();
   }

   /**
    * Save the playlist used by this activity.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.action.SAVE", null, this, Radio247833_PlaylistManager.class);
      intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247833_playlist.json");
      // Handed over through the manager's static slot before startService, because the SAVE intent
      // itself carries only the file name.
      Radio247833_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   /**
    * Hand a newly loaded playlist to the playback service, carrying over the track
    * it is playing when it still holds an older copy of the same playlist.
    */
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Callers in PlaylistManagerReceiver assign the new playlist to the field first, so playlist
      // and newPlaylist are the same object there. When the service has no playlist it simply
      // receives the new one.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();

            // If the service's playlist is neither equal to the activity's nor the same queue as
            // the new one, the service is playing something else and is left untouched.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // Set index of the new playlist to match whichever track the service is playing
               int index = servicePlaylist.getCurrentIndex();
               // The service's own index is kept when it still points at the service's current
               // item; otherwise the current item is searched for in the new playlist, first as an
               // item and then by address. Example: service index -1 while playing item X, which
               // sits at position 5 of the new list, gives index 5.
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     index = newPlaylist.indexOf(item);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(item.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // An index of -1 or outside the new list leaves the new playlist's current index as
               // it was.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The service's playback state is copied onto the new playlist so the rows show the
            // right state.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   //</editor-fold>

   //<editor-fold desc="Playlist mode controls">

   private void setPlaylistMode(Playlist.ShuffleMode mode, String notice) {
      // Applied to both the activity's and the service's playlists, which may be one object, then
      // stored by name; menu callers pass a null notice, so they change the mode silently.
      if (playlist != null) {
         playlist.shuffleMode = mode;
      }
      // Apply the mode to the playlist in use by the service
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
      }
      // Save the new preference
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PLAYLIST_MODE_KEY, mode.name());
            editor.commit();
         }
      }
      // Show a message to indicate the new playlist mode
      if (notice != null && notice.length() > 0) {
         showToast(notice);
      }
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String notice) {
      // Update the playlist service
      if (audioService != null) {
         // The service is updated through its setter while the local playlist field is set
         // directly.
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      // Save the new preference
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(REPEAT_MODE_KEY, mode.name());
            editor.commit();
         }
      }
      // Show a message to indicate the new playlist mode
      if (notice != null && notice.length() > 0) {
         showToast(notice);
      }
   }

   //</editor-fold>

   //<editor-fold desc="Handle textual status updates">

   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         // The Toast is created once with empty text and then reused with setText.
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   private void setTrackTitle(String trackTitle) {
      // statusText is updated even when the view is missing so the text is still saved in the
      // bundle.
      statusText = trackTitle;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(trackTitle);
      }
   }

   private void setTimeText(String timeText) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView)findViewById(R.id.time_current);
      }

      if (timeCurrentView != null) {
         timeCurrentView.setText(timeText);
      }
   }

   //</editor-fold>

   //region Button state control

   private void showRefreshOption() {
      // With the menu item present the spinner shows at once; otherwise the request is stored for
      // onCreateOptionsMenu.
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         startProgressWhenReady = false;
      }
      else {
         startProgressWhenReady = true;
      }
   }

   private void hideRefreshOption() {
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }

      startProgressWhenReady = false;
   }

   private void updatePlayPauseButtons(boolean playing) {
      // Pause shows only when playing and the service is on this playlist; in every other case
      // play shows, so exactly one of the two is visible.
      boolean hide = playing && isPlayingThisPlaylist();
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         if (hide) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (hide) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   //endregion

   //region BroadcastReceivers

   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Ignore any broadcast we receive if the audio service is currently not playing our playlist
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals(action)) {
            String extra = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.STATE");
            intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);
            // The extra must name a PlaybackState constant; valueOf throws on a missing or unknown
            // name.
            switch (AudioService.PlaybackState.valueOf(extra)) {
               case Preparing:
                  // Preparing: show the new track title and the pause button, stop blinking and
                  // reset the progress display to zero.
                  if (audioService != null) {
                     setTrackTitle(audioService.getTrackTitle());
                  }
                  updatePlayPauseButtons(true);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;

               case Stopped:
                  // Stopped: reset the seek bar and time, show play, stop blinking and blank the
                  // title unless it already reads as no track.
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  // Playing: refresh everything from the service, which also restarts the progress
                  // loop.
                  updateNowPlayingUi();
                  updatePlayPauseButtons(true);
                  if (blinker != null && timeCurrentView != null) {
                     blinker.stop();
                     timeCurrentView.setVisibility(View.VISIBLE);
                  }
                  break;

               case Paused:
                  // Paused: show play and start blinking the time text.
                  updatePlayPauseButtons(false);
                  if (blinker != null) {
                     blinker.start();
                  }
                  break;

               default:
                  break;
            }
            // Every state change redraws the rows so each row's play state is current.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

         else if ("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals(action)) {
            // The time text is updated with or without a seek bar; a missing position extra counts
            // as 0.
            if (seekBar != null) {
               int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else {
               int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
               setTimeText(TimeFormatter.format(position));
            }
         }

         else if ("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Update the text-based track title display
            String trackTitle = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT");
            // An empty text shows the no_track string instead.
            if (trackTitle == null || trackTitle.length() == 0) {
               trackTitle = getString(R.string.no_track);
            }
            else {
               // While stopped, incoming text blanks the title unless the status is null or
               // already no_track, matching the Stopped handling above.
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                  if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                     trackTitle = "";
                  }
               }
            }
            setTrackTitle(trackTitle);
         }

         else if ("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED".equals(action)) {
            // Track changes need no handling here
         }

         else if ("com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE");
            // Error text from the service replaces the title.
            if (errorText != null) {
               setTrackTitle(errorText);
            }
         }

      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {

         }
         else if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR".equals(action)) {

         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the playlist is replaced: true when the service has no playlist or
            // holds the one being replaced, so it should follow the new one.
            boolean hasAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Save the old playlist parameters
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            // Repeat is reset to OFF while shuffle is carried over from the old playlist, read
            // before the field is reassigned.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Switch to the loaded playlist
            Playlist newPlaylist = Radio247833_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // Matches the service's current track to the new list before the adapter redraws.
               syncServicePlaylist(playlist);

               // Also runs any pending auto-play now that a playlist exists.
               refreshAdapter();
               // The loaded playlist is saved straight back with its new shuffle and repeat modes.
               savePlaylist();
               if (hasAudioService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
               updateNowPlayingUi();

               if (audioService != null && isPlayingThisPlaylist()) {
                  // A service paused on this playlist makes the time text blink, as the Paused
                  // state change does.
                  if (audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved playlist, so it is rebuilt from resources through the manager.
            loadPlaylistFromResources();
         }
         else if ("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same switch as PLAYLIST_LOADED, except that the manager already saved the result
            // after expanding.
            boolean hasAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

            // Save the old playlist parameters
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            // Switch to the expanded playlist
            Playlist newPlaylist = Radio247833_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               refreshAdapter();
               if (hasAudioService) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The spinner is hidden whether or not a playlist arrived.
            hideRefreshOption();
         }
         else if ("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do once the playlist is saved
         }
         else if ("com.norlavan.chinesemusicinstrumental.Radio247833.PlaylistManager.broadcast.ERROR".equals(action)) {
            // This local shadows the statusText field, so the title text is not touched.
            String statusText = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS");

            if (statusText != null) {
               // valueOf throws if the status is not a PlaylistStatus name; only ERROR_EXPANDING
               // has an effect, hiding the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusText);

               switch(status) {
                  case ERROR_EXPANDING:
                     hideRefreshOption();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   //endregion

   //region Connections

   /**
    * Callback to detect when the service has completed binding to our activity.
    */
   private ServiceConnection audioConnection = new ServiceConnection() {
      // Runs once binding completes. If the service already holds a non-empty copy of this
      // activity's queue, the activity adopts the service's object so both share one index and
      // state. Otherwise the service is handed this activity's playlist. Pending auto-play
      // requests are then handled, because they could not run before the service existed.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder must be a ServiceBinder; the service is reached through its stored
         // reference.
         audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
         serviceBound = true;

         // After binding has completed, update the state of our UI based on the state of the playback service
         updateNowPlayingUi();

         // Rebinding to a service paused on this playlist resumes the blinking time text.
         boolean paused = (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused);
         if (paused) {
            if (blinker != null) {
               blinker.start();
            }
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoPlay(false);
            }
            // Computed after the playlist hand-off, using the same rule as refreshAdapter:
            // stopped, or paused on a different queue.
            boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
            if (autoPlayTrack >= 0) {
               if (canAutoPlay) {
                  playTrackAt(autoPlayTrack);
               }
               // Flags are cleared here too, so a later refreshAdapter does not start playback a
               // second time.
               autoPlayTrack = -1;
               autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
               if (canAutoPlay) {
                  playTrackAt(0);
               }
               autoPlayOnStart = false;
            }
         }
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         // Only the flag changes; the audioService reference remains until the next connection or
         // onDestroy.
         serviceBound = false;
      }
   };

   /**
    * Callback for when the cache service connection completes.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {
         // The binder must be a ServiceBinder holding the cache service.
         audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
         cacheBound = true;
         // The cache service is pointed at its data file, then this activity's cache file is
         // preloaded.
         audioCacheService.selectFile("audio_cache.dat");
         audioCacheService.preloadCache("Radio247833_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0) {
         cacheBound = false;
         cacheStatusListener = null;
      }
   };

   //endregion

   //<editor-fold desc="Support functions">

   /**
    * Show a dialog with metadata on the given track.
    * @param item The AudioItem for which information should be displayed to user
    * @param info Stream statistics for the track, if any
    */
   void showTrackInfo(final AudioItem item, final ListenerStats info) {
      // Clears the pending fetch, then does the UI work in a runnable posted to the main-thread
      // handler, so it can be called from a background callback; the runnable removes progress
      // dialog 3 and opens dialog 2.
      pendingTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);
               String trackTitle;
               String shoutcast = "";
               // Statistics are shown unless info is null or the shared empty instance, which is
               // compared by identity.
               if (info != null && info != ListenerStats.empty()) {
                  String s = System.getProperty("line.separator");

                  if (info.getSongTitle().length() > 0) {
                     // A known song title goes under the item title after a blank line, for
                     // example the item title, two line separators, then the song.
                     trackTitle = item.title + s + s + info.getSongTitle();
                  } else {
                     trackTitle = item.title;
                  }
                  // Online status (any nonzero value counts as online), current and unique
                  // listeners, peak, maximum and bitrate, one per line.
                  shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + s +
                          getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + s +
                          getString(R.string.metadata_peak_listeners, info.peakListeners) + s +
                          getString(R.string.metadata_max_listeners, info.maxListeners) + s +
                          getString(R.string.metadata_bitrate, info.bitrate);

               } else {
                  trackTitle = item.title;
               }

               // Album, artist and year are blank for these items, so onPrepareDialog hides their
               // sections.
               trackInfoTitle = trackTitle;
               trackInfoAlbum = "";
               trackInfoArtist = "";
               trackInfoYear = "";
               trackInfoShoutcast = shoutcast;
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * Background pass over every playlist item that reconciles cache entries with files on disk and
    * with the service's playback state, returning whether anything changed so onPostExecute can
    * redraw. The activity field must be assigned before execute because doInBackground reads it
    * straight away.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio247833 activity;

      @Override
      protected Object doInBackground(Object[] params) {
         boolean changed = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            // wifi holds CacheSettings.isCacheEnabled; when it is false no file is checked, so
            // every pinned entry loses its flag and every DOWNLOADED entry is reset to NONE.
            boolean wifi = CacheSettings.isCacheEnabled();
            boolean cachingAllowed = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
               // forService is true when the service plays this playlist; otherwise an empty item
               // stands in for the current one so isSameAs never compares with null.
               boolean forService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               AudioItem current = forService ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               for (int i = 0; i < count; ++i) {
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String key = item.uri;
                     boolean isCurrentItem = item.isSameAs(current);
                     if (activity.audioCacheService.hasItem(key)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                        // A pinned entry keeps its flag only while its cached file exists.
                        if (cacheItem.pinned) {
                           boolean cachedFileExists = false;
                           if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              String cachedPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                              cachedFileExists = new File(cachedPath).exists();
                           }
                           if (!cachedFileExists) {
                              activity.audioCacheService.setItemFlag(key, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A DOWNLOADED entry is flagged when its file exists and reset to NONE
                           // otherwise; either way changed is set.
                           boolean cachedFileExists = false;
                           if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              String cachedPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                              cachedFileExists = new File(cachedPath).exists();
                           }
                           if (cachedFileExists) {
                              activity.audioCacheService.setItemFlag(key, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued entries are downloaded only when auto-download is on and the item
                        // is cacheable and not a live stream; the state used is the one read from
                        // the entry at the start of this item.
                        if (cachingAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() && !item.type.isLiveStream()) {
                              activity.audioCacheService.downloadIfNeeded(item.uri);
                           }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                           // PLAYING or STREAMING on any item other than the service's current one
                           // is reset to STOPPED.
                           if (!forService || !isCurrentItem) {
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }
                     // The service's current item gets STREAMING, PLAYING or PAUSED to match the
                     // service, whether or not it already had a cache entry.
                     if (forService && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a service only the file checks run; playback states are left alone.
               int count = activity.playlist.size();
               for (int i = 0; i < count; ++i) {
                  if (isCancelled()) {
                     break;
                  }
                  AudioItem item = activity.playlist.getItem(i);
                  if (item != null) {
                     String key = item.uri;
                     if (activity.audioCacheService.hasItem(key)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
                        if (cacheItem.pinned) {
                           boolean cachedFileExists = false;
                           if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              String cachedPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                              cachedFileExists = new File(cachedPath).exists();
                           }
                           if (!cachedFileExists) {
                              activity.audioCacheService.setItemFlag(key, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean cachedFileExists = false;
                           if (wifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                              String cachedPath = activity.audioCacheService.getCachedFilePath(cacheItem.fileName);
                              cachedFileExists = new File(cachedPath).exists();
                           }
                           if (cachedFileExists) {
                              activity.audioCacheService.setItemFlag(key, true);
                           } else {
                              activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         return changed;
      }

      @Override
      protected void onCancelled() {
      }

      @Override
      protected void onPostExecute(Object result) {
         // A cancelled task makes no UI change; otherwise the list is redrawn only when an entry
         // changed.
         if (!isCancelled()) {
            boolean changed = (Boolean) result;
            if (changed) {
               if (activity.recyclerView != null) {
                  RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
      }
   }

   private void cancelCacheSyncTask() {
      // Cancels with interruption allowed and clears the field so a new task can be started.
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
   }

   /**
    * Returns true if the given address differs from the last one that returned bad HTML.
    */
   private boolean isNewBadHtml(String html) {
      // Null gives false; any other address is new unless it equals the last stored one.
      // onPrepareDialog uses it to decide whether to query stream statistics.
      boolean result = html != null && !html.equals(lastBadHtml);
      return result;
   }

   private static boolean isExternalStorageMounted() {
      // Only fully mounted storage counts; read-only media give false.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private boolean isPhoneAvailable() {
      TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      // No TelephonyManager is treated as a phone; PHONE_TYPE_NONE, as on a device without a
      // radio, gives false.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static String analyticsEventName() {
      // Lower-cases the fixed name and appends a suffix, giving radio_event.
      String eventName = "Radio";
      return eventName.toLowerCase() + "_event";
   }

   //</editor-fold>

   //region Blinking setup

   private BlinkController blinker = new BlinkController(new Runnable() {
      @Override
      public void run() {
         // Each tick flips the time text between visible and invisible; the first tick hides it
         // because blinkVisible starts false.
         if (timeCurrentView != null) {
            if (blinkVisible) {
               timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // Does nothing once the service is gone, which also ends the loop.
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }

               // Reschedules itself one second later only while playing, so pause or stop ends the
               // loop; without a seek bar it posts on the time view instead.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               int position = audioService.getPosition();
               if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  setTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   //endregion

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.radio_list_options_menu, menu);
      // The share item is pinned as an always-shown action with its own icon; otherwise it is
      // removed.
      if (shareAsAction) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // refreshMenuItem is set only here, so a spinner request stored earlier is applied now that
      // the item exists.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            showRefreshOption();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      // The base class receives the inflater and menu through its own overload.
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean processed = false;
      switch (item.getItemId()) {
         case R.id.stop:
            // Stop from the menu is sent as an intent, like the stop button.
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            processed = true;
            break;

         case R.id.share:
            String text = "";
            // Share text is the service's track title (unless empty or no_track) plus the address
            // for remote items; without a service track, the playlist's current item is described
            // instead.
            if (audioService != null && audioService.hasTrack()) {
               String trackTitle = audioService.getTrackTitle();
               if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                  text = getString(R.string.listening_to, trackTitle);
               }
               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null && item2.isRemote()) {
                  if (text.length() > 0) {
                     text = text + " ";
                  }
                  text = text + item2.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               text = describeTrack(playlist.getCurrentItem());
            }

            // With nothing to describe the text falls back to the listening_to string with the app
            // name.
            if (text.length() == 0) {
               text = getString(R.string.listening_to, AppInfo.getAppName(this, accentTheme));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);

            processed = true;
            break;

         case R.id.shuffle_mode_on:
            // The shuffle items leave processed false, so the item is also passed on to the base
            // class.
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
            }
            break;
         case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
            }
            break;

         case R.id.refresh:
            // Saves the scroll position first so the rebuilt list reopens at the same row.
            saveScrollPosition();
            loadPlaylistFromResources();

            analyticsEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;

         case R.id.goto_current_track:
            // Only tells the user there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
      }
      if (!processed) {
         processed = super.onOptionsItemSelected(item);
      }
      return processed;
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Only valid positions get a menu; each entry's item id is the list position, which
      // onContextItemSelected uses to find the track again.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);

         if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists; otherwise a generic header is
            // shown.
            menu.add(SHOW_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry also needs phone hardware.
         if (ringtoneEnabled && isPhoneAvailable()) {
            menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled) {
            menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Builds the "listening to" share text for a track.
    */
   private String describeTrack(AudioItem item) {
      // Builds title plus whichever of album, artist and year are present, for example title Song,
      // album A, year 1999 gives Song (A, 1999); remote items add the address after a space.
      String trackTitle = "";
      if (item != null) {
         String itemTitle = item.title;
         if (itemTitle != null && itemTitle.length() > 0) {
            String itemAlbum = item.album;
            String itemArtist = item.artist;
            String itemYear = item.year;
            boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
            boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
            boolean haveYear = itemYear != null && itemYear.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
               trackTitle = itemTitle + " (";
               if (haveAlbum) {
                  trackTitle += itemAlbum;
                  if (haveArtist) {
                     trackTitle += ", " + itemArtist;
                  }
                  if (haveYear) {
                     trackTitle += ", " + itemYear;
                  }
               }
               else if (haveArtist) {
                  trackTitle += itemArtist;
                  if (haveYear) {
                     trackTitle += ", " + itemYear;
                  }
               }
               else if (haveYear) {
                  trackTitle += itemYear;
               }
               trackTitle += ")";
            }
            else {
               trackTitle = itemTitle;
            }
            if (item.isRemote()) {
               if (trackTitle.length() > 0) {
                  trackTitle += " ";
               }
               trackTitle += item.uri;
            }
         }
         else {
            // An item without a title is described by its address alone, or by an empty string.
            String itemPath = item.uri;
            if (itemPath != null && itemPath.length() > 0) {
               trackTitle = item.uri;
            }
         }
      }
      // The result is always wrapped in the listening_to format string.
      trackTitle = getString(R.string.listening_to, trackTitle);
      return trackTitle;
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      boolean priorityChanged = false;
      int itemId = menuItem.getItemId();
      // Items with id -1 carry no list position and go straight to the base class.
      if (itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int menuGroupId = menuItem.getGroupId();
      switch (menuGroupId) {
         case SHOW_INFO_GROUP:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  // Remembers the item and opens progress dialog 3, whose onPrepareDialog starts
                  // the fetch.
                  pendingItem = item;
                  showDialog(3);
               }
            }
            break;

         case RINGTONE_GROUP:
            if (ringtoneEnabled) {
               // Without write-settings permission the request is remembered and the user is sent
               // to the system settings screen first.
               if (canWriteSettings()) {
                  requestSetRingtone(RINGTONE_GROUP, itemId);
               } else {
                  requestWriteSettingsPermission(RINGTONE_GROUP, itemId);
               }
            }
            break;

         case NOTIFICATION_SOUND_GROUP:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestSetRingtone(NOTIFICATION_SOUND_GROUP, itemId);
               } else {
                  requestWriteSettingsPermission(NOTIFICATION_SOUND_GROUP, itemId);
               }
            }
            break;

         case ALARM_SOUND_GROUP:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestSetRingtone(ALARM_SOUND_GROUP, itemId);
               }
               else {
                  requestWriteSettingsPermission(ALARM_SOUND_GROUP, itemId);
               }
            }
            break;

         case SHARE_GROUP:
            if (shareEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  AudioItem item = playlist.getItem(itemId);
                  if (item != null) {
                     // The share text comes from describeTrack; with no item or playlist a toast
                     // explains instead and no share starts.
                     String trackTitle = describeTrack(item);
                     if (trackTitle.length() == 0) {
                        trackTitle = getString(R.string.listening_to, AppInfo.getAppName(this, accentTheme));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                  }
                  else {
                     int errorStringId = R.string.error_could_not_get_selected_item;
                     Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;

         case DOWNLOAD_GROUP:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                  // Builds a play intent that the cache service fires once the download finishes,
                  // carrying the track index, player type, playlist id, manager prefix, title and
                  // a PendingIntent that reloads the saved playlist.
                  int resultRequestCode = RequestCodes.next();
                  Playlist oldPlaylist = playlist;
                  String oldItemTitle = item.title;
                  Intent resultIntent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.PLAY", null, this, AudioService.class);
                  resultIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", itemId);
                  resultIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
                  if (oldPlaylist != null) {
                     resultIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID", oldPlaylist.playlistId);
                  }
                  resultIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Radio247833_PlaylistManager.getActionPrefix());
                  if (oldItemTitle != null && !oldItemTitle.isEmpty()) {
                     resultIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TITLE", oldItemTitle);
                  }
                  Intent loadIntent = Radio247833_PlaylistManager.createLoadIntent(this, "Radio247833_playlist.json");
                  // The load and play PendingIntents each get their own code from
                  // RequestCodes.next, so the two are kept separate rather than sharing one
                  // PendingIntent.
                  resultIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                  PendingIntent autoplayIntent = PendingIntent.getService(this, resultRequestCode, resultIntent, 0);

                  if (autoplayIntent != null) {
                     if (audioCacheService != null) {
                        // A bound cache service queues the download directly; otherwise the same
                        // request goes out as a DOWNLOAD intent.
                        audioCacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
                     } else {
                        Intent serviceIntent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", item.uri);
                        serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(serviceIntent);
                     }

                     analyticsEventName();
                     getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case DOWNLOAD_AGAIN_GROUP:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     // Downloads again without the autoplay intent.
                     audioCacheService.downloadIfNeeded(item.uri);
                  } else {
                     Intent serviceIntent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", item.uri);
                     serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false);
                     startService(serviceIntent);
                  }
               }
            }
            break;

         case CANCEL_DOWNLOADING_GROUP:
            // Cancelling needs a bound cache service; without one the item is ignored.
            if (playlist != null && audioCacheService != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  audioCacheService.cancelDownload(item.uri);
               }
            }
            break;

         // Play this track with media player
         case PLAY_TRACK_GROUP:
         case PLAY_TRACK_BUFFERED_GROUP:
            // Both play groups start playback through the service the same way.
            playTrackAt(itemId);

            analyticsEventName();
            getActivityTitleForAnalytics();
            break;

         case PAUSE_TRACK_GROUP:
            if (audioService != null && playlist != null) {
               // Pause and stop act only when this row is the current track of the playlist the
               // service is playing.
               boolean isAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
               if (isAlreadyPlaying) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;

         case STOP_TRACK_GROUP:
            if (audioService != null && playlist != null) {
               boolean isAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
               if (isAlreadyPlaying) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
            }
            break;

         case UNBUFFER_TRACK_GROUP:
            if (audioService != null && playlist != null) {
               // When this row is playing it is rewound to 0 and its cache priority set to 0; for
               // other rows only the priority is reset, and only with a bound cache service.
               boolean isAlreadyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
               if (isAlreadyPlaying) {
                  audioService.playerType = 3;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
                  }
                  priorityChanged = true;
               }
               else {
                  if (audioCacheService != null) {
                     audioCacheService.setItemPriority(playlist.getUri(itemId), 0);
                     priorityChanged = true;
                  }
               }

               // Update the recycler view if item priority was changed
               if (priorityChanged) {
                  // The list is redrawn only after a priority change.
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         case UNCACHE_TRACK_GROUP:
            if (playlist != null) {
               AudioItem item = playlist.getItem(itemId);
               if (item != null) {
                  if (audioCacheService != null) {
                     // A bound cache service deletes the cached file directly; otherwise a DELETE
                     // intent is sent.
                     audioCacheService.deleteCached(item.uri);
                  } else {
                     Intent serviceIntent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", item.uri);
                     startService(serviceIntent);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(menuItem);
      }
      // Every handled group consumes the selection.
      return true;
   }

   //<editor-fold desc="Permission request methods">

   private void requestWriteSettingsPermission(final int type, final int itemId) {
      // Remembers the request and explains why write-settings access is needed; only the positive
      // button keeps it pending.
      pendingType = type;
      pendingIndex = itemId;
      showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  writeSettingsIntent.setData(Uri.parse("package:com.norlavan.chinesemusicinstrumental"));
                  // Opens the system write-settings screen for this package; onActivityResult
                  // picks up code 50 when the user returns.
                  startActivityForResult(writeSettingsIntent, 50);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
                  // Negative, any other button and cancel all forget the pending request.
                  pendingType = -1;
                  pendingIndex = -1;
                  break;

               default:
                  pendingType = -1;
                  pendingIndex = -1;
                  break;
            }

         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingIndex = -1;
         }
      });
   }

   private void requestSetRingtone(final int type, final int itemId) {
      // Stored because the permission paths finish in onRequestPermissionsResult, which only
      // receives the request code.
      pendingType = type;
      pendingIndex = itemId;

      // Storage permission is needed to save the sound; with it already granted the sound is set
      // at once.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When a rationale should be shown, the system request waits until the user accepts
            // the explanation.
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // The pending type doubles as the request code so
                        // onRequestPermissionsResult knows which sound to set.
                        ActivityCompat.requestPermissions(Radio247833.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;

                     default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingType = -1;
                  pendingIndex = -1;
               }
            });
         }
         else {
            // Without a rationale the system prompt is requested directly, with the type as
            // request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
         }
      }
      else {
         // Types other than the three sound groups do nothing.
         switch (type) {
            case RINGTONE_GROUP:
               setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
               break;

            case NOTIFICATION_SOUND_GROUP:
               setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
               break;

            case ALARM_SOUND_GROUP:
               setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
               break;

            default:
               break;
         }
         // Cleared only on this immediate path; the permission paths clear it in
         // onRequestPermissionsResult.
         pendingType = -1;
         pendingIndex = -1;
      }
   }

   //</editor-fold>

   private void applyToolbarColors(int iconColor) {
      // -1 means use the toolbar theme's primary colour; if that theme cannot be resolved the
      // previous colour stays.
      if (iconColor == -1) {
         int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            toolbarIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
         }
      } else {
         toolbarIconColor = iconColor;
      }

      // The secondary colour starts as the icon colour and is replaced by the theme's secondary
      // colour when the toolbar theme resolves.
      toolbarSubColor = toolbarIconColor;
      int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         toolbarSubColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarIconColor);
      }

      // Play, pause and stop icons are tinted and the title and time text recoloured with the icon
      // colour.
      ImageView imageView = (ImageView)findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(toolbarIconColor);
      }

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(toolbarIconColor);
      }

      imageView = (ImageView)findViewById(R.id.stop);
      if (imageView != null) {
         imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }
   }

   private void setAsRingtoneOrSound(final int index, int ringtoneType) {
      // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
      // and phone hardware for ringtones; each failure shows a toast and stops.
      if (!isExternalStorageMounted()) {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
         return;
      }

      if (playlist != null) {
         AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
         if (item != null) {
            if (item.type.isLiveStream()) {
               Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
               return;
            }
            else {
               if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // The item, playlist folder and type are passed to SetRingtoneService, which does
               // the work in the background.
               Intent serviceIntent = new Intent(this, SetRingtoneService.class);
               serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", item);
               serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(serviceIntent);
            }
         } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }

   private String getRingtoneTypeName(int type) {
      switch (type) {
         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
      }
      // Only the three RingtoneManager types have a name; anything else throws.
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Managed dialogs: onCreateDialog builds each id once and onPrepareDialog refreshes it on
      // every showDialog, until removeDialog discards it.
      Dialog dialog;
      switch (id) {
         case 2:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).
                    setCancelable(true).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                          // OK and cancel both clear showingTrackInfo so the dialog is not
                          // restored after recreation.
                          showingTrackInfo = false;
                       }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                       }
                    }).
                    create();
            break;

         case 3:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the fetch, forgets the item and removes the dialog so the next
            // showDialog(3) builds a fresh one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface arg0) {
                  if (pendingTask != null) {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, final Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      switch(id) {
         case 2:
            // Each section is filled only while showingTrackInfo is set, and is shown only when
            // its text is non-empty, otherwise hidden with its heading and divider line.
            if (showingTrackInfo && trackInfoView != null) {
               TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  String text = trackInfoTitle;
                  // A missing title is replaced by the track_has_no_title string.
                  if (text == null || text.length() == 0) {
                     text = getString(R.string.track_has_no_title);
                  }
                  textView.setText(text);
               }
               View headingView = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);
                     // The saved scroll offset is applied in a posted runnable so it runs after
                     // the text has been laid out; it is restored only when a description is
                     // present.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
            }
            break;
         case 3:
            // After recreation pendingItem comes back from the bundle, so a restored dialog 3
            // starts a new fetch here.
            if (pendingItem != null) {
               final AudioItem item = pendingItem;
               // Live streams query stream statistics for the address unless it is the last bad
               // one, in which case the track is shown without statistics.
               if (item.type.isLiveStream()) {
                  if (isNewBadHtml(item.uri)) {
                     pendingItem = item;
                     // Get stream statistics from the server asynchronously
                     UrlInfoTask task = new UrlInfoTask(new StationStatsCallback(this, item));
                     // Stored so cancelling the progress dialog or destroying the activity can
                     // stop it.
                     pendingTask = task;
                     task.execute(new String[]{item.uri});
                  } else {
                     // Show the track without stream statistics
                     showTrackInfo(item, ListenerStats.empty());
                  }
               } else {
                  pendingItem = item;
                  // Shared by the asset and file paths; it clears the pending fields and posts the
                  // UI update to the main thread, since it may be called from the task's thread.
                  TrackInfoListener listener = new TrackInfoListener() {
                     @Override
                     public void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              removeDialog(3);
                              // A missing or empty title from the file falls back to the item's
                              // own title; the statistics section is left empty.
                              trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
                              trackInfoAlbum = info.album;
                              trackInfoArtist = info.artist;
                              trackInfoYear = info.year;
                              trackInfoShoutcast = "";
                              trackInfoDescription = item.description;
                              trackInfoScrollY = 0;
                              showingTrackInfo = true;
                              showDialog(2);
                           }
                        });
                     }
                  };
                  // Assets are opened by path, prefixed with the playlist folder when one is set;
                  // for example a folder music and an item track.mp3 open music/track.mp3.
                  if (item.isAsset()) {
                     // Read track info from the asset file
                     AssetInfoTask task = new AssetInfoTask(listener);
                     pendingTask = task;
                     try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                           uri = folder + "/" + uri;
                        }
                        // openFd runs here on the calling thread; only the metadata reading runs
                        // in the task.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                     } catch (IOException e) {
                        // If the asset cannot be opened, the pending fields are cleared and the
                        // basic info is shown instead, without statistics.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(3);
                                 showTrackInfo(item, ListenerStats.empty());
                              }
                           });
                        }
                     }
                  } else {
                     // Get track info from the file's address asynchronously
                     FileInfoTask task = new FileInfoTask(listener);
                     // Other items are read from their address in the background.
                     pendingTask = task;
                     task.execute(new String[]{item.uri});
                  }
               }
            } else if (handler != null) {
               // With no pending item, an error runnable is posted instead of starting a fetch.
               handler.post(new ShowTrackInfoErrorRunnable(this));
            }
            break;
      }
   }
}
