/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls that drive a bound
 * audio playback service and an audio cache service. The playlist is either built directly from
 * resource arrays in onCreate or loaded and expanded by a separate playlist manager service, whose
 * results come back as local broadcasts; each arrival replaces currentPlaylist, is reconciled with
 * the service's playlist and redraws the list. Playback commands go out as intents to the audio
 * service, while state, position and now-playing text return through AudioServiceReceiver, which
 * updates the title, time text, buttons and the paused blink. Context-menu actions set a track as
 * ringtone, notification or alarm after write-settings and storage permissions, share it, show
 * track info through two dialogs and background info tasks, or manage its cached copy. The service
 * binding and all receivers are set up in onStart and released in onStop, so broadcast-driven
 * updates only happen between those two calls.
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
 * The activity is its own click listener for the player buttons and receives row clicks and row
 * context-menu requests from PlaylistAdapter, which reports the row position.
 */
public class Radio247840 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /* Standard context menu grouping IDs */
    private static final int CTX_MENU_TRACK_INFO = 6;
    /**
     * Group IDs tell onContextItemSelected which action was picked, while each menu item's own ID
     * carries the track position; every group value here and in the cache block below is distinct,
     * which the switch relies on.
     */
    private static final int CTX_MENU_RINGTONE = 1;
    private static final int CTX_MENU_NOTIFICATION = 2;
    private static final int CTX_MENU_ALARM = 3;
    private static final int CTX_MENU_SHARE = 4;

    /* Offline cache context menu grouping IDs */
    private static final int CTX_MENU_SYNC_AND_PLAY = 11;
    /**
     * The cache group IDs share the same switch in onContextItemSelected as the standard groups,
     * so they must not collide with 1 to 6.
     */
    private static final int CTX_MENU_SYNC = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_PLAY = 14;
    private static final int CTX_MENU_PLAY_CACHED = 15;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP_PLAYBACK = 17;
    private static final int CTX_MENU_RESTART = 18;
    private static final int CTX_MENU_DELETE_FROM_CACHE = 19;

    /* Request codes for permission requests */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * These request codes go to requestPermissions and return in onRequestPermissionsResult; they
     * also serve as pendingRequestType values that checkStoragePermissionAndSet maps to a
     * RingtoneManager sound type.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * An activity-result code, not a permission code: it identifies the return from the system
     * write-settings screen in onActivityResult.
     */
    private static final int SYSTEM_PERMISSION_REQUEST_WRITE = 50;

    /* Player type passed to the audio service */
    private static final int RADIO_PLAYER_TYPE = 3;

    /* Dialog IDs */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * Dialog IDs for showDialog and removeDialog; onCreateDialog builds each dialog once and
     * onPrepareDialog fills or restarts it every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getThemeId, and the share actions
     * pass it when looking up the app name.
     */
    int defaultThemeId = -1;

    /**
     * Together these hold one set-as-sound request across the asynchronous permission dialogs and
     * the write-settings screen; -1 in either means nothing is pending, and every outcome path
     * resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so the initial STREAM value only holds
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /* Misc. */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Both colors are recomputed by applyThemeColor; primaryColor tints the play, pause and stop
     * icons and colors the title and time text.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the view was not found; it is saved
     * in instance state and compared with the no_track string to decide whether a stopped player
     * should blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * One Toast is reused by showToast, so rapid shuffle or repeat toggles replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /* Menu items */
    private MenuItem refreshMenuItem;
    /**
     * refreshPending records that the refresh animation was requested before refreshMenuItem
     * existed; refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item at all.
     */
    private boolean refreshPending;
    private boolean refreshNeeded;

    /* Music playback controls */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Found lazily by setTimeText; it is also the view the blink toggles and the fallback view on
     * which progressUpdater reposts itself when there is no seek bar.
     */
    private TextView timeCurrentView;

    /* Audio views */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Receivers */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* Service binding stuff */
    private boolean serviceBound = false;
    /**
     * serviceBinding blocks a second bindService while one is in flight; serviceBound becomes true
     * only in onServiceConnected, and onStop clears both after unbinding.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Set only through cacheServiceConnection; every use checks audioCacheService for null and
     * otherwise falls back to sending intents to the cache service.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * cacheLoader is cleared when the cache service disconnects; syncTask is cancelled and dropped
     * in onStop.
     */
    private CacheLoader cacheLoader;
    private CacheSyncTask syncTask;

    /* Playlist data stores */
    private Playlist currentPlaylist;

    /**
     * Saved in instance state; when true the playlist is loaded, expanded and saved through the
     * playlist manager instead of being built once from resources.
     */
    private boolean playlistExpandable;

    /* Context menu options */
    private boolean showRingtoneOption = false;
    /**
     * Context-menu switches: ringtone, notification and alarm entries are off and share is on;
     * onContextItemSelected rechecks the same flags, so a hidden entry cannot act. showShareAction
     * controls the toolbar share button instead.
     */
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * If index >= 0, the audio item at this index will play automatically
     * after the playlist has been loaded
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected or refreshList first meets a bound service and a playlist consumes it.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the instance is being retained for a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the info dialog should be visible; saved across recreation and cleared by the
     * dialog's OK button or cancellation.
     */
    boolean showingTrackInfo;
    /**
     * The running background info fetch; cancelled when its progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so a write on one thread is seen on others; isNewBadUrl compares against it, and a
     * stream whose URL equals it skips the fetch and shows empty listener stats.
     */
    volatile String lastBadUrl;

    /**
     * These fields are the info dialog's contents: they are filled before
     * showDialog(TRACK_INFO_DIALOG), read by onPrepareDialog, and saved and restored with the
     * instance so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; a non-null value in saved state tells onCreate that
     * retrieval was still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated by onCreateDialog and kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Created when the activity is constructed, so it posts to that thread's looper; task
     * callbacks use it to get back onto the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Holds the display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Receives the audio service and reconciles the two playlists, then runs at most one pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's serviceRef, and the result may be null, which
            // the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are updated first so the UI reflects the service's state before any
            // playlist is swapped.
            updatePlayerControls();

            // A service paused on this playlist resumes the time-text blink immediately.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // If the service holds a non-empty playlist that isSameAs ours, ours is replaced by
            // the service's object so index and state follow the service; a non-matching playlist
            // is left alone so another playlist keeps playing. An empty or missing service
            // playlist is replaced by ours.
            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();

                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.isSameAs(playlist)) {
                        currentPlaylist = playlist;
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // Example: the service is paused on a different playlist, so canAutoPlay is true;
                // paused on this same playlist it is false, so reopening the screen never restarts
                // the track. After the else branch above hands over our playlist, only a stopped
                // service qualifies.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the launch intent takes priority, and both flags are
                // cleared whether or not it played, so auto-play is tried at most once.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                    return;
                }

                // Falls back to the first track on a fresh launch under the same canAutoPlay rule.
                if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service first selects its shared data file and then preloads this
     * activity's own cache file; the selection has to precede the preload.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio247840_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Both the bound flag and the loader are dropped, while audioCacheService itself keeps
            // its last value.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /* Flashes the time text while the player is paused */
    private boolean blinkOn = false;
    /**
     * Each tick flips timeCurrentView's visibility: starting with blinkOn false, the first tick
     * hides the text and the second shows it. Nothing happens while the view has not been looked
     * up yet.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE
                        : View.INVISIBLE);

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Handles regular updates of the seekbar progress and
     * current time text.<br>
     * This runnable is posted to the main thread's message queue every
     * second while the current audio item is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // An unbound service ends the update chain here, since no repost is made.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // getPosition reports -1 when no player is active; the seek bar is then set to -1
                // while the text shows 0:00.
                int progress = audioService.getPosition();

                /* If there is no active MediaPlayer */
                if (progress == -1) {
                    seekBar.setProgress(progress);
                    setTimeText("0:00");
                } else {
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }

                /* Repost the message if playback is ongoing */
                if (audioService.isPlaying()) {
                    // The runnable reposts itself every second only while playing, so pausing or
                    // stopping ends the chain on its own without an explicit removal.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar only the time text is updated, and the repost goes through
                // the time view instead.
                int progress = audioService.getPosition();

                /* If there is no active MediaPlayer */
                if (progress == -1) {
                    setTimeText("0:00");
                } else {
                    setTimeText(TimeFormatter.format(progress));
                }

                /* Repost the message if playback is ongoing */
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Hides or shows the player play/pause buttons, depending on the state
     * of the service and whether or not the current playlist is loaded in
     * the service.
     *
     * @param playing true if the media is playing, false if it is paused or stopped
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service is playing this playlist; in every other case,
        // including the service playing some other playlist, the play button shows.
        boolean playlistLoaded = playing && isCurrentPlaylistPlaying();

        // Views are looked up once and cached; a missing view is skipped, so the method is safe to
        // call before the controls are inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playlistLoaded) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playlistLoaded) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to our playlist and, separately, to the service's playlist, which may be a
     * different object, then stores it under PLAYLIST_MODE so getShuffleMode reads it back first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        Playlist p = null;

        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            /* Store shuffle mode in preferences */
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // getShuffleMode call.
                editor.commit();
            }
        }

        // Menu-driven changes pass a null message and therefore stay silent; the indicator buttons
        // pass a text and show it.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through its setRepeatMode call rather than a field, then our
     * playlist, then REPEAT_MODE in preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null) {
            /* Store repeat mode in preferences */
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the adapter on the first call or hands it the current playlist afterwards, restores
     * the saved scroll, and then runs a pending auto-play once the service and playlist are both
     * present.
     */
    private void refreshList() {
        if (recyclerView == null) { /* Require an attached RecyclerView */
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    currentPlaylist, R.layout.audio_list_row_radio247840);

            /* Create and attach a new adapter */
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        // Scroll is restored after the adapter has its data so the stored row index can be
        // reached.
        restoreListScroll();

        if (currentPlaylist != null && audioService != null) {
            boolean playlistChanged;

            if (autoPlayTrackIndex >= 0) {
                // playlistChanged holds whether our playlist isSameAs the service's; since &&
                // binds tighter than ||, playback starts when the service is stopped, or when it
                // is paused on a different playlist.
                playlistChanged = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused()
                        && !playlistChanged) {
                    playTrack(autoPlayTrackIndex);
                }

                // Cleared whether or not playback started, so the same index is never auto-played
                // twice.
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                playlistChanged = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || audioService.isPaused()
                        && !playlistChanged) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the flags are untouched; with no service or no playlist
                // they stay set for onServiceConnected to use.
                return;
            }

            /* Once only */
            autoPlayFirst = false;
        }
    }

    /**
     * A named preferences file, separate from getPreferences, which holds only the list scroll and
     * player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.norlavan.chinesemusicinstrumental.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves in this order: the stored preference, the current playlist's mode, the service's
     * mode, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;

        if (stored != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(stored);
        }

        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Always OFF; the playlist broadcasts use it so a freshly loaded or expanded playlist starts
     * with repeat off whatever is stored.
     */
    private Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Resolves the stored preference first, then the playlist's mode, then OFF; for example
     * nothing stored and no playlist gives OFF, so the first repeat tap selects ONE_TRACK.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;

        if (stored != null) {
            return Playlist.RepeatMode.valueOf(stored);
        }

        return currentPlaylist != null && currentPlaylist.repeatMode != null
                ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast is retexted and shown again.
     */
    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Reads listIndex from the activity-private preferences, defaulting to 0, the top of the list.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            /* Restore scroll position */
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; NO_POSITION, returned when no row is completely visible,
     * is stored as 0. With a playlist it also stores the player state name and the current track
     * index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            /* Save the index of the first row that is completely visible */
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (currentPlaylist != null) {
                        editor.putString("playerState",
                                currentPlaylist.playerState.name());
                        editor.putInt("currentTrack",
                                currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, telling them apart by its which argument, while c
     * handles dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(c).create().show();
    }

    /**
     * Displays the track info dialog using the contents of the given item.
     *
     * @param item item to show information for
     * @param listenerStats listener statistics, if the item has a streaming url
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        // Cleared at once, before the post, so a state save in between no longer reports a
        // retrieval in progress.
        infoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) { /* Use a Handler to post the runnable to the UI thread */
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds it afresh and onPrepareDialog starts a new fetch.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    // Null stats and the ListenerStats.empty() instance, compared by reference,
                    // both give the plain item title and no statistics.
                    if (listenerStats == null || listenerStats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        // Example: station "Radio One" with song "Tune" gives "Radio One", a blank
                        // line, then "Tune"; an empty song title leaves just the station title.
                        if (listenerStats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + listenerStats.getSongTitle();
                        } else { /* No stream description */
                            trackInfoTitle = item.title;
                        }

                        // Any nonzero online value selects the online status text.
                        String status = getString(listenerStats.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String cur = getString(R.string.metadata_current_listeners,
                                listenerStats.currentListeners, listenerStats.uniqueListeners);
                        String peak = getString(R.string.metadata_peak_listeners,
                                listenerStats.peakListeners);
                        String max = getString(R.string.metadata_max_listeners,
                                listenerStats.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                listenerStats.bitrate);

                        // The five statistic lines are joined with the platform line separator
                        // into the single statistics row.
                        trackInfoShoutcast = status + newline + cur + newline + peak + newline
                                + max + newline + bitrate;
                    }

                    // Stream items carry no artist, album or year here; empty values make
                    // onPrepareDialog hide those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog triggers onPrepareDialog, which reads the fields set above, so
                    // they must be assigned first.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastBadUrl; a null URL never counts as new, so
     * it is never fetched.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Requires a bound cache service and a non-empty path; the path is turned into the cached
     * copy's location by the service before testing the file system.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Formats the text that appears in "listening to..." messages used when
     * sharing an item of the playlist.
     *
     * @param item audio item to format text for
     * @return the localized "listening to..." text, e.g. containing
     * "Title (Album, Artist, Year)", followed by the stream address for streams
     */
    private String buildListeningText(AudioItem item) {
        String trackFormatted = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only present parts are added, comma separated: title "Song" with artist "A" and
                // year "1999" but no album gives "Song (A, 1999)"; album alone gives "Song
                // (Album)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";

                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                // Remote items get their URI appended after a space, so the shared text carries
                // the stream address.
                if (item.isRemote()) { /* Web radio stream */
                    trackFormatted = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    trackFormatted = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                trackFormatted = item.uri;
            }
        }

        return getString(R.string.listening_to, trackFormatted);
    }

    /**
     * Records the request first so the asynchronous permission callback can recover the track.
     * Without the storage permission it asks, after a rationale dialog when the platform requests
     * one, and returns; the result continues in onRequestPermissionsResult. With the permission it
     * acts at once.
     */
    private void checkStoragePermissionAndSet(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio247840.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;
                                    default:
                                        // Default covers the Cancel button too, because
                                        // showConfirmDialog passes this listener for both buttons.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // A request type other than the three sound codes does nothing but still clears the
        // pending state.
        switch (requestType) {
            case PERMISSION_REQUEST_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to grant write-settings in the system screen; the answer comes back in
     * onActivityResult under SYSTEM_PERMISSION_REQUEST_WRITE, where the storage check continues
     * with the stored request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI opens the settings screen directly on this app's
                                // entry.
                                intent.setData(Uri.parse("package:com.norlavan.chinesemusicinstrumental"));
                                startActivityForResult(intent, SYSTEM_PERMISSION_REQUEST_WRITE);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the audio service, keeping the track that the
     * service is currently on.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // If the service's playlist already isEqualTo ours, only its state is copied
                // below; a service playlist that is not even isSameAs the new one is left alone
                // and the new playlist is not handed over.
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }

                    // The service's own index is kept if it still points at the service's current
                    // item; otherwise the current item is searched for in the new playlist, first
                    // as an item and then by URI. Example: the service plays X at index 3 and the
                    // new list has X at 5, so 5 is used.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = playlist.indexOf(current);

                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // Copying the service's state lets the list rows and saveListState reflect what is
                // actually playing.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * -1 means take the primary color of the toolbar theme; if that theme attribute is absent,
     * primaryColor keeps its previous value. The secondary color is derived from the theme and the
     * primary color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null) {
            // SRC_IN replaces the icon's color while keeping its alpha, so each icon takes the
            // primary color exactly.
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones; each failure shows a long toast. Success hands the item, the
     * playlist folder and the sound type to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item;

                if (currentPlaylist.isValidIndex(trackIndex)) {
                    item = currentPlaylist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without a phone radio.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is looked up once and cached; a layout without it ignores the text.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * The index is set on our playlist before setPlaylist, so the service starts from that track.
     * Nothing is sent unless the adapter has an item at the index and the service is bound;
     * otherwise only the index moves.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = RADIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            // Starting the service with an explicit play intent keeps it running independently of
            // this activity's binding.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlayerControls fetch the new track's
            // title, since it only sets the title when this field is null.
            trackTitleView = null;

            // If not yet bound, the play intent is also used to bind; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerControls();
        }
    }

    /**
     * statusText is updated even if the view is missing, so the title can be restored later.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        return getString(resId);
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist skeleton with key, modes and id through the manager's static slot, then
     * asks the manager to expand it from the resource arrays and save the result to the JSON file.
     * PLAYLIST_EXPANDED then arrives in PlaylistManagerReceiver, which stops the animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio247840_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same key and playlist id as the direct build in onCreate.
        builder.key = "Radio247840/radio_playlist_11";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        Radio247840_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio247840_track_files);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio247840_track_titles);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio247840_track_descriptions);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio247840_track_types);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME",
                "Radio247840_playlist.json");
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
     * PlaylistManagerReceiver expand the playlist instead.
     */
    private void requestLoadPlaylist(long maxAge) {
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.action.LOAD",
                null, this, Radio247840_PlaylistManager.class);

        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME",
                "Radio247840_playlist.json");
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The current playlist is handed over through the manager's static slot before the save intent
     * is sent, so the manager saves this exact object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.action.SAVE",
                null, this, Radio247840_PlaylistManager.class);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME",
                "Radio247840_playlist.json");
        Radio247840_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Forces the text visible so stopping never leaves it hidden; without a looked-up time view
     * the blink keeps running.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Zeroes the seek bar, looked up lazily, and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist that isSameAs ours, whatever the playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null
                && currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings is a runtime grant from API 23; older versions always report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with a progress view; before the options menu exists the request
     * is only recorded and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            /* Start once the menu item exists */
            refreshPending = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a cancelled refresh is not started when
     * the menu appears.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        refreshPending = false;
    }

    /**
     * Acts only when the service holds our playlist: sets the title if not cached, shows the
     * current time, schedules progressUpdater when playing, and sets the play and pause buttons.
     */
    private void updatePlayerControls() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int position = audioService.getPosition();
                // A position of -1, meaning no active player, shows 0:00.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Negative positions are ignored; a valid row starts playback through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's ID is the row position so onContextItemSelected can recover the track; the
     * track-info entry appears only when the item exists, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTX_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(CTX_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(CTX_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(CTX_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareOption) {
                menu.add(CTX_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247840_activity_title);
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
     * Gets the parent class names array.
     *
     * @return a String array containing the class names for the parent classes
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent classes come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only the write-settings return is handled here; super is still called for every request
        // code.
        if (requestCode == SYSTEM_PERMISSION_REQUEST_WRITE) {
            if (canWriteSettings()) {
                // Both pending values must be set, so a request cancelled meanwhile is not
                // resumed.
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    checkStoragePermissionAndSet(pendingRequestType,
                            pendingTrackIndex);
                }
            } else {
                /* Cancel pending ringtone request */
                pendingRequestType = -1;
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
     * Play hands the service our playlist and plays its current index, or 0 without a playlist;
     * pause and stop only send their actions when the service is bound. Prev and next move the
     * service when it holds our playlist, otherwise they only move our playlist's index locally
     * and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = RADIO_PLAYER_TYPE;

                Intent i = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                i.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                i.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
                startService(i);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent i = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent i = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(i);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            String msg;

            // Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a stored
            // ONE_TRACK becomes ALL_TRACKS and shows the all-songs message.
            switch (getRepeatMode()) {
                /* Show toast, then set repeat mode */
                case ALL_TRACKS:
                    String msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                case OFF:
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the track position set in onCreateItemContextMenu; -1 means there is no
        // track, so the item goes to super.
        int id = item.getItemId();

        if (id == -1) { /* No selected menu item */
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        boolean changed = false;

        switch (group) {
            case CTX_MENU_RINGTONE:
                if (showRingtoneOption) {
                    // With write-settings already granted the flow goes straight to the storage
                    // check; otherwise it first passes through the system settings screen.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE,
                                /* Use the track index */
                                id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE,
                                /* Use the track index */
                                id);
                    }
                }

                break;
            case CTX_MENU_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION,
                                /* Use the track index */
                                id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION,
                                /* Use the track index */
                                id);
                    }
                }

                break;
            case CTX_MENU_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_ALARM,
                                /* Use the track index */
                                id);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM,
                                /* Use the track index */
                                id);
                    }
                }

                break;
            // Storing the item and showing the progress dialog starts the fetch, because
            // onPrepareDialog for that dialog reads trackInfoItem.
            case CTX_MENU_TRACK_INFO:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;

                        /* Shows a progress dialog while the track info is retrieved */
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }

                break;
            case CTX_MENU_SHARE:
                if (showShareOption) {
                    Intent shareIntent = null;

                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(id);

                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);

                            // An empty text falls back to the listening_to text around the app
                            // name.
                            if (text.length() == 0) {
                                String title = AppInfo.getAppName(this, defaultThemeId);
                                text = getString(R.string.listening_to, title);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            // Builds a play intent for AudioService with the track index, player type, playlist
            // id, manager prefix, title and a pending intent that reloads the JSON playlist, wraps
            // it in a PendingIntent, and hands it to the cache download so playback starts once
            // the file is downloaded.
            case CTX_MENU_SYNC_AND_PLAY:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // Fresh request codes from RequestCodes.next keep each PendingIntent
                        // distinct, so a later request does not match or replace an earlier one.
                        int playDownloadedId = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String audioItemTitle = audioItem.title;

                        Intent i = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.PLAY", null,
                                this, AudioService.class);
                        i.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", id);
                        i.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);

                        if (playlist != null) {
                            i.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID", playlist.playlistId);
                        }

                        i.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio247840_PlaylistManager.getActionPrefix());

                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            i.putExtra("com.norlavan.chinesemusicinstrumental.extra.TITLE", audioItemTitle);
                        }

                        Intent intent = Radio247840_PlaylistManager.createLoadIntent(this,
                                "Radio247840_playlist.json");
                        i.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent, 0));

                        PendingIntent pIntent = PendingIntent.getService(this, playDownloadedId, i, 0);

                        if (pIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // same request is sent as a DOWNLOAD intent carrying the autoplay
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri,
                                        false, true, pIntent);
                            } else {
                                /* The service might still be starting up... request a download */
                                Intent cacheIntent = new Intent(
                                        "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT",
                                        pIntent);
                                startService(cacheIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case CTX_MENU_SYNC:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null
                            && audioItem.isCacheable()
                            && !audioItem.type.isLiveStream()) {
                        // Only downloads; AUTOPLAY false means nothing plays when it finishes.
                        if (audioCacheService != null) {
                            audioCacheService.downloadIfNeeded(audioItem.uri);
                        } else {
                            /* The service might still be starting up... request a download */
                            Intent cacheIntent = new Intent(
                                    "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI",
                                    audioItem.uri);
                            cacheIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }

                break;
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case CTX_MENU_CANCEL_DOWNLOAD:
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case CTX_MENU_PLAY:
            case CTX_MENU_PLAY_CACHED:
                playTrack(id);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current item of the playlist the
            // service holds.
            case CTX_MENU_PAUSE:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    Intent i = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

                break;
            case CTX_MENU_STOP_PLAYBACK:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(id)) {
                    audioService.playerType = RADIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);

                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

                break;
            // For the current item playback seeks to 0 and its cache priority resets; for any
            // other item only the priority is reset, and only with a bound cache service. The list
            // is redrawn when either happened.
            case CTX_MENU_RESTART:
                if (audioService != null && currentPlaylist != null) {
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(id)) {
                        audioService.playerType = RADIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0); /* Always start from beginning */

                        if (audioCacheService != null) {
                            audioCacheService.setItemPriority(
                                    currentPlaylist.getUri(id), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemPriority(currentPlaylist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case CTX_MENU_DELETE_FROM_CACHE:
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(id);

                    if (audioItem != null) {
                        // Without a bound cache service the delete is requested through a DELETE
                        // intent.
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        } else {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its flag was off and nothing was done.
        return true;
    }

    /**
     * Builds the screen, restores saved track-info and title fields, reads the launch intent's
     * auto-play request, and then chooses where the playlist comes from. The steps order matters:
     * the recycler and layout manager must exist before refreshList, and defaultThemeId before any
     * share.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247840_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        if (musicControls != null) {
            // The controls stub is inflated with the radio layout; a null inflate result hides the
            // stub.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View v = musicControls.inflate();

            if (v == null) {
                musicControls.setVisibility(View.GONE);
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
        // setHasFixedSize lets content changes skip a full remeasure of the recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultThemeId == -1) {
            defaultThemeId = AppInfo.getThemeId(this);
        }

        /* True if track info was showing or being retrieved */
        boolean preselectBlockSelected;

        if (savedInstanceState != null) {
            // preselectBlockSelected becomes true when the dialog was showing or when an item was
            // still being fetched; it picks a zero maxAge below.
            preselectBlockSelected = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = preselectBlockSelected;
            // Keys must match those written in onSaveInstanceState.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                preselectBlockSelected = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            preselectBlockSelected = false;
        }

        Intent startIntent = getIntent();
        boolean fromNotification;

        if (startIntent != null) {
            // AutoPlayTrack defaults to -1, meaning no explicit track.
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            /* Started from a (pending) notification intent? */
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // Only a fresh launch not from a notification auto-plays the first track, so rotation and
        // notification reopening do not restart playback.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // If the manager is idle, an expandable playlist is requested from the saved JSON and
        // anything else is built from resources immediately. If the manager is busy, its result
        // arrives by broadcast once onStart registers the receiver.
        if (!Radio247840_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247840_track_types,
                    R.array.Radio247840_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                /* A saved playlist younger than one day is used, unless track info is pending */
                long maxAge = !showingTrackInfo && !preselectBlockSelected
                        ? 86400000L /* One day */
                        : 0;
                requestLoadPlaylist(maxAge);
            } else {
                /* Load direct playlist from resources */
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Radio247840/radio_playlist_11";
                builder = builder.withResources(this, R.array.Radio247840_track_files,
                        R.array.Radio247840_track_titles, R.array.Radio247840_track_descriptions,
                        R.array.Radio247840_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.playlistId = getClass().getName();
                currentPlaylist = builder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio247840_track_types,
                        R.array.Radio247840_track_files);
                // On a fresh start the refresh item is kept only for expandable playlists; after
                // recreation the saved flags already hold.
                refreshNeeded = playlistExpandable;
            }

            if (Radio247840_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll); /* Request an ad */

        WindowManager wm = (WindowManager) getSystemService(
                Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();

        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // Starts from the theme colors; onToolbarSwatchReady may later apply other colors.
        applyThemeColor(-1);
    }

    /**
     * Builds each dialog once; later showDialog calls reuse it until removeDialog. The info dialog
     * keeps trackInfoView for filling, and both OK and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog d = new ProgressDialog(this);

                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only an active task is cancelled; removing the dialog makes the next
                        // request create it anew and start a fresh fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dlg = d;
                break;
            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which the lookups in onCreate depend on.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is pinned as an always-visible action with its icon, or removed when the
        // action is off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is captured only when needed; a refresh requested before now starts its
        // animation here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                /* A refresh was requested before the menu item existed */
                startRefreshAnimation();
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

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout); /* Request an ad */
    }

    @Override
    public void onDestroy() {
        /* The AsyncTask should be cancelled before its reference is set to null */
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave success false, so super.onOptionsItemSelected also sees them; repeat
     * items count as handled only with a playlist present.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        String msg;

        /* Handle all possible menu actions */
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                msg = null;

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);

                break;
            case R.id.shuffle_mode_off:
                msg = null;

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);

                break;
            case R.id.repeat_mode_all:
                msg = null;

                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    success = true;
                }

                break;
            case R.id.repeat_mode_off:
                msg = null;

                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    success = true;
                }

                break;
            case R.id.repeat_mode_single:
                msg = null;

                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    success = true;
                }

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(i);
                }

                success = true;
                break;
            case R.id.share:
                /* Share what is currently playing */
                String trackFormatted = "";

                // Prefers the service's current title, unless it is the no_track text, and appends
                // the URI of a remote item; with no service track it formats the playlist's
                // current item, and with nothing the app name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();

                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackFormatted = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackFormatted.length() > 0) {
                            trackFormatted += " ";
                        }

                        trackFormatted += currentItem.uri;
                    }
                } else if (currentPlaylist != null
                        && currentPlaylist.getCurrentIndex() != -1) {
                    trackFormatted = buildListeningText(currentPlaylist.getCurrentItem());
                }

                String text = trackFormatted.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, defaultThemeId))
                        : trackFormatted;

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(i);

                success = true;
                break;
            case R.id.refresh:
                // The scroll is saved before expanding so the list returns to the same row once
                // the expanded playlist arrives.
                saveListState();
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                success = true;
                break;
            case R.id.goto_current_track:
                success = true;

                String noCurrentTrackAvailable = getString(R.string.no_current_track);
                Toast.makeText(this, noCurrentTrackAvailable, Toast.LENGTH_LONG).show();

                break;
            default:
                break;
        }

        /* If no action was taken above, then process the option
        normally */
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause keeps the scroll and player state current even if the process is
        // ended afterwards.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Prepares the track info dialogs before they are displayed, or re-displayed.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog d) {
        super.onPrepareDialog(id, d);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills rows only while the dialog should be showing and its view exists; an empty
                // title falls back to the no-title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title =
                            (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (title != null) {
                        String newTitle;

                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            newTitle = trackInfoTitle;
                        } else {
                            newTitle = getString(R.string.track_has_no_title);
                        }

                        title.setText(newTitle);
                    }

                    /* Hide the "Artist" row of the table if no artist has been set */
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        String newArtist = trackInfoArtist;

                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artist != null) {
                            artist.setText(newArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else { /* Remove the view so it won't take up any space */
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    /* Hide the "Album" row of the table if no album has been set */
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album =
                            (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        String newAlbum = trackInfoAlbum;

                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (album != null) {
                            album.setText(newAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else { /* Remove the view so it won't take up any space */
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    /* Hide the "Year" row of the table if no year has been set */
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year =
                            (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        String newYear = trackInfoYear;

                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (year != null) {
                            year.setText(newYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else { /* Remove the view so it won't take up any space */
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    /* Hide the stream statistics row of the table if not set */
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        String newShoutcast = trackInfoShoutcast;

                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setText(newShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else { /* Remove the view so it won't take up any space */
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    /* Hide the "Description" row of the table if not set */
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description =
                            (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        String newDescription = trackInfoDescription;

                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (description != null) {
                            description.setText(newDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted to the scroll view's queue so the saved offset is applied
                                // after the new text has been laid out; the offset is restored
                                // only when a description is present.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else { /* Remove the view so it won't take up any more space */
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            // Runs every time the progress dialog is shown, including after recreation, so the
            // fetch restarts from trackInfoItem; a null item means the retrieval was cancelled and
            // the error runnable is posted instead.
            case GETTING_TRACK_INFO_DIALOG:
                if (trackInfoItem == null) { /* The retrieval was cancelled */
                    if (mainHandler != null) {
                        mainHandler.post(new Radio247840ErrorRunnable(this));
                    }

                    return;
                }

                final AudioItem item = trackInfoItem;

                // Live streams fetch listener statistics from the stream URL; a URL equal to
                // lastBadUrl skips the fetch and shows the dialog with empty stats.
                if (item.type.isLiveStream()) { /* Probably a web radio music stream */
                    if (isNewBadUrl(item.uri)) {
                        trackInfoItem = item;
                        UrlInfoTask task = new UrlInfoTask(new Radio247840FetchCallback(this, item));
                        infoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }

                    return;
                }

                trackInfoItem = item;
                // The callback may arrive off the UI thread, so the dialog work is posted to
                // mainHandler.
                TrackInfoListener infoListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        infoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The file's tags fill the rows showTrackInfo leaves empty.
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    // A null result leaves artist, album and year empty, so those
                                    // rows are hidden.
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                    }
                };

                // Assets are read through a file descriptor opened from the app's assets; other
                // items are read from their URI by FileInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    infoTask = task;

                    try {
                        String filePath = item.uri;
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;

                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; an empty or
                        // null folder uses the URI alone.
                        if (folder != null && !"".equals(folder)) {
                            filePath = folder + "/" + filePath;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(filePath);
                        task.execute(afd);
                    } catch (IOException e) {
                        // If the asset cannot be opened, the dialog is still shown with the item's
                        // own title and description.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;

                        if (mainHandler != null) {
                            /* Use a Handler to post the runnable to the UI thread */
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                    }
                } else {
                    FileInfoTask task = new FileInfoTask(infoListener);
                    infoTask = task;
                    task.execute(item.uri);
                }

                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                // Only the first grant result is checked, since each request asks for a single
                // permission; the track comes from pendingTrackIndex because the callback carries
                // none.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }

        // Pending state is cleared for every request code, including those passed to super.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status expands again, SAVED reloads
        // with a one-day maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio247840_PlaylistManager.getStoredStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; /* One day */
                requestLoadPlaylist(maxAge);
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
        // Marks that the instance is retained across the configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is in progress, so onCreate can tell a running retrieval
        // apart from a finished one.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing and its scroll view
        // exists; otherwise onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View v = trackInfoView.findViewById(R.id.scrollview);

                if (v != null) {
                    trackInfoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshes the player type from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless already bound or binding; onServiceConnected continues
        // the setup.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", RADIO_PLAYER_TYPE);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when absent, and onStop unregisters and nulls it, so
        // there is never more than one registration.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With an existing binding the controls are refreshed at once; otherwise
        // onServiceConnected does it.
        updatePlayerControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio247840_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding stops broadcast-free access to the service until the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again and the title is refreshed after
        // the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls background unchanged; the text color is applied in
        // every case, and -1 there means the theme color.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR; its body takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's replies: loaded and expanded playlists replace
     * currentPlaylist, a not-loaded reply expands from resources, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the old currentPlaylist before it is replaced: the service is
                // updated when it has no playlist or holds the same one as before. With no bound
                // service it stays false, so the setPlaylist below is never reached with a null
                // service.
                boolean updateService = true;

                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio247840_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    // Repeat is reset to OFF and shuffle taken from the stored preference before
                    // syncing, so the service receives those modes.
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    updatePlayerControls();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

                return;
            }

            // No saved playlist could be used, so it is rebuilt by expansion.
            if ("com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }

            // Same handling as a load but without saving, since the expansion request already
            // asked the manager to save, and the animation stops even if no playlist came back.
            if ("com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = true;

                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(currentPlaylist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio247840_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                stopRefreshAnimation();
                return;
            }

            if (!"com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.norlavan.chinesemusicinstrumental.Radio247840.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an ERROR_EXPANDING status stops the animation; valueOf throws if the status
                // names no PlaylistStatus constant.
                String status = intent.getStringExtra(
                        "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS");

                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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

    /**
     * Takes no action on receipt.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service holds our playlist. State changes update title,
     * buttons, blink and progress, and then redraw the list so row states follow; position,
     * now-playing text and error messages update the time text or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on anything
                // else. The PLAYER_TYPE extra is read but not used.
                String state = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.STATE");
                intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button and zeroes progress so the new track starts
                    // from 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopping blanks the title, but leaves the no_track text in place.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // updatePlayerControls reschedules progressUpdater, which had stopped
                        // reposting while not playing.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent.
                    int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }

                int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            if ("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT");

                // Empty or missing text shows no_track; new text that arrives while the service is
                // stopped and a real title is shown is replaced by "", so it does not reappear
                // after a stop.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
                return;
            }

            // Only the ERROR action reaches the body; its message, when present, replaces the
            // title.
            if (!"com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached
     * files and the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the activity's fields, including
         * the playlist and both services, from the worker thread.
         */
        Radio247840 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                // storageReadable holds whether caching is enabled, and downloadAllowed whether
                // automatic download is enabled.
                boolean storageReadable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // Outside the service's playlist an empty item is used for comparison, so
                    // samePlaylist && isCurrent never matches.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();

                    // The loop checks isCancelled on every pass so cancellation in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                                // Pinned entries lose their flag when caching is off or the cached
                                // file is missing; unpinned DOWNLOADED entries gain the flag when
                                // the file exists and are reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(fileName, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items are downloaded when automatic download is on; items
                                // marked playing or streaming that are not the service's current
                                // item are set to STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfNeeded(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes STREAMING or PLAYING from the service, or
                            // PAUSED when paused; a stopped service leaves it unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(fileName, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-file state is reconciled,
                    // using the same pinned and DOWNLOADED rules as above.
                    int count = activity.currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.currentPlaylist.getItem(i);

                        if (audioItem != null) {
                            String fileName = audioItem.uri;

                            if (activity.audioCacheService.hasItem(fileName)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileName);

                                if (cacheItem.pinned) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(fileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The result is boxed to a Boolean and read back in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Redraws the list only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
