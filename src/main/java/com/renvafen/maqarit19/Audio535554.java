/*
 * An Android activity that lists one playlist of audio tracks and drives a control bar (play,
 * pause, previous, next, shuffle, repeat, seek bar) through a bound AudioService. The playlist is
 * either built at once from resource arrays or, when it can be expanded, loaded, expanded and
 * saved by the Audio535554_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Playback changes reach the UI through AudioServiceReceiver broadcasts
 * and a progress runnable that reposts itself every second while a track plays. A track's context
 * menu can set it as a ringtone, notification or alarm sound (after a write-settings step and a
 * storage-permission step), share it, download it or show a track-info dialog that a background
 * lookup fills. onStart binds the service and registers the receivers, and onStop undoes both;
 * shuffle and repeat modes persist in shared preferences and are copied onto both the activity's
 * playlist and the service's playlist.
 */
package com.renvafen.maqarit19;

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

public class Audio535554 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Intent action that startPlaylistLoad sends to Audio535554_PlaylistManager to read the saved
	 * playlist JSON.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.renvafen.maqarit19.Audio535554.PlaylistManager.action.LOAD";
	/**
	 * REQUEST_RINGTONE, REQUEST_NOTIFICATION and REQUEST_ALARM are stored in pendingRequestCode
	 * and also used as runtime-permission request codes, so onRequestPermissionsResult can map the
	 * code back to a RingtoneManager sound type.
	 */
	private static final int REQUEST_ALARM = 3;
	private static final int REQUEST_NOTIFICATION = 2;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsAccess; its
	 * result comes back in onActivityResult.
	 */
	private static final int REQUEST_PERMISSION = 50;
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Keys in the getPrefs() file; each holds an enum constant's name(), which getShuffleMode and
	 * getRepeatMode turn back into the enum with valueOf.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static boolean trackingEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether a parent activity can be
	 * reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background color for the music controls, taken from the status bar color that
	 * onToolbarSwatchReady receives.
	 */
	private int toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate then reads the theme's accent color. It is also passed
	 * to ThemeColors.getAppName when share text falls back to the app name.
	 */
	int accentColor = -1;
	/**
	 * Text last put in the track title view, kept even when no view exists. It is saved in the
	 * instance state and compared with the no_track string to decide whether a newer title may
	 * replace it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Together with pendingTrackIndex, carries a sound request (a REQUEST_* code and a track
	 * index) across the permission dialogs and the settings screen; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for enabled controls; both colors keep this starting value until applyToolbarTheme
	 * replaces them.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * onStart binds only when neither serviceBound nor serviceBinding is set, and onStop unbinds
	 * when either is set, so a bind still in progress is also undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	/**
	 * True when the track list comes from the playlist manager rather than straight from
	 * resources; saved across recreation and checked again in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the service and a playlist exist; onServiceConnected and
	 * refreshPlaylistView clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private final Handler handler = new Handler();
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh progress should show. It is set while the menu item doesn't exist
	 * yet, so onCreateOptionsMenu can start it later, and it is saved in the instance state.
	 */
	private boolean progressAnimating;
	/**
	 * Whether the options menu keeps the refresh item; true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private int displayRotation = -1;
	private View trackInfoView;
	/**
	 * Vertical scroll position of the track-info dialog, saved on rotation and reapplied when the
	 * description is shown again.
	 */
	int trackInfoScrollY;
	/**
	 * trackInfoTitle through trackInfoDescription hold the text that onPrepareDialog(2) puts into
	 * the track-info dialog; an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details dialog 3 is fetching; non-null means a lookup is wanted or running, and
	 * it is parcelled into the saved state so a lookup can resume after recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task; the progress dialog's cancel and onDestroy cancel it.
	 */
	LoadTask trackInfoTask;
	/**
	 * URI of a stream whose status couldn't be fetched; differsFromLastBadUrl skips the stream
	 * query for it. volatile makes a write from any thread visible to later reads.
	 */
	volatile String lastBadUrl;
	private Playlist playlist;
	private AudioCacheController playlistTask;
	/**
	 * Track index from the "AutoPlayTrack" intent extra; -1 means none.
	 */
	private int autoPlayTrackIndex = -1;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Receives the AudioService binding, adopts or hands over the playlist and then runs any
	 * pending auto-play, which needs the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// audioService may still be null after get(), so every later step here checks it
			// first.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Updated before the playlist is reconciled so the seek bar and titles match whatever
			// the service is already doing.
			updatePlayerUi();

			// A paused track of this playlist makes the current-time text blink, the same as when
			// a Paused broadcast arrives.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist or an empty one takes this activity's playlist.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.audioFocusAction = 0;
					audioService.setUseCache(false);
				}
				else
				{
					// When the service already plays this same playlist, the activity switches to
					// the service's instance, so its current index and playback state match what
					// is heard, and the adapter is pointed at it too.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.audioFocusAction = 0;
						audioService.setUseCache(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}

				// An index from the launching intent takes priority over the plain start-at-0
				// request; both flags are cleared so the play happens only once.
				if (autoPlayTrackIndex >= 0)
				{
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The indicators are drawn from the stored preferences, not from the service's
			// playlist.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference, so calls guarded by
			// audioService != null can still reach it.
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; on connect it points the cache at "audio_cache.dat" and
	 * then merges the per-activity cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// switchTo runs before mergeAndDelete, so the entries merged from
			// "Audio535554_cache.dat" land in the file just selected.
			cacheService.switchTo("audio_cache.dat");
			cacheService.mergeAndDelete("Audio535554_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// The download task reference is dropped along with the connection.
			playlistTask = null;
		}
	};

	/**
	 * Each run toggles the current-time text between visible and invisible, giving the blink used
	 * while paused; resetBlink stops it and leaves the text visible.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Tap on a playlist row; a negative index does nothing, otherwise the track starts through
	 * playTrackAt.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		if (index < 0)
			return;

		playTrackAt(index);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a track's context menu: the group id names the action (6 info, 1 ringtone, 2
	 * notification sound, 3 alarm sound, 4 share) and the item id carries the track index that
	 * onContextItemSelected reads back.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry appears only when ringtones are allowed and isPhoneCapable reports
		// telephony.
		if (ringtoneAllowed && isPhoneCapable())
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(4, index, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio535554_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Dispatches on the group id with the item id as the track index; an item id of -1 belongs to
	 * another menu and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		int index = item.getItemId();

		// Every action item uses its track index as its id, so -1 marks an item this activity
		// didn't add.
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			// Track info
			case 6:
			{
				// showDialog(3) opens the progress dialog; onPrepareDialog(3) then starts the
				// lookup for pendingTrackInfoItem and showTrackInfo later swaps in dialog 2.
				if (playlist != null)
				{
					AudioItem info = playlist.getItem(index);
					if (info != null)
					{
						boolean isStream = info.trackType.isLiveStream();
						pendingTrackInfoItem = info;
						showDialog(3);
					}
				}
				return true;
			}

			case 1:
			{
				// Two gates come before a sound is set: write-settings access first, then the
				// storage permission inside setRingtoneWithPermission. Without write access the
				// request is parked in the pending fields and resumes from onActivityResult.
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_RINGTONE, index);
					else
						requestWriteSettingsAccess(REQUEST_RINGTONE, index);
				}

				return true;
			}

			case 2:
			{
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_NOTIFICATION, index);
					else
						requestWriteSettingsAccess(REQUEST_NOTIFICATION, index);
				}

				return true;
			}

			case 3:
			{
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(REQUEST_ALARM, index);
					else
						requestWriteSettingsAccess(REQUEST_ALARM, index);
				}

				return true;
			}

			case 4:
			{
				if (shareAllowed)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// describeItem wraps its text in listening_to, so the app-name
							// fallback applies only if that wrapping itself yields an empty
							// string.
							String text = describeItem(audioItem);
							if (text.length() == 0)
								text = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				// Any case that breaks instead of returning reaches the final return true, so the
				// menu event counts as handled.
				break;
			}

			// Download and play
			case 11:
			{
				// Download and play: the cache service gets a pending PLAY intent for this track
				// together with the download request, with autoplay set.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						// Each PendingIntent gets its own request code from
						// NotificationIds.nextId(). PendingIntents that differ only in extras would
						// otherwise be treated as the same one.
						int notificationId = NotificationIds.nextId();
						// The play intent carries the track index, player type 0, the playlist id,
						// the manager prefix, the title when one exists and a second PendingIntent
						// that can reload "Audio535554_playlist.json".
						Playlist downloadPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.renvafen.maqarit19.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.renvafen.maqarit19.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.renvafen.maqarit19.extra.PLAYER_TYPE", 0);
						if (downloadPlaylist != null)
							playIntent.putExtra("com.renvafen.maqarit19.extra.PLAYLIST_ID", downloadPlaylist.id);
						playIntent.putExtra("com.renvafen.maqarit19.extra.PLAYLIST_MANAGER_PREFIX",
								Audio535554_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.renvafen.maqarit19.extra.TITLE", title);

						// The load intent gets its own request code from NotificationIds.nextId()
						// as well, so it is kept apart from other PendingIntents.
						Intent loadIntent = Audio535554_PlaylistManager.createLoadIntent(this, "Audio535554_playlist.json");
						playIntent.putExtra("com.renvafen.maqarit19.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, NotificationIds.nextId(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this,
								notificationId, playIntent, 0);
						if (pendingIntent != null)
						{
							// A bound cache service is called directly; otherwise the same URI,
							// autoplay flag and PendingIntent travel in a DOWNLOAD intent that
							// starts the service.
							if (cacheService != null)
								cacheService.download(audioItem.uri, false, true, pendingIntent);
							else
							{
								Intent cacheIntent = new Intent("com.renvafen.maqarit19.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.renvafen.maqarit19.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.renvafen.maqarit19.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.renvafen.maqarit19.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;
			}

			// Download
			case 12:
			{
				// Download only: the same two routes as above but with autoplay false and no
				// PendingIntent. Live streams and items that aren't downloadable fall through to
				// break.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.requestDownload(audioItem.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.renvafen.maqarit19.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renvafen.maqarit19.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.renvafen.maqarit19.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			}

			// Cancel download
			case 13:
			{
				// Cancelling needs a bound cache service; without one nothing is sent.
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}

			// Play
			case 14:
			case 15:
			{
				playTrackAt(index);

				buildEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause
			case 16:
			{
				// Pause and stop act only when the service plays this playlist and the chosen row
				// is its current track, so a menu on another row can't stop unrelated playback.
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.audioFocusAction = 0;
						audioService.setUseCache(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}

			// Stop
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.audioFocusAction = 0;
						audioService.setUseCache(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;
			}

			// Reset position and restart
			case 18:
			{
				// Restart from 0: for the current track of this playlist the service seeks to 0
				// and the stored progress is reset; for any other row only the stored progress
				// under the track's cache key is set to 0.
				if (audioService != null && playlist != null)
				{
					boolean refresh = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.audioFocusAction = 0;
						audioService.setUseCache(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getCacheKey(index), 0);
						}
						refresh = true;
					}
					else if (cacheService != null)
					{
						// This path needs no service playback, only a bound cache service.
						cacheService.setProgress(playlist.getCacheKey(index), 0);
						refresh = true;
					}

					if (refresh)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			// Delete cached file
			case 19:
			{
				// Deleting a cached file goes straight to a bound cache service, or else through a
				// DELETE intent that starts it.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
							cacheService.deleteCache(audioItem.uri);
						else
						{
							Intent cacheIntent = new Intent("com.renvafen.maqarit19.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.renvafen.maqarit19.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Reached by breaks: the share case after a toast, or an action whose conditions didn't
		// hold.
		return true;
	}

	/**
	 * Returns from the write-settings screen. If access was granted the parked request continues
	 * with the storage-permission step; if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == REQUEST_PERMISSION)
		{
			if (canWriteSettings())
			{
				// Both pending values must be set; a cancelled dialog clears them before the
				// settings screen could return.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play always hands this activity's playlist to the service, so
	 * pressing play switches playback to this list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Intent intent;
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.audioFocusAction = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the playlist's current index, or at 0 when there is no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.renvafen.maqarit19.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.renvafen.maqarit19.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, previous and next are service actions;
				// otherwise only the local selection moves and the list redraws, and nothing
				// plays.
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.PlaylistTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes and shows a toast naming the
				// new state.
				Playlist.ShuffleMode oldMode = getShuffleMode();
				if (oldMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
					case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
					case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
				}
			}
		}
	}

	/**
	 * Sets up the activity: inflates the controls, wires the buttons, restores dialog and status
	 * state, then either builds the playlist from resources or asks the playlist manager for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio535554_activity_title);

		// The controls live in a ViewStub that is inflated here; if inflation gives no view, the
		// stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id set in its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons cached earlier are kept; updatePlayControls uses the same fields and lookups.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler view is assumed present in the layout; it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ThemeColors.getAccentColor(this);

		boolean trackInfoPending = false;

		// Restores what onSaveInstanceState wrote, keeping the same key strings, including
		// "LastBad7Html".
		if (savedInstanceState != null)
		{
			// trackInfoPending is true if the info dialog was open or a lookup was in progress;
			// either one changes how the playlist load starts below.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved lookup item means dialog 3 will be restored and onPrepareDialog(3) will
			// restart its lookup.
			if (pendingTrackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// autoPlayTrackIndex is taken from the intent on every creation, including recreation
		// after rotation.
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// A plain start never asks to auto-play track 0.
		autoPlayPending = false;

		// A new manager request is started only when the manager isn't already loading or
		// expanding, which avoids a second request after a configuration change.
		if (!Audio535554_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio535554_track_types, R.array.Audio535554_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 24 * 60 * 60 * 1000 = 86,400,000 ms.
				long maxAge = 24*60*60*1000L; // 24 hours
				// While the info dialog is showing or being fetched, the load gets 0 instead of
				// the 24-hour value.
				boolean load = !showingTrackInfo && !trackInfoPending;
				if (!load)
					maxAge = 0L;
				startPlaylistLoad(maxAge);
			}
			else
			{
				// A playlist that can't be expanded is built at once from the four resource
				// arrays, with the stored shuffle and repeat modes and this class name.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio535554/playlist_976426_367906_535554";
				builder = builder.fromResources(this, R.array.Audio535554_track_files, R.array.Audio535554_track_titles,
						R.array.Audio535554_track_descriptions, R.array.Audio535554_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is busy from an earlier request. A fresh start works out the expandable
			// flags again; a recreated activity keeps the restored values.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio535554_track_types,
						R.array.Audio535554_track_files);

			// A running expansion should show the refresh progress; the flag is picked up when the
			// menu exists.
			if (Audio535554_PlaylistManager.isExpanding(this))
				updateRefreshMenu();
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdController.load();

		// The current display rotation is recorded here.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyToolbarTheme to take the colors from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Creates dialog 2 (track info, built around trackInfoView) and dialog 3 (an indefinite
	 * progress dialog for the lookup); other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg = null;

		switch (id)
		{
			// Track info
			case 2:
			{
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views. Closing or cancelling the dialog clears showingTrackInfo.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this)
						.a().setView(trackInfoView)
						.a(new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int button)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				return dlg;
			}

			// Getting track info
			case 3:
			{
				// Cancelling the progress dialog cancels the running lookup, clears its item and
				// removes dialog 3, so the next showDialog(3) builds a new one. With no task
				// running the cancel does nothing more.
				dlg = new ProgressDialog(this);
				ProgressDialog progressDialog = (ProgressDialog) dlg;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return dlg;
			}

			default:
			{
				dlg = super.onCreateDialog(id);
				return dlg;
			}
		}
	}

	/**
	 * Builds the options menu: share is pinned to the action bar when visible, and the refresh
	 * item is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The inner null check and second setShowAsAction repeat the outer ones; the icon is set
		// once.
		if (shareVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is stored for updateRefreshMenu and stopRefreshAnimation; a progress
		// request that came before the menu existed is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressAnimating)
				updateRefreshMenu();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument superclass overload receives the inflater, menu and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdController.load();
	}

	/**
	 * Cancels a running lookup so its result can't reach a destroyed activity, then drops the
	 * service reference before the superclass runs.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles options items; handled stays false for items the superclass should also see, and its
	 * result is then returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent = null;
		boolean handled = true;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Refresh first saves the list position and playback state, then asks the manager
				// to expand the playlist again.
				savePlaybackState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			}

			case R.id.goto_current_track:
			{
				// This item always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.shuffle_mode_off:
			{
				// The shuffle items apply the mode without a toast and still pass the item to the
				// superclass.
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off:
			{
				// Repeat items need a playlist; without one the mode stays as it is and the
				// superclass gets the item.
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					break;
				}
				handled = false;
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					break;
				}
				handled = false;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					break;
				}
				handled = false;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.share:
			{
				// Share text comes from the service when it has a loaded track, otherwise from the
				// playlist's current item, and the app-name phrase is the last fallback.
				String trackDescription = "";
				if (audioService != null && audioService.isTrackLoaded())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						trackDescription = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// A remote item's URI is appended after a space, giving for example the
					// listening_to text for "T" followed by " " and the URI.
					if (audioItem != null && audioItem.isRemote())
					{
						if (trackDescription.length() > 0)
							trackDescription += " ";
						trackDescription += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// describeItem already wraps its result in listening_to.
					trackDescription = describeItem(playlist.getCurrentItem());
				}

				// Reached when the service has a track but its now-playing text is empty or
				// no_track and the item isn't remote.
				if (trackDescription.length() == 0)
					trackDescription = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);

				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		// Unhandled items go to the superclass, whose result is returned.
		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}

	/**
	 * Saves the list scroll position and playback state every time the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		// A configuration-change retain sets this flag again after onPause.
		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Track info
			case 2:
			{
				// Each of the five sections (title, artist, album, year, stream status,
				// description) follows one pattern: when the value is non-empty its heading,
				// separator and text are shown, otherwise all three are gone. A missing title
				// shows track_has_no_title instead.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						String titleStr;
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							titleStr = trackInfoTitle;
						else
							titleStr = getString(R.string.track_has_no_title);
						titleTextView.setText(titleStr);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView infoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The artist section; the album, year and stream status blocks below repeat
					// this shape.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (infoTextView != null)
						{
							infoTextView.setText(trackInfoArtist);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (infoTextView != null)
							infoTextView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (infoTextView != null)
						{
							infoTextView.setText(trackInfoAlbum);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (infoTextView != null)
							infoTextView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (infoTextView != null)
						{
							infoTextView.setText(trackInfoYear);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (infoTextView != null)
							infoTextView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (infoTextView != null)
						{
							infoTextView.setText(trackInfoShoutcast);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (infoTextView != null)
							infoTextView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					infoTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);

						if (infoTextView != null)
						{
							infoTextView.setText(trackInfoDescription);
							infoTextView.setVisibility(View.VISIBLE);
							// The scroll position is restored only when a description exists,
							// since that is the section that makes the dialog scroll.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling earlier would be limited by the old content height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (infoTextView != null)
							infoTextView.setVisibility(View.GONE);
					}
				}
				break;
			}

			// Getting track info
			case 3:
			{
				// Chooses the lookup by the kind of item: live streams query stream metadata,
				// assets are read through a file descriptor from the APK, and anything else is
				// fetched by URI.
				if (pendingTrackInfoItem != null)
				{
					// Live streams are queried for stream metadata unless the URI equals
					// lastBadUrl. In that case the dialog opens with empty metadata.
					boolean isStream = pendingTrackInfoItem.trackType.isLiveStream();
					if (isStream)
					{
						// A stream recorded as bad skips the network query and opens the dialog
						// with StreamMetadata.empty().
						if (differsFromLastBadUrl(pendingTrackInfoItem.uri))
						{
							AudioItem info = pendingTrackInfoItem;
							// The listener records a stream whose status can't be fetched in lastBadUrl.
							StreamInfoTask.Listener callback = new Audio535554TrackInfoDownloadListener(this, info);
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{info.uri});
						}
						else
						{
							showTrackInfo(pendingTrackInfoItem, StreamMetadata.empty());
						}
						break;
					}
					else
					{
						// Asset and remote lookups share one callback and install the same error
						// runnable.
						AudioItem info = pendingTrackInfoItem;
						TrackInfoListener callback = new Audio535554TrackInfoCallback(this, info);
						// The asset path is resolved relative to playlist.audioFolder, so playlist
						// must be set here.
						if (info.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
							trackInfoTask = assetInfoTask;
							assetInfoTask.errorHandler = new Audio535554TrackInfoErrorRunnable(this);

							try
							{
								String assetName = info.uri;
								// Example: folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; an
								// empty or null folder opens "a.mp3".
								String folder = playlist.audioFolder;
								// Assets of a playlist with a folder live in that folder
								if (folder != null && !"".equals(folder))
									assetName = folder + "/" + assetName;
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								assetInfoTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									// Posted rather than done here, since this runs while the
									// dialog is being prepared; the basic track info is shown.
									handler.post(new Audio535554ShowTrackInfoRunnable(this, info));
								}
							}
						}
						else
						{
							// Non-asset, non-stream items have their URI handed to RemoteInfoTask.
							RemoteInfoTask httpInfoTask = new RemoteInfoTask(callback);
							trackInfoTask = httpInfoTask;
							httpInfoTask.errorHandler = new Audio535554TrackInfoErrorRunnable(this);
							httpInfoTask.execute(new String[]{info.uri});
						}
					}
				}
				else
				{
					// No track info scheduled
					if (handler != null)
					{
						// Nothing is scheduled, for example after the lookup finished while the
						// activity was away. The dialog is removed on the next loop pass, because
						// it can't be removed while it is still being prepared.
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// SEQUENTIAL checks shuffle_mode_off; any other mode checks shuffle_mode_on.
				shuffleMode = getShuffleMode();
				int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// repeat_mode_off is the default if the switch matches no case.
				repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case OFF: id = R.id.repeat_mode_off; break;
					case ONE_TRACK: id = R.id.repeat_mode_single; break;
					case ALL_TRACKS: id = R.id.repeat_mode_all; break;
				}
				item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Storage-permission results arrive under the REQUEST_* code that was requested. A grant sets
	 * the parked track as the matching sound type; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResult)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE:
			{
				// An empty result array, as when the request is interrupted, counts as a denial.
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case REQUEST_NOTIFICATION:
			{
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case REQUEST_ALARM:
			{
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permission, grantResult);
				break;
			}
		}

		// The pending request is cleared whatever the outcome, even for codes passed to the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For an expandable playlist, brings the list up to date after the activity was stopped, based
	 * on the manager's stored status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdController.resume();

			// EXPANDED starts a new expansion; SAVED reloads the file with a 24-hour limit; any
			// other status does nothing.
			PlaylistStatus status = Audio535554_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				// 24 * 60 * 60 * 1000 = 86,400,000, computed in int and widened to long; it fits
				// well below the int limit of 2,147,483,647.
				long maxAgeMillis = 24*60*60*1000; // 24 hours
				startPlaylistLoad(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the dialog and status state that onCreate reads back under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read live only while the info dialog is open; otherwise the key
		// is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service and registers the three local receivers; onStop undoes each.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read again on every start, so a changed preference applies after
		// returning.
		playerType = PodcastPreferences.getPlayerType(this);

		// The serviceBinding flag stops a second bind while the first is still connecting.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent bindIntent = new Intent("com.renvafen.maqarit19.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.renvafen.maqarit19.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, so a repeated onStart can't
		// register twice. LocalBroadcastManager delivers only broadcasts sent inside this process.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renvafen.maqarit19.broadcast.STATE_CHANGED");
			filter.addAction("com.renvafen.maqarit19.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renvafen.maqarit19.broadcast.POSITION_CHANGED");
			filter.addAction("com.renvafen.maqarit19.broadcast.TRACK_CHANGED");
			filter.addAction("com.renvafen.maqarit19.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Receives the ringtone service's success and error broadcasts.
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renvafen.maqarit19.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renvafen.maqarit19.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Receives the playlist manager's load, not-loaded, save, expand and error broadcasts.
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// Refreshes the controls even before binding completes; without a service they show the
		// idle state.
		updatePlayerUi();
	}

	/**
	 * Saves the playlist, cancels the cache sync, unbinds the service, unregisters the receivers
	 * and drops cached views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// The save is skipped while the manager is already saving or expanding, so two writes of
		// the same file don't overlap.
		if (playlistExpandable && !Audio535554_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService also covers a bind that hasn't connected yet.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped and looked up again later. A null seekBar also ends the
		// progressUpdater chain at its next run.
		trackTitleView = null;
		seekBar = null;

		// Stops the refresh progress and clears progressAnimating.
		stopRefreshAnimation();
	}

	/**
	 * A status bar color of -1 leaves the control background alone; the toolbarColor parameter,
	 * not the field, goes to applyToolbarTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, final int toolbarColor)
	{
		// The status bar color, not the toolbar color, is stored in toolbarColor and painted
		// behind the controls.
		if (statusBarColor != -1)
		{
			this.toolbarColor = statusBarColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
			{
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		// The parameter shadows the field of the same name.
		applyToolbarTheme(toolbarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns "audio_event": "Audio".toLowerCase() gives "audio", then "_" and "event" are
	 * appended.
	 */
	private static String buildEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts.
	 */
	private String getSoundTypeName(int type)
	{
		int idName = R.string.ringtone;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM: idName = R.string.alarm_sound; break;
			case RingtoneManager.TYPE_NOTIFICATION: idName = R.string.notification_sound; break;
			case RingtoneManager.TYPE_RINGTONE: idName = R.string.ringtone; break;
			// Only the three sound types are valid; any other value throws.
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(idName);
	}

	private boolean differsFromLastBadUrl(String uri)
	{
		// True for any non-null URI other than the one stored in lastBadUrl; null gives false.
		return uri != null && !uri.equals(lastBadUrl);
	}

	/**
	 * True only with a bound cache service, a non-empty path and an existing file at the location
	 * the cache service maps it to.
	 */
	private boolean httpCached(String path)
	{
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getPath(path)).exists();
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
	 */
	private boolean isPhoneCapable()
	{
		boolean isPhone = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			int phoneType = tm.getPhoneType();

			// Without a TelephonyManager the device counts as a phone.
			isPhone = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return isPhone;
	}

	/**
	 * Only compares playlists; it doesn't check that anything is actually playing, so a paused or
	 * stopped service holding this playlist also counts.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds and shows a confirmation dialog at once; the callers' listeners switch on the button
	 * code and treat every button except the positive one as a refusal.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).a(listener).b(listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Parks the request, then explains the need for write-settings access. The positive button
	 * opens the system screen for this package and resumes in onActivityResult; any other button
	 * or a cancel drops the request.
	 */
	private void requestWriteSettingsAccess(final int requestCode, final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						switch (button)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								// The package URI opens the screen for this app directly.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.renvafen.maqarit19"));
								startActivityForResult(intent, REQUEST_PERMISSION);
								break;
							}

							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before Android M, writing system settings needs no runtime grant, so the result is true.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;

		// From M on, Settings.System.canWrite reports whether the user granted the access.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);

		return canWrite;
	}

	/**
	 * Second gate: the external-storage write permission. type is a REQUEST_* code, not a
	 * RingtoneManager type; the switch at the end maps it, for example REQUEST_ALARM to
	 * TYPE_ALARM.
	 */
	private void setRingtoneWithPermission(int type, int index)
	{
		pendingRequestCode = type;
		pendingTrackIndex = index;

		boolean canSet = true;

		// Without the permission nothing is set now; the request stays parked until
		// onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			canSet = false;
			// When the system says a rationale should be shown, the explanation dialog comes first
			// and its positive button requests the permission under the parked code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int button)
							{
								switch (button)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}

									case DialogInterface.BUTTON_POSITIVE:
									{
										ActivityCompat.requestPermissions(Audio535554.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									default:
									{
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}

		// With the permission already held the sound is set at once and the parked request is
		// cleared.
		if (canSet)
		{
			switch (type)
			{
				case REQUEST_RINGTONE: setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
				case REQUEST_NOTIFICATION: setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
				case REQUEST_ALARM: setTrackAsSound(index, RingtoneManager.TYPE_ALARM); break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Sets a track as a system sound through SetRingtoneService after checking storage, the track
	 * and the device; each failure shows a toast instead.
	 */
	private void setTrackAsSound(int index, int type)
	{
		String mediaState = Environment.getExternalStorageState();
		// Shared external storage must be mounted, or the type-specific no-storage toast is shown.
		if (Environment.MEDIA_MOUNTED.equals(mediaState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null)
				{
					// A live stream has no fixed file, so it is refused.
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds work on any device; a ringtone also needs
						// telephony.
						if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.renvafen.maqarit19.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.renvafen.maqarit19.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
							intent.putExtra("com.renvafen.maqarit19.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Attaches the playlist to the list, restores the scroll position and runs any pending
	 * auto-play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once and its playlist swapped afterwards, which keeps the list
		// from being rebuilt.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio535554));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The position comes from the activity's own preferences, where savePlaybackState wrote
		// it; 0 is the default.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play needs both a playlist and a bound service; otherwise the flags stay and
		// onServiceConnected can act later.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

				// Auto-play starts only when the service is stopped or paused on a different
				// playlist, so it never cuts into playback. The index is used once either way.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(autoPlayTrackIndex);
				}

				autoPlayTrackIndex = -1;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrackAt(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Asks the manager to load "Audio535554_playlist.json" with the given maximum age in
	 * milliseconds; PlaylistManagerReceiver handles the broadcasts that follow.
	 */
	private void startPlaylistLoad(long maxAgeMillis)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio535554_PlaylistManager.class);
		intent.putExtra("com.renvafen.maqarit19.PlaylistManager.extra.FILENAME", "Audio535554_playlist.json");
		intent.putExtra("com.renvafen.maqarit19.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Stores the playlist as the manager's current one before starting the SAVE action, so the
	 * playlist is in place by the time the manager handles that intent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.renvafen.maqarit19.Audio535554.PlaylistManager.action.SAVE", null, this,
				Audio535554_PlaylistManager.class);
		intent.putExtra("com.renvafen.maqarit19.PlaylistManager.extra.FILENAME", "Audio535554_playlist.json");
		Audio535554_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Records the first fully visible row and, when a playlist exists, its playback state name and
	 * current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// -1 means no row is fully visible (an empty list, for example), stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the activity
					// can be killed after onPause.
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its current track. At both call
	 * sites the playlist field already holds newPlaylist, so the first comparison is between the
	 * service's list and the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// beginCompare is called before every isEqualTo here.
				Playlist.beginCompare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing a different playlist is left alone and doesn't get this
					// one.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// The service's current index is trusted only while it still points at the
					// playing item; otherwise the item is searched for in the new list.
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							// Try the item first, then its URI
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's playback state and current index, so the
				// UI reads the same state after the swap.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.audioFocusAction = 0;
		}
	}

	/**
	 * Shows the shuffle state on its button: SEQUENTIAL and unknown modes get the plain icon with
	 * the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (buttonShuffle != null)
		{
			switch (mode)
			{
				case SEQUENTIAL:
				{
					buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// SHUFFLE changes only the tint and keeps whatever drawable the button already
				// has.
				case SHUFFLE:
				{
					buttonShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					buttonShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					buttonShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies a shuffle mode to both playlists, redraws the indicator, stores the mode and shows
	 * the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		Playlist servicePlaylist = null;

		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		// The service's list is reshuffled only when it holds different tracks; one with the same
		// tracks is not shuffled again.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Don't shuffle the service's playlist again if it has the same tracks
				if (playlist == null || !servicePlaylist.hasSameTracks(playlist))
					servicePlaylist.shuffle();
			}
		}

		// The stored value is what getShuffleMode returns next, and that also drives the menu
		// checks and later playlist builds.
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Shows the repeat mode: ONE_TRACK uses the repeat-one icon, and ONE_TRACK and ALL_TRACKS get
	 * the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (ivRepeat != null)
		{
			switch (mode)
			{
				case OFF:
				{
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				// The icon changes as well as the tint, so one-track and all-tracks can be told
				// apart.
				case ONE_TRACK:
				{
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					ivRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					ivRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					ivRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Sends the mode to the service, then to the local playlist, then to the indicator and
	 * preferences. A null playlist still updates the service and the stored value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Reuses one Toast, so a new message replaces the text of the previous one instead of queuing
	 * another toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Builds share text from an item, always wrapped in listening_to. Example: title "T", no
	 * album, artist "R", year "Y" gives "T (R, Y)", then a remote item gets " " and its URI
	 * appended.
	 */
	private String describeItem(AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses appear only if at least one of album, artist and year is
				// present; each extra value is joined with ", ".
				if (hasAlbum || hasArtist || hasYear)
				{
					text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasArtist)
							text += ", " + artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasArtist)
					{
						text += artist;
						if (hasYear)
							text += ", " + year;
					}
					else if (hasYear)
						text += year;
					text += ")";
				}
				else
					text = title;

				// The URI is appended only for a remote item.
				if (audioItem.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			}
			else
			{
				// Without a title the URI alone is used, and an empty URI leaves the text empty
				// before wrapping.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					text = audioItem.uri;
			}
		}

		// Even an empty description is wrapped, so the result is never the bare item text.
		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * With the refresh item present the progress is applied now and the flag cleared; without it
	 * the flag stays set so onCreateOptionsMenu calls this again once the item exists.
	 */
	private void updateRefreshMenu()
	{
		boolean animating = true;

		if (refreshMenuItem != null)
		{
			animating = false;
			android.support.v4.view.g.b(refreshMenuItem);
		}

		progressAnimating = animating;
	}

	/**
	 * Stops the progress on the item if it exists and always clears the flag.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.g.a(refreshMenuItem);

		progressAnimating = false;
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the service. Without a bound service
	 * playing this playlist the controls reset to "0:00" and no_track.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			boolean isSetup = false;

			// -1 from getCurrentPosition or getDuration is shown as "0:00" and progress 0.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isTrackLoaded())
				{
					seekBar.setMax(audioService.getDuration());

					// The service's title is taken only when none is shown yet or the placeholder
					// is showing, so an error or status text isn't overwritten.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int ms = audioService.getCurrentPosition();

					String timeString;

					if (ms != -1)
					{
						seekBar.setProgress(ms);
						timeString = TimeFormatter.format(ms);
					}
					else
					{
						seekBar.setProgress(0);
						timeString = "0:00";
					}

					setCurrentTimeText(timeString);

					ms = audioService.getDuration();

					if (ms != -1)
						timeString = TimeFormatter.format(ms);
					else
						timeString = "0:00";

					setTotalTimeText(timeString);

					// Starts the one-second updater while playing; a paused or stopped track
					// doesn't tick.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
					seekBar.setProgress(0);

				// The listener reacts only to user drags; a drag seeks only while the service
				// still plays this playlist, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean user)
					{
						if (user && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				isSetup = true;
				updatePlayControls(audioService.isPlaying());
			}

			// Idle state: also stops the blink and redraws the list, clearing row highlights that
			// came from the service.
			if (!isSetup)
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * statusText is updated even when no title view exists, so the saved state and later
	 * comparisons see the newest title.
	 */
	private void setTrackTitle(String trackTitle)
	{
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * The time views are cached once found; onStop drops trackTitleView and seekBar but keeps
	 * these two.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * Moves the seek bar and time once a second while the service plays, reposting itself. It
	 * stops when playback stops, the service reference is null or onStop nulled seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int ms = audioService.getCurrentPosition();

					if (ms != -1)
					{
						seekBar.setProgress(ms);
						setCurrentTimeText(TimeFormatter.format(ms));
					}
					else
					{
						seekBar.setProgress(ms);
						setCurrentTimeText("0:00");
					}

					// No repost once playback pauses or stops; updatePlayerUi starts the chain
					// again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Starts a track of this playlist on the service and binds if needed.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is taken from the adapter; a missing adapter or item, or no service, means
		// nothing plays although the current index was already moved.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.audioFocusAction = 0;
			audioService.setUseCache(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.renvafen.maqarit19.extra.TRACK_INDEX", index);
			startService(intent);

			// Forces the next setTrackTitle to look the view up again.
			trackTitleView = null;

			// Not bound yet: the play intent itself is used to bind, and onServiceConnected then
			// refreshes the UI.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerUi();
		}
	}

	/**
	 * An app-wide preferences file for the modes, separate from the activity-private preferences
	 * that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.renvafen.maqarit19.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode, SEQUENTIAL when nothing is stored; valueOf throws
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name()));

		// Reached only if no preferences object was returned; the playlist's mode comes first,
		// then the service's, then SEQUENTIAL.
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode with OFF as the default, and the same valueOf rule.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * The pause button shows only while this playlist plays; in every other case the play button
	 * shows.
	 */
	private void updatePlayControls(boolean playing)
	{
		boolean nowPlaying = false;

		if (playing && isPlayingThisPlaylist())
			nowPlaying = true;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (nowPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (nowPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops the blink and makes the time visible again; it acts only once the time view has been
	 * found.
	 */
	private void resetBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from resource arrays and save it afterwards;
	 * PLAYLIST_EXPANDED delivers the result.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.renvafen.maqarit19.Audio535554.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio535554_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio535554/playlist_976426_367906_535554";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();

		// The base playlist with name, modes and class name is put in the manager's shared slot
		// before the EXPAND intent starts.
		Audio535554_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.renvafen.maqarit19.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535554_track_files);
		intent.putExtra("com.renvafen.maqarit19.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535554_track_titles);
		intent.putExtra("com.renvafen.maqarit19.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535554_track_descriptions);
		intent.putExtra("com.renvafen.maqarit19.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535554_track_types);
		intent.putExtra("com.renvafen.maqarit19.PlaylistManager.extra.FILENAME", "Audio535554_playlist.json");
		// Saving after expanding is why the EXPANDED handler doesn't call savePlaylist itself.
		intent.putExtra("com.renvafen.maqarit19.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh progress until EXPANDED or an ERROR_EXPANDING status stops it.
		updateRefreshMenu();
	}

	/**
	 * Background pass that brings each track's cache record in line with the files on disk and
	 * with what the service is playing; it returns a Boolean that says whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Object,Object>
	{
		/**
		 * Must be assigned before execute(); doInBackground reads the activity's fields through
		 * it.
		 */
		Audio535554 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs off the UI thread; the loops check isCancelled on every track, so onStop's cancel
		 * ends them early.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// When file checks are disabled no file counts as present, so merged records are
				// unmerged and downloaded ones reset to NONE.
				boolean keepFiles = CacheSettings.isCheckFilesEnabled();
				boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();

				// With a service, records are also matched against the current playback; without
				// one only the disk step below runs.
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist an empty item is used, so no track
					// here matches it.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem != null)
						{
							String uri = trackItem.uri;

							boolean sameTrack = trackItem.isSameAs(currentItem);

							// Bring the cache state in line with the files on disk
							if (activity.cacheService.containsItem(uri))
							{
								// A merged record whose file is gone is unmerged. A DOWNLOADED
								// record is merged if its file exists, otherwise reset to NONE.
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.merged)
								{
									boolean cached = keepFiles && activity.httpCached(item.fileName);

									if (!cached)
									{
										activity.cacheService.setMerged(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Any DOWNLOADED record counts as a change, whichever way it
									// goes.
									boolean mergeFiles = keepFiles && activity.httpCached(item.fileName);
									if (mergeFiles)
										activity.cacheService.setMerged(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState cacheState = item.state;
								// QUEUED records are requested again when auto-download is on.
								// Otherwise a PLAYING or STREAMING record for a track that isn't
								// the one playing is marked STOPPED.
								if (autoDownloadQueued && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
									{
										activity.cacheService.requestDownload(trackItem.uri);
									}
								}
								else
								{
									// Marking these STOPPED keeps only one row showing as playing.
									if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									{
										if (!samePlaylist || !sameTrack)
										{
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}

							// Sync with AudioService values
							if (samePlaylist && sameTrack)
							{
								// The playing track gets STREAMING or PLAYING from the service, a
								// paused one PAUSED; if it's neither, continue leaves its record
								// untouched.
								CacheItem.CacheState newState;

								if (activity.audioService.isPlaying())
									newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								else
								{
									// Neither playing nor paused, for example while preparing,
									// skips the status write.
									if (!activity.audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}

								activity.cacheService.setStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the disk reconciliation runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem trackItem = activity.playlist.getItem(i);

						if (trackItem != null)
						{
							String uri = trackItem.uri;

							// Bring the cache state in line with the files on disk
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem item = activity.cacheService.getItem(uri);
								if (item.merged)
								{
									boolean cached = keepFiles && activity.httpCached(item.fileName);

									if (!cached)
									{
										activity.cacheService.setMerged(uri, false);
										changed = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean mergeFiles = keepFiles && activity.httpCached(item.fileName);
									if (mergeFiles)
										activity.cacheService.setMerged(uri, true);
									else
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		/**
		 * Redraws the list only when a record changed and the task wasn't cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changedCacheStatus = (Boolean) result;

			// A cancelled task skips the redraw even if it changed records.
			if (!isCancelled())
			{
				if (changedCacheStatus && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Clears the finished lookup and the track info it left. */
	void resetTrackInfoFields()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}

	/** Drops an earlier track info dialog, so showDialog(2) builds and fills a fresh one. */
	void prepareTrackInfoDialog()
	{
		removeDialog(2);
	}

	/** New track info is shown from its top. */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Shows gathered details: clears the lookup state, then on the handler removes the progress
	 * dialog, fills the fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			// Posted so the dialog swap runs on the handler's thread after the current call
			// returns.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					String shoutcastInfo = "";
					// Stream statistics are composed only for real metadata;
					// StreamMetadata.empty() leaves the stream section blank.
					if (metadata != null && metadata != StreamMetadata.empty())
					{
						String line = System.getProperty("line.separator");
						// A stream title is placed under the item's title after a blank line, for
						// example "T", a line break, a line break, then "S".
						if (metadata.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + line + line + metadata.getStreamTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero serverStatus reads as online; the lines after it list
						// listeners, peak, maximum and bitrate.
						shoutcastInfo = getString(metadata.serverStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline) +
								line +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
								+ line +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners)
								+ line +
								getString(R.string.metadata_max_listeners, metadata.maxListeners)
								+ line +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are set empty, so onPrepareDialog hides those
					// sections for these items.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// The scroll reset above makes the new info open at its top.
					showDialog(2);
					differsFromLastBadUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Picks the active and inactive control colors and tints every control. Playback buttons and
	 * times get the active color and the two indicators the inactive one.
	 */
	private void applyToolbarTheme(int toolbarColor)
	{
		// -1 means the color comes from the toolbar theme's contrast color; without a theme
		// resource activeColor keeps its previous value.
		if (toolbarColor == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
				activeColor = toolbarColor;
			}
		}
		else
			activeColor = toolbarColor;

		// Derive the inactive color from the toolbar theme and the active color
		int toolbarTheme = ThemeUtils.getThemeResource(this, R.attr.toolbar_theme);
		// The inactive color is derived from the theme color and the active color; without a theme
		// both colors are the same.
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);
		}
		else
			inactiveColor = activeColor;

		// Lookups are local here and leave the cached button and view fields as they are.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(activeColor);

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(activeColor);

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setTextColor(activeColor);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.renvafen.maqarit19.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.renvafen.maqarit19.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Applies the playlist manager's results to the activity and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// LOADED and EXPANDED adopt the manager's current playlist, NOT_LOADED falls back to
			// expanding from resources, and ERROR stops the progress only for expansion errors.
			String action = intent.getAction();

			if ("com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Decided before the playlist field is replaced, so the check compares the
				// service's list with the old one; reordering these lines would change which case
				// hands over the new list.
				boolean synchronizePlaylists = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio535554_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Stored modes override whatever the loaded file held.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(Audio535554.this.getShuffleMode());
					updateRepeatIndicator(Audio535554.this.getRepeatMode());

					// The loaded list is written back at once, so the saved file carries the
					// current modes.
					savePlaylist();

					// A service with no playlist or the same one also gets the new instance, even
					// if syncServicePlaylist returned early.
					if (synchronizePlaylists)
					{
						audioService.setPlaylist(playlist);
						audioService.audioFocusAction = 0;
					}

					updatePlayerUi();

					// A paused track of this playlist blinks, just as after binding.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or outdated file is replaced by expanding the playlist from resources.
				expandPlaylist();
			}
			else if ("com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption as LOADED, without the save, because the expand intent already
				// asked for saving.
				boolean synchronizePlaylists = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio535554_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(Audio535554.this.getShuffleMode());
					updateRepeatIndicator(Audio535554.this.getRepeatMode());

					if (synchronizePlaylists)
					{
						audioService.setPlaylist(playlist);
						audioService.audioFocusAction = 0;
					}
				}

				// Expansion is done, so the refresh progress stops whether or not a playlist came
				// back.
				stopRefreshAnimation();
			}
			else if ("com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status name must match a PlaylistStatus constant; valueOf throws on any
				// other name.
				String statusName = intent.getStringExtra("com.renvafen.maqarit19.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only ERROR_EXPANDING needs action, since only an expansion shows the refresh
					// progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors service broadcasts in the controls; everything is ignored unless the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts for another activity's playlist never touch this screen.
			if (!isPlayingThisPlaylist())
				return;

			RecyclerView.Adapter adapter;
			if ("com.renvafen.maqarit19.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.renvafen.maqarit19.extra.STATE");
				intent.getIntExtra("com.renvafen.maqarit19.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState; valueOf throws on null or unknown
				// names.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					// Playing restarts the progress updater through updatePlayerUi and stops any
					// blink.
					case Playing:
					{
						updatePlayerUi();
						updatePlayControls(true);
						resetBlink();
						break;
					}

					// Paused shows the play button and blinks the time.
					case Paused:
					{
						updatePlayControls(false);
						if (blinker != null)
							blinker.start();
						break;
					}

					// Preparing shows the new title and the pause button and resets the time to
					// "0:00" before the track loads.
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayControls(true);
						resetBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}

					// Stopped clears the title to "" unless the placeholder is showing, and looks
					// up the seek bar again since onStop may have dropped it.
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayControls(false);
						resetBlink();
						// An empty title then lets updatePlayerUi fill in the next track's title.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				}

				// Every state change redraws the list so row highlights follow playback.
				adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.renvafen.maqarit19.broadcast.POSITION_CHANGED".equals(action))
			{
				// Seek updates are applied only while the seek bar is cached.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.renvafen.maqarit19.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.renvafen.maqarit19.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows no_track; for a stopped service a real text is blanked
				// unless the placeholder is showing.
				String nowPlayingText = intent.getStringExtra("com.renvafen.maqarit19.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					// This keeps a stopped player from showing a stale title that arrives after
					// the stop.
					if (audioService != null &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
					nowPlayingText = getString(R.string.no_track);
				setTrackTitle(nowPlayingText);
			}
			else if ("com.renvafen.maqarit19.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.renvafen.maqarit19.broadcast.ERROR".equals(action))
			{
				// An error message replaces the track title and stays there until the next title
				// update.
				String errorMessage = intent.getStringExtra("com.renvafen.maqarit19.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
