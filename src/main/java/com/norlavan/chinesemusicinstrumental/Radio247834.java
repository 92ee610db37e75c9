/*
 * Shows one radio playlist in a list and drives a separately running audio service from it. The
 * activity sends start intents to the service and, while bound, reads its state directly. The
 * playlist either comes straight from resource arrays or arrives by broadcast from a playlist
 * manager service that loads a saved JSON file or expands those arrays. onStart binds the audio
 * service and registers local receivers, and onStop unbinds and unregisters them. Those receivers
 * keep the title, elapsed time and play/pause buttons in step with playback. Context-menu actions
 * share a track, set it as a ringtone, notification or alarm sound through a chain of permission
 * steps, manage cached downloads, or open a track-info dialog whose contents survive recreation.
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
 * Activity for one radio playlist. It is also its own click listener for the transport buttons and
 * its own row-click and row-context-menu listener for PlaylistAdapter.
 */
public class Radio247834 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so a single checker serves every instance; isParentReachable is its only user here.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * -1 marks the value as not yet resolved; onCreate fills it from AppInfo.getThemeId, and the
	 * share paths pass it to AppInfo.getAppName.
	 */
	int themeColor = -1;
	private int toolbarColor;
	/**
	 * Both start as a translucent white and are replaced by applyThemeColors, which runs at the
	 * end of onCreate and again when the toolbar swatch arrives.
	 */
	private int accentColor = 0xDFFFFFFF, toolbarTint = 0xDFFFFFFF;
	/**
	 * pendingRequestCode and pendingItemIndex carry a context-menu request (code 1, 2 or 3 plus a
	 * row index) across permission dialogs and the system settings screen; -1 in both means
	 * nothing is pending. autoPlayTrack is read from the launch intent, and -1 means no track
	 * should start on its own.
	 */
	private int pendingRequestCode = -1,
		pendingItemIndex = -1, autoPlayTrack = -1;
	/**
	 * Track-info dialog state. onSaveInstanceState writes these fields and onCreate reads them
	 * back, so an open dialog can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	String infoTitle, infoArtist, infoAlbum,
		infoYear, infoShoutcast, infoDescription;
	int infoScrollY;
	/**
	 * The item whose track info is being fetched; when it is restored in onCreate, the saved
	 * playlist is reloaded with a max age of 0.
	 */
	AudioItem pendingItem;

	/**
	 * Overwritten from PodcastPreferences in every onStart, so this initial value only holds until
	 * the first start.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * Created together with the activity, so runnables posted to it run on the thread that owns
	 * the views; the track-info callbacks rely on this.
	 */
	private final Handler mainHandler = new Handler();
	private Toast toast = null;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested covers the gap between
	 * bindService and that callback, so onStart and playTrackAt do not bind twice.
	 */
	private boolean cacheBound,
		serviceBound = false, bindRequested = false,
		ringtoneAllowed = false, alarmAllowed = false, notificationAllowed = false,
		shareInActionBar = true, shareAllowed = true,
		blinkVisible = false, startProgressWhenReady, needRefresh;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheLoader cacheSession;
	private View trackInfoView;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile because the track-info code reads it from callbacks; isNewError compares URIs
	 * against it, and it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable, initialLaunch, retaining;
	private TextView trackTitleView, timeCurrentView;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton, stopButton;
	private MenuItem refreshItem;
	/**
	 * Display rotation sampled once in onCreate; -1 means no display was available.
	 */
	private int lastRotation = -1;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible, so the time flashes
	 * while playback is paused. Every state change other than Paused stops it and forces the view
	 * visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private String statusText;
	/**
	 * Refreshes the elapsed time once, then reposts itself every 1000 ms for as long as the
	 * service reports playing. The loop ends on its own at the first tick after playback stops, so
	 * nothing has to remove it. A position of -1 means the service has no position, and the text
	 * then shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setElapsedText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setElapsedText(TimeFormatter.format(position));
					} else {
						setElapsedText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item as title plus a parenthesised list of whichever of album,
	 * artist and year are non-empty. For example, title "Song" with artist "A" and year "1999" but
	 * no album gives "Song (A, 1999)". A remote item also gets a space and its URI appended.
	 * Without a title the URI alone is used, and a null item gives an empty string. The result
	 * always goes through the listening_to format string, so it is never empty.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0,
					hasArtist = artist != null && artist.length() > 0,
					hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasArtist) {
							name += ", " + artist;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				// Remote items carry their address: "Song (A)" becomes "Song (A) " followed by
				// item.uri. When the title is empty, only the URI follows.
				title = item.isRemote() ? (name.length() > 0 ? name + " " : name) + item.uri : name;
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, title);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the audio service's local broadcasts: state, position, now-playing text, track
	 * change and error.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service currently holds this activity's playlist,
			// so playback started from another screen cannot rewrite these controls.
			if (!isCurrentPlaylistPlaying()) return;
			if ("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.STATE");
				intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 0);
				// The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws for any other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the track title and the pause button, stops the blink and
					// resets the time to 0 before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
						break;
					case Stopped:
						// onStop clears the seekBar reference, so it may need to be looked up
						// again here.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setElapsedText("0:00");
						updatePlayButtons(false);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// The title is blanked after a stop, but a status that already reads
						// no_track is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// syncPlayerUi also restarts the once-a-second progress loop, which ended
						// when playback last stopped.
						syncPlayerUi();
						updatePlayButtons(true);
						if (blinker != null && timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayButtons(false);
						// When paused, the elapsed time flashes instead of advancing.
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws all rows so the per-row playing and paused markers
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when absent, so the time shows the formatted
				// zero value.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setElapsedText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.norlavan.chinesemusicinstrumental.extra.SEEK_POSITION", 0);
					setElapsedText(TimeFormatter.format(position));
				}
			} else if ("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. Non-empty text is blanked when the
				// service is stopped and the current status is not no_track, so a late text
				// broadcast cannot bring back a title after a stop.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.norlavan.chinesemusicinstrumental.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.extra.ERROR_MESSAGE");
				// An error message replaces the track title; a broadcast without a message changes
				// nothing.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Applies a ringtone, notification or alarm request for one row once external-storage write
	 * access is available. The request is recorded first in the pending fields. If access is
	 * missing, either a rationale dialog or the system prompt follows, and
	 * onRequestPermissionsResult finishes the job. If access is granted, the sound is set at once.
	 * Codes 1, 2 and 3 are the same numbers as the context-menu group ids.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission
				(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.
					shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String text = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The listener runs later, so it reads the code from the field
								// that was just set rather than from the parameter.
								ActivityCompat.
										requestPermissions(Radio247834.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Any answer other than OK drops the request, so a later
								// permission result cannot apply a stale row index.
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				};
				showConfirmDialog(text, onClick, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Closing the dialog without pressing a button also drops the request.
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.
						requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
								requestCode);
			}
		} else {
			int type;
			switch (requestCode) {
				case 1:
					type = RingtoneManager.TYPE_RINGTONE;
					setItemAsSound(index, type);
					break;
				case 2:
					type = RingtoneManager.TYPE_NOTIFICATION;
					setItemAsSound(index, type);
					break;
				case 3:
					type = RingtoneManager.TYPE_ALARM;
					setItemAsSound(index, type);
					break;
				default:
					break;
			}
			// The request has been handled synchronously, so the pending state is cleared.
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * First step of the chain when the app may not change system settings: after confirmation it
	 * opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then continues with requestStoragePermission.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		String text = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package URI makes the settings screen open on this app's own entry.
						intent.setData(Uri.parse("package:com.norlavan.chinesemusicinstrumental"));
						// result is handled in onActivityResult
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		};
		showConfirmDialog(text, onClick, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked, because each request from this activity asks for
		// a single permission. Codes other than 1 to 3 go to the superclass. The pending state is
		// cleared whatever the outcome.
		int type;
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_RINGTONE;
					setItemAsSound(pendingItemIndex, type);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_NOTIFICATION;
					setItemAsSound(pendingItemIndex, type);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					type = RingtoneManager.TYPE_ALARM;
					setItemAsSound(pendingItemIndex, type);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code from the settings screen is not used; canWriteSettings is checked again
		// instead. The chain continues only while both pending values are still set, so a request
		// dropped earlier is not revived.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		// The superclass sees every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
			if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument.
	 * onCancel covers dismissal without a button, for example by Back.
	 */
	private void showConfirmDialog(String text,
								   DialogInterface.OnClickListener onClick,
								   DialogInterface.OnCancelListener onCancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).
				setMessage(text).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel);
		builder.create().show();
	}

	private void updatePlayButtons(boolean isPlaying) {
		// A playing service counts only if it holds this playlist; otherwise the play button stays
		// visible. The button references are filled lazily because the controls come from an
		// inflated stub.
		isPlaying = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) return;
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Encodes the action in the menu group id and the row index in the item id;
	 * onContextItemSelected decodes both. The group ids used here are 6 for info, 1 for ringtone,
	 * 2 for notification, 3 for alarm and 4 for share. The ringtone entry also requires a phone
	 * radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneAvailable()) {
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

	/**
	 * Private preferences for the repeat and shuffle modes. They are separate from getPreferences,
	 * which holds the list scroll and player state.
	 */
	private SharedPreferences getAppPreferences() {
		SharedPreferences prefs =
				getSharedPreferences("com.norlavan.chinesemusicinstrumental.AudioActivity",
						Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Looks for the shuffle mode in the activity's playlist first, then in the service's, and
	 * falls back to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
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
	 * Asks the playlist manager service to load Radio247834_playlist.json, passing the age limit
	 * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.action.LOAD", null,
				this,
				Radio247834_PlaylistManager.class);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME",
				"Radio247834_playlist.json");
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Hands the manager an expander configuration through its static current-playlist slot, then
	 * sends the resource array ids it should expand, with saving enabled afterward. The refresh
	 * spinner shows until PLAYLIST_EXPANDED or an ERROR broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.action.EXPAND", null,
				this.getApplicationContext(),
				Radio247834_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Radio247834/radio_playlist_5";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name is the playlistId, and onCreate builds its list the same way, so every
		// list built here carries the same id.
		builder.playlistId = this.getClass().getName();
		Radio247834_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio247834_track_files);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio247834_track_titles);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio247834_track_descriptions);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio247834_track_types);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME",
				"Radio247834_playlist.json");
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The playlist passes to the manager through its static slot rather than the intent, so the
	 * slot must be set before the service handles SAVE.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.action.SAVE", null,
				this,
				Radio247834_PlaylistManager.class);
		intent.putExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.FILENAME",
				"Radio247834_playlist.json");
		Radio247834_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// hands the given playlist to the service, keeping the service's current track when both lists match
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				// Playlist.prepare runs before the list comparisons below. If the service's list
				// is not isEqualTo the held list and is not isSameAs the new one, the method
				// returns without touching the service. Otherwise the service's current track is
				// located in the new list. The service index is kept while it still points at the
				// playing item; if not, the track is searched by item and then by URI. For
				// example, a track that moved from index 4 to 2 in a reloaded list is found at 2.
				Playlist.prepare();
				if (!currentList.isEqualTo(this.playlist)) {
					if (!currentList.isSameAs(playlist)) {
						return;
					}
					int currentIndex = currentList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(
							currentList.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							currentIndex = playlist.indexOf(track);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(track.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}
				// The service's playback state is copied onto the list so that saveListScroll
				// stores it with the current index.
				playlist.playerState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			// The value 3 is the same player type that onStart and onClick send as the PLAYER_TYPE
			// extra; it is set whenever this activity hands a list to the service.
			audioService.playerType = 3;
		}
	}

	/**
	 * Receives the playlist manager's results and installs the loaded or expanded list as this
	 * activity's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The local playlist variable is declared only later, so this line still reads the
				// field, which is the list held before the broadcast. playing is true when the
				// service has no list or holds that old list.
				boolean playing = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				// Loaded lists always get repeat OFF, while the shuffle mode is carried over from
				// the current one.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist playlist = Radio247834_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio247834.this.playlist = playlist;
					Radio247834.this.playlist.repeatMode = repeatMode;
					Radio247834.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio247834.this.playlist);
					refreshTrackList();
					// The freshly loaded list is written straight back to the file.
					savePlaylistToFile();
					// A service that had no list or the previous one takes the new list, so
					// playback follows the reload.
					if (playing) {
						audioService.setPlaylist(Radio247834.this.playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();
					// If the service is paused on this list, the time flash resumes, since the UI
					// was just resynced.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the list is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist playlist = Radio247834_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio247834.this.playlist = playlist;
					Radio247834.this.playlist.repeatMode = repeatMode;
					Radio247834.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Radio247834.this.playlist);
					refreshTrackList();
					if (playing) {
						audioService.setPlaylist(Radio247834.this.playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager returned no list.
				hideRefreshAction();
			} else if ("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status comes as an enum constant name; only ERROR_EXPANDING has an effect,
				// hiding the spinner.
				String ordinal = intent.getStringExtra("com.norlavan.chinesemusicinstrumental.PlaylistManager.extra.STATUS");
				if (ordinal != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(ordinal);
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
	 * Applies the repeat mode to the service and the playlist and stores it under REPEAT_MODE.
	 * commit writes synchronously before returning. The menu items pass a null message, so only
	 * the button path shows a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the shuffle mode on both this list and the service's list, so a list the service is
	 * playing changes at once. The mode is stored under PLAYLIST_MODE, and a toast appears only
	 * for a non-empty message.
	 */
	private void setPlaybackMode(final Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist currentList = audioService != null ? audioService.getPlaylist() : null;
		if (currentList != null) {
			currentList.shuffleMode = newMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Scrolls back to the row stored under listIndex, or to row 0 when nothing was stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		int index = 0;
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// save current list position
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is fully visible, for example with an empty list,
			// and is stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// playerState and currentTrack are saved only when a playlist exists;
					// getCurrentIndex may be -1.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so a new message replaces the one on screen instead
			// of queuing behind it.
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
	 * Background pass that reconciles the cache service's entries for this playlist with the files
	 * on disk and with the service's current playback. It returns Boolean changed, and
	 * onPostExecute redraws the list only when that is true. The activity field must be assigned
	 * before execute, since doInBackground reads every value through it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio247834 activity;

		@Override
		protected void onCancelled() {

		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// The value is stored as wifiConnected, but it comes from
				// CacheSettings.isCacheEnabled; a cached file counts as present only when that is
				// true.
				boolean wifiConnected = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem nowPlaying = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						// Cancellation is checked per item, so onStop's cancel(true) ends the loop
						// at the next track.
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						boolean wasPlaying = item.isSameAs(nowPlaying);
						if (activity.cacheService.hasItem(url)) {
							CacheItem ci = activity.cacheService.getCacheItem(url);
							// A pinned entry whose file is gone, or whose caching is off, loses
							// its pin.
							if (ci.pinned) {
								boolean cached = wifiConnected && activity.cacheService != null &&
										ci.fileName != null &&
										ci.fileName.length() > 0 &&
										new File(activity.cacheService.getCachedFilePath(ci.fileName)).exists();
								if (!cached) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cached = wifiConnected && activity.cacheService != null &&
										ci.fileName != null &&
										ci.fileName.length() > 0 &&
										new File(activity.cacheService.getCachedFilePath(ci.fileName)).exists();
								if (cached) {
									activity.cacheService.setItemFlag(url, true);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// ci was read before the updates above, so this is the entry's state
							// at the start of this item.
							CacheItem.CacheState state = ci.state;
							// Queued entries start downloading only with auto-download on, and
							// only for cacheable items that are not live streams.
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadIfNeeded(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING flag left on an entry the service is not
								// playing is reset to STOPPED.
								if (!playing || !wasPlaying) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The item the service is playing gets STREAMING, PLAYING or PAUSED to
						// match the service; a stopped service leaves the entry unchanged.
						if (playing && wasPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service, only pins and downloaded files are
					// reconciled; playback flags are left as they are.
					int size = activity.playlist.size();
					for (int i = 0; i < size; ++i) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						String url = item.uri;
						if (activity.cacheService.hasItem(url)) {
							CacheItem ci = activity.cacheService.getCacheItem(url);
							if (ci.pinned) {
								boolean cached = wifiConnected && activity.cacheService != null &&
										ci.fileName != null &&
										ci.fileName.length() > 0 &&
										new File(activity.cacheService.getCachedFilePath(ci.fileName)).exists();
								if (!cached) {
									activity.cacheService.setItemFlag(url, false);
									changed = true;
								}
							} else {
								if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean wasDownloaded = wifiConnected && activity.cacheService != null &&
											ci.fileName != null && ci.fileName.length() > 0 &&
											new File(activity.cacheService.getCachedFilePath(ci.fileName)).exists();
									if (wasDownloaded) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Redraws only for a result that was not cancelled and did change something.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows the playlist, creating the adapter on first use and swapping the list into the
	 * existing adapter afterward, then restores the scroll position. It then performs a one-time
	 * auto-play. The intent's autoPlayTrack wins over initialLaunch, which starts track 0.
	 * Playback starts only when the service is stopped, or paused on another list, so it never
	 * interrupts. The same check runs in onServiceConnected, because either the list or the
	 * service may be ready first.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_radio247834));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isThisList)) {
					playTrackAt(autoPlayTrack);
				}
				// Both flags are cleared even when nothing started, so auto-play is attempted once
				// per launch.
				autoPlayTrack = -1;
				initialLaunch = false;
			} else if (initialLaunch) {
				boolean isThisList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isThisList)) {
					playTrackAt(0);
				}
				initialLaunch = false;
			}
		}
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The index is set on the activity's list before the service is given that list.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter, so without an adapter, or for a bad index, nothing is
		// sent to the service.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Auto-play is switched off on the service; the explicit play intent with TRACK_INDEX
			// below starts the track.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view reference makes syncPlayerUi read the new title from the service,
			// because it sets the title only while this reference is null.
			trackTitleView = null;
			if (serviceBound) {
				syncPlayerUi();
			} else {
				bindRequested = true;
				// The play intent doubles as the bind intent when the service is not bound yet.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setTrackTitle(final String text) {
		// statusText is saved in onSaveInstanceState and compared with no_track by the receiver,
		// so it is set even when no title view exists.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setElapsedText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is reached through the binder's serviceRef, and serviceBound is set
			// before syncPlayerUi, which needs the service.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			syncPlayerUi();
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service without a list, or with an empty one, is given this activity's list.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// When the service already holds the same playlist, the activity adopts the
					// service's instance, so the adapter shows the service's live current index.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// Same one-time auto-play rule as refreshTrackList: autoPlayTrack first, otherwise
				// track 0 on an initial launch, and only when the service is idle for this list.
				boolean isThisList = playlist.isSameAs(audioService.getPlaylist());
				boolean idle = audioService.isStopped() ||
						(audioService.isPaused() && !isThisList);
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					initialLaunch = false;
				} else if (initialLaunch) {
					if (idle) {
						playTrackAt(0);
					}
					initialLaunch = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connection, the cache service is pointed at its shared data file and at this
			// playlist's own cache file.
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadCache("Radio247834_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cache session is dropped together with the binding.
			cacheSession = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio247834_activity_title);
	}

	/**
	 * Gives "radio_event": the prefix "Radio" lower-cased plus "_event".
	 */
	private static String getAnalyticsEvent() {
		String eventPrefix = "Radio";
		return eventPrefix.toLowerCase() + "_event";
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
		// Parent activity class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls stub, wires the buttons and list, restores saved dialog and status
	 * state, decides on auto-play, and then either builds the playlist directly or asks the
	 * manager service for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio247834_activity_title);

		// inflate music controls
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated layout keeps its own id instead of taking the stub's.
			vs.setInflatedId(View.NO_ID);
			if (vs.inflate() == null) {
				// hide empty view
				vs.setVisibility(View.GONE);
			}
		}
		// The lookups run after inflation, since views added by the stub exist only after it is
		// inflated.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeId(this);
		}

		boolean reloadThisList = false;
		// These keys mirror the ones written in onSaveInstanceState. A restored pending track-info
		// item sets reloadThisList, which forces a fresh load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				reloadThisList = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is allowed only on a fresh launch that did not come from the notification.
		initialLaunch =
				(savedInstanceState == null) &&
						(!fromNotification);
		// When the manager is already loading, for example after a rotation, no second load
		// starts; its broadcast delivers the list later.
		boolean loading = Radio247834_PlaylistManager.isLoading(this);
		if (!loading) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio247834_track_types, R.array.Radio247834_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Age limit 0 while track info is showing or pending, otherwise 86,400,000 ms,
				// which is 24 hours.
				long maxAge = showingTrackInfo || reloadThisList ? 0L : 86400000L;
				loadPlaylist(maxAge);
			} else {
				// A list that is not expandable is built straight from the four resource arrays,
				// with the same key and settings as expandPlaylist.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Radio247834/radio_playlist_5";
				builder = builder.withResources(this,
						R.array.Radio247834_track_files, R.array.Radio247834_track_titles,
						R.array.Radio247834_track_descriptions, R.array.Radio247834_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaybackMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.playlistId = this.getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				// The expandable flag is computed only on a fresh start, since a recreated
				// activity restored it from the bundle.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio247834_track_types, R.array.Radio247834_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio247834_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC); // bind to hardware volume controls

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null) {
			// The display rotation is recorded in lastRotation.
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the accent from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor) {
		// -1 means no background colour was supplied, so the controls background is left as it
		// was.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(accentColor);
	}

	/**
	 * Runs the checks before setting a sound: storage mounted, a playlist, a valid index, not a
	 * live stream, and a phone radio when a ringtone is requested. Each failure shows its own
	 * toast. On success the item, the playlist folder and the type go to SetRingtoneService, which
	 * reports back by broadcast.
	 */
	private void setItemAsSound(final int index, final int type) {
		final AudioItem item;
		if (isExternalStorageReady()) {
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						boolean isPhone = isPhoneAvailable();
						if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int resId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are saved on every pause, not only before
		// recreation.
		saveListScroll();
		retaining = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable list re-reads the manager's status: EXPANDED starts a new
		// expansion, and SAVED reloads the file with the 24-hour age limit.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio247834_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onStart() {
		// Binds the audio service with a START intent and registers the three local receivers.
		// Each receiver is registered only while its field is null, and onStop nulls them again,
		// so a start/stop cycle never registers twice.
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);

		// bind to service
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent =
					new Intent("com.norlavan.chinesemusicinstrumental.audio.action.START", null,
							this, AudioService.class);
			startIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// register for broadcasts from service
		if (audioReceiver == null) {
			IntentFilter audioFilter =
					new IntentFilter("com.norlavan.chinesemusicinstrumental.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.norlavan.chinesemusicinstrumental.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}

		// register for broadcasts from SetRingtoneService
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter("com.norlavan.chinesemusicinstrumental.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.norlavan.chinesemusicinstrumental.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_SAVED");

			filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			filter.addAction("com.norlavan.chinesemusicinstrumental.Radio247834.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Called last, after binding and registration, so the controls reflect the service
		// whenever it is already connected.
		syncPlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved on every stop unless the manager is already saving it.
		if (playlistExpandable && !Radio247834_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}
		if (cacheTask != null) {
			// The running cache pass is cancelled and dropped so it does not outlive the visible
			// activity.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next start looks them up again and syncPlayerUi
		// reloads the title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set while the activity retains state across a configuration change, and cleared again in
		// onPause.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the keys that onCreate reads. The dialog's scroll offset is read from the live
		// view only while the info dialog is showing; otherwise the stored infoScrollY is not
		// written.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// An info fetch still running is cancelled so its callback cannot reach a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	private void syncPlayerUi() {
		// Does nothing unless the service holds this playlist. With a track it shows the position
		// and starts the once-a-second update loop while playing, then sets the buttons.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The title is read from the service only when the view reference was cleared,
				// which playTrackAt and onStop do.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int position = audioService.getPosition();
				setElapsedText(position != -1 ?
						TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setElapsedText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no write-settings permission, so it always counts as granted.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	// shows the refresh progress now, or once the refresh menu item exists
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			// With no menu yet, the request is remembered, and onCreateOptionsMenu starts the
			// spinner once the refresh item exists.
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		// Also drops a deferred request, so a later menu build will not show the spinner.
		startProgressWhenReady = false;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the list to the service and starts at the list's current index,
					// or at 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int currentTrack = 0;
					if (playlist != null) {
						currentTrack = playlist.getCurrentIndex();
					}
					intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", currentTrack);
					intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
					startService(intent);
					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it holds this playlist. Otherwise they
				// only move the list's own index and redraw, without starting playback.
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass()));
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
				if (isCurrentPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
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
				// Shuffle flips between SEQUENTIAL and SHUFFLE based on the mode getPlaybackMode
				// reports.
				if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
				switch (newMode) {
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

	private void applyThemeColors(int accentColor) {
		// -1 takes the primary colour of the toolbar theme; if no theme resolves, the previous
		// accent stays. toolbarTint is then derived from the accent, and the buttons and text are
		// tinted with the accent.
		if (accentColor == -1) {
			int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				int color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
				this.accentColor = color;
			}
		} else {
			this.accentColor = accentColor;
		}
		this.toolbarTint = this.accentColor;
		int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			int tint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.accentColor);
			this.toolbarTint = tint;
		}
		ImageView btn = (ImageView)findViewById(R.id.play);
		if (btn != null) {
			btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		btn = (ImageView)findViewById(R.id.pause);
		if (btn != null) {
			btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.accentColor);
		}
		btn = (ImageView)findViewById(R.id.stop);
		if (btn != null) {
			btn.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// make share menu item visible in ActionBar when necessary
		MenuItem shareItem;
		// The share item is forced into the action bar and given the black share icon; otherwise
		// it is removed.
		if (shareInActionBar) {
			shareItem = menu.findItem(R.id.share);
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
		// The refresh item stays only for expandable lists, and a spinner request made before the
		// menu existed is honoured here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// invoke parent for final processing of action items
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		Playlist.RepeatMode newMode;
		if (itemId == R.id.refresh) {
			// Refresh saves the scroll position and then rebuilds the list from the resource
			// arrays.
			saveListScroll();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
		} else if (itemId == R.id.share) {
			String announce = "";
			// Share text comes from the service's title, unless that is no_track, plus the URI for
			// a remote item. Without a service track it comes from describeTrack of the list's
			// current item. As a last resort it names the app.
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					announce = getString(R.string.listening_to, trackTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.isRemote()) {
					if (announce.length() > 0) {
						announce += " ";
					}
					announce += item2.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				announce = describeTrack(playlist.getCurrentItem());
			}
			if (announce.length() == 0) {
				announce = getString(R.string.listening_to,
						AppInfo.getAppName(this, themeColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, announce);
			startActivity(sendIntent);
			handled = true;
		} else if (itemId == R.id.goto_current_track) {
			// This item always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.shuffle_mode_on) {
			// The shuffle items leave handled false, so the superclass also receives them.
			setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (itemId == R.id.shuffle_mode_off) {
			setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				newMode = Playlist.RepeatMode.OFF;
				setRepeatMode(newMode, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				newMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(newMode, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				newMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(newMode, null);
				handled = true;
			}
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			handled = true;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row index and the group id carries the action, as set in
		// onCreateItemContextMenu; id -1 goes straight to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean handled = true;
		AudioItem podcast;
		int group = item.getGroupId();
		switch (group) {
			case 6: // track info
				if (playlist != null) {
					podcast = playlist.getItem(position);
					if (podcast != null) {
						pendingItem = podcast;
						// Dialog 3 is the progress dialog; onPrepareDialog starts the info fetch
						// for pendingItem.
						showDialog(3);
					}
				}
				break;
			case 1: // ringtone
				if (ringtoneAllowed) {
					// When writing settings is allowed, the chain starts at the storage
					// permission; otherwise it starts at the write-settings screen.
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2: // notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4: // share
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						podcast = playlist.getItem(position);
						if (podcast != null) {
							// describeTrack always wraps its text in listening_to, so the
							// empty-title fallback below applies only if that format yields an
							// empty string.
							String title = describeTrack(podcast);
							if (title.length() == 0) {
								title = getString(R.string.listening_to,
										AppInfo.getAppName(this, themeColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11: // download and play
				if (playlist != null) {
					podcast = playlist.getItem(position);
					if (podcast != null && podcast.isCacheable() && !podcast.type.isLiveStream()) {
						// A second RequestCodes.next() is drawn for the load intent.
						// PendingIntents for the same service that differ only in extras match one
						// another when their request codes are equal, so each intent gets its own
						// code.
						int requestCode = RequestCodes.next();
						Playlist list = playlist;
						String title = podcast.title;
						Intent playIntent =
								new Intent("com.norlavan.chinesemusicinstrumental.audio.action.PLAY", null,
										this, AudioService.class);
						playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYER_TYPE", 3);
						if (list != null) {
							playIntent.putExtra(
									"com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_ID",
									list.playlistId);
						}
						playIntent.putExtra(
								"com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_MANAGER_PREFIX",
								Radio247834_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.TITLE", title);
						}
						Intent loadIntent = Radio247834_PlaylistManager.createLoadIntent(
								this, "Radio247834_playlist.json");
						// The play intent carries a pending load intent for the saved playlist
						// file, together with the playlist id and manager prefix.
						playIntent.putExtra("com.norlavan.chinesemusicinstrumental.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent startIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						if (startIntent != null) {
							if (cacheService != null) {
								// A bound cache service queues the download directly; otherwise a
								// DOWNLOAD intent with autoplay extras starts AudioCacheService.
								cacheService.enqueueDownload(podcast.uri,
										false, true, startIntent);
							} else {
								Intent intent =
										new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", podcast.uri);
								intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", true);
								intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY_INTENT", startIntent);
								startService(intent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					podcast = playlist.getItem(position);
					if (podcast != null && podcast.isCacheable() && !podcast.type.isLiveStream()) {
						// Without a bound cache service the download goes through a DOWNLOAD
						// intent with autoplay off; with one, downloadIfNeeded is called.
						if (cacheService == null) {
							Intent intent =
									new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", podcast.uri);
							intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							cacheService.downloadIfNeeded(podcast.uri);
						}
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && cacheService != null) {
					podcast = playlist.getItem(position);
					if (podcast != null) {
						cacheService.cancelDownload(podcast.uri);
					}
				}
				break;
			case 14:
			case 15: // play
				playTrackAt(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only when the service holds this list and the chosen row is
				// its current track.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // restart
				// Restart seeks to 0 for the current track. Otherwise it only resets the cache
				// priority, which needs a bound cache service; the rows are redrawn when either
				// happened.
				if (audioService != null && playlist != null) {
					boolean restarted = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemPriority(playlist.getUri(position), 0);
						}
						restarted = true;
					} else if (cacheService != null) {
						cacheService.setItemPriority(playlist.getUri(position), 0);
						restarted = true;
					}
					if (restarted) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete cached file
				if (playlist != null) {
					podcast = playlist.getItem(position);
					if (podcast != null) {
						Intent intent;
						if (cacheService == null) {
							intent =
									new Intent("com.norlavan.chinesemusicinstrumental.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norlavan.chinesemusicinstrumental.extra.FROM_URI", podcast.uri);
							startService(intent);
						} else {
							cacheService.deleteCached(podcast.uri);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	private boolean isPhoneAvailable() {
		TelephonyManager telephonyManager =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules one out.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 3: // getting track info
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2: // track info
				trackInfoView = LayoutInflater.from(this).
						inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this).setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				// Filled only while showingTrackInfo holds, so a dialog rebuilt after being closed
				// keeps its old contents.
				if (!showingTrackInfo || trackInfoView == null) break;
				TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (text != null) {
					text.setText((infoTitle != null && infoTitle.length() > 0) ?
							infoTitle : getString(R.string.track_has_no_title));
				}
				View line = trackInfoView.findViewById(R.id.artist_line);
				View header = trackInfoView.findViewById(R.id.artist_heading);
				text = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (infoArtist != null && infoArtist.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				line = trackInfoView.findViewById(R.id.album_line);
				header = trackInfoView.findViewById(R.id.album_heading);
				text = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (infoAlbum != null && infoAlbum.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				line = trackInfoView.findViewById(R.id.year_line);
				header = trackInfoView.findViewById(R.id.year_heading);
				text = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (infoYear != null && infoYear.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				header = trackInfoView.findViewById(R.id.shoutcast_heading);
				text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (infoShoutcast != null && infoShoutcast.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				line = trackInfoView.findViewById(R.id.description_line);
				header = trackInfoView.findViewById(R.id.description_heading);
				text = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (infoDescription != null && infoDescription.length() > 0) {
					if (header != null) {
						header.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(infoDescription);
						text.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout has sized the new text;
							// scrolling earlier would have no content to move within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				} else {
					if (header != null) {
						header.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3:
				if (pendingItem != null) {
					final AudioItem podcast = pendingItem;
					// For a live stream, URL statistics are fetched unless the URI equals
					// lastBadHtml, in which case basic info shows without statistics. For a file,
					// an asset or file metadata task is used.
					if (podcast.type.isLiveStream()) {
						if (isNewError(podcast.uri)) {
							pendingItem = podcast;
							UrlInfoTask task = new UrlInfoTask(new TrackStatsCallback(this, podcast));
							trackInfoTask = task;
							task.execute(podcast.uri);
						} else {
							showTrackInfo(podcast, ListenerStats.empty());
						}
					} else {
						pendingItem = podcast;
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(3);
								infoTitle = podcast.title;
								infoAlbum = info.album;
								infoArtist = info.artist;
								infoYear = info.year;
								infoShoutcast = "";
								infoDescription = podcast.description;
								infoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						if (podcast.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String path = podcast.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Asset paths are relative to the playlist's folder when it has a
								// non-empty one.
								if (folder != null && !"".equals(folder)) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor descriptor =
										getAssets().openFd(path);
								task.execute(descriptor);
							} catch (IOException e) {
								// An asset that cannot be opened still gets a dialog, posted
								// through the handler, showing title and description only.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (mainHandler != null) {
									Runnable task2 = new Runnable() {
										@Override
										public void run() {
											showTrackInfo(podcast, ListenerStats.empty());
										}
									};
									mainHandler.post(task2);
								}
							}
						} else {
							FileInfoTask task = new FileInfoTask(listener);
							trackInfoTask = task;
							task.execute(podcast.uri);
						}
					}
				} else {
					if (mainHandler != null) {
						// With no pending item, the error runnable is posted instead of starting a
						// fetch.
						mainHandler.post(new TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Clears the fetch state and posts the dialog update to the main handler. Statistics other
	 * than the empty sentinel, which is compared by identity, add the song title under the item
	 * title and an online or offline line. Below those come lines for listeners, peak, maximum and
	 * bitrate, joined by the system line separator.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			Runnable task = new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String trackInfo;
					if (stats != null && stats != ListenerStats.empty()) {
						String separator =
								System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							infoTitle = item.title + separator + separator + stats.getSongTitle();
						} else {
							infoTitle = item.title;
						}
						trackInfo = getString(
								stats.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline);
						trackInfo += separator;
						trackInfo += getString(R.string.metadata_current_listeners,
								stats.currentListeners, stats.uniqueListeners);
						trackInfo += separator;
						trackInfo += getString(R.string.metadata_peak_listeners,
								stats.peakListeners);
						trackInfo += separator;
						trackInfo += getString(R.string.metadata_max_listeners,
								stats.maxListeners);
						trackInfo += separator;
						trackInfo += getString(R.string.metadata_bitrate,
								stats.bitrate);
					} else {
						infoTitle = item.title;
						trackInfo = "";
					}
					infoShoutcast = trackInfo;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewError(item.uri);
				}
			};
			mainHandler.post(task);
		}
	}

	private boolean isNewError(String url) {
		// True for any non-null URL that differs from lastBadHtml; null always gives false.
		return url != null && !url.equals(lastBadHtml);
	}
}
