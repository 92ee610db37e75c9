package com.norlavan.chinesemusicinstrumental;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service for loading, expanding and saving playlists.
 */
public class Radio247837_PlaylistManager extends IntentService
{
    /**
     * The action strings share the prefix returned by getActionPrefix(); changing one here without
     * the other breaks callers that match on that prefix.
     */
    private static final String ACTION_LOAD = "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent only through LocalBroadcastManager, so receivers must register
     * with the same local manager to see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys omit the Radio247837 segment used by actions and broadcasts; senders and
     * receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status persists in this private preferences file so static getters can read it from any
     * context, even after the service is destroyed.
     */
    private static final String SHARED_PREFS = "com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    // Default maximum age of a loaded playlist: one day.
    private static final long MAX_AGE_MILLISECS = 86400000L;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each service instance and is shared with callers of the
     * static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor.
     */
    public Radio247837_PlaylistManager()
    {
        super("Radio247837_PlaylistManager");
    }

    /*
     *
     *
     *  Static Methods
     *
     *
     */
    /**
     * Gets the playlist action prefix.
     *
     * @return The playlist manager action prefix.
     */
    public static String getActionPrefix()
    {
        return ("com.norlavan.chinesemusicinstrumental.Radio247837.PlaylistManager.");
    }

