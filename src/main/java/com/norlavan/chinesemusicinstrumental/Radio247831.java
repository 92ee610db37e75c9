/*
 * Runs an Android screen that lists a playlist of audio tracks in a RecyclerView and controls a
 * separately running AudioService, both by binding to it and by sending it started-service
 * intents. The playlist comes from one of two places: it is built directly from resource arrays,
 * or Radio247831_PlaylistManager loads, expands and saves it in the background and answers through
 * local broadcasts that PlaylistManagerReceiver handles. Playback events from the service reach
 * AudioServiceReceiver, which updates the title, the elapsed time, the play and pause buttons, and
 * a time display that blinks while paused. Row context menus start track-info lookups, sound
 * setting through a chain of permission requests, sharing and cache actions. State survives
 * recreation through the instance bundle and two preference stores.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row-click and row-context-menu listener for PlaylistAdapter, so
 * refreshTrackList passes this instance as both listeners when it builds the adapter. It also
 * receives clicks from the transport buttons wired up in onCreate.
 */
@SuppressWarnings("UnnecessaryLocalVariable")
public class Radio247831 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * in the bundle, and the receivers compare it with the no-track string so that a stop clears
     * the title only once.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * Stays -1 until onCreate loads it from AppInfo; the share paths pass it when they fall back
     * to the app name.
     */
    int themeId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm, as mapped in requestSoundPermission) and
     * row index, kept while the settings screen or a permission dialog is open; -1 in both means
     * no request is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;     // assume STREAM until we find otherwise
    /**
     * Set when a bind completes and cleared only in onDestroy. Unbinding in onStop leaves it in
     * place, which is why playTrack checks serviceBound separately before it rebinds.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null while no cache connection is up. The download, prefetch and delete actions then fall
     * back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * One toast is reused, so quickly toggling shuffle or repeat replaces its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor, which onCreate calls; onToolbarSwatchReady can replace it again
     * later.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding is set whenever a bind is requested and cleared in onStop together with
     * serviceBound, so onStart never issues a second bind while one is pending or held.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the sound entries. The context menu offers an entry only while its flag is
     * true, and onContextItemSelected checks the same flag again before it acts.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is pinned to the action bar with its icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInActionBar = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after every
     * application.
     */
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument, so it posts to the thread that builds the activity. The
     * track-info callbacks go through it before they touch dialogs or the fields those dialogs
     * read.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected and refreshTrackList first holds both a playlist and the service consumes
     * it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh start that did not come from a notification; it asks for track 0 when
     * no specific track was requested.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The three receivers register here, so they only receive broadcasts sent in-process through
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager localBroadcastManager;

    private CacheLoader cacheHelper;

    // media controller
    protected RecyclerView recyclerView;
    /**
     * saveListState and restoreListIndex use it to store and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset restored into the track-info description after layout; it is reset to 0
     * whenever fresh info is shown.
     */
    int trackInfoScrollY;

    // playlist support
    String trackInfoTitle;
    /**
     * Texts for track-info dialog 2. They are filled just before showDialog(2) and saved in the
     * bundle so that a recreated dialog shows the same content. A null or empty value hides that
     * section in onPrepareDialog.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set while progress dialog 3 is up. It is
     * parceled on save, and onCreate reads it back to decide the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares stream uris against this value: a live-stream lookup starts only while
     * the item's uri differs from it. It is saved and restored under its own bundle key.
     */
    volatile String lastBadHtml;
    /**
     * The refresh action from the options menu. It is null until the menu is built, and stays null
     * when refresh is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Set when a spin is asked for before refreshItem exists; onCreateOptionsMenu then starts the
     * spin once the item is available.
     */
    private boolean refreshSpinning;            // start progress when action ready
    /**
     * True when the playlist is expandable; it keeps the refresh item in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 should be visible; its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;

    // playlist management
    private boolean playlistExpandable;
    /**
     * The activity's playlist. When it matches the service's playlist, it may be replaced by the
     * service's own object, so that both sides share one current index and player state.
     */
    private Playlist playlist;
    private CacheSyncTask cacheTask;

    // controls
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Each tick swaps the elapsed-time view between visible and invisible. The tick timing is left
     * to BlinkController; callers start it on pause and stop it on play, prepare or stop.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sends the freshly bound service this screen's state and, when asked, starts automatic
     * playback.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object from the binder's reference; the later steps still check
            // the result for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist sync, so the now-playing check uses whatever playlist the
            // service already has.
            updateNowPlaying();

            // Reconnecting to a paused session of this playlist restores the blinking time display
            // that the Paused broadcast would otherwise have started.
            if (audioService != null &&
                    isPlayingOurPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // paused, so start blinking
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Settles which playlist the service holds. An empty service takes ours; a service
            // already holding the same playlist keeps its own object, which the activity and
            // adapter then adopt; a service playing some other playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // service playlist is not set, or is empty; assign it
                    audioService.setPlaylist(playlist);
                    // The player type and autoplay setting are assigned each time this screen
                    // hands the service its playlist; playTrack, onClick and the receivers repeat
                    // the same pair.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // service's playlist has tracks; same as mine?
                    if (playlist.isSameAs(servicePlaylist)) {
                        // sync playlists
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Called without a null check on recyclerView, so a bind must not complete
                        // before onCreate has set it.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // This also runs in refreshTrackList, because either the bind or the playlist may
                // arrive first; each path clears the request, so the track starts once. The test
                // reads stopped OR (paused AND not our playlist), so it leaves alone both a paused
                // session of our playlist and another playlist that is playing.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingOurPlaylist()) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // no requested track; start by playing track 0
                    if (audioService.isStopped() || audioService.isPaused() && !isPlayingOurPlaylist()) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its reference.
            serviceBound = false;
        }
    };
    /**
     * On connect, selects the shared cache file and preloads this screen's own cache file. On
     * disconnect, the helper is dropped along with the flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // configure cache service
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio247831_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // display track position
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling tick. It shows the service position, posts itself again one second
        // later while the service is playing, and stops as soon as it is not. A position of -1
        // means there is no position and is shown as 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int trackPos = audioService.getPosition();
                    if (trackPos != -1) {
                        seekBar.setProgress(trackPos);
                        setTimeText(TimeFormatter.format(trackPos));
                    } else {
                        seekBar.setProgress(trackPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Same tick without a seek bar. The time view that setTimeText found carries
                    // the re-post.
                    int trackPos = audioService.getPosition();
                    if (trackPos != -1) {
                        setTimeText(TimeFormatter.format(trackPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called from lookup callbacks. It clears the task and the item at once, then on the handler's
     * thread swaps progress dialog 3 for info dialog 2. Artist, album and year are blanked here,
     * because only file tags supply them.
     */
    @SuppressWarnings("deprecation")
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String description;
                    // The comparison with ListenerStats.empty() is by reference, so only that
                    // instance counts as having no statistics.
                    if (stats != null && stats != ListenerStats.empty()) {
                        // With title "Station" and song "Tune", the title becomes "Station", a
                        // blank line, then "Tune"; with an empty song title only "Station" is
                        // used.
                        String n = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + n + n + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, joined with the platform line
                        // separator.
                        description = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                n +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
                                n +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                n +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                n +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched track starts at the top of the dialog; only a restored
                    // dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for one playlist item. Given a title, it appends artist, album and
     * year in parentheses for those present, then the uri for remote items. Without a title it
     * falls back to the uri alone. Without either, the listening_to string gets an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        String title = item != null ? item.title : null;
        if (title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // Examples: artist "A", album "B", year "1999" give "Song (A, B, 1999)"; album "B" and
            // year "1999" with no artist give "Song (B, 1999)"; year alone gives "Song (1999)".
            if (hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else {
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                }
                title += ")";
            }
            // Remote items add the uri after a space, so a listener can open the stream from the
            // shared text.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += ' ';
                }
                title += item.uri;
            }

            description = title;
        } else {
            String url = item != null ? item.uri : null;
            if (url != null && url.length() > 0) {
                description = item.uri;
            }
        }

        // Every path wraps the description in the listening_to string, so the result holds at
        // least that resource's fixed text.
        return getString(R.string.listening_to, description);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether to query a live stream.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only while the cache service is bound, the name is non-empty, and the file at the
     * service's cache path exists on disk. CacheSyncTask uses it to check whether downloaded
     * entries still have a file.
     */
    private boolean isCachedFile(String asset) {
        return audioCacheService != null && asset != null && asset.length() > 0
                && new File(audioCacheService.getCachedFilePath(asset)).exists();
    }

    /**
     * Records the pending request, then asks the user to open the system write-settings screen for
     * this package. Accepting starts that screen with request code 50; declining or dismissing
     * clears the pending pair.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingSoundType = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norlavan.chinesemusicinstrumental"));
                                // Request code 50 routes the result to onActivityResult, which
                                // continues with requestSoundPermission if writing settings is now
                                // allowed.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A named store holding the shuffle and repeat modes; the list position and player state live
     * separately in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norlavan.chinesemusicinstrumental.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in order of precedence: the saved preference, the current
     * playlist, the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // Enum valueOf throws IllegalArgumentException for a stored name that matches no constant.
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Applies the mode to both the activity's and the service's playlist, since those may be
     * separate objects, then persists it so that getPlaylistMode returns it on later expansions. A
     * null or empty status skips the toast, which is how the options-menu entries stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a playlist built right after this call already
                // reads the new mode.
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Updates the service, the local playlist and the stored preference together; the toast only
     * appears for a non-empty status.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Ignores null or empty messages. The shared toast is created with empty text on first use and
     * then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel, so each caller switches on which to tell the
     * two apart; back or outside-touch dismissal goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener);

        alert.create().show();
    }

    /**
     * The pause button shows, and play hides, only when the service is playing AND holds this
     * screen's playlist; playback of any other playlist leaves play visible here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isMyPlaylistPlaying = isPlaying && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isMyPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isMyPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED, a condition setAsSound requires
     * before it does anything.
     */
    private static boolean isStorageMounted() {
        return(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * Records the text in statusText before the view lookup, so the saved state holds it even when
     * the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks up the elapsed-time view on first use and caches it; it does nothing when the layout
     * has no such view.
     */
    private void setTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * On Android 6.0 and later this asks Settings.System.canWrite; earlier versions grant writing
     * settings without a runtime check.
     */
    @SuppressWarnings("RedundantIfStatement")
    private boolean canWriteSettings() {
        //noinspection SimplifiableIfStatement,RedundantIfStatement
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // pre-marshmallow, always granted
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as telephony being present. Only a reported
     * PHONE_TYPE_NONE makes this false, which is what hides and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(int ringtoneType) {
        int typeResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: typeResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: typeResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: typeResId = R.string.alarm_sound; break;

            default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeResId);
    }

    /**
     * Checks, in order: storage mounted, playlist present, index valid, item not a live stream,
     * and not a ringtone request on a device without telephony. Each failed check shows a long
     * toast and stops. Only then does SetRingtoneService start, with the item, the playlist folder
     * and the type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the sound chain, after write-settings access. Without the storage permission,
     * it shows a rationale dialog or the system request, using the sound type as the request code,
     * and onRequestPermissionsResult finishes the job. With the permission already held, it calls
     * setAsSound at once.
     */
    private void requestSoundPermission(int soundType, int position) {
        pendingSoundType = soundType;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // The request code is the pending sound type (1 to
                                                  // 3), which is exactly what
                                                  // onRequestPermissionsResult switches on.
                                                  ActivityCompat.requestPermissions(Radio247831.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingSoundType);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingSoundType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          pendingSoundType = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
                return;
            }
            // display the request dialog
            ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              soundType);
            return;
        }
        // permission already granted
        switch (soundType) {
            // Same 1/2/3 mapping as onRequestPermissionsResult; any other type does nothing.
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is finished here, so the pending pair is cleared.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Request codes 1, 2 and 3 match the sound types used by requestSoundPermission. A grant sets
     * the pending row as that sound; a denial or an empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared after every result, including codes passed to super, so a
        // later unrelated result cannot act on a stale row.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds "radio_event" from the lowercased activity type.
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved playlist file within the given age; the
     * answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.action.LOAD", null, this, Radio247831_PlaylistManager.class);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247831_playlist.json");
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. A config built
     * from the current shuffle mode is placed with the manager before the service starts; the
     * expanded result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247831_PlaylistManager.class);

        Playlist.PlaylistExpander config = new Playlist.PlaylistExpander(this);
        config.key = "Radio247831/radio_playlist_2";
        config.expandMode = Playlist.ExpandMode.AUTOMATIC;
        config.shuffleMode = getPlaylistMode();
        config.repeatMode = Playlist.RepeatMode.OFF;
        config.playlistId = getClass().getName();

        // pre-queue it
        Radio247831_PlaylistManager.setCurrentPlaylist(config.build());

        // Passes the four resource array ids and the file name, plus the SAVE_AFTER_EXPANDING
        // flag, in the intent.
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247831_track_files);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247831_track_titles);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247831_track_descriptions);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247831_track_types);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247831_playlist.json");
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
        startRefreshSpin();
    }

    /**
     * Hands the current playlist to the manager through its static slot before starting the SAVE
     * action, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.action.SAVE", null, this, Radio247831_PlaylistManager.class);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247831_playlist.json");

        // stuff it
        Radio247831_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * If the menu item is not built yet, this records the request instead; onCreateOptionsMenu
     * then calls back here once refreshItem exists.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the pending flag even when there is no item, so a later menu build does not start a
     * spin that is no longer wanted.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Builds the adapter on the first call and swaps the playlist on later calls. It restores the
     * saved scroll row, then fulfils a pending autoplay if the service is already bound. It does
     * nothing before onCreate has found the RecyclerView.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // attach adapter on first load, otherwise update its playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio247831));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore list index after we get our playlist
        restoreListIndex();

        // Same autoplay rule as onServiceConnected: play only when the service is stopped, or
        // paused on a different playlist. Both the requested track and the pending flag are
        // cleared, whether or not playback started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    // play requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    // play first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when none is stored.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's player state and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Sets the current index, hands the service this playlist, and sends it a play intent for that
     * index. The track must resolve through the adapter and the service must be present, otherwise
     * only the index changes. After unbinding in onStop, this rebinds, and onServiceConnected then
     * refreshes the display.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateNowPlaying take its setTrackTitle branch
            // and show the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    // brings the service playlist in line with a newly loaded playlist
    private void restoreState(Playlist newPlaylist) {
        // Brings the service in line with a freshly loaded or expanded playlist. A null service
        // playlist means the new one is simply assigned. A different playlist still playing makes
        // it return without touching the service. Otherwise the service's current track is located
        // in the new list and its player state is copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a playlist equal to ours, the new list keeps its
                // own index, and only the state copy and the assignment follow.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // by item, then by uri; for example, an item found only by uri at row 4 gives
                    // index 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one beyond the new list, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the index search was skipped, so the list rows reflect the real
                // paused, stopped or playing state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service held no playlist, or held one equal or the same; the return
            // above only applies when a different playlist is playing.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only acts while the service holds this screen's playlist. It shows the title if the title
     * view needs refreshing, shows the position or 0:00, starts the one-second tick while playing,
     * and sets the play and pause buttons.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                // show now-playing
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getTrackTitle());
                }

                // show current position
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                // no track; show empty position
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * False when either side is missing; isSameAs decides equality of the playlists, not object
     * identity.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Negative positions, such as a row no longer bound to an item, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247831_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 comes back from the write-settings screen. If writing is now allowed and a request
     * is pending, the chain continues to the storage permission step; if not, the pending pair is
     * dropped. Every code still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        requestSoundPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
            } break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each entry from onCreateItemContextMenu uses its group as the action code and its item id as
     * the row position, which is why both id and pos read getItemId. Known groups return true even
     * when their guard blocks the action; unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem mi) {
        int id = mi.getItemId();
        int pos = mi.getItemId();
        if (id != -1) {
            Intent intent;
            intent = null;
            switch (mi.getGroupId()) {
                case 1:
                    // ringtone
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, pos);
                        } else {
                            requestSettingsPermission(1, pos);
                        }
                    }
                    break;

                case 2:
                    // notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, pos);
                        } else {
                            requestSettingsPermission(2, pos);
                        }
                    }
                    break;

                case 3:
                    // alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, pos);
                        } else {
                            requestSettingsPermission(3, pos);
                        }
                    }
                    break;

                case 4:
                    // share
                    if (shareAllowed) {
                        // Shares describeTrack's text for the chosen row, falling back to the app
                        // name when that text is empty. Missing items or playlists only show a
                        // toast, and no activity starts.
                        String description = "";
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null) {
                                description = describeTrack(item);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and opens progress dialog 3; onPrepareDialog(3) starts the
                // actual lookup.
                case 6:
                    // track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // download track
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            // Two separate RequestCodes.next() values keep the playback
                            // PendingIntent and the playlist-load PendingIntent from sharing a
                            // request code.
                            int nextCode = RequestCodes.next();
                            // The play intent is fully self-contained, with track index, player
                            // type, playlist id and manager prefix, so it can run after the
                            // download even if this activity is gone.
                            intent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", pos);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID", playlist.playlistId);
                            }
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Radio247831_PlaylistManager.getActionPrefix());
                            final String title = item2.title;
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent that reloads this
                            // screen's playlist file through the manager.
                            Intent playlistLoadIntent = Radio247831_PlaylistManager.createLoadIntent(this, "Radio247831_playlist.json");
                            intent.putExtra(
                                    "com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            playlistLoadIntent,
                                            0) );
                            PendingIntent pendingIntent = PendingIntent.getService(this, nextCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(
                                            item2.uri,
                                            false,
                                            true,
                                            pendingIntent);
                                } else {
                                    // Without a bound cache service, the same download goes
                                    // through AudioCacheService as a DOWNLOAD intent with AUTOPLAY
                                    // true, carrying the play PendingIntent.
                                    intent = new Intent(
                                            "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.norlavan.chinesemusicinstrumental.extra.FROM_URI",
                                            item2.uri);
                                    intent.putExtra(
                                            "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY",
                                            true);
                                    intent.putExtra(
                                            "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // prefetch track
                    if (playlist != null) {
                        // Prefetch downloads without autoplay; like download, it skips items that
                        // are not cacheable or are live streams.
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadIfNeeded(item2.uri);
                            } else {
                                intent = new Intent(
                                        "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.norlavan.chinesemusicinstrumental.extra.FROM_URI",
                                        item2.uri);
                                intent.putExtra(
                                        "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // cancel download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; without it nothing happens.
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                // Both play groups go through playTrack, which updates the current index and
                // starts the service.
                case 14:
                case 15:
                    // play track
                    playTrack(pos);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // pause
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act only when the service holds this playlist
                        // AND the chosen row is its current index, so a menu on another row does
                        // nothing.
                        final boolean isMyPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isMyPlaylistPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // stop
                    if (audioService != null && playlist != null) {
                        final boolean isMyPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isMyPlaylistPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // On the current row this seeks to the start; on any row, with the cache service
                // bound, it raises that uri's cache priority to 0. The rows refresh only if one of
                // those things happened.
                case 18:
                    // restart
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        final boolean isMyPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                        if (isMyPlaylistPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // raise cache priority for this song
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(pos), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // raise cache priority for this song
                            audioCacheService.setItemPriority(playlist.getUri(pos), 0);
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

                case 19:
                    // delete file
                    if (playlist != null) {
                        // Deletes the cached file directly when the cache service is bound, and
                        // otherwise through a DELETE intent to AudioCacheService.
                        AudioItem item2 = playlist.getItem(pos);
                        if (item2 != null) {
                            if (audioCacheService == null) {
                                intent = new Intent(
                                        "com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.norlavan.chinesemusicinstrumental.extra.FROM_URI",
                                        item2.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(item2.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(mi);
            }


        } else {
            return super.onContextItemSelected(mi);
        }
        return true;
    }

    /**
     * Builds a row menu only for a valid index. Each add uses the action code as the group and the
     * row position as the item id, which onContextItemSelected reads back. Ringtone is offered
     * only on devices reporting telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            // track info
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // sounds
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            // share
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators. Play always hands the
     * service this playlist. Pause and stop go to whatever the service is playing. Prev and next
     * control the service only while it holds this playlist; otherwise they just move the local
     * selection.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // play button ALWAYS plays our playlist
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, this sends index 0 while setPlaylist has been given null.
                    intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Without our playlist in the service, the move only changes which row is current
                // and redraws every row; nothing starts playing.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // select prior track
                    playlist.previous();

                    // refresh all rows
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // select next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // refresh all rows
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any saved mode other than SEQUENTIAL
                // counts as on.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
                // mode starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores the dialog and refresh state
     * from the bundle. It reads any autoplay request, then obtains the playlist either directly
     * from resources or through the playlist manager. Ads, rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        long maxAgeMillis = 86400000L;      // 24 hours, in milliseconds

        super.onCreate(savedInstanceState);

        // used for sending service broadcasts to ourself
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247831_activity_title);

        // connect controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Inflates the radio controls into the stub's place; if inflation yields nothing, the stub
        // is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID as inflated id lets the inflated controls keep the id declared in their own
            // layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        // connect layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView is used without a null check from here on, so the layout must contain
        // it.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // load theme id
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        boolean restoreComplete = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restoreComplete is true when an info dialog was showing or a lookup was in flight.
            // The playlist load below then passes 0 instead of the 24-hour age.
            restoreComplete = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoreComplete |= trackInfoItem != null;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // read auto-play request from the launching intent
        Intent intent = getIntent();
        // A launch from a notification, like any recreation, never auto-plays track 0; an explicit
        // AutoPlayTrack is still honoured.
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // auto-play if this is a fresh start
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // create expanding playlist from saved file or expand, as needed
        if (!Radio247831_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is idle, either an expandable playlist is loaded in the
            // background, with the list filled later by PlaylistManagerReceiver, or the resource
            // playlist is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247831_track_types, R.array.Radio247831_track_files);
            // Expandable lists keep the refresh action and wait for a LOADED or NOT_LOADED
            // broadcast before showing any rows.
            if (playlistExpandable) {
                // ask for playlist expansion
                refreshNeeded = true;

                // wait for playlist event
                loadPlaylist(!showingTrackInfo && !restoreComplete ? maxAgeMillis : 0);
            } else {
                // expand playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same key, modes and id as expandPlaylist uses, so both paths produce playlists
                // that compare as the same.
                expander.key = "Radio247831/radio_playlist_2";
                expander = expander.withResources(this,
                        R.array.Radio247831_track_files,
                        R.array.Radio247831_track_titles,
                        R.array.Radio247831_track_descriptions,
                        R.array.Radio247831_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();

                // refresh display
                refreshTrackList();
            }
        } else {
            // The manager is already busy, so only the flags are recomputed on a fresh start and
            // the spinner resumes during an expansion; the broadcast delivers the playlist.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio247831_track_types, R.array.Radio247831_track_files);
            }

            if (Radio247831_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // make sure music volume is the control target
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ad support
        LinearLayout adBanner = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads the banner into the content ad area; onDelayedAdLoad repeats this for the same
        // layout.
        AdHelper.loadAd(this, adBanner);

        // note rotation for screen-change detection
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display may be missing, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // use theme color
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view and 3 is the indeterminate progress shown while
     * info loads. Their contents are filled in onPrepareDialog, not here.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder;

        switch(id) {
            case 2:
                LayoutInflater inflater =
                        (LayoutInflater) LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;

            case 3:
                // progress dialog support
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running lookup and removes the
                        // dialog, so the next request builds a fresh one; with no task running, a
                        // cancel does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                // end progress dialog support

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned with its icon when shareInActionBar is set and removed otherwise. Refresh
     * stays only while refreshNeeded, and a spin requested earlier starts now that refreshItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // always show in action bar
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // set icon, if available
                if (item != null) {
                    // always show in action bar
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    int iconRes = R.drawable.ic_share_black_24dp;

                    item.setIcon(iconRes);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // connect to refresh item, so we can refresh when needed
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;

            // refresh not used
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // load ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Items left with handled false, including both shuffle entries, are also passed to super.
     */
    @Override()
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String description;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;

            // The list position is saved before the playlist is replaced, so restoreListIndex
            // returns to it when the expansion arrives.
            case R.id.refresh:
                // save our playlist state
                saveListState();

                // replace playlist
                expandPlaylist();

                // send analytics
                getEventKey();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_off:
                // set repeat mode and show indicator
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // set repeat mode and show indicator
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // set repeat mode and show indicator
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Prefers the service's current title, skipping the no-track placeholder, plus the
            // stream uri for remote items. Without a service track, it uses describeTrack on the
            // playlist's current item. If both leave the text empty, the app name is used.
            case R.id.share:
                // assemble message
                description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }

                    // append URL, if is stream
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (description.length() > 0) {
                            description += ' ';
                        }
                        description += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeTrack(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                // start share activity
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving here covers leaving the screen as well as recreation.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the saved track-info fields: each of the five sections shows its
     * heading, rule and text when the value is non-empty and hides all three otherwise. Dialog 3
     * starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View textLine;

        switch (id) {
            case 2:
                // Skipped unless the info should be visible and the view exists, so a stale
                // prepare leaves the dialog as it was.
                if (showingTrackInfo && trackInfoView != null) {
                    // set title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // show/hide artist and name
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    textLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textString = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textString != null) {
                            textString.setText(trackInfoArtist);
                            textString.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textString != null) {
                            textString.setVisibility(View.GONE);
                        }
                    }

                    // show/hide album name
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    textLine = trackInfoView.findViewById(R.id.album_line);
                    textString = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textString != null) {
                            textString.setText(trackInfoAlbum);
                            textString.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textString != null) {
                            textString.setVisibility(View.GONE);
                        }
                    }

                    // show/hide year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    textLine = trackInfoView.findViewById(R.id.year_line);
                    textString = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textString != null) {
                            textString.setText(trackInfoYear);
                            textString.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textString != null) {
                            textString.setVisibility(View.GONE);
                        }
                    }

                    // show/hide shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textString = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textString != null) {
                            textString.setText(trackInfoShoutcast);
                            textString.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textString != null) {
                            textString.setVisibility(View.GONE);
                        }
                    }

                    // show/hide description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    textLine = trackInfoView.findViewById(R.id.description_line);
                    textString = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.VISIBLE);
                        }
                        if (textString != null) {
                            textString.setText(trackInfoDescription);
                            textString.setVisibility(View.VISIBLE);

                            // The scroll runs after layout through post, because the text view has
                            // no height yet while the dialog is being prepared.
                            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (textLine != null) {
                            textLine.setVisibility(View.GONE);
                        }
                        if (textString != null) {
                            textString.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Three lookup paths. Live streams query listener statistics unless their uri
                // equals lastBadHtml. Assets read tags from an opened file descriptor. Other items
                // read tags from their uri. Every path ends in showDialog(2) on the handler's
                // thread.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            UrlInfoTask.Callback listener = new UrlInfoTask.Callback() {
                                @Override
                                public void onResult(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }
                            };
                            UrlInfoTask task = new UrlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        // Tag lookups fill artist, album and year; a null info blanks them.
                        String url = item.uri;
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // Clears the task before posting, so a later progress-dialog
                                // cancel does not try to cancel a lookup that has already
                                // finished.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The file's tags fill the rows showTrackInfo leaves empty.
                                            removeDialog(3);
                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                // Assets sit under the playlist folder when it has one; folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                String basePath = url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    basePath = folder + "/" + basePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(basePath);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                // A missing asset still shows the info dialog, with only the title
                                // and description.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ListenerStats.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask task = new FileInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item to look up, so only the progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override()
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Re-reads the manager's status for expandable playlists: an EXPANDED status triggers a new
     * expansion, a SAVED one a reload within 24 hours; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // pickup playlist, if any
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio247831_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);     // 24 hours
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
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Everything onCreate reads back is written here. The in-flight item is parceled so onCreate
     * can see a lookup was running, and the scroll offset is read from the live dialog only while
     * it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save trackInfoItem as a parcelable
        AudioItem item = trackInfoItem;
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with a START intent unless a bind is already pending or held, registers each of the
     * three receivers once, and refreshes the now-playing display; onStop undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        // connect to audioService
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The null checks keep onStart from registering a second receiver if it runs again before
        // onStop.
        if (audioServiceReceiver == null) {
            // register for broadcast events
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // show current playback state
        updateNowPlaying();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, unregisters the receivers, drops the cached views, and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // if playlist manager hasn't saved yet, ask it to save
        if (playlistExpandable) {
            if (!Radio247831_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding is cleared together with the bind, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next updateNowPlaying looks the views up again and resets the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpin();
    }

    /**
     * A primary color other than -1 recolors the controls bar; the dark color then becomes the
     * accent for the buttons and texts.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorPrimaryDark) {
        // override default colors
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(colorPrimaryDark);
    }

    /**
     * An argument of -1 means the color comes from the toolbar theme, when one resolves; any other
     * value is used as given. Play, pause and stop are tinted, and both texts recolored, with the
     * result.
     */
    private void applyThemeColor(int accentColor) {
        if (accentColor == -1) {
            // apply color, if one available
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.accentColor = accentColor;
            }
        } else {
            // accent color set explicitly; respect it
            this.accentColor = accentColor;
        }

        // get secondary color
        secondaryColor = this.accentColor;
        // The secondary color starts equal to the accent and is recomputed from the toolbar theme
        // when it resolves.
        int themeId1 = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId1 != 0) {
            Context appThemeId = ThemeUtils.getThemedContext(this, themeId1);
            secondaryColor = ThemeUtils.getSecondaryColor(appThemeId, this.accentColor);
        }

        // update theme-controlled controls
        ImageView imageView;
        TextView textView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty body with no call to super, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        // Supplies the main audio layout, which holds the ViewStub, list and ad area that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies playback broadcasts to this screen's controls. Each event is dropped unless the
     * service is playing this screen's playlist, so another playlist's playback never changes the
     * title, time or buttons here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore all events if we're not actively playing our playlist
            if (!isPlayingOurPlaylist()) {
                // Checked on each broadcast, so events arriving before the playlist or the bind
                // exist are ignored.
                return;
            }

            RecyclerView.Adapter adapter;
            if ("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.STATE");
                intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a missing or unknown state name, so the sender must
                // always include a valid STATE extra.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // A new player starts: the title is refreshed, the pause button shown, the
                    // blinking stopped with the time left visible, and the position reset to 0:00.
                    case Preparing:
                        // starting new player; get track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        // update buttons
                        updatePlayButtons(true);

                        // stop blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // reset seek position
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // The seek bar is looked up on first use here, then the position resets, play
                    // shows, blinking stops, and the title clears unless it already holds the
                    // no-track text.
                    case Stopped:
                        // reset seek position
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        // update buttons
                        updatePlayButtons(false);

                        // stop blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // clear now-playing text unless already cleared
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reuses updateNowPlaying, which also restarts the one-second position
                    // tick.
                    case Playing: {
                        // update buttons
                        updateNowPlaying();
                        updatePlayButtons(true);

                        // stop blinking
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                    } break;

                    // A pause shows play and starts blinking the frozen time.
                    case Paused:
                        // update buttons
                        updatePlayButtons(false);

                        // start blinking
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // refresh track list
                adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, since any row may show a state icon.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek broadcast updates the time directly; with no SEEK_POSITION extra, it
                // shows position 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track string. A text arriving while the service is
                // stopped is replaced by an empty title unless the title already shows no-track.
                String text = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT");

                // was now-playing text specified?
                if (text == null || text.length() == 0) {
                    // message not specified; provide one
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // audio service has been stopped; check for already cleared
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // clear now-playing text
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED".equals(action)) {
                // track started
            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals(action)) {
                // Errors replace the title, so the message stays until the next title update.
                String error = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered for the ringtone-set and ringtone-error broadcasts; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // sent when sound is set
            } else if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR".equals(action)) {
                // sent if error occurs
            }
        }
    }

    /**
     * Receives the playlist manager's results. A loaded or expanded playlist replaces the
     * activity's, takes repeat OFF and the stored shuffle mode, is synced with the service through
     * restoreState, and fills the list. NOT_LOADED starts an expansion, and ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The playing check runs against the old playlist before the swap, so a service left
            // playing the previous list keeps it unless the two compare as the same. A service
            // with no playlist counts as ours.
            if ("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlist loaded
                // compare to current service playlist; if match, then activate service playlist
                boolean isMyPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio247831_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreState(playlist);

                    // update track list
                    refreshTrackList();
                    // A freshly loaded playlist is written straight back through the manager.
                    savePlaylist();

                    // Explicitly hands the service the new object so that both share it;
                    // restoreState may already have done this.
                    if (isMyPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // update player state
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist not loaded; expand it
                expandPlaylist();

            } else if ("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // playlist expanded
                // compare to current service playlist; if match, then activate service playlist
                boolean isMyPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Same replacement as the loaded case, but without saving and with the spinner
                // stopped even when the manager returned no playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Radio247831_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreState(playlist);

                    // refresh track list
                    refreshTrackList();

                    if (isMyPlaylistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // cancel progress
                stopRefreshSpin();

            } else if ("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist saved; nothing to do

            } else if ("com.norlavan.chinesemusicinstrumental.Radio247831.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws for an unknown status name; only ERROR_EXPANDING leads
                    // to any action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpin();
                        } break;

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
        }
    }

    /**
     * AsyncTask checks for changes in file cache state. Runs in background checking
     * against the items of the current playlist.
     */
    final class CacheSyncTask extends AsyncTask {

        // parent activity
        Radio247831 radio;

        /**
         * Reconciles cache entries with the playlist and playback state. Runs only while the cache
         * service is bound; radio must be set before execute. With the service bound, playing
         * flags are also fixed and queued downloads nudged; without it, only the downloaded and
         * pinned flags are checked. It reports whether anything changed.
         */
        @Override
        protected Object doInBackground(Object[] parm) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;

            if (currentPlaylist != null &&
                    radio.audioCacheService != null) {
                // When caching is off, every pinned or downloaded entry counts as not on disk and
                // gets cleared.
                boolean cache = CacheSettings.isCacheEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {
                    // current is the service's item only while the service holds this playlist;
                    // otherwise the empty item, which no row should match.
                    boolean isMyPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem current = isMyPlaylistPlaying ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = radio.playlist.size();
                    AudioItem item;
                    CacheItem cacheItem;
                    String key;
                    // The loop checks isCancelled on each row, so onStop's cancel stops it between
                    // items.
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        item = radio.playlist.getItem(j);
                        if (item != null) {
                            key = item.uri;
                            boolean isAudioItem = item.isSameAs(current);
                            if (radio.audioCacheService.hasItem(key)) {
                                cacheItem = radio.audioCacheService.getCacheItem(key);
                                // A pinned entry whose file has gone, or whose caching is off,
                                // loses its pin.
                                if (cacheItem.pinned) {
                                    boolean isCached = cache && radio.isCachedFile(cacheItem.fileName);
                                    if (!isCached) {
                                        // clear pinned state to signal removed file
                                        radio.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // downloaded (not pinned); check for valid cache status
                                    boolean isCached = cache && radio.isCachedFile(cacheItem.fileName);
                                    // A downloaded, unpinned entry whose file exists gets pinned;
                                    // one whose file is missing is reset to NONE. Either way, the
                                    // rows count as changed.
                                    if (isCached) {
                                        // file is cached; pin it
                                        radio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        // clear status to signal removed file
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // ensure queued files are downloading
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-stream items get
                                // their download started if needed.
                                boolean queued = prefetch && state == CacheItem.CacheState.QUEUED;
                                if (queued) {
                                    // ensure download started, if possible
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadIfNeeded(item.uri);
                                    }
                                } else {
                                    boolean isPlaying = state == CacheItem.CacheState.PLAYING;
                                    boolean isStreaming = state == CacheItem.CacheState.STREAMING;
                                    // An entry marked playing or streaming that is not the
                                    // service's current item of this playlist is set to STOPPED.
                                    if ((isPlaying || isStreaming) && (!isMyPlaylistPlaying || !isAudioItem)) {
                                        // playing item that is not current selection OR not my playlist; clear it
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item is then marked STREAMING, PLAYING or PAUSED from
                            // the service, whether or not it had a cache entry.
                            if (isMyPlaylistPlaying && isAudioItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // audio service is not running; only check cached files
                    int count = radio.playlist.size();
                    // Service not bound: only the pinned and downloaded flags are checked, with
                    // the same rules as above.
                    AudioItem item;
                    CacheItem cacheItem;
                    String key;
                    for (int j = 0; j < count && !isCancelled(); j++) {
                        item = radio.playlist.getItem(j);
                        if (item != null) {
                            key = item.uri;
                            // continue skips entries needing no change, so changed is only set for
                            // entries that were unpinned, pinned or reset.
                            if (radio.audioCacheService.hasItem(key)) {
                                cacheItem = radio.audioCacheService.getCacheItem(key);
                                if (cacheItem.pinned) {
                                    boolean isCached = cache && radio.isCachedFile(cacheItem.fileName);
                                    if (isCached) {
                                        continue;
                                    }
                                    // clear status to signal removed file
                                    radio.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    // downloaded (not pinned); check for valid cache status
                                    boolean isCached = cache && radio.isCachedFile(cacheItem.fileName);
                                    if (isCached) {
                                        // file is cached; pin it
                                        radio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        // clear status to signal removed file
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws all rows only when the task was not cancelled, something changed, and the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
