/*
 * Shows a radio station's track list and playback controls, and drives playback through a bound
 * AudioService, which it also reads for state. On creation the playlist is either built directly
 * from resource arrays or requested from Radio247837_PlaylistManager, which loads a saved JSON
 * copy or expands the resource arrays and reports back through local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist handed to the service. AudioServiceReceiver
 * follows playback state broadcasts to update the play and pause buttons, the title and elapsed
 * time, and a blinking time display while paused. Per-track context menu actions cover ringtone,
 * notification and alarm setting behind storage and system-settings permission checks, sharing,
 * track info dialogs and cache downloads. Receivers and the service binding are set up in onStart
 * and torn down in onStop, where an expandable playlist is also saved.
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

import com.norlavan.chinesemusicinstrumental.AudioService.PlaybackState;
import com.norlavan.chinesemusicinstrumental.CacheItem.CacheState;
import com.norlavan.chinesemusicinstrumental.Playlist.AdvanceReason;
import com.norlavan.chinesemusicinstrumental.Playlist.ExpandMode;
import com.norlavan.chinesemusicinstrumental.Playlist.RepeatMode;
import com.norlavan.chinesemusicinstrumental.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio247837 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    /**
     * Theme id resolved once in onCreate while the value is still -1; the share actions use it to
     * look up the app name when no track text is available.
     */
    int appDefaultId = -1;
    private AudioService audioService = null;
    private AudioCacheService cacheService = null;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences at the start of each onStart.
     */
    private PlayerType sourceMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    // Track info
    private View trackInfoView;
    /**
     * Contents of the track info dialog (id 2); every field is written to the saved instance state
     * and read back in onCreate, so the dialog survives rotation with the same text and scroll
     * offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info dialog 3 is currently fetching; non-null means a fetch is in progress, and a
     * restored non-null value makes onCreate pass a zero age limit to the playlist load.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so the progress dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats lookup returned nothing, so dialog 3 skips asking
     * that stream again; volatile because the stats callback that writes it may run off the main
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expansion by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not opened from the notification; whichever of
     * refreshPlaylistView or onServiceConnected can act first consumes it by starting track 0,
     * then clears it.
     */
    private boolean startPlaybackOnLoad;
    private boolean cacheBound;
    private boolean retainingConfig;
    // Playlist
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh menu item is kept; it is removed from the menu when false.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Action code (1 ringtone, 2 notification, 3 alarm) and list position remembered across
     * permission prompts and the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingItemIndex = -1;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private String statusText;
    private ImageButton playButton, pauseButton, stopButton;
    private SeekBar seekBar;
    private Toast toast = null;
    private TextView currentTimeView, titleView;
    private int accentColor = 0xdfffffff; // Default theme color
    private int secondaryColor = 0xdfffffff; // Default theme color
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Toggled by the blink runnable on each tick so the time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkController;
    /**
     * Created when the activity is constructed and used to move track info results from background
     * callbacks onto the thread that owns the dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * precedence over startPlaybackOnLoad and is reset to -1 after its first use.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; the same object is used by onStart and playTrack for binding and
     * by onStop for unbinding.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The service comes from the reference carried by the binder; it may yield null, which
        // every later use below checks for.
        public final void onServiceConnected( ComponentName className, IBinder serviceBinder ) {
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // Reconnecting while the service is paused on this playlist restarts the blinking time
            // display that the Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == PlaybackState.Paused) {
                    if (blinkController != null)
                        blinkController.start();
                }
            }
            // Reconciles the two playlists: an empty service playlist is replaced by ours, and one
            // that isSameAs ours replaces our object, so later index and mode changes made here
            // are seen by the service on the same instance.
            if (playlist != null && audioService != null) {
                Playlist samplePlaylist = audioService.getPlaylist();
                if (samplePlaylist == null || samplePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(samplePlaylist)) {
                    // Make sure we have the same object
                    playlist = samplePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(samplePlaylist);
                    }
                }
                // Autoplay may only take over a service that is stopped, or paused on a different
                // playlist; a playing service is never interrupted. Example: the service paused on
                // another station gives true, while the service paused on this same playlist gives
                // false.
                boolean canTakeOver = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track from the intent wins over plain autoplay; both flags are
                // cleared here even when takeover is refused, so the launch never autoplays later.
                if (autoPlayTrack >= 0) {
                    if (canTakeOver)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                } else if (startPlaybackOnLoad) {
                    if (canTakeOver)
                        playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // clears it.
        public final void onServiceDisconnected( ComponentName arg0 ) {
            serviceBound = false;
        }
    };
    /**
     * Cache service connection; once connected it selects the shared cache data file and preloads
     * this activity's own cache file before any cache lookups use it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected( ComponentName className, IBinder serviceBinder ) {
            cacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadCache("Radio247837_cache.dat");
        }

        public final void onServiceDisconnected( ComponentName arg0 ) {
            // Clearing the flag and loader marks the cache as unavailable; menu actions then fall
            // back to sending intents to AudioCacheService.
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Polls the service position once a second while playback runs, re-posting itself on the seek
     * bar when present and on the time view otherwise; it stops re-posting as soon as the service
     * reports not playing, so a new post is needed after resuming.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none yet, which is shown as 0:00
                    // rather than formatted.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // If playing, schedule the progress updater to run again in a second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else { // seekBar == null
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String time_s = TimeFormatter.format(seekPosition);
                        setTimeText(time_s);
                    } else {
                        setTimeText("0:00");
                    }
                    // If playing, schedule the progress updater to run again in a second
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The blink runnable flips the time view between visible and invisible on each run, which is
     * how the paused state is shown; it does nothing until the time view has been found.
     */
    public Radio247837() {
        blinkController = new BlinkController(new Runnable() {
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the share text for one item: the title, then a parenthesised list of whichever of
     * artist, album and year are non-empty in that order, then the URI for remote items, all
     * passed through the listening_to string. Example: title Song, artist Ann, album Live gives
     * Song (Ann, Live).
     */
    private String buildNowPlayingText(AudioItem item) {
        String text_s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_album = album != null && album.length() > 0;
                boolean has_year = year != null && year.length() > 0;
                // Each part is preceded by a comma only when an earlier part was written, so album
                // and year alone give (Live, year) and year alone gives (year).
                if (has_artist || has_album || has_year) {
                    text_s = title + " (";
                    if (has_artist) {
                        text_s += artist;
                        if (has_album)
                            text_s += ", " + album;
                        if (has_year)
                            text_s += ", " + year;
                    } else {
                        if (has_album) {
                            text_s += album;
                            if (has_year)
                                text_s += ", " + year;
                        } else if (has_year) {
                            text_s += year;
                        }
                    }
                    text_s += ")";
                } else {
                    text_s = title;
                }
                // Remote items get their URI after a space so the shared text lets others open the
                // stream.
                if (item.isRemote()) {
                    if (text_s.length() > 0)
                        text_s += " ";
                    text_s += item.uri;
                }
            } else {
                // With no title the URI alone is used; with neither, the listening_to string
                // receives an empty argument.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text_s = item.uri;
            }
        }
        return getString(R.string.listening_to, text_s);
    }

    /**
     * Records the pending action and position, then checks storage write permission; without it
     * the method asks, with a rationale dialog when the platform says one is due, and returns,
     * leaving onRequestPermissionsResult to finish with the same code. With permission it sets the
     * sound immediately and clears the pending state.
     */
    private void checkPermissionAndSet( final int resultCode, final int position ) {
        pendingRequestCode = resultCode;
        pendingItemIndex = position;
        // Check for permission
        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, the rationale dialog is shown first and the request
            // is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {
                // Show the user why we need this permission
                final String message = getString( R.string.file_save_permission_request );
                showDialog( message, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending action code, which
                                // onRequestPermissionsResult maps back to the sound type.
                                ActivityCompat.requestPermissions( Radio247837.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode );
                                break;
                            // Cancel or any other button drops the pending action so a later
                            // permission result cannot apply it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel( DialogInterface dlg ) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                } );
            } else {
                ActivityCompat.requestPermissions( this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, resultCode );
            }
            return;
        }
        // Codes 1, 2 and 3 select ringtone, notification and alarm; any other code does nothing
        // but still clears the pending state.
        switch (resultCode) {
            case 1: {
                setRingtoneFromItem( position, RingtoneManager.TYPE_RINGTONE );
                break;
            }
            case 2: {
                setRingtoneFromItem( position, RingtoneManager.TYPE_NOTIFICATION );
                break;
            }
            case 3: {
                setRingtoneFromItem( position, RingtoneManager.TYPE_ALARM );
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // Private methods
    private boolean hasPhoneRadio() {
        // Returns true when no telephony service is available and false only when the phone type
        // is NONE; ringtone setting and its menu entry are refused when this is false.
        final TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getEventName() {
        // Always yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shared preference file holding the shuffle and repeat modes, unlike the scroll position,
     * which goes to this activity's own preferences via getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences( "com.norlavan.chinesemusicinstrumental.AudioActivity", Context.MODE_PRIVATE );
    }

    /**
     * Resolves the shuffle mode from the stored preference first, then the local playlist, then
     * the service, then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString( "PLAYLIST_MODE", null );
        // The stored text must match a ShuffleMode constant name; Enum.valueOf throws
        // IllegalArgumentException otherwise.
        ShuffleMode shuffleMode = storedMode != null ? ShuffleMode.valueOf( storedMode ) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Writes the mode to both the local and the service playlist, which may be separate objects,
     * persists it synchronously with commit, and shows the message only when it is non-empty.
     */
    private void setPlaylistMode( ShuffleMode shuffleMode, String message ) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        // The service playlist is read before updating because it can differ from the local one
        // when another playlist is playing.
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast( message );
        }
    }

    /**
     * Same pattern as setPlaylistMode for the repeat mode: service first, then the local playlist,
     * then the preference and optional toast.
     */
    private void setRepeatMode( RepeatMode repeatMode, String message ) {
        if (audioService != null) {
            audioService.setRepeatMode( repeatMode );
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString( "REPEAT_MODE", repeatMode.name() );
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast( message );
        }
    }

    /**
     * Scrolls the list to the saved first-visible index, which defaults to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if (prefs != null) {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if (layoutManager != null) {
                layoutManager.scrollToPosition( listIndex );
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, so 0 is stored instead.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt( "listIndex", listIndex );
                    if (playlist != null) {
                        prefsEditor.putString( "playerState", playlist.playerState.name() );
                        prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static setter and then starts the SAVE action;
     * the setter must run first because the intent carries only the file name, not the playlist.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.action.SAVE",
                null, this, Radio247837_PlaylistManager.class );
        saveIntent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247837_playlist.json" );
        Radio247837_PlaylistManager.setCurrentPlaylist( playlist );
        startService( saveIntent );
    }

    /**
     * Attaches a new adapter on first use or swaps the playlist into the existing one, restores
     * the scroll position, and then runs the pending autoplay if the service is already bound;
     * when it is not, onServiceConnected performs the same step later.
     */
    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter( new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio247837 ) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist( playlist );
            }
        }
        // Restoring here places the list at the saved row after every playlist swap, not just on
        // creation.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Same takeover rule as onServiceConnected: start only when the service is stopped or
            // paused on another playlist.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs( audioService.getPlaylist() );
                if (audioService.isStopped() || (audioService.isPaused() && isPlaying == false)) {
                    // Make current playlist
                    playTrack( autoPlayTrack );
                }
                autoPlayTrack = -1;
            } else {
                // With neither an explicit track nor autoplay pending, the early return leaves
                // startPlaybackOnLoad untouched.
                if (startPlaybackOnLoad) {
                    boolean isPlaying = playlist.isSameAs( audioService.getPlaylist() );
                    if (audioService.isStopped() || (audioService.isPaused() && isPlaying == false)) {
                        // Make current playlist
                        playTrack( 0 );
                    }
                } else {
                    return;
                }
            }
            startPlaybackOnLoad = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given age limit; the answer
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent(
                "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.action.LOAD",
                null, this, Radio247837_PlaylistManager.class );
        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247837_playlist.json" );
        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * Builds a template playlist that carries the key, modes and id but not the tracks, registers
     * it with the manager, and asks the manager to fill it from the four resource arrays and save
     * it; the result arrives as PLAYLIST_EXPANDED, which stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio247837_PlaylistManager.class );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
        builder.key = "Radio247837/radio_playlist_8";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        // The repeat mode is reset to OFF here, and the receivers do the same when the result
        // arrives, whatever mode was stored.
        builder.repeatMode = RepeatMode.OFF;
        builder.playlistId = Radio247837.this.getClass().getName();
        Playlist samplePlaylist = builder.build();
        Radio247837_PlaylistManager.setCurrentPlaylist( samplePlaylist );

        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247837_track_files );
        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247837_track_titles );
        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247837_track_descriptions );
        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247837_track_types );
        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247837_playlist.json" );
        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshAnimation();
    }

    // Action toggle methods
    private void startRefreshAnimation() {
        // Without the menu item yet, only the flag is set; onCreateOptionsMenu checks it and
        // starts the animation once the refresh item exists.
        if (refreshMenuItem == null) {
            // Progress should be shown for action when it is available
            progressWhenReady = true;
        } else {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );
            // No further update needed
            progressWhenReady = false;
        }
    }

    /**
     * Removing the action view restores the plain refresh icon; the flag is cleared even when no
     * menu item exists so a later menu creation does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView( refreshMenuItem, null );
        progressWhenReady = false;
    }

    /**
     * Reuses one Toast instance, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private void showToast( String message ) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if (toast != null) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument;
     * dismissing without a button goes to the cancel listener.
     */
    private void showDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel_listener ) {
        AlertDialog.Builder builder = new AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancel_listener );
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Explains the system-settings write permission and, on OK, opens the settings screen for this
     * package with request code 50; onActivityResult then re-checks and resumes the pending action
     * stored here.
     */
    private void showDialog( final int messageId, final int position ) {
        pendingRequestCode = messageId;
        pendingItemIndex = position;
        String message = getString( R.string.write_settings_permission_request );
        showDialog( message, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int which ) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                        intent.setData( Uri.parse( "package:com.norlavan.chinesemusicinstrumental" ) );
                        startActivityForResult( intent, 50 );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel( DialogInterface dlg ) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        } );
    }

    /**
     * Refreshes the title, time and buttons only while the service plays this playlist. The title
     * is set only while titleView is null, which playTrack and onStop arrange by clearing it, and
     * the one-second progress updater is started when playback is running.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null)
                    setTitleText( audioService.getTrackTitle() );
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText( TimeFormatter.format( seekPosition ) );
                } else {
                    setTimeText( "0:00" );
                }
                // If playing, schedule the progress updater to run again in a second
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed( progressUpdater, 1000 );
            } else {
                setTimeText( "0:00" );
            }
            updatePlayButtons( audioService.isPlaying() );
        }
    }

    /**
     * Runs on the handler because the stats callback may arrive off the main thread. Dialog 3
     * (progress) is replaced by dialog 2 (info). ListenerStats.empty() is compared by identity as
     * the marker for no stats.
     */
    void showTrackInfo( final AudioItem item, final ListenerStats stats ) {
        // Clearing these first marks the fetch as finished before the result is posted, so the
        // progress dialog's cancel handler no longer finds a task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        final Handler handler = this.handler;
        if (handler != null) {
            handler.post( new Runnable() {
                public void run() {
                    removeDialog( 3 );
                    String status_s;
                    // Only real stats fill the status section; null or the empty marker leaves it
                    // blank, which hides that section in onPrepareDialog.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String title = item.title;
                        String nl = System.getProperty( "line.separator" );
                        // A song title from the stream is added under the station title after a
                        // blank line. Example: title Station with song Tune gives Station, a blank
                        // line, then Tune.
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = title + nl + nl + stats.getSongTitle();
                        else
                            trackInfoTitle = title;
                        // online is non-zero for an online stream; the status block lists online
                        // state, current and unique listeners, peak, maximum and bitrate on
                        // separate lines.
                        status_s = getString( stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) + nl +
                                getString( R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners ) + nl +
                                getString( R.string.metadata_peak_listeners, stats.peakListeners ) + nl +
                                getString( R.string.metadata_max_listeners, stats.maxListeners ) + nl +
                                getString( R.string.metadata_bitrate, stats.bitrate );
                    } else {
                        trackInfoTitle = item.title;
                        status_s = "";
                    }
                    trackInfoShoutcast = status_s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    isNewBadHtml( item.uri );
                }
            } );
        }
    }

    // Matches the playlist's current track to the one the service is playing, then hands it to the service
    private void copyPlaybackState( Playlist newPlaylist ) {
        // Works only when both the service and the new playlist exist; the service always ends up
        // holding the new playlist with player type 3.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist already equals the current one, the new playlist's
                // index is left alone; otherwise the new playlist must be the same station, or
                // nothing changes.
                if (!servicePlaylist.isEqualTo( playlist )) {
                    if (!servicePlaylist.isSameAs( newPlaylist )) {
                        return;
                    }
                    // The service's own index is trusted only if its item matches the item the
                    // service is actually on; otherwise the item is looked up in the new playlist,
                    // first as an item and then by URI. Example: an item moved from row 2 to row 5
                    // is found at 5 and becomes current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() )) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf( item );
                            if (index == -1) {
                                index = newPlaylist.indexOfUri( item.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex( index )) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The service's playback state is copied so the list rows show the right play or
                // pause indicator.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file existing at the service's
     * cached path; it touches the file system and is called from CacheSyncTask's background work.
     */
    private boolean isCached( String fileName ) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File( cacheService.getCachedFilePath( fileName ) ).exists();
    }

    /**
     * The text is also kept in statusText, which is saved in the instance state and compared
     * against the no_track string by the Stopped handling.
     */
    private void setTitleText( String title ) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById( R.id.track_title );
        }
        if (titleView != null) {
            titleView.setText( title );
        }
    }

    /**
     * Refuses, with a toast for each case, when external storage is not mounted, there is no
     * playlist, the position is invalid, the item is a live stream, or a ringtone is asked for on
     * a device without phone radio; otherwise SetRingtoneService does the work, reporting through
     * RINGTONE_SET or ERROR broadcasts.
     */
    private void setRingtoneFromItem( final int position, final int type ) {
        if (isExternalStorageReady()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex( position ))
                    item = playlist.getItem( position );
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
                    } else if (hasPhoneRadio() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    } else {
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            }
        } else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * A color of -1 means none was supplied, so the accent is resolved from the toolbar theme; the
     * accent then tints the play, pause and stop images and colors the title and time texts.
     */
    private void applyThemeColor( final int primaryColor ) {
        if (primaryColor != -1) {
            accentColor = primaryColor;
        } else {
            // Find theme color
            int themeResId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
            if (themeResId != 0) {
                accentColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, themeResId ) );
            }
        }
        secondaryColor = accentColor;
        int themeResId = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, themeResId ), accentColor );
        }
        ImageView playImage = (ImageView)findViewById( R.id.play );
        if (playImage != null) {
            playImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pauseImage = (ImageView)findViewById( R.id.pause );
        if (pauseImage != null) {
            pauseImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
        TextView titleText = (TextView)findViewById( R.id.track_title );
        if (titleText != null) {
            titleText.setTextColor( accentColor );
        }
        TextView timeText = (TextView)findViewById( R.id.time_current );
        if (timeText != null) {
            timeText.setTextColor( accentColor );
        }

        ImageView stopImage = (ImageView)findViewById( R.id.stop );
        if (stopImage != null) {
            stopImage.setColorFilter( accentColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Finds the time view lazily, so calls made before the controls are inflated are ignored.
     */
    private void setTimeText( String time ) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById( R.id.time_current );
        if (currentTimeView != null) {
            currentTimeView.setText( time );
        }
    }

    /**
     * Only the three RingtoneManager types are valid; any other throws IllegalArgumentException,
     * and every caller passes one of the three.
     */
    private String getSoundTypeName( int type ) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException( "Invalid type: " + type );
            }
        }
        return getString( resId );
    }

    /**
     * True when the URL is non-null and differs from the last failed stream; a null URL gives
     * false, so dialog 3 then shows the item without stats.
     */
    private boolean isNewBadHtml( String url ) {
        return url != null && url.equals( lastBadHtml ) == false;
    }

    /**
     * Makes the index current locally, fetches the item through the adapter, and, when the service
     * is available, hands over the playlist and starts the play action with that index. The list
     * view and its adapter must already exist here.
     */
    private void playTrack( int index ) {
        if (playlist != null) {
            playlist.setCurrentIndex( index );
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem( index ) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist( playlist );
            audioService.playerType = 3;
            audioService.setAutoPlay( false );
            Intent playIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", index );
            startService( playIntent );
            // Clearing titleView lets updateNowPlaying write the new title once the view is looked
            // up again.
            titleView = null;
            // bindPending stops onStart from binding a second time while this bind is still
            // connecting; the flag value 1 is Context.BIND_AUTO_CREATE.
            if (!serviceBound) {
                bindPending = true;
                bindService( playIntent, this.playerConnection, 1 );
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Identity by isSameAs, not object equality, so a reloaded copy of this station's playlist
     * still counts as current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Play and pause are shown alternately; a playing service counts as playing here only when it
     * plays this playlist, so another station's playback shows the play button.
     */
    private void updatePlayButtons( boolean isPlaying ) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        // Play button
        if (playButton == null)
            playButton = (ImageButton)findViewById( R.id.play );
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        // Pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById( R.id.pause );
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs a user grant checked with
     * Settings.System.canWrite; earlier versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite( this );
        } else {
            return true;
        }
    }

    /**
     * Ringtone setting is refused unless external storage reports MEDIA_MOUNTED; a read-only mount
     * also fails.
     */
    private static boolean isExternalStorageReady() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals( state );
    }

    // Overridden Andromo methods
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Radio247837_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is asked with the name material as it stands.
        boolean reachable = parentChecker.isReachable( this, "material" );
        return reachable;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
     * Loads the banner into the same content ad layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    /**
     * Inflates the radio controls, wires the buttons and list, restores saved dialog and menu
     * state, reads autoplay extras, then starts or resumes playlist loading; the service is bound
     * later in onStart, so no playback starts from here directly.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.broadcastManager = LocalBroadcastManager.getInstance( this );
        this.setToolbarTitle( R.string.Radio247837_activity_title );
        // The controls stub is swapped to the radio layout before inflating; if inflation yields
        // nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if (stub != null) {
            stub.setLayoutResource( R.layout.radio_controls );
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId( -1 );
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility( View.GONE );
            }
        }
        // Buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById( R.id.play );
        }
        if (playButton != null) {
            playButton.setOnClickListener( this );
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById( R.id.pause );
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener( this );
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById( R.id.stop );
        }
        if (stopButton != null) {
            stopButton.setOnClickListener( this );
        }
        // Playlist view
        this.playlistView = (RecyclerView)findViewById( R.id.recycler );
        // The recycler must be in the layout; the list size changes do not alter its dimensions,
        // so fixed size is declared.
        this.playlistView.setHasFixedSize( true );
        this.layoutManager = new LinearLayoutManager( this );
        this.playlistView.setLayoutManager( this.layoutManager );
        if (appDefaultId == -1)
            appDefaultId = AppInfo.getThemeId( this );
        // Stays true unless a pending info fetch is restored; it only chooses the age limit passed
        // to loadPlaylist.
        boolean autoPlay = true;
        // Restore instance state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if (pendingTrackItem != null)
                autoPlay = false;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if (statusText != null)
                setTitleText( statusText );
            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        boolean intentExtra = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are read on every creation, including recreation after rotation.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intentExtra = intent.getBooleanExtra( "fromNotification", false );
        }
        startPlaybackOnLoad = !(savedInstanceState != null || intentExtra); // Only without saved state and when not opened from the notification
        // Initialize the playlist
        boolean isLoading = Radio247837_PlaylistManager.isLoading( this );
        // When the manager is already loading, for example after rotation, no new request is sent;
        // the result reaches the receiver registered in onStart.
        if (!isLoading) {
            // No playlist loaded or loading yet, we always need to attempt expanding if it can be expanded
            playlistExpandable = Playlist.isExpandable( this, R.array.Radio247837_track_types, R.array.Radio247837_track_files );
            // Expandable resources go through the manager, so the refresh action is offered and
            // the saved copy is loaded first.
            if (playlistExpandable) {
                // This Activity can expand its playlist
                refreshNeeded = true;
                // The age limit is 0 while track info is shown or being fetched, otherwise
                // 86400000 ms, which is 24 h (24 x 60 x 60 x 1000).
                long maxAgeMillis = (showingTrackInfo || autoPlay == false) ? 0 : 86400000L;
                loadPlaylist( maxAgeMillis );
            } else {
                // Build the playlist directly from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander( this );
                builder.key = "Radio247837/radio_playlist_8";
                builder = builder.withResources( this, R.array.Radio247837_track_files, R.array.Radio247837_track_titles, R.array.Radio247837_track_descriptions, R.array.Radio247837_track_types );
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.playlistId = Radio247837.this.getClass().getName();
                // No broadcast will follow in this branch, so the list is filled right away.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after recreation the bundle already
                // restored them.
                playlistExpandable = Playlist.isExpandable( this, R.array.Radio247837_track_types, R.array.Radio247837_track_files );
                refreshNeeded = playlistExpandable;
            }
            // An expansion still running resumes the refresh animation, deferred until the menu
            // exists.
            if (Radio247837_PlaylistManager.isExpanding( this )) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        // Initialize banner ad. We don't necessarily care if it loads
        AdHelper.loadAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
        final Display display = ((WindowManager)getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // The theme color is applied now and again in onToolbarSwatchReady when the toolbar colors
        // arrive.
        applyThemeColor( -1 );
    }

    /**
     * A primary color of -1 leaves the controls background alone; the accent is passed on, where
     * -1 again means resolve from the theme.
     */
    @Override
    protected void onToolbarSwatchReady( int primaryColor, int accentColor ) {
        // Set music controls background to match toolbar
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout ll = (LinearLayout)findViewById( R.id.music_controls );
            if (ll != null)
                ll.setBackgroundColor( toolbarColor );
        }
        applyThemeColor( accentColor );
    }

    /**
     * Binds to the service unless bound or a bind is in flight, registers the three local
     * receivers, and refreshes the display; onStop reverses each step and nulls the receivers,
     * which is what lets them register again here.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Get current state
        sourceMode = PodcastPreferences.getPlayerType( this );
        if (!serviceBound && !bindPending) {
            // Bind to existing AudioService
            bindPending = true;
            // The START action with player type 3 is used only for binding, so no playback is
            // started by it.
            Intent playIntent = new Intent( "com.norlavan.chinesemusicinstrumental.audio.action.START", null, this, AudioService.class );
            playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3 );
            bindService( playIntent, this.playerConnection, 1 );
        }
        // Register receivers
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter( "com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED" );
            audioFilter.addAction( "com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            audioFilter.addAction( "com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED" );
            audioFilter.addAction( "com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED" );
            audioFilter.addAction( "com.norlavan.chinesemusicinstrumental.broadcast.ERROR" );
            audioFilter.addCategory( "android.intent.category.DEFAULT" );
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                this.broadcastManager.registerReceiver( this.audioReceiver, audioFilter );
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET" );
            ringtoneFilter.addAction( "com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR" );
            ringtoneFilter.addCategory( "android.intent.category.DEFAULT" );
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.broadcastManager.registerReceiver( this.ringtoneReceiver, ringtoneFilter );
        }
        if (this.playlistReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            audioFilter.addAction( "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            audioFilter.addAction( "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            audioFilter.addAction( "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            audioFilter.addAction( "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.ERROR" );
            audioFilter.addCategory( "android.intent.category.DEFAULT" );
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.broadcastManager.registerReceiver( this.playlistReceiver, audioFilter );
        }
        // Does nothing until the service connects; onServiceConnected repeats it.
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates the options menu, pins share to the toolbar or removes it, and keeps the refresh
     * item only when refreshNeeded, storing it so the refresh animation can attach to it.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Create the menu from the xml folder:
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate( R.menu.radio_list_options_menu, menu );
        if (showShareAction) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if (shareItem != null) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if (shareItem != null) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( com.norlavan.chinesemusicinstrumental.R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        // Store reference to refresh menu item for later
        if (refreshNeeded) {
            // Starting a deferred animation here is why startRefreshAnimation records
            // progressWhenReady when the item is missing.
            refreshMenuItem = menu.findItem( R.id.refresh );
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem( R.id.refresh );
        }
        // The base class receives the inflater and menu for its own items; its result is returned.
        boolean res = super.onCreateOptionsMenu( menuInflater, menu, false );
        return res;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        boolean res = super.onPrepareOptionsMenu( menu );
        return res;
    }

    /**
     * Creates dialog 2, the track info view kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and dialog 3, an indeterminate progress dialog shown while info is
     * fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        AlertDialog.Builder builder;
        LayoutInflater inflater;
        switch (id) {
            case 2:
                inflater = LayoutInflater.from( Radio247837.this );
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
                builder = new AlertDialog.Builder( this )
                        .setCancelable( true )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Both OK and cancel clear showingTrackInfo so the dialog is not
                            // reopened from saved state.
                            public void onClick( DialogInterface dlg, int whichButton ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener() {
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        } );
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    // Cancelling stops the fetch, drops the pending item, and removes the dialog
                    // so its next showing is created again and restarts the fetch in
                    // onPrepareDialog.
                    public void onCancel( DialogInterface dialog ) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call. For dialog 2 it fills each section, a heading, a divider and
     * a text, showing all three only when its value is non-empty; for dialog 3 it starts the
     * fetch, so each showing of the progress dialog launches one request.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                TextView titleView = (TextView)trackInfoView.findViewById( R.id.title_text );
                if (titleView != null) {
                    // An empty title falls back to the track_has_no_title string.
                    String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title );
                    titleView.setText( titleText );
                }
                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistDivider = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView)trackInfoView.findViewById( R.id.artist_text );
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility( View.VISIBLE );
                    if (artistDivider != null)
                        artistDivider.setVisibility( View.VISIBLE );
                    if (artistText != null) {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility( View.GONE );
                    if (artistDivider != null)
                        artistDivider.setVisibility( View.GONE );
                    if (artistText != null) {
                        artistText.setVisibility( View.GONE );
                    }
                }
                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumDivider = trackInfoView.findViewById( R.id.album_line );
                textView = (TextView)trackInfoView.findViewById( R.id.album_text );
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility( View.VISIBLE );
                    if (albumDivider != null)
                        albumDivider.setVisibility( View.VISIBLE );
                    if (textView != null) {
                        textView.setText( trackInfoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility( View.GONE );
                    if (albumDivider != null)
                        albumDivider.setVisibility( View.GONE );
                    if (textView != null) {
                        textView.setVisibility( View.GONE );
                    }
                }
                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearDivider = trackInfoView.findViewById( R.id.year_line );
                textView = (TextView)trackInfoView.findViewById( R.id.year_text );
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility( View.VISIBLE );
                    if (yearDivider != null)
                        yearDivider.setVisibility( View.VISIBLE );
                    if (textView != null) {
                        textView.setText( trackInfoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility( View.GONE );
                    if (yearDivider != null)
                        yearDivider.setVisibility( View.GONE );
                    if (textView != null) {
                        textView.setVisibility( View.GONE );
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastDivider = trackInfoView.findViewById( R.id.shoutcast_line );
                textView = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility( View.VISIBLE );
                    if (textView != null) {
                        textView.setText( trackInfoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility( View.GONE );
                    if (shoutcastDivider != null)
                        shoutcastDivider.setVisibility( View.GONE );
                    if (textView != null) {
                        textView.setVisibility( View.GONE );
                    }
                }
                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionDivider = trackInfoView.findViewById( R.id.description_line );
                textView = (TextView)trackInfoView.findViewById( R.id.description_text );
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility( View.VISIBLE );
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility( View.VISIBLE );
                    if (textView != null) {
                        textView.setText( trackInfoDescription );
                        textView.setVisibility( View.VISIBLE );
                        // The scroll is posted so it runs after the description text has been laid
                        // out; scrolling earlier would be limited to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
                        if (scrollView != null) {
                            scrollView.post( new Runnable() {
                                public void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility( View.GONE );
                    if (descriptionDivider != null)
                        descriptionDivider.setVisibility( View.GONE );
                    if (textView != null) {
                        textView.setVisibility( View.GONE );
                    }
                }
            }
        } else if (id == 3) {
            // Copied to a final local so the callbacks below keep this item even after
            // pendingTrackItem is cleared.
            final AudioItem ae = pendingTrackItem;
            if (ae != null) {
                // Live streams get listener stats from their URL; other items have their tags read
                // from the asset or file.
                if (ae.type.isLiveStream()) {
                    // Get stream info
                    if (isNewBadHtml( ae.uri )) {
                        pendingTrackItem = ae;
                        // Any missing stats are recorded so rotation does not ask the same stream
                        // again, and the result always goes to showTrackInfo, which posts to the
                        // handler.
                        UrlInfoTask.Callback callback = new UrlInfoTask.Callback() {
                            public void onResult( ListenerStats stats ) {
                                if (stats == null || stats == ListenerStats.empty()) {
                                    lastBadHtml = ae.uri; // Don't request again on orientation change
                                }
                                showTrackInfo( ae, stats );
                            }
                        };
                        UrlInfoTask task = new UrlInfoTask( callback );
                        trackInfoTask = task;
                        String stream_url_s = ae.uri;
                        task.execute( stream_url_s );
                    } else {
                        // Use last stats so as not to hit stream publisher too often
                        showTrackInfo( ae, ListenerStats.empty() );
                    }
                } else {
                    // Get file info
                    pendingTrackItem = ae;
                    // Both outcomes clear the task and pending item and then post to the handler,
                    // where dialog 3 is removed and dialog 2 shown.
                    TrackInfoListener callback = new TrackInfoListener() {
                        public void onTrackInfo( TrackInfo info ) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                // A null result is replaced by TrackInfo.none() so the fields
                                // below are always safe to call.
                                final TrackInfo final_info = info != null ? info : TrackInfo.none();
                                handler.post( new Runnable() {
                                    public void run() {
                                        removeDialog( 3 );
                                        // An empty or missing title in the tags falls back to the
                                        // playlist item's title.
                                        String title = final_info.title;
                                        if (title == null || title.length() == 0)
                                            title = ae.title;
                                        trackInfoTitle = title;
                                        trackInfoArtist = final_info.artist;
                                        trackInfoAlbum = final_info.album;
                                        trackInfoYear = final_info.year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = final_info.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog( 2 );
                                    }
                                } );
                            }
                        }

                        public void onFail( String message ) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post( new Runnable() {
                                    public void run() {
                                        removeDialog( 3 );
                                        // On failure only the playlist item's own title and
                                        // description are shown.
                                        trackInfoTitle = ae.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ae.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog( 2 );
                                    }
                                } );
                            }
                        }
                    };
                    // Assets are opened by file descriptor; other items pass their URI to
                    // FileInfoTask.
                    if (ae.isAsset()) {
                        // Prepare for media decoder
                        AssetInfoTask task = new AssetInfoTask( callback );
                        trackInfoTask = task;
                        try {
                            String fileName = ae.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed. Example: folder music and
                            // URI a.mp3 open music/a.mp3.
                            if (folder != null && "".equals( folder ) == false) {
                                fileName = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd( fileName );
                            task.execute( afd );
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post( new Runnable() {
                                    public void run() {
                                        removeDialog( 3 );
                                        trackInfoTitle = ae.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ae.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog( 2 );
                                    }
                                } );
                            }
                        }
                    } else {
                        // Prepare for media decoder
                        FileInfoTask task = new FileInfoTask( callback );
                        trackInfoTask = task;
                        task.execute( ae.uri );
                    }
                }
            } else {
                // Reached when dialog 3 is prepared without a pending item; a toast is posted
                // instead of any dialog.
                if (handler != null) {
                    handler.post( new UnableToGetTrackInfoToast( this ) );
                }
            }
        }
    }

    /**
     * The menu item id carries the list index and the group id carries the action; an index of -1
     * goes straight to the base class. Actions that need a service call leave it in intent, which
     * is started once after the switch.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        boolean res = true;
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            boolean update = false;
            // Groups 1 to 3 set sounds; each is gated by its own can-set flag and then by
            // system-settings permission, with showDialog handling the missing grant.
            switch (item.getGroupId()) {
                case 1: { // Set as ringtone
                    // Check for permissions
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet( 1, index );
                        } else {
                            showDialog( 1, index );
                        }
                    }
                    break;
                }
                case 2: { // Set as notification
                    // Check for permissions
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet( 2, index );
                        } else {
                            showDialog( 2, index );
                        }
                    }
                    break;
                }
                case 3: { // Set as alarm
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet( 3, index );
                        } else {
                            showDialog( 3, index );
                        }
                    }
                    break;
                }
                case 4: { // Share Station
                    // Share starts its own chooser activity and nulls intent, so the trailing
                    // startService does not receive a send intent.
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem ae = playlist.getItem( index );
                            if (ae != null) {
                                String text = buildNowPlayingText( ae );
                                if (text.length() == 0)
                                    text = getString( R.string.listening_to, AppInfo.getAppName( this, appDefaultId ) );
                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, text );
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                        }
                        if (intent != null)
                            startActivity( intent );
                        intent = null;
                    }
                    break;
                }
                case 6: { // Track Info
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem( index );
                        if (ae != null) {
                            pendingTrackItem = ae;
                            showDialog( 3 );
                        }
                    }
                    break;
                }
                case 11: { // Play in background
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem( index );
                        // Only cacheable items that are not live streams can be downloaded and
                        // then played in the background.
                        if (!(ae == null || ae.isCacheable() == false || ae.type.isLiveStream())) {
                            // Play when done
                            int requestId = RequestCodes.next();
                            // The play intent is wrapped in a PendingIntent that the cache service
                            // fires when the download finishes; it names the playlist by id and
                            // carries a second PendingIntent that reloads the saved playlist, so
                            // playback can start even after this screen is gone.
                            Playlist currentPlaylist = playlist;
                            String title = ae.title;
                            Intent playIntent = new Intent( "com.norlavan.chinesemusicinstrumental.audio.action.PLAY", null, this, AudioService.class );
                            playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", index );
                            playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3 );
                            if (currentPlaylist != null) {
                                playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID", currentPlaylist.playlistId );
                            }
                            playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Radio247837_PlaylistManager.getActionPrefix() );
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.TITLE", title );
                            }
                            Intent loadIntent = Radio247837_PlaylistManager.createLoadIntent( this, "Radio247837_playlist.json" );
                            playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService( this, RequestCodes.next(), loadIntent, 0 ) );
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so the two are not merged into one by the platform.
                            PendingIntent autoplayIntent = PendingIntent.getService( this, requestId, playIntent, 0 );
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent.
                                if (cacheService != null) {
                                    cacheService.enqueueDownload( ae.uri, false, true, autoplayIntent );
                                } else {
                                    Intent downloadIntent = new Intent( "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class );
                                    downloadIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.FROM_URI", ae.uri );
                                    downloadIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", true );
                                    downloadIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT", autoplayIntent );
                                    startService( downloadIntent );
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                            }
                        }
                    }
                    break;
                }
                case 12: { // Download
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem( index );
                        if (!(ae == null || ae.isCacheable() == false || ae.type.isLiveStream())) {
                            // Without a bound cache service the DOWNLOAD intent is built here with
                            // autoplay off and started after the switch.
                            if (cacheService == null) {
                                intent = new Intent( "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.FROM_URI", ae.uri );
                                intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false );
                            } else {
                                cacheService.downloadIfNeeded( ae.uri );
                            }
                        }
                    }
                    break;
                }
                case 13: { // Cancel Download
                    // Cancelling needs the bound cache service; otherwise the item is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem ae = playlist.getItem( index );
                        if (ae != null) {
                            cacheService.cancelDownload( ae.uri );
                        }
                    }
                    break;
                }
                case 19: { // Remove From Cache
                    if (playlist != null) {
                        AudioItem ae = playlist.getItem( index );
                        if (ae != null) {
                            if (cacheService == null) {
                                intent = new Intent( "com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class );
                                intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.FROM_URI", ae.uri );
                            } else {
                                cacheService.deleteCached( ae.uri );
                            }
                        }
                    }
                    break;
                }
                case 14: // Play
                case 15: {
                    playTrack( index );
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: { // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when this row is the current track of the
                        // playlist the service is playing; the intent is then started after the
                        // switch.
                        boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                        }
                    }
                    break;
                }
                case 17: { // Stop
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                        }
                    }
                    break;
                }
                case 18: { // Stop and Forget
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrentIndex( index );
                        if (isCurrent) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay( false );
                            // Stop and forget rewinds to 0 and resets the item's cache priority to
                            // 0; for a row that is not current, only the priority is reset, and
                            // the list is redrawn when either happened.
                            audioService.seekTo( 0 );
                            if (cacheService != null)
                                cacheService.setItemPriority( playlist.getUri( index ), 0 );
                            update = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPriority( playlist.getUri( index ), 0 );
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default:
                    res = super.onContextItemSelected( item );
                    break;
            }
            if (intent != null) {
                startService( intent );
            }
        } else {
            res = super.onContextItemSelected( item );
        }
        return res;
    }

    @Override
    public void onCreateItemContextMenu( ContextMenu menu, int index ) {
        // Adds entries only for a valid index; each entry uses the index as its id and the group
        // number onContextItemSelected switches on.
        if (this.playlist != null && this.playlist.isValidIndex( index )) {
            AudioItem item = this.playlist.getItem( index );
            if (item != null) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            } else
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneFromItem.
            if (canSetRingtone && hasPhoneRadio()) {
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            }
            if (canSetNotification) {
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            }
            if (canSetAlarm) {
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            }
            if (canShare) {
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
            }
        }
    }

    @Override
    public void onItemClick( int position ) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) {
            return;
        }
        playTrack( position );
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Handles the control buttons: play, pause and stop go to the service; previous and next go to
     * the service only when it plays this playlist and otherwise just move the local cursor;
     * shuffle toggles between two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick( View view ) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    // Play restarts from the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0 );
                    intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3 );
                    startService( intent );
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
            } else if (id == R.id.prev) {
                // With another playlist playing, previous and next move only this list's selection
                // and redraw it, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService( new Intent( audioService.getPrevAction(), null, this, audioService.getClass() ) );
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
                } else if (playlist != null) {
                    playlist.advance( AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    setPlaylistMode( shuffleMode, getString( R.string.audio_shuffle_is_on ) );
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    setPlaylistMode( shuffleMode, getString( R.string.audio_shuffle_is_off ) );
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first press selects
                // ONE_TRACK.
                RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        setRepeatMode( repeatMode, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        setRepeatMode( repeatMode, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        setRepeatMode( repeatMode, getString( R.string.repeat_is_off ) );
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Handles the options menu; for items whose handling leaves res false the base class also
     * receives the item.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean res = false;
        switch (item.getItemId()) {
            // The scroll position is saved before expanding so the list returns to the same row
            // when the new playlist arrives.
            case (R.id.refresh): {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                res = true;
                break;
            }
            case (R.id.repeat_mode_off): {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    setRepeatMode( repeatMode, null );
                    res = true;
                }
                break;
            }
            case (R.id.repeat_mode_single): {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode( repeatMode, null );
                    res = true;
                }
                break;
            }
            case (R.id.repeat_mode_all): {
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode( repeatMode, null );
                    res = true;
                }
                break;
            }
            // res stays false for both shuffle items, so after setting the mode the base class
            // also handles them.
            case (R.id.shuffle_mode_off): {
                {
                    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                    setPlaylistMode( shuffleMode, null );
                    res = false;
                }
                break;
            }
            case (R.id.shuffle_mode_on): {
                ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
                setPlaylistMode( shuffleMode, null );
                res = false;
                break;
            }
            case (R.id.share): {
                String shareText = "";
                // The service's current track is preferred, unless its title is empty or equals
                // the no_track placeholder; remote tracks add their URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ))
                        shareText = getString( R.string.listening_to, title );
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText( currentItem );
                }
                if (shareText.length() == 0)
                    shareText = getString( R.string.listening_to, AppInfo.getAppName( this, appDefaultId ) );
                // When neither the service nor the playlist gave text, the app name is shared
                // inside the listening_to string.
                Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, shareText );
                startActivity( intent );
                res = true;
                break;
            }
            case (R.id.goto_current_track): {
                // Always shows the no_current_track toast.
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                res = true;
                break;
            }
            case (R.id.stop): {
                if (audioService != null) {
                    Intent playIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( playIntent );
                }
                res = true;
                break;
            }
        }
        if (res == false)
            res = super.onOptionsItemSelected( item );
        return res;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch stops its callback from updating a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position current for restoreScrollPosition after
        // the next playlist swap.
        saveScrollPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the playlist, if it needs saving
        if (playlistExpandable && !Radio247837_PlaylistManager.isBusy( this )) {
            // Skipped while the manager is busy loading, saving or expanding.
            savePlaylist();
        }
        // Cancelling the sync task makes its loop stop and onPostExecute skip the redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        // Unbinding resets bindPending too, so the next onStart binds again.
        if (serviceBound) {
            // Unbind from AudioService
            unbindService( this.playerConnection );
            serviceBound = false;
            bindPending = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver( this.audioReceiver );
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver( this.ringtoneReceiver );
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver( this.playlistReceiver );
            this.playlistReceiver = null;
        }
        // Clearing the cached views makes them be looked up again, and the title rewritten, after
        // the next start.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Keys here must match those read in onCreate, including LastBad7Html as it stands.
        if (this.pendingTrackItem != null)
            outState.putParcelable( "GettingTrackInfo", this.pendingTrackItem );
        outState.putString( "LastBad7Html", this.lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", this.showingTrackInfo );
        // The scroll offset is read live from the open dialog so the description returns to the
        // same place after rotation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById( R.id.scrollview );
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", this.trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", this.trackInfoTitle );
        outState.putString( "TrackInfoAlbum", this.trackInfoAlbum );
        outState.putString( "TrackInfoArtist", this.trackInfoArtist );
        outState.putString( "TrackInfoYear", this.trackInfoYear );
        outState.putString( "TrackInfoShoutcast", this.trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", this.trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", this.progressWhenReady );
        outState.putBoolean( "NeedRefreshAction", this.refreshNeeded );
        outState.putBoolean( "PlaylistIsExpandable", this.playlistExpandable );
        outState.putString( "StatusText", this.statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload; a manager status of EXPANDED re-expands, SAVED reloads
        // with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio247837_PlaylistManager.getStatus( this );
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist( maxAgeMillis );
            }
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Code 50 is the return from the system settings screen opened by showDialog(int, int);
        // the pending action resumes only if the grant was given and both pending values are set.
        if (requestCode == 50) {
            // Check for system settings permission
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    checkPermissionAndSet( pendingRequestCode, pendingItemIndex );
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // The request code is the pending action code, so 1, 2 and 3 map to ringtone, notification
        // and alarm; a denied grant does nothing.
        switch (requestCode) {
            case 1: { // Set as ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem( pendingItemIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            }
            case 2: { // Set as notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem( pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            }
            case 3: { // Set as alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem( pendingItemIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            }
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // The pending state is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    // Broadcast receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service is playing this playlist, so another
         * station's events never change this screen.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals( action )) {
                String stateName = intent.getStringExtra( "com.norlavan.chinesemusicinstrumental.extra.STATE" );
                intent.getIntExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0 );
                RecyclerView.Adapter adapter;
                // The state extra must name a PlaybackState constant; Enum.valueOf throws
                // otherwise, NullPointerException for a missing extra.
                PlaybackState state = PlaybackState.valueOf( stateName );
                switch (state) {
                    // Preparing shows the new title and the pause button, stops blinking, and
                    // resets the seek bar and time to 0:00.
                    case Preparing: {
                        if (audioService != null)
                            setTitleText( audioService.getTrackTitle() );
                        updatePlayButtons( true );
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if (seekBar != null) {
                            seekBar.setProgress( 0 );
                        }
                        setTimeText( "0:00" );
                        break;
                    }
                    case Playing: {
                        updateNowPlaying();
                        updatePlayButtons( true );
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;
                    }
                    // Paused starts the blinking time display; Playing and Stopped stop it and
                    // leave the time visible.
                    case Paused: {
                        updatePlayButtons( false );
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    }
                    // Stopped resets the seek bar and time and blanks the title, except when it
                    // shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        }
                        if (seekBar != null) {
                            seekBar.setProgress( 0 );
                        }
                        setTimeText( "0:00" );
                        updatePlayButtons( false );
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if (statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
                            setTitleText( "" ); // Leave status on no track error
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws the list so the row indicators follow the playback
                // state.
                adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals( action )) {
                // The position extra defaults to 0 when missing and is shown formatted.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra( "com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPosition );
                    setTimeText( TimeFormatter.format( seekPosition ) );
                } else {
                    int seekPosition = intent.getIntExtra( "com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0 );
                    setTimeText( TimeFormatter.format( seekPosition ) );
                }
            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
                // Empty text becomes the no_track string; while the service is stopped and the
                // title is not that string, the new text is blanked.
                String text = intent.getStringExtra( "com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT" );
                if (text == null || text.length() == 0) {
                    text = getString( R.string.no_track );
                } else {
                    if (audioService != null && audioService.getState() == PlaybackState.Stopped
                            && statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
                        // Leave status on no track error
                        text = "";
                    }
                }
                setTitleText( text );
            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED".equals( action )) {
            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals( action )) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String text = intent.getStringExtra( "com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE" );
                if (text != null) {
                    setTitleText( text );
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET".equals( action )) {
            } else if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR".equals( action )) {
            }
        }
    }

    /**
     * Applies playlist manager results: loaded and expanded playlists replace the current one, a
     * failed load falls back to expanding, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ("com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or is on the old one, which decides whether the service receives the new object.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist samplePlaylist = Radio247837_PlaylistManager.getCurrentPlaylist();
                if (samplePlaylist != null) {
                    // The new playlist always gets repeat OFF and the stored shuffle mode before
                    // the playback state is copied into it.
                    playlist = samplePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copying the state first lets refreshPlaylistView see the service's current
                    // track when it redraws and checks autoplay.
                    copyPlaybackState( playlist );
                    refreshPlaylistView();
                    // Save as soon as possible in case activity gets destroyed
                    savePlaylist();
                    // A service that was on the old playlist is moved to the new object so both
                    // keep sharing one instance.
                    if (isPlaying) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == PlaybackState.Paused) {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
                // With no saved copy available, the resources are expanded instead.
                expandPlaylist();
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
                // Same handling as a load, except no save is sent here, because the expand request
                // asked the manager to save after expanding.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                Playlist samplePlaylist = Radio247837_PlaylistManager.getCurrentPlaylist();
                if (samplePlaylist != null) {
                    playlist = samplePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    copyPlaybackState( playlist );
                    refreshPlaylistView();
                    if (isPlaying) {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {
            } else if ("com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.ERROR".equals( action )) {
                String statusName = intent.getStringExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS" );
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist item with the
     * files on disk and with the service's playback state; it returns whether anything changed,
     * and onPostExecute redraws the list only for a true result. The owner field must be set
     * before execution.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio247837 owner;

        @Override
        protected final Object doInBackground( Object[] params ) {
            // The raw AsyncTask type makes this boolean come back boxed as an Object, cast back to
            // Boolean in onPostExecute.
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (owner.playlist == null || owner.cacheService == null) {
                return changed;
            }
            boolean enabled = CacheSettings.isCacheEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
            if (owner.audioService != null) {
                boolean isCurrent = false;
                Playlist samplePlaylist = owner.audioService.getPlaylist();
                boolean isPlaying = owner.playlist.isSameAs( samplePlaylist );
                // When another playlist is playing, AudioItem.empty() is used as the item every
                // row is compared against.
                AudioItem item = isPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int max = owner.playlist.size();
                // The loop checks isCancelled on each row, so cancelling from onStop ends the scan
                // early.
                for (int i = 0; i < max && isCancelled() == false; ++i) {
                    AudioItem sampleItem = owner.playlist.getItem( i );
                    if (sampleItem != null) {
                        String key = sampleItem.uri;
                        isCurrent = sampleItem.isSameAs( item );
                        if (owner.cacheService.hasItem( key )) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem( key );
                            // Pinned items lose their flag once caching is disabled or the file is
                            // gone; unpinned DOWNLOADED items are flagged when the file exists and
                            // reset to NONE when it does not, counting as a change either way.
                            if (cacheItem.pinned) {
                                boolean cached = enabled && owner.isCached( cacheItem.fileName );
                                if (cached == false) {
                                    // This item is no longer cached
                                    owner.cacheService.setItemFlag( key, false );
                                    // Force update of adapter
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // Update item state
                                boolean cached = enabled && owner.isCached( cacheItem.fileName );
                                // Example: caching disabled makes cached false even when the file
                                // exists, so the item is reset to NONE.
                                if (cached) {
                                    owner.cacheService.setItemFlag( key, true );
                                } else {
                                    owner.cacheService.setItemStatus( key, CacheState.NONE );
                                }
                                // Force update of adapter
                                changed = true;
                            }
                            // With auto download on, QUEUED items that are cacheable and not live
                            // are started; PLAYING or STREAMING states are kept only for the
                            // current item of a playing playlist and otherwise become STOPPED.
                            CacheState status = cacheItem.state;
                            if (autoDownload && status == CacheState.QUEUED) {
                                if (sampleItem.isCacheable() && sampleItem.type.isLiveStream() == false) {
                                    owner.cacheService.downloadIfNeeded( sampleItem.uri );
                                }
                            } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                // Cancel state if item is not current and playing
                                if (isPlaying == false || isCurrent == false) {
                                    owner.cacheService.setItemStatus( key, CacheState.STOPPED );
                                    changed = true;
                                }
                            }
                        }
                        // The current item's state is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged otherwise.
                        if (isPlaying && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.cacheService.setItemStatus( key, CacheState.STREAMING );
                                } else {
                                    owner.cacheService.setItemStatus( key, CacheState.PLAYING );
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.cacheService.setItemStatus( key, CacheState.PAUSED );
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the file checks run; playback states are left as they
                // are.
                int max = owner.playlist.size();
                for (int i = 0; i < max && isCancelled() == false; ++i) {
                    AudioItem sampleItem = owner.playlist.getItem( i );
                    if (sampleItem != null) {
                        String key = sampleItem.uri;
                        if (owner.cacheService.hasItem( key )) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem( key );
                            if (cacheItem.pinned) {
                                boolean cached = enabled && owner.isCached( cacheItem.fileName );
                                if (cached == false) {
                                    // This item is no longer cached
                                    owner.cacheService.setItemFlag( key, false );
                                    // Force update of adapter
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                boolean cached = enabled && owner.isCached( cacheItem.fileName );
                                if (cached) {
                                    owner.cacheService.setItemFlag( key, true );
                                } else {
                                    owner.cacheService.setItemStatus( key, CacheState.NONE );
                                }
                                // Force update of adapter
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute( Object object ) {
            // The redraw is skipped when the task was cancelled or the list view is gone.
            Boolean result = (Boolean)object;
            if (isCancelled() == false && result && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
