/*
 * Runs a playlist screen for audio tracks. It builds or loads a Playlist, shows it in a
 * RecyclerView through PlaylistAdapter, and controls playback by binding to AudioService and
 * sending it play, pause, stop, next and previous intents. Playlists that need expanding go
 * through the Audio452152_PlaylistManager service, which passes results back through its static
 * current playlist and local broadcasts caught by PlaylistManagerReceiver. AudioServiceReceiver
 * keeps the seek bar, time labels, title and play/pause buttons in step with playback; both
 * receivers are registered in onStart and removed in onStop, so service broadcasts reach the
 * screen only while it is started. Shuffle and repeat modes are stored in shared preferences,
 * which are read before any other source. The per-track context menu offers track info dialogs
 * filled by background tasks, sharing, and setting the track as a ringtone, notification or alarm
 * sound after the needed permission steps.
 */
package com.norlavan.chinesemusicinstrumental;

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
 * Acts as the click listener for every control button, and receives item clicks and context-menu
 * creation from PlaylistAdapter; the menu's group id carries the action and its item id carries
 * the playlist index.
 */
public class Audio452152
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  private static boolean firstRun = true;
  /**
   * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
   * under the "material" setting.
   */
  private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
  /**
   * Set only when onToolbarSwatchReady receives a real swatch (not -1), and then used as the
   * background of the music controls bar.
   */
  private int toolbarSwatchColor;
  /**
   * Holds the last text passed to setTrackTitleText, even when the title view was missing at the
   * time. refreshPlayerUi and the receivers compare it with the no_track string to decide whether
   * a title may be overwritten. It is also saved and restored with the instance state.
   */
  private String statusText;
  /**
   * Comes from the binder in onServiceConnected and is cleared in onDestroy; every use outside the
   * connection callback checks it for null first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared only by cacheServiceConnection; audioCacheService is the object the cache
   * actions and CacheRefreshTask actually test.
   */
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop, so no cache reconciliation result arrives after the screen
   * stops.
   */
  private CacheRefreshTask cacheRefreshTask;
  /**
   * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog. It is captured when state is saved, restored
   * in onCreate, reapplied after the dialog is prepared, and reset to 0 whenever new info is
   * shown.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while progress dialog 3 is up. Saved as "GettingTrackInfo"; a
   * non-null value after recreation makes onCreate treat track info as active.
   */
  AudioItem trackInfoItem;
  /**
   * The running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * A stream URL equal to this value makes isNewStreamUrl false, so onPrepareDialog skips the
   * metadata fetch and shows empty stream stats. The value round-trips through the saved instance
   * state as "LastBad7Html".
   */
  volatile String lastBad7Html;
  /**
   * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
   * goes through the manager service (load, expand, save); when false, it is built straight from
   * the resource arrays.
   */
  private boolean playlistIsExpandable;
  /**
   * True only on a fresh launch that did not come from a notification. It is consumed once by
   * onServiceConnected or refreshTrackList, whichever finds both a playlist and a service first.
   */
  private boolean autoPlayFirstTrack;
  /**
   * Set when a configuration-change instance is retained and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Options menu refresh item, or null when the menu has not been created yet or has no refresh
   * action; the loading spinner is attached to it as an action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that loading started before the refresh menu item existed, so onCreateOptionsMenu
   * can show the spinner once the item is available. It survives recreation through the saved
   * state.
   */
  private boolean startProgressWhenActionReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while track info dialog 2 is, or should be, on screen. The dialog's OK and cancel
   * handlers clear it, and onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheLoader cacheLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate fills it from AppInfo.getThemeId. The share actions pass it to
   * AppInfo.getAppName for their fallback text.
   */
  int appNameId = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index kept across the
   * asynchronous permission steps. -1 in either means nothing is pending; both are cleared
   * together whenever a step ends or is declined.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionItem = -1;
  /**
   * Overwritten in onStart from PodcastPreferences, so the initial STREAM value only holds before
   * the first start.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one on screen instead
   * of queuing another toast.
   */
  private Toast toast = null;
  /**
   * Both colors start at the same constant and are replaced by applyControlColors. activeColor
   * tints the controls and an enabled mode indicator; inactiveColor tints a disabled one.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * Bound is set once the connection arrives. Binding is set as soon as bindService is called, so
   * onStart does not issue a second bind while the first is in flight; onStop resets both.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  /**
   * Switches for the context-menu entries and the share action. They are checked both when the
   * menu is built and when an entry is chosen.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareItemEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Phase of the blink: the next timeBlinker run shows the label when true and hides it when
   * false, then flips the flag.
   */
  private boolean timeBlinkVisible = false;
  /**
   * Created with the activity, on its main thread. Task callbacks use it to post dialog changes
   * onto that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read once in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. When present it takes
   * priority over autoPlayFirstTrack and is cleared after a single attempt.
   */
  private int autoPlayTrack = -1;
  /**
   * Handles the AudioService binding. On connect it refreshes the controls, resumes the paused
   * blink, reconciles the activity's playlist with the service's, and then performs any one-time
   * autoplay.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder whose serviceRef leads to the running service. Later steps
      // test audioService for null before using it.
      Audio452152.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audio452152.this.audioServiceBound = true;
      // Runs before the playlist reconciliation below, so the controls first show the service's
      // state as it was when bound.
      Audio452152.this.refreshPlayerUi();
      Audio452152.isDebugMode();
      // A paused service on this same playlist gets the blinking time label straight away, just as
      // a Paused broadcast would start it.
      if ((Audio452152.this.audioService != null) && (Audio452152.this.isPlayingThisPlaylist()) && (Audio452152.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
        Audio452152.this.startTimeBlinking();
      }
      if ((Audio452152.this.playlist != null) && (Audio452152.this.audioService != null))
      {
        Playlist servicePlaylist = Audio452152.this.audioService.getPlaylist();
        // Three cases. The service holds a non-empty playlist that is the same as ours: adopt the
        // service's instance. The service holds an empty or missing playlist: hand ours over. The
        // service holds a different non-empty playlist: leave the service untouched.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio452152.this.playlist.isSameAs(servicePlaylist))
          {
            // Adopting the service's instance means that the current index, player state and
            // shuffle order seen by the list are the ones the service plays from.
            Audio452152.this.playlist = servicePlaylist;
            Audio452152.this.audioService.playerType = 0;
            Audio452152.this.audioService.setAutoPlay(Audio452152.isAutoplayEnabled());
            Audio452152.isAutoplayEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)Audio452152.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          Audio452152.this.audioService.setPlaylist(Audio452152.this.playlist);
          Audio452152.this.audioService.playerType = 0;
          Audio452152.this.audioService.setAutoPlay(Audio452152.isAutoplayEnabled());
        }
        Audio452152.isAutoplayEnabled();
        // Autoplay may only start when the service is stopped, or paused on another playlist, so
        // it never interrupts what the user already has playing. Example: the service is paused on
        // this same playlist, so canAutoPlay is false and the paused track stays.
        boolean canAutoPlay = (Audio452152.this.audioService.isStopped()) || ((Audio452152.this.audioService.isPaused())
          && (!Audio452152.this.playlist.isSameAs(Audio452152.this.audioService.getPlaylist())));
        // An explicit track from the intent wins over first-track autoplay. Both flags are cleared
        // after this one attempt whether or not playback started, so a later reconnect does not
        // replay.
        if (Audio452152.this.autoPlayTrack >= 0)
        {
          if (canAutoPlay) {
            Audio452152.this.playItemAt(Audio452152.this.autoPlayTrack);
          }
          Audio452152.this.autoPlayTrack = -1;
          Audio452152.this.autoPlayFirstTrack = false;
        }
        else if (Audio452152.this.autoPlayFirstTrack)
        {
          if (canAutoPlay) {
            Audio452152.this.playItemAt(0);
          }
          Audio452152.this.autoPlayFirstTrack = false;
        }
      }
      // Reads the stored shuffle and repeat modes, since the playlist adopted above may carry
      // different ones.
      Audio452152.this.updateModeIndicators();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Clears only the flag; audioService keeps its last reference until onDestroy.
      Audio452152.this.audioServiceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // On connect the cache service is pointed at its cache file and the per-screen cache file is
      // preloaded, before any cache action uses it.
      Audio452152.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audio452152.this.cacheServiceBound = true;
      Audio452152.this.audioCacheService.selectFile("audio_cache.dat");
      Audio452152.this.audioCacheService.preloadCache("Audio452152_cache.dat");
      Audio452152.isAutoplayEnabled();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Dropping cacheLoader together with the flag means nothing keeps loading against a
      // disconnected service.
      Audio452152.this.cacheServiceBound = false;
      Audio452152.this.cacheLoader = null;
      Audio452152.isAutoplayEnabled();
    }
  };
  // Toggles the current time label while playback is paused.
  private BlinkController timeBlinker = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      // Each run flips visibility between VISIBLE and INVISIBLE; INVISIBLE keeps the
      // label's space so the layout does not jump while blinking.
      if (Audio452152.this.currentTimeView != null)
      {
        TextView view;
        int visibility;
        if (Audio452152.this.timeBlinkVisible)
        {
          view = Audio452152.this.currentTimeView;
          visibility = View.VISIBLE;
        }
        else
        {
          view = Audio452152.this.currentTimeView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        Audio452152.this.timeBlinkVisible = !Audio452152.this.timeBlinkVisible;
      }
    }
  });
  /**
   * Refreshes the seek bar and current time once per run, then reposts itself every 1000 ms while
   * the service is playing. It stops on its own when playback halts or when onStop nulls seekBar,
   * because a run with no seek bar does not repost.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio452152.this.audioService != null)
      {
        if (Audio452152.this.seekBar != null)
        {
          int position = Audio452152.this.audioService.getPosition();
          // getPosition returns -1 when there is no position. The label then shows 0:00 instead of
          // a formatted time.
          if (position != -1)
          {
            Audio452152.this.seekBar.setProgress(position);
            Audio452152.this.setCurrentTimeText(Audio452152.formatTime(position));
          }
          else
          {
            Audio452152.this.seekBar.setProgress(position);
            Audio452152.this.setCurrentTimeText("0:00");
          }
          if (Audio452152.this.audioService.isPlaying()) {
            // Posting through the seek bar queues the next run on that view's message queue.
            // refreshPlayerUi posts the same runnable when it finds the service playing.
            Audio452152.this.seekBar.postDelayed(Audio452152.this.progressUpdater, 1000L);
          }
          return;
        }
        Audio452152.isDebugMode();
      }
    }
  };
  
  /**
   * Builds the share sentence for one item and wraps it in the listening_to string. The title gets
   * a parenthesised list of whichever of artist, album and year are present; remote items get
   * their URI appended. Example: title "Song", no artist, album "Alb", year "1999" gives "Song
   * (Alb, 1999)". With no title, the bare URI is used; with no item, the wrapped text is empty.
   */
  private String getShareText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one detail exists, so a bare title stays as it
        // is.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is non-empty on this branch, so a remote item becomes "title URI" with a
        // single space, and a local item keeps just the title.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      }
      else
      {
        // Without a title, the item's URI stands in; if that is empty too, the text stays empty.
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Last step before a ringtone, notification or alarm sound is set. The request and item are
   * stored first, because the permission result arrives later in onRequestPermissionsResult. If
   * storage write permission is already granted, the action runs at once and the pending pair is
   * cleared.
   */
  private void requestStoragePermission(int request, int itemIndex)
  {
    this.pendingPermissionRequest = request;
    this.pendingPermissionItem = itemIndex;
    // A result of 0 is PERMISSION_GRANTED; anything else means the permission must be requested.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When the system says a rationale should be shown, the explanation dialog comes first, and
      // only its OK button goes on to the actual permission request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // -1 is the positive (OK) button and -2 the negative one. Declining clears the pending
            // pair, so a later result cannot act on a stale item.
            switch (which)
            {
            case -1: 
              ActivityCompat.requestPermissions(Audio452152.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio452152.this.pendingPermissionRequest);
              return;
            case -2: 
            default: 
              Audio452152.this.pendingPermissionRequest = -1;
              Audio452152.this.pendingPermissionItem = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio452152.this.pendingPermissionRequest = -1;
            Audio452152.this.pendingPermissionItem = -1;
          }
        });
        return;
      }
      // The request code is 1, 2 or 3 from the context menu. onRequestPermissionsResult maps it
      // back to a ringtone type and reads the item from pendingPermissionItem, which is left set
      // here for that purpose.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, request);
      return;
    }
    // Maps the request code to a RingtoneManager type: 1 to ringtone, 2 to notification, 3 to
    // alarm.
    switch (request)
    {
    case 1: 
      setItemAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setItemAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setItemAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    this.pendingPermissionRequest = -1;
    this.pendingPermissionItem = -1;
  }
  
  /**
   * Asks the playlist manager service to load the saved JSON playlist, if it is no older than
   * maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
   * the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.action.LOAD", null, this, Audio452152_PlaylistManager.class);
    intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Audio452152_playlist.json");
    intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Fills the track info fields for a live stream. With stream statistics, the title becomes the
   * item title, a blank line and the current song title, and the stats text lists status, current
   * and unique listeners, peak, maximum and bitrate on separate lines. Artist, album and year are
   * always emptied, so onPrepareDialog hides those rows for streams.
   */
  private void setTrackInfoFromMetadata(AudioItem item, ListenerStats metadata)
  {
    String shoutcastText;
    // The comparison is by reference, so only the instance returned by ListenerStats.empty()
    // counts as no metadata.
    if ((metadata != null) && (metadata != ListenerStats.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // When the stream reports an empty song title, the plain item title is used and no blank
      // line is added.
      this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
      // A non-zero online field selects the online label; zero selects offline.
      shoutcastText = new StringBuilder()
          .append(getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Called when a stream metadata fetch finishes. It clears the task and pending item first, so a
   * state save from here on no longer records a fetch in progress. The dialog work is posted to
   * the handler, which runs it on the main thread.
   */
  private void showStreamTrackInfo(final AudioItem item, final ListenerStats metadata)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is discarded, not just dismissed, so the next request builds a
          // fresh one; then the fields are filled before showDialog(2) triggers onPrepareDialog to
          // read them.
          Audio452152.this.removeDialog(3);
          Audio452152.this.setTrackInfoFromMetadata(item, metadata);
          Audio452152.this.trackInfoScrollY = 0;
          Audio452152.this.showingTrackInfo = true;
          Audio452152.this.showDialog(2);
          Audio452152.this.isNewStreamUrl(item.uri);
        }
      });
    }
  }
  
  /**
   * Tints the shuffle button active only for SHUFFLE; SEQUENTIAL and any other value get the plain
   * icon with the inactive tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveColor;
        break;
      case SHUFFLE: 
        color = this.activeColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to both the activity's playlist and the service's, which can be
   * separate objects, then updates the button, stores the mode and shows the message if one is
   * given. Callers from the options menu pass null, so they show no toast.
   */
  private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service copy is reshuffled only when its order differs from the freshly shuffled local
      // list. When both fields hold the same object (after onServiceConnected adopted it),
      // hasSameOrder compares the list with itself, so the list is shuffled only once.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously. getShuffleMode reads this key before any other source, so
        // the stored value decides the mode from now on, including after a restart.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Shows the repeat state. OFF gets the plain icon with the inactive tint; ONE_TRACK gets the
   * repeat-one icon and ALL_TRACKS the plain icon, both ending with the active tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        color = this.activeColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Sets the repeat mode on the service, if bound, and on the local playlist, then updates the
   * indicator, stores the mode under "REPEAT_MODE" and shows any non-empty message.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * One listener serves both buttons and tells them apart by the button code; dismissing the
   * dialog without a button goes to cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Shows exactly one of play or pause. Pause appears only when the service is playing and holds
   * this screen's playlist, so playback of another playlist still shows play here.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isPlayingThisPlaylist());
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * Constant true, so the refresh calls made after it run unconditionally.
   */
  private static boolean isPlayerUiRefreshEnabled()
  {
    return true;
  }
  
  /**
   * True only with a bound cache service, a non-empty file name, and an existing file at the path
   * the cache service gives for that name.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getCachedFilePath(fileName)).exists());
  }
  
  /**
   * False for a null URL or one equal to lastBad7Html; the stream info path uses this to choose
   * between fetching metadata and showing empty stats.
   */
  private boolean isNewStreamUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastBad7Html));
  }
  
  /**
   * Formats a millisecond position through TimeFormatter; progressUpdater, the seek listener and
   * the position broadcast all use it.
   */
  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }
  
  /**
   * First step when the app may not change system settings. It records the request and item, and
   * on OK opens the system's write-settings screen for this package with request code 50;
   * onActivityResult then continues with the storage permission step.
   */
  private void requestWriteSettingsPermission(int request, int itemIndex)
  {
    this.pendingPermissionRequest = request;
    this.pendingPermissionItem = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        // -1 is the OK button; Cancel and any other button clear the pending pair.
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.norlavan.chinesemusicinstrumental"));
          Audio452152.this.startActivityForResult(intent, 50);
          return;
        case -2: 
        default: 
          Audio452152.this.pendingPermissionRequest = -1;
          Audio452152.this.pendingPermissionItem = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio452152.this.pendingPermissionRequest = -1;
        Audio452152.this.pendingPermissionItem = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the audio service, keeping the service's current track.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Runs only with a bound service and a non-null new playlist. When the service has no
    // playlist, the new one is handed over directly.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service still holds the screen's current playlist, the new list only takes the
        // player state. Otherwise the service must hold a list that is the same as the new one, or
        // the service is left alone.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if its item is the service's current item.
          // Otherwise the current item is looked up in the new list, first by identity and then by
          // URI. Example: the service index is 3 but item 3 is no longer the playing track, so the
          // new list is searched and yields, say, 5.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index not found (-1) or out of range leaves the new playlist's own current index as
          // it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the player state lets saveListPosition and the adapter see whether the service
        // is playing, paused or stopped.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 0;
    }
  }
  
  /**
   * Ignores null or empty messages. Otherwise the single Toast is created lazily and its text
   * replaced before showing.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * Constant false; its callers ignore the result.
   */
  private static boolean isDebugMode()
  {
    return false;
  }
  
  /**
   * Sets the control colors. A color of -1 means "use the toolbar theme's primary color"; if that
   * theme attribute does not resolve, activeColor keeps its previous value. inactiveColor is
   * derived from the toolbar theme's secondary color against activeColor, or equals activeColor
   * when there is no theme. The shuffle and repeat buttons get the inactive tint here;
   * updateModeIndicators later re-tints an enabled mode.
   */
  private void applyControlColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        this.activeColor = color;
      }
    }
    else
    {
      this.activeColor = color;
    }
    // Starts inactiveColor equal to activeColor, so without a toolbar theme, enabled and disabled
    // indicators look alike.
    this.inactiveColor = this.activeColor;
    int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
    }
    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.activeColor);
    }
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null) {
      timeCurrent.setTextColor(this.activeColor);
    }
    ImageView prev = (ImageView)findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView)findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null) {
      timeTotal.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Sets one playlist item as a system sound by starting SetRingtoneService with the item, the
   * playlist folder and the type. The checks run in this order: storage mounted, playlist present,
   * index valid, not a live stream, and telephony present when the type is ringtone. Each failure
   * shows a long toast naming the problem.
   */
  private void setItemAsRingtone(int index, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      if (this.playlist != null)
      {
        AudioItem item;
        if (this.playlist.isValidIndex(index)) {
          item = this.playlist.getItem(index);
        } else {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type needs a phone; notification and alarm sounds can still be set
          // on devices without telephony.
          if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }
  
  /**
   * Looks up the total time label once, caches it, and skips the text if the layout has no such
   * view.
   */
  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  private static boolean isNowPlayingTextEnabled()
  {
    return true;
  }
  
  /**
   * Starts playback of one playlist index. The activity's own current index is set first, so the
   * list can highlight the track even if the service is not ready. The service then gets the
   * playlist, with autoplay off, and a play intent carrying TRACK_INDEX.
   */
  private void playItemAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // Playback is requested only when the adapter has an item at that index and a service
    // reference exists; otherwise only the local current index changes.
    if (((adapter != null) ? (AudioItem)adapter.getItem(index) : null) != null && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlayerUi take the new track's title from the
      // service.
      this.trackTitleView = null;
      // Without a binding, the same play intent is used to bind, and onServiceConnected then
      // refreshes the controls; with a binding, the refresh happens now.
      if (!this.audioServiceBound)
      {
        this.audioServiceBinding = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlayerUi();
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  /**
   * Constant false; the autoplay setting handed to the service comes from this value.
   */
  private static boolean isAutoplayEnabled()
  {
    return false;
  }
  
  /**
   * Produces "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps a RingtoneManager type to its display name: TYPE_ALARM (4) to alarm sound, TYPE_RINGTONE
   * (1) to ringtone, TYPE_NOTIFICATION (2) to notification sound. Any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != RingtoneManager.TYPE_ALARM)
    {
      switch (ringtoneType)
      {
      case RingtoneManager.TYPE_RINGTONE: 
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION: 
        resId = R.string.notification_sound;
        break;
      default: 
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }
  
  /**
   * statusText is updated before the view lookup, so it records the intended title even while the
   * view is missing.
   */
  private void setTrackTitleText(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * Rebuilds the playlist from the track resource arrays through the manager service. A base
   * playlist with the key, the stored shuffle and repeat modes, and this class name as id is put
   * into the manager's static slot, and EXPAND then fills it from the arrays and saves it. The
   * result arrives as PLAYLIST_EXPANDED, and the refresh spinner shows in the meantime.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio452152_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio452152/playlist_0";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    Audio452152_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Audio452152_track_files);
    intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio452152_track_titles);
    intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio452152_track_descriptions);
    intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio452152_track_types);
    intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Audio452152_playlist.json");
    intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    changePlaylistViewStateToLoading();
  }
  
  /**
   * Shows the current playlist: it creates the adapter the first time or swaps the playlist into
   * the existing one, then restores the saved scroll position. When a service is bound, it applies
   * the same one-time autoplay rules as onServiceConnected; with no service yet, the autoplay
   * flags are kept for the connection callback.
   */
  private void refreshTrackList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio452152));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      if (this.autoPlayTrack >= 0)
      {
        boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Autoplay never interrupts: it needs a stopped service, or one paused on another
        // playlist.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingThis))) {
          playItemAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without either autoplay request, nothing more is done, and both flags are already clear.
        if (!this.autoPlayFirstTrack) {
          return;
        }
        boolean playingThis = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!playingThis))) {
          playItemAt(0);
        }
      }
      this.autoPlayFirstTrack = false;
    }
  }
  
  /**
   * Holds the shuffle and repeat modes; the list position uses the activity's own getPreferences
   * file instead.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.norlavan.chinesemusicinstrumental.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Returns the stored repeat mode. The fallbacks (local playlist, then service, then OFF) apply
   * only when the preferences object is null, because a missing key already yields OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = readRepeatMode();
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Returns the stored shuffle mode, with the same order of fallbacks as getRepeatMode and
   * SEQUENTIAL as the last default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = readShuffleMode();
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
   */
  private Playlist.RepeatMode readRepeatMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  /**
   * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
   */
  private Playlist.ShuffleMode readShuffleMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  /**
   * Scrolls to the index stored as "listIndex" by saveListPosition, or to the top (0) if none was
   * stored.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int listIndex = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
  }
  
  /**
   * Stores the first fully visible row as "listIndex", plus the playlist's player state and
   * current track when a playlist exists. Called from onPause and before a manual refresh.
   */
  private void saveListPosition()
  {
    if (this.layoutManager != null)
    {
      int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is completely visible, for example when one row is taller than the screen;
      // it is stored as 0.
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Looks up the seek bar if needed, then shows position 0 and "0:00"; used when playback stops.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * True when the service holds a playlist that is the same as this screen's. That does not mean
   * it is playing: it may be paused or stopped.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  /**
   * On API 23 and later, changing system sounds needs the write-settings grant; earlier versions
   * always allow it.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * A phone type of 0 (PHONE_TYPE_NONE) means no telephony; a missing TelephonyManager is treated
   * as having telephony.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }
  
  private void startTimeBlinking()
  {
    if (this.timeBlinker != null) {
      this.timeBlinker.start();
    }
  }
  
  /**
   * "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage can be read and
   * written.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * Shows the loading spinner on the refresh item. If the menu is not built yet, it sets
   * startProgressWhenActionReady so onCreateOptionsMenu applies the spinner later.
   */
  private void changePlaylistViewStateToLoading()
  {
    boolean startLater;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
      startLater = false;
    }
    else
    {
      startLater = true;
    }
    this.startProgressWhenActionReady = startLater;
  }
  
  /**
   * Removes the spinner and clears the deferred flag, so a menu built later does not show one.
   */
  private void changePlaylistViewStateToLoaded()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    this.startProgressWhenActionReady = false;
  }
  
  /**
   * Brings all player controls in line with the service. The seek bar is looked up again on every
   * call, because onStop clears it. When the service holds this playlist, it sets range, position,
   * times and title, starts the progress updates if playing, and wires seeking. Otherwise it
   * disables the bar, shows the no_track state and redraws the list.
   */
  private void refreshPlayerUi()
  {
    this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingThisPlaylist()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          // The seek bar's range is the track duration in milliseconds, so progress values and
          // positions share one unit.
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when no view is cached or the title still shows the
          // placeholder, so now-playing text set by a broadcast is not overwritten; playItemAt
          // clears the cached view to force the replacement.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitleText(this.audioService.getTrackTitle());
          }
          int position = this.audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = this.audioService.getDuration();
          // A duration of -1 (unknown) shows as "0:00".
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags seek the service; calls to setProgress from code report fromUser as
            // false, so the progress updates do not feed back into seeking. The label follows the
            // thumb even when the service plays another playlist.
            if ((fromUser) && (Audio452152.this.audioService != null))
            {
              if (Audio452152.this.isPlayingThisPlaylist()) {
                Audio452152.this.audioService.seekTo(progress);
              }
              Audio452152.this.setCurrentTimeText(Audio452152.formatTime(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // The service is missing or playing another playlist: the controls return to the idle state
      // with the no_track title and a steady time label.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText(getString(R.string.no_track));
      stopTimeBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Passes the current playlist through the manager's static slot and starts SAVE to write it to
   * the JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.action.SAVE", null, this, Audio452152_PlaylistManager.class);
    intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Audio452152_playlist.json");
    Audio452152_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * Re-tints both mode buttons from the stored modes; used after the playlist or the colors
   * change.
   */
  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }
  
  /**
   * Stops the blink and forces the label visible, so it is not left hidden mid-blink. Nothing
   * happens if the label was never looked up.
   */
  private void stopTimeBlinking()
  {
    if ((this.timeBlinker != null) && (this.currentTimeView != null))
    {
      this.timeBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  @Override
  public final void onItemClick(int index)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (index < 0) {
      return;
    }
    playItemAt(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    // Builds the menu only for a valid index. The group id names the action (6 info, 1 ringtone, 2
    // notification, 3 alarm, 4 share) and the item id carries the index, which
    // onContextItemSelected decodes.
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony, matching the check in setItemAsRingtone.
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundEnabled) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundEnabled) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareItemEnabled) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio452152_activity_title);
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
    // The class names that count as parents of this screen come from the activity_000_classes
    // string array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared ParentChecker with the "material" setting.
    return themeHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code used when opening the write-settings screen. If the grant was given
    // and an action is pending, the flow moves on to the storage permission; otherwise the pending
    // action is dropped. The result is passed to the superclass in every case.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionItem != -1)) {
          requestStoragePermission(this.pendingPermissionRequest, this.pendingPermissionItem);
        }
      }
      else
      {
        this.pendingPermissionRequest = -1;
        this.pendingPermissionItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      // Play hands the service this playlist and starts the current index, or 0 without a
      // playlist; pause and stop just send their actions.
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          // The player type extra is 0, matching the playerType value set on the service
          // everywhere else in this class.
          intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev)
      {
        // While the service holds this playlist, previous and next go to the service. Otherwise
        // only the local playlist cursor moves and the list is redrawn; nothing plays.
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          return;
        }
        if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the stored
        // mode.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          return;
        }
        applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
        // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
        // toast for each step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF: 
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK: 
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS: 
          applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default: 
          break;
        }
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The item id is the playlist index set when the menu was built; -1 means the item did not
    // come from that menu, so the superclass handles it.
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 records the item and shows progress dialog 3; onPrepareDialog then starts the
    // matching info task.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          this.trackInfoItem = selected;
          showDialog(3);
        }
      }
      return true;
    }
    // Groups 1 to 3 pass their group id as the request code. When settings may be written they go
    // straight to the storage step; otherwise the write-settings step comes first.
    switch (groupId)
    {
    case 1: 
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings()) {
          requestStoragePermission(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      break;
    case 2: 
      if (this.notificationSoundEnabled)
      {
        if (canWriteSettings()) {
          requestStoragePermission(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      break;
    case 3: 
      if (this.alarmSoundEnabled)
      {
        if (canWriteSettings()) {
          requestStoragePermission(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      break;
    case 4: 
      if (this.shareItemEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem selected = this.playlist.getItem(itemId);
          if (selected != null)
          {
            String text = getShareText(selected);
            // An empty share text falls back to "listening to" with the app name.
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Group 11 downloads a cacheable, non-live item and plays it when the download is done. The
    // play intent carries the index, playlist id, manager prefix, title and a PendingIntent that
    // reloads the saved playlist, so the service can restore the list if needed.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if ((selected != null) && (selected.isCacheable()) && (!selected.type.isLiveStream()))
        {
          // Each PendingIntent gets its own code from RequestCodes.next(). PendingIntents
          // differing only in extras but sharing a request code would match and reuse the existing
          // one, so distinct codes keep them separate.
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = this.playlist;
          String title = selected.title;
          Intent playIntent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID", currentPlaylist.playlistId);
          }
          playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Audio452152_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TITLE", title);
          }
          Intent loadIntent = Audio452152_PlaylistManager.createLoadIntent(this, "Audio452152_playlist.json");
          playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent != null)
          {
            // A bound cache service queues the download directly; without one, a DOWNLOAD intent
            // with autoplay and the play PendingIntent is sent to the cache service instead.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.enqueueDownload(selected.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Group 12 downloads without autoplay, either through the bound service's downloadIfNeeded or
    // through a DOWNLOAD intent with AUTOPLAY false.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if ((selected != null) && (selected.isCacheable()) && (!selected.type.isLiveStream()))
        {
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.downloadIfNeeded(selected.uri);
          }
        }
      }
      break;
    case 13: 
      // Cancelling needs a bound cache service; without one, this entry does nothing.
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null) {
          this.audioCacheService.cancelDownload(selected.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      playItemAt(itemId);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only when the service holds this playlist and the chosen item is its
    // current one, so they never affect another list.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.playerType = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 18: 
      // On the current track of this playlist, this seeks to 0 and resets the item's cache
      // priority to 0; on any other track it only resets the priority, which needs the cache
      // service. The list is redrawn only if something changed.
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.playerType = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setItemPriority(this.playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemPriority(this.playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 19: 
      if (this.playlist != null)
      {
        AudioItem selected = this.playlist.getItem(itemId);
        if (selected != null)
        {
          // Deleting the cached file works with or without a bound cache service: without one, a
          // DELETE intent carries the URI.
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.deleteCached(selected.uri);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Sets up the screen in a fixed order: controls, list, restored state, launch extras, and then
   * the playlist load or build. The autoplay flags must be set before the playlist is built,
   * because refreshTrackList may consume them.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio452152_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID (-1) keeps the id declared by the inflated layout root instead of giving it a new
      // one.
      stub.setInflatedId(-1);
      // If nothing was inflated, the stub is hidden so it takes no space.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip re-measuring itself when the rows change.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getThemeId(this);
    }
    boolean showingOrGettingTrackInfo;
    if (bundle != null)
    {
      showingOrGettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingOrGettingTrackInfo;
      this.lastBad7Html = bundle.getString("LastBad7Html");
      this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
      if (this.trackInfoItem != null) {
        showingOrGettingTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitleText(this.statusText);
      }
      this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      showingOrGettingTrackInfo = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // -1 means no specific track was asked for.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // First-track autoplay happens only on a fresh start (no saved state) that did not come from a
    // notification.
    this.autoPlayFirstTrack = (bundle == null) && (!fromNotification);
    // If the manager is already loading or expanding, no second request is made; its broadcast
    // will deliver the playlist once onStart has registered the receiver.
    if (!Audio452152_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio452152_track_types, R.array.Audio452152_track_files);
      if (this.playlistIsExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. When track info is showing or being
        // fetched, 0 is passed instead.
        loadPlaylist((!this.showingTrackInfo) && (!showingOrGettingTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built at once from the four resource arrays with the stored
        // modes, and shown without the manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio452152/playlist_0";
        Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio452152_track_files, R.array.Audio452152_track_titles, R.array.Audio452152_track_descriptions, R.array.Audio452152_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.playlistId = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshTrackList();
      }
    }
    else
    {
      if (bundle == null) {
        // On a fresh start, the expandable check also decides whether the refresh action is
        // needed; after recreation both flags came from the saved state.
        this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio452152_track_types, R.array.Audio452152_track_files);
      }
      if (Audio452152_PlaylistManager.isExpanding(this)) {
        changePlaylistViewStateToLoading();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // "window" is Context.WINDOW_SERVICE.
    Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.displayRotation = defaultDisplay.getRotation();
    }
    // -1 uses the toolbar theme's color until onToolbarSwatchReady provides a swatch-based one.
    applyControlColors(-1);
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    // Dialog 2 shows track info from the trackInfo fields and dialog 3 is the indeterminate
    // progress shown while they are fetched. Any other id goes to the superclass.
    switch (id)
    {
    case 2: 
      // The inflated view is kept so onPrepareDialog can fill it on every show and
      // onSaveInstanceState can read its scroll offset.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio452152.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio452152.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          // Cancelling the progress dialog cancels the fetch and discards the dialog, so a later
          // info request builds a new one; the task's callback is then not expected to show the
          // info dialog.
          if (Audio452152.this.trackInfoTask != null)
          {
            Audio452152.this.trackInfoTask.cancel(true);
            Audio452152.this.trackInfoTask = null;
            Audio452152.this.trackInfoItem = null;
            Audio452152.this.removeDialog(3);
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
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing on, the share item is kept as an always-visible action with the share icon;
    // otherwise it is removed.
    if (this.shareMenuEnabled)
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
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item stays only for expandable playlists. If loading began before the menu
    // existed, the spinner is attached now.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenActionReady) {
        changePlaylistViewStateToLoading();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // Hands the inflater and menu to the superclass's three-argument overload.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public void onDestroy()
  {
    // Cancels any running info fetch and drops the item and service references before the
    // superclass tears down.
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
    // This entry always reports that there is no current track.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // Saves the scroll position first, so the list can return to it once the expanded playlist
      // arrives.
      saveListPosition();
      expandPlaylist();
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      // Sharing prefers what the service is playing: its title, unless it is the placeholder, plus
      // the URI for a remote item. Without a track in the service, the local playlist's current
      // item is used through getShareText.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getTrackTitle();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = getShareText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    // The shuffle entries set handled to false, so the return value then comes from the
    // superclass.
    case R.id.shuffle_mode_off: 
      applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(item));
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Saves the scroll position, current track and player state on every pause, so
    // restoreListPosition has a recent value.
    saveListPosition();
    this.retainingInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is filled on each show. Each of the artist, album, year, stream stats and
    // description rows (heading, divider, text) appears only when its text is non-empty, so
    // missing data leaves no empty headings.
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A missing or empty title shows the track_has_no_title text instead.
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The scroll offset is reapplied in a post, after the dialog has laid out its content;
            // only this branch, with a description present, restores it.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restores the scroll position saved with the instance state.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio452152.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      final AudioItem item = this.trackInfoItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          if (isNewStreamUrl(item.uri))
          {
            this.trackInfoItem = item;
            UrlInfoTask.Callback streamListener = new UrlInfoTask.Callback()
            {
              @Override
              public void onResult(ListenerStats metadata)
              {
                Audio452152.this.showStreamTrackInfo(item, metadata);
              }
            };
            UrlInfoTask streamTask = new UrlInfoTask(streamListener);
            this.trackInfoTask = streamTask;
            streamTask.execute(new String[] { item.uri });
            return;
          }
          showStreamTrackInfo(item, ListenerStats.empty());
          return;
        }
        this.trackInfoItem = item;
        // Shared by the asset and file tasks: it clears the pending fetch, removes the progress
        // dialog, copies the tag fields, and shows dialog 2 with empty stream stats.
        TrackInfoListener listener = new TrackInfoListener()
        {
          @Override
          public void onTrackInfo(TrackInfo info)
          {
            Audio452152.this.trackInfoTask = null;
            Audio452152.this.trackInfoItem = null;
            Audio452152.this.removeDialog(3);
            // An empty or missing tag title falls back to the playlist item's title; album, artist
            // and year are taken as returned.
            Audio452152.this.trackInfoTitle = (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
            Audio452152.this.trackInfoAlbum = info.album;
            Audio452152.this.trackInfoArtist = info.artist;
            Audio452152.this.trackInfoYear = info.year;
            Audio452152.this.trackInfoShoutcast = "";
            Audio452152.this.trackInfoDescription = item.description;
            Audio452152.this.trackInfoScrollY = 0;
            Audio452152.this.showingTrackInfo = true;
            Audio452152.this.showDialog(2);
          }
        };
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          this.trackInfoTask = assetTask;
          try
          {
            String uri = item.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Assets live under the playlist folder when one is set. Example: folder "music" and
            // URI "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio452152.this.removeDialog(3);
                  Audio452152.this.setTrackInfoFromMetadata(item, null);
                  Audio452152.this.trackInfoScrollY = 0;
                  Audio452152.this.showingTrackInfo = true;
                  Audio452152.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        FileInfoTask fileTask = new FileInfoTask(listener);
        this.trackInfoTask = fileTask;
        fileTask.execute(new String[] { item.uri });
        return;
      }
      // No item to fetch: the removal is posted, so it runs after onPrepareDialog has returned.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio452152.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    // opens; any repeat mode other than ONE_TRACK and ALL_TRACKS checks "off".
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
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
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1, 2 and 3 map to RingtoneManager types 1 (ringtone), 2 (notification) and 4
    // (alarm). A grant result of 0 is PERMISSION_GRANTED, and an empty result array counts as
    // denied.
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setItemAsRingtone(this.pendingPermissionItem, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setItemAsRingtone(this.pendingPermissionItem, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setItemAsRingtone(this.pendingPermissionItem, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    // The pending pair is cleared on every result, including ones handled by the superclass.
    this.pendingPermissionRequest = -1;
    this.pendingPermissionItem = -1;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // On return to a stopped screen, an expandable playlist is refreshed from the manager's
    // recorded status: EXPANDED re-expands from the resources, SAVED reloads the file if it is at
    // most a day old.
    if (this.playlistIsExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio452152_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    // Saves the track info fields and loading flags that onCreate reads back.
    super.onSaveInstanceState(bundle);
    if (this.trackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastBad7Html);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The dialog's scroll offset is captured only while it is showing; otherwise the last stored
    // trackInfoScrollY is saved.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
    bundle.putString("StatusText", this.statusText);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    // The player type is read from preferences each time the screen starts.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // Binds with the START action unless a bind is already done or in flight; BIND_AUTO_CREATE
    // creates the service if it is not running.
    if ((!this.audioServiceBound) && (!this.audioServiceBinding))
    {
      this.audioServiceBinding = true;
      Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only if not already registered, so repeated starts do not add
    // duplicates; onStop unregisters them and sets them to null.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED");
      filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED");
      filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED");
      filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Updates the controls right away from whatever service reference remains; onServiceConnected
    // refreshes them again once the new binding arrives.
    refreshPlayerUi();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // Saves an expandable playlist unless the manager is already saving or expanding, which would
    // write the file anyway.
    if ((this.playlistIsExpandable) && (!Audio452152_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheRefreshTask != null)
    {
      this.cacheRefreshTask.cancel(true);
      this.cacheRefreshTask = null;
    }
    // Unbinding resets both binding flags, so the next onStart binds again.
    if (this.audioServiceBound)
    {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Dropping the cached views makes the next refresh look them up again; with seekBar null,
    // progressUpdater stops reposting.
    this.trackTitleView = null;
    this.seekBar = null;
    changePlaylistViewStateToLoaded();
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // A swatch of -1 means none is available, so the bar background is left as it is; the control
    // colors are still updated from the text color.
    if (swatchColor != -1)
    {
      this.toolbarSwatchColor = swatchColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarSwatchColor);
      }
    }
    applyControlColors(textColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Receives the manager's results. LOADED and EXPANDED replace the screen's playlist and push it
   * to the service, NOT_LOADED falls back to expanding from resources, and an ERROR with status
   * ERROR_EXPANDING removes the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean updateService = true;
      if ("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Must be decided before the playlist field is replaced: the service is updated only if it
        // has no playlist or holds one that is the same as the old local playlist, so a service
        // playing another list is not switched.
        if ((Audio452152.this.audioService == null) || ((Audio452152.this.audioService.getPlaylist() != null) && (!Audio452152.this.audioService.getPlaylist().isSameAs(Audio452152.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio452152.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio452152.this.getShuffleMode();
        Playlist loadedPlaylist = Audio452152_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio452152.this.playlist = loadedPlaylist;
          // The loaded file's modes are overridden with the stored ones, so the buttons and the
          // list agree.
          Audio452152.this.playlist.repeatMode = repeatMode;
          Audio452152.this.playlist.shuffleMode = shuffleMode;
          Audio452152.this.syncServicePlaylist(Audio452152.this.playlist);
          Audio452152.this.refreshTrackList();
          Audio452152.this.updateModeIndicators();
          // The freshly loaded list is written back through the manager at once.
          Audio452152.this.savePlaylist();
          if (updateService)
          {
            // updateService is true only with a non-null service, so this call cannot run without
            // one.
            Audio452152.this.audioService.setPlaylist(Audio452152.this.playlist);
            Audio452152.this.audioService.playerType = 0;
          }
          Audio452152.isPlayerUiRefreshEnabled();
          Audio452152.this.refreshPlayerUi();
          Audio452152.isDebugMode();
          // A paused service on this playlist gets the blinking time label, as in
          // onServiceConnected.
          if ((Audio452152.this.audioService != null) && (Audio452152.this.isPlayingThisPlaylist()) && (Audio452152.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
            Audio452152.this.startTimeBlinking();
          }
          Audio452152.isAutoplayEnabled();
        }
        return;
      }
      if ("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // Nothing usable was saved, so the playlist is built from the resource arrays instead.
        Audio452152.this.expandPlaylist();
        return;
      }
      if ("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio452152.this.audioService == null) || ((Audio452152.this.audioService.getPlaylist() != null) && (!Audio452152.this.audioService.getPlaylist().isSameAs(Audio452152.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Audio452152.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio452152.this.getShuffleMode();
        // The expanded list is not saved here, because the expand request already asked the
        // manager to save it.
        Playlist expandedPlaylist = Audio452152_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio452152.this.playlist = expandedPlaylist;
          Audio452152.this.playlist.repeatMode = repeatMode;
          Audio452152.this.playlist.shuffleMode = shuffleMode;
          Audio452152.this.syncServicePlaylist(Audio452152.this.playlist);
          Audio452152.this.refreshTrackList();
          Audio452152.this.updateModeIndicators();
          if (updateService)
          {
            Audio452152.this.audioService.setPlaylist(Audio452152.this.playlist);
            Audio452152.this.audioService.playerType = 0;
          }
          Audio452152.isAutoplayEnabled();
        }
        Audio452152.this.changePlaylistViewStateToLoaded();
        return;
      }
      if ((!"com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.norlavan.chinesemusicinstrumental.Audio452152.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusExtra = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          // valueOf throws IllegalArgumentException for a status text that is not a PlaylistStatus
          // name.
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Audio452152.this.changePlaylistViewStateToLoaded();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Audio452152.isAutoplayEnabled();
    }
  }
  
  /**
   * Applies AudioService broadcasts to the controls, but only while the service holds this
   * screen's playlist; broadcasts about another playlist are ignored.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio452152.this.isPlayingThisPlaylist()) {
        return;
      }
      if ("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.STATE");
        intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException if the state text is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // While preparing, the pause button is shown and the position reset, so the controls
        // already show the new track as active.
        case Preparing: 
          if (Audio452152.this.audioService != null) {
            Audio452152.this.setTrackTitleText(Audio452152.this.audioService.getTrackTitle());
          }
          Audio452152.this.updatePlayPauseButtons(true);
          Audio452152.this.stopTimeBlinking();
          if (Audio452152.this.seekBar != null) {
            Audio452152.this.seekBar.setProgress(0);
          }
          Audio452152.this.setCurrentTimeText("0:00");
          break;
        case Stopped: 
          Audio452152.this.resetProgress();
          Audio452152.this.updatePlayPauseButtons(false);
          Audio452152.this.stopTimeBlinking();
          // The title is blanked when playback stops, unless it already shows the no_track
          // placeholder.
          if ((Audio452152.this.statusText != null) && (!Audio452152.this.statusText.equals(Audio452152.this.getString(R.string.no_track)))) {
            Audio452152.this.setTrackTitleText("");
          }
          break;
        case Playing: 
          Audio452152.isPlayerUiRefreshEnabled();
          // Playing gets a full refresh, which sets the duration and starts progressUpdater.
          Audio452152.this.refreshPlayerUi();
          Audio452152.this.updatePlayPauseButtons(true);
          Audio452152.this.stopTimeBlinking();
          break;
        case Paused: 
          Audio452152.this.updatePlayPauseButtons(false);
          Audio452152.this.startTimeBlinking();
          break;
        default: 
          break;
        }
        // The rows are redrawn after every state change, so their indicators follow the new state.
        RecyclerView.Adapter adapter = Audio452152.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio452152.this.seekBar != null)
        {
          // A missing position extra counts as 0.
          int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
          Audio452152.this.seekBar.setProgress(position);
          Audio452152.this.setCurrentTimeText(Audio452152.formatTime(position));
          return;
        }
        Audio452152.isDebugMode();
        return;
      }
      if ("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        Audio452152.isNowPlayingTextEnabled();
        String text = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT");
        // Empty or missing text shows the no_track placeholder. Text arriving while the service is
        // stopped is blanked when the title isn't the placeholder, matching the Stopped handling.
        if ((text != null) && (text.length() != 0))
        {
          if ((Audio452152.this.audioService != null) && (Audio452152.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio452152.this.statusText != null) && (!Audio452152.this.statusText.equals(Audio452152.this.getString(R.string.no_track)))) {
            text = "";
          }
        }
        else
        {
          text = Audio452152.this.getString(R.string.no_track);
        }
        Audio452152.this.setTrackTitleText(text);
        return;
      }
      if ((!"com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED".equals(action)) && ("com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio452152.this.setTrackTitleText(errorMessage);
        }
      }
    }
  }
  
  // Reconciles the cache state of every playlist item with the files on disk and the player state.
  final class CacheRefreshTask
    extends AsyncTask
  {
    /**
     * Screen whose playlist and services are read; it must be assigned before the task is
     * executed.
     */
    Audio452152 activity;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null)
        {
          boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When the service holds another playlist, items are compared with AudioItem.empty().
          // The playingThis checks below keep any such match from being treated as the current
          // track.
          AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                // A pinned entry is unpinned when caching is disabled or its file is gone.
                if (cacheItem.pinned)
                {
                  if (!((cacheEnabled) && (this.activity.isCachedFilePresent(cacheItem.fileName))))
                  {
                    this.activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A downloaded entry that is not pinned becomes pinned if its file is present,
                  // or drops back to NONE if the file is gone or caching is off.
                  if ((cacheEnabled) && (this.activity.isCachedFilePresent(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // With automatic download on, queued cacheable non-live items are requested again.
                // A PLAYING or STREAMING mark on anything but the current track of this playlist
                // becomes STOPPED.
                if ((queueEnabled) && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.type.isLiveStream())) {
                    this.activity.audioCacheService.downloadIfNeeded(item.uri);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!playingThis) || (!isCurrent)))
                {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track gets STREAMING or PLAYING while the player runs and PAUSED while
              // paused. When the player is stopped, its entry is left as it is.
              if ((playingThis) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newStatus;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming())
                  {
                    service = this.activity.audioCacheService;
                    newStatus = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = this.activity.audioCacheService;
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  service = this.activity.audioCacheService;
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a player service, only the pin reconciliation runs: pinned entries lose their
          // pin when the file is gone or caching is off, and unpinned downloaded entries are
          // pinned or reset to NONE.
          int count = this.activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++)
          {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null)
            {
              String uri = item.uri;
              if (this.activity.audioCacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.pinned)
                {
                  if ((cacheEnabled) && (this.activity.isCachedFilePresent(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.audioCacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (this.activity.isCachedFilePresent(cacheItem.fileName))) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.audioCacheService;
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // The Boolean comes from boxing the changed flag. The list is redrawn only when the task was
      // not cancelled, something changed, and the list view exists.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
