/*
 * Shows a playlist of audio tracks with player controls and lets the user play, pause, stop,
 * share, inspect, download and set tracks as system sounds. Playback happens in AudioService,
 * which the activity binds to in onStart and unbinds from in onStop; the connection callback
 * reconciles the activity's playlist with the service's and runs any pending auto-play. The
 * playlist is either built directly from resource arrays or obtained from
 * Radio247836_PlaylistManager, which loads a saved JSON file or expands the tracks and reports
 * back through local broadcasts. AudioServiceReceiver keeps the title, elapsed time, seek bar and
 * play/pause buttons in step with service broadcasts. The pendingPermission fields carry a
 * set-sound request across the write-settings screen, the storage permission prompt and their
 * results, while dialog 3 fetches track info in the background and hands off to dialog 2, which
 * displays it.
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
 * The activity itself is the click listener for the player buttons and is passed to the
 * PlaylistAdapter built in refreshPlaylistAdapter, which reports row taps to onItemClick and long
 * presses to onCreateItemContextMenu.
 */
public class Radio247836 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private ImageButton playButton, pauseButton, stopButton;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private Playlist playlist;
    private Toast toast = null;
    /**
     * themeIndex stays -1 until onCreate resolves it through AppInfo.getThemeId; it is also used
     * to pick the app name shown in fallback share text. trackInfoScrollY is the track info
     * dialog's scroll offset, saved in onSaveInstanceState and reapplied when the dialog is
     * filled.
     */
    int themeIndex = -1, trackInfoScrollY;
    /**
     * pendingPermissionRequest holds the sound kind being set (1 ringtone, 2 notification, 3
     * alarm) and pendingPermissionType holds the playlist index of the chosen track; both are -1
     * when nothing is pending. autoPlayTrack is the index from the launching intent's
     * "AutoPlayTrack" extra, or -1.
     */
    private int themeAccent = -536870913, themeAccentDark = -536870913, displayRotation = -1, pendingPermissionRequest = -1, pendingPermissionType = -1, autoPlayTrack = -1, toolbarColor;
    /**
     * Texts shown by the track info dialog (id 2); they are written to the saved state so the
     * dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Last text passed to setTrackTitleText, kept even when the title view is missing so it can be
     * saved and compared against the "no track" string.
     */
    private String statusText;
    private View trackInfoView;
    private AudioService audioService;
    /**
     * True while dialog 2 is showing; its OK button and cancel listener set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * serviceBound and serviceBinding together keep onStart from binding twice. needRefreshAction
     * decides whether the refresh menu item is kept, and progressRefreshPending remembers that its
     * spinner should start once that item exists. autoPlayOnStart allows one automatic start of
     * track 0.
     */
    private boolean serviceBound = false, serviceBinding = false, autoPlayOnStart, playlistExpandable, changingConfig, ringtoneAllowed = false, notificationAllowed = false, alarmAllowed = false, shareAllowed = true, shareAsAction = true, blinkVisible = false, progressRefreshPending, needRefreshAction, cacheBound;
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity,
     * which is the main thread; the track info callbacks go through it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the elapsed-time view between visible and invisible, making it blink; it is
     * started when playback pauses and stopped by stopBlink on every other state.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so it can still be null
            // when the controller first fires.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Item whose info the progress dialog is fetching; saved in the state bundle under
     * "GettingTrackInfo" so a recreated activity can resume the lookup.
     */
    AudioItem pendingAudioItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    private CacheSyncTask cacheTask;
    /**
     * Holds the URL that shouldQueryUrl refuses to query again; volatile, so a write from any
     * thread is visible to the main thread.
     */
    volatile String lastBadHtml;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; its get() result can be null, which
            // is why every use below checks audioService first.
            ServiceBinder binder1 = (ServiceBinder) binder;
            audioService = (AudioService) binder1.serviceRef.get();
            serviceBound = true;
            // The service may already be playing, so the title, time and buttons are brought up to
            // date as soon as the connection exists.
            updateNowPlayingUi();
            // If the service is paused on this playlist, the elapsed time resumes blinking just as
            // a Paused broadcast would make it.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null) {
                blinkController.start();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's own instance, so both sides share one current index and play
                    // state and the adapter is switched to it.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it is handed this
                    // activity's playlist without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist; a paused track from this same playlist is left for the user to resume.
                // Example: stopped service gives true; paused on this list gives false.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index from the intent wins over the plain start-at-zero
                // request, and both flags are cleared whether or not playback started, so
                // auto-play is attempted once per launch. refreshPlaylistAdapter holds the same
                // logic, so whichever of the connection and the playlist arrives second performs
                // it.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder binder1 = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) binder1.serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at the shared cache file first, then this activity's
            // own cache file is preloaded.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio247836_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheClient = null;
        }
    };
    private CacheLoader cacheClient;
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reads the service position once a second and mirrors it into the seek bar, when one
            // has been found, and the elapsed-time text; -1 means the service has no position,
            // shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentIndex = audioService.getPosition();
                    if (currentIndex != -1) {
                        seekBar.setProgress(currentIndex);
                        setCurrentTimeText(TimeFormatter.format(currentIndex));
                    } else {
                        seekBar.setProgress(currentIndex);
                        setCurrentTimeText("0:00");
                    }
                    // The runnable reposts itself only while the service reports playing, so the
                    // loop ends on its own after a pause or stop; updateNowPlayingUi starts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentIndex = audioService.getPosition();
                    if (currentIndex != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentIndex));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop is driven from the time view, which
                        // setCurrentTimeText has just looked up.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /*
     * Builds the "listening to" text for a track, including its album, artist and year if known,
     * used when sharing.
     *
     * @param item The AudioItem to describe.
     */
    private String describeTrack(AudioItem item) {
        // Starts empty, so an item with neither a title nor a URI yields the listening_to text
        // with an empty track part.
        String trackTitle = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                trackTitle = name;

                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                // The bracketed part lists only the fields that are present, in the order album,
                // artist, year, separated by commas. Example: title "Song", album "A", no artist,
                // year "1999" gives "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";

                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle += ")";
                }

                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                // Without a title the URI alone is used, if there is one.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // The track text is always wrapped in the listening_to string resource.
        return getString(R.string.listening_to, trackTitle);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the content ad layout when the base class signals a delayed ad load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * Requests permission to write to external storage if we don't already have it, then starts
     * the SetRingtoneService.
     *
     * @param requestType What kind of sound to set (1 ringtone, 2 notification, 3 alarm).
     * @param itemIndex Item in the list that was selected.
     */
    private void requestStoragePermission(final int requestType, final int itemIndex) {
        // Both values are stored before asking because the permission result only returns the
        // request code; onRequestPermissionsResult reads the track index from
        // pendingPermissionType.
        pendingPermissionRequest = requestType;
        pendingPermissionType = itemIndex;

        final String writeExternalStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // When storage permission is missing, the request code passed to the system is the sound
        // kind (1, 2 or 3), which onRequestPermissionsResult switches on.
        if (ContextCompat.checkSelfPermission(this, writeExternalStorage) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the user first sees an
            // explanation; OK sends the request, while Cancel, a back press or touching outside
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio247836.this, new String[]{writeExternalStorage}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
            } else {
                // No rationale needed, so the system prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{writeExternalStorage}, requestType);
            }
        } else {
            // Permission already held: the sound is set at once. A requestType other than 1 to 3
            // starts nothing, and in every case the pending values are cleared.
            switch (requestType) {
                case 1:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /*
     * Starts a load of the playlist if needed. If the load succeeds, expanding may be unnecessary.
     * However if it fails, the next step will be expanding our playlists.
     *
     * @param maxAgeMillis The maximum age in milliseconds of a saved playlist that may be loaded.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // Asks the playlist manager service to load the saved playlist file if it is no older than
        // maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter starts an expansion.
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.action.LOAD", null, this, Radio247836_PlaylistManager.class);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247836_playlist.json");
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /*
     * Asks the user to allow changing system settings before setting a sound.
     *
     * @param requestType What kind of request to make.
     * @param itemIndex Item in the list that was selected.
     */
    private void requestWriteSettingsPermission(int requestType, final int itemIndex) {
        // The request is stored before the dialog so it can be resumed from onActivityResult after
        // the system settings screen closes.
        pendingPermissionRequest = requestType;
        pendingPermissionType = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user can let this package modify
                        // system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norlavan.chinesemusicinstrumental"));
                        // Request code 50 is the value onActivityResult matches to continue with
                        // the storage permission step.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });
    }

    /*
     * Shows a dialog with the given message, using the same listener for both buttons.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // dismissing by back press or outside touch goes to the cancel listener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /*
     * Shows the user a Toast message with the provided info.
     *
     * @param message The message to display.
     */
    private void showToast(String message) {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so each new message replaces the text of the
            // previous one instead of creating another Toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Sets the shuffle mode of the playlists, stores it and shows the given message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The activity's playlist and the service's playlist can be different instances, so both
        // are updated.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Stored under PLAYLIST_MODE, which currentPlaylistMode falls back to when neither a
        // playlist nor the service is available; commit writes synchronously.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /*
     * Sets the repeat mode of the audio service and playlist, stores it and shows the given message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service is changed through its setter and the activity's playlist directly, then the
        // choice is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A shared preferences file for the audio settings, separate from the per-activity file
        // that getPreferences returns and that saveListState writes the list position to.
        return getSharedPreferences("com.norlavan.chinesemusicinstrumental.AudioActivity", Context.MODE_PRIVATE);
    }

    private TextView currentTimeView;

    /*
     * Refresh the text showing the time elapsed in the current track, if any.
     * @param timeStr Text showing the elapsed time.
     */
    private void setCurrentTimeText(String timeStr) {
        // The time view lives in the controls layout inflated from the ViewStub, so it is looked
        // up on first use and cached.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Reset to null in playTrack and onStop; updateNowPlayingUi only writes the service's track
     * title while this is null, so clearing it forces the title to be shown again.
     */
    private TextView titleView;

    /*
     * Tints the player controls and texts with the given color, or with the toolbar theme's
     * color when -1 is passed.
     */
    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch color: the primary color of the toolbar theme is used instead. If
        // that theme attribute is not set, themeAccent keeps its previous value.
        if (swatchColor == -1) {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeAccent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            themeAccent = swatchColor;
        }
        // themeAccentDark defaults to the accent and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        themeAccentDark = themeAccent;
        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            themeAccentDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), themeAccent);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and paints it entirely in the accent color.
            playImage.setColorFilter(themeAccent, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeAccent, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(themeAccent);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(themeAccent);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(themeAccent, PorterDuff.Mode.SRC_IN);
        }
    }

    /*
     * Starts SetRingtoneService to set the selected track as the ringtone, notification or alarm
     * sound, as determined by the ringtoneType passed in.
     *
     * @param itemIndex Index within the track list of the track to set.
     * @param ringtoneType Determines the type of sound to set.
     * @see android.media.RingtoneManager#TYPE_RINGTONE
     * @see android.media.RingtoneManager#TYPE_NOTIFICATION
     * @see android.media.RingtoneManager#TYPE_ALARM
     */
    private void startSetRingtoneService(int itemIndex, int ringtoneType) {
        // The checks run in order: storage mounted, playlist present, index valid, not a live
        // stream, and for ringtones a phone radio; each failure shows its own toast and nothing is
        // started.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index gives a null item rather than an exception.
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // getRingtoneTypeName throws IllegalArgumentException for any type other than
                    // the three RingtoneManager constants, so callers must pass one of those.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the sound
                            // type; its results are broadcast to SetRingtoneReceiver.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /*
     * Refresh the text showing the current status for what the app is doing or playing,
     * such as the track being prepared for playback or currently playing.
     * @param status Text showing the status.
     */
    private void setTrackTitleText(String status) {
        // The text is stored even when the view cannot be found, so it is still saved with the
        // instance state.
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    /*
     * Starts playing a track using the audio service.
     * @param trackIndex Index of the track within the playlist.
     */
    private void playTrack(int trackIndex) {
        // The playlist's current index is moved first, so the service, which is given this
        // playlist, starts from the chosen track and the list can show the selection.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is fetched through the adapter; if there is no adapter or no bound service,
        // nothing is sent, although the current index has already changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", trackIndex);
            // Starting the service, not just binding, keeps it playing after the activity unbinds
            // in onStop.
            startService(playIntent);
            // Clearing the cached view makes updateNowPlayingUi rewrite the title for the new
            // track.
            titleView = null;
            // If the service is not yet bound, binding is started with the same intent, and the
            // connection callback refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /*
     * Return the name of the string resource associated with the ringtone type specified.
     *
     * @param ringtoneType Type of ringtone RINGTONE, NOTIFICATION, or ALARM
     * @return The name of the resource.
     * @throws IllegalArgumentException if the ringtoneType argument is invalid.
     * @see android.media.RingtoneManager
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        // Maps a RingtoneManager type to its display name; any other value throws.
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row that no longer has an adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Gets the event name used for analytics.
     */
    private static String getAnalyticsEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /*
     * Called by each view in the track list when the user touches and holds on the track that view
     * represents, to show its context menu.
     *
     * @param menu The menu to use.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each menu entry uses its group ID to encode the action and its item ID to carry the
        // playlist index, which onContextItemSelected reads back. With the initial field values,
        // only the track info and share entries are added.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track info dialog for this index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching the check in
            // startSetRingtoneService.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /*
     * Called when the user selects a context menu item.
     *
     * @param item The item that is being selected.
     * @return return false to allow normal context menu processing to proceed, true to consume it
     * here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item ID is the playlist index stored by onCreateItemContextMenu; -1 means the item
        // is not one of these and is handed to the base class.
        int id = item.getItemId();
        if (id != -1) {
            int groupID = item.getGroupId();
            switch (groupID) {
                case 1: // Set ringtone
                    if (ringtoneAllowed) {
                        // Below API 23, or when system settings are already writable, only storage
                        // permission is needed; otherwise the write-settings screen comes first
                        // and onActivityResult continues the chain. Groups 2 and 3 follow the same
                        // path.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
                            requestStoragePermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2: // Set notification sound
                    if (notificationAllowed) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
                            requestStoragePermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3: // Set alarm sound
                    if (alarmAllowed) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || canWriteSettings()) {
                            requestStoragePermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4: // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            // Fetch info, if any, for the item that was long-touched.
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                // Falls back to a listening-to text with the app name when the
                                // description comes out empty.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: { // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingAudioItem to decide which lookup to start.
                            pendingAudioItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: { // Download, then play
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        // Only cacheable, non-live items can be downloaded.
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            // Each call takes a fresh request code: PendingIntents are matched
                            // without comparing extras, so reusing a code could make one track's
                            // autoplay intent stand in for another's.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = cacheItem.title;
                            Intent autoplayIntent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.PLAY", null, this, AudioService.class);
                            autoplayIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", id);
                            autoplayIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                            }
                            autoplayIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Radio247836_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio247836_PlaylistManager.createLoadIntent(this, "Radio247836_playlist.json");
                            // A second PendingIntent reloads the saved playlist, letting the
                            // service rebuild the playlist if it needs to before playing the
                            // downloaded track.
                            autoplayIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The play intent is wrapped so the cache service can fire it when the
                            // download finishes, starting playback of the given track index.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                            if (pendingIntent != null) {
                                // When the cache service is bound it is called directly; otherwise
                                // it is started with a DOWNLOAD intent carrying the same URI,
                                // autoplay flag and pending intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(cacheItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", cacheItem.uri);
                                    intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", true);
                                    intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            // Download without playing: through a DOWNLOAD intent with autoplay
                            // off when the cache service is not bound, or through downloadIfNeeded
                            // when it is.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadIfNeeded(cacheItem.uri);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling a download needs a bound cache service; without one nothing
                    // happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            audioCacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the selected track.
                case 14:
                case 15: // Play
                    playTrack(id);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the service holds this playlist and the
                        // long-pressed row is its current track, so another track's menu cannot
                        // pause what is playing.
                        boolean isSelectedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isSelectedItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        boolean isSelectedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isSelectedItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: { // Start over from the beginning
                    if (audioService != null && playlist != null) {
                        boolean success = false;
                        // Start-over seeks the service to 0 when the row is the current track and
                        // resets the row's cache priority to 0 if the cache service is bound;
                        // either change counts as success.
                        boolean isSelectedItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isSelectedItem) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(id), 0);
                            }
                            success = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(id), 0);
                            success = true;
                        }
                        // The list is redrawn only when something changed, so rows can show the
                        // new state.
                        if (success) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: { // Delete download
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if (cacheItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", cacheItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(cacheItem.uri);
                            }
                        }
                    }
                    break;
                }
                default:
                    // Groups not listed here go to the base class; every handled group returns
                    // true, even when it did nothing.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        // An item ID of -1 is always left to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247836_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen started with code 50; the permission is checked
        // again with canWriteSettings because the result code is not used.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues with the storage step only when a request is still pending; otherwise
                // the pending values are cleared.
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and asks it to play the playlist's
                    // current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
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
                // When the service holds this playlist, previous and next are sent to it;
                // otherwise only the list's selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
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
                if (isPlayingThisPlaylist()) {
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
                // Toggles between sequential and shuffle and shows which one is now active.
                if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // a null repeat mode counts as OFF.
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
            }
        }
    }

    /*
     * This is called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after previously being
     *                           shut down then this Bundle contains the data it most recently supplied in onSaveInstanceState(Bundle).
     *                           Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BroadcastReceiver(s) used to listen for messages broadcast by service(s).
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247836_activity_title);

        // Load the radio controls layout into the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls layout must be inflated before the buttons below can be found; with
            // NO_ID the inflated root keeps the id it has in its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up click handlers for media player buttons.
        if (playButton == null) {
            // Each button is found once and gets this activity as its click listener; a missing
            // button is skipped.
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

        // The list view is required here; it gets a fixed size and a vertical linear layout
        // manager that saveListState and restoreListPosition use.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set the theme index.
        if (themeIndex == -1) {
            // Resolved once; the field is -1 until then.
            themeIndex = AppInfo.getThemeId(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // Restore state after screen rotation or other configuration change that destroyed
            // this activity.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // trackInfoPending is set when the info dialog was showing or a lookup was running,
            // and below it changes the maximum age passed to the playlist load.
            trackInfoPending = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is shown again at once so the title does not flicker empty
            // after recreation.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            progressRefreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (intent != null) {
            // The launching intent can name a track to auto-play; a launch flagged as coming from
            // a notification suppresses auto-play of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            startedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from a notification auto-plays, so recreation
        // after a rotation does not restart playback.
        autoPlayOnStart = savedInstanceState == null && !startedFromNotification;

        // When the manager is idle, the code decides between loading or expanding the playlist in
        // the background and building it directly here.
        if (!Radio247836_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check whether the app-supplied tracks need to be expanded into a playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio247836_track_types, R.array.Radio247836_track_files);
            // Expandable tracks go through the manager: the saved file is requested and the
            // refresh menu action is kept.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Try to load the saved playlist; if it can't be loaded it gets expanded.
                long maxAgeMillis;
                if (!showingTrackInfo && !trackInfoPending) {
                    // 86,400,000 ms is 24 × 60 × 60 × 1000, so a saved playlist up to a day old is
                    // accepted.
                    maxAgeMillis = 86400000L;
                } else {
                    // While the track info dialog is showing or pending, 0 is passed as the
                    // maximum age instead.
                    maxAgeMillis = 0L;
                }
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // Otherwise the playlist is built synchronously from the four resource arrays,
                // with the same key and settings startPlaylistExpansion uses, and shown at once.
                Playlist.PlaylistExpander pob = new Playlist.PlaylistExpander(this);
                pob.key = "Radio247836/radio_playlist_7";
                final Playlist.PlaylistExpander playlistBuilder = pob.withResources(this, R.array.Radio247836_track_files,
                        R.array.Radio247836_track_titles,
                        R.array.Radio247836_track_descriptions,
                        R.array.Radio247836_track_types);
                // Keeps the user's shuffle choice, starts with repeat off, and uses the class name
                // as the playlist ID.
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = currentPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.playlistId = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already busy, so its result will arrive as a broadcast; only a fresh
            // launch re-checks expandability, since restored state already holds those flags.
            if (savedInstanceState == null) {
                if (Playlist.isExpandable(this, R.array.Radio247836_track_types, R.array.Radio247836_track_files)) {
                    // The playlist can be expanded, so the UI should show the refresh option.
                    playlistExpandable = true;
                    needRefreshAction = true;
                }
            }
            // If the manager is expanding, the refresh spinner is shown, or queued if the menu
            // item does not exist yet.
            if (Radio247836_PlaylistManager.isExpanding(this)) {
                // Playlist manager is already expanding a playlist, so show that in the UI.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the controls use the toolbar theme's color until onToolbarSwatchReady supplies
        // a swatch.
        applyThemeColors(-1);
    }

    /*
     * Creates the track info dialog and the progress dialog shown while getting track info.
     * @param id ID of the dialog being requested.
     * @return The dialog object.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Dialog 2 is the track info dialog; its view is kept in trackInfoView for
                // onPrepareDialog to fill, and both closing paths clear showingTrackInfo.
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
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
                result = builder.create();
                break;
            case 3: {
                // Dialog 3 is the indeterminate progress dialog shown during a lookup.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling it stops the running lookup and removes the dialog, so the
                        // next showDialog(3) builds a fresh one; with no running task, cancelling
                        // does nothing extra.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = pd;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /*
     * Initializes the contents of the Activity's standard options menu. You
     * should place your menu items in to <var>menu</var>.
     *
     * @param menu The options menu in which you place your items.
     * @return You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareAsAction the share item is always shown in the toolbar; otherwise it is
        // removed from the menu.
        if (shareAsAction) {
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

        // The refresh item stays only when a refresh action is needed; if the spinner was
        // requested before the menu existed, it is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant, which also receives the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled, and the references to the pending item and the
        // service are dropped before the base class tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingAudioItem = null;
        audioService = null;

        super.onDestroy();
    }

    /*
     * This hook is called whenever an item in your options menu is selected.
     *
     * @param item The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to
     * proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String shareText = "";
                // Sharing prefers the service's current track: its title unless it is the no-track
                // placeholder, plus the URI for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    boolean hasTitle = title != null && title.length() > 0;
                    if (hasTitle && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the playlist's current item is described
                    // instead, if one is selected.
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                // Anything still empty falls back to the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                success = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;
            // This item only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            // Refresh saves the list position and playlist state, then re-expands the playlist
            // from the resources.
            case R.id.refresh:
                success = true;
                saveListState();
                startPlaylistExpansion();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // The shuffle items leave success false, so the base class is also given the item.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            default:
                break;
        }
        return success || super.onOptionsItemSelected(item);
    }

    /*
     * Update the menu/action bar options.
     *
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return boolean You must return true for the menu to be displayed; if you return false it will not be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /*
     * Saves the list position when the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The list position and play state are saved on every pause, not only when the activity is
        // finishing.
        saveListState();
        changingConfig = false;
    }

    /*
     * Fills the track info dialog, or starts getting the track info for the progress dialog.
     *
     * @param id The ID of the dialog, as given to showDialog(int).
     * @param dialog The dialog object as constructed by onCreateDialog(int).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time showDialog is called: dialog 2 is refilled from the trackInfo fields and
        // dialog 3 starts a lookup.
        switch (id) {
            case 2: // Track info
                // Each row below, with its heading and divider line, is shown when its text is
                // non-empty and hidden with GONE otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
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
                            // The scroll offset is applied in a posted runnable because the scroll
                            // view has not been laid out yet, and scrolling before layout would
                            // have no effect.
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
                break;
            case 3: // Getting track info
                if (pendingAudioItem != null) {
                    final AudioItem item = pendingAudioItem;
                    // Live streams are queried at their URL for listener stats; a URL equal to
                    // lastBadHtml is skipped and the dialog shows the item without stats.
                    if (item.type.isLiveStream()) {
                        // Live streams are queried for their listener stats, unless the URL
                        // already failed.
                        if (shouldQueryUrl(item.uri)) {
                            pendingAudioItem = item;
                            UrlInfoTask task = new UrlInfoTask(new TrackInfoCallback(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                        break;
                    }
                    // Not a live stream: read the info from the app assets or the file.
                    pendingAudioItem = item;
                    // For files, tags are read in the background; the listener clears the pending
                    // state at once and posts the dialog switch to the handler so it runs on the
                    // main thread whatever thread calls back.
                    TrackInfoListener fileInfoTaskResult = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // The file's tags fill the rows setTrackInfo leaves empty.
                                        removeDialog(3);
                                        // setTrackInfo blanks artist, album and year, so when the
                                        // file has no tags those rows end up hidden.
                                        setTrackInfo(item, ListenerStats.empty());
                                        if (info != null) {
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the asset manager; other items are read from their
                    // URI by FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileInfoTaskResult);
                        pendingTask = task;
                        try {
                            // An asset path is relative to the playlist folder when one is set;
                            // for example, folder "radio" and URI "a.mp3" give "radio/a.mp3".
                            String assetsURI = item.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetsURI = playlistFolder + "/" + assetsURI;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetsURI);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(fileInfoTaskResult);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // With no pending item, only an error runnable is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /*
     * Shows the track info dialog for the given item in place of the progress dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Pending state is cleared at once, while the dialog work is posted to run on the main
        // thread.
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed progress dialog so it is not recreated along
                    // with the activity.
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldQueryUrl(item.uri);
                }
            });
        }
    }

    /*
     * Fills the track info texts from the item and, for streams, from its listener stats.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastInfo;
        // Stats count only when they are not the ListenerStats.empty() instance, compared by
        // identity.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a current song title the dialog title becomes the item title, a blank line,
            // then the song, e.g. "Station", "", "Artist - Song".
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            // The stream block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners, and bitrate.
            shoutcastInfo = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are reset so values from a previously shown track do not remain;
        // the file-tag path fills them in afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
     * Returns true if the URL is not the last one that returned bad HTML.
     */
    private boolean shouldQueryUrl(String url) {
        // A null URL is never queried; otherwise only the URL stored in lastBadHtml is refused.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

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

    /**
     * Results of asking the user for permission to write to external storage.
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int).
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the sound kind sent by requestStoragePermission; only the first
        // grant result is checked because one permission is requested, and the track index comes
        // from pendingPermissionType.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtoneService(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Pending values are cleared for every code, including those passed to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /*
     * Called after onStop() when the current activity is being re-displayed to the user (the user has
     * navigated back to it). It will be followed by onStart() and then onResume().
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here: the manager's status decides between
        // re-expanding and loading the saved file with the one-day limit; other statuses do
        // nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            // Expand the playlist again, or load the saved one, depending on the manager's state.
            PlaylistStatus status = Radio247836_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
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
        // Set when the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        changingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Called to retrieve per-instance state from an activity before being killed
     * so that the state can be restored in onCreate(Bundle) or
     * onRestoreInstanceState(Bundle) (the Bundle populated by this method
     * will be passed to both).
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved so onCreate can mark a lookup as pending again.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog, because trackInfoScrollY only holds the
        // value applied when the dialog was filled.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match those onCreate reads back.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRefreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /*
     * Called when the activity is becoming visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // If not bound yet, bind to the audio service.
        if (!serviceBound && !serviceBinding) {
            // Binds only when neither bound nor already binding; BIND_AUTO_CREATE creates the
            // service if it is not running, and the connection callback finishes the setup.
            serviceBinding = true;
            Intent stopIntent = new Intent("com.norlavan.chinesemusicinstrumental.audio.action.START", null, this, AudioService.class);
            stopIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
            bindService(stopIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for changes in the audio player state, such as starting, pausing, or stopping
        // a track, position changes, or errors.
        if (audioServiceReceiver == null) {
            // Receivers are registered with the local broadcast manager, so they only get
            // broadcasts from inside this app; each is created only if onStop has cleared it, so
            // it is never registered twice.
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
            IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service state is already known; when audioService
        // is still null this does nothing and the connection callback refreshes instead.
        updateNowPlayingUi();

    }

    /*
     * Saves the playlist if needed, unbinds from the audio service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written to its file, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio247836_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        // The cache sync task is cancelled; its loop checks isCancelled before each track.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Receivers are unregistered and nulled so onStart registers fresh ones.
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

        // Cached views are dropped so they are looked up again and the title is rewritten on the
        // next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /*
     * Colors the player controls once the toolbar swatch colors are known.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int lightSwatchColor) {
        // -1 means no swatch; otherwise the controls background takes the swatch color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout audio = (LinearLayout) findViewById(R.id.music_controls);
            if (audio != null) {
                audio.setBackgroundColor(toolbarColor);
            }
        }

        // The light swatch tints the controls; -1 makes applyThemeColors fall back to the toolbar
        // theme.
        applyThemeColors(lightSwatchColor);
    }

    /*
     * Starts expanding the app-supplied tracks into the playlist.
     */
    private void startPlaylistExpansion() {
        Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio247836_PlaylistManager.class);
        // A playlist with the same key and settings as the directly built one is passed to the
        // manager through its static setter; the intent itself carries only the resource IDs and
        // the file name.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Radio247836/radio_playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.playlistId = getClass().getName();
        Radio247836_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247836_track_files);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247836_track_titles);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247836_track_descriptions);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247836_track_types);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247836_playlist.json");
        // The manager saves the expanded playlist itself, which is why the PLAYLIST_EXPANDED
        // handler does not save.
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        startRefreshAnimation();
    }

    /*
     * Creates or updates the list adapter for the playlist and starts any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        // Without the list view there is nothing to update, and auto-play is not attempted.
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and afterwards only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio247836));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListState.
        restoreListPosition();
        // Auto-play needs both the playlist and the service, so this runs the same logic as the
        // service connection callback; whichever of the two arrives second starts playback.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: play when the service is stopped, or when it is paused
                // on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request, the method returns without clearing anything.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private Playlist.ShuffleMode currentPlaylistMode() {
        // The shuffle mode comes from the activity's playlist, then from the service, then from
        // the stored preference, and defaults to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                SharedPreferences preferences = getAudioPreferences();
                // The stored text goes through Enum.valueOf, which throws IllegalArgumentException
                // for a name that is not a ShuffleMode.
                mode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // Reads the per-activity preferences file written by saveListState; with nothing saved the
        // list scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /*
     * Stores the list position and the playlist's state and current track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row; -1, meaning no row is fully visible, is stored as
            // 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // The play state and current index are saved together with the list
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Hands the new playlist to the audio service, keeping the service's current track selected.
     */
    private void setPlaylistRef(Playlist newPlaylist) {
        // Passes a new playlist to the service while keeping the service's current track selected
        // in it; nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the new one, no index fix-up is needed and
                // only the play state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A different, non-equivalent playlist is left in the service untouched, and
                    // the method returns before handing anything over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when it still points at the
                    // item the service is playing.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Otherwise the playing item is searched for in the new list, first as
                            // an item, then by URI. Example: service index -1, current item URI U,
                            // U at row 6 of the new list, so row 6 becomes current.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's play state whenever the service already had
                // a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Play and pause occupy one spot with exactly one visible; pause shows only while playing
        // and the service holds this playlist.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void stopBlink() {
        // After stopping, the view is forced visible because the blink could have left it hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetProgress() {
        // The seek bar is looked up lazily and cached until onStop clears it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // Only checks that the service's playlist matches this one; the service's play state is
        // not consulted.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 the permission to modify system settings needs no runtime grant, so this
        // returns true.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having a phone; PHONE_TYPE_NONE means the
        // device has no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means external storage is present with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // When the menu item exists the spinner is shown at once; otherwise the request is
        // remembered so onCreateOptionsMenu can start it.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressRefreshPending = false;
        } else {
            progressRefreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the action view, if any, and any remembered spinner request.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressRefreshPending = false;
    }

    /**
     * Receives messages indicating tasks the set ringtone service has performed.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives messages indicating events that have occurred in Radio247836_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the manager's broadcasts: LOADED and EXPANDED install the manager's playlist,
         * NOT_LOADED starts an expansion, SAVED needs no action, and ERROR stops the spinner when
         * the expansion failed.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // consume is worked out before the playlist is replaced: it is true when the service
            // is bound and either has no playlist or holds one equivalent to the activity's
            // previous playlist, so a service playing an unrelated playlist is not taken over.
            if ("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded from the file system.
                boolean consume = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist is replaced, so the user's current shuffle choice
                // carries over; repeat is always reset to OFF.
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                // The loaded playlist is passed through a static field on the manager, not through
                // the broadcast.
                Playlist pl = Radio247836_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // setPlaylistRef already hands an equivalent playlist to the service, and the
                    // consume step also covers a service that had none.
                    setPlaylistRef(playlist);
                    refreshPlaylistAdapter();
                    // Once loaded, the playlist is saved back through the manager.
                    savePlaylistState();

                    // update audioservice
                    if (consume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // If the service is paused on this playlist, the elapsed time starts blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand it.
                startPlaylistExpansion();
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reload the playlist from the manager class.
                boolean consume = !(audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Same as the load branch, but without saving, since the manager saved after
                // expanding, and the refresh spinner is stopped.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist pl = Radio247836_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistRef(playlist);
                    refreshPlaylistAdapter();

                    // update audioservice
                    if (consume) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist was written to file system
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra goes through Enum.valueOf, which throws for an unknown
                    // name; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop the refresh button animation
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
     * Receives messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This class receives messages from the audio service indicating tasks it has performed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another playlist's
            // playback does not change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.STATE");
                intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for null or
                // unknown text.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and resets the time to
                    // 0:00 while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes everything through updateNowPlayingUi, which also restarts
                    // the once-a-second progress loop.
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused shows the play button and makes the elapsed time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }
                    // Stopped resets progress and blanks the title, unless it already shows the
                    // no-track text.
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn on every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, and the time text is updated even without a
                // seek bar.
                if (seekBar != null) {
                    int audioPosition = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(audioPosition);
                    setCurrentTimeText(TimeFormatter.format(audioPosition));
                } else {
                    int audioPosition = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(audioPosition));
                }
            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty now-playing text shows "no track"; after a stop, other text is blanked so
                // an old title does not reappear.
                String audioDescription = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT");
                String title;
                boolean hasTitle = audioDescription != null && audioDescription.length() != 0;
                if (hasTitle) {
                    title = audioDescription;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitleText(title);
            } else if (!"com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and its message replaces the title when present;
                // TRACK_CHANGED takes no branch.
                String message = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitleText(message);
                }
            }
        }
    }

    private void savePlaylistState() {
        Intent serializerIntent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247836.PlaylistManager.action.SAVE", null, this, Radio247836_PlaylistManager.class);
        serializerIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247836_playlist.json");
        // The playlist is handed over through the manager's static setter before the SAVE intent,
        // which only names the file.
        Radio247836_PlaylistManager.setPlaylist(playlist);
        startService(serializerIntent);
    }

    /*
     * Manage the play time indicator and the play/pause buttons.
     */
    private void updateNowPlayingUi() {
        // Does nothing unless the service holds this playlist.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // Display the title of this track.
                if (titleView == null) {
                    // The title is written only when the cached view is null, which happens the
                    // first time and after playTrack or onStop reset it.
                    setTrackTitleText(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                // While playing, the progress loop is started one second from now.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /*
     * On a background thread, brings the cache status of each playlist track up to date, for
     * example when a downloaded file has been deleted since the last check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio247836 activity;

        /**
         * Checks each playlist track against the cache service and the player, correcting stale
         * states; returns whether any state changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changedTrackStatus = false;
            // Without a playlist or a cache service nothing is checked and the result is false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enableCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // For any other playlist, the empty item stands in for the current track, so
                    // no row matches it.
                    boolean isRelevantPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItemOnService = isRelevantPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++ ) {
                        // Checked before each track so a cancel from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceAddress = item.uri;
                            boolean isCurrentTrackOnAudioService = item.isSameAs(currentItemOnService);
                            if (activity.audioCacheService.hasItem(sourceAddress)) {
                                boolean validatePath;
                                boolean fileIsCached;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceAddress);
                                // A pinned item whose file is gone loses its flag; with caching
                                // disabled the file check is skipped, so the flag is always
                                // cleared. Example: cache off, file present, flag still cleared.
                                if (cacheItem.pinned) {
                                    validatePath = enableCache;
                                    fileIsCached = validatePath && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (!fileIsCached) {
                                        // The downloaded file is gone, so clear the flag.
                                        activity.audioCacheService.setItemFlag(sourceAddress, false);
                                        changedTrackStatus = true;
                                    }
                                } else {
                                    // A downloaded, unpinned item is flagged when its file exists
                                    // and reset to NONE otherwise; either way this counts as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        validatePath = enableCache;
                                        fileIsCached = validatePath && activity.audioCacheService != null &&
                                                (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                        if (fileIsCached) {
                                            activity.audioCacheService.setItemFlag(sourceAddress, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(sourceAddress, CacheItem.CacheState.NONE);
                                        }
                                        changedTrackStatus = true;
                                    }
                                }

                                CacheItem.CacheState downloadStatus = cacheItem.state;
                                // Queued items are downloaded when auto-download is on; a PLAYING
                                // or STREAMING mark on any row other than the service's current
                                // track of this playlist is changed to STOPPED.
                                if (autoDownload && downloadStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadIfNeeded(item.uri);
                                    }
                                } else if ((downloadStatus == CacheItem.CacheState.PLAYING || downloadStatus == CacheItem.CacheState.STREAMING)
                                        && (!isRelevantPlaylist || !isCurrentTrackOnAudioService)) {
                                    // Only the service's current track can be playing.
                                    activity.audioCacheService.setItemStatus(sourceAddress, CacheItem.CacheState.STOPPED);
                                    changedTrackStatus = true;
                                }
                            }
                            // The service's current track is marked STREAMING, PLAYING or PAUSED
                            // to match the player; a stopped player leaves the mark unchanged.
                            if (isRelevantPlaylist && isCurrentTrackOnAudioService) {
                                // Reflect what the service is doing with the current track.
                                if (activity.audioService.isPlaying()) {
                                    // Streaming and playing a cached file are kept apart so the
                                    // row can show which one is happening.
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(sourceAddress, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(sourceAddress, CacheItem.CacheState.PLAYING);
                                    }
                                    changedTrackStatus = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(sourceAddress, CacheItem.CacheState.PAUSED);
                                    changedTrackStatus = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no playback marks are set.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++ ) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceAddress = item.uri;
                            if (activity.audioCacheService.hasItem(sourceAddress)) {
                                boolean validatePath;
                                boolean fileIsCached;
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(sourceAddress);
                                if (cacheItem.pinned) {
                                    validatePath = enableCache;
                                    fileIsCached = validatePath && activity.audioCacheService != null && (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                    if (!fileIsCached) {
                                        // The downloaded file is gone, so clear the flag.
                                        activity.audioCacheService.setItemFlag(sourceAddress, false);
                                        changedTrackStatus = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        validatePath = enableCache;
                                        fileIsCached = validatePath && activity.audioCacheService != null &&
                                                (cacheItem.fileName != null && cacheItem.fileName.length() > 0) &&
                                                new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists();
                                        if (fileIsCached) {
                                            activity.audioCacheService.setItemFlag(sourceAddress, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(sourceAddress, CacheItem.CacheState.NONE);
                                        }
                                        changedTrackStatus = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // true makes onPostExecute redraw the list.
            return changedTrackStatus;
        }

        @Override
        protected void onPostExecute(Boolean statusChanged) {
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && statusChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


}
