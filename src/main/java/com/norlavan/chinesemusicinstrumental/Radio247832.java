/*
 * Runs a screen that lists a fixed set of audio tracks and controls their playback, caching,
 * sharing, track-info display and use as a ringtone, notification or alarm sound. The playlist is
 * either built straight from resource arrays or, when it needs expanding, loaded or expanded by a
 * playlist-manager service; that service hands the result back through a static slot and a local
 * broadcast that PlaylistManagerReceiver handles. Playback runs in a bound audio service: this
 * screen sends it intents, and it reports state, position and title through local broadcasts that
 * AudioServiceReceiver turns into UI updates. onStart binds the service and registers the
 * receivers, and onStop saves, unbinds and unregisters them. Track info uses managed dialogs: a
 * progress dialog starts a background task, and the task's callbacks post back through the handler
 * to open the info dialog.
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
 * Acts as its own listener for the control buttons, for taps on playlist rows and for building
 * each row's context menu.
 */
public class Radio247832 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * True while the track-info dialog should show its content. It is set when new info arrives
     * and cleared by the dialog's OK button or by cancel. It is saved across recreation, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
     * view, onPrepareDialog restores it, and it is reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means the progress dialog is up. It is saved as a
     * parcelable, and onCreate treats a restored value as "info was showing", so the playlist is
     * then loaded with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for the info dialog. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose status lookup gave no result. hasChangedHtml compares against
     * it so the same stream is not queried again. Marked volatile so that a write from another
     * thread is seen here.
     */
    volatile String lastBadHtml;

    // tasks
    private CacheSyncTask cacheSyncTask;

    // broadcast receivers
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // dialogs
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Ids for the managed-dialog calls showDialog and removeDialog: the info dialog and the
     * progress dialog shown while info is fetched.
     */
    private static final int TRACK_INFO_FETCH_DIALOG_ID = 3;

    // context menu groups
    private static final int MENU_RINGTONE_GROUP_ID = 1;
    /**
     * Context-menu group ids. The group selects the action in onContextItemSelected, and each
     * entry's item id carries the playlist position of the row.
     */
    private static final int MENU_NOTIFICATION_GROUP_ID = 2;
    private static final int MENU_ALARM_GROUP_ID = 3;
    private static final int MENU_SHARE_GROUP_ID = 4;
    private static final int MENU_SHOW_TRACK_INFO_GROUP_ID = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int MENU_ADD_TO_CACHE_GROUP_ID = 12;
    private static final int MENU_REMOVE_FROM_CACHE_GROUP_ID = 13;
    private static final int MENU_PLAY_NOW_GROUP_ID = 14;
    private static final int MENU_PLAY_CACHED_GROUP_ID = 15;
    private static final int MENU_PAUSE_GROUP_ID = 16;
    private static final int MENU_STOP_GROUP_ID = 17;
    private static final int MENU_SET_TRACK_PRIORITY_GROUP_ID = 18;
    private static final int MENU_DELETE_FROM_CACHE_GROUP_ID = 19;

    /**
     * Whether the playlist must be produced by the playlist-manager service rather than built
     * directly. It decides the load in onCreate, the reload in onRestart and the save in onStop,
     * and it is kept in saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. It is consumed once, by
     * refreshPlaylistView or by the service connection, to start track 0.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a retained instance for a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu. It stays null until the menu is built with
     * needRefresh set, so startRefreshProgress cannot show its spinner before then.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
     * it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh action is kept in the options menu. It is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Inflated body of the track-info dialog. onCreateDialog creates it, onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;

    // saved state
    private static final String TRACK_INFO_DIALOG_IS_VISIBLE = "ShowingTrackInfo";
    /**
     * Bundle keys for the state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATUS_TEXT = "StatusText";
    private static final String PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Each code serves as a permission request code and also as a value of pendingRequestCode.
     * Code 50 identifies the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;

    /**
     * Delay between progress refreshes while playing.
     */
    private static final long ONE_SECOND_IN_MSECS = 1000L;
    /**
     * Maximum age passed when loading the saved playlist file, so a file up to a day old is
     * reused.
     */
    private static final long ONE_DAY_IN_MSECS = 86400000L;

    /**
     * Ringtone-type request and playlist row held across a permission prompt. -1 in either means
     * nothing is pending; both are reset after every outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Builds the share text for an item. With a title, artist, album and year follow in
     * parentheses, comma separated, in that order and only for the values that are present.
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A remote
     * item also gets its uri after a space. With no title the uri alone is used. A null item
     * leaves the inner text empty. The result always passes through the listening_to string.
     */
    private String buildListeningText(AudioItem audioItem) {
    String listeningText = "";
    if (audioItem != null) {
        String track = audioItem.title;
        final boolean haveTrack = track != null && track.length() > 0;
        if (haveTrack) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            final boolean haveArtist = artist != null && artist.length() > 0;
            final boolean haveAlbum = album != null && album.length() > 0;
            final boolean haveYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one of the three extra values is non-empty.
            // If all three are missing, the title stands alone.
            if (haveArtist || haveAlbum || haveYear) {
                track += " (";
                if (haveArtist) {
                    track += artist;
                    if (haveAlbum) {
                        track += ", " + album;
                    }
                    if (haveYear) {
                        track += ", " + year;
                    }
                } else {
                    if (haveAlbum) {
                        track += album;
                        if (haveYear) {
                            track += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            track += year;
                        }
                    }
                }
                track += ")";
            }
            // Remote items append their address so the receiver of the shared text can open the
            // stream.
            if (audioItem.isRemote()) {
                if (track.length() > 0) {
                    track += " ";
                }
                track += audioItem.uri;
            }
            listeningText = track;
        } else {
            // Without a title the uri is used instead. If that is null or empty too, the inner
            // text stays "".
            track = audioItem.uri;
            final boolean haveUrl = track != null && track.length() > 0;
            if (haveUrl) {
                listeningText = audioItem.uri;
            }
        }
    }
    return getString(R.string.listening_to, listeningText);
}

    /**
     * Carries out a ringtone, notification or alarm request once storage write permission is held.
     * The code and index are stored first because the grant comes back later, in
     * onRequestPermissionsResult or in the rationale dialog. When permission is already held it
     * applies at once and clears the pending values. Example: REQUEST_CODE_ALARM with index 4 and
     * permission granted calls setAsSound(4, TYPE_ALARM).
     */
    private void setSoundWithPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform asks for an explanation when the user denied this permission before.
            // The rationale dialog then decides whether to ask again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code is used because this callback runs after the
                                // method has returned. The grant is then routed to
                                // onRequestPermissionsResult under the same code.
                                ActivityCompat.requestPermissions(Radio247832.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // showConfirmDialog attaches one listener to both buttons, so a
                            // negative or unknown button drops the pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Maps request codes to RingtoneManager types. Any other code does nothing but still
            // clears the pending values.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheServiceSession;
    /**
     * Set by audioServiceConnection when the bind completes and nulled in onDestroy. Many actions
     * do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * List shown by the adapter. It can be replaced by the service's own instance of the same
     * playlist, or by a loaded or expanded playlist.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset. onCreate fills it from AppInfo.getThemeId, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;
    /**
     * Last text placed in the track-title view. It is saved across recreation and compared against
     * the no_track string when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Bound cache service. Cache actions fall back to starting AudioCacheService with an intent
     * while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Gates for the context-menu entries: share starts enabled, the three sound-setting entries
     * start disabled.
     */
    private boolean shareAllowed = true;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private int toolbarSwatchColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so the value is shared by every instance of this screen in the process.
     */
    private static boolean isFirstLaunch = true;
    /**
     * Shared checker used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Prevents double binding. The pending flag is set when bindService is called, serviceBound
     * when the connection arrives, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown in the toolbar or removed.
     */
    private boolean shareActionVisible = true;

    /**
     * Visibility state toggled on each tick of blinkController.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted by the task callbacks
     * touch dialogs and views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's "AutoPlayTrack" extra, -1 when absent. It is consumed
     * once and takes priority over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    /**
     * True only when the service exists and its playlist isSameAs this screen's. Broadcast
     * handling and button state depend on this check so another screen's playback is ignored.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private Toast statusToast = null;

    /**
     * Reuses one Toast so rapid status messages replace each other instead of queueing. Null or
     * empty text shows nothing.
     */
    private void showToast(String status) {
        if (status != null && status.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(status);
                statusToast.show();
            }
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so only newer systems
     * need the runtime check.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A phone type of NONE marks a device that cannot ring. A missing TelephonyManager is still
     * counted as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Stores the request, then asks to open the system screen that grants this package
     * write-settings access. onActivityResult with REQUEST_CODE_PERMISSION_WRITE_SETTINGS checks
     * the result again and resumes through setSoundWithPermission. Declining or cancelling clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri must name this app's package so the settings screen
                        // shows the toggle for it.
                        intent.setData(Uri.parse("package:com.norlavan.chinesemusicinstrumental"));
                        startActivityForResult(intent, REQUEST_CODE_PERMISSION_WRITE_SETTINGS);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247832_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Names of the parent screens, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Produces "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist-manager service to write the playlist to its JSON file. The playlist goes
     * through the static slot because the intent carries only the file name, so the slot must be
     * set before the service is started. Completion arrives as a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.action.SAVE", null, Radio247832.this, Radio247832_PlaylistManager.class);
        saveIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247832_playlist.json");
        Radio247832_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. It seeds an
     * expander with the current shuffle mode, repeat off and this class name as the playlist id,
     * then passes the array ids and asks for a save afterwards. The refresh spinner starts here,
     * and PlaylistManagerReceiver stops it on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247832_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Radio247832/radio_playlist_3";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.playlistId = getClass().getName();
        Radio247832_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247832_track_files);
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247832_track_titles);
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247832_track_descriptions);
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247832_track_types);
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247832_playlist.json");
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Picks the shuffle mode in order: this playlist's, then the service's, then SEQUENTIAL. The
     * local starts as null, so the outer check always passes.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, then restores the
     * saved scroll position. If autoplay is pending and both playlist and service exist, it starts
     * playback, but only when the service is stopped or is paused on a different playlist, so it
     * never interrupts this playlist. Example: launched with AutoPlayTrack 5 while paused on this
     * same playlist, nothing plays and autoPlayTrack resets to -1.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247832);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // An explicit track from the intent wins over the generic start-at-track-0 request.
            if (autoPlayTrack >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                final boolean isPlayingPlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist currentPlaylist = audioService.getPlaylist();
                final boolean isPlayingPlaylist = playlist.isSameAs(currentPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // no action is needed
                return;
            }
            // Cleared after either branch, so autoplay fires at most once. Without a service
            // nothing is consumed here, and the connection callback makes the same decision later.
            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.norlavan.chinesemusicinstrumental.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shows info for a live stream. The task fields are cleared at once, and the rest is posted
     * through the handler so the dialog work runs on the UI thread. The progress dialog is
     * removed, and with real stats the title gets the current song on extra lines while a status
     * block lists online state, listeners, peak, maximum and bitrate. Artist, album and year are
     * blanked, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
                    String shoutcast = "";
                    // Compared by identity with the empty sentinel, which onResult substitutes for
                    // a failed lookup. Such a result shows only the item's title and description.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String crLf = System.getProperty("line.separator");

                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + crLf + crLf + stats.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A non-zero online value selects the online wording.
                        shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += crLf + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcast += crLf + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcast += crLf + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcast += crLf + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasChangedHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Builds an OK/Cancel prompt with one click listener on both buttons. The cancel listener
     * covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Starts the row at playlistPosition. The position becomes the playlist's current index, the
     * item is fetched through the adapter, and the playlist is installed on the service before the
     * play intent is sent with the index. Nothing is sent if the adapter has no item or the
     * service is null. trackTitleView is nulled so the next syncPlaybackUi reloads the title. If
     * the service is not bound yet, a bind is started and the connection performs the sync.
     */
    private void playTrack(final int playlistPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistPosition);
        }

        AudioItem playlistItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playlistItem = (AudioItem) adapter.getItem(playlistPosition);
        }

        if (playlistItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Same player-type value used everywhere this screen hands a playlist to the
                // service.
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", playlistPosition);
                startService(audioIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * True when url differs from the last stream whose status lookup failed. A null url gives
     * false, so no lookup is attempted. Example: lastBadHtml "s" and url "s" give false, and the
     * info is shown without a network request.
     */
    private boolean hasChangedHtml(final String url) {
        boolean hasChangedHtml = false;
        if (url != null) {
            hasChangedHtml = !url.equals(lastBadHtml);
        }
        return hasChangedHtml;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports.
     */
    private boolean isCachedFileOnDisk(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, then stores it under PLAYLIST_MODE. commit writes synchronously. A toast appears
     * only when status text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String status) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, stores it under REPEAT_MODE, and
     * shows the status text if any.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlaybackPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Asks the manager service to read the saved playlist file if it is no older than the given
     * age. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeInMilliSecs) {
        Intent loadIntent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.action.LOAD", null, Radio247832.this, Radio247832_PlaylistManager.class);
        loadIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247832_playlist.json");
        loadIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(loadIntent);
    }

    // Hands the loaded playlist to the audio service, keeping the current track selected
    private void setNewPlaylist(Playlist newPlaylist) {
        // The new list reaches the service only when the service has one. If the service holds no
        // playlist, the new one is installed directly.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // The service is on some other list. If that list does not share an identity with
                // the new one, this playlist belongs to a different screen and nothing is
                // installed.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's stored index when it still points at the playing item.
                    // Otherwise it searches the new list for that item, first by item and then by
                    // uri. Example: the playing item sits at index 2 before the reload and at 4
                    // after, so indexOf returns 4 and that becomes the current index.
                    int trackPosition = currentPlaylist.getCurrentIndex();
                    if (trackPosition == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackPosition), audioService.getCurrentItem())) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        if (activeItem != null) {
                            trackPosition = newPlaylist.indexOf(activeItem);
                            if (trackPosition == -1) {
                                trackPosition = newPlaylist.indexOfUri(activeItem.uri);
                            }
                        } else {
                            trackPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackPosition)) {
                        newPlaylist.setCurrentIndex(trackPosition);
                    }
                }
                // The new list takes over the service's playback state so rows show the right
                // status after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds a row's context menu. The header is the item title, with a track-info entry when the
     * item exists. The sound and share entries depend on the allow flags, and the ringtone entry
     * also needs telephony. The position goes in as each entry's item id. An invalid position adds
     * nothing.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem activeItem = playlist.getItem(position);
            if (activeItem != null) {
                menu.setHeaderTitle(activeItem.title);
                menu.add(MENU_SHOW_TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the control buttons. Play installs this playlist on the service and starts its
     * current index, or 0 without a playlist. Pause and stop go to the service. Prev and next go
     * through the service only while it plays this playlist; otherwise they just move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
                    startService(audioIntent);
                    final String analyticsEvent = getEventName();
                    final String analyticsLabel = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and announces the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // the repeat toggle always starts from OFF
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * Dispatches on the entry's group, using the item id as the playlist position. An id of -1 or
     * an unknown group goes to the superclass. Handled groups return true even when their
     * preconditions fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_RINGTONE_GROUP_ID:
                    if (ringtoneAllowed) {
                        // The write-settings check comes first; the storage permission is checked
                        // next inside setSoundWithPermission, and setAsSound runs only after both.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_GROUP_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, position);
                        }
                    }
                    break;
                case MENU_ALARM_GROUP_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, position);
                        }
                    }
                    break;
                case MENU_SHARE_GROUP_ID:
                    // The share text comes from buildListeningText, with a fallback that names the
                    // app. A missing item or playlist shows an error toast instead.
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_SHOW_TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Must be set before showDialog, because onPrepareDialog for the
                            // progress dialog reads it to choose and start the info task.
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_FETCH_DIALOG_ID);
                        }
                    }
                    break;
                case MENU_DOWNLOAD_AND_PLAY_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Queues a download that starts playback when done. Only cacheable,
                        // non-live items qualify. A play intent with index, player type, playlist
                        // id, manager prefix and title is wrapped in a PendingIntent for the cache
                        // service to fire when the download finishes. It also carries a pending
                        // load intent so the service can reload the playlist file.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Radio247832_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio247832_PlaylistManager.createLoadIntent(this, "Radio247832_playlist.json");
                            // A fresh request code for each PendingIntent keeps the load and play
                            // intents from being treated as the same pending intent.
                            playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With the cache service bound, the download is queued directly;
                                // otherwise a DOWNLOAD intent carries the uri, the autoplay flag
                                // and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", true);
                                    intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                final String analyticsEvent = getEventName();
                                final String analyticsLabel = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case MENU_ADD_TO_CACHE_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Starts a download for a cacheable, non-live item. It uses the bound
                        // service when available, otherwise a DOWNLOAD intent with autoplay off.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                final boolean autoplay = false;
                                Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", autoplay);
                                startService(intent);
                            } else {
                                cacheService.downloadIfNeeded(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case MENU_REMOVE_FROM_CACHE_GROUP_ID:
                    // Stopping a download needs the bound service. Without it, nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy, through the bound service or through a DELETE intent
                // when unbound.
                case MENU_DELETE_FROM_CACHE_GROUP_ID: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                case MENU_PLAY_NOW_GROUP_ID:
                case MENU_PLAY_CACHED_GROUP_ID: {
                    playTrack(position);
                    final String analyticsEvent = getEventName();
                    final String analyticsLabel = getActivityTitleForAnalytics();
                    break;
                }
                // Acts only when the row is the current track of the playlist the service is
                // playing, so pausing another row does nothing.
                case MENU_PAUSE_GROUP_ID: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_STOP_GROUP_ID: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Sets the item's cache priority to 0. For the current row of the playing playlist
                // it also turns autoplay off and seeks to the start. The list is redrawn only if
                // something changed.
                case MENU_SET_TRACK_PRIORITY_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPriority(playlist.getUri(position), 0);
                            }
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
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

    /**
     * Asks SetRingtoneService to install the item as the given sound type, passing the item, the
     * playlist folder and the type. The checks in order are mounted external storage, a playlist,
     * a valid row, not a live stream, and telephony when the type is ringtone. Each failure shows
     * its own toast.
     */
    private void setAsSound(final int playlistPosition, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(playlistPosition)) {
                    audioItem = playlist.getItem(playlistPosition);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * Shows the spinner as the refresh item's action view. If the menu is not built yet, it
     * records the request so onCreateOptionsMenu can show it later.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also drops any recorded request, so a rebuilt menu starts without a spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * A toolbar swatch of -1 means none was found, so the controls keep their background. The
     * vibrant swatch is still passed on, and applyThemeColor treats -1 as "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int vibrantSwatchColor) {
        if (toolbarSwatchColor != -1) {
            // adjust fill colors based on swatches
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColor(vibrantSwatchColor);
    }

    /**
     * Sets the colour for the playback controls. With -1, the primary colour comes from the
     * toolbar theme attribute; if that attribute does not resolve, primaryColor keeps its previous
     * value. The secondary colour is derived from the primary. Play, pause and stop are tinted,
     * and the title and time texts are coloured.
     */
    private void applyThemeColor(int themeColor) {
        int themeResId;

        if (themeColor == -1) {
            themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = themeColor;
        }

        secondaryColor = primaryColor;
        themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the title, elapsed time and buttons from the service, but only while it plays this
     * playlist. The title is refreshed only after trackTitleView was nulled, by playTrack or
     * onStop. A position of -1 shows "0:00". While playing, progressRunnable is scheduled one
     * second later to keep the time moving.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            final boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int msecCurrentPosition = audioService.getPosition();
                String timeText = "0:00";
                if (msecCurrentPosition != -1) {
                    timeText = TimeFormatter.format(msecCurrentPosition);
                }
                setTimeText(timeText);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, ONE_SECOND_IN_MSECS);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible. "Playing" counts only when the service is playing
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlaying = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The view is looked up on first use, and again after onStop.
     */
    private void setTimeText(final String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * On connect it takes the service, syncs the UI and starts blinking if this playlist is
     * paused. If the service has no playlist or an empty one, it receives this one. If it already
     * plays the same playlist, this screen adopts the service's instance so both share index and
     * state. Pending autoplay then runs if the service is stopped or paused on another playlist,
     * and both autoplay markers are cleared.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // get service
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's instance keeps the list's highlighted row in step
                    // with playback.
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get service
            cacheBound = true;
            ServiceBinder binder = (ServiceBinder) service;
            // Once bound, the service is pointed at the shared cache index file and this screen's
            // preload file.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadCache("Radio247832_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceSession = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI changes and ignores every broadcast while the service is
     * not playing this playlist. A state change updates buttons, blinking, seek bar and title,
     * then redraws the list so row states match. Position changes update the seek bar and time.
     * Now-playing text updates the title, and errors replace the title with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals(action)) {
                // get extra data included in the Intent
                final String state = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.STATE");
                intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is null or names no PlaybackState.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        // Playing, stopping and preparing stop the blink and make the time visible
                        // again, because the blink may have left it hidden.
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is blanked on stop unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String title = "";
                            setTrackTitle(title);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeCurrentView != null) {
                                blinkController.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        final int msecCurrentPosition = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(msecCurrentPosition);
                        final String timeText = TimeFormatter.format(msecCurrentPosition);
                        setTimeText(timeText);
                    } else {
                        final int msecCurrentPosition = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
                        final String timeText = TimeFormatter.format(msecCurrentPosition);
                        setTimeText(timeText);
                    }
                } else {
                    if ("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String title = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track. While stopped, any other text is blanked
                        // unless the title already reads no_track.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.no_track);
                        } else {
                            if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                        setTrackTitle(title);
                    } else {
                        if ("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals(action)) {
                                final String errorMessage = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for each playlist item in the background and returns
     * whether any record changed. onPostExecute then redraws the list. The activity field must be
     * set before execute, because it is dereferenced without a check. Cancellation is checked
     * before each item.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio247832 activity;

        @Override
        protected Boolean doInBackground(Object[] parms) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against an empty
                    // item instead of its current track.
                    AudioItem currentTrack = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            boolean active = audioItem.isSameAs(currentTrack);
                            if (activity.cacheService.hasItem(audioItemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUri);
                                // A pinned item loses its pin when caching is off or its file is
                                // gone from disk.
                                if (cacheItem.pinned) {
                                    if (!(allowCache && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(audioItemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded, unpinned item is pinned if its file is present
                                    // and caching is on; otherwise its state is reset to NONE.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (allowCache && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(audioItemUri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are resumed only when auto-download is on and the
                                // item is cacheable and not live.
                                if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadIfNeeded(audioItem.uri);
                                    }
                                } else {
                                    // Leftover PLAYING or STREAMING marks on any item other than
                                    // the current track are reset to STOPPED.
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isCurrent || !active) {
                                            activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrent && active) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pin reconciliation runs. Unchanged items
                    // skip with continue, so they do not mark the result as changed.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioItemUri = audioItem.uri;
                            if (activity.cacheService.hasItem(audioItemUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(audioItemUri);
                                if (cacheItem.pinned) {
                                    if (!(allowCache && activity.isCachedFileOnDisk(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(audioItemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCache && activity.isCachedFileOnDisk(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(audioItemUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled run skips the redraw, since onStop may already have torn the screen
            // down.
            if (!isCancelled()) {
                if (result.booleanValue()) {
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

    /**
     * Each tick flips the time text between visible and invisible. It is started while this
     * playlist is paused and stopped on play, stop or prepare.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the position each second and updates the seek bar, when present, and the time text. It
     * reposts itself only while playing, so the loop ends when playback stops. A position of -1
     * shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msecTotalDuration = audioService.getPosition();
                    if (msecTotalDuration != -1) {
                        seekBar.setProgress(msecTotalDuration);
                        int msecCurrentPosition = msecTotalDuration;
                        String timeText = TimeFormatter.format(msecCurrentPosition);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(msecTotalDuration);
                        String timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, ONE_SECOND_IN_MSECS);
                    }
                } else {
                    int msecCurrentPosition = audioService.getPosition();
                    if (msecCurrentPosition != -1) {
                        String timeText = TimeFormatter.format(msecCurrentPosition);
                        setTimeText(timeText);
                    } else {
                        String timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, ONE_SECOND_IN_MSECS);
                    }
                }
            }
        }
    };

    /**
     * Scrolls to the first row saved by saveListPosition in this activity's private preferences,
     * or to row 0 when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current index. Nothing is written before the layout manager
     * exists.
     */
    private void saveListPosition() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * pendingItem is written only while a fetch is running, so its presence on restore means the
     * progress dialog was up. The info dialog's scroll offset is read from the live view at save
     * time.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(TRACK_INFO_DIALOG_IS_VISIBLE, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring the fields happens in onCreate, which reads the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog
     * clears showingTrackInfo on OK or cancel. Cancelling the progress dialog cancels the running
     * task, clears pendingItem and discards the dialog, but only when a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                dialog = alertDialogBuilder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }
            case TRACK_INFO_FETCH_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each managed dialog is shown. For the info dialog it fills each section, hiding
     * heading, divider and text when the value is empty. For the progress dialog it starts the
     * fetch that fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = trackInfoTitle;
                            if (title == null || title.length() <= 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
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

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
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

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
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

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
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

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old content height.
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
                        } else {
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
                    }
                }
                break;
            case TRACK_INFO_FETCH_DIALOG_ID: {
                // A live stream goes to UrlInfoTask unless it is the last stream that failed; that
                // stream is shown at once with empty stats. An asset is read through AssetInfoTask
                // from an opened descriptor, and any other item goes to FileInfoTask by uri. With
                // no pending item an error runnable is posted.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String contentUri = audioItem.uri;
                        if (!hasChangedHtml(contentUri)) {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        } else {
                            pendingItem = audioItem;
                            UrlInfoTaskCallbacks callbacks = new UrlInfoTaskCallbacks(audioItem);
                            UrlInfoTask urlInfoTask = new UrlInfoTask(callbacks);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[] { contentUri });
                        }
                    } else {
                        pendingItem = audioItem;
                        AssetInfoTaskCallbacks callbacks = new AssetInfoTaskCallbacks(audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                            trackInfoTask = assetInfoTask;
                            try {
                                String assetName = audioItem.uri;

                                String assetPath = playlist != null ? playlist.folder : null;
                                // The playlist folder prefixes the asset name. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (assetPath != null && !"".equals(assetPath)) {
                                    assetName = assetPath + "/" + assetName;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
                                            Toast.makeText(Radio247832.this, getString(R.string.metadata_no_info_found_for_track, audioItem.title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            String contentUri = audioItem.uri;
                            FileInfoTask fileInfoTask = new FileInfoTask(callbacks);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[] { contentUri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio247832ErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Returning from the write-settings screen does not report the grant, so it is checked again.
     * On success the stored request resumes through setSoundWithPermission; otherwise the pending
     * values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Applies the stored row with the type matching the request code when the first result is a
     * grant. The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_CODE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Share is forced into the toolbar or removed. Refresh is kept only when needRefresh is set,
     * and then it becomes refreshMenuItem and any recorded spinner request is replayed. Without
     * it, refreshMenuItem is nulled so spinner calls only record requests.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem menuItem;
        if (shareActionVisible) {
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Unhandled items fall through to the superclass. The shuffle items change the mode without
     * marking the event handled, so they reach the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share: {
                {
                    String listeningText = "";
                    // Prefers the service's current track title, skipping no_track, and adds the
                    // uri for remote items. Without a service track it uses the playlist's current
                    // item, and the last fallback names the app.
                    if (audioService != null && audioService.hasTrack()) {
                        String title = audioService.getTrackTitle();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            listeningText = getString(R.string.listening_to, title);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (listeningText.length() > 0) {
                                    listeningText += " ";
                                }
                                listeningText += audioItem.uri;
                            }
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem audioItem = playlist.getCurrentItem();
                        listeningText = buildListeningText(audioItem);
                    }
                    if (listeningText.length() == 0) {
                        listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            }
            case R.id.stop: {
                {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                }
                break;
            }
            case R.id.refresh: {
                {
                    // The scroll position is saved first so refreshPlaylistView can restore it
                    // once the expanded list arrives.
                    saveListPosition();
                    expandPlaylist();
                    final String analyticsEvent = getEventName();
                    final String analyticsLabel = getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            }
            default:
                break;
        }

        return !handled ? super.onOptionsItemSelected(item) : true;
    }

    /**
     * Binds the audio service once, with a START intent, and registers the three receivers with
     * the local broadcast manager. Only broadcasts from this process reach them. The closing sync
     * does nothing until the service is set; the connection callback syncs again when it arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent audioIntent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio247832.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio247832.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio247832.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * For an expandable playlist, the ad is refreshed and the manager's last status decides the
     * next step: re-expand after an expansion, or reload a saved file up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio247832_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_IN_MSECS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the scroll position even if the process is killed later while in the
        // background.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reachability of the parent screen is delegated to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Invoked when the user taps a playlist row
    @Override
    public void onItemClick(int position) {
        // A negative position, such as a row no longer in the adapter, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String analyticsEvent = getEventName();
        final String analyticsLabel = getActivityTitleForAnalytics();
    }

    /**
     * Inflates the controls into the stub, wires the buttons, sets up the list, restores saved
     * fields and reads the autoplay extras from the launch intent. It then builds or loads the
     * playlist, routes volume keys to the music stream, loads the ad, records the display rotation
     * and applies the theme colour. recyclerView is used without a null check, so the layout must
     * contain it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean wasShowingTrackInfo = false;

        setToolbarTitle(R.string.Radio247832_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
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

        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG_IS_VISIBLE);
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);

            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();

        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay only on a fresh launch that was not opened from a notification. After a
        // rotation the saved bundle is present, so this is false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from file; the max age is 0
        // if the info dialog was open, otherwise one day. Any other playlist is built directly
        // from the resource arrays and shown. When the manager is busy no second load starts; a
        // fresh launch only recomputes the flags, and the spinner shows if an expansion is
        // running.
        if (!Radio247832_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247832_track_types, R.array.Radio247832_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : ONE_DAY_IN_MSECS);
            } else {
                // create playlist
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Radio247832/radio_playlist_3";
                playlistExpander = playlistExpander.withResources(this, R.array.Radio247832_track_files, R.array.Radio247832_track_titles, R.array.Radio247832_track_descriptions, R.array.Radio247832_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.playlistId = getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247832_track_types, R.array.Radio247832_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio247832_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds the service and unregisters the receivers. Cached views are
     * dropped so they are looked up again, and the spinner stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio247832_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // A null title view makes the next syncPlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces this one with repeat
     * off and the current shuffle mode, is handed to the service through setNewPlaylist, and is
     * redrawn. A missing file starts an expansion. An ERROR broadcast whose status is
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isManagerAction = "com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if (isManagerAction) {
                boolean updatePlaylist = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Decided before the playlist is replaced, by comparing the service's list
                    // with the old one. Without a service this stays false, so the direct install
                    // below is skipped.
                    updatePlaylist = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the current shuffle mode carries over
                // to the new list.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio247832_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setNewPlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back to its file; an expanded one was already
                    // saved by the manager.
                    savePlaylistFile();
                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
                return;
            }
            if ("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean actNow = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    actNow = currentPlaylist == null || currentPlaylist.isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio247832_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setNewPlaylist(playlist);
                    refreshPlaylistView();
                    if (actNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norlavan.chinesemusicinstrumental.Radio247832.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status extra names no PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives file or asset tag info. Each title, artist, album and year falls back to the item's
     * own value when the task returns null. The stream status section is cleared, and the dialog
     * swap is posted to the UI thread.
     */
    private class AssetInfoTaskCallbacks implements TrackInfoListener {
        private final AudioItem audioItem;

        private AssetInfoTaskCallbacks(final AudioItem newAudioItem) {
            this.audioItem = newAudioItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
                        trackInfoTitle = trackInfo != null ? trackInfo.title : audioItem.title;
                        trackInfoArtist = trackInfo != null ? trackInfo.artist : audioItem.artist;
                        trackInfoAlbum = trackInfo != null ? trackInfo.album : audioItem.album;
                        trackInfoYear = trackInfo != null ? trackInfo.year : audioItem.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }

        /**
         * The fetch was cancelled, so only the progress dialog is taken down.
         */
        @Override
        public void onCancelled() {
            trackInfoTask = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Receives a stream's status lookup. A null result records the stream as failing and is turned
     * into the empty sentinel, so showTrackInfo shows only title and description.
     */
    private class UrlInfoTaskCallbacks implements UrlInfoTask.Callback {
        private final AudioItem audioItem;

        private UrlInfoTaskCallbacks(final AudioItem newAudioItem) {
            this.audioItem = newAudioItem;
        }

        @Override
        public void onResult(ListenerStats stats) {
            if (stats == null) {
                // remember the stream whose status page could not be read
                lastBadHtml = audioItem.uri;
                stats = ListenerStats.empty();
            }
            showTrackInfo(audioItem, stats);
        }

        @Override
        public void onCancelled() {
            trackInfoTask = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_INFO_FETCH_DIALOG_ID);
                    }
                });
            }
        }
    }

    /**
     * Stores the text in statusText, so it is saved with the instance and used in the no_track
     * comparisons, then writes it to the lazily found title view.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
}
