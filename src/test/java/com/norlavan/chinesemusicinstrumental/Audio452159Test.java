package com.norlavan.chinesemusicinstrumental;

import static com.norlavan.chinesemusicinstrumental.AppHost.text;
import static com.norlavan.chinesemusicinstrumental.AppHost.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio452159: asset tracks and one remote file; controls with seek bar, prev/next, shuffle and repeat. */
@RunWith(RobolectricTestRunner.class)
public class Audio452159Test {
    private static final String FILE_URL = "http://localhost:8931/files/Audio452159.mp3";
    private static final int FILE_ROW = 3;

    private AppHost host;
    private AudioService audio;
    private Audio452159 screen;
    private MediaStoreHost mediaStore;

    @Before
    public void openScreen() {
        AppHost.stationServer();
        host = new AppHost();
        audio = host.service(AudioService.class);
        screen = host.open(Audio452159.class);
    }

    @Test
    public void opensFromTheLauncherAndPlaysTheTappedTrack() {
        AppHost.row(screen, 1).performClick();
        host.run();

        assertEquals("Mountain Tone", text(screen, R.id.track_title));
        assertEquals("track2.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("3:00", text(screen, R.id.time_total));
    }

    @Test
    public void nextPrevAndTheSeekBarMoveThePlayback() {
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Mountain Tone", text(screen, R.id.track_title));

        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("River Tone", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.DURATION, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        host.run();

        assertEquals(90000, audio.getPosition());
        assertEquals(90000, seekBar.getProgress());
        assertEquals("1:30", text(screen, R.id.time_current));
        assertEquals("3:00", text(screen, R.id.time_total));
    }

    @Test
    public void shuffleAndRepeatIndicatorsSwitchTheModes() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());

        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void shuffleAndRepeatSubmenusShowAndSetTheModes() {
        Menu menu = AppHost.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());

        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        menu = AppHost.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfTheFileTrackShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Night Mooring");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Li Wei");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silk and Bamboo");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");

        AppHost.chooseFromContextMenu(screen, FILE_ROW, "Track info");
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Night Mooring", visibleText(info, R.id.title_text));
        assertEquals("Li Wei", visibleText(info, R.id.artist_text));
        assertEquals("Silk and Bamboo", visibleText(info, R.id.album_text));
        assertEquals("1998", visibleText(info, R.id.year_text));
        assertEquals("Remote file of Audio 2", visibleText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnUnreadableFileTrackEndsInAToast() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE_URL), new IllegalArgumentException("not an audio file"));

        AppHost.chooseFromContextMenu(screen, FILE_ROW, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        host.run();

        assertEquals("Track info could not be retrieved.\n\nnot an audio file", ShadowToast.getTextOfLatestToast());
        // no track info dialog follows the waiting one
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ringtoneFromTheFileTrackAsksForSettingsThenStorage() {
        mediaStore = AppHost.sharedStorage();
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);

        AppHost.chooseFromContextMenu(screen, FILE_ROW, "Set as ringtone");
        assertEquals("Setting a sound needs permission to change system settings. Open settings?", AppHost.alertMessage());
        AppHost.pressButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

        AppHost.grantStorage(screen, storage.requestCode);

        host.assertSoundSet(mediaStore, "Audio452159.mp3", RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundFromTheFileTrackIsSetAtOnceWhenAllowed() {
        mediaStore = AppHost.sharedStorage();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        AppHost.chooseFromContextMenu(screen, FILE_ROW, "Set as notification sound");

        host.assertSoundSet(mediaStore, "Audio452159.mp3", RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmSoundFromTheFileTrackExplainsTheStorageRequestFirst() {
        mediaStore = AppHost.sharedStorage();
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        AppHost.chooseFromContextMenu(screen, FILE_ROW, "Set as alarm sound");
        assertEquals("Setting a sound needs permission to save files. Allow it?", AppHost.alertMessage());
        AppHost.pressButton(DialogInterface.BUTTON_POSITIVE);

        AppHost.grantStorage(screen, shadowOf(screen).getLastRequestedPermission().requestCode);

        host.assertSoundSet(mediaStore, "Audio452159.mp3", RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void theNotificationReopensTheScreenOnThePlayingTrack() {
        AppHost.row(screen, 1).performClick();
        host.run();

        Notification notification = shadowOf(audio).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio452159.class.getName(), reopen.getComponent().getClassName());

        Audio452159 reopened = Robolectric.buildActivity(Audio452159.class, reopen).setup().get();
        host.run();

        assertEquals("track2.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertEquals("Mountain Tone", text(reopened, R.id.track_title));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
