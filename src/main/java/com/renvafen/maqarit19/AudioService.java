/*
 * A started and bound service that drives one MediaPlayer at a time on the main thread. Start
 * commands pick a track or move through the playlist. startTrack builds a fresh player, points it
 * at the asset, the cached file or the URL and prepares it asynchronously, and onPrepared then
 * starts playback. Every state change goes through setState, which mirrors it into the playlist,
 * broadcasts it and runs a once-a-second position ticker while playing. A play request for a
 * playlist the service doesn't hold is parked until onPlaylistLoaded hands that playlist over.
 */
package com.renvafen.maqarit19;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds with a MediaPlayer: assets from the app's assets (in
 * the playlist's audio folder), remote tracks and streams from their URL, or from the download
 * cache when a file of the track is there. Every state change, the now-playing text, the position
 * while playing and errors go out as local broadcasts. When a track ends it moves on as the
 * playlist's repeat and shuffle modes say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
	public enum PlaybackState { Playing, Paused, Preparing, Stopped }

	private static final String PREFIX = "com.renvafen.maqarit19.";
	private static final String ACTION = PREFIX + "audio.action.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String BROADCAST = PREFIX + "broadcast.";

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points at this service, so the
	 * static playlist callbacks can find a running service.
	 */
	private static volatile AudioService instance;

	/** The audio-focus loss that paused playback and will resume it when focus returns; 0 for none. */
	int audioFocusAction;

	/**
	 * All posted work, the ticker and the playlist callbacks alike, runs on the main thread with
	 * the player.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private MediaPlayer player;
	private boolean prepared;
	private AudioItem currentItem;
	private boolean fromCache;
	private boolean useCache = true;
	/**
	 * With pendingTrackIndex, the play request parked while a playlist is being read; null when
	 * nothing waits.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	/**
	 * Reschedules itself only while Playing, so any other state ends the ticks at the next run.
	 */
	private final Runnable positionTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (state == PlaybackState.Playing)
			{
				broadcastPosition(getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	/** A playlist manager has read a playlist; the service plays it if it was waiting for it. */
	static void onPlaylistLoaded(final Playlist loaded)
	{
		final AudioService service = instance;
		if (service == null || loaded == null)
			return;
		service.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A playlist with another id, or one arriving when nothing waits, is ignored.
				if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId))
				{
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/** A playlist manager has expanded a playlist afresh; a service waiting for it plays that one. */
	static void onPlaylistExpanded(final Playlist expanded)
	{
		onPlaylistLoaded(expanded);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(positionTicker);
		releasePlayer();
		((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		// A null intent gives a null action, which no branch equals, so nothing happens.
		if (getPlayAction().equals(action))
		{
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// A request for a playlist the service doesn't hold waits for the manager to read it.
			if (loadIntent != null && playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try
				{
					// If the load intent was cancelled, the request is dropped rather than played
					// from the playlist the service holds.
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
				}
			}
			else
				play(index);
		}
		else if (getPauseAction().equals(action))
			pause();
		else if (getStopAction().equals(action))
			stop();
		else if (getPreviousAction().equals(action))
			previous();
		else if (getNextAction().equals(action))
			next();
		// START_NOT_STICKY: the system does not restart the service after killing its process.
		return START_NOT_STICKY;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREV";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// The playlist learns the current state at once; later changes reach it through setState.
		if (playlist != null)
			playlist.playbackState = state;
	}

	/** Whether a downloaded file of a remote track is played instead of its URL. */
	public void setUseCache(boolean useCache)
	{
		this.useCache = useCache;
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/** Playing from the network rather than from the app or the cache. */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isRemote() && !fromCache;
	}

	public boolean isTrackLoaded()
	{
		return prepared;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		if (currentItem == null || state == PlaybackState.Stopped)
			return getString(R.string.no_track);
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** In ms; -1 while no track is loaded. */
	public int getCurrentPosition()
	{
		// prepared is true only between onPrepared and the next releasePlayer, so player is set
		// whenever it is read here.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 while no track is loaded. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
			// The new position is broadcast at once rather than on the next tick.
			broadcastPosition(millis);
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the track at index; -1 means the playlist's current track. A paused current track
	 * resumes where it was.
	 */
	private void play(int index)
	{
		if (playlist == null)
			return;
		// E.g. a playlist with no current index, -1, starts at track 0.
		if (index == -1)
			index = Math.max(playlist.getCurrentIndex(), 0);
		if (!playlist.isValidIndex(index))
			return;
		// Same track means same URI and kind; a different track, or one still preparing, starts
		// afresh.
		if (state == PlaybackState.Paused && prepared && AudioItem.sameTrack(currentItem, playlist.getItem(index)))
		{
			playlist.setCurrentIndex(index);
			resume();
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack(playlist.getItem(index));
	}

	private void startTrack(AudioItem item)
	{
		// The old player is released first, so only one player exists at a time, and fromCache is
		// reset before anything can fail.
		releasePlayer();
		currentItem = item;
		fromCache = false;
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist != null ? playlist.audioFolder : null;
				// E.g. folder "audio" and uri "a.mp3" open the asset "audio/a.mp3"; an empty
				// folder opens "a.mp3".
				String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
				try (AssetFileDescriptor afd = getAssets().openFd(name))
				{
					player.setDataSource(afd);
				}
			}
			else
			{
				String path = cachedPath(item);
				fromCache = path != null;
				player.setDataSource(fromCache ? path : item.uri);
			}
			((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			// Preparing is announced before prepareAsync, and Playing follows from onPrepared.
			setState(PlaybackState.Preparing);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// Any failure while setting up releases the player, stops playback and broadcasts an
			// error.
			fail();
		}
	}

	/** The downloaded file of a remote track in the shared download cache, if there is one. */
	private String cachedPath(AudioItem item)
	{
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// The cache is the map published as "audio_cache.dat"; when useCache is off, no map is
		// published or the track isn't downloaded, the URL is used.
		if (!useCache || cache == null || !cache.isDownloaded(item.uri))
			return null;
		String path = cache.getPath(item.uri);
		// A file missing on disk also falls back to the URL.
		return new File(path).exists() ? path : null;
	}

	private void resume()
	{
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause()
	{
		// Only Playing pauses; a track still preparing is not paused.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	/** Moves back a track; it plays unless playback is stopped, when only the current track changes. */
	private void previous()
	{
		// If moveToPrevious reports false but a current item exists, that item is started again,
		// or only announced when playback is stopped.
		if (playlist != null && (playlist.moveToPrevious() || playlist.getCurrentItem() != null))
			moveTo(playlist.getCurrentItem());
	}

	/** Moves on a track; it plays unless playback is stopped, when only the current track changes. */
	private void next()
	{
		if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL))
			moveTo(playlist.getCurrentItem());
	}

	private void moveTo(AudioItem item)
	{
		// In Preparing or Paused this starts the new track as well.
		if (state != PlaybackState.Stopped)
			startTrack(item);
		else
		{
			// Stopped is broadcast again so that listeners refresh along with TRACK_CHANGED.
			setState(PlaybackState.Stopped);
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		}
	}

	private void releasePlayer()
	{
		handler.removeCallbacks(positionTicker);
		// prepared is cleared with the player, so position and duration read -1 until the next
		// onPrepared.
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void fail()
	{
		String title = currentItem != null ? currentItem.title : "";
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		// PLAYER_TYPE is always 0 here.
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", 0));
		if (newState == PlaybackState.Playing)
		{
			// Removing the ticker first keeps a single ticker when Playing is set again, e.g. on
			// resume.
			handler.removeCallbacks(positionTicker);
			handler.postDelayed(positionTicker, 1000);
		}
	}

	private void broadcastPosition(int millis)
	{
		broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", millis));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		resume();
	}

	/** One track repeats itself; otherwise the next in play order follows, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// ONE_TRACK restarts the track on a new player rather than seeking back.
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
			startTrack(currentItem);
		else if (playlist != null && playlist.advance(Playlist.PlaylistTrigger.MANUAL))
			startTrack(playlist.getCurrentItem());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int change)
	{
		if (change == AudioManager.AUDIOFOCUS_GAIN)
		{
			// Playback resumes only when a focus loss recorded a nonzero action and it is still
			// paused; the action is cleared either way.
			if (audioFocusAction != 0 && state == PlaybackState.Paused)
				resume();
			audioFocusAction = 0;
		}
		else if (state == PlaybackState.Playing)
		{
			pause();
			// A permanent loss stores 0, so playback stays paused when focus comes back; transient
			// losses keep their nonzero code.
			audioFocusAction = change == AudioManager.AUDIOFOCUS_LOSS ? 0 : change;
		}
	}
}
