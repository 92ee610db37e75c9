/*
 * Drives one screen that lists a playlist of audio tracks, controls playback through a bound
 * AudioService, and offers per-track actions: track info, sharing, caching, and setting a
 * ringtone, notification or alarm sound. The playlist is either built directly from resource
 * arrays or, when Playlist.isExpandable says so, loaded, expanded and saved by
 * Audio452159_PlaylistManager. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback commands go out as intents started on the service, and its
 * state, position and title changes return through AudioServiceReceiver to keep the seek bar,
 * times, title and play/pause buttons in step. The service binding and the three receivers are set
 * up in onStart and released in onStop, while shuffle and repeat choices persist in shared
 * preferences.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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
 * The class is its own click, row-click and row context-menu listener, so the control buttons,
 * PlaylistAdapter row taps and long-press menus all route back into onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio452159 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                                 PlaylistAdapter.ItemContextMenuListener
{
    @Override
    protected void setContentView()
    {
        // The base activity calls this in place of a direct layout call. The audio_main layout
        // must contain the recycler view, because onCreate uses it without a null check; the other
        // views looked up there are optional.
        setContentView( R.layout.audio_main );
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // The broadcast manager must exist before onStart registers receivers.
        // LocalBroadcastManager delivers only inside this process, so the service and
        // playlist-manager broadcasts handled here never leave the app.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Audio452159_activity_title );

        final ViewStub viewStub = (ViewStub) findViewById( R.id.music_controls );
        if ( viewStub != null )
        {
            // NO_ID as the inflated id lets the inflated controls keep the id declared in their
            // own layout instead of taking one from the stub.
            viewStub.setLayoutResource( R.layout.music_controls );
            viewStub.setInflatedId( ViewStub.NO_ID );

            final View inflatedView = viewStub.inflate();
            if ( inflatedView == null )
                viewStub.setVisibility( View.GONE );
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility on every state change; the same lazy lookup is repeated there if a field is
        // still null.
        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

        if ( playButton != null )
            playButton.setOnClickListener( this );

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );

        // Prev, next, shuffle and repeat are not kept in fields; onClick tells them apart by view
        // id. A missing button is skipped, so a controls layout without one still works.
        ImageButton button = (ImageButton) findViewById( R.id.prev );
        if ( button != null )
            button.setOnClickListener( this );

        button = (ImageButton) findViewById( R.id.next );
        if ( button != null )
            button.setOnClickListener( this );

        button = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( button != null )
            button.setOnClickListener( this );

        button = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( button != null )
            button.setOnClickListener( this );

        // The recycler is used without null checks here and in several handlers. setHasFixedSize
        // tells RecyclerView that adapter changes never resize the view itself, so it can skip a
        // relayout on each notifyDataSetChanged.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // -1 marks defaultColor as unset; it is filled once from AppInfo.getThemeId and later
        // passed to AppInfo.getAppName when share text has nothing else to say.
        if ( defaultColor == -1 )
            defaultColor = AppInfo.getThemeId( this );

        boolean needSaveInstanceState = false;

        // Restores the track-info dialog state, status text and menu flags written by
        // onSaveInstanceState; each key here must match the one written there exactly, including
        // LastBad7Html.
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );

            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A non-null pending item means a track-info lookup was under way when the state was
            // saved. needSaveInstanceState then makes the playlist load below pass a max age of 0
            // instead of 86400000.
            if ( gettingTrackInfo != null )
                needSaveInstanceState = true;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );

            trackAlbum = savedInstanceState.getString( "TrackInfoAlbum" );

            trackArtist = savedInstanceState.getString( "TrackInfoArtist" );

            trackYear = savedInstanceState.getString( "TrackInfoYear" );

            shoutcastInfo = savedInstanceState.getString( "TrackInfoShoutcast" );

            trackDescription = savedInstanceState.getString( "TrackInfoDescription" );

            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // Puts the saved title back into the title view; refreshPlaybackUi in onStart may
            // replace it once the playback state is known.
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
                setTrackTitle( statusText );

            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );

            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );

            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        final Intent intent = getIntent();
        if ( intent != null )
        {
            // The AutoPlayTrack extra is honoured only on a fresh start; after recreation it is
            // forced to -1, so the requested track is not started again on every rotation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra( "AutoPlayTrack", -1 ) : -1;

            autoPlayOnLoad = intent.getBooleanExtra( "fromNotification", false );
        }

        // Auto-play on load ends up true only for a fresh start not opened from the notification.
        // A fresh launch without the extra gives !false, true; a fresh launch with
        // fromNotification true gives false; any restored instance gives false. With no intent at
        // all the field is still false here, so a fresh start auto-plays then too.
        autoPlayOnLoad =
            ( savedInstanceState == null && !autoPlayOnLoad );

        // When the playlist manager is idle, an expandable playlist is requested from it and a
        // plain one is built synchronously from resources. When the manager is busy, only the
        // refresh flag is recorded and the activity waits for its broadcast.
        if ( !Audio452159_PlaylistManager.isLoadingOrExpanding( this ) )
        {
            playlistExpandable = Playlist.isExpandable( this,
                R.array.Audio452159_track_types, R.array.Audio452159_track_files );
            if ( playlistExpandable )
            {
                refreshNeeded = true;

                // 86400000 ms is 24 hours. The max age drops to 0 when the track-info dialog was
                // showing or a track-info lookup was restored.
                loadPlaylist( ( !showingTrackInfo && !needSaveInstanceState ) ? 86400000L : 0L );
            }
            else
            {
                // A plain playlist is built in place from the four resource arrays, with the
                // persisted shuffle and repeat modes and the class name as playlistId;
                // expandPlaylist uses the same key and id, so both paths produce playlists with
                // matching identity fields.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.key = "Audio452159/playlist_1";

                final Playlist.PlaylistExpander resourceExpander = expander
                    .withResources( this, R.array.Audio452159_track_files, R.array.Audio452159_track_titles,
                        R.array.Audio452159_track_descriptions, R.array.Audio452159_track_types );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes expandability here; after recreation the saved
            // PlaylistIsExpandable and NeedRefreshAction values stand.
            if ( savedInstanceState == null )
            {
                playlistExpandable = Playlist.isExpandable( this,
                    R.array.Audio452159_track_types, R.array.Audio452159_track_files );

                refreshNeeded = playlistExpandable;
            }

            // If the manager is mid-expansion the refresh spinner restarts. With no menu built
            // yet, startRefreshAnimation only sets startProgressWhenReady and onCreateOptionsMenu
            // starts it later.
            if ( Audio452159_PlaylistManager.isExpanding( this ) )
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing is playing.
        this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.loadAd( this, adLayout );

        final WindowManager windowManager = (WindowManager) getSystemService( WINDOW_SERVICE );
        final Display display = windowManager.getDefaultDisplay();
        if ( display != null )
            displayRotation = display.getRotation();

        // Color.WHITE makes applyThemeColors take its colours from the toolbar theme;
        // onToolbarSwatchReady calls it again once the real swatch is known.
        applyThemeColors( Color.WHITE );
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is re-read from preferences on every start, so a change made on another
        // screen takes effect when this one returns.
        playerType = PodcastPreferences.getPlayerType( this );

        // serviceBinding prevents a second bindService while one is pending; serviceBound is set
        // only in onServiceConnected. BIND_AUTO_CREATE creates the service if it is not running,
        // and the START action and player type 0 travel with the bind intent.
        if ( !serviceBound && !serviceBinding )
        {
            serviceBinding = true;

            final Intent intent = new Intent( "com.norlavan.chinesemusicinstrumental.audio.action.START", (Uri) null,
                this, AudioService.class );
            intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each start/stop pair registers and releases each receiver exactly
        // once.
        if ( audioServiceReceiver == null )
        {
            final IntentFilter filter = new IntentFilter( "com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED" );

            filter.addAction( "com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED" );

            filter.addAction( "com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED" );

            filter.addAction( "com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED" );

            filter.addAction( "com.norlavan.chinesemusicinstrumental.broadcast.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
        }

        if ( ringtoneReceiver == null )
        {
            final IntentFilter filter = new IntentFilter( "com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET" );

            filter.addAction( "com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();

            if ( ringtoneReceiver != null )
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
        }

        if ( playlistReceiver == null )
        {
            final IntentFilter filter = new IntentFilter( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.broadcast.PLAYLIST_LOADED" );

            filter.addAction( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );

            filter.addAction( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.broadcast.PLAYLIST_SAVED" );

            filter.addAction( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );

            filter.addAction( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.broadcast.ERROR" );

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();

            if ( playlistReceiver != null )
                broadcastManager.registerReceiver( playlistReceiver, filter );
        }

        // Aligns the seek bar, times, title and buttons with the service. While audioService is
        // null or plays another playlist, the controls are reset to the idle look.
        refreshPlaybackUi();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving on pause stores the scroll position and current track even if the process is
        // killed before onStop runs.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Expandable playlists are handed to the manager for saving, unless the manager reports it
        // is already saving or expanding.
        if ( playlistExpandable && !Audio452159_PlaylistManager.isSavingOrExpanding( this ) )
            savePlaylist();

        // cancel(true) may interrupt the background sync. The field is cleared because an
        // AsyncTask runs only once and cannot be reused.
        if ( cacheTask != null )
        {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        // Unbinds only when connected; both flags are reset so the next onStart binds again.
        if ( serviceBound )
        {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioServiceReceiver != null )
        {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }

        if ( ringtoneReceiver != null )
        {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if ( playlistReceiver != null )
        {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so the next setTrackTitle and
        // refreshPlaybackUi look them up afresh after the screen returns.
        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background an expandable playlist is re-synced from the manager's
        // last status: EXPANDED expands again, SAVED reloads the file with a 24-hour max age, and
        // any other status leaves the playlist as it is.
        if ( playlistExpandable )
        {
            AdHelper.refresh();

            final PlaylistStatus status = Audio452159_PlaylistManager.readStatus( this );

            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running track-info lookup and forgets its item before the activity goes
        // away; the service reference is released here rather than in onStop.
        if ( trackInfoTask != null )
        {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady( final int primaryColor, final int secondaryColor )
    {
        // A white swatch leaves the controls bar background alone. The secondary colour still goes
        // to applyThemeColors, where WHITE again means fall back to the theme colours.
        if ( primaryColor != Color.WHITE )
        {
            this.toolbarColor = primaryColor;

            final LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
            if ( controlsLayout != null )
                controlsLayout.setBackgroundColor( toolbarColor );
        }

        applyThemeColors( secondaryColor );
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The pending item is written only when set; onCreate reads a missing key as null and then
        // treats no lookup as pending.
        if ( gettingTrackInfo != null )
            outState.putParcelable( "GettingTrackInfo", gettingTrackInfo );

        outState.putString( "LastBad7Html", lastBadHtml );

        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

        // The description scroll offset is captured only while the info dialog is open, so
        // onPrepareDialog can scroll back to it after recreation.
        if ( showingTrackInfo && trackInfoView != null )
        {
            final View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if ( scrollView != null )
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }

        outState.putString( "TrackInfoTitle", trackInfoTitle );

        outState.putString( "TrackInfoAlbum", trackAlbum );

        outState.putString( "TrackInfoArtist", trackArtist );

        outState.putString( "TrackInfoYear", trackYear );

        outState.putString( "TrackInfoShoutcast", shoutcastInfo );

        outState.putString( "TrackInfoDescription", trackDescription );

        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );

        outState.putBoolean( "NeedRefreshAction", refreshNeeded );

        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Back from the system write-settings screen. If the grant is now present, the pending
        // sound request resumes with the storage-permission step; otherwise it is dropped.
        // canWriteSettings is checked directly instead of resultCode.
        if ( requestCode == REQUEST_WRITE_SETTINGS )
        {
            if ( canWriteSettings() )
            {
                if ( pendingRingtoneType != -1 && pendingTrackPosition != -1 )
                    requestSoundPermission( pendingRingtoneType, pendingTrackPosition );
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // Codes 1, 2 and 3 are the internal sound types that requestSoundPermission used as
        // permission request codes. Each is mapped to its RingtoneManager type, and the mapping is
        // needed because TYPE_ALARM's value is 4, not 3.
        final int requestId = requestCode;

        switch ( requestId )
        {
            case 1:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setRingtone( pendingTrackPosition, RingtoneManager.TYPE_RINGTONE );

                break;
            }
            case 2:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setRingtone( pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION );

                break;
            }
            case 3:
            {
                if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                    setRingtone( pendingTrackPosition, RingtoneManager.TYPE_ALARM );

                break;
            }
            default:
            {
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
            }
        }

        // The pending request is cleared for every code, granted or not, so a later result never
        // reuses a stale track position.
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        // Each time the menu opens, the submenu entry matching the persisted mode is checked;
        // SEQUENTIAL maps to the off entry and any other mode to the on entry.
        final MenuItem shuffleModeMenuItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleModeMenuItem != null )
        {
            final SubMenu submenu = shuffleModeMenuItem.getSubMenu();
            if ( submenu != null )
            {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem( resId );
                if ( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        final MenuItem repeatModeMenuItem = menu.findItem( R.id.repeat_mode );
        if ( repeatModeMenuItem != null )
        {
            final SubMenu submenu = repeatModeMenuItem.getSubMenu();
            if ( submenu != null )
            {
                int resId = R.id.repeat_mode_off;
                // Any mode outside the three known ones falls through to the off entry.
                switch ( getRepeatMode() )
                {
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem menuItem = submenu.findItem( resId );
                if ( menuItem != null )
                    menuItem.setChecked( true );
            }
        }

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // With shareAsAction the share entry is pinned to the toolbar with its icon; otherwise the
        // entry is removed from the menu entirely.
        if ( shareAsAction )
        {
            final MenuItem shareMenuItem = menu.findItem( R.id.share );
            if ( shareMenuItem != null )
            {
                shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if ( shareMenuItem != null )
                {
                    shareMenuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                    shareMenuItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );

        // The refresh entry exists only while refreshNeeded is set. Its reference is kept so the
        // spinner can be attached; if an expansion started before the menu existed,
        // startProgressWhenReady starts the spinner now.
        if ( refreshNeeded )
        {
            refreshMenuItem = menu.findItem( R.id.refresh );

            if ( startProgressWhenReady )
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item )
    {
        boolean handled = true;

        switch ( item.getItemId() )
        {
            case R.id.goto_current_track:
            {
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                break;
            }

            case R.id.refresh:
            {
                // Saving the scroll position first lets refreshPlaylistView restore it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                // the results are not used
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all:
            {
                // The repeat entries need a playlist; without one they are reported unhandled and
                // reach the superclass.
                if ( playlist != null )
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_off:
            {
                if ( playlist != null )
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                else
                    handled = false;
                break;
            }

            case R.id.repeat_mode_single:
            {
                if ( playlist != null )
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                else
                    handled = false;
                break;
            }

            case R.id.share:
            {
                String recordingTitle = "";

                // The share text comes from the service when it has a track. A title that is
                // non-empty and not the no_track text goes through listening_to, and a remote
                // item's uri follows after a space. Without a service track, the playlist's
                // current item is formatted instead. If both yield nothing, the app name is
                // shared.
                if ( audioService != null && audioService.hasTrack() )
                {
                    final String title = audioService.getTrackTitle();
                    if ( title != null && title.length() > 0 && !title.equals( getString( R.string.no_track ) ) )
                        recordingTitle = getString( R.string.listening_to, title );

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isRemote() )
                    {
                        if ( recordingTitle.length() > 0 )
                            recordingTitle += " ";

                        recordingTitle += currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    recordingTitle = formatNowPlaying( playlist.getCurrentItem() );
                }

                final String message = recordingTitle.length() == 0 ?
                    getString( R.string.listening_to, AppInfo.getAppName( this, defaultColor ) ) : recordingTitle;

                final Intent intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, message );
                startActivity( intent );
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                handled = false;
                break;
            }

            case R.id.stop:
            {
                if ( audioService != null )
                {
                    final Intent intent = new Intent( audioService.getStopAction(),
                        (Uri) null, Audio452159.this, audioService.getClass() );
                    startService( intent );
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        // Items left unhandled above, and unknown ids, go to the superclass.
        return handled || super.onOptionsItemSelected( item );
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // Context entries carry the track position as their item id and the action as their group
        // id, as set up in onCreateItemContextMenu; -1 means no position and is passed to the
        // superclass.
        int position = item.getItemId();
        if ( position != -1 )
        {
            final int groupId = item.getGroupId();

            if ( groupId == 6 ) //=track info
            {
                if ( playlist != null )
                {
                    final AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null )
                    {
                        // The item is stored before showDialog because onPrepareDialog reads it to
                        // start the lookup; it also survives recreation through
                        // onSaveInstanceState.
                        gettingTrackInfo = audioItem;

                        showDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                }

                return true;
            }

            Intent intent = null;

            switch ( groupId )
            {
                case 1: //=ringtone
                {
                    // Setting a sound takes up to two permission steps: the system write-settings
                    // grant first when missing, then external storage. The numbers 1, 2 and 3
                    // travel through both steps as the pending sound type, together with the row
                    // position.
                    if ( ringtoneMenuEnabled )
                    {
                        if ( canWriteSettings() )
                            requestSoundPermission( 1, position );
                        else
                            requestWriteSettingsPermission( 1, position );
                    }

                    break;
                }

                case 2: //=notification sound
                {
                    if ( notificationMenuEnabled )
                    {
                        if ( canWriteSettings() )
                            requestSoundPermission( 2, position );
                        else
                            requestWriteSettingsPermission( 2, position );
                    }

                    break;
                }

                case 3: //=alarm sound
                {
                    if ( alarmMenuEnabled )
                    {
                        if ( canWriteSettings() )
                            requestSoundPermission( 3, position );
                        else
                            requestWriteSettingsPermission( 3, position );
                    }

                    break;
                }

                case 4: //=share
                {
                    if ( shareMenuEnabled )
                    {
                        if ( playlist != null )
                        {
                            final AudioItem item2 = playlist.getItem( position );
                            if ( item2 != null )
                            {
                                String message = formatNowPlaying( item2 );
                                if ( message.length() == 0 )
                                    message = getString( R.string.listening_to, AppInfo.getAppName( this, defaultColor ) );

                                intent = new Intent( Intent.ACTION_SEND );
                                intent.setType( "text/plain" );
                                intent.putExtra( Intent.EXTRA_TEXT, message );
                            }
                            else
                                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                        }
                        else
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();

                        if ( intent != null )
                            startActivity( intent );
                    }

                    break;
                }

                case 11: //=download and play
                {
                    if ( playlist != null )
                    {
                        final AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            // Two request codes are drawn, one for the play PendingIntent and one
                            // for the nested playlist-load PendingIntent, so the two service
                            // intents are created under different codes.
                            final int playRequestCode = RequestCodes.next();

                            final Playlist playlist2 = playlist;
                            final String title = audioItem.title;

                            // The play intent carries what the service needs to start playback
                            // after the download: track index, player type, playlist id, the
                            // manager's action prefix, the title when present, and a PendingIntent
                            // that loads Audio452159_playlist.json.
                            final Intent playIntent = new Intent( "com.norlavan.chinesemusicinstrumental.audio.action.PLAY", (Uri) null,
                                this, AudioService.class );

                            playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", position );

                            playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0 );

                            if ( playlist2 != null )
                                playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID", playlist2.playlistId );

                            playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio452159_PlaylistManager.actionPrefix() );

                            if ( title != null && !title.isEmpty() )
                                playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.TITLE", title );

                            final Intent loadPlaylistIntent = Audio452159_PlaylistManager
                                                                  .buildLoadIntent( this, "Audio452159_playlist.json" );

                            playIntent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, RequestCodes.next(),
                                    loadPlaylistIntent, 0 ) );

                            final PendingIntent playPendingIntent = PendingIntent.getService( this, playRequestCode,
                                playIntent, 0 );

                            // With a cache service reference, the download is queued directly with
                            // the play intent as its completion action. Otherwise
                            // AudioCacheService is started with the same request as extras and
                            // AUTOPLAY set to true.
                            if ( playPendingIntent != null )
                            {
                                if ( cacheService != null )
                                    cacheService.enqueueDownload( audioItem.uri, false, true, playPendingIntent );

                                else //=unable to enqueue downloads without instancing the service object

                                {
                                    intent = new Intent( "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
                                        (Uri) null, getApplicationContext(), AudioCacheService.class );

                                    intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri );
                                    intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", true );
                                    intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT", playPendingIntent );

                                    startService( intent );
                                }

                                // the results are not used
                                getEventAction();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                        }
                    }
                    break;
                }

                case 12: //=download
                {
                    if ( playlist != null )
                    {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                        {
                            // Only cacheable, non-live items are downloaded. With no cache service
                            // reference, AudioCacheService is started with AUTOPLAY false so
                            // nothing plays afterwards.
                            if ( cacheService != null )
                                cacheService.downloadIfNeeded( audioItem.uri );
                            else //=create intent to start without reference

                            {
                                intent = new Intent( "com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
                                    (Uri) null, getApplicationContext(), AudioCacheService.class );

                                intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri );

                                intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false );

                                startService( intent );
                            }
                        }
                    }
                    break;
                }

                case 13: //=cancel download
                {
                    // Cancelling needs the cache service reference; unlike download and delete,
                    // there is no intent fallback.
                    if ( playlist != null && cacheService != null )
                    {
                        final AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null )
                            cacheService.cancelDownload( audioItem.uri );
                    }
                    break;
                }

                case 14: //=play
                case 15:
                {
                    // Groups 14 and 15 both play the track at the chosen position.
                    playTrack( position );

                    // the results are not used
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16: //=pause
                {
                    // Pause and stop act only if the service is playing this playlist and the
                    // chosen row is its current track; otherwise nothing happens, but the item
                    // still counts as handled.
                    if ( audioService != null && playlist != null &&
                             playlist.isSameAs( audioService.getPlaylist() ) &&
                             playlist.isCurrentIndex( position ) )
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay( false );

                        intent = new Intent( audioService.getPauseAction(),
                            (Uri) null, Audio452159.this, audioService.getClass() );

                        startService( intent );
                    }
                    break;
                }

                case 17: //=stop
                {
                    if ( audioService != null && playlist != null &&
                             playlist.isSameAs( audioService.getPlaylist() ) &&
                             playlist.isCurrentIndex( position ) )
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay( false );

                        intent = new Intent( audioService.getStopAction(),
                            (Uri) null, Audio452159.this, audioService.getClass() );

                        startService( intent );
                    }
                    break;
                }

                case 18: //=play from beginning
                {
                    boolean done = false;

                    // For the current track the player seeks to 0 and its cache priority drops to
                    // 0. For any other track only the cache priority is set, which needs the cache
                    // service. The list is redrawn only if one of these happened.
                    if ( audioService != null && playlist != null )
                    {
                        if ( playlist.isSameAs( audioService.getPlaylist() ) &&
                                 playlist.isCurrentIndex( position ) )
                        {
                            audioService.playerType = 0;
                            audioService.setAutoPlay( false );

                            audioService.seekTo( 0 );

                            if ( cacheService != null )
                                cacheService.setItemPriority( playlist.getUri( position ), 0 );

                            done = true;
                        }
                        else if ( cacheService != null )
                        {
                            cacheService.setItemPriority( playlist.getUri( position ), 0 );

                            done = true;
                        }

                        if ( done )
                        {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if ( adapter != null )
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                case 19: //=delete
                {
                    if ( playlist != null )
                    {
                        final AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null )
                        {
                            if ( cacheService != null )
                                cacheService.deleteCached( audioItem.uri );
                            else //=create intent to start without reference

                            {
                                intent = new Intent( "com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE",
                                    (Uri) null, getApplicationContext(), AudioCacheService.class );

                                intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.FROM_URI", audioItem.uri );

                                startService( intent );
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected( item );
            }

            return true;
        }

        return super.onContextItemSelected( item );
    }

    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Uses the activity's managed-dialog API: showDialog creates a dialog here once per id,
        // onPrepareDialog fills it on every show, and removeDialog discards it so the next
        // showDialog creates and prepares it again.
        Dialog dialog = null;

        switch ( id )
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                final LayoutInflater inflater = LayoutInflater.from( this );
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its text views and scroll view.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

                dialog = new AlertDialog.Builder( this )
                    .setCancelable( true )
                    .setView( trackInfoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState
                            // records the dialog as closed and onPrepareDialog will not refill it.
                            showingTrackInfo = false;
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            showingTrackInfo = false;
                        }
                    } )
                    .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog progressDialog = new ProgressDialog( this );

                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );

                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel( DialogInterface gettingInfoDialog )
                    {
                        // Cancelling the progress dialog cancels the running lookup, forgets its
                        // item and removes the dialog, so a later request creates it afresh and
                        // starts a new lookup.
                        if ( trackInfoTask != null )
                        {
                            trackInfoTask.cancel( true );

                            trackInfoTask = null;

                            gettingTrackInfo = null;

                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                } );

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog( id );
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        // Every showDialog call lands here. The track-info dialog is refilled from the track
        // fields on each show, and showing the progress dialog is what starts a lookup.
        super.onPrepareDialog( id, dialog );

        switch ( id )
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // Each optional section (artist, album, year, shoutcastInfo, description) has a
                // heading, a rule line and a text view. All three are shown only when its string
                // is non-empty; otherwise all three are GONE. An empty or null title shows
                // track_has_no_title instead.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView titleView = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( titleView != null )
                        titleView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString( R.string.track_has_no_title ) );

                    View headingView = trackInfoView.findViewById( R.id.artist_heading );
                    View lineView = trackInfoView.findViewById( R.id.artist_line );
                    TextView contentView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if ( trackArtist != null && trackArtist.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility( View.VISIBLE );

                        if ( lineView != null )
                            lineView.setVisibility( View.VISIBLE );

                        if ( contentView != null )
                        {
                            contentView.setText( trackArtist );
                            contentView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility( View.GONE );

                        if ( lineView != null )
                            lineView.setVisibility( View.GONE );

                        if ( contentView != null )
                            contentView.setVisibility( View.GONE );
                    }

                    headingView = trackInfoView.findViewById( R.id.album_heading );
                    lineView = trackInfoView.findViewById( R.id.album_line );
                    contentView = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( trackAlbum != null && trackAlbum.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility( View.VISIBLE );

                        if ( lineView != null )
                            lineView.setVisibility( View.VISIBLE );

                        if ( contentView != null )
                        {
                            contentView.setText( trackAlbum );
                            contentView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility( View.GONE );

                        if ( lineView != null )
                            lineView.setVisibility( View.GONE );

                        if ( contentView != null )
                            contentView.setVisibility( View.GONE );
                    }

                    headingView = trackInfoView.findViewById( R.id.year_heading );
                    lineView = trackInfoView.findViewById( R.id.year_line );
                    contentView = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( trackYear != null && trackYear.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility( View.VISIBLE );

                        if ( lineView != null )
                            lineView.setVisibility( View.VISIBLE );

                        if ( contentView != null )
                        {
                            contentView.setText( trackYear );
                            contentView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility( View.GONE );

                        if ( lineView != null )
                            lineView.setVisibility( View.GONE );

                        if ( contentView != null )
                            contentView.setVisibility( View.GONE );
                    }

                    headingView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    lineView = trackInfoView.findViewById( R.id.shoutcast_line );
                    contentView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( shoutcastInfo != null && shoutcastInfo.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility( View.VISIBLE );

                        if ( lineView != null )
                            lineView.setVisibility( View.VISIBLE );

                        if ( contentView != null )
                        {
                            contentView.setText( shoutcastInfo );
                            contentView.setVisibility( View.VISIBLE );
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility( View.GONE );

                        if ( lineView != null )
                            lineView.setVisibility( View.GONE );

                        if ( contentView != null )
                            contentView.setVisibility( View.GONE );
                    }

                    headingView = trackInfoView.findViewById( R.id.description_heading );
                    lineView = trackInfoView.findViewById( R.id.description_line );
                    contentView = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if ( trackDescription != null && trackDescription.length() > 0 )
                    {
                        if ( headingView != null )
                            headingView.setVisibility( View.VISIBLE );

                        if ( lineView != null )
                            lineView.setVisibility( View.VISIBLE );

                        if ( contentView != null )
                        {
                            contentView.setText( trackDescription );
                            contentView.setVisibility( View.VISIBLE );

                            // The scroll is posted to the scroll view so it runs after the new
                            // text is laid out. trackInfoScrollY is 0 after a fresh lookup and the
                            // saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if ( scrollView != null )
                            {
                                final Runnable action = new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo( 0, trackInfoScrollY );
                                    }
                                };

                                scrollView.post( action );
                            }
                        }
                    }
                    else
                    {
                        if ( headingView != null )
                            headingView.setVisibility( View.GONE );

                        if ( lineView != null )
                            lineView.setVisibility( View.GONE );

                        if ( contentView != null )
                            contentView.setVisibility( View.GONE );
                    }
                }
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Three lookups are possible: live streams go to UrlInfoTask, assets to
                // AssetInfoTask through an asset file descriptor, and other items to FileInfoTask
                // with the uri. Each path clears trackInfoTask and gettingTrackInfo when it
                // finishes and removes the progress dialog through handler.
                final AudioItem audioItem = gettingTrackInfo;
                if ( audioItem != null )
                {
                    if ( audioItem.type.isLiveStream() )
                    {
                        // A live stream whose uri differs from lastBadHtml is queried. A null uri,
                        // or one equal to lastBadHtml, skips the query and shows the dialog with
                        // empty listener stats.
                        if ( isDifferentFromLast( audioItem.uri ) )
                        {
                            gettingTrackInfo = audioItem;

                            final UrlInfoTask.Callback taskCallbacks = new UrlInfoTask.Callback()
                            {
                                @Override
                                public void onError( String url, int code )
                                {
                                    trackInfoTask = null;

                                    gettingTrackInfo = null;

                                    if ( handler != null )
                                    {
                                        String errorMessage = "";

                                        if ( errorMessage.length() > 0 )
                                            errorMessage = "\n\n" + errorMessage;

                                        final String message = getString( R.string.track_info_could_not_be_retrieved ) +
                                                                   errorMessage;

                                        final Runnable action = new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                removeDialog( DIALOG_GETTING_TRACK_INFO );

                                                Toast.makeText( Audio452159.this, message, Toast.LENGTH_LONG ).show();
                                            }
                                        };

                                        // Dialog and toast work is posted to handler, which
                                        // belongs to the thread that created the activity, so it
                                        // runs there whatever thread the callback arrives on.
                                        handler.post( action );
                                    }
                                }

                                @Override
                                public void onResult( ListenerStats stats )
                                {
                                    showTrackInfo( audioItem, stats );
                                }
                            };

                            final UrlInfoTask urlInfoTask = new UrlInfoTask( taskCallbacks );
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute( audioItem.uri );
                        }
                        else
                            showTrackInfo( audioItem, ListenerStats.empty() );
                    }
                    else
                    {
                        gettingTrackInfo = audioItem;

                        final TrackInfoListener taskCallbacks = new TrackInfoListener()
                        {
                            @Override
                            public void onFail( String failure )
                            {
                                trackInfoTask = null;

                                gettingTrackInfo = null;

                                if ( handler != null )
                                {
                                    String errorMessage = "";
                                    // The failure text, when present, follows a blank line under
                                    // the generic message: a failure of timeout gives the
                                    // retrieval-failed string, two newlines, then timeout.
                                    if ( failure != null )
                                        errorMessage = failure;

                                    if ( errorMessage.length() > 0 )
                                        errorMessage = "\n\n" + errorMessage;

                                    errorMessage = getString( R.string.track_info_could_not_be_retrieved ) +
                                                       errorMessage;

                                    final String message = errorMessage;
                                    final Runnable action = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog( DIALOG_GETTING_TRACK_INFO );

                                            Toast.makeText( Audio452159.this, message, Toast.LENGTH_LONG ).show();
                                        }
                                    };

                                    handler.post( action );
                                }
                            }

                            @Override
                            public void onTrackInfo( TrackInfo info )
                            {
                                trackInfoTask = null;

                                gettingTrackInfo = null;

                                final String title = info.title;
                                final String artist = info.artist;
                                final String album = info.album;
                                final String year = info.year;

                                if ( handler != null )
                                {
                                    final Runnable action = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog( DIALOG_GETTING_TRACK_INFO );

                                            // Null metadata fields become empty strings, which
                                            // onPrepareDialog treats as hidden sections.
                                            // shoutcastInfo is blanked for file and asset tracks,
                                            // the description comes from the item, and the scroll
                                            // resets to the top.
                                            trackInfoTitle = title != null ? title : "";

                                            trackArtist = artist != null ? artist : "";

                                            trackAlbum = album != null ? album : "";

                                            trackYear = year != null ? year : "";

                                            shoutcastInfo = "";

                                            trackDescription = audioItem.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog( DIALOG_SHOW_TRACK_INFO );
                                        }
                                    };

                                    handler.post( action );
                                }
                            }
                        };

                        if ( audioItem.isAsset() )
                        {
                            final AssetInfoTask assetInfoTask = new AssetInfoTask( taskCallbacks );
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                // Asset tracks are named relative to the playlist folder: uri
                                // song.mp3 with folder music opens music/song.mp3, while a null or
                                // empty folder leaves the uri as the asset name.
                                String assetName = audioItem.uri;
                                final String assetFolder = playlist != null ? playlist.folder : null;
                                if ( assetFolder != null && !"".equals( assetFolder ) )
                                    assetName = assetFolder + "/" + assetName;

                                final AssetFileDescriptor assetPath = getAssets().openFd( assetName );
                                assetInfoTask.execute( assetPath );
                            }
                            catch ( IOException e )
                            {
                                e.printStackTrace();

                                // If the asset cannot be opened no task will call back, so the
                                // lookup state is cleared here and the progress dialog is replaced
                                // by an error toast.
                                trackInfoTask = null;

                                gettingTrackInfo = null;

                                if ( handler != null )
                                {
                                    final Runnable action = new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog( DIALOG_GETTING_TRACK_INFO );

                                            Toast.makeText( Audio452159.this, R.string.track_info_could_not_be_retrieved, Toast.LENGTH_LONG ).show();
                                        }
                                    };

                                    handler.post( action );
                                }
                            }
                        }
                        else
                        {
                            final FileInfoTask fileInfoTask = new FileInfoTask( taskCallbacks );
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute( audioItem.uri );
                        }
                    }
                }
                else if ( handler != null )
                {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed at once with an error toast.
                    final Runnable action = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog( DIALOG_GETTING_TRACK_INFO );

                            Toast.makeText( Audio452159.this, R.string.track_info_could_not_be_retrieved, Toast.LENGTH_LONG ).show();
                        }
                    };

                    handler.post( action );
                }
                break;
            }
        }
    }

    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it; the
     * callbacks clear it, and it is null when no lookup runs.
     */
    TrackInfoTask trackInfoTask;

    private View trackInfoView;

    boolean showingTrackInfo;

    /**
     * The item whose info is being fetched; set before showDialog and saved across recreation.
     */
    AudioItem gettingTrackInfo;

    /**
     * The uri that isDifferentFromLast compares against; saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle. Other code compares it with the no_track string to tell a
     * real title from the placeholder, and it is saved across recreation.
     */
    private String statusText;

    /**
     * Content of the track-info dialog, filled by showTrackInfo or by the file and asset lookups
     * and read by onPrepareDialog; all of it is saved and restored with the instance state.
     */
    String trackInfoTitle;

    String trackArtist;

    String trackAlbum;

    String trackYear;

    String trackDescription;

    String shoutcastInfo;

    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * True only for a non-null uri that does not equal lastBadHtml; a null lastBadHtml makes every
     * non-null uri count as different.
     */
    private boolean isDifferentFromLast( String urlAsString )
    {
        return urlAsString != null && !urlAsString.equals( lastBadHtml );
    }

    /**
     * Clears the lookup state at once and posts the dialog work to handler. For a stream item
     * titled Station whose stats report the song Tune, the title becomes Station, two line
     * separators, then Tune. The info text is five lines: online or offline, listeners, peak, max
     * and bitrate.
     */
    private void showTrackInfo( final AudioItem audioItem, final ListenerStats stats )
    {
        trackInfoTask = null;

        gettingTrackInfo = null;

        if ( handler != null )
        {
            final Runnable action = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog( DIALOG_GETTING_TRACK_INFO );

                    String infoText = "";

                    // Stats are used only when they are neither null nor the ListenerStats.empty()
                    // instance; otherwise only the item title is shown, with no stream lines.
                    if ( stats != null && stats != ListenerStats.empty() )
                    {
                        final String lineSeparator = System.getProperty( "line.separator" );

                        if ( stats.getSongTitle().length() > 0 )
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        String onlineText = getString( stats.online != 0 ?
                                                           R.string.metadata_status_online :
                                                           R.string.metadata_status_offline );

                        String listenersText = getString( R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners );

                        String peakListenersText = getString( R.string.metadata_peak_listeners,
                            stats.peakListeners );

                        String maxListenersText = getString( R.string.metadata_max_listeners,
                            stats.maxListeners );

                        String bitrateText = getString( R.string.metadata_bitrate,
                            stats.bitrate );

                        infoText = onlineText + lineSeparator +
                                       listenersText + lineSeparator +
                                       peakListenersText + lineSeparator +
                                       maxListenersText + lineSeparator +
                                       bitrateText;
                    }
                    else
                        trackInfoTitle = audioItem.title;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for stream tracks.
                    shoutcastInfo = infoText;

                    trackArtist = "";

                    trackAlbum = "";

                    trackYear = "";

                    trackDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog( DIALOG_SHOW_TRACK_INFO );

                    isDifferentFromLast( audioItem.uri );
                }
            };

            handler.post( action );
        }
    }

    /**
     * One Toast is reused, so rapid shuffle and repeat taps replace its text instead of queueing a
     * new toast for each tap.
     */
    private Toast toast = null;

    private void showToast( String message )
    {
        // Null or empty messages show nothing; the Toast is created on first use with empty text
        // and a short duration.
        if ( message != null && message.length() > 0 )
        {
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

            if ( toast != null )
            {
                toast.setText( message );
                toast.show();
            }
        }
    }

    private static boolean isParentReachable_reachable = true;

    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable( this, "material" );
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio452159_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventAction()
    {
        // Lower-cases Audio and appends _event, giving audio_event on every call.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's playlist to the service, then starts it at the playlist's current
     * index, or 0 with no playlist. Pause and stop send the service's own actions. A null view is
     * ignored.
     */
    @Override
    public void onClick( View v )
    {
        if ( v == null )
            return;

        int id = v.getId();
        if ( id == R.id.play )
        {
            if ( audioService != null )
            {
                audioService.setPlaylist( playlist );
                audioService.playerType = 0;

                final Intent intent = new Intent( audioService.getPlayAction(),
                    (Uri) null, Audio452159.this, audioService.getClass() );

                intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0 );

                intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0 );

                startService( intent );

                // the results are not used
                getEventAction();
                getActivityTitleForAnalytics();
            }
        }
        else if ( id == R.id.pause )
        {
            if ( audioService != null )
            {
                final Intent intent = new Intent( audioService.getPauseAction(),
                    (Uri) null, Audio452159.this, audioService.getClass() );

                startService( intent );
            }
        }
        else if ( id == R.id.stop )
        {
            if ( audioService != null )
            {
                final Intent intent = new Intent( audioService.getStopAction(),
                    (Uri) null, Audio452159.this, audioService.getClass() );

                startService( intent );
            }
        }
        else if ( id == R.id.prev )
        {
            // When the service is playing this playlist, prev and next go to the service.
            // Otherwise only the playlist's current index moves, so the next play starts there,
            // and the list is redrawn.
            if ( isPlayingPlaylist() )
            {
                final Intent intent = new Intent( audioService.getPrevAction(),
                    (Uri) null, Audio452159.this, audioService.getClass() );

                startService( intent );
            }
            else if ( playlist != null )
            {
                //=cue up previous track

                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if ( id == R.id.next )
        {
            if ( isPlayingPlaylist() )
            {
                final Intent intent = new Intent( audioService.getNextAction(),
                    (Uri) null, Audio452159.this, audioService.getClass() );

                startService( intent );
            }
            else if ( playlist != null )
            {
                //=cue up next track

                playlist.advance( Playlist.AdvanceReason.MANUAL );

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
        else if ( id == R.id.indicator_shuffle )
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, with a
            // toast naming the new state.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
            {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                    getString( R.string.audio_shuffle_is_on ) );
            }
            else
            {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                    getString( R.string.audio_shuffle_is_off ) );
            }
        }
        else if ( id == R.id.indicator_repeat )
        {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
            // its own toast.
            switch ( getRepeatMode() )
            {
                case OFF:
                {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                        getString( R.string.repeating_current_song ) );
                    break;
                }

                case ONE_TRACK:
                {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                        getString( R.string.repeating_all_songs ) );
                    break;
                }

                case ALL_TRACKS:
                {
                    setRepeatMode( Playlist.RepeatMode.OFF,
                        getString( R.string.repeat_is_off ) );
                    break;
                }

                default:
                    break;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes share this private preference file, separate from the
        // per-activity preferences that saveListPosition uses.
        return getSharedPreferences( "com.norlavan.chinesemusicinstrumental.AudioActivity", MODE_PRIVATE );
    }

    /**
     * Resolution order is the saved preference, then the activity's playlist, then the service's,
     * then SEQUENTIAL. getSavedShuffleMode always supplies a default when preferences exist, so
     * the later fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if ( shuffleMode == null )
        {
            if ( playlist != null )
                shuffleMode = playlist.shuffleMode;

            else if ( audioService != null )
                shuffleMode = audioService.getShuffleMode();

            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            // A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode constant
            // makes valueOf throw IllegalArgumentException.
            String savedMode = prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() );
            return Playlist.ShuffleMode.valueOf( savedMode );
        }

        return null;
    }

    /**
     * Same order as getShuffleMode, ending at OFF; the fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if ( repeatMode == null )
        {
            if ( playlist != null )
                repeatMode = playlist.repeatMode;

            else if ( audioService != null )
                repeatMode = audioService.getRepeatMode();

            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            // A missing key yields OFF; an unknown stored name makes valueOf throw
            // IllegalArgumentException.
            String savedMode = prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() );
            return Playlist.RepeatMode.valueOf( savedMode );
        }

        return null;
    }

    /**
     * Writes the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index, to this activity's own preferences. commit writes
     * synchronously, so the values are stored before onPause returns.
     */
    private void saveListPosition()
    {
        if ( layoutManager != null )
        {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( firstPosition == RecyclerView.NO_POSITION )
                firstPosition = 0;

            SharedPreferences prefs = getPreferences( MODE_PRIVATE );
            if ( prefs != null )
            {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null )
                {
                    editor.putInt( "listIndex", firstPosition );

                    if ( playlist != null )
                    {
                        editor.putString( "playerState", playlist.playerState.name() );

                        editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        // Scrolls to the saved first row, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null )
        {
            int savedFirstPosition = prefs.getInt( "listIndex", 0 );

            if ( layoutManager != null )
                layoutManager.scrollToPosition( savedFirstPosition );
        }
    }

    /**
     * Called whenever a new playlist object is adopted. The adapter is created once and afterwards
     * only handed the new playlist, the saved scroll is restored, and then one auto-play decision
     * is taken if the service is connected.
     */
    private void refreshPlaylistView()
    {
        if ( recyclerView == null )
            return;

        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter( new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio452159 ) );
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }

        restoreListPosition();

        if ( playlist != null && audioService != null )
        {
            // A requested track plays only if the service is stopped, or paused on a different
            // playlist, so a track left paused on this playlist is not restarted. Either way the
            // request is consumed by resetting autoPlayTrack to -1.
            if ( autoPlayTrack >= 0 )
            {
                final boolean sameAsAudioServicePlaylist =
                    playlist.isSameAs( audioService.getPlaylist() );

                if ( audioService.isStopped() ||
                         ( audioService.isPaused() && !sameAsAudioServicePlaylist ) )
                {
                    playTrack( autoPlayTrack );
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With no pending request, auto-play on load starts track 0 under the same
                // stopped-or-paused-elsewhere rule.
                if ( !autoPlayOnLoad )
                    return;

                final boolean sameAsAudioServicePlaylist =
                    playlist.isSameAs( audioService.getPlaylist() );

                if ( audioService.isStopped() ||
                         ( audioService.isPaused() && !sameAsAudioServicePlaylist ) )
                {
                    playTrack( 0 );
                }
            }

            // autoPlayOnLoad is cleared only when both playlist and service exist, so if the
            // service has not connected yet onServiceConnected can still honour it.
            autoPlayOnLoad = false;
        }
    }

    @Override
    public void onItemClick( final int position )
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if ( position < 0 )
            return;

        playTrack( position );

        // the results are not used
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu( ContextMenu menu, final int position )
    {
        // Each entry's item id is the row position and its group id the action;
        // onContextItemSelected decodes both. The ringtone entry also needs telephony, the others
        // only their enabled flags. Invalid positions get no entries at all.
        if ( playlist != null && playlist.isValidIndex( position ) )
        {
            final AudioItem audioItem = playlist.getItem( position );
            if ( audioItem != null )
            {
                menu.setHeaderTitle( audioItem.title );

                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            }
            else
                menu.setHeaderTitle( R.string.audio_context_menu_title );

            if ( ringtoneMenuEnabled && hasTelephony() )
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );

            if ( notificationMenuEnabled )
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );

            if ( alarmMenuEnabled )
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );

            if ( shareMenuEnabled )
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        // True when the telephony service is unavailable; otherwise true unless the phone type is
        // PHONE_TYPE_NONE.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean retainingInstance;

    private boolean blinkVisible = false;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; distinct
     * from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when none; consumed by
     * refreshPlaylistView or onServiceConnected, whichever finds both playlist and service first.
     */
    private int autoPlayTrack = -1;

    // toggles the current time text while playback is paused
    private BlinkController blinker = new BlinkController( new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick flips the time text's visibility. blinkVisible starts false, so the first
            // tick hides the text and the next shows it again.
            if ( currentTimeView != null )
            {
                if ( blinkVisible )
                    currentTimeView.setVisibility( View.VISIBLE );
                else
                    currentTimeView.setVisibility( View.INVISIBLE );

                blinkVisible = !blinkVisible;
            }
        }
    } );

    /**
     * Repaints the seek bar and current time from the service and reschedules itself on the seek
     * bar every 1000 ms while the service reports playing. Once playback stops the chain ends;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService == null )
                return;

            if ( seekBar != null )
            {
                int audioPos = audioService.getPosition();

                // A position of -1 means the service has none; the label then shows 0:00.
                if ( audioPos != -1 )
                {
                    seekBar.setProgress( audioPos );
                    setCurrentTimeText( TimeFormatter.format( audioPos ) );
                }
                else
                {
                    seekBar.setProgress( audioPos );
                    setCurrentTimeText( "0:00" );
                }

                if ( audioService.isPlaying() )
                {
                    seekBar.postDelayed( progressUpdater, 1000L );
                }
            }
        }
    };

    /**
     * Background of the controls bar, taken from the toolbar swatch unless the swatch is white.
     */
    private int toolbarColor;

    int defaultColor = -1;

    /**
     * Tint for play, pause, prev, next, the title and time texts, and the active shuffle and
     * repeat indicators; replaced by applyThemeColors.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Tint for the inactive shuffle and repeat indicators; replaced by applyThemeColors.
     */
    private int secondaryColor = 0xDFFFFFFF;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Setting a sound needs external storage mounted read-write; MEDIA_MOUNTED excludes the
     * read-only state.
     */
    private static boolean isExternalStorageMounted()
    {
        final String state = Environment.getExternalStorageState();
        return state != null && state.equals( Environment.MEDIA_MOUNTED );
    }

    /**
     * Final step of the sound flow, reached only with a RingtoneManager type. It refuses when
     * storage is not mounted, the position is invalid, the track is a live stream, or a ringtone
     * is requested on a device without telephony. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone( final int trackPosition, final int ringtoneType )
    {
        if ( !isExternalStorageMounted() )
        {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) ),
                Toast.LENGTH_LONG ).show();

            return;
        }

        if ( playlist != null )
        {
            final AudioItem audioItem = playlist.isValidIndex( trackPosition ) ? playlist.getItem( trackPosition ) : null;
            if ( audioItem != null )
            {
                if ( audioItem.type.isLiveStream() )
                {
                    Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ),
                        Toast.LENGTH_LONG ).show();

                    return;
                }

                if ( hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE )
                {
                    final Intent intent = new Intent( this, SetRingtoneService.class );
                    intent.putExtra( "com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", audioItem );
                    intent.putExtra( "com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                    intent.putExtra( "com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                    startService( intent );
                }
                else
                    Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            }
            else
                Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
        }
        else
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
    }

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a permission
     * answer; -1 means nothing is pending. They survive the trip to the settings screen and the
     * permission dialog, but are not saved across recreation.
     */
    private int pendingRingtoneType = -1;

    private int pendingTrackPosition = -1;

    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE if it is missing, first explaining
     * why when the platform says a rationale should be shown. The sound type doubles as the
     * request code, which onRequestPermissionsResult maps back. If the permission is already held,
     * the sound is set at once and the pending values cleared.
     */
    private void requestSoundPermission( final int ringtoneType, final int trackPosition )
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = trackPosition;

        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                 != PackageManager.PERMISSION_GRANTED )
        {
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
            {
                // Both buttons share one listener. Only the positive button requests the
                // permission; any other choice, or a cancel, drops the pending request.
                showConfirmDialog(
                    getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            switch ( which )
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    ActivityCompat.requestPermissions( Audio452159.this,
                                       new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType );

                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRingtoneType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                                }

                                default:
                                {
                                    pendingRingtoneType = -1;
                                    pendingTrackPosition = -1;
                                    break;
                                }
                            }
                        }
                    },

                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions( Audio452159.this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType );
            }
        }
        else
        {
            // Maps the internal codes 1, 2 and 3 to RingtoneManager types; any other value sets
            // nothing.
            switch ( ringtoneType )
            {
                case 1:
                    setRingtone( trackPosition, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:
                    setRingtone( trackPosition, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:
                    setRingtone( trackPosition, RingtoneManager.TYPE_ALARM );
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The ad is loaded into the same layout that onCreate used.
        LinearLayout adLayout = (LinearLayout) findViewById( R.id.contentAdLayout );
        AdHelper.loadAd( this, adLayout );
    }

    private CacheLoader progressHelper;

    private boolean cacheServiceBound;

    /**
     * serviceBound holds from onServiceConnected until onStop unbinds or the service disconnects.
     * serviceBinding is set when bindService is called and cleared only in onStop after unbinding.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy.
     */
    private AudioService audioService;

    /**
     * Set only by cacheServiceConnection. Every cache action above checks it for null, and most
     * fall back to starting AudioCacheService by intent.
     */
    private AudioCacheService cacheService;

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The binder must be a ServiceBinder whose serviceRef leads to the AudioService. After the
     * controls refresh, the blink restarts if this playlist is paused. A non-empty service
     * playlist that matches this one then replaces the activity's copy, so both share one object;
     * an empty or missing one receives the activity's playlist instead.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            audioService = (AudioService) ( (ServiceBinder) binder ).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ( audioService != null && isPlayingPlaylist() &&
                     audioService.getState() == AudioService.PlaybackState.Paused )
            {
                if ( blinker != null )
                    blinker.start();
            }

            if ( playlist != null && audioService != null )
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 )
                {
                    if ( playlist.isSameAs( servicePlaylist ) )
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoPlay( false );

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( servicePlaylist );
                    }
                }
                else
                {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 0;
                    audioService.setAutoPlay( false );
                }

                // canAutoPlay uses the same stopped-or-paused-on-another-playlist rule as
                // refreshPlaylistView. A pending AutoPlayTrack wins over auto-play on load, and
                // both flags are consumed here even when playback is not started.
                final boolean canAutoPlay = audioService.isStopped() ||
                    ( audioService.isPaused() && !playlist.isSameAs( audioService.getPlaylist() ) );

                if ( autoPlayTrack >= 0 )
                {
                    if ( canAutoPlay )
                        playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if ( autoPlayOnLoad )
                {
                    if ( canAutoPlay )
                        playTrack( 0 );
                    autoPlayOnLoad = false;
                }
            }

            updateShuffleIndicator( getShuffleMode() );
            updateRepeatIndicator( getRepeatMode() );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder )
        {
            cacheService = (AudioCacheService) ( (ServiceBinder) binder ).serviceRef.get();
            cacheServiceBound = true;

            cacheService.selectFile( "audio_cache.dat" );
            cacheService.preloadCache( "Audio452159_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name )
        {
            cacheServiceBound = false;
            progressHelper = null;
        }
    };

    private CacheSyncTask cacheTask;

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and with
     * the service's playback, off the main thread, and redraws the list if anything changed. All
     * data is reached through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
    {
        Audio452159 activity;

        @Override
        protected final Object doInBackground( Object[] parameters )
        {
            boolean changed = false;

            if ( activity.playlist != null && activity.cacheService != null )
            {
                final boolean useCache = CacheSettings.isCacheEnabled();
                final boolean useAutoDownload = CacheSettings.isAutoDownloadEnabled();

                if ( activity.audioService != null )
                {
                    // itemTag is the service's current item only when the service plays this
                    // playlist; otherwise it is AudioItem.empty(), and isCurrent comes from
                    // isSameAs against it.
                    final boolean usingPlaylist = activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    final AudioItem itemTag = usingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop stops early once the task is cancelled, for instance by onStop.
                    for ( int i = 0; i < count && !isCancelled(); ++i )
                    {
                        AudioItem audioItem = activity.playlist.getItem( i );
                        if ( audioItem == null )
                            continue;

                        String url = audioItem.uri;
                        final boolean isCurrent = audioItem.isSameAs( itemTag );

                        if ( activity.cacheService.hasItem( url ) )
                        {
                            final CacheItem cacheItem = activity.cacheService.getCacheItem( url );
                            // A pinned item loses its flag when caching is off or its file is
                            // gone. An unpinned DOWNLOADED item is pinned if caching is on and its
                            // file exists, and reset to NONE otherwise. Both cases count as a
                            // change.
                            if ( cacheItem.pinned )
                            {
                                //=if the cached file is gone, drop the flag

                                if ( !( useCache && activity.isCached( cacheItem.fileName ) ) )
                                {
                                    activity.cacheService.setItemFlag( url, false );

                                    changed = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                if ( useCache && activity.isCached( cacheItem.fileName ) )
                                    activity.cacheService.setItemFlag( url, true );
                                else
                                    activity.cacheService.setItemStatus( url, CacheItem.CacheState.NONE );

                                changed = true;
                            }

                            // Queued items are downloaded when auto-download is on and the item is
                            // cacheable and not live. Items marked PLAYING or STREAMING that are
                            // not the service's current item of this playlist are set to STOPPED.
                            CacheItem.CacheState status = cacheItem.state;
                            if ( useAutoDownload && status == CacheItem.CacheState.QUEUED )
                            {
                                if ( audioItem.isCacheable() && !audioItem.type.isLiveStream() )
                                    activity.cacheService.downloadIfNeeded( audioItem.uri );
                            }
                            else if ( ( status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING ) &&
                                          ( !usingPlaylist || !isCurrent ) )
                            {
                                activity.cacheService.setItemStatus( url, CacheItem.CacheState.STOPPED );

                                changed = true;
                            }
                        }

                        // The current item then takes its status from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves it
                        // unchanged.
                        if ( usingPlaylist && isCurrent )
                        {
                            if ( activity.audioService.isPlaying() )
                            {
                                activity.cacheService.setItemStatus( url,
                                    activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING );

                                changed = true;
                            }
                            else if ( activity.audioService.isPaused() )
                            {
                                activity.cacheService.setItemStatus( url, CacheItem.CacheState.PAUSED );

                                changed = true;
                            }
                        }
                    }
                }
                else //=no audioService

                {
                    // Without the service only the pinned and downloaded reconciliation runs;
                    // continue skips items needing no change, so changed is set only when a call
                    // was made.
                    int count = activity.playlist.size();

                    for ( int i = 0; i < count && !isCancelled(); ++i )
                    {
                        AudioItem audioItem = activity.playlist.getItem( i );
                        if ( audioItem == null )
                            continue;

                        String url = audioItem.uri;

                        if ( activity.cacheService.hasItem( url ) )
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem( url );
                            if ( cacheItem.pinned )
                            {
                                if ( useCache && activity.isCached( cacheItem.fileName ) )
                                    continue;

                                activity.cacheService.setItemFlag( url, false );
                            }
                            else
                            {
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                    continue;

                                if ( useCache && activity.isCached( cacheItem.fileName ) )
                                    activity.cacheService.setItemFlag( url, true );
                                else
                                    activity.cacheService.setItemStatus( url, CacheItem.CacheState.NONE );
                            }

                            changed = true;
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                final AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute( Object changedObject )
        {
            // The flag arrives boxed as the Object result of doInBackground.
            Boolean changed = (Boolean) changedObject;

            if ( !isCancelled() && changed && activity.recyclerView != null )
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only when the key is non-empty, the cache service exists, and a file exists at the path
     * the service gives for that key.
     */
    private boolean isCached( String key )
    {
        return cacheService != null && key != null && key.length() > 0 &&
                   new File( cacheService.getCachedFilePath( key ) ).exists();
    }

    /**
     * Created when the activity is constructed, so posted work runs on that thread, which for
     * activities is the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set when the refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * starts it then. Saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * The refresh menu entry, or null when refreshNeeded is false or the menu has not been built
     * yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the menu shows a refresh entry; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;

    /**
     * True when this start should play track 0 once both playlist and service are ready; worked
     * out in onCreate.
     */
    private boolean autoPlayOnLoad;

    /**
     * The activity's playlist. It may be replaced by the manager's loaded or expanded playlist or
     * by the service's own, and isSameAs against the service's playlist decides whether the
     * controls act on the service.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Whether the playlist comes through the manager instead of being built from resources; saved
     * across recreation.
     */
    private boolean playlistExpandable;

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            // neither result needs handling here
            if ( !"com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET".equals( action ) )
                "com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR".equals( action );
        }
    }

    /**
     * Service broadcasts are acted on only while the service is playing this playlist; others are
     * dropped at once, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();

            if ( !isPlayingPlaylist() )
                return;

            if ( "com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals( action ) )
            {
                String playbackState = intent.getStringExtra( "com.norlavan.chinesemusicinstrumental.extra.STATE" );
                intent.getIntExtra( "com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0 );
                // The STATE extra is a PlaybackState name converted with valueOf.
                switch ( AudioService.PlaybackState.valueOf( playbackState ) )
                {
                    // Preparing shows the new title and the pause button, stops any blink, and
                    // resets the bar and time to the start.
                    case Preparing:
                    {
                        if ( audioService != null )
                            setTrackTitle( audioService.getTrackTitle() );

                        updatePlayPauseButtons( true );

                        resetBlinker();

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTimeText( "0:00" );
                        break;
                    }
                    // Stopped looks up the seek bar again, since onStop may have dropped it,
                    // before resetting it. A real title is cleared to an empty string, while the
                    // no_track placeholder is kept.
                    case Stopped:
                    {
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        }

                        if ( seekBar != null )
                            seekBar.setProgress( 0 );

                        setCurrentTimeText( "0:00" );

                        updatePlayPauseButtons( false );

                        resetBlinker();

                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                            setTrackTitle( "" );

                        break;
                    }
                    // Playing does a full refresh, which also restarts the once-a-second progress
                    // updater.
                    case Playing:
                    {
                        refreshPlaybackUi();

                        updatePlayPauseButtons( true );

                        resetBlinker();

                        break;
                    }
                    // Paused starts the blink on the current time text; resetBlinker in the other
                    // states stops it and leaves the text visible.
                    case Paused:
                    {
                        updatePlayPauseButtons( false );

                        if ( blinker != null )
                            blinker.start();

                        break;
                    }
                    default:
                        break;
                }

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals( action ) )
            {
                // Position updates are applied only while a seek bar is cached; the label follows
                // the bar.
                if ( seekBar != null )
                {
                    int seekPos = intent.getIntExtra( "com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( seekPos );

                    setCurrentTimeText( TimeFormatter.format( seekPos ) );
                }
            }
            else if ( "com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
            {
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped and a real title is showing blanks the title instead.
                String nowPlayingText = intent.getStringExtra( "com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT" );
                if ( nowPlayingText == null || nowPlayingText.length() == 0 )
                    nowPlayingText = getString( R.string.no_track );
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                              statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
                {
                    nowPlayingText = "";
                }

                setTrackTitle( nowPlayingText );
            }
            else if ( "com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED".equals( action ) )
            {
            }
            else if ( "com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals( action ) )
            {
                // Errors replace the title text; a missing message leaves the title as it was.
                final String errorMessage = intent.getStringExtra( "com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE" );
                if ( errorMessage != null )
                    setTrackTitle( errorMessage );
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
        }
    }

    /**
     * Reacts to the playlist manager's outcomes: loaded and expanded playlists are adopted, a
     * failed load triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            final String action = intent.getAction();
            if ( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
            {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one: the service follows the new playlist only if it had none or was
                // playing the old one.
                final boolean replaceAudioServicePlaylist =
                        ( audioService != null &&
                                ( audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs( playlist )
                                ) ) ?
                             true : false;

                // The current modes are read before the swap and copied onto the loaded playlist,
                // so the user's choices carry over to it.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio452159_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;

                    playlist.shuffleMode = currentShuffleMode;

                    // Copies the service's current track and player state into the new playlist
                    // before it is shown.
                    copyStateIntoPlaylist( playlist );

                    refreshPlaylistView();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    // The adopted playlist is written back to the file straight away.
                    savePlaylist();

                    //=sync with player if exists

                    if ( replaceAudioServicePlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 0;
                    }

                    refreshPlaybackUi();

                    if ( audioService != null && isPlayingPlaylist() &&
                             audioService.getState() == AudioService.PlaybackState.Paused )
                    {
                        if ( blinker != null )
                            blinker.start();
                    }
                }
            }
            else if ( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
            {
                // A failed load falls back to rebuilding the playlist by expansion.
                expandPlaylist();
            }
            else if ( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
            {
                // Same adoption as for a loaded playlist but without saving, since expandPlaylist
                // already asks the manager to save after expanding. The spinner stops whether or
                // not a playlist came back.
                final boolean replaceAudioServicePlaylist =
                        ( audioService != null &&
                                ( audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs( playlist ) ) ) ?
                        true : false;

                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();

                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio452159_PlaylistManager.getCurrentPlaylist();

                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;

                    playlist.shuffleMode = currentShuffleMode;

                    copyStateIntoPlaylist( playlist );

                    refreshPlaylistView();

                    updateShuffleIndicator( getShuffleMode() );
                    updateRepeatIndicator( getRepeatMode() );

                    //=sync with player if exists

                    if ( replaceAudioServicePlaylist )
                    {
                        audioService.setPlaylist( playlist );
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
            {
            }
            else if ( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.broadcast.ERROR".equals( action ) )
            {
                final String status = intent.getStringExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS" );
                if ( status != null )
                {
                    // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING triggers a
                    // reaction.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );

                    switch ( playlistStatus )
                    {
                        case ERROR_EXPANDING:
                        {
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
     * Applies the mode to the activity's playlist and to the service's, shuffling when switching
     * to SHUFFLE. When both are one object, the first shuffle already reorders it, hasSameOrder
     * then holds and the second shuffle is skipped. The mode is persisted under PLAYLIST_MODE and
     * the message shown if one is given.
     */
    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }

        final Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if ( p != null )
        {
            p.shuffleMode = shuffleMode;

            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
            {
                if ( playlist == null || !p.hasSameOrder( playlist ) )
                    p.shuffle();
            }
        }

        updateShuffleIndicator( shuffleMode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    /**
     * Shuffle off resets the icon and tints it with secondaryColor; shuffle on only changes the
     * tint to primaryColor.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
    {
        final ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
        {
            switch ( shuffleMode )
            {
                default:
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );

                    shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK has its own icon; OFF and ALL_TRACKS share one and differ by tint, secondaryColor
     * for OFF and primaryColor for the other two.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
    {
        final ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
        {
            switch ( repeatMode )
            {
                default:
                case OFF:
                {
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );

                    repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );

                    repeatIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                }

                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );

                    repeatIndicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );

                    repeatIndicator.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, updates the indicator, persists
     * it under REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );

        if ( playlist != null )
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator( repeatMode );

        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "REPEAT_MODE", repeatMode.name() );
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast( message );
    }

    /**
     * Rebuilds the controls from the service. If the service is missing or plays another playlist,
     * everything resets to the idle look with no_track. Otherwise the bar's max is the duration,
     * the title changes only while empty or the placeholder, position and total time show 0:00 for
     * -1, and the progress updater starts if playing.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById( R.id.seekbar );

        if ( seekBar != null )
        {
            if ( audioService == null || !isPlayingPlaylist() )
            {
                seekBar.setEnabled( false );

                seekBar.setProgress( 0 );

                updatePlayPauseButtons( false );

                setCurrentTimeText( "0:00" );

                setTotalTimeText( "0:00" );

                setTrackTitle( getString( R.string.no_track ) );

                resetBlinker();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled( true );

                if ( audioService.hasTrack() )
                {
                    int max = audioService.getDuration();

                    seekBar.setMax( max );

                    if ( trackTitleView == null || statusText == null ||
                             statusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitle( audioService.getTrackTitle() );

                    int seekPos = audioService.getPosition();
                    if ( seekPos != -1 )
                    {
                        seekBar.setProgress( seekPos );

                        setCurrentTimeText( TimeFormatter.format( seekPos ) );
                    }
                    else
                    {
                        seekBar.setProgress( 0 );

                        setCurrentTimeText( "0:00" );
                    }

                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                        setTotalTimeText( TimeFormatter.format( duration ) );
                    else
                        setTotalTimeText( "0:00" );

                    if ( audioService.isPlaying() )
                    {
                        seekBar.postDelayed( progressUpdater, 1000L );
                    }
                }
                else
                {
                    seekBar.setProgress( 0 );
                }

                // A new listener is set on each refresh. Only user drags seek, and only while the
                // service plays this playlist, though the time label follows a drag whenever the
                // service exists.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged( SeekBar seekBar, int position, boolean isFromUser )
                    {
                        if( isFromUser && audioService != null )
                        {
                            if( isPlayingPlaylist() )
                                audioService.seekTo( position );

                            setCurrentTimeText( TimeFormatter.format( position ) );
                        }
                    }

                    @Override
                    public void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );

                updatePlayPauseButtons( audioService.isPlaying() );
            }
        }
    }

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Pause is shown while this playlist is playing and play otherwise; a true argument is ignored
     * when the service plays another playlist.
     */
    private void updatePlayPauseButtons( boolean isPlaying )
    {
        if ( isPlaying && isPlayingPlaylist() )
            isPlaying = true;
        else
            isPlaying = false;

        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );

        if ( playButton != null )
        {
            if ( isPlaying )
                playButton.setVisibility( View.GONE );
            else
                playButton.setVisibility( View.VISIBLE );
        }

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );

        if ( pauseButton != null )
        {
            if ( isPlaying )
                pauseButton.setVisibility( View.VISIBLE );
            else
                pauseButton.setVisibility( View.GONE );
        }
    }

    /**
     * Builds the share line from the title plus optional details in brackets. Title Song with
     * album Album and artist Band gives Song (Album, Band); artist alone gives Song (Band). Remote
     * items add a space and the uri. With no title only the uri is used, and with neither the
     * subject is empty. The result always passes through listening_to.
     */
    private String formatNowPlaying( AudioItem audioItem )
    {
        String subject = "";

        if ( audioItem != null )
        {
            String title = audioItem.title;
            if ( title != null && title.length() > 0 )
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasAlbum || hasArtist || hasYear )
                {
                    title += " (";
                    if ( hasAlbum )
                    {
                        title += album;
                        if ( hasArtist )
                            title += ", " + artist;

                        if ( hasYear )
                            title += ", " + year;
                    }
                    else if ( hasArtist )
                    {
                        title += artist;
                        if ( hasYear )
                            title += ", " + year;
                    }
                    else if ( hasYear )
                        title += year;

                    title += ")";
                }

                if ( audioItem.isRemote() )
                {
                    if ( title.length() > 0 )
                        title += " ";

                    title += audioItem.uri;
                }

                subject = title;
            }
            else
            {
                String url = audioItem.uri;
                if ( url != null && url.length() > 0 )
                    subject = audioItem.uri;
            }
        }

        return getString( R.string.listening_to, subject );
    }

    /**
     * The single path for the title text: it updates statusText, which other code compares with
     * no_track, and lazily looks up the view that onStop and playTrack drop.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;

        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );

        if ( trackTitleView != null )
            trackTitleView.setText( title );
    }

    private TextView trackTitleView;

    private void setTotalTimeText( String totalTime )
    {
        if ( totalTimeView == null )
            totalTimeView = (TextView) findViewById( R.id.time_total );

        if ( totalTimeView != null )
            totalTimeView.setText( totalTime );
    }

    private TextView totalTimeView;

    /**
     * The time view is also what the blinker toggles, so it must be looked up here before blinking
     * has any effect.
     */
    private void setCurrentTimeText( String currentTime )
    {
        if ( currentTimeView == null )
            currentTimeView = (TextView) findViewById( R.id.time_current );

        if ( currentTimeView != null )
            currentTimeView.setText( currentTime );
    }

    private TextView currentTimeView;

    private SeekBar seekBar;

    /**
     * Stops blinking and leaves the time visible; does nothing until the time view has been looked
     * up.
     */
    private void resetBlinker()
    {
        if ( blinker == null || currentTimeView == null )
            return;

        blinker.stop();

        currentTimeView.setVisibility( View.VISIBLE );
    }

    /**
     * WHITE means take the toolbar theme's primary colour when the theme attribute resolves; any
     * other value is used directly. secondaryColor starts as primaryColor and is derived from the
     * theme when available. Primary then tints buttons and texts, secondary the two indicators.
     */
    private void applyThemeColors( final int actionImageColor )
    {
        if ( actionImageColor == Color.WHITE )
        {
            final int toolbarTheme = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
            if ( toolbarTheme != 0 )
                primaryColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ) );
        }
        else
            primaryColor = actionImageColor;

        secondaryColor = primaryColor;

        final int toolbarTheme = ThemeUtils.resolveAttribute( this, R.attr.toolbar_theme );
        if ( toolbarTheme != 0 )
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, toolbarTheme ), primaryColor );

        ImageView playImage = (ImageView) findViewById( R.id.play );
        if ( playImage != null )
            playImage.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        playImage = (ImageView) findViewById( R.id.pause );
        if ( playImage != null )
            playImage.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        final TextView trackTextView = (TextView) findViewById( R.id.track_title );
        if ( trackTextView != null )
            trackTextView.setTextColor( primaryColor );

        final TextView timeTextView = (TextView) findViewById( R.id.time_current );
        if ( timeTextView != null )
            timeTextView.setTextColor( primaryColor );

        playImage = (ImageView) findViewById( R.id.prev );
        if ( playImage != null )
            playImage.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        playImage = (ImageView) findViewById( R.id.next );
        if ( playImage != null )
            playImage.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );

        ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffleIndicator != null )
            shuffleIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

        ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeatIndicator != null )
            repeatIndicator.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );

        final TextView totalTimeView = (TextView) findViewById( R.id.time_total );
        if ( totalTimeView != null )
            totalTimeView.setTextColor( primaryColor );
    }

    /**
     * Flags for the track context-menu entries and the toolbar share action; all start enabled.
     */
    private boolean alarmMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean ringtoneMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareAsAction = true;

    private boolean canWriteSettings()
    {
        // Before API 23 no write-settings grant exists, so this is always true there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite( this ) : true;
    }

    /**
     * Keeps the request pending and offers the system write-settings page for this package. On OK
     * the answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS; any other choice
     * drops the request.
     */
    private void requestWriteSettingsPermission( final int soundType, final int position )
    {
        pendingRingtoneType = soundType;
        pendingTrackPosition = position;

        showConfirmDialog(
            getString( R.string.write_settings_permission_request ),

            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch ( which )
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                            intent.setData( Uri.parse( "package:com.norlavan.chinesemusicinstrumental" ) );
                            startActivityForResult( intent, REQUEST_WRITE_SETTINGS );
                            //=we check whether settings have been granted through onActivityResult

                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                            break;
                        }

                        default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackPosition = -1;
                            break;
                        }
                    }
                }
            },

            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
            }
        );
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName( int ringtoneType )
    {
        String typeName;
        switch ( ringtoneType )
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString( R.string.ringtone );
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString( R.string.notification_sound );
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString( R.string.alarm_sound );
                break;

            default:
                throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
        }

        return typeName;
    }

    /**
     * One listener handles both buttons, so it must switch on which; cancelling with back or an
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog( String message,
                                    DialogInterface.OnClickListener confirmListener,
                                    DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, confirmListener )
            .setNegativeButton( android.R.string.cancel, confirmListener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    }

    /**
     * Seeds the manager with a playlist built without the resource arrays but with the key, modes
     * and id, then asks it to expand from the four arrays into Audio452159_playlist.json and save
     * afterwards. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops
     * it.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.action.EXPAND",
            (Uri) null, getApplicationContext(), Audio452159_PlaylistManager.class );

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.key = "Audio452159/playlist_1";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = this.getClass().getName();

        Audio452159_PlaylistManager.setCurrentPlaylist( expander.build() );

        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio452159_track_files );

        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio452159_track_titles );

        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio452159_track_descriptions );

        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio452159_track_types );

        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Audio452159_playlist.json" );

        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );

        startRefreshAnimation();
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the service
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.action.SAVE",
            (Uri) null, this, Audio452159_PlaylistManager.class );

        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Audio452159_playlist.json" );

        Audio452159_PlaylistManager.setCurrentPlaylist( playlist );

        startService( intent );
    }

    /**
     * maxAge is in milliseconds and passed through unchanged: 86400000 (24 hours) from onCreate
     * and onRestart, or 0. The outcome arrives as a PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylist( long maxAge )
    {
        final Intent intent = new Intent( "com.norlavan.chinesemusicinstrumental.Audio452159.PlaylistManager.action.LOAD",
            (Uri) null, this, Audio452159_PlaylistManager.class );

        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME", "Audio452159_playlist.json" );

        intent.putExtra( "com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );

        startService( intent );
    }

    /**
     * Puts the progress layout into the refresh entry's action view when the entry exists.
     */
    private void startRefreshAnimation()
    {
        boolean waitForRefreshItem = true;

        if ( refreshMenuItem != null )
        {
            MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );

            waitForRefreshItem = false;
        }

        // start once the refresh menu item exists
        startProgressWhenReady = waitForRefreshItem;
    }

    private void stopRefreshAnimation()
    {
        if ( refreshMenuItem != null )
            MenuItemCompat.setActionView( refreshMenuItem, null );

        startProgressWhenReady = false;
    }

    // keeps the audio service's current track when it switches to the loaded playlist
    private void copyStateIntoPlaylist( final Playlist loadedPlaylist )
    {
        // Callers have already set playlist to loadedPlaylist, so the isEqualTo check compares the
        // service's playlist with the loaded one. If they differ and are not the same list, the
        // method returns and the service keeps its own. Otherwise the index comes from the service
        // playlist when it matches the current item, else from searching the loaded list by item
        // and then uri.
        if ( audioService != null && loadedPlaylist != null )
        {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                Playlist.prepare();

                if ( !servicePlaylist.isEqualTo( playlist ) )
                {
                    if ( !servicePlaylist.isSameAs( loadedPlaylist ) )
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 ||
                             !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) )
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null )
                        {
                            index = loadedPlaylist.indexOf( currentItem );
                            if ( index == -1 )
                                index = loadedPlaylist.indexOfUri( currentItem.uri );
                        }
                        else
                            index = -1;
                    }

                    if ( loadedPlaylist.isValidIndex( index ) )
                        loadedPlaylist.setCurrentIndex( index );
                }

                // Player state is copied whenever the service had a playlist, including when it
                // already equalled the loaded one; with no service playlist the loaded one is
                // simply handed over below.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist( loadedPlaylist );
            audioService.playerType = 0;
        }
    }

    /**
     * The test used throughout to decide whether the controls speak for the service: true only
     * when both exist and the service's playlist isSameAs this one.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * Moves the current index even when the service is not ready, so the next play starts there.
     * Playback needs a row at that position and a service reference; the service then gets this
     * playlist, with auto-play off, and a play intent with the index.
     */
    private void playTrack( final int position )
    {
        if ( playlist != null )
            playlist.setCurrentIndex( position );

        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ( ( adapter != null ? (AudioItem) adapter.getItem( position ) : null ) != null && audioService != null )
        {
            audioService.setPlaylist( playlist );
            audioService.playerType = 0;
            audioService.setAutoPlay( false );

            final Intent intent = new Intent( audioService.getPlayAction(),
                (Uri) null, this, audioService.getClass() );
            intent.putExtra( "com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", position );
            startService( intent );

            // Dropped so the next title update looks the view up again.
            trackTitleView = null;

            if ( !serviceBound )
            {
                // the UI is refreshed once the service connects
                serviceBinding = true;
                bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
                return;
            }

            refreshPlaybackUi();
        }
    }
}
