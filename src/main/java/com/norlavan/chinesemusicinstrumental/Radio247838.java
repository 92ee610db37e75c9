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
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio247838 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * The cache service connection passes CACHE_FILENAME to selectFile and then passes
     * CACHE_PLAYLIST_ID to preloadCache, in that order.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String PLAYLIST_FOLDER = "Radio247838";
    /**
     * Key given to every Playlist.PlaylistExpander built here, both in onCreate and in
     * expandPlaylist. The folder prefix makes it distinct per radio screen.
     */
    private static final String PLAYLIST_KEY = PLAYLIST_FOLDER + "/radio_playlist_9";
    /**
     * These four resource arrays always travel together. onCreate passes them to withResources for
     * a direct build, expandPlaylist sends them to the manager as intent extras, and
     * Playlist.isExpandable reads the types and files arrays to decide which path to take.
     */
    private static final int PLAYLIST_TRACKS_FILES_RESID = R.array.Radio247838_track_files;
    private static final int PLAYLIST_TRACK_TITLES_RESID = R.array.Radio247838_track_titles;
    private static final int PLAYLIST_TRACK_DESCRIPTIONS_RESID = R.array.Radio247838_track_descriptions;
    private static final int PLAYLIST_TRACK_TYPES_RESID = R.array.Radio247838_track_types;
    /**
     * File that the playlist manager reads on LOAD and writes on SAVE, and the file that the
     * pending load intent in download-and-play refers to.
     */
    private static final String PLAYLIST_FILENAME = "Radio247838_playlist.json";
    private static final String CACHE_PLAYLIST_ID = "Radio247838_cache.dat";


    /**
     * getAppPreferences stores the shuffle and repeat mode names under this file name. List
     * position, player state and current track are written separately through getPreferences,
     * which is scoped to this activity.
     */
    private static final String PREFS_NAME = "com.norlavan.chinesemusicinstrumental.AudioActivity";
    private static final String PREFS_LIST_POSITION = "listIndex";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Compared with a stream uri by hasNewBadHtml. In the code here it is only set from saved
     * instance state in onCreate, and it is written back out in onSaveInstanceState.
     */
    volatile String lastBadHtml;
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    /**
     * -1 means not set yet; onCreate fills it from AppInfo.getThemeId. The value is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * The trackInfo fields hold the text sections of the track info dialog. applyTrackInfo and the
     * file-tag callback fill them, onPrepareDialog reads them, and onSaveInstanceState persists
     * them so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it
     * from the live view, onPrepareDialog reapplies it, and every newly fetched info resets it to
     * 0.
     */
    int trackInfoScrollY;
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";
    /**
     * True from the moment the info dialog is shown until its OK button or cancel. After
     * recreation it also makes onCreate ask for the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. The context menu sets it, the fetch dialog's preparation
     * reads it, and completion, failure, cancel or onDestroy clears it. It is saved as a
     * parcelable so a fetch can restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so the
     * stopped-state checks and saved state still see it.
     */
    private String statusText;
    private int toolbarSwatchColor;
    /**
     * Non-null only while the options menu keeps its refresh item. startRefreshAnimation and
     * stopRefreshAnimation both go through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed. onCreateOptionsMenu
     * starts the animation when this is true, and it survives recreation through saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 in both fields means nothing is pending. Otherwise they hold a menu group (1 to 3) and a
     * track position across the permission dialog, the system permission prompt and the
     * write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Running info task, if any. The fetch dialog's cancel listener and onDestroy cancel it, and
     * every completion path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set in onCreate only for a fresh start that was not flagged automatic. When a service is
     * available it plays track 0 once, and it is cleared after the first attempt whether or not
     * playback starts.
     */
    private boolean autoPlayOnStart;
    /**
     * Track position from the launch intent, or -1. It takes precedence over autoPlayOnStart and
     * is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private View trackInfoView;
    /**
     * Launch-intent extras. The first names the track to auto-play, and a true value in the second
     * suppresses auto-play of track 0.
     */
    private static final String EXTRA_START_AT_TRACK = "AutoPlayTrack";
    private static final String EXTRA_AUTOMATIC = "fromNotification";
    /**
     * Request code for the write-settings screen. It is kept apart from the permission request
     * codes, which are the menu group values 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Cancelled and dropped in onStop.
     */
    private Radio247838.CacheSyncTask cacheTask;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop's unbind. playTrack
     * and onStart read it to avoid binding twice.
     */
    private boolean serviceBound = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder, and its serviceRef yields the service object.
            // The UI is refreshed right away, so the controls match a service that was already
            // playing before this activity bound to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeDisplaySupported();
            updatePlaybackUi();
            // If this playlist is loaded in the service but paused, the elapsed time starts
            // blinking as the paused indicator.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist and
                // player type.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(isCachingSupported());
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(isCachingSupported());
                    isCachingSupported();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                isCachingSupported();
                // Auto-play may interrupt only a stopped service or one paused on another
                // playlist. Example: paused on this same playlist gives false, so the user's
                // paused track is kept.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(servicePlaylist));
                // A requested track wins over auto-play of track 0. Both requests are cleared
                // after this one attempt, whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * These flags gate the ringtone, notification, alarm and share entries, both when the context
     * menu is built and when a choice is handled. Ringtone, notification and alarm start false and
     * share starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager localBroadcastManager;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheLoader cacheLoader;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // When the cache service connects, this picks the cache file and then preloads this
            // playlist's cache records.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectFile(CACHE_FILENAME);
            cacheService.preloadCache(CACHE_PLAYLIST_ID);
            isCachingSupported();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cached loader is dropped with the connection, so a later connection starts
            // without it.
            cacheLoader = null;
            isCachingSupported();
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time view between visible and invisible. startBlinking and
     * stopBlinking drive it, and stopBlinking leaves the view visible.
     */
    private BlinkController blinkHandler = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });
    /**
     * One Toast is reused so that a new message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Sound-type values sent to SetRingtoneService and getRingtoneTypeName. The alarm type is 4
     * while its menu group is 3, so setTrackAsSound and onRequestPermissionsResult map each group
     * to its type.
     */
    private static final int ITEM_RINGTONE = 1;
    private static final int ITEM_NOTIFICATION_SOUND = 2;
    private static final int ITEM_ALARM_SOUND = 4;
    // Context menu group ids; the first three also serve as permission request codes.
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_START = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;
    /**
     * Ids of the managed dialogs. DIALOG_TRACK_FETCH is the progress dialog and DIALOG_TRACK_INFO
     * shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_FETCH = 3;
    /**
     * Assigned to audioService.playerType and sent as EXTRA_PLAYER_TYPE each time this activity
     * hands over its playlist or starts the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;
    private static final String NULL_STRING = "";

    /**
     * Created on the thread that builds the activity. Callbacks from background info tasks post to
     * it, so dialog and toast calls run there.
     */
    private final Handler handler = new Handler();
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Set when bindService is called and cleared in onStop. It keeps onStart and playTrack from
     * binding a second time while the first bind is still pending.
     */
    private boolean bindRequested = false;

    /**
     * Intent extra keys that the playlist manager, audio service and cache service read. Each
     * string must match the receiving side exactly.
     */
    private static final String EXTRA_SAVE_FILENAME = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_FILES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TITLES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_DESCRIPTIONS_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TRACK_INDEX = "com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.norlavan.chinesemusicinstrumental.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_FROM_URI = "com.norlavan.chinesemusicinstrumental.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_STATE = "com.norlavan.chinesemusicinstrumental.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE";
    private static final String ACTION_CACHE_DOWNLOAD = "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE";
    /**
     * Broadcast actions the audio service sends through LocalBroadcastManager;
     * AudioServiceReceiver handles them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.norlavan.chinesemusicinstrumental.broadcast.ERROR";
    /**
     * Results from SetRingtoneService, delivered to SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET = "com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR";
    /**
     * Playlist manager results. The action strings carry this screen's prefix, so another radio
     * screen's manager does not reach this receiver.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.norlavan.chinesemusicinstrumental.Radio247838.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.norlavan.chinesemusicinstrumental.Radio247838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.norlavan.chinesemusicinstrumental.Radio247838.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.norlavan.chinesemusicinstrumental.Radio247838.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.norlavan.chinesemusicinstrumental.Radio247838.PlaylistManager.broadcast.ERROR";

    /**
     * Fixed capability answers: seeking false, time display true, now-playing text true, caching
     * false. The caching answer is what onServiceConnected passes to setAutoPlay.
     */
    private static boolean isSeekingSupported() {
        return false;
    }

    private static boolean isTimeDisplaySupported() {
        return true;
    }

    private static boolean isNowPlayingTextSupported() {
        return true;
    }

    private static boolean isCachingSupported() {
        return false;
    }

    /**
     * Builds the share text for one item. Example: title Song, artist A, no album, year 1999 gives
     * "Song (A, 1999)", a remote item then gets a space and its uri added, and an item with no
     * title falls back to its uri. The text is then placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String ret = NULL_STRING;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    // Only the parts that are present are joined with commas, and the parentheses
                    // are added only when at least one of artist, album or year is present.
                    String suffix = " (";
                    if (haveArtist) {
                        suffix += artist;
                        if (haveAlbum) suffix += ", " + album;
                        if (haveYear) suffix += ", " + year;
                    } else if (haveAlbum) {
                        suffix += album;
                        if (haveYear) suffix += ", " + year;
                    } else if (haveYear) suffix += year;
                    title += suffix + ')';
                }
                // Remote items also carry their uri, so the shared text can point at the stream
                // itself.
                if (item.isRemote()) {
                    ret = ((title.length() > 0) ? (title + ' ') : title) + item.uri;
                } else {
                    ret = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) ret = item.uri;
            }
        }
        return getString(R.string.listening_to, ret);
    }

    /**
     * Entry point for making a track a ringtone, notification or alarm sound once write-settings
     * access exists. Without WRITE_EXTERNAL_STORAGE it asks for the permission, with an
     * explanation dialog first if the platform advises one. The menu group is used as the request
     * code, and onRequestPermissionsResult finishes the job.
     */
    private void setTrackAsSound(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // pendingRequestCode holds the group passed in when the
                                        // dialog opened, so the result callback can tell which
                                        // sound type was requested.
                                        ActivityCompat.requestPermissions(Radio247838.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing drops the pending request, so a
                                        // later permission result cannot act on a stale track.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps each menu group to its sound type. Group 3 (alarm) becomes ITEM_ALARM_SOUND,
            // which is 4.
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    setAsRingtone(trackIndex, ITEM_RINGTONE);
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, ITEM_NOTIFICATION_SOUND);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setAsRingtone(trackIndex, ITEM_ALARM_SOUND);
                    break;
                default:
                    break;

            }
            // The request was served at once, so the pending fields go back to -1.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to LOAD PLAYLIST_FILENAME, passing maxAge in milliseconds.
     * The answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the not-loaded case
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247838.PlaylistManager.action.LOAD",
                null, this, Radio247838_PlaylistManager.class);
        intent.putExtra(EXTRA_SAVE_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
        startService(intent);
    }

    /**
     * May be called from a background task callback. The task fields are cleared at once, and the
     * dialog work is posted to the main handler.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog opens, so the two
                    // never show together.
                    removeDialog(DIALOG_TRACK_FETCH);
                    applyTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, which may be a
     * different object, then commits the mode name synchronously. A toast appears only for a
     * non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Repeat mode goes to the service through setRepeatMode rather than through its playlist
     * field, and is then stored like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) showToast(msg);
    }

    /**
     * Fills the dialog text from the item and the listener stats. Missing stats, or the object
     * that ListenerStats.empty() returns (compared by reference), give a title-only view with no
     * listener section. Example: with a song title X, the title becomes item.title, two line
     * breaks, then X.
     */
    private void applyTrackInfo(AudioItem item, ListenerStats stats) {
        if (stats == null || stats == ListenerStats.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = NULL_STRING;
        } else {
            // Uses the platform line separator, so each statistic sits on its own line.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (stats.getSongTitle().length() > 0) ?
                    (item.title + newline + newline + stats.getSongTitle()) : item.title;
            // An online value of 0 means the station is reported offline. Any other value shows it
            // as online.
            int strResId = stats.online != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline;
            String radioName = getString(strResId);
            // Adds lines for current and unique listeners, peak listeners, maximum listeners and
            // bitrate, in that order.
            radioName += newline + getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners);
            radioName += newline + getString(R.string.metadata_peak_listeners, stats.peakListeners);
            radioName += newline + getString(R.string.metadata_max_listeners, stats.maxListeners);
            radioName += newline + getString(R.string.metadata_bitrate, stats.bitrate);
            trackInfoShoutcast = radioName;
        }

        // Artist, album and year are cleared here, so those sections are hidden in the info dialog
        // unless a file's tags fill them afterwards.
        trackInfoArtist = NULL_STRING;
        trackInfoAlbum = NULL_STRING;
        trackInfoYear = NULL_STRING;
        // The description comes from the item itself and does not depend on the stats.
        trackInfoDescription = item.description;
    }

    /**
     * Listens for audio service state change events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateStr = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must hold the exact name of a PlaybackState constant.
                // Enum.valueOf throws on a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing shows the service's title and the pause button, stops blinking and
                    // resets the progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and shows play. The title is blanked unless it
                    // currently reads no_track; example: a status of Song becomes empty, while
                    // no_track stays.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle(NULL_STRING);
                            }
                        }
                        break;
                    // Playing refreshes the whole playback UI, which also schedules
                    // progressUpdater when a track is prepared.
                    case Playing:
                        isSeekingSupported();
                        isTimeDisplaySupported();
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time as the paused indicator.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list rows, so they reflect the new state of the
                // current item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // The same position value drives both the seek bar and the time text. Without a
                // seek bar, only the text is updated.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    isTimeDisplaySupported();
                    int seekPos = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                isNowPlayingTextSupported();
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the status shows something other than no_track; example: stopped
                // with status Song gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    AudioService service = audioService;
                    boolean isStopped = service != null &&
                            service.getState() == AudioService.PlaybackState.Stopped;
                    String currentText = isStopped ? statusText : null;
                    if (currentText != null && !currentText.equals(getString(R.string.no_track))) {
                        text = NULL_STRING;
                    }
                }
                setTrackTitle(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {

            } else if (BROADCAST_ERROR.equals(action)) {
                // An error message replaces the title; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Listens for playlist manager events
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // Decided before the playlist field is replaced, since afterwards the comparison
                // would be against the new object. A service with no playlist counts as current.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode(); // Default repeat mode
                Playlist.ShuffleMode shuffleMode = getPlaylistMode(); // Default shuffle mode
                // The manager publishes its result through this static, which the manager and this
                // activity share.
                Playlist builtPlaylist = Radio247838_PlaylistManager.getCurrentPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isSeekingSupported();
                    isTimeDisplaySupported();
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingSupported();
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No saved playlist is usable, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Same steps as the loaded case, but without a save here, because expandPlaylist
                // asked the manager to save after expanding. The refresh spinner stops either way.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode(); // Default repeat mode
                Playlist.ShuffleMode shuffleMode = getPlaylistMode(); // Default shuffle mode
                Playlist builtPlaylist = Radio247838_PlaylistManager.getCurrentPlaylist();
                if (builtPlaylist != null) {
                    playlist = builtPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    isCachingSupported();
                }
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {

            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistMgrStatus = PlaylistStatus.valueOf(status);
                    switch (playlistMgrStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingSupported();
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the button id. A back press
     * or outside touch goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when a refresh is requested and this playlist is in the service; every
     * other case shows play. Buttons are looked up lazily, because the fields are empty until
     * found.
     */
    private void updateControls(boolean refreshButton) {
        if (refreshButton && isPlaylistPlaying()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Forces the time view visible, so stopping never leaves it hidden in mid-blink. Nothing
     * happens until the view has been found.
     */
    private void stopBlinking() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Finds the seek bar if needed, sets it to 0 and shows 0:00 as the time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty url and a file that exists at the path the
     * cache service gives for that url.
     */
    private boolean isFileCached(String url) {
        return cacheService != null && url != null &&
                url.length() > 0 && new File(cacheService.getCachedFilePath(url)).exists();
    }

    /**
     * True for a non-null value that differs from lastBadHtml; with lastBadHtml null, any non-null
     * uri counts. onPrepareDialog fetches live stream stats only when this is true.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Explains the request and opens the system screen that lets this package modify settings.
     * onActivityResult receives REQUEST_WRITE_SETTINGS and uses the stored pending pair to
     * continue with setTrackAsSound.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norlavan.chinesemusicinstrumental"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a playlist to the service while keeping the service's place in it. An identical
     * playlist needs no realignment. The same playlist with other content gets its current index
     * from the service, provided that index still points at the playing item; otherwise the
     * playing item is found in current by identity and then by uri. A different playlist returns
     * without handing over.
     */
    private void syncPlaylistWithService(Playlist current) {
        if (audioService != null && current != null) {
            Playlist service = audioService.getPlaylist();
            if (service != null) {
                Playlist.prepare();
                if (service.isEqualTo(playlist)) {
                    // Already in sync with the service
                } else if (service.isSameAs(current)) {
                    int currIndex = service.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one
                    // actually playing.
                    if (currIndex == -1 ||
                            !AudioItem.areSame(service.getItem(currIndex), audioService.getCurrentItem())) {
                        currIndex = -1;
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currIndex = current.indexOf(audioItem);
                            if (currIndex == -1) {
                                currIndex = current.indexOfUri(audioItem.uri);
                            }
                        }
                    }
                    // An item not found leaves -1, which fails isValidIndex, so the local index
                    // stays unchanged.
                    if (current.isValidIndex(currIndex)) {
                        current.setCurrentIndex(currIndex);
                    }
                } else {
                    return;
                }
                // Copies the service's playback state into the playlist being handed over.
                current.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, which hands the playlist over
            // unchanged.
            audioService.setPlaylist(current);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means the theme's primary toolbar color is used; if the theme attribute is
     * missing, the previous color is kept. Play, pause and stop are tinted and the title and time
     * text are recolored with the result.
     */
    private void applyThemeColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.toolbarColor = toolbarColor;
            }
        } else {
            this.toolbarColor = toolbarColor;
        }
        toolbarAccentColor = this.toolbarColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme),
                    this.toolbarColor);

        }
        // toolbarAccentColor is currently unused.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService only after each check passes: external storage mounted, a
     * playlist, a valid position and not a live stream. A toast names the first check that fails.
     * The service reports back through ACTION_RINGTONE_SET or ACTION_RINGTONE_ERROR.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) item = playlist.getItem(position);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony may still set notification and alarm sounds.
                        // Only the ringtone type is refused there.
                        if (isPhone() || type != ITEM_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Listens for "Set as alarm/etc." events
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {

            } else if (ACTION_RINGTONE_ERROR.equals(action)) {

            }
        }
    }

    /**
     * Finds the time view on first use; the text is dropped silently if the layout has no such
     * view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks the position as current, hands the playlist to the service with auto-play off and
     * sends a PLAY intent carrying the index. The list adapter must already exist, since the item
     * is read through it. If the service is not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (listAdapter != null) ?
                ((AudioItem) (listAdapter.getItem(position))) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_RADIO;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(intent);
                // Clearing the title view makes updatePlaybackUi look it up again and set it from
                // the service's track title.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // Binding with the play intent lets onServiceConnected refresh the UI once the
                    // connection exists.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The text is stored even when no title view exists, so statusText stays accurate for saved
     * state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only ITEM_RINGTONE, ITEM_NOTIFICATION_SOUND and ITEM_ALARM_SOUND; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeId;
        switch (type) {
            case ITEM_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case ITEM_NOTIFICATION_SOUND:
                typeId = R.string.notification_sound;
                break;
            case ITEM_ALARM_SOUND:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw (new IllegalArgumentException("Invalid type: " + type));
        }
        return getString(typeId);
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a fresh playlist built from this screen's key, modes and id as the manager's
     * current playlist. It then asks the manager to EXPAND it from the four resource arrays and to
     * save it to PLAYLIST_FILENAME afterwards. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247838.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio247838_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = PLAYLIST_KEY;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        // The activity class name identifies this playlist, and download-and-play sends it to the
        // service.
        builder.playlistId = getClass().getName();
        Radio247838_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(EXTRA_TRACK_FILES_RES_ID, PLAYLIST_TRACKS_FILES_RESID);
        intent.putExtra(EXTRA_TRACK_TITLES_RES_ID, PLAYLIST_TRACK_TITLES_RESID);
        intent.putExtra(EXTRA_TRACK_DESCRIPTIONS_RES_ID, PLAYLIST_TRACK_DESCRIPTIONS_RESID);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, PLAYLIST_TRACK_TYPES_RESID);
        intent.putExtra(EXTRA_SAVE_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then restores the saved
     * scroll position. While the service is bound, it also carries out a pending auto-play with
     * the same stopped or paused-elsewhere rule as onServiceConnected. With no service bound, the
     * pending requests wait for the connection.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio247838));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared after a single attempt, so a later refresh cannot start the track again.
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing was pending, so there is nothing to clear.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Private preference file named by PREFS_NAME, which holds the shuffle and repeat mode names.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from the current playlist if there is one, else from the service,
     * else it is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode defaultMode = null;
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultMode = audioService.getShuffleMode();
            } else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultMode;
    }

    /**
     * Returns OFF in every case, no matter what mode is stored or in use.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode defaultMode = Playlist.RepeatMode.OFF;
        return defaultMode;
    }


    /**
     * Reads the list position from the activity-scoped preferences, defaulting to 0, and scrolls
     * the list there.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as with an empty list or no fully visible
     * row, becomes 0. The playlist's player state and current index are saved alongside it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_POSITION, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this same playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M no special access is needed, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager also counts as a phone. Only an explicit PHONE_TYPE_NONE rules
     * out ringtones.
     */
    private boolean isPhone() {
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the MEDIA_MOUNTED state counts as usable; a read-only mount does not.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247838_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker, using the material style name.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Background pass that matches cache records to the files on disk and to what the service is
     * playing, reading the activity's fields directly. The activity field must be set before
     * execute. It returns whether any record changed, and onPostExecute uses that to redraw the
     * list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio247838 activity;
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            {
                if (activity.playlist != null && activity.cacheService != null) {
                    boolean cacheEnabled = CacheSettings.isCacheEnabled();
                    boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                    if (activity.audioService != null) {
                        // For a playlist not in the service, the current item is
                        // AudioItem.empty(), so no row is treated as the playing one.
                        boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                        AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem()
                                : AudioItem.empty();
                        int count = activity.playlist.size();
                        for (int index = 0; index < count; index++) {
                            // Cancellation is checked once per item, so cancel(true) in onStop
                            // ends the loop early.
                            if (isCancelled()) break;
                            AudioItem item = activity.playlist.getItem(index);
                            if (item != null) {
                                String url = item.uri;
                                boolean isCurrentItem = item.isSameAs(currentItem);
                                if (activity.cacheService.hasItem(url)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                    // A pinned record is unpinned when caching is off or its file
                                    // is gone.
                                    if (cacheItem.pinned) {
                                        if (!cacheEnabled || !activity.isFileCached(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(url, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                    // This reads the state captured before the setItemStatus calls
                                    // above. A record that was just reset can still be judged by
                                    // its old state within this same pass.
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // A queued record starts downloading only with auto-download
                                    // on and only for cacheable, non-live items.
                                    if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isCacheable() && !item.type.isLiveStream()) {
                                            activity.cacheService.downloadIfNeeded(item.uri);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                            cacheState == CacheItem.CacheState.STREAMING) {
                                        // A record still marked playing or streaming that is not
                                        // the current item of the service's playlist is set to
                                        // STOPPED.
                                        if (!isCurrentPlaylist || !isCurrentItem) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current item's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and no change when
                                // stopped.
                                if (isCurrentPlaylist && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        } // end for (each playlist item)
                    } else {
                        // Don't have current track information
                        int count = activity.playlist.size();
                        for (int index = 0; index < count; index++) {
                            if (isCancelled()) break;
                            AudioItem item = activity.playlist.getItem(index);
                            if (item != null) {
                                String url = item.uri;
                                if (activity.cacheService.hasItem(url)) {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                    if (cacheItem.pinned) {
                                        if (!cacheEnabled || !activity.isFileCached(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(url, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.isFileCached(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(url, true);
                                        } else {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        } // end for (each playlist item)
                    }
                } else if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean changed = (Boolean) ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * On return from the write-settings screen, a granted request re-enters setTrackAsSound, which
     * next checks storage permission. A refused request is cleared. Every result is still passed
     * on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands over the playlist and starts the service at the
     * playlist's current index (0 without a playlist); pause and stop only send their actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
                if (id == R.id.play) {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        Intent intent = new Intent(audioService.getPlayAction(), null, Radio247838.this,
                                audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                } else if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio247838.this,
                                audioService.getClass());
                        startService(intent);
                    }
                } else if (id == R.id.stop) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio247838.this,
                                audioService.getClass());
                        startService(intent);
                    }
                } else if (id == R.id.prev) {
                    // While the service holds this playlist, prev and next go to the service.
                    // Otherwise they only move the local current index and redraw the list,
                    // without starting playback.
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, Radio247838.this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) listAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio247838.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Radio247838.this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                        if (listAdapter != null) listAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Radio247838.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                    // Switches between SEQUENTIAL and SHUFFLE based on the current mode and shows
                    // a toast with the new state.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again,
                    // starting from getRepeatMode.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id is the track position and the group id is the action, as set in
        // onCreateItemContextMenu. An id of -1 goes straight to super.
        int position = item.getItemId();
        boolean doNotDefer = (position != -1);
        if (doNotDefer) {
            int type = item.getGroupId();
            switch (type) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneAllowed) {
                        // Write-settings access is needed first. Without it the system screen
                        // opens, and storage permission is checked only after returning.
                        if (canWriteSettings()) {
                            setTrackAsSound(MENU_GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(MENU_GROUP_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setTrackAsSound(MENU_GROUP_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(MENU_GROUP_ALARM_SOUND, position);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        // The share text for the chosen row comes from buildNowPlayingText, with a
                        // fallback to the app name if it is empty.
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    String defaultText = getString(R.string.listening_to,
                                            AppInfo.getAppName(this,
                                                    accentColor));
                                    nowPlaying = defaultText;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Only records the item and shows the progress dialog. onPrepareDialog
                            // starts the fetch.
                            this.pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_FETCH);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        // Download and play applies only to cacheable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntent.getService reuses a pending
                            // intent whose code and intent match, and extras are not part of that
                            // match, so a shared code would carry stale extras.
                            int pendingCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, position);
                            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
                            if (playlist != null) {
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            }
                            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX,
                                    Radio247838_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra(EXTRA_TITLE, title);
                            }
                            // The service also gets a pending intent that reloads this playlist
                            // from its file, together with the playlist id and the manager's
                            // action prefix.
                            Intent loadIntent = Radio247838_PlaylistManager.createLoadIntent(Radio247838.this,
                                    PLAYLIST_FILENAME);
                            intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                                    PendingIntent.getService(Radio247838.this,
                                            RequestCodes.next(), loadIntent, 0));
                            PendingIntent pintent = PendingIntent.getService(this,
                                    pendingCode, intent, 0);
                            if (pintent != null) {
                                // A bound cache service queues the download directly. Otherwise
                                // the cache service is started with a DOWNLOAD intent that carries
                                // the uri, autoplay true and the play intent.
                                if (this.cacheService != null) {
                                    this.cacheService.enqueueDownload(audioItem.uri, false, true, pintent);
                                } else {
                                    Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pintent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Download without playback: directly when the cache service is bound,
                            // otherwise through a DOWNLOAD intent with autoplay false.
                            if (this.cacheService != null) {
                                this.cacheService.downloadIfNeeded(audioItem.uri);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_START:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service holds.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = PLAYER_TYPE_RADIO;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getPauseAction(), null,
                                    Radio247838.this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = PLAYER_TYPE_RADIO;
                            this.audioService.setAutoPlay(false);
                            Intent intent = new Intent(this.audioService.getStopAction(), null,
                                    Radio247838.this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_RESET:
                    if (this.audioService != null && this.playlist != null) {
                        boolean playlistChanged = false;
                        // For the current track the service seeks to 0, and its cache priority is
                        // reset to 0. For any other row, only the cache priority is reset, which
                        // needs the cache service.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = PLAYER_TYPE_RADIO;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemPriority(this.playlist.getUri(position), 0);
                            }
                            playlistChanged = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemPriority(this.playlist.getUri(position), 0);
                            playlistChanged = true;
                        }
                        if (playlistChanged) {
                            RecyclerView.Adapter listAdapter = this.recyclerView.getAdapter();
                            if (listAdapter != null) listAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                // Deletes the cached copy directly when the cache service is
                                // bound, otherwise through a DELETE intent that carries the uri.
                                this.cacheService.deleteCached(audioItem.uri);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DELETE, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated and wired before the list and saved state are
        // restored. The launch intent then decides auto-play, and the playlist is requested only
        // after that, because the connection or the manager's reply may consume the auto-play
        // fields.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio247838_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        // Set up the GUI
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getThemeId(this);
        }
        boolean needWarning = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            // Recreation while the info dialog is shown or a fetch is pending sets this flag,
            // which forces a fresh playlist load with maximum age 0.
            needWarning = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) needWarning = true;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        Intent startIntent = getIntent();
        boolean autoPlay = false;
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra(EXTRA_START_AT_TRACK, -1);
            autoPlay = startIntent.getBooleanExtra(EXTRA_AUTOMATIC, false);
        }
        // Auto-play of track 0 happens only on a fresh creation not flagged automatic. Example: a
        // normal launch gives true, while recreation or an automatic launch gives false.
        autoPlayOnStart = savedInstanceState == null && !autoPlay;
        // If the manager is already loading or expanding, no second request is made; its broadcast
        // will deliver the playlist.
        boolean loadFromFile = Radio247838_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadFromFile) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    PLAYLIST_TRACK_TYPES_RESID,
                    PLAYLIST_TRACKS_FILES_RESID);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. A maximum age of 0 is used while
                // the info dialog state is being restored.
                long maxAge = (showingTrackInfo || needWarning) ? 0 : (1000 * 60 * 60 * 24);
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        PLAYLIST_TRACKS_FILES_RESID,
                        PLAYLIST_TRACK_TITLES_RESID,
                        PLAYLIST_TRACK_DESCRIPTIONS_RESID,
                        PLAYLIST_TRACK_TYPES_RESID);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        PLAYLIST_TRACK_TYPES_RESID,
                        PLAYLIST_TRACKS_FILES_RESID);
                // Only a fresh start recomputes these flags; after recreation the saved values
                // stay.
                this.needRefreshAction = playlistExpandable;
            }
            if (Radio247838_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 means the toolbar color comes from the theme until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its text and scroll views. Both OK and cancel clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_TRACK_FETCH:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(this.getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // instance, so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_FETCH);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon when sharing is shown, and
        // removed otherwise.
        if (showShareAction) {
            MenuItem toggleItem = menu.findItem(R.id.share);
            if (toggleItem != null) {
                toggleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (toggleItem != null) {
                    toggleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    toggleItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for screens that need it. A spinner requested before the menu existed
        // starts now that refreshMenuItem is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Any fetch is cancelled and the service reference dropped before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to the same
                // rows.
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Example: the service has track Song with a remote uri, giving the listening_to
                // text for Song, a space and the uri. Without a service track, the playlist's
                // current item is used through buildNowPlayingText.
                if (audioService != null &&
                        audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += ' ';
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    String defaultText = getString(R.string.listening_to,
                            AppInfo.getAppName(this,
                                    accentColor));
                    nowPlaying = defaultText;
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                result = true;
                break;
            // The shuffle items leave result false, so super also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // The repeat items apply only when a playlist exists; otherwise they fall through
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, Radio247838.this,
                            audioService.getClass());
                    startService(intent2);
                }
                result = true;
                break;
            default:
                break;
        }
        if (result) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved every time the screen leaves the
        // foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each optional section shows its heading, divider and text only when its value is
        // non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Posted so the scroll is applied after the dialog lays out; scrolling
                        // before layout would have no content height to use.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_FETCH) {
            // The fetch method depends on the item. A live stream gets listener stats from
            // UrlInfoTask, an asset gets AssetInfoTask on its file descriptor, and anything else
            // gets FileInfoTask on its uri. Callbacks post to the main handler.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Stats are fetched only for a uri that differs from lastBadHtml; otherwise
                    // the dialog opens with title and description alone.
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        UrlInfoTask.Callback mcb = new UrlInfoTask.Callback() {
                            @Override
                            public void onResult(final ListenerStats stats) {
                                // Only non-null stats open the info dialog.
                                if (stats != null) {
                                    showTrackInfo(item, stats);
                                }
                            }

                            @Override
                            public void onError(String url, int code) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_FETCH);
                                            showToast(getString(R.string.error_getting_track_information));
                                        }
                                    });
                                }
                            }
                        };
                        UrlInfoTask infoTask = new UrlInfoTask(mcb);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener mcb = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The file's tags fill the rows applyTrackInfo leaves empty.
                                        removeDialog(DIALOG_TRACK_FETCH);
                                        // applyTrackInfo runs first and blanks artist, album and
                                        // year, so the tag values must be set after it.
                                        applyTrackInfo(item, ListenerStats.empty());
                                        if (info != null) {
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFail(String errorMessage) {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_FETCH);
                                        // The task's own message is shown if it has one, otherwise
                                        // the generic error.
                                        if (errorMessage != null && errorMessage.length() > 0) {
                                            showToast(errorMessage);
                                        } else {
                                            showToast(getString(R.string.error_getting_track_information));
                                        }
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(mcb);
                        trackInfoTask = infoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder. Example: folder
                            // music and uri a.mp3 give music/a.mp3.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + '/' + fileName;
                            }
                            // openFd throws IOException when the asset cannot be opened; that case
                            // is handled below like a task failure.
                            infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_TRACK_FETCH);
                                        showToast(getString(R.string.error_getting_track_information));
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask infoTask = new FileInfoTask(mcb);
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, the progress dialog is removed and an error toast is
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_FETCH);
                            showToast(getString(R.string.error_getting_track_information));
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the menu group that setTrackAsSound passed, and only the first grant
        // result is checked. The pending fields are cleared afterwards in every case, including
        // the path through super.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, ITEM_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, ITEM_NOTIFICATION_SOUND);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, ITEM_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react to a restart. An EXPANDED status expands again, SAVED
        // reloads anything up to a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio247838_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a fetch is running, so onCreate can use its
        // presence as a signal.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            // The scroll offset is read from the live dialog view at save time, because it is not
            // tracked while the user scrolls.
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action and BIND_AUTO_CREATE, which creates the service if needed;
        // playerConnection finishes the setup.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.START", null,
                    Radio247838.this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start with LocalBroadcastManager, so only
        // in-process broadcasts reach it. onStop unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ACTION_RINGTONE_SET);
            intentFilter.addAction(ACTION_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_SAVED_ACTION);
            intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            intentFilter.addAction(PLAYLIST_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Runs even before the service connects; without a service nothing changes until
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only when the manager is not already saving or expanding, so two writes of the
        // playlist file do not overlap.
        if (playlistExpandable) {
            if (!Radio247838_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also resets bindRequested, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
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
        // Views are dropped so they are looked up again. A null title view also lets
        // updatePlaybackUi set the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int vibrant) {
        // A swatch of -1 leaves the control bar background as it was. The vibrant color then
        // recolors the controls, and -1 there falls back to the theme color.
        if (swatch != -1) {
            toolbarSwatchColor = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(vibrant);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With the refresh item known, its action view becomes a progress spinner. Otherwise a flag
     * defers the spinner until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and also cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when this playlist is in the service. A position of -1 shows 0:00. While playing,
     * it schedules progressUpdater after 1000 ms, and the title is taken from the service only
     * when the title view has not been resolved yet.
     */
    private void updatePlaybackUi() {
        AudioService service = audioService;
        if (service != null && isPlaylistPlaying()) {
            boolean prepared = service.hasTrack();
            if (prepared) {
                if (trackTitleView == null) setTrackTitle(service.getTrackTitle());
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (service.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(service.isPlaying() ? true : false);
        }
    }

    /**
     * Updates the time, and the seek bar once it has been found, then reschedules itself every
     * 1000 ms while the service is playing. The chain ends by itself once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPos = audioService.getPosition();
                        if (currentPos != -1) {
                            seekBar.setProgress(currentPos);
                            setCurrentTimeText(TimeFormatter.format(currentPos));
                        } else {
                            seekBar.setProgress(currentPos);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        isTimeDisplaySupported();
                        int currentPos = audioService.getPosition();
                        if (currentPos != -1) {
                            setCurrentTimeText(TimeFormatter.format(currentPos));
                        } else {
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }

                }

        }
    };

    private void savePlaylist() {
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247838.PlaylistManager.action.SAVE",
                null, this, Radio247838_PlaylistManager.class);
        intent.putExtra(EXTRA_SAVE_FILENAME, PLAYLIST_FILENAME);
        // The manager saves whatever playlist is published in its static, so the playlist is set
        // there before SAVE is sent.
        Radio247838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the position and the group id carries the action, which
        // onContextItemSelected decodes. An invalid position adds no entries, and the ringtone
        // entry appears only on a phone.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    if (isPhone()) {
                        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
}
