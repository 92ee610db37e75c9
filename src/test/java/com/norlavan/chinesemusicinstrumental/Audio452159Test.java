package com.norlavan.chinesemusicinstrumental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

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
        row(1).performClick();
        host.run();

        assertEquals("Mountain Tone", text(R.id.track_title));
        assertEquals("track2.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("3:00", text(R.id.time_total));
    }

    @Test
    public void nextPrevAndTheSeekBarMoveThePlayback() {
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Mountain Tone", text(R.id.track_title));

        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals("River Tone", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(AppHost.DURATION, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 90000, true);
        host.run();

        assertEquals(90000, audio.getPosition());
        assertEquals(90000, seekBar.getProgress());
        assertEquals("1:30", text(R.id.time_current));
        assertEquals("3:00", text(R.id.time_total));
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
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());

        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfTheFileTrackShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_TITLE, "Night Mooring");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Li Wei");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Silk and Bamboo");
        ShadowMediaMetadataRetriever.addMetadata(FILE_URL, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");

        contextMenu(FILE_ROW, "Track info");
        host.run();

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Night Mooring", dialogText(info, R.id.title_text));
        assertEquals("Li Wei", dialogText(info, R.id.artist_text));
        assertEquals("Silk and Bamboo", dialogText(info, R.id.album_text));
        assertEquals("1998", dialogText(info, R.id.year_text));
        assertEquals("Remote file of Audio 2", dialogText(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnUnreadableFileTrackEndsInAToast() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(FILE_URL), new IllegalArgumentException("not an audio file"));

        contextMenu(FILE_ROW, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        host.run();

        assertEquals("Track info could not be retrieved.\n\nnot an audio file", ShadowToast.getTextOfLatestToast());
        // no track info dialog follows the waiting one
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ringtoneFromTheFileTrackAsksForSettingsThenStorage() {
        sharedStorage();
        AppOpsManager appOps = (AppOpsManager) app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ERRORED);

        contextMenu(FILE_ROW, "Set as ringtone");
        assertEquals("Setting a sound needs permission to change system settings. Open settings?", alertMessage());
        button(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app().getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage.requestedPermissions[0]);

        grantStorage(storage.requestCode);

        assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundFromTheFileTrackIsSetAtOnceWhenAllowed() {
        sharedStorage();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        contextMenu(FILE_ROW, "Set as notification sound");

        assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmSoundFromTheFileTrackExplainsTheStorageRequestFirst() {
        sharedStorage();
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        contextMenu(FILE_ROW, "Set as alarm sound");
        assertEquals("Setting a sound needs permission to save files. Allow it?", alertMessage());
        button(DialogInterface.BUTTON_POSITIVE);

        grantStorage(shadowOf(screen).getLastRequestedPermission().requestCode);

        assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void theNotificationReopensTheScreenOnThePlayingTrack() {
        row(1).performClick();
        host.run();

        Notification notification = shadowOf(audio).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio452159.class.getName(), reopen.getComponent().getClassName());

        Audio452159 reopened = Robolectric.buildActivity(Audio452159.class, reopen).setup().get();
        host.run();

        assertEquals("track2.wav", audio.getCurrentItem().uri);
        assertTrue(audio.isPlaying());
        assertEquals("Mountain Tone", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.pause).getVisibility());
    }

    /** The device's shared storage: mounted, with its media store. */
    private void sharedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = MediaStoreHost.install();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the row and picks the context menu entry with the given title. */
    private void contextMenu(int position, String title) {
        row(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** The options menu as the screen builds and prepares it. */
    private Menu optionsMenu() {
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private String alertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void button(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantStorage(int requestCode) {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
    }

    /** SetRingtoneService copied the downloaded file to the public folder, registered it as that kind of sound and made it the default. */
    private void assertSoundSet(int type, String folder, String kindColumn) {
        host.run();
        long end = System.currentTimeMillis() + 10000;
        while (RingtoneManager.getActualDefaultRingtoneUri(app(), type) == null && System.currentTimeMillis() < end) {
            host.run();
        }
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app(), type);
        assertNotNull(sound);
        File copy = new File(Environment.getExternalStoragePublicDirectory(folder), "Audio452159.mp3");
        assertTrue(copy.length() > 0);
        ContentValues row = mediaStore.row(sound);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(kindColumn));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