    /**
     * Create an Intent for loading a playlist XML file.
     *
     * @param context  The Context for which the playlist manager should be started.
     * @param filename The name of the playlist XML file that should be loaded.
     *
     * @return The completed intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio247837_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 disables the freshness check, so a load intent built here accepts a
        // cached playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return (intent);
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Gets the current playlist.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    /**
     * Gets the last playlist operation status.
     *
     * @param contextWrapper A {@link ContextWrapper} for the {@link Radio247837_PlaylistManager}.
     *
     * @return The current {@link PlaylistStatus}.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // With no stored value, or no preferences at all, the result is UNKNOWN.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences store = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if ((store != null) && (store.contains(STATUS_PREF)))
        {
            String statusStr = store.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return (status);
    }

    /**
     * Whether or not the current playlist is being expanded.
     *
     * @param contextWrapper A {@link ContextWrapper} for the {@link Radio247837_PlaylistManager}.
     *
     * @return <code>true</code> or <code>false</code>.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean expanding = (status == PlaylistStatus.EXPANDING);

        return (expanding);
    }

    /**
     * Whether or not a playlist is being loaded or expanded.
     *
     * @param contextWrapper A {@link ContextWrapper} for the {@link Radio247837_PlaylistManager}.
     *
     * @return <code>true</code> or <code>false</code>.
     */
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading as well as busy, so an expansion blocks both kinds of
        // callers.
        boolean loading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);

        return (loading);
    }

    /**
     * Whether or not a playlist is being saved or expanded.
     *
     * @param contextWrapper A {@link ContextWrapper} for the {@link Radio247837_PlaylistManager}.
     *
     * @return <code>true</code> or <code>false</code>.
     */
    static boolean isBusy(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        boolean saving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);

        return (saving);
    }

    /**
     * @see android.app.IntentService#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // A running save is left to finish, so a file is not cut off mid-write; only loads and
        // expansions are cancelled here.
        if (status != PlaylistStatus.SAVING)
        {
            if ((playlistLoader != null) &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Status is stored before any work, so a reader sees LOADING even when the
                // filename turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; intents from createLoadIntent always
                // carry 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist parsed just before
                    // a cancel is still reported as cancelled.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                    else if (playlist != null)
                    {
                        broadcastLoadedPlaylist(filename, playlist);
                    }
                    else
                    {
                        // A null playlist without an exception means it was stale or had errors;
                        // the status sent is the one loadPlaylist set.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                if (currentPlaylist != null)
                {
                    final String playlistId = currentPlaylist.id;
                    // Missing resource ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so expand intents must supply all four.
                    final int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check here; savePlaylist then rejects it
                    // and reports ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Only a cancel that arrived before expansion starts is caught here; a later
                    // one is seen through playlistExpander.isCancelled().
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(fileListResId);
                                String[] titles = resources.getStringArray(titleListResId);
                                String[] descriptions = resources.getStringArray(descriptionListResId);
                                String[] types = resources.getStringArray(typeListResId);

                                // Copy folder, description, artwork and category from the current playlist.
                                // Nothing is loaded from this playlist, except its attributes.
                                playlistExpander.folder = currentPlaylist.folder;
                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.artwork = currentPlaylist.artwork;
                                playlistExpander.category = currentPlaylist.category;

                                playlist = playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // playlistExpander may still hold an instance from an earlier intent when this
                    // run did not create one.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service is notified with the expanded playlist; it becomes current
                        // in broadcastExpandedPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpandedPlaylist(playlist);

                        if (saveAfter)
                        {
                            // Saving runs after the expanded broadcast, so receivers see EXPANDED
                            // first and then SAVED or an error.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or empty filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Do nothing.
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Cancels the current playlist operation. The executing
     * {@link Playlist.PlaylistLoader} or {@link Playlist.PlaylistExpander} is
     * cancelled.
     *
     * @param intent  The start intent.
     * @param flags   The start flags.
     * @param startId The start ID.
     *
     * @return See
     * {@link android.app.IntentService#onStartCommand(android.content.Intent, int, int)}
     * .
     * @see IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel is handled here, before queueing, because onHandleIntent runs intents one at a
        // time and would reach it only after the current job ends.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            // The flag is never cleared, but stopSelf ends this instance, and a new one starts
            // with it false.
            cancelled = true;

            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed to the superclass, so it is queued and reaches
        // onHandleIntent, where it does nothing.
        return (super.onStartCommand(intent, flags, startId));
    }

    /*
     *
     *
     *  Private Methods
     *
     *
     */
    /**
     * Loads a playlist.
     *
     * @param filename     The name of the XML file for the playlist that should be loaded.
     * @param maxAgeMillis The maximum age in milliseconds that a cached playlist may be. If the
     *                     cached playlist exists, it must not be older than this age or it will
     *                     not be loaded. A value of 0 or less disables the check.
     *
     * @return The {@link Playlist} object, or <code>null</code> if the playlist
     * could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            PlaylistStatus status;

            try
            {
                // The time is taken before loading, so the time spent loading does not count
                // toward the cache age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    long age = now - playlistLoader.timestamp;

                    // With maxAgeMillis 86400000, an age of 90000000 ms counts as stale; a
                    // negative age, a load time in the future, is also stale unless the check is
                    // off.
                    if ((maxAgeMillis <= 0) || (age >= 0) && (age <= maxAgeMillis))
                    {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                // Returns here without an exception; a cancelled load leaves the status
                // at LOADING.
                return (playlist);
            }
            catch (FileNotFoundException e)
            {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();

                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return (playlist);
    }

    /**
     * Saves a playlist.
     *
     * @param playlist The {@link Playlist} to save.
     * @param filename The name of the file to which the playlist should be
     *                 saved.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
            {
                return;
            }

            try
            {
                playlistLoader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);

                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Reached for invalid input and for IOException alike; both report ERROR_SAVING.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Sets the current status of the {@link Radio247837_PlaylistManager}.
     *
     * @param status {@link PlaylistStatus}.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set before the write so that broadcasts read the new status right away.
        this.status = status;

        saveStatus(STATUS_PREF, status);
    }

    /**
     * Saves the current playlist operation status.
     *
     * @param pref   The key under which the status should be stored.
     * @param status The {@link PlaylistStatus} that should be stored.
     */
    private void saveStatus(String pref, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(pref, status.name());

                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows and static readers always see it.
                editor.commit();
            }
        }
    }

    /**
     * Sends the {@linkplain #BROADCAST_ERROR error broadcast}.
     *
     * @param filename   The name of the file that should be associated with the broadcast.
     * @param playlistId The ID of the playlist that should be associated with the broadcast.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Carries the status at send time, so setStatus must be called before this broadcast.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the {@linkplain #BROADCAST_PLAYLIST_LOADED loaded playlist broadcast}.
     *
     * @param filename The name of the file that should be associated with the broadcast.
     * @param playlist The playlist that should be associated with the broadcast.
     */
    private void broadcastLoadedPlaylist(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The current playlist is replaced before the broadcast goes out, so receivers that
            // call getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Sends the {@linkplain #BROADCAST_PLAYLIST_SAVED saved playlist broadcast}.
     *
     * @param filename The name of the file that should be associated with the broadcast.
     */
    private void sendSavedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends the {@linkplain #BROADCAST_PLAYLIST_EXPANDED expanded playlist broadcast}.
     *
     * @param playlist The playlist that should be associated with the broadcast.
     */
    private void broadcastExpandedPlaylist(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
}
