/*
 * Runs a state machine over one MediaPlayer at a time: playCurrent moves to Preparing, onPrepared
 * to Playing, pause to Paused, handlePlay back to Playing, and stop or fail to Stopped. Every
 * setState broadcasts STATE_CHANGED and, except for Stopped, re-posts the one foreground
 * notification. Playlists arrive through setPlaylist or through the static manager callbacks,
 * which post to the main thread and reach the service via the static instance. A PLAY carrying a
 * load intent waits in pendingPlaylistId until the matching list arrives.
 */
package com.norlavan.chinesemusicinstrumental;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current item of one playlist with MediaPlayer. The screens bind to it to read its
 * state and start it with PLAY/PAUSE/STOP/PREV/NEXT intents; it answers with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The constant names travel as the STATE extra of STATE_CHANGED, so renaming one changes what
     * the receivers read.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Common prefix of every action, extra and broadcast action the service uses.
     */
    private static final String P = "com.norlavan.chinesemusicinstrumental.";
    private static final String ACTION_PLAY = P + "audio.action.PLAY";
    private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
    private static final String ACTION_STOP = P + "audio.action.STOP";
    private static final String ACTION_PREV = P + "audio.action.PREV";
    private static final String ACTION_NEXT = P + "audio.action.NEXT";

    private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The channel is created in onCreate on Android O and later; the notification is always posted
     * under the one id below, so each state change replaces it rather than adding another.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static calls of the playlist managers (main thread only). */
    private static AudioService instance;

    /**
     * Set from the bind intent or a PLAY intent, keeping the old value when the extra is absent,
     * and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private boolean autoPlay;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; it gates the position, duration and seek
     * calls so they reach only a prepared player.
     */
    private boolean prepared;
    private AudioItem currentItem;
    /**
     * Id of the playlist a deferred PLAY waits for; cleared when that list is adopted, on stop, or
     * when the load intent was cancelled.
     */
    private String pendingPlaylistId;
    /**
     * Index the deferred PLAY selects; -1 keeps the loaded list's own current index.
     */
    private int pendingIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist callbacks reach this service; onDestroy clears it only while it
        // still points here.
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch and only returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // NEXT advances with the same MANUAL reason the completion path uses.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        }
        // The system does not recreate the service after killing it, so playback never resumes by
        // itself.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A load intent with a playlist id defers the play until that playlist's manager hands it over
     * (onPlaylistLoaded); otherwise TRACK_INDEX (when >= 0) selects the item to play.
     */
    private void handlePlay(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Both extras are needed to defer; with only one of them the intent is handled as a plain
        // PLAY.
        if (loadIntent != null && playlistId != null) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            // Makes adoptPlaylist start playback once the requested list arrives.
            autoPlay = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the wait, so no later list is taken as the
                // requested one.
                pendingPlaylistId = null;
                broadcastError("Unable to load the playlist");
            }
            return;
        }
        // Without a list from setPlaylist or an earlier load, a plain PLAY does nothing.
        if (playlist == null) {
            return;
        }
        if (index >= 0) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = playlist.getCurrentItem();
        // Example: the list's current item has the same type and uri as currentItem; Paused
        // resumes, Playing or Preparing leaves the player alone, and Stopped falls through to
        // playCurrent with a new player.
        if (item != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            // the selected item is already in the player: resume it, or let it go on
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playCurrent();
    }

    /** Starts the playlist's current item (the first one when none is current). */
    private void playCurrent() {
        if (playlist == null) {
            return;
        }
        // When the list reports no current item but is not empty, playback starts from index 0.
        if (playlist.getCurrentItem() == null && playlist.size() > 0) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // Only one MediaPlayer exists at a time; the old one is released before the new one is
        // built.
        releasePlayer();
        currentItem = item;
        // State and TRACK_CHANGED go out before the data source is set, so when it fails the
        // screens see Preparing, then Stopped with an error.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        broadcastNowPlayingText(getTrackTitle());

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset items are read from the playlist's folder, e.g. folder songs and uri a.mp3
                // open songs/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // a remote URL or a local path
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows later for this player.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Clearing the wait keeps a list that loads later from starting playback.
        pendingPlaylistId = null;
        releasePlayer();
        currentItem = null;
        // The notification is removed here because setState skips startForeground for Stopped.
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcastNowPlayingText("");
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Drops the player and reports the item that could not be played. */
    private void fail() {
        // Read before currentItem is cleared, because getTrackTitle derives the text from it.
        String title = getTrackTitle();
        releasePlayer();
        currentItem = null;
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcastError("Unable to play " + title);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that was replaced or released while it prepared.
        if (mp != player) {
            return;
        }
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // Example with five items, repeat OFF and sequential order: finishing index 3 calls
        // advance and plays on, finishing index 4 stops.
        Playlist.RepeatMode repeat = playlist.repeatMode;
        // ONE_TRACK replays the same item without moving the index.
        if (repeat == Playlist.RepeatMode.ONE_TRACK) {
            playCurrent();
        } else if (repeat == Playlist.RepeatMode.ALL_TRACKS
                || playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE
                || playlist.getCurrentIndex() < playlist.size() - 1) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
        // Each non-Stopped state re-posts the notification so its icon and text follow the state.
        if (newState != PlaybackState.Stopped) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getTrackTitle())
                .setCategory(NotificationCompat.CATEGORY_SERVICE);
        // The playlistId is used as an activity class name, so tapping the notification opens that
        // screen with fromNotification set.
        if (playlist != null && playlist.playlistId != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.playlistId);
            intent.putExtra("fromNotification", true);
            // UPDATE_CURRENT with request code 0 refreshes the one pending intent's extras on
            // every rebuild.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // the screens' receivers filter with CATEGORY_DEFAULT
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Called by a playlist manager (worker thread) after a fresh load. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread because instance and the playlist fields are only touched
        // there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null) {
                    instance.adoptPlaylist(loaded);
                }
            }
        });
    }

    /** Called by a playlist manager (worker thread) with the expanded list, before it replaces the current one. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && expanded != null) {
                    instance.adoptPlaylist(expanded);
                }
            }
        });
    }

    /**
     * Takes a list from a manager: the one a deferred PLAY waits for (then plays it), or a new copy
     * of the playing list (keeping the current item and the modes).
     */
    private void adoptPlaylist(Playlist list) {
        // A list whose id matches the deferred PLAY becomes the service's list even while another
        // is playing.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(list.playlistId)) {
            pendingPlaylistId = null;
            playlist = list;
            if (pendingIndex >= 0) {
                playlist.setCurrentIndex(pendingIndex);
            }
            if (autoPlay) {
                playCurrent();
            }
        } else if (playlist != null && playlist != list && playlist.isSameAs(list)) {
            // The item in the player is preferred, so the new list points at what is actually
            // playing.
            AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
            if (item != null) {
                // Matched first by indexOf, then by uri alone; when neither finds it the new list
                // keeps its own current index.
                int index = list.indexOf(item);
                if (index == -1) {
                    index = list.indexOfUri(item.uri);
                }
                if (index != -1) {
                    list.setCurrentIndex(index);
                }
            }
            list.shuffleMode = playlist.shuffleMode;
            list.repeatMode = playlist.repeatMode;
            playlist = list;
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Playback position in ms, -1 when no track is loaded. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Track length in ms, -1 when no track is loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current item is played from the network. */
    public boolean isStreaming() {
        // Every type but ASSET counts as remote, including live streams and m3u or pls items.
        return currentItem != null && currentItem.isRemote();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * These getters let bound screens build the PLAY, PAUSE, STOP, PREV and NEXT intents without
     * the private constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The item in the player, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** True when a track is loaded (playing or paused). */
    public boolean hasTrack() {
        return prepared;
    }

    /** Now-playing text: the title of the current item, else its uri; "" when none. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // Falls back to the uri when the title is null or empty.
        return currentItem.uri != null ? currentItem.uri : "";
    }

    public void seekTo(int ms) {
        // Seeks only on a prepared player and broadcasts the requested position in ms, not one
        // read back from the player.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
            intent.putExtra(P + "extra.SEEK_POSITION", ms);
            broadcast(intent);
        }
    }
}
