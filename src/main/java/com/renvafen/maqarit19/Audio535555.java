/*
 * Runs the audio screen: a list of tracks from one playlist, plus play, pause, previous, next,
 * seek, shuffle and repeat controls that drive a bound AudioService. The playlist is either built
 * straight from resource arrays or handled through the Audio535555_PlaylistManager service, which
 * loads a saved JSON file or expands the arrays and answers with local broadcasts. The playlist
 * field, audioService and the serviceBound/serviceBinding flags are shared by the service
 * connection, three broadcast receivers and the UI handlers, and each of them null-checks
 * audioService before use. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters them, so they come in pairs. Setting a track as ringtone,
 * notification or alarm sound goes through the system write-settings screen and then the storage
 * permission request, with the pending request kept in two fields until a result arrives.
 */
package com.renvafen.maqarit19;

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
 * Main activity for Audio apps.
 * Shows a list of audio tracks that can be played or downloaded.
 */
public class Audio535555 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;

	// Checks whether the parent of this activity is available
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Background colour given to the music controls when onToolbarSwatchReady receives a real
	 * swatch (anything other than -1).
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
	 * under "StatusText", and compared with the R.string.no_track text to tell whether a track
	 * title is currently on screen.
	 */
	private String statusText;

	/**
	 * Taken from the binder in playbackConnection and set to null in onDestroy; every use in this
	 * class is guarded by a null check or by isPlayingCurrentPlaylist.
	 */
	AudioService audioService;
	AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared only by cacheConnection.
	 */
	boolean cacheServiceBound;
	/**
	 * When this is null, the download, play-after-download and delete-cache menu actions start
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	AudioCacheService audioCacheService;
	SetRingtoneReceiver setRingtoneReceiver;
	PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; the three receivers are registered on it in onStart and removed in
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and dropped in onStop so no reconciliation pass outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
	 * and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track info text, saved across recreation and reapplied in
	 * onPrepareDialog; it is reset to 0 whenever freshly fetched info is shown.
	 */
	int trackInfoScrollY;

	/**
	 * Text for the track info dialog rows. A null or empty value hides the heading, line and text
	 * view of that row in onPrepareDialog, and all six values are saved in the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// The item whose track info we're fetching
	AudioItem pendingTrackItem;

	// Async task that loads track info in the background
	LoadTask loadTask;

	/**
	 * A stream URL whose info lookup is not retried: when a live item's uri equals this, the
	 * dialog shows plain info without a fetch. Volatile, so a write made on any thread is visible
	 * to later reads here without locking.
	 */
	volatile String lastBadUrl;

	/**
	 * True when Playlist.isExpandable accepts the track resource arrays. It decides whether
	 * onCreate loads a saved file or builds the playlist directly, whether onStop saves, and
	 * whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no explicit autoPlayTrack is waiting, the first track (index 0) is started once
	 * both the service and the playlist are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;

	/**
	 * The options-menu refresh item, or null until onCreateOptionsMenu finds it or when the menu
	 * has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner start requested before the menu existed; onCreateOptionsMenu replays it
	 * once refreshItem is known. It is saved in the instance state so the request survives
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether onCreateOptionsMenu keeps the refresh item; true only for an expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. Both dialog dismissal listeners clear it, and
	 * onCreate uses it to reload the playlist file without an age limit.
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist this screen shows. It can be replaced by the service's own instance in
	 * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so callers must
	 * not keep an older reference.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AudioCacheController pendingPlaylistRequest;

	/**
	 * Views below are looked up lazily through findViewById and cached; onStop clears seekBar and
	 * trackTitleView so the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet resolved; onCreate fills in the theme accent colour, which is later passed
	 * to ThemeColors.getAppName for the share fallback text.
	 */
	int themeColor = -1;
	/**
	 * -1 means nothing is pending. While a permission or write-settings flow is open it holds one
	 * of the PERMISSION_REQUEST_* codes, and pendingRingtoneType holds the playlist index of the
	 * chosen track (not a RingtoneManager type).
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single Toast reused by showToast so each new message replaces the text of the previous
	 * one.
	 */
	private Toast toast = null;

	// Color used for the player controls and active mode icons
	private int trackColor = -536870913;
	// Color used for inactive mode icons
	private int activeIconColor = -536870913;

	/**
	 * serviceBinding is raised as soon as bindService is called and serviceBound once the
	 * connection arrives; onStart binds only when both are false, and onStop unbinds when either
	 * is true, so a bind still in progress is also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate the context menu entries and their handlers; nothing in this class
	 * reassigns them after initialisation.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share action is kept and forced onto the toolbar
	 * or removed.
	 */
	private boolean shareActionEnabled = true;

	// Visibility mark for the blinking current time view
	private boolean blinkVisible = false;

	/**
	 * Created when the activity is constructed, so it is bound to that thread's looper; runnables
	 * posted to it from lookup callbacks update dialogs and fields on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	// The index of the track to play once the service is available
	private int autoPlayTrack = -1;

	/**
	 * Keys in the per-activity preferences from getPreferences: first fully visible list row,
	 * playback state name and current track index, written by savePlaylistState.
	 */
	private static final String SAVED_POSITION_KEY = "listIndex";
	private static final String SAVED_PLAYER_STATE_KEY = "playerState";
	private static final String SAVED_TRACK_INDEX_KEY = "currentTrack";

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the info dialog and the
	 * indeterminate progress dialog shown while info is fetched.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Used both as permission request codes and as the values kept in pendingRequestCode, so
	 * setSoundWithPermission and onRequestPermissionsResult switch on the same numbers.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; passed as the maximum age of the saved
	 * playlist file when loading it.
	 */
	private static final long MILLISECS_TO_WAIT_FOR_PLAYLIST_EXPANSION = 1000 * 60 * 60 * 24;

	/**
	 * Context menu group ids; the group picks the action in onContextItemSelected while the menu
	 * item id carries the track index.
	 */
	static final int MENU_RINGTONE_GROUP = 1;
	static final int MENU_NOTIFICATION_SOUND_GROUP = 2;
	static final int MENU_ALARM_SOUND_GROUP = 3;
	static final int MENU_SHARE_TRACK_GROUP = 4;
	static final int MENU_TRACK_INFO_GROUP = 6;
	static final int MENU_PLAY_DOWNLOAD_GROUP = 11;
	static final int MENU_DOWNLOAD_TRACK_GROUP = 12;
	static final int MENU_CANCEL_DOWNLOAD_GROUP = 13;
	static final int MENU_PLAY_GROUP = 14;
	static final int MENU_PLAY_NOW_GROUP = 15;
	static final int MENU_PAUSE_GROUP = 16;
	static final int MENU_STOP_GROUP = 17;
	static final int MENU_REWIND_GROUP = 18;
	static final int MENU_DELETE_CACHE_GROUP = 19;

	/**
	 * Receives the AudioService binding started in onStart or playTrack and reconciles the
	 * service's playlist with this screen's.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName componentName, IBinder iBinder )
		{
			// The service is reached through the reference held by its LocalBinder; audioService
			// may still be null after this, which the checks below allow for.
			LocalBinder binder = (LocalBinder) iBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			// Controls are refreshed before the playlists are reconciled, so they first reflect
			// whatever the service is doing.
			updateControls();
			isDebugEnabled();

			// If audio service is paused, keep current time blinking
			if ( audioService != null && isPlayingCurrentPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
			{
				if ( blinkRunner != null )
					blinkRunner.start();
			}

			// Check if the playlist was recreated and the service is already running
			if ( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service already plays a non-empty list that matches ours, this screen
				// adopts the service's instance so both share one current index and state. A
				// service with no playlist or an empty one receives ours; a service playing a
				// different playlist is left untouched.
				if ( servicePlaylist != null && servicePlaylist.size() != 0 )
				{
					// If the service corresponds to this playlist, update it
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						playlist = servicePlaylist;

						audioService.audioFocusAction = 0;
						audioService.setUseCache( isCacheEnabled() );
						isCacheEnabled();

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if ( adapter != null )
							adapter.setPlaylist( servicePlaylist );
					}
				}
				else
				{
					audioService.setPlaylist( playlist );
					audioService.audioFocusAction = 0;
					audioService.setUseCache( isCacheEnabled() );
				}
				isCacheEnabled();

				// An explicit track from the launching intent wins over the pending
				// start-from-the-top request. Both are cleared after use so reconnecting does not
				// restart playback.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if ( autoPlayPending )
				{
					playTrack( 0 );
					autoPlayPending = false;
				}
			}

			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected( ComponentName componentName )
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; on connect it moves the service onto the shared cache file
	 * before anything else reads it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected( ComponentName componentName, IBinder iBinder )
		{
			LocalBinder binder = (LocalBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			// audioCacheService is dereferenced right away here, so this path assumes the binder's
			// reference still yields the service.
			cacheServiceBound = true;

			// Switch cache to different file and merge it to main cache file
			audioCacheService.switchTo( "audio_cache.dat" );
			audioCacheService.mergeAndDelete( "Audio535555_cache.dat" );
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected( ComponentName componentName )
		{
			// A lost cache service also drops any playlist request that was waiting on it.
			cacheServiceBound = false;
			pendingPlaylistRequest = null;
			isCacheEnabled();
		}
	};

	// Toggles the visibility of the current time view
	private BlinkController blinkRunner = new BlinkController( new Runnable()
	{
		@Override
		public final void run()
		{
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

	// Updates the seek bar and current time while playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int seekPos = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as 0:00, while the seek bar still
					// receives -1.
					if ( seekPos != -1 )
					{
						seekBar.setProgress( seekPos );
						setCurrentTime( TimeFormatter.format( seekPos ) );
					}
					else
					{
						seekBar.setProgress( seekPos );
						setCurrentTime( "0:00" );
					}

					if ( audioService.isPlaying() )
						seekBar.postDelayed( this, 1000L );
					return;
				}
				isDebugEnabled();
			}
		}
	};

	private static boolean isControlsUpdateEnabled()
	{
		return true;
	}

	private static boolean isDebugEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	/**
	 * Returns false, so onServiceConnected always hands false to setUseCache.
	 */
	private static boolean isCacheEnabled()
	{
		return false;
	}

	// Synchronizes the cache item states with the cached files and the player state
	final class CacheSyncTask extends AsyncTask
	{
		Audio535555 activity;

		@Override
		protected final Object doInBackground( Object[] params )
		{
			Playlist currentPlaylist = activity.playlist;
			boolean listUpdated = false;

			// Without a playlist or a bound cache service there is nothing to reconcile and the
			// result is false.
			if ( currentPlaylist != null && activity.audioCacheService != null )
			{
				// With file checks disabled the existence test is skipped and treated as failed:
				// every merged item is unmerged and every downloaded one drops to NONE.
				boolean checkFiles = CacheSettings.isCheckFilesEnabled();
				boolean autoDownloadOnStart = CacheSettings.isAutoDownloadEnabled();

				if ( activity.audioService != null )
				{
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), so no track here counts as the current one.
					boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					AudioItem serviceCurrentItem = playingCurrentPlaylist
						? activity.audioService.getCurrentItem() : AudioItem.empty();

					final int trackCount = activity.playlist.size();
					// The loop also stops early once the task is cancelled, for example by onStop.
					for ( int i = 0; i < trackCount && !isCancelled(); ++i )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
							continue;

						String uri = item.uri;        // Cache service "filename"
						boolean isCurItem = item.isSameAs( serviceCurrentItem );

						if ( activity.audioCacheService.containsItem( uri ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getItem( uri );

							// Merged items stay merged only while their file exists; a downloaded,
							// unmerged item becomes merged if its file is found and otherwise goes
							// back to NONE.
							if ( cacheItem.merged )
							{
								// Mark item as not merged if its file doesn't exist
								if ( !( checkFiles && activity.cacheFileExists( cacheItem.fileName ) ) )
								{
									activity.audioCacheService.setMerged( uri, false );
									listUpdated = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								if ( checkFiles && activity.cacheFileExists( cacheItem.fileName ) )
								{
									// File exists - mark item as merged
									activity.audioCacheService.setMerged( uri, true );
								}
								else
								{
									// File doesn't exist - mark item with status none
									activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
								}

								listUpdated = true;
							}

							CacheItem.CacheState status = cacheItem.state;

							// Queued downloads are re-requested only when auto download is enabled
							// and the item is a downloadable track that is not a live stream.
							if ( autoDownloadOnStart && status == CacheItem.CacheState.QUEUED )
							{
								if ( item.isDownloadable() && !item.trackType.isLiveStream() )
								{
									// Resend download requests in case they disappeared
									activity.audioCacheService.requestDownload( item.uri );
								}
							}
							else if ( ( status == CacheItem.CacheState.PLAYING
								|| status == CacheItem.CacheState.STREAMING )
								&& ( !playingCurrentPlaylist || !isCurItem ) )
							{
								// Status is playing or streaming but item is not played by audio service
								activity.audioCacheService.setStatus( uri, CacheItem.CacheState.STOPPED );
								listUpdated = true;
							}
						}

						// The current track is given the service's live state: STREAMING or
						// PLAYING while playing, PAUSED when paused. When the service is neither,
						// continue skips the update and leaves listUpdated unchanged.
						if ( playingCurrentPlaylist && isCurItem )
						{
							// Mark current item with current AudioService status
							CacheItem.CacheState playerStatus;
							if ( activity.audioService.isPlaying() )
							{
								if ( activity.audioService.isStreaming() )
									playerStatus = CacheItem.CacheState.STREAMING;
								else
									playerStatus = CacheItem.CacheState.PLAYING;
							}
							else
							{
								if ( !activity.audioService.isPaused() )
									continue;
								playerStatus = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus( uri, playerStatus );
							listUpdated = true;
						}
					}
				}
				else
				{
					final int trackCount = activity.playlist.size();
					for ( int i = 0; i < trackCount && !isCancelled(); ++i )
					{
						AudioItem item = activity.playlist.getItem( i );
						if ( item == null )
							continue;

						String uri = item.uri;
						if ( activity.audioCacheService.containsItem( uri ) )
						{
							CacheItem cacheItem = activity.audioCacheService.getItem( uri );
							if ( cacheItem.merged )
							{
								if ( checkFiles && activity.cacheFileExists( cacheItem.fileName ) )
									continue;
								activity.audioCacheService.setMerged( uri, false );
							}
							else
							{
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
									continue;
								if ( checkFiles && activity.cacheFileExists( cacheItem.fileName ) )
									activity.audioCacheService.setMerged( uri, true );
								else
									activity.audioCacheService.setStatus( uri, CacheItem.CacheState.NONE );
							}
							listUpdated = true;
						}
					}
				}
			}

			return listUpdated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute( Object result )
		{
			Boolean listUpdated = (Boolean) result;
			// Runs on the UI thread; the adapter is refreshed only when the pass changed something
			// and was not cancelled.
			if ( !isCancelled() && listUpdated && activity.trackList != null )
			{
				// Update list
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService; neither
	 * branch changes any state here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();
			if ( "com.renvafen.maqarit19.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if ( "com.renvafen.maqarit19.SetRingtoneService.ERROR".equals( action ) )
			{
			}
		}
	}

	/**
	 * Handles the results of the LOAD, EXPAND and SAVE requests sent to
	 * Audio535555_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();

			if ( "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
			{
				// Evaluated before the playlist field is replaced, so it compares the service
				// against the old playlist: the service takes the new list only if it had none or
				// was playing the old one.
				boolean updateServicePlaylist = audioService != null &&
				(	audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist( playlist ) );

				// Remember which repeat/shuffle mode we had because we will need to apply it to the new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio535555_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					// The loaded playlist carries whatever modes were saved with it; the user's
					// current repeat and shuffle choices are applied over them.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshTrackList();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					// Registers the loaded playlist as the manager's current one and writes it
					// back to the playlist file.
					savePlaylist();

					if ( updateServicePlaylist )
					{
						// Update AudioService playlist
						audioService.setPlaylist( playlist );
						audioService.audioFocusAction = 0;
					}

					isControlsUpdateEnabled();
					updateControls();
					isDebugEnabled();

					// If audio service is paused, keep current time blinking
					if ( audioService != null
						&& isPlayingCurrentPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused )
					{
						if ( blinkRunner != null )
							blinkRunner.start();
					}
					isCacheEnabled();
				}
			}
			else if ( "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
			{
				// Create playlist from package resources
				expandPlaylist();
			}
			else if ( "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
			{
				boolean updateServicePlaylist = audioService != null &&
				(	audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist( playlist ) );

				// Remember which repeat/shuffle mode we had because we will need to apply it to the new playlist
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio535555_PlaylistManager.getCurrentPlaylist();
				if ( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist( playlist );

					refreshTrackList();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					if ( updateServicePlaylist )
					{
						// Update AudioService playlist
						audioService.setPlaylist( playlist );
						audioService.audioFocusAction = 0;
					}
					isCacheEnabled();
				}

				stopRefreshAnimation();
			}
			else if ( "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) )
			{
			}
			else if ( "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.ERROR".equals( action ) )
			{
				// The status extra names a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for a name it does not know. Only an expansion error
				// stops the refresh spinner.
				String statusStr = intent.getStringExtra( "com.renvafen.maqarit19.PlaylistManager.extra.STATUS" );
				if ( statusStr != null )
				{
					PlaylistStatus status = PlaylistStatus.valueOf( statusStr );
					switch ( status )
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}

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

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			isCacheEnabled();
		}
	}

	/**
	 * Receives playback state, position, now-playing text and error broadcasts from the audio
	 * service; everything is ignored unless the service is playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Receives messages from audio service
		@Override
		public void onReceive( Context context, Intent intent )
		{
			final String action = intent.getAction();

			// Do nothing if not playing current playlist
			if ( !isPlayingCurrentPlaylist() )
				return;

			// The state extra must name an AudioService.PlaybackState constant; valueOf throws
			// when it is missing or unknown.
			if ( "com.renvafen.maqarit19.broadcast.STATE_CHANGED".equals( action ) )
			{
				String stateText = intent.getStringExtra( "com.renvafen.maqarit19.extra.STATE" );
				intent.getIntExtra( "com.renvafen.maqarit19.extra.PLAYER_TYPE", 0 );

				switch ( AudioService.PlaybackState.valueOf( stateText ) )
				{
					case Preparing:
					{
						// While preparing, the title comes from the service, the play button is
						// swapped for pause, blinking stops and progress resets to 0:00.
						if ( audioService != null )
							setTrackTitle( audioService.getNowPlayingText() );

						updatePlayPauseButtons( true );
						stopTrackTitleBlink();

						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );

						break;
					}

					case Stopped:
					{
						// The seek bar is looked up again here because onStop clears the cached
						// reference.
						if ( seekBar == null )
							seekBar = (SeekBar) findViewById( R.id.seekbar );

						if ( seekBar != null )
							seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );

						updatePlayPauseButtons( false );

						stopTrackTitleBlink();
						// The title is blanked only when it showed a real track, so a "no track"
						// label stays in place.
						if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
							setTrackTitle( "" );
						break;
					}

					case Playing:
					{
						// updateControls also restarts the one-second progress loop for the newly
						// playing track.
						isControlsUpdateEnabled();
						updateControls();
						updatePlayPauseButtons( true );
						stopTrackTitleBlink();
						break;
					}

					case Paused:
					{
						// Pause leaves the current time blinking until another state change calls
						// stopTrackTitleBlink.
						updatePlayPauseButtons( false );
						if ( blinkRunner != null )
							blinkRunner.start();
						break;
					}

					default:
						break;
				}

				// Update list
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else if ( "com.renvafen.maqarit19.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if ( seekBar != null )
				{
					int seekPos = intent.getIntExtra( "com.renvafen.maqarit19.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( seekPos );
					setCurrentTime( TimeFormatter.format( seekPos ) );
					return;
				}
				isDebugEnabled();
			}
			else if ( "com.renvafen.maqarit19.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
				isNowPlayingTextEnabled();
				// Empty text becomes the "no track" label. When the service is stopped and the
				// title currently shows a track, the text is replaced by an empty string, which
				// clears the title.
				String text = intent.getStringExtra( "com.renvafen.maqarit19.extra.NOW_PLAYING_TEXT" );
				if ( text == null || text.length() == 0 )
					text = getString( R.string.no_track );
				else if ( audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null && !statusText.equals( getString( R.string.no_track ) ) )
					text = "";
				setTrackTitle( text );
			}
			else if ( "com.renvafen.maqarit19.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if ( "com.renvafen.maqarit19.broadcast.ERROR".equals( action ) )
			{
				// Errors are shown in the title line; a broadcast without a message changes
				// nothing.
				String errorMessage = intent.getStringExtra( "com.renvafen.maqarit19.extra.ERROR_MESSAGE" );
				if ( errorMessage != null )
					setTrackTitle( errorMessage );
			}
		}
	}

	/**
	 * Builds the share text for an item: the title followed by whichever of album, artist and year
	 * exist, in parentheses and comma-separated, then the uri for remote items. For example title
	 * "Intro", album "Live", artist "Band" gives "Intro (Live, Band)". Without a title the uri
	 * alone is used, and the result is always formatted through R.string.listening_to.
	 */
	private String nowPlayingText( AudioItem item )
	{
		String nowPlayingText = "";

		if ( item != null )
		{
			if ( item.title != null && item.title.length() > 0 )
			{
				String trackInfoText = item.title;
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;

				if ( hasAlbum || hasArtist || hasYear )
				{
					trackInfoText += " (";
					if ( hasAlbum )
					{
						trackInfoText += item.album;
						if ( hasArtist )
						{
							trackInfoText += ", ";
							trackInfoText += item.artist;
						}
						if ( hasYear )
						{
							trackInfoText += ", ";
							trackInfoText += item.year;
						}
					}
					else
					{
						if ( hasArtist )
						{
							trackInfoText += item.artist;
							if ( hasYear )
							{
								trackInfoText += ", ";
								trackInfoText += item.year;
							}
						}
						else
						{
							if ( hasYear )
							{
								trackInfoText += item.year;
							}
						}
					}
					trackInfoText += ")";
				}

				if ( item.isRemote() )
				{
					if ( trackInfoText.length() > 0 )
						trackInfoText += " ";
					trackInfoText += item.uri;
				}

				nowPlayingText = trackInfoText;
			}
			else if ( item.uri != null && item.uri.length() > 0 )
			{
				nowPlayingText = item.uri;
			}
		}

		return getString( R.string.listening_to, nowPlayingText );
	}

	/**
	 * soundRequestCode is one of PERMISSION_REQUEST_* and soundType is the playlist index that
	 * ends up in setAsSound. Both are stored first so that a later permission result or dialog
	 * answer can finish or cancel the request.
	 */
	private void setSoundWithPermission( int soundRequestCode, int soundType )
	{
		this.pendingRequestCode = soundRequestCode;
		this.pendingRingtoneType = soundType;

		int permissionAccess = ContextCompat.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" );
		if ( permissionAccess != PackageManager.PERMISSION_GRANTED )
		{
			boolean needRationale = ActivityCompat.shouldShowRequestPermissionRationale( this,
				"android.permission.WRITE_EXTERNAL_STORAGE" );
			// When the rationale dialog is due, only a positive answer leads to the system
			// request; any other answer or a cancel clears the pending pair.
			if ( needRationale )
			{
				// Show rationale dialog
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick( DialogInterface dialog, int which )
						{
							switch ( which )
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Show Android permissions dialog
									ActivityCompat.requestPermissions(
										Audio535555.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										Audio535555.this.pendingRequestCode );
									break;
								}

								default:
								{
									Audio535555.this.pendingRequestCode = -1;
									Audio535555.this.pendingRingtoneType = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel( DialogInterface dialog )
						{
							Audio535555.this.pendingRequestCode = -1;
							Audio535555.this.pendingRingtoneType = -1;
						}
					}
				);
				return;
			}

			// Show Android permissions dialog
			ActivityCompat.requestPermissions( this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
				soundRequestCode );
			return;
		}

		// Permission to write to external storage granted
		switch ( soundRequestCode )
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				setAsSound( soundType, RingtoneManager.TYPE_RINGTONE );
				break;
			}

			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			{
				setAsSound( soundType, RingtoneManager.TYPE_NOTIFICATION );
				break;
			}

			case PERMISSION_REQUEST_SET_ALARM_SOUND:
			{
				setAsSound( soundType, RingtoneManager.TYPE_ALARM );
				break;
			}

			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the manager service to read the saved playlist file, passing the maximum age as an
	 * extra; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist( long maxAge )
	{
		Intent intent = new Intent( "com.renvafen.maqarit19.Audio535555.PlaylistManager.action.LOAD", null,
			this, Audio535555_PlaylistManager.class );
		intent.putExtra( "com.renvafen.maqarit19.PlaylistManager.extra.FILENAME", "Audio535555_playlist.json" );
		intent.putExtra( "com.renvafen.maqarit19.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
		startService( intent );
	}

	/** Clears the finished lookup and the track info it left. */
	void resetTrackInfoFields()
	{
		// Only the reference to the task is dropped; a task that is still running is not cancelled
		// here.
		loadTask = null;
		pendingTrackItem = null;
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}

	/** Drops an earlier track info dialog, so showDialog builds and fills a fresh one. */
	void prepareTrackInfoDialog()
	{
		removeDialog( DIALOG_TRACK_INFO );
	}

	/** New track info is shown from its top. */
	void refreshTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Shows info for an item from stream metadata or, when the metadata is null or
	 * StreamMetadata.empty(), just the item's title and description. The pending lookup fields are
	 * cleared at once, and the dialog work is posted to the handler so it runs on the UI thread.
	 */
	void showTrackInfo( final AudioItem item, final StreamMetadata metadata )
	{
		// Clear temp variables
		loadTask = null;
		pendingTrackItem = null;

		if ( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog is shown.
					removeDialog( DIALOG_TRACK_INFO_PROGRESS );

					if ( metadata == null || metadata == StreamMetadata.empty() )
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						// Shoutcast metadata information
						String newLine = System.getProperty( "line.separator" );
						trackInfoTitle = item.title;
						if ( metadata.getStreamTitle().length() > 0 )
						{
							trackInfoTitle += newLine;
							trackInfoTitle += newLine;
							trackInfoTitle += metadata.getStreamTitle();
						}

						String status = getString( metadata.serverStatus != 0
							? R.string.metadata_status_online : R.string.metadata_status_offline );
						String currentListeners = getString(
							R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners );
						String peakListeners = getString( R.string.metadata_peak_listeners, metadata.peakListeners );
						String maxListeners = getString( R.string.metadata_max_listeners, metadata.maxListeners );
						String bitrate = getString( R.string.metadata_bitrate, metadata.bitrate );

						trackInfoShoutcast =
							status +
							newLine +
							currentListeners +
							newLine +
							peakListeners +
							newLine +
							maxListeners +
							newLine +
							bitrate;
					}

					// Update track info
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The first showDialog builds the dialog through onCreateDialog; each call
					// then passes through onPrepareDialog, which fills in the fields set above.
					showDialog( DIALOG_TRACK_INFO );

					differsFromLastBadUrl( item.uri );
				}
			} );
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle drawable in the inactive colour and SHUFFLE tints the existing
	 * drawable with trackColor; any other mode falls back to the inactive look.
	 */
	private void updateShuffleIcon( Playlist.ShuffleMode shuffleMode )
	{
		ImageButton shuffleIcon = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIcon != null )
		{
			int filterColor;
			switch ( shuffleMode )
			{
				case SEQUENTIAL:
				{
					shuffleIcon.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp ) );
					filterColor = activeIconColor;
					break;
				}
				case SHUFFLE:
				{
					filterColor = trackColor;
					break;
				}
				default:
				{
					shuffleIcon.setImageDrawable(
						getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp ) );
					shuffleIcon.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			}

			// Set icon filter color
			shuffleIcon.setColorFilter( filterColor, PorterDuff.Mode.SRC_IN );
		}
	}

	// Set playlist shuffle mode
	private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String msg )
	{
		if ( playlist != null )
		{
			playlist.shuffleMode = shuffleMode;
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null?
			audioService.getPlaylist() : null;
		if ( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when its tracks differ from ours. When both
			// sides hold the same instance it was already shuffled above, and a second shuffle
			// would reorder it again.
			if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// Reshuffle service playlist if the track lists are different
				boolean reshuffle = playlist != null?
					!servicePlaylist.hasSameTracks( playlist ) : true;
				if ( reshuffle )
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon( shuffleMode );

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "PLAYLIST_MODE", shuffleMode.name() );
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// away.
				editor.commit();
			}
		}

		if ( msg != null && msg.length() > 0 )
			showToast( msg );
	}

	// Update controls according to repeat mode
	private void updateRepeatIcon( Playlist.RepeatMode repeatMode )
	{
		ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIcon != null )
		{
			int filterColor;
			switch ( repeatMode )
			{
				case OFF:
				{
					repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					filterColor = activeIconColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					filterColor = trackColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIcon.setColorFilter( ThemeUtils.getColorAttr( this, R.attr.colorPrimary ) );
					filterColor = trackColor;
					break;
				}
				default:
				{
					repeatIcon.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIcon.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
					return;
				}
			}

			repeatIcon.setColorFilter( filterColor, PorterDuff.Mode.SRC_IN );
		}
	}

	// Set repeat mode of playlist and service
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String msg )
	{
		if ( audioService != null )
			audioService.setRepeatMode( repeatMode );
		if ( playlist != null )
			playlist.repeatMode = repeatMode;

		updateRepeatIcon( repeatMode );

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

		if ( msg != null && msg.length() > 0 )
			showToast( msg );
	}

	/**
	 * The same listener is passed to the builder twice, so callers branch on which: they act only
	 * on BUTTON_POSITIVE and clear their pending state for anything else.
	 */
	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
	{
		new AlertDialog.Builder( this )
			.setMessage( message )
			.a( listener )
			.b( listener )
			.setOnCancelListener( cancelListener )
			.create()
			.show();
	}

	// Shows the play or the pause button
	private void updatePlayPauseButtons( boolean playing )
	{
		// Exactly one of the two buttons is visible; pause appears only while playing this
		// screen's playlist.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
		{
			if ( showPause )
				playButton.setVisibility( View.GONE );
			else
				playButton.setVisibility( View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
		{
			if ( showPause )
				pauseButton.setVisibility( View.VISIBLE );
			else
				pauseButton.setVisibility( View.GONE );
		}
	}

	// Returns true if the given file exists in the cache
	boolean cacheFileExists( String fileName )
	{
		// False without a bound cache service or for a null or empty name; otherwise the path
		// comes from the cache service and is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File( audioCacheService.getPath( fileName ) ).exists();
	}

	private boolean differsFromLastBadUrl( String url )
	{
		// A null url never differs; a non-null url always differs while lastBadUrl is still null.
		return url != null && !url.equals( lastBadUrl );
	}

	/**
	 * Here soundType is the PERMISSION_REQUEST_* code and itemIndex is the track index, stored in
	 * the same pending fields as setSoundWithPermission uses. A positive answer opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult uses to
	 * resume the request.
	 */
	private void requestSettingsWriteThenSetSound( int soundType, int itemIndex )
	{
		pendingRequestCode = soundType;
		pendingRingtoneType = itemIndex;

		showConfirmDialog( getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick( DialogInterface dialog, int which )
				{
					switch ( which )
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Show app settings to allow configuration of write settings
							Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
							intent.setData( Uri.parse( "package:com.renvafen.maqarit19" ) );
							startActivityForResult( intent, 50 );
							break;
						}

						default:
						{
							Audio535555.this.pendingRequestCode = -1;
							Audio535555.this.pendingRingtoneType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel( DialogInterface dialog )
				{
					Audio535555.this.pendingRequestCode = -1;
					Audio535555.this.pendingRingtoneType = -1;
				}
			}
		);
	}

	// Hands the new playlist to the audio service, keeping its current track
	private void syncServicePlaylist( Playlist newPlaylist )
	{
		if ( audioService != null && newPlaylist != null )
		{
			Playlist serviceOldPlaylist = audioService.getPlaylist();
			if ( serviceOldPlaylist != null )
			{
				// beginCompare is called before the equality test below.
				Playlist.beginCompare();
				// Note that the comparison uses the playlist field, not newPlaylist; when they are
				// equal, no index is carried over.
				if ( !serviceOldPlaylist.isEqualTo( playlist ) )
				{
					if ( !serviceOldPlaylist.isSamePlaylist( newPlaylist ) )
						return;

					// Check if current track is the same by track index
					int serviceCurTrackIndex = serviceOldPlaylist.getCurrentIndex();
					// The old index is kept when it still points at the service's current track.
					// For example, if old index 3 holds track X and the service plays X, the new
					// list gets index 3; if the service plays Y instead, Y is searched in the new
					// list, first as an item and then by uri, and found at 5 gives index 5.
					if ( serviceCurTrackIndex == -1
						|| !AudioItem.sameTrack( serviceOldPlaylist.getItem( serviceCurTrackIndex ), audioService.getCurrentItem() ) )
					{
						// Try to find the item the service is playing in the new playlist
						AudioItem serviceCurItem = audioService.getCurrentItem();
						if ( serviceCurItem != null )
						{
							serviceCurTrackIndex = newPlaylist.indexOf( serviceCurItem );
							if ( serviceCurTrackIndex == -1 )
								serviceCurTrackIndex = newPlaylist.indexOfUri( serviceCurItem.uri );
						}
						else
						{
							serviceCurTrackIndex = -1;
						}
					}

					// An index that is not found (-1) or is out of range leaves the new playlist's
					// current index as it was.
					if ( newPlaylist.isValidIndex( serviceCurTrackIndex ) )
						newPlaylist.setCurrentIndex( serviceCurTrackIndex );
				}

				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Update AudioService playlist
			audioService.setPlaylist( newPlaylist );
			audioService.audioFocusAction = 0;
		}
	}

	// Shows a toast message. toast is only created if necessary
	private void showToast( String msg )
	{
		if ( msg != null && msg.length() > 0 )
		{
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null )
			{
				toast.setText( msg );
				toast.show();
			}
		}
	}

	/**
	 * swatchColor -1 means no swatch: trackColor is then derived as the contrast colour of the
	 * toolbar theme, and stays as it was if the theme has none. The inactive icon colour is
	 * computed from the toolbar colour and trackColor, then both colours are applied to the
	 * control views.
	 */
	private void applyToolbarColors( int swatchColor )
	{
		if ( swatchColor == -1 )
		{
			int toolbarTheme = ThemeUtils.getThemeResource( this, R.attr.toolbar_theme );
			if ( toolbarTheme != 0 )
			{
				swatchColor = ThemeUtils.getContrastColor( ThemeUtils.getThemeColor( this, toolbarTheme ) );
				trackColor = swatchColor;
			}
		}
		else
		{
			trackColor = swatchColor;
		}

		// Set inactive icon color using toolbar color
		activeIconColor = trackColor;
		int toolbarTheme = ThemeUtils.getThemeResource( this, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 )
			activeIconColor = ThemeUtils.getInactiveColor( ThemeUtils.getThemeColor( this, toolbarTheme ), trackColor );

		ImageView playView = (ImageView) findViewById( R.id.play );
		if ( playView != null )
			playView.setColorFilter( trackColor, PorterDuff.Mode.SRC_IN );

		ImageView pauseView = (ImageView) findViewById( R.id.pause );
		if ( pauseView != null )
			pauseView.setColorFilter( trackColor, PorterDuff.Mode.SRC_IN );

		// Set time and title text views colors
		TextView trackTitleTextView = (TextView) findViewById( R.id.track_title );
		if ( trackTitleTextView != null )
			trackTitleTextView.setTextColor( trackColor );

		TextView timeCurrentView = (TextView) findViewById( R.id.time_current );
		if ( timeCurrentView != null )
			timeCurrentView.setTextColor( trackColor );

		ImageView prevView = (ImageView) findViewById( R.id.prev );
		if ( prevView != null )
			prevView.setColorFilter( trackColor, PorterDuff.Mode.SRC_IN );

		ImageView nextView = (ImageView) findViewById( R.id.next );
		if ( nextView != null )
			nextView.setColorFilter( trackColor, PorterDuff.Mode.SRC_IN );

		ImageView shuffleIcon = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleIcon != null )
			shuffleIcon.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );

		ImageView repeatIcon = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIcon != null )
			repeatIcon.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );

		TextView timeTextView = (TextView) findViewById( R.id.time_total );
		if ( timeTextView != null )
			timeTextView.setTextColor( trackColor );
	}

	/**
	 * Checks, in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and for ringtones a phone device. Only then is SetRingtoneService started with the
	 * item, the playlist's audio folder and the RingtoneManager type; each failed check shows a
	 * long toast.
	 */
	private void setAsSound( final int itemIndex, final int ringtoneType )
	{
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals( state ) )
		{
			if ( playlist != null )
			{
				AudioItem item = null;

				if ( playlist.isValidIndex( itemIndex ) )
					item = playlist.getItem( itemIndex );

				if ( item != null )
				{
					if ( !item.trackType.isLiveStream() )
					{
						if ( !isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
						{
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG ).show();
						}
						else
						{
							// Set ringtone asynchronously
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.renvafen.maqarit19.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.renvafen.maqarit19.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder );
							intent.putExtra( "com.renvafen.maqarit19.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent );
						}
					}
					else
					{
						// A live stream can't be set as a sound
						String msg = getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) );
						Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else
		{
			// Something isn't right with external storage, show error message
			String msg = getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType ) );
			Toast.makeText( this, msg, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * The view is looked up lazily and silently skipped when the layout lacks it.
	 */
	private void setTotalTime( String totalTime )
	{
		if ( totalTimeView == null )
			totalTimeView = (TextView) findViewById( R.id.time_total );
		if ( totalTimeView != null )
			totalTimeView.setText( totalTime );
	}

	/**
	 * Sets the playlist's current index, then reads the item from the adapter, so the index must
	 * be a list position; trackList must already exist. Without a service only the index changes.
	 */
	private void playTrack( int index )
	{
		if ( playlist != null )
			playlist.setCurrentIndex( index );

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem( index ) : null;

		if ( audioItem != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.audioFocusAction = 0;
			// Caching is switched off for playback started from this screen.
			audioService.setUseCache( false );

			// Start playback intent
			Intent playIntent = new Intent(
				audioService.getPlayAction(),
				null,
				this,
				audioService.getClass() );

			// Tell audio service which index to start from
			playIntent.putExtra( "com.renvafen.maqarit19.extra.TRACK_INDEX", index );
			startService( playIntent );

			// Clearing the cached view makes the next setTrackTitle look it up again.
			trackTitleView = null;

			// When the service is not bound yet, the same play intent is used to bind;
			// onServiceConnected then refreshes the controls.
			if ( !serviceBound )
			{
				serviceBinding = true;
				bindService( playIntent, playbackConnection, Context.BIND_AUTO_CREATE );
				return;
			}

			// Service has been bound
			updateControls();
		}
	}

	// Updates the current time view with given text
	private void setCurrentTime( String currentTime )
	{
		if ( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );
		if ( currentTimeView != null )
			currentTimeView.setText( currentTime );
	}

	private static String analyticsEventName()
	{
		// Produces "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, and the callers here pass only the three handled types.
	 */
	private String getSoundTypeName( int ringtoneType )
	{
		// Get sound description
		int res;
		switch ( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				res = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				res = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				res = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
			}
		}

		return getString( res );
	}

	private void setTrackTitle( String title )
	{
		// Recorded before the view lookup so the text survives in the saved state even when the
		// view is missing.
		statusText = title;

		if ( trackTitleView == null )
			trackTitleView = (TextView) findViewById( R.id.track_title );
		if ( trackTitleView != null )
			trackTitleView.setText( title );
	}

	/**
	 * Builds the playlist from the resource arrays in the background: an empty playlist with the
	 * current modes is registered with the manager first, then the EXPAND intent carries the array
	 * ids and asks for the result to be saved. The spinner runs until the EXPANDED or
	 * ERROR_EXPANDING broadcast, or onStop, stops it.
	 */
	private void expandPlaylist()
	{
		// Expand playlist
		Intent intent = new Intent( "com.renvafen.maqarit19.Audio535555.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio535555_PlaylistManager.class );

		// Create new playlist using previous repeat and shuffle mode
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
		builder.name = "Audio535555/playlist_976426_367906_535555";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Playlist newPlaylist = builder.build();
		Audio535555_PlaylistManager.setCurrentPlaylist( newPlaylist );

		// Add track data to expand playlist from resources
		intent.putExtra( "com.renvafen.maqarit19.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535555_track_files );
		intent.putExtra( "com.renvafen.maqarit19.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535555_track_titles );
		intent.putExtra( "com.renvafen.maqarit19.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535555_track_descriptions );
		intent.putExtra( "com.renvafen.maqarit19.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535555_track_types );

		// Set desired filename
		intent.putExtra( "com.renvafen.maqarit19.PlaylistManager.extra.FILENAME", "Audio535555_playlist.json" );

		// Set track data to be saved to file
		intent.putExtra( "com.renvafen.maqarit19.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

		// Expand list from resources and save it
		startService( intent );

		startRefreshAnimation();
	}

	private void refreshTrackList()
	{
		// Nothing happens before onCreate has found the list.
		if ( trackList == null )
			return;

		if ( trackList.getAdapter() == null )
		{
			trackList.setAdapter( new PlaylistAdapter(
				this, this, this, playlist,
				R.layout.audio_list_row_audio535555 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if ( adapter != null )
				adapter.setPlaylist( playlist );
		}

		// Restore list position
		SharedPreferences preferences = getPreferences( MODE_PRIVATE );
		if ( preferences != null )
		{
			int listIndex = preferences.getInt( SAVED_POSITION_KEY, 0 );
			if ( layoutManager != null )
				layoutManager.scrollToPosition( listIndex );
		}

		if ( playlist != null && audioService != null )
		{
			// A requested track is played only when the service is stopped or is paused on a
			// different playlist, so a track this list is already playing or pausing is not
			// interrupted. Either way the request is cleared: with autoPlayTrack 2 and the service
			// stopped, track 2 plays and autoPlayTrack becomes -1.
			if ( autoPlayTrack >= 0 )
			{
				boolean playingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !playingPlaylist ) )
					playTrack( autoPlayTrack );
				autoPlayTrack = -1;
			}
			else
			{
				if ( !autoPlayPending )
					return;

				boolean playingPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && !playingPlaylist ) )
					playTrack( 0 );
			}
			autoPlayPending = false;
		}
	}

	// Returns the settings/preferences for this page
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
			"com.renvafen.maqarit19.AudioActivity",
			MODE_PRIVATE );
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; valueOf throws for a stored name that is not a
	 * RepeatMode. The playlist and service fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			result = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE",
				Playlist.RepeatMode.OFF.name() ) );

		if ( result == null )
		{
			result = Playlist.RepeatMode.OFF;

			if ( playlist != null )
				result = playlist.repeatMode;
			else if ( audioService != null )
				result = audioService.getRepeatMode();
		}
		return result;
	}

	/**
	 * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default and the same fallbacks.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if ( prefs != null )
			result = Playlist.ShuffleMode.valueOf( prefs.getString( "PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name() ) );

		if ( result == null )
		{
			result = Playlist.ShuffleMode.SEQUENTIAL;

			if ( playlist != null )
				result = playlist.shuffleMode;
			else if ( audioService != null )
				result = audioService.getShuffleMode();
		}
		return result;
	}

	/**
	 * Example: with no completely visible row, the position is NO_POSITION (-1) and is stored as
	 * 0. playlist.playbackState must not be null here. A current index of -1 is stored as is.
	 */
	private void savePlaylistState()
	{
		if ( layoutManager == null )
			return;

		int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if ( listPosition == RecyclerView.NO_POSITION )
			listPosition = 0;

		// Save list position
		SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putInt( SAVED_POSITION_KEY, listPosition );

				if ( playlist != null )
				{
					editor.putString( SAVED_PLAYER_STATE_KEY, playlist.playbackState.name() );
					editor.putInt( SAVED_TRACK_INDEX_KEY, playlist.getCurrentIndex() );
				}

				// commit writes synchronously, so the state is on disk before onPause returns.
				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist()
	{
		// True only with a bound service whose playlist matches this screen's; UI updates and
		// seeking use it as their guard.
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	private boolean canWriteSettings()
	{
		// From Android M on, changing system sounds needs the write-settings grant; earlier
		// versions need no extra step.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
			return Settings.System.canWrite( this );
		else
			return true;
	}

	// Returns true if the device has telephony (or its type can't be determined)
	private boolean isPhoneDevice()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A null TelephonyManager counts as a phone, so the ringtone option stays available when
		// the type can't be determined.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Starts playing spinning refresh icon animation
	private void startRefreshAnimation()
	{
		// Without the menu item the request is only recorded; onCreateOptionsMenu replays it.
		if ( refreshItem != null )
		{
			android.support.v4.view.g.b( refreshItem );
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	// Stops playing spinning refresh icon animation
	private void stopRefreshAnimation()
	{
		if ( refreshItem != null )
			android.support.v4.view.g.a( refreshItem );
		startProgressWhenReady = false;
	}

	/**
	 * Re-reads the seek bar each call. While the service plays this list, the method loads
	 * duration, position, total time and title, installs a fresh seek listener and restarts the
	 * progress loop. Otherwise it disables the bar, resets both times to 0:00, shows the "no
	 * track" label and redraws the list; that branch needs trackList to exist.
	 */
	private void updateControls()
	{
		// Set seekbar progress
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null )
		{
			if ( audioService != null && isPlayingCurrentPlaylist() )
			{
				seekBar.setEnabled( true );
				if ( audioService.isTrackLoaded() )
				{
					seekBar.setMax( audioService.getDuration() );

					// The service's text is used only when no track title is known yet or the
					// title is the "no track" label.
					if ( trackTitleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
						setTrackTitle( audioService.getNowPlayingText() );

					int audioPos = audioService.getCurrentPosition();
					if ( audioPos != -1 )
					{
						seekBar.setProgress( audioPos );
						setCurrentTime( TimeFormatter.format( audioPos ) );
					}
					else
					{
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}

					int audioDuration = audioService.getDuration();
					if ( audioDuration != -1 )
						setTotalTime( TimeFormatter.format( audioDuration ) );
					else
						setTotalTime( "0:00" );

					// Starts the one-second progress loop, which keeps going only while the
					// service plays.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressRunnable, 1000L );
				}
				else
				{
					seekBar.setProgress( 0 );
				}

				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
						{
							// Only user drags seek, and only while this screen's playlist is
							// playing; the time label follows the drag either way.
							if ( fromUser && audioService != null )
							{
								if ( isPlayingCurrentPlaylist() )
									audioService.seekTo( progress );
								setCurrentTime( TimeFormatter.format( progress ) );
							}
						}

						@Override
						public final void onStartTrackingTouch( SeekBar seekBar )
						{
						}

						@Override
						public final void onStopTrackingTouch( SeekBar seekBar )
						{
						}
					}
				);

				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else
			{
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );

				updatePlayPauseButtons( false );

				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );

				setTrackTitle( getString( R.string.no_track ) );
				stopTrackTitleBlink();

				// Update list
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void savePlaylist()
	{
		// The playlist is registered with the manager before the SAVE intent is sent, so the save
		// applies to the current list.
		Intent intent = new Intent( "com.renvafen.maqarit19.Audio535555.PlaylistManager.action.SAVE", null,
			this, Audio535555_PlaylistManager.class );
		intent.putExtra( "com.renvafen.maqarit19.PlaylistManager.extra.FILENAME", "Audio535555_playlist.json" );
		Audio535555_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	// Stops the blinking of the current time view and shows it
	private void stopTrackTitleBlink()
	{
		// Does nothing until the current time view has been looked up.
		if ( blinkRunner != null && currentTimeView != null )
		{
			blinkRunner.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	@Override
	public final void onTrackSelected( int position )
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if ( position < 0 )
			return;

		playTrack( position );

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Creates context menu that is displayed when a track is pressed for some time
	@Override
	public final void onCreateTrackContextMenu( ContextMenu menu, int index )
	{
		// Every entry uses the track index as its item id and a group id for the action, which
		// onContextItemSelected relies on. The ringtone entry is added only on phone devices.
		if ( playlist != null && playlist.isValidIndex( index ) )
		{
			final AudioItem item = playlist.getItem( index );
			if ( item != null )
			{
				menu.setHeaderTitle( item.title );

				// Show track info menu item
				menu.add( MENU_TRACK_INFO_GROUP, index, 0, R.string.audio_context_menu_track_info );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			// Ringtone
			if ( ringtoneMenuEnabled && isPhoneDevice() )
				menu.add( MENU_RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone );

			// Notification sound
			if ( notificationMenuEnabled )
				menu.add( MENU_NOTIFICATION_SOUND_GROUP, index, 0, R.string.audio_context_menu_notification_sound );

			// Alarm sound
			if ( alarmMenuEnabled )
				menu.add( MENU_ALARM_SOUND_GROUP, index, 0, R.string.audio_context_menu_alarm_sound );

			// Share item
			if ( shareMenuEnabled )
				menu.add( MENU_SHARE_TRACK_GROUP, index, 0, R.string.audio_context_menu_share );
		}
	}

	// Handles item selections
	@Override
	public boolean onContextItemSelected( MenuItem menuItem )
	{
		// The item id is the track index; -1 is passed to the base class.
		int index = menuItem.getItemId();
		if ( index != -1 )
		{
			int menuItemGroupId = menuItem.getGroupId();
			switch ( menuItemGroupId )
			{
				case MENU_RINGTONE_GROUP:
				{
					if ( ringtoneMenuEnabled )
					{
						// Without the write-settings grant, the system settings screen is shown
						// first; onActivityResult then continues into setSoundWithPermission.
						if ( canWriteSettings() )
							setSoundWithPermission( PERMISSION_REQUEST_SET_RINGTONE, index );
						else
							requestSettingsWriteThenSetSound( PERMISSION_REQUEST_SET_RINGTONE, index );
					}
					break;
				}

				case MENU_NOTIFICATION_SOUND_GROUP:
				{
					if ( notificationMenuEnabled )
					{
						if ( canWriteSettings() )
							setSoundWithPermission( PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index );
						else
							requestSettingsWriteThenSetSound( PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, index );
					}
					break;
				}

				case MENU_ALARM_SOUND_GROUP:
				{
					if ( alarmMenuEnabled )
					{
						if ( canWriteSettings() )
							setSoundWithPermission( PERMISSION_REQUEST_SET_ALARM_SOUND, index );
						else
							requestSettingsWriteThenSetSound( PERMISSION_REQUEST_SET_ALARM_SOUND, index );
					}
					break;
				}

				case MENU_SHARE_TRACK_GROUP:
				{
					if ( shareMenuEnabled )
					{
						Intent sendIntent = null;

						if ( playlist != null )
						{
							AudioItem item = playlist.getItem( index );
							if ( item != null )
							{
								// Shared text is the item's description from nowPlayingText; the
								// app-name text is used when it comes back empty.
								String format = nowPlayingText( item );
								if ( format.length() == 0 )
								{
									String app = ThemeColors.getAppName( this, themeColor );
									format = getString( R.string.listening_to, app );
								}

								sendIntent = new Intent( Intent.ACTION_SEND );
								sendIntent.setType( "text/plain" );
								sendIntent.putExtra( Intent.EXTRA_TEXT, format );
							}
							else
							{
								int res = R.string.error_could_not_get_selected_item;
								Toast.makeText( this, res, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							int res = R.string.error_no_playlist;
							Toast.makeText( this, res, Toast.LENGTH_LONG ).show();
						}

						if ( sendIntent != null )
							startActivity( sendIntent );
					}
					break;
				}

				case MENU_TRACK_INFO_GROUP:
				{
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( index );
						if ( item != null )
						{
							item.trackType.isLiveStream();
							// The item is stored before showDialog because onPrepareDialog for the
							// progress dialog reads it to start the lookup.
							pendingTrackItem = item;
							showDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					}
					break;
				}

				case MENU_PLAY_DOWNLOAD_GROUP:
				{
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( index );
						if ( item != null && item.isDownloadable() && !item.trackType.isLiveStream() )
						{
							// Queue download then play it once download is complete
							int notificationId = NotificationIds.nextId();
							Playlist currentPlaylist = playlist;
							String title = item.title;

							Intent actionIntent = new Intent(
								"com.renvafen.maqarit19.audio.action.PLAY",
								null,
								this,
								AudioService.class );
							actionIntent.putExtra( "com.renvafen.maqarit19.extra.TRACK_INDEX", index );
							actionIntent.putExtra( "com.renvafen.maqarit19.extra.PLAYER_TYPE", 0 );
							if ( currentPlaylist != null )
								actionIntent.putExtra( "com.renvafen.maqarit19.extra.PLAYLIST_ID", currentPlaylist.id );
							actionIntent.putExtra(
								"com.renvafen.maqarit19.extra.PLAYLIST_MANAGER_PREFIX",
								Audio535555_PlaylistManager.getPreferenceKeyPrefix() );
							if ( title != null && !title.isEmpty() )
								actionIntent.putExtra( "com.renvafen.maqarit19.extra.TITLE", title );

							Intent loadPlaylistIntent = Audio535555_PlaylistManager.createLoadIntent(
								this,
								"Audio535555_playlist.json" );
							actionIntent.putExtra(
								"com.renvafen.maqarit19.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService( this, NotificationIds.nextId(), loadPlaylistIntent, 0 ) );
							PendingIntent playPendingIntent = PendingIntent.getService(
								this,
								notificationId,
								actionIntent,
								0 );

							if ( playPendingIntent != null )
							{
								// A bound cache service gets the request directly; otherwise
								// AudioCacheService is started with DOWNLOAD, AUTOPLAY and the
								// play intent.
								if ( audioCacheService != null )
								{
									audioCacheService.download( item.uri, false, true, playPendingIntent );
								}
								else
								{
									// Cache service is not bound: start service that will actually start download
									Intent intent = new Intent(
										"com.renvafen.maqarit19.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class );
									intent.putExtra( "com.renvafen.maqarit19.extra.FROM_URI", item.uri );
									intent.putExtra( "com.renvafen.maqarit19.extra.AUTOPLAY", true );
									intent.putExtra( "com.renvafen.maqarit19.extra.AUTOPLAY_INTENT", playPendingIntent );
									startService( intent );
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}

							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
							return true;
						}
					}
					break;
				}

				case MENU_DOWNLOAD_TRACK_GROUP:
				{
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( index );
						if ( item != null && item.isDownloadable() && !item.trackType.isLiveStream() )
						{
							// A bound cache service queues the download directly; otherwise the
							// DOWNLOAD action is sent with autoplay off.
							if ( audioCacheService != null )
							{
								audioCacheService.requestDownload( item.uri );
								return true;
							}

							// Cache service is not bound - queue download
							Intent intent = new Intent(
								"com.renvafen.maqarit19.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class );
							intent.putExtra( "com.renvafen.maqarit19.extra.FROM_URI", item.uri );
							intent.putExtra( "com.renvafen.maqarit19.extra.AUTOPLAY", false );
							startService( intent );
							return true;
						}
					}
					break;
				}

				case MENU_CANCEL_DOWNLOAD_GROUP:
				{
					// Cancel track download
					if ( playlist != null && audioCacheService != null )
					{
						AudioItem item = playlist.getItem( index );
						if ( item != null )
						{
							audioCacheService.cancelDownload( item.uri );
							return true;
						}
					}
					break;
				}

				case MENU_PLAY_GROUP:
				case MENU_PLAY_NOW_GROUP:
				{
					playTrack( index );
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_PAUSE_GROUP:
				{
					// Pause and stop apply only when the chosen row is the service's current track
					// from this playlist.
					if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						audioService.audioFocusAction = 0;
						audioService.setUseCache( false );

						Intent pauseIntent = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass() );
						startService( pauseIntent );
						return true;
					}
					break;
				}

				case MENU_STOP_GROUP:
				{
					if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
					{
						audioService.audioFocusAction = 0;
						audioService.setUseCache( false );

						Intent stopIntent = new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass() );
						startService( stopIntent );
						return true;
					}
					break;
				}

				case MENU_REWIND_GROUP:
				{
					// The playing track is sought to 0 and its saved progress reset; any other
					// track only has its saved cache progress set to 0, which needs the cache
					// service.
					if ( audioService != null && playlist != null )
					{
						boolean listUpdated = false;

						if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( index ) )
						{
							// Seek to start position
							audioService.audioFocusAction = 0;
							audioService.setUseCache( false );
							audioService.seekTo( 0 );
							if ( audioCacheService != null )
								audioCacheService.setProgress( playlist.getCacheKey( index ), 0 );
							listUpdated = true;
						}
						else if ( audioCacheService != null )
						{
							// Reset the saved position of a track that isn't playing
							audioCacheService.setProgress( playlist.getCacheKey( index ), 0 );
							listUpdated = true;
						}

						if ( listUpdated )
						{
							// Update list
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}

				case MENU_DELETE_CACHE_GROUP:
				{
					// Remove item data from the cache file
					// and delete any cached or downloaded files
					if ( playlist != null )
					{
						AudioItem item = playlist.getItem( index );
						if ( item != null )
						{
							// A bound cache service deletes at once; otherwise AudioCacheService
							// is started with the DELETE action for the uri.
							if ( audioCacheService != null )
							{
								audioCacheService.deleteCache( item.uri );
								return true;
							}

							// Cache service is not bound: start service that will delete cache item
							Intent intent = new Intent(
								"com.renvafen.maqarit19.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class );
							intent.putExtra( "com.renvafen.maqarit19.extra.FROM_URI", item.uri );
							startService( intent );
							return true;
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected( menuItem );
			}

			// Every recognised group reports the item as handled, whether or not an action was
			// taken.
			return true;
		}

		return super.onContextItemSelected( menuItem );
	}

	// Returns identifier for analytics purposes
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Audio535555_activity_title );
	}

	// Returns activity type for analytics purposes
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
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// 50 is the request code used when opening the write-settings screen. If the grant is now
		// present, the stored request resumes: pending code 1 with track 4 calls
		// setSoundWithPermission(1, 4), which then checks storage permission. Otherwise the
		// pending pair is cleared.
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( pendingRequestCode != -1 && pendingRingtoneType != -1 )
				{
					setSoundWithPermission( pendingRequestCode, pendingRingtoneType );
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Called when a view has been clicked.
	@Override
	public void onClick( View view )
	{
		if ( view == null )
			return;

		int viewId = view.getId();

		Intent startIntent;

		if ( viewId == R.id.play )
		{
			if ( audioService != null )
			{
				audioService.setPlaylist( playlist );
				audioService.audioFocusAction = 0;
				startIntent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass() );
				startIntent.putExtra(
					"com.renvafen.maqarit19.extra.TRACK_INDEX",
					playlist != null? playlist.getCurrentIndex() : 0 );
				startIntent.putExtra( "com.renvafen.maqarit19.extra.PLAYER_TYPE", 0 );
				startService( startIntent );

				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if ( viewId == R.id.pause )
		{
			if ( audioService != null )
			{
				startIntent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass() );
				startService( startIntent );
			}
		}
		else if ( viewId == R.id.stop )
		{
			if ( audioService != null )
			{
				startIntent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass() );
				startService( startIntent );
			}
		}
		else if ( viewId == R.id.prev )
		{
			if ( isPlayingCurrentPlaylist() )
			{
				startIntent = new Intent(
					audioService.getPreviousAction(),
					null,
					this,
					audioService.getClass() );
				startService( startIntent );
				return;
			}

			if ( playlist != null )
			{
				playlist.moveToPrevious();

				// Update list
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( viewId == R.id.next )
		{
			if ( isPlayingCurrentPlaylist() )
			{
				startIntent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass() );
				startService( startIntent );
				return;
			}

			if ( playlist != null )
			{
				playlist.advance( Playlist.PlaylistTrigger.MANUAL );

				// Update list
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		}
		else if ( viewId == R.id.indicator_shuffle )
		{
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			}
			else
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		}
		else if ( viewId == R.id.indicator_repeat )
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch ( repeatMode )
			{
				case OFF:
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Setup runs in this order: controls stub, button listeners, track list, saved state,
		// launch extras, then the playlist source, volume stream, ads and colours.
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio535555_activity_title );

		// Inflate ViewStub for music controls, if necessary
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if ( stub != null )
		{
			// Set layout then inflate it
			stub.setLayoutResource( R.layout.music_controls );
			// With NO_ID the inflated view keeps the id from its own layout instead of taking one
			// from the stub.
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if ( inflated == null )
				stub.setVisibility( View.GONE );
		}

		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null )
			playButton.setOnClickListener( this );

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null )
			pauseButton.setOnClickListener( this );

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if ( prevButton != null )
			prevButton.setOnClickListener( this );

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if ( nextButton != null )
			nextButton.setOnClickListener( this );

		ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null )
			shuffleButton.setOnClickListener( this );

		ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null )
			repeatButton.setOnClickListener( this );

		// Set up the list of audio tracks
		trackList = (RecyclerView) findViewById( R.id.recycler );
		// The layout must contain the recycler; it is dereferenced without a check.
		trackList.setHasFixedSize( true );

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		trackList.setLayoutManager( layoutManager );

		if ( themeColor == -1 )
			themeColor = ThemeColors.getAccentColor( this );

		boolean needTitleDownload = false;

		if ( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// The key must match the one written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A saved pending item means an info lookup was running when the state was saved; it
			// forces a fresh playlist load below.
			if ( pendingTrackItem != null )
				needTitleDownload = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
				setTrackTitle( statusText );

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		if ( intent != null )
		{
			// "AutoPlayTrack" names the track to start once the service and the playlist are
			// ready; -1 means none.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		autoPlayPending = false;

		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if ( !Audio535555_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			// Check if we can expand playlist from resources
			playlistExpandable = Playlist.isExpandable( this, R.array.Audio535555_track_types, R.array.Audio535555_track_files );

			if ( playlistExpandable )
			{
				needRefreshAction = true;

				// Load playlist from file, reloading at once if track info is being shown
				long maxAgeMilliSecs = showingTrackInfo || needTitleDownload? 0 : MILLISECS_TO_WAIT_FOR_PLAYLIST_EXPANSION;
				loadPlaylist( maxAgeMilliSecs );
			}
			else
			{
				// Create the playlist from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
				builder.name = "Audio535555/playlist_976426_367906_535555";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources( this,
					R.array.Audio535555_track_files,
					R.array.Audio535555_track_titles,
					R.array.Audio535555_track_descriptions,
					R.array.Audio535555_track_types );
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.activityClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshTrackList();
			}
		}
		else
		{
			// On a fresh start the flags are computed here; after recreation the saved values are
			// kept.
			if ( savedInstanceState == null )
			{
				// Check if we can expand playlist from resources
				playlistExpandable = Playlist.isExpandable( this, R.array.Audio535555_track_types, R.array.Audio535555_track_files );
				needRefreshAction = playlistExpandable;
			}

			if ( Audio535555_PlaylistManager.isExpanding( this ) )
				// Playlist manager is expanding - display spinning refresh icon
				startRefreshAnimation();
		}

		this.setVolumeControlStream( AudioManager.STREAM_MUSIC );

		findViewById( R.id.contentAdLayout );

		AdController.load();

		WindowManager windowManager = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		Display display = windowManager.getDefaultDisplay();
		if ( display != null )
			lastRotation = display.getRotation();

		// -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies a
		// swatch.
		applyToolbarColors( -1 );
	}

	@Override
	protected Dialog onCreateDialog( int id )
	{
		switch ( id )
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );

				return new AlertDialog.Builder( this )
					.a()
					.setView( trackInfoView )
					.a( new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick( DialogInterface dialog, int which )
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog( this );
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				// Cancelling the progress dialog cancels and forgets a running lookup; without
				// one, the dialog just closes.
				progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel( DialogInterface dialog )
					{
						if ( loadTask != null )
						{
							loadTask.cancel( true );
							loadTask = null;
							pendingTrackItem = null;
							removeDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					}
				} );

				return progressDialog;
			}

			default:
				return super.onCreateDialog( id );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// Remove the share item if not necessary
		if ( shareActionEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		// Remove the refresh item if not necessary
		if ( needRefreshAction )
		{
			refreshItem = menu.findItem( R.id.refresh );

			// If a refresh was requested before the menu was ready, start animation
			if ( startProgressWhenReady )
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById( R.id.contentAdLayout );

		AdController.load();
	}

	@Override
	protected void onDestroy()
	{
		// A running info lookup is cancelled so it does not post results to a destroyed activity.
		if ( loadTask != null )
		{
			loadTask.cancel( true );
			loadTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Takes appropriate action when an options item has been selected.
	 *
	 * @param item the menu item selected
	 * @return true if the item was handled
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean result = false;

		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
			{
				// This entry only shows the "no current track" toast.
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				result = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before expansion replaces the playlist, so
				// refreshTrackList can restore it.
				savePlaylistState();

				// Expand playlist
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}

			case R.id.repeat_mode_all:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_off:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					result = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					result = true;
				}
				break;
			}

			case R.id.share:
			{
				// Get string describing currently playing track
				String currentTrack = "";
				// With a loaded track the text comes from the service (the "no track" label is
				// skipped) plus the remote uri. Otherwise it comes from the playlist's current
				// item, and the app name is the last fallback.
				if ( audioService != null && audioService.isTrackLoaded() )
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if ( nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals( getString( R.string.no_track ) ) )
					{
						currentTrack = getString( R.string.listening_to, nowPlayingText );
					}

					AudioItem playingItem = audioService.getCurrentItem();
					if ( playingItem != null && playingItem.isRemote() )
					{
						if ( currentTrack.length() > 0 )
							currentTrack += " ";
						currentTrack += playingItem.uri;
					}
				}
				else if ( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					// Not playing
					currentTrack = nowPlayingText( playlist.getCurrentItem() );
				}

				if ( currentTrack.length() == 0 )
				{
					// Fall back to the app name
					String app = ThemeColors.getAppName( this, themeColor );
					currentTrack = getString( R.string.listening_to, app );
				}

				// Share text
				Intent sendIntent = new Intent( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, currentTrack );
				startActivity( sendIntent );

				result = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;
			}

			case R.id.stop:
			{
				if ( audioService != null )
				{
					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass() );
					startService( stopIntent );
				}
				result = true;
				break;
			}

			default:
				break;
		}

		if ( !result )
		{
			// Activity doesn't handle the item - let the base classes handle it
			if ( super.onOptionsItemSelected( item ) )
				return true;
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Save current position
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );

		// The info dialog is filled only when it is meant to be showing and its view exists. Each
		// metadata row is shown with its text or hidden entirely when the value is empty.
		if ( id == DIALOG_TRACK_INFO )
		{
			if ( !showingTrackInfo || trackInfoView == null )
				return;

			// Update dialog
			TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
			if ( titleTextView != null )
				titleTextView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

			// Populate track metadata views with data
			View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
			View artistLineView = trackInfoView.findViewById( R.id.artist_line );
			TextView artistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );
			if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
			{
				if ( artistHeadingView != null )
					artistHeadingView.setVisibility( View.VISIBLE );
				if ( artistLineView != null )
					artistLineView.setVisibility( View.VISIBLE );
				if ( artistTextView != null )
				{
					artistTextView.setText( trackInfoArtist );
					artistTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( artistHeadingView != null )
					artistHeadingView.setVisibility( View.GONE );
				if ( artistLineView != null )
					artistLineView.setVisibility( View.GONE );
				if ( artistTextView != null )
					artistTextView.setVisibility( View.GONE );
			}

			View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
			View albumLineView = trackInfoView.findViewById( R.id.album_line );
			TextView albumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );
			if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
			{
				if ( albumHeadingView != null )
					albumHeadingView.setVisibility( View.VISIBLE );
				if ( albumLineView != null )
					albumLineView.setVisibility( View.VISIBLE );
				if ( albumTextView != null )
				{
					albumTextView.setText( trackInfoAlbum );
					albumTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( albumHeadingView != null )
					albumHeadingView.setVisibility( View.GONE );
				if ( albumLineView != null )
					albumLineView.setVisibility( View.GONE );
				if ( albumTextView != null )
					albumTextView.setVisibility( View.GONE );
			}

			View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
			View yearLineView = trackInfoView.findViewById( R.id.year_line );
			TextView yearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );
			if ( trackInfoYear != null && trackInfoYear.length() > 0 )
			{
				if ( yearHeadingView != null )
					yearHeadingView.setVisibility( View.VISIBLE );
				if ( yearLineView != null )
					yearLineView.setVisibility( View.VISIBLE );
				if ( yearTextView != null )
				{
					yearTextView.setText( trackInfoYear );
					yearTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( yearHeadingView != null )
					yearHeadingView.setVisibility( View.GONE );
				if ( yearLineView != null )
					yearLineView.setVisibility( View.GONE );
				if ( yearTextView != null )
					yearTextView.setVisibility( View.GONE );
			}

			View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
			View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
			TextView shoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
			if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
			{
				if ( shoutcastHeadingView != null )
					shoutcastHeadingView.setVisibility( View.VISIBLE );
				if ( shoutcastLineView != null )
					shoutcastLineView.setVisibility( View.VISIBLE );
				if ( shoutcastTextView != null )
				{
					shoutcastTextView.setText( trackInfoShoutcast );
					shoutcastTextView.setVisibility( View.VISIBLE );
				}
			}
			else
			{
				if ( shoutcastHeadingView != null )
					shoutcastHeadingView.setVisibility( View.GONE );
				if ( shoutcastLineView != null )
					shoutcastLineView.setVisibility( View.GONE );
				if ( shoutcastTextView != null )
					shoutcastTextView.setVisibility( View.GONE );
			}

			View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
			View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
			TextView descriptionTextView = (TextView) trackInfoView.findViewById( R.id.description_text );
			if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
			{
				if ( descriptionHeadingView != null )
					descriptionHeadingView.setVisibility( View.VISIBLE );
				if ( descriptionLineView != null )
					descriptionLineView.setVisibility( View.VISIBLE );
				if ( descriptionTextView != null )
				{
					descriptionTextView.setText( trackInfoDescription );
					descriptionTextView.setVisibility( View.VISIBLE );

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );

					if ( scrollView != null )
					{
						// Posting defers the scroll until after layout; it is applied only when
						// the description row is visible.
						scrollView.post( new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			}
			else
			{
				if ( descriptionHeadingView != null )
					descriptionHeadingView.setVisibility( View.GONE );
				if ( descriptionLineView != null )
					descriptionLineView.setVisibility( View.GONE );
				if ( descriptionTextView != null )
					descriptionTextView.setVisibility( View.GONE );
			}
		}
		else if ( id == DIALOG_TRACK_INFO_PROGRESS )
		{
			// The progress dialog drives the lookup. Without a pending item it is removed on a
			// later handler pass instead of inside this callback.
			final AudioItem item = pendingTrackItem;
			if ( item == null )
			{
				if ( handler != null )
				{
					handler.post( new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog( DIALOG_TRACK_INFO_PROGRESS );
						}
					} );
				}
				return;
			}

			// Download track info and display when ready
			if ( item.trackType.isLiveStream() )
			{
				if ( differsFromLastBadUrl( item.uri ) )
				{
					pendingTrackItem = item;

					// Load Shoutcast info from URL
					// The listener records a stream whose status can't be fetched in lastBadUrl.
					StreamInfoTask streamInfoTask = new StreamInfoTask( new Audio535555TrackInfoDownloadListener( this, item ) );
					loadTask = streamInfoTask;
					streamInfoTask.execute( new String[] { item.uri } );
					return;
				}

				showTrackInfo( item, StreamMetadata.empty() );
				return;
			}

			// For files, the listener clears the pending state and posts the result; an empty
			// title falls back to the item's own title.
			pendingTrackItem = item;

			TrackInfoListener infoListener = new TrackInfoListener()
			{
				@Override
				public void onTrackInfoReady( final String title, final String album, final String artist, final String year )
				{
					loadTask = null;
					pendingTrackItem = null;

					if ( handler != null )
					{
						handler.post( new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog( DIALOG_TRACK_INFO_PROGRESS );

								trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
								trackInfoAlbum = album;
								trackInfoArtist = artist;
								trackInfoYear = year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog( DIALOG_TRACK_INFO );
							}
						} );
					}
				}
			};

			// Asset files are opened under the playlist's audio folder when one is set, so
			// playlist must not be null here. An IOException shows the plain info instead.
			if ( item.isAsset() )
			{
				// Get info from local asset
				AssetInfoTask assetInfoTask = new AssetInfoTask( infoListener );
				loadTask = assetInfoTask;
				assetInfoTask.errorHandler = new Audio535555TrackInfoErrorRunnable( this );

				try
				{
					String fileName = item.uri;
					String audioFolder = playlist.audioFolder;
					if ( audioFolder != null && !"".equals( audioFolder ) )
						fileName = audioFolder + "/" + fileName;

					assetInfoTask.execute( new AssetFileDescriptor[] { getAssets().openFd( fileName ) } );
					return;
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					loadTask = null;
					pendingTrackItem = null;
					if ( handler != null )
					{
						handler.post( new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog( DIALOG_TRACK_INFO_PROGRESS );

								// Error opening asset - show default track info
								showTrackInfo( item, StreamMetadata.empty() );
							}
						} );
					}
					return;
				}
			}

			// Get info from remote file
			RemoteInfoTask remoteInfoTask = new RemoteInfoTask( infoListener );
			loadTask = remoteInfoTask;
			remoteInfoTask.errorHandler = new Audio535555TrackInfoErrorRunnable( this );
			remoteInfoTask.execute( new String[] { item.uri } );
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// Set check icon for selected shuffle mode item
		MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleModeItem != null )
		{
			SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
			if ( shuffleSubMenu != null )
			{
				int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem selectedItem = shuffleSubMenu.findItem( shuffleModeId );
				if ( selectedItem != null )
					selectedItem.setChecked( true );
			}
		}

		// Set check icon for selected repeat mode item
		MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
		if ( repeatModeItem != null )
		{
			SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
			if ( repeatModeSubMenu != null )
			{
				int repeatModeId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode )
				{
					case ONE_TRACK:
					{
						repeatModeId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						repeatModeId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						repeatModeId = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem selectedItem = repeatModeSubMenu.findItem( repeatModeId );
				if ( selectedItem != null )
					selectedItem.setChecked( true );
			}
		}

		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		// pendingRingtoneType holds the track index chosen earlier; the sound is set only when the
		// first result is a grant. The pending pair is cleared after every result, including codes
		// handled by the base class.
		switch ( requestCode )
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingRingtoneType, RingtoneManager.TYPE_RINGTONE );
				break;
			}

			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION );
				break;
			}

			case PERMISSION_REQUEST_SET_ALARM_SOUND:
			{
				if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingRingtoneType, RingtoneManager.TYPE_ALARM );
				break;
			}

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists react. An EXPANDED status expands again; a SAVED status
		// reloads the file with the one-day limit.
		if ( playlistExpandable )
		{
			AdController.resume();

			PlaylistStatus status = Audio535555_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
				return;
			}

			if ( status == PlaylistStatus.SAVED )
			{
				// Load will broadcast PLAYLIST_NOT_LOADED when the saved playlist is too old
				loadPlaylist( MILLISECS_TO_WAIT_FOR_PLAYLIST_EXPANSION );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is retained across a configuration change; onPause clears the
		// mark.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState( Bundle savedInstanceState )
	{
		super.onSaveInstanceState( savedInstanceState );

		// The pending item lets onCreate restart an interrupted info lookup.
		if ( pendingTrackItem != null )
			savedInstanceState.putParcelable( "GettingTrackInfo", pendingTrackItem );

		savedInstanceState.putString( "LastBad7Html", lastBadUrl );
		savedInstanceState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored offset, if any, is not written.
		if ( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}

		savedInstanceState.putString( "TrackInfoTitle", trackInfoTitle );
		savedInstanceState.putString( "TrackInfoAlbum", trackInfoAlbum );
		savedInstanceState.putString( "TrackInfoArtist", trackInfoArtist );
		savedInstanceState.putString( "TrackInfoYear", trackInfoYear );
		savedInstanceState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		savedInstanceState.putString( "TrackInfoDescription", trackInfoDescription );

		savedInstanceState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		savedInstanceState.putBoolean( "NeedRefreshAction", needRefreshAction );
		savedInstanceState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		savedInstanceState.putString( "StatusText", statusText );
	}

	@Override
	protected void onStart()
	{
		// Binds with the START action unless a bind is already done or in progress. Each receiver
		// is created only when null, and onStop nulls them, so registrations stay paired.
		// updateControls runs last so the controls reflect the current service state.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

		if ( !serviceBound && !serviceBinding )
		{
			serviceBinding = true;

			Intent intent = new Intent( "com.renvafen.maqarit19.audio.action.START", null,
				this, AudioService.class );
			intent.putExtra( "com.renvafen.maqarit19.extra.PLAYER_TYPE", 0 );
			bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
		}

		if ( audioServiceReceiver == null )
		{
			// Create intent filter that will receive messages
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.renvafen.maqarit19.broadcast.STATE_CHANGED" );
			filter.addAction( "com.renvafen.maqarit19.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.renvafen.maqarit19.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.renvafen.maqarit19.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.renvafen.maqarit19.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
				broadcastManager.registerReceiver( audioServiceReceiver, filter );
		}

		if ( setRingtoneReceiver == null )
		{
			// Create intent filter that will receive messages
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.renvafen.maqarit19.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.renvafen.maqarit19.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
				broadcastManager.registerReceiver( setRingtoneReceiver, filter );
		}

		if ( playlistManagerReceiver == null )
		{
			// Create intent filter that will receive messages
			IntentFilter filter = new IntentFilter();
			filter.addAction( "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
				broadcastManager.registerReceiver( playlistManagerReceiver, filter );
		}

		// Update controls with params from current audio service
		updateControls();
	}

	@Override
	protected void onStop()
	{
		// Saves an expandable playlist unless the manager is saving or expanding, cancels the
		// cache sync, unbinds, unregisters the receivers, drops cached views and stops the
		// spinner.
		super.onStop();

		// Save the playlist if it's expandable and not being saved or expanded now
		if ( playlistExpandable && !Audio535555_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		// Stop any pending cache sync
		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}

		if ( serviceBound || serviceBinding )
		{
			unbindService( playbackConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		if ( audioServiceReceiver != null )
		{
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if ( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if ( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady( int swatchColor, int titleColor )
	{
		// A swatch of -1 leaves the controls background as it is; titleColor becomes the track
		// colour, with -1 meaning derive it from the theme.
		if ( swatchColor != -1 )
		{
			// Set background color of the music controls
			toolbarColor = swatchColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById( R.id.music_controls );
			if ( controlsLayout != null )
				controlsLayout.setBackgroundColor( toolbarColor );
		}

		applyToolbarColors( titleColor );
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}
}
