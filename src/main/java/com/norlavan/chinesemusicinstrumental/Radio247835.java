/*
 * Shows a list of radio tracks and drives their playback through a bound AudioService. It sends
 * the service play, pause, stop, previous and next intents and listens to its local broadcasts to
 * update the track title, elapsed time, seek bar and play/pause buttons. The playlist comes
 * straight from string-array resources unless those resources mark it expandable; in that case
 * Radio247835_PlaylistManager loads, expands and saves it and returns results through its static
 * current playlist and local broadcasts. onStart binds the service and registers the three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. A per-track context menu
 * offers track information, sharing, ringtone/notification/alarm setting behind write-settings and
 * storage permission checks, and cache actions routed to AudioCacheService. Track information is
 * fetched by background tasks and shown in a managed dialog whose contents survive recreation
 * through the saved-instance bundle.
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
 * Audio activity
 */
public class Radio247835 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Track list. Its adapter is a PlaylistAdapter that refreshList creates on first use.
     * playTrack, onServiceConnected and the receivers read getAdapter() without a null check on
     * the view itself, so the layout must supply R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to remember the first fully visible row
     * across pauses and playlist reloads.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo, and the share actions use it to
     * look up the app name for their fallback text.
     */
    int themeId = -1;
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * The activity's own playlist. It stays null until onCreate builds it from resources or a
     * PlaylistManagerReceiver broadcast hands over the manager's copy. onServiceConnected may
     * replace it with the service's instance when both are the same playlist, so the two then
     * share one object and one current index.
     */
    private Playlist playlist;
    /**
     * Holds the sound request (1 ringtone, 2 notification, 3 alarm, matching the context-menu
     * groups) while the write-settings screen or the runtime permission dialog is open. -1 means
     * nothing pending. Every permission outcome resets it together with pendingTrackIndex.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that setTrackAsSound applies once permission arrives. Cleared to -1
     * whenever pendingRequestCode is cleared.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set in playerConnection.onServiceConnected from the binder and cleared only in onDestroy, so
     * it can still reference the service after onStop unbinds.
     */
    private AudioService audioService;
    /**
     * Set only in cacheConnection.onServiceConnected. While it is null, download and delete
     * actions fall back to starting AudioCacheService with an intent, and cancel and priority
     * actions are skipped.
     */
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheListener;
    /**
     * Cancelled and dropped in onStop so no reconciliation keeps running against a stopped
     * activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast reused by showToast. Each call replaces its text and shows it again, so rapid
     * shuffle or repeat taps reuse a single toast.
     */
    private Toast toast = null;

    /**
     * Refresh menu item that hosts the progress spinner. It is null before onCreateOptionsMenu
     * runs or when the refresh item was removed, and showRefreshAction then records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshItem;

    /**
     * Initial value, replaced by applyThemeColors before any control is tinted.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;

    /**
     * True from the moment onStart calls bindService until onStop unbinds. Together with
     * serviceBound it stops onStart from binding a second time while the first bind is still
     * connecting.
     */
    private boolean serviceBinding = false;

    /**
     * The allow flags gate both the context-menu entries and the matching handlers in
     * onContextItemSelected, so a stale menu item cannot run a disabled action.
     */
    private boolean allowRingtone = false;

    private boolean allowNotificationSound = false;

    private boolean allowAlarmSound = false;

    private boolean allowShare = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar.
     */
    private boolean showShareAction = true;

    /**
     * Cached title view. updatePlaybackUi writes the service's title only while this is null, so
     * playTrack and onStop null it to force a fresh title on the next UI update.
     */
    private TextView trackTitleView;

    /**
     * Found lazily by resetProgress and dropped in onStop. progressUpdater and the
     * POSITION_CHANGED branch only update the time text when it is null.
     */
    private SeekBar seekBar;

    /**
     * Found lazily by setCurrentTime. The blink runnable toggles its visibility, and
     * progressUpdater may reschedule itself on it.
     */
    private TextView currentTimeView;

    /**
     * Phase of the paused-time blink. It flips on every tick of blinkTimer.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity and used to move track-info results from
     * background callbacks onto that thread before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Drives the blink of the elapsed time while paused. Each tick applies the current phase and
     * then flips it: starting from false the first tick hides the view and sets true, and the next
     * tick shows it again. startBlink starts it on Paused, and stopBlinkAndShowTime stops it and
     * leaves the view visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily, so a tick can arrive before setCurrentTime has
            // found it.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Track index requested by the launch intent's AutoPlayTrack extra, or -1. refreshList or
     * onServiceConnected consumes it, whichever first has both a playlist and a service, and then
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch (no saved state) that did not come from a notification. It asks
     * for track 0 to start once the playlist and the service are both available.
     */
    private boolean autoPlayPending;

    /**
     * Handles the control bar. Play hands this playlist to the service and starts its current
     * track, or track 0 without a playlist. Pause and stop only send action intents. Previous and
     * next go through the service when it is playing this playlist; otherwise they only move the
     * playlist's cursor and redraw the list, so the highlighted row changes without starting
     * playback. Shuffle toggles, and repeat steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given the playlist before the intent is sent, so the play
                    // action runs against this list and the TRACK_INDEX extra points into it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }

            } else if (id == R.id.prev) {
                // isPlayingPlaylist returns true only with a non-null audioService, so the
                // service's actions can be read here without another check.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);

                } else {
                    // Local move only. notifyDataSetChanged redraws every row, so the old and new
                    // current rows both repaint.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter= recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);

                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter= recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, including a null mode from getShuffleMode,
                // switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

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
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored, so a tap on a row that
     * is being removed does not start a track.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry uses the group id as the action code and
     * the item id as the playlist position, and onContextItemSelected decodes both. Invalid
     * positions get no menu. The track-info entry (group 6) needs a non-null item, and the
     * ringtone entry also needs a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    String title = item.title;
                    menu.setHeaderTitle(title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (allowRingtone && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (allowNotificationSound) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (allowAlarmSound) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (allowShare) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist position, and the group id carries the action. Groups
     * 1–4 and 6 come from onCreateItemContextMenu. The others come from menus built elsewhere.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position. -1 marks an item that carries no position, which
        // goes straight to the base class.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Track info: the item is parked in pendingTrackItem, and showing dialog 3 makes
                // onPrepareDialog start the fetch for it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Ringtone. Without permission to write system settings, the user is sent to the
                // settings screen first, and onActivityResult resumes the storage permission step
                // on return. Groups 2 and 3 follow the same path for notification and alarm
                // sounds.
                case 1:
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestSoundPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Share. msgResId picks the toast when no send intent could be built: a null
                // playlist gives error_no_playlist, and a missing item gives
                // error_could_not_get_selected_item.
                case 4:
                    if (allowShare) {
                        int msgResId = -1;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                String subject = nowPlaying.length() != 0
                                        ? nowPlaying
                                        : getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);

                            } else {
                                msgResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            msgResId = R.string.error_no_playlist;
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        } else {
                            Toast toast = Toast.makeText(this, msgResId, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;

                // Download then play. Only cacheable, non-live items qualify. A PLAY intent for
                // this position is wrapped in a PendingIntent and handed to the cache service with
                // the download. It carries a second PendingIntent that starts the playlist
                // manager's load of the saved JSON file.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                // Fresh request codes matter because the play intents of two
                                // tracks differ only in extras. With a shared request code and
                                // flags 0, PendingIntent.getService would return the first
                                // PendingIntent again, still holding the first track's index.
                                int requestCode = RequestCodes.next();
                                Playlist curPlaylist = playlist;
                                String autoPlayTitle = audioItem.title;

                                // Create a PendingIntent to automatically start the service and play the track
                                Intent intent = new Intent(
                                        "com.norlavan.chinesemusicinstrumental.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", position);
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
                                if (curPlaylist != null) {
                                    intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID", curPlaylist.playlistId);
                                }
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX", Radio247835_PlaylistManager.getKeyPrefix());
                                if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                                    intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TITLE", autoPlayTitle);
                                }

                                // Create another PendingIntent to automatically load the playlist if needed
                                Intent loadPlaylistServiceIntent = Radio247835_PlaylistManager.createLoadIntent(
                                        this,
                                        "Radio247835_playlist.json");
                                int loadPlaylistRequestCode = RequestCodes.next();
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                        this,
                                        loadPlaylistRequestCode,
                                        loadPlaylistServiceIntent,
                                        0);
                                intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingIntent != null) {
                                    // When bound, the download is queued directly. Otherwise the
                                    // same request is sent as a DOWNLOAD intent with AUTOPLAY true
                                    // and the PendingIntent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.enqueueDownload(audioItem.uri, false, true, pendingIntent);

                                    } else {
                                        Intent cacheServiceIntent = new Intent(
                                                "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheServiceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri);
                                        cacheServiceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", true);
                                        cacheServiceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(cacheServiceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                // Download only: the same eligibility check as group 11, but with no autoplay
                // intent and AUTOPLAY false when the service has to be started.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                Intent cacheServiceIntent;
                                if (audioCacheService != null) {
                                    audioCacheService.downloadIfNeeded(audioItem.uri);

                                } else {
                                    cacheServiceIntent = new Intent(
                                            "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false);
                                    startService(cacheServiceIntent);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. Without it the action is silently
                // skipped.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups simply play the chosen track, the same as tapping the row.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when this row is the current track of the playlist the service
                // holds. Autoplay is turned off first so the service does not move on by itself.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isPlaying = true;
                            }
                        }
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Stop follows the same rule as pause: only the service's current track of this
                // playlist, with autoplay off.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaying = false;
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                isPlaying = true;
                            }
                        }
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                // Restart. For the service's current track of this playlist it seeks to 0.
                // Whenever the cache service is bound it also sets the item's priority to 0. The
                // list is redrawn only if one of these happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getUri(position), 0);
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

                // Delete the cached file, directly when bound or through a DELETE intent to the
                // cache service otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            Intent cacheServiceIntent;
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.uri);

                            } else {
                                cacheServiceIntent = new Intent(
                                        "com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri);
                                startService(cacheServiceIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to the base class. Every handled group returns true even when
                // its guards skipped the action.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. The result
     * code is not used; the permission is checked again directly. If granted, the pending sound
     * request continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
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
     * Setup order: the broadcast manager is created before onStart registers receivers, the
     * control views are inflated before the buttons are looked up, and state is restored before
     * the playlist decision. The playlist is then either requested from the manager (expandable)
     * or built in place from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before onStart, which registers all three receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio247835_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate theme-specific layout while respecting view id and parent
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) keeps whatever id the radio_controls root declares
            // instead of overriding it.
            stub.setInflatedId(-1);

            // Inflate and show the ViewStub
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields may already be filled by updatePlayButtons, so they are looked up only
        // when still null.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when only row contents change,
        // which happens on every notifyDataSetChanged from playback broadcasts.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        // The local flag also becomes true when a track-info fetch was in progress, so that case
        // is treated like an open info dialog when choosing maxAge below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(state_key_ShowingTrackInfo);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(state_key_LastBadHtml);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(state_key_GettingTrackInfo);
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(state_key_TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(state_key_TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(state_key_TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(state_key_TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(state_key_TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(state_key_TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(state_key_TrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(state_key_StatusText);
            // Puts the last title back on screen before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(state_key_StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(state_key_NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(state_key_PlaylistIsExpandable);

        } else {
            showingTrackInfo = false;
        }

        int autoPlayTrack = -1;
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only the field copy is used later. The local variable just mirrors it for this
            // method.
            autoPlayTrack = intent.getIntExtra(extra_AutoPlayTrack, -1);
            this.autoPlayTrack = autoPlayTrack;
            fromNotification = intent.getBooleanExtra(extra_FromNotification, false);
        }
        // A rotation (saved state present) or a launch from a notification never auto-plays. Only
        // a fresh launch does.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, the activity starts the load itself. When it is already busy,
        // the broadcast it sends later delivers the playlist, so nothing is requested again.
        if (!Radio247835_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio247835_track_types,
                    R.array.Radio247835_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is 0 when track info was showing or being fetched, and otherwise
                // 24×60×60×1000 = 86,400,000 ms, one day.
                long maxAge = this.showingTrackInfo || showingTrackInfo ? 0 : 24L * 60L * 60L * 1000L;    // Age is in milliseconds
                loadPlaylist(maxAge);

            } else {
                // Non-expandable playlist: built directly from the four resource arrays. It uses
                // the same key, expand mode, repeat mode and class-name playlistId as
                // expandPlaylist, so both paths produce playlists with the same identity fields.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Radio247835/radio_playlist_6";
                expander = expander.withResources(
                        this,
                        R.array.Radio247835_track_files,
                        R.array.Radio247835_track_titles,
                        R.array.Radio247835_track_descriptions,
                        R.array.Radio247835_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }

        } else {
            // The flags are recomputed only on a fresh start. After recreation they were already
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio247835_track_types,
                        R.array.Radio247835_track_files);
                needRefreshAction = playlistExpandable;
            }
            // While the manager is expanding, the spinner is requested right away. If the menu
            // does not exist yet, showRefreshAction defers it.
            if (Radio247835_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Only stored here. No shown code reads lastRotation.
            lastRotation = display.getRotation();
        }
        // -1 means no palette swatch yet, so colours come from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info box. Its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it is shown, and closing it by OK or cancel clears
     * showingTrackInfo so it is not saved as open. Dialog 3 is the indeterminate "getting track
     * info" progress dialog. Cancelling it stops the running task and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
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
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cancel only acts while a task is running. If the result already
                        // arrived, showTrackInfo has cleared trackInfoTask and removes the dialog
                        // itself.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * Share is pinned to the toolbar or removed. Refresh is kept only when needRefreshAction is
     * set, and a spinner requested before the menu existed (startProgressWhenReady) is applied now
     * that refreshItem is available.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater already used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels any running track-info task and drops the pending item, so a late callback finds no
     * pending item. The service reference is cleared here rather than in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Returns consumed, or else defers to the base class. The shuffle items never set consumed, so
     * the base class also sees them. The repeat items count as consumed only when a playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                consumed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                consumed = true;
                // The scroll position is saved first, because refreshList restores it after the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            // Share text prefers what the service is playing. For example, a title "Song" with a
            // remote current item gives the listening_to text for "Song", then a space and the
            // item's uri. Without a service track, the playlist's current item is formatted by
            // buildNowPlayingText. With neither, the app name is used.
            case R.id.share:
                consumed = true;
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    // The no_track placeholder is not shared as if it were a real title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem curTrack = audioService.getCurrentItem();
                    if (curTrack != null && curTrack.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += curTrack.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }
                String subject = nowPlaying.length() != 0
                        ? nowPlaying
                        : getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sendIntent);
                break;

            case R.id.stop:
                consumed = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // Saving here also stores the player state and current index, so the next
        // restoreScrollPosition has a fresh position.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Codes 1 to 3 are the sound request codes that requestSoundPermission passes to
     * requestPermissions. An empty grantResults, as when the request is interrupted, counts as
     * denied. The pending request is cleared after any result, including codes handled by the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

        // Only expandable playlists are refreshed on restart. If the manager reports EXPANDED, the
        // playlist is expanded again. If it reports SAVED, the saved copy is reloaded when it is
        // at most one day (86,400,000 ms) old.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio247835_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60L * 60L * 1000L;    // Milliseconds
                loadPlaylist(maxAge);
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
        // Marks that the instance is being carried across a configuration change. onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The pending item is stored only while a fetch is in
     * progress, and the dialog's scroll offset only while the info dialog is up, so a rotation
     * reopens the dialog at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(state_key_GettingTrackInfo, pendingTrackItem);
        }
        savedInstanceState.putString(state_key_LastBadHtml, lastBadHtml);

        savedInstanceState.putBoolean(state_key_ShowingTrackInfo, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(state_key_TrackInfoScrollY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(state_key_TrackInfoTitle, trackInfoTitle);
        savedInstanceState.putString(state_key_TrackInfoAlbum, trackInfoAlbum);
        savedInstanceState.putString(state_key_TrackInfoArtist, trackInfoArtist);
        savedInstanceState.putString(state_key_TrackInfoYear, trackInfoYear);
        savedInstanceState.putString(state_key_TrackInfoShoutcast, trackInfoShoutcast);
        savedInstanceState.putString(state_key_TrackInfoDescription, trackInfoDescription);

        savedInstanceState.putBoolean(state_key_StartProgressWhenActionReady, startProgressWhenReady);
        savedInstanceState.putBoolean(state_key_NeedRefreshAction, needRefreshAction);
        savedInstanceState.putBoolean(state_key_PlaylistIsExpandable, playlistExpandable);

        savedInstanceState.putString(state_key_StatusText, statusText);
    }

    /**
     * Binds the audio service once, guarded by serviceBound and serviceBinding, and registers each
     * receiver once. updatePlaybackUi acts at once only if audioService survives from an earlier
     * bind. Otherwise onServiceConnected calls it again when the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceStartIntent = new Intent(
                    "com.norlavan.chinesemusicinstrumental.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The same player type value 3 is used everywhere this activity talks to the service.
            serviceStartIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
            bindService(serviceStartIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioSvcFilter = new IntentFilter("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED");
            audioSvcFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioSvcFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED");
            audioSvcFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED");
            audioSvcFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.ERROR");
            audioSvcFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioSvcFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter plMgrFilter = new IntentFilter("com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plMgrFilter.addAction("com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plMgrFilter.addAction("com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plMgrFilter.addAction("com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plMgrFilter.addAction("com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.ERROR");
            plMgrFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plMgrFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Mirrors onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled, the service is unbound and both flags are reset so
     * the next onStart binds again, and all receivers are unregistered. Cached views are dropped
     * so the next update looks them up afresh, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio247835_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTextColor, int swatchAccentColor) {
        // -1 means the swatch has no text colour, so the controls bar keeps its current
        // background.
        if (swatchTextColor != -1) {
            toolbarColor = swatchTextColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's accent colour goes to applyThemeColors, where -1 again means "derive from
        // the theme".
        applyThemeColors(swatchAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The static parentChecker decides reachability with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio247835_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return activity_type;
    }

    /**
     * Formats an item as "title (artist, album, year)", skipping empty parts. For example, title
     * "Song", artist "A", no album and year "1999" gives "Song (A, 1999)". A remote item gets a
     * space and its uri appended. Without a title, the uri alone is used. The result is always
     * wrapped in the listening_to string, with an empty argument when there is no item or neither
     * title nor uri.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }

            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Reads the mode from this playlist, then from the service, and falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // If the playlist exists but its own mode field is null, null is returned. onClick then
        // treats that as "not SEQUENTIAL" and switches to SEQUENTIAL.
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
     * True for a non-null URL that differs from the last URL whose metadata could not be read.
     * onPrepareDialog uses it to skip a repeat fetch for that same URL.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist into it, then
     * restores the scroll position. Auto-play runs once both the playlist and the service exist.
     * An explicit autoPlayTrack wins over the pending start of track 0. Either way, playback
     * starts only if the service is stopped, or paused on a different playlist: a service paused
     * on this same playlist stays paused, but the request is still consumed.
     */
    private void refreshList() {
        // Create the list adapter
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio247835);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no explicit track and no pending start, there is nothing to consume, so the
                // flag is left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * App-wide preference file, shared by name, that stores the shuffle and repeat mode names.
     * Scroll and track data go to this activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
                "com.norlavan.chinesemusicinstrumental.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The playlist is not put in the intent. It goes through the manager's static current-playlist
     * slot, so it is set before the save service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.action.SAVE",
                null,
                this,
                Radio247835_PlaylistManager.class);
        saveIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247835_playlist.json");

        Radio247835_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Starts a background expansion from the four resource arrays, with SAVE_AFTER_EXPANDING set
     * so the result is saved. A fresh expander-built playlist with the same identity fields as in
     * onCreate is placed in the manager's slot first. The PLAYLIST_EXPANDED branch of
     * PlaylistManagerReceiver adopts the outcome, and the spinner shows until that branch or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio247835_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio247835/radio_playlist_6";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.playlistId = getClass().getName();
        Radio247835_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID", R.array.Radio247835_track_files);
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio247835_track_titles);
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio247835_track_descriptions);
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio247835_track_types);
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247835_playlist.json");
        expandIntent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Loads the last saved version of the dynamic playlist.
     *
     * @param maxAge The maximum age of the saved file, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED adopts the manager's
        // current playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
        Intent intent = new Intent(
                "com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.action.LOAD",
                null,
                this,
                Radio247835_PlaylistManager.class);
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Radio247835_playlist.json");
        intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise it checks
     * whether a file exists at the cache service's path for that name. CacheSyncTask calls it from
     * its background thread.
     */
    private boolean isCachedFile(String audioFileName) {
        boolean isCached = false;
        if (audioCacheService != null && audioFileName != null && audioFileName.length() > 0) {
            File audioFile = new File(audioCacheService.getCachedFilePath(audioFileName));
            isCached = audioFile.exists();
        }
        return isCached;
    }

    private void restoreScrollPosition() {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            // Falls back to row 0 when nothing was saved yet.
            int listIndex = sharedPrefs.getInt(pref_listIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, for example on an empty list, and that is stored as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(pref_listIndex, firstVisible);
                    if (playlist != null) {
                        prefsEditor.putString(pref_playerState, playlist.playerState.name());
                        prefsEditor.putInt(pref_currentTrack, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // may be killed after onPause.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist cursor, then starts the track only if the adapter has an item at that
     * index and the service is referenced. Autoplay is switched off and a play intent with the
     * index is sent. trackTitleView is nulled so the next UI update shows the new title. If the
     * service is not bound yet, it is bound with the same intent; otherwise the UI is refreshed at
     * once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // recyclerView itself is not null-checked here, so this must run after onCreate has found
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the last shown text even when the view is missing. It is saved in the
     * bundle and compared against no_track when playback stops.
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
     * -1 derives the text colour as the contrast of the toolbar theme's primary colour. A swatch
     * colour is used as given. A 0 result from resolveAttribute skips the theme steps. accentColor
     * starts equal to the text colour and is replaced by the theme's secondary colour when the
     * attribute resolves. Play, pause and stop are tinted with SRC_IN, which keeps each icon's
     * shape and replaces its colour.
     */
    private void applyThemeColors(int swatchAccentColor) {
        if (swatchAccentColor == -1) {
            int value = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (value != 0) {
                this.textColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, value)));
            }
        } else {
            this.textColor = swatchAccentColor;
        }
        accentColor = this.textColor;

        int value = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (value != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, value), this.textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when the service is referenced and holds a playlist isSameAs this one. Most UI
     * updates and the broadcast receiver are gated on it, so broadcasts about another playlist
     * leave this screen alone.
     */
    private boolean isPlayingPlaylist() {
        return  audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Only MEDIA_MOUNTED, a readable and writable mount, counts. Read-only or removed storage
     * returns false.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value. The callers here pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        String msg = null;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                msg = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                msg = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                msg = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return msg;
    }

    /**
     * Writes the mode to this playlist and to the service's playlist, which may be a different
     * object, then persists the mode name. A null or empty message, as sent from the options menu,
     * changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        // shuffleMode: SEQUENTIAL, SHUFFLE
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist mainPlaylist = null;
        if (audioService != null) {
            mainPlaylist = audioService.getPlaylist();
        }
        if (mainPlaylist != null) {
            mainPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPrefs = getAudioPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(pref_playlistMode, shuffleMode.name());
                prefEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Goes to the service, to this playlist and to the preference file. As with shuffle, a null
     * message is silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // repeatMode: OFF, ONE_TRACK, ALL_TRACKS
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs = getAudioPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefEditor = sharedPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(pref_repeatMode, repeatMode.name());
                prefEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SDK_INT > 22 means API 23 and later, where writing system settings needs the user's explicit
     * grant. Earlier versions always report true.
     */
    private boolean canWriteSettings() {
        boolean yes = true;
        if (Build.VERSION.SDK_INT > 22) {
            yes = Settings.System.canWrite(this);
        }
        return yes;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Otherwise a phone type of
     * PHONE_TYPE_NONE, as on devices without a phone radio, gives false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            hasTelephony = true;

        } else {
            int phoneType = telephonyManager.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Runs only when the service holds this playlist. The title is taken from the service only
     * when trackTitleView is null. Elapsed time shows "0:00" for a position of -1 or when the
     * service has no track. While playing, progressUpdater is scheduled 1000 ms later on the time
     * view, and the buttons always follow isPlaying.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    String trackTitle = audioService.getTrackTitle();
                    setTrackTitle(trackTitle);
                }

                String durationText = "0:00";
                int curPosition = audioService.getPosition();
                if (curPosition != -1) {
                    durationText = TimeFormatter.format(curPosition);
                }
                setCurrentTime(durationText);

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }

            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Stopping the blink alone could leave the time hidden mid-cycle, so the view is made visible
     * explicitly.
     */
    private void stopBlinkAndShowTime() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without the menu item the request is only remembered. onCreateOptionsMenu applies it later,
     * and the flag is also saved across recreation.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;

        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Pause is shown only when the service is playing this playlist. In every other case play is
     * shown, so playback of another playlist never shows a pause button here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if ( isPlaying && isPlayingPlaylist() ) {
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

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Attaches a newly loaded playlist to the service while keeping the service's current track.
     * If the service's playlist is a different playlist (not isSameAs), it returns without
     * attaching. If the two are not equal, the current index is carried over: the service's own
     * index is used if it still points at the service's current item; otherwise that item is
     * looked up in the new list by identity, then by uri. For example, if the playing item sits at
     * index 2 in the new list, the lookup yields 2. An index that stays invalid is ignored.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Carry the service's current track over to the new playlist when the service plays a different one
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem remoteItem = audioService.getCurrentItem();
                        if (remoteItem != null) {
                            trackIndex = playlist.indexOf(remoteItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(remoteItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied even when the lists were already equal, so the new
                // playlist reports the same state as the service.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Step two of setting a sound, after write-settings access. It needs WRITE_EXTERNAL_STORAGE.
     * When the system asks for a rationale, a confirm dialog comes first and then the permission
     * request reuses pendingRequestCode. Without a rationale the request goes out directly. If the
     * permission is already granted, the track is applied at once and the pending pair is cleared.
     */
    private void requestSoundPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionResult = ContextCompat.checkSelfPermission(this, permission);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio247835.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Step one when system settings are not writable. After confirmation the system's
     * manage-write-settings screen opens for this package with request code 50, and
     * onActivityResult continues from there. Negative or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norlavan.chinesemusicinstrumental"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons, and its handlers tell them apart by the button id passed
     * to onClick.
     */
    private void showConfirmDialog(
            String msg,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setCurrentTime(String durationText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(durationText);
        }
    }

    /**
     * Resets the seek bar and shows "0:00". The seek bar is looked up here if it has not been
     * found yet.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Checks in this order: external storage mounted, a playlist, a valid index with an item, a
     * non-live item, and for ringtones a device with telephony. Each failure shows its own long
     * toast. Otherwise SetRingtoneService is started with the item, the playlist's folder and the
     * RingtoneManager type, and its results come back as the RINGTONE_SET and ERROR broadcasts
     * registered in onStart.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem aItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    aItem = playlist.getItem(trackIndex);
                }
                if (aItem != null) {
                    if (aItem.type.isLiveStream()) {
                        String soundTypeName = getSoundTypeName(ringtoneType);
                        String msg = getString(R.string.unable_to_set_live_stream, soundTypeName);
                        Toast toast = Toast.makeText(
                                this,
                                msg,
                                Toast.LENGTH_LONG);
                        toast.show();

                    } else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();

                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", aItem);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }

        } else {
            Toast toast = Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Texts shown by the info dialog. They are filled by setTrackInfoFields or the file-info
     * callback, read by onPrepareDialog, and saved in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. It is saved on rotation, reapplied after the description
     * is set, and reset to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Item whose information is requested or being fetched. Set before showDialog(3), cleared when
     * a result or cancel arrives, and saved so a rotation during a fetch restarts it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task, cancelled from the progress dialog's cancel and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes writes from other threads visible to the main thread's reads in isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * Can be called off the main thread. The task and pending item are cleared at once, and the
     * dialog work is posted to the handler: remove the progress dialog, fill the fields from the
     * item and the stats, scroll to the top, and show dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);    // Hide the "Getting track info" dialog if it is showing
                    setTrackInfoFields(audioItem, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True while dialog 2 should be visible. onPrepareDialog fills the view only when it is set,
     * and it is saved in the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Dialog 2: each section (artist, album, year, statistics, description) shows its heading,
     * divider and text only when its value is non-empty, and the title falls back to
     * track_has_no_title. Dialog 3: starts the fetch for pendingTrackItem, or posts the error
     * runnable when there is none.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the new description has been
                        // laid out. Scrolling earlier would be limited to the old content height.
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
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem finalTrackItem = pendingTrackItem;
                // Live streams read metadata from their URL with UrlInfoTask, unless this URL
                // already failed, in which case only the item's own fields are shown with empty
                // stats.
                if (finalTrackItem.type.isLiveStream()) {
                    if (isNewBadHtml(finalTrackItem.uri)) {
                        pendingTrackItem = finalTrackItem;
                        UrlInfoTask urlInfoTask = new UrlInfoTask(new Radio247835FetchCallback(this, finalTrackItem));
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{finalTrackItem.uri});

                    } else {
                        // The metadata for this URL could not be read before, so show the basic information only
                        showTrackInfo(finalTrackItem, ListenerStats.empty());
                    }
                } else {
                    pendingTrackItem = finalTrackItem;
                    // For files and assets: the tag title wins when it is non-empty, otherwise the
                    // item's title is used. The statistics text is empty and the description comes
                    // from the item. The dialog switch is posted because the task may call back
                    // off the main thread.
                    TrackInfoListener fileCallback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : finalTrackItem.title;
                            trackInfoAlbum = info.album;
                            trackInfoArtist = info.artist;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = finalTrackItem.description;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);    // Hide the "Getting track info" dialog if it is showing
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened by path inside the playlist folder. For example, folder
                    // "audio" and uri "a.mp3" give "audio/a.mp3", and a null or empty folder uses
                    // "a.mp3" alone.
                    if (finalTrackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(fileCallback);
                        trackInfoTask = task;
                        try {
                            String fileName = finalTrackItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String localFilePath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(localFilePath);
                            task.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(finalTrackItem, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(fileCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{finalTrackItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Radio247835ErrorRunnable(this));
                }
            }
        }
    }

    /**
     * With real stats (any object other than the shared ListenerStats.empty(), compared by
     * identity), the title gains two line breaks and the current song, as in "Radio", blank line,
     * "Tune". The statistics text lists online status (online != 0), listeners, peak, maximum and
     * bitrate. Artist, album and year are always cleared, so onPrepareDialog hides those sections
     * for streams.
     */
    private void setTrackInfoFields(AudioItem item, ListenerStats stats) {
        String infoText;
        String infoTitle;

        if (stats != null && stats != ListenerStats.empty()) {
            String nl = System.getProperty("line.separator");
            infoTitle = item.title;
            if (stats.getSongTitle().length() > 0) {
                infoTitle += nl + nl + stats.getSongTitle();
            }
            boolean canBePlayed = stats.online != 0;
            String status = getString(canBePlayed ? R.string.metadata_status_online : R.string.metadata_status_offline);
            infoText = status
                    + nl + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + nl + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + nl + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + nl + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            infoTitle = item.title;
            infoText = "";
        }

        trackInfoTitle = infoTitle;
        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * On connect, the service is taken from the binder and the UI refreshed, with the blink
     * restarted if this playlist is paused. Playlists are then reconciled: an empty or missing
     * service playlist receives this one, while a matching one replaces this activity's copy so
     * both share one object. Finally any pending auto-play request is consumed under the same
     * stopped or paused rule as refreshList.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto-play here checks the stopped or paused state the same way refreshList
                // does, and both request flags are cleared.
                if (autoPlayTrack >= 0 || autoPlayPending) {
                    boolean isPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                        playTrack(autoPlayTrack >= 0 ? autoPlayTrack : 0);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Ticks every 1000 ms while the service reports playing, and stops rescheduling by itself once
     * it pauses or stops. A position of -1 shows "0:00" and is passed to the seek bar, which
     * clamps progress into its range. Without a seek bar, only the time text is updated, and the
     * next tick is posted on the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curPosition = audioService.getPosition();
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        setCurrentTime(TimeFormatter.format(curPosition));

                    } else {
                        seekBar.setProgress(curPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int curPosition = audioService.getPosition();
                    if (curPosition != -1) {
                        setCurrentTime(TimeFormatter.format(curPosition));

                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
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
            if (!"com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. STATE_CHANGED updates
     * title, buttons, blink and time for Preparing, Playing, Paused and Stopped, then redraws the
     * list so row indicators follow. The STATE extra must name a PlaybackState constant, since
     * Enum.valueOf throws for null or unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.STATE");
                intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getTrackTitle();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayButtons(true);
                        stopBlinkAndShowTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinkAndShowTime();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinkAndShowTime();
                        // On stop a real title is blanked, but the no_track placeholder is left
                        // visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter= recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));

                } else {
                    int seekPosition = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while the service is stopped is blanked if a real title is already shown, so a
                // stopped player does not show a new title.
                String nowPlaying = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);

                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's current playlist,
     * PLAYLIST_NOT_LOADED falls back to expansion, and ERROR hides the spinner for expansion
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced. It is true when a
                // service exists and either has no playlist or holds one isSameAs the old one.
                boolean isPlayingPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Both modes are read before the playlist field changes, because getShuffleMode
                // reads that field. The old playlist's settings therefore carry over to the loaded
                // one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Radio247835_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();
                    // Saving right after loading writes back the list with the carried-over modes
                    // and the index synced from the service.
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }

            } else if ("com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Radio247835_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshList();

                    // The expanded list is not saved here, because the expand intent already asked
                    // for SAVE_AFTER_EXPANDING. The spinner is hidden even if the manager had no
                    // playlist to hand over.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();

            } else if ("com.norlavan.chinesemusicinstrumental.Radio247835.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS");
                if (msg != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread to reconcile cache entries for every playlist track with the files
     * on disk and with what the service is playing. It returns whether any entry changed, and
     * onPostExecute then redraws the list. activity must be assigned before execute, since
     * doInBackground reads it unconditionally. The loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio247835 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                final boolean verifyExternalFile = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each track is compared with
                    // AudioItem.empty(), so no track of this list counts as current.
                    AudioItem currentAudioItem = isPlaylistCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    String audioUrl = null;
                    AudioItem audioItem = null;
                    boolean isDownloaded = false;
                    boolean isCurrent = false;
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            audioUrl = audioItem.uri;
                            isCurrent = audioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                                // Pinned entries lose their flag unless file verification is on
                                // and the file exists. With caching disabled, isDownloaded stays
                                // false, so every pinned entry is unflagged.
                                boolean isStream = cacheItem.pinned;
                                if (isStream) {
                                    isDownloaded = false;
                                    if (verifyExternalFile) {
                                        isDownloaded = activity.isCachedFile(cacheItem.fileName);
                                    }
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemFlag(audioUrl, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isDownloaded = false;
                                    if (verifyExternalFile) {
                                        isDownloaded = activity.isCachedFile(cacheItem.fileName);
                                    }
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries for cacheable, non-live
                                // items are started now.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadIfNeeded(audioItem.uri);
                                        }
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // The cache item state does not mirror the service's playback state.
                                    if (!isPlaylistCurrent || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry takes the service's live state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. A stopped service
                            // leaves it unchanged.
                            if (isPlaylistCurrent) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PLAYING);
                                        }
                                        changed = true;

                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run. Playing, streaming and queued
                    // states are left as they are.
                    String audioUrl = null;
                    AudioItem audioItem = null;
                    boolean isDownloaded = false;
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            audioUrl = audioItem.uri;
                            if (activity.audioCacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUrl);
                                boolean isStream = cacheItem.pinned;
                                if (isStream) {
                                    isDownloaded = false;
                                    if (verifyExternalFile) {
                                        isDownloaded = activity.isCachedFile(cacheItem.fileName);
                                    }
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setItemFlag(audioUrl, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isDownloaded = false;
                                    if (verifyExternalFile) {
                                        isDownloaded = activity.isCachedFile(cacheItem.fileName);
                                    }
                                    if (isDownloaded) {
                                        activity.audioCacheService.setItemFlag(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only a non-cancelled run that reported a change redraws the list.
            Boolean booleanResult = (Boolean) result;
            if (!isCancelled() && booleanResult) {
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

    /**
     * On connect, the cache service selects "audio_cache.dat" and then preloads this activity's
     * own cache file. Disconnect clears the bound flag and cacheListener, but audioCacheService
     * keeps its reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadCache("Radio247835_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Set by onServiceConnected and cleared by onStop or a disconnect. It decides whether onStop
     * unbinds and whether playTrack binds again.
     */
    private boolean serviceBound;
    private boolean cacheBound;

    private static boolean isFirstRun = true;
    private boolean retainingInstance;

    // Information about our parent activities
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Spinner requested while the refresh menu item did not exist yet. Saved across recreation and
     * applied in onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last text written by setTrackTitle. Saved in the bundle and compared with no_track when
     * playback stops.
     */
    private String statusText;

    /**
     * "Radio".toLowerCase() + "_event" gives "radio_event".
     */
    private static String getEventName() {
        String eventName = activity_type.toLowerCase() + "_event";
        return eventName;
    }

    private static final String activity_type = "Radio";

    /**
     * pref_playlistMode and pref_repeatMode go to the shared getAudioPrefs file. The other three
     * go to this activity's getPreferences file.
     */
    private static final String pref_playerState = "playerState";
    private static final String pref_playlistMode = "PLAYLIST_MODE";
    private static final String pref_repeatMode = "REPEAT_MODE";
    private static final String pref_currentTrack = "currentTrack";
    private static final String pref_listIndex = "listIndex";

    /**
     * Launch-intent extras read in onCreate to decide auto-play.
     */
    private static final String extra_AutoPlayTrack = "AutoPlayTrack";
    private static final String extra_FromNotification = "fromNotification";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. Renaming one loses
     * that value after the next recreation.
     */
    private static final String state_key_ShowingTrackInfo = "ShowingTrackInfo";
    private static final String state_key_LastBadHtml = "LastBad7Html";
    private static final String state_key_GettingTrackInfo = "GettingTrackInfo";
    private static final String state_key_StatusText = "StatusText";

    private static final String state_key_TrackInfoTitle = "TrackInfoTitle";
    private static final String state_key_TrackInfoAlbum = "TrackInfoAlbum";
    private static final String state_key_TrackInfoArtist = "TrackInfoArtist";
    private static final String state_key_TrackInfoYear = "TrackInfoYear";
    private static final String state_key_TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String state_key_TrackInfoDescription = "TrackInfoDescription";
    private static final String state_key_TrackInfoScrollY = "TrackInfoScrollY";

    private static final String state_key_StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String state_key_NeedRefreshAction = "NeedRefreshAction";
    private static final String state_key_PlaylistIsExpandable = "PlaylistIsExpandable";

    private int lastRotation = -1;

    /**
     * Filled in onCreate or lazily by updatePlayButtons, so either may find them first.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Whether the resource playlist is expandable. It decides between manager loading and a direct
     * build, and whether onStop and onRestart save or reload. It is restored from the bundle after
     * recreation.
     */
    private boolean playlistExpandable;

}
