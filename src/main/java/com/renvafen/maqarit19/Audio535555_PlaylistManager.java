/*
 * Runs playlist jobs on an IntentService worker thread, which takes LOAD, EXPAND and SAVE intents
 * one at a time in onHandleIntent. A CANCEL intent is caught earlier, in onStartCommand on the
 * main thread, so it can flag the job already running. Each step records a PlaylistStatus both in
 * a volatile field and under the "STATUS" key of private shared preferences, which readStatus and
 * the is-helpers poll. Outcomes go out as local broadcasts. The static current playlist is the
 * source for EXPAND and SAVE, and is replaced after a successful load or expand.
 */
package com.renvafen.maqarit19;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535555_PlaylistManager extends IntentService {
	/**
	 * Names the private preferences file that holds STATUS, and is the base of the public key
	 * prefix.
	 */
	private static final String PREFERENCE_KEY_BASE =
		"com.renvafen.maqarit19.Audio535555.PlaylistManager";

	/**
	 * The broadcast helpers read this field, not the preferences, so setStatus must run before any
	 * notify or error broadcast.
	 */
	private volatile PlaylistStatus status =
		PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;
	/**
	 * The loader and builder are volatile because onStartCommand and onDestroy read them on the
	 * main thread while the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only onStartCommand sets this, always to true, and nothing in this class sets it back to
	 * false.
	 */
	private volatile boolean cancelled;
	private static Playlist currentPlaylist;

	public Audio535555_PlaylistManager() {
		super("Audio535555_PlaylistManager");
	}

	public static String getPreferenceKeyPrefix() {
		return PREFERENCE_KEY_BASE + '.';
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is. The one-day default in
	 * onHandleIntent applies only to intents that lack this extra.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			"com.renvafen.maqarit19.Audio535555.PlaylistManager.action.LOAD",
			null, context, Audio535555_PlaylistManager.class);
		intent.putExtra(
			"com.renvafen.maqarit19.PlaylistManager.extra.FILENAME",
			filename);
		intent.putExtra(
			"com.renvafen.maqarit19.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string is not an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
			contextWrapper.getSharedPreferences(
				PREFERENCE_KEY_BASE,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
					preferences.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager =
			LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.renvafen.maqarit19.Audio535555.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelReason =
						Playlist.PlaylistLoader.CancelReason.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override 
	public void onDestroy() {
		// The loader is skipped while SAVING, so a write in progress is not marked cancelled when
		// the service is destroyed.
		if (status != PlaylistStatus.SAVING
			&& loader != null && (loader.isReading() || loader.isWriting())) {
			loader.cancelReason =
				Playlist.PlaylistLoader.CancelReason.CANCELLED;
		}
		if (expander != null && (expander.isPreparing() || expander.isBuilding())) {
			expander.cancel();
		}
		super.onDestroy(); 
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.renvafen.maqarit19.Audio535555.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					"com.renvafen.maqarit19.PlaylistManager.extra.FILENAME");
				long maxAgeMillisec = intent.getLongExtra(
					"com.renvafen.maqarit19.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist =
						loadPlaylist(filename, maxAgeMillisec);
					// Any cancel flag outweighs the result, so a playlist already read is dropped
					// and the status becomes CANCELLED_LOADING.
					if (!cancelled
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							notifyPlaylistLoaded(filename, playlist);
						} else {
							// Here loadPlaylist has left the status at STALE, NOT_FOUND or
							// ERROR_LOADING, and that status goes out with the broadcast.
							notifyPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.renvafen.maqarit19.Audio535555.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				Playlist destination = null;
				if (source != null) {
					String playlistId = source.id;
					// Each missing id defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException, so the caller must supply all four arrays.
					int fileReferencesResId =
						intent.getIntExtra(
							"com.renvafen.maqarit19.PlaylistManager.extra.FILES_RES_ID",
							0);
					int trackTitlesResId =
						intent.getIntExtra(
							"com.renvafen.maqarit19.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int trackDescriptionsResId =
						intent.getIntExtra(
							"com.renvafen.maqarit19.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId =
						intent.getIntExtra(
							"com.renvafen.maqarit19.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String savedFilename =
						intent.getStringExtra(
							"com.renvafen.maqarit19.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean save = !"".equals(savedFilename)
						&& intent.getBooleanExtra(
							"com.renvafen.maqarit19.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);
					// A cancel that arrived before building starts ends the job without creating a
					// builder.
					if (cancelled) {
						setStatus(
							PlaylistStatus
								.CANCELLED_EXPANDING);
						broadcastError(
							null,
							source.id);
						return;
					} else {
						if (source != null) {
							Resources res = getResources();
							if (res != null) {
								expander =
									new Playlist
										.PlaylistBuilder(
											source
												.id,
											source
												.title);
								if (expander != null) {
									String[] fileReferences =
										res.getStringArray(
											fileReferencesResId);
									String[] trackTitles =
										res.getStringArray(
											trackTitlesResId);
									String[] trackDescriptions =
										res.getStringArray(
											trackDescriptionsResId);
									String[] trackTypes =
										res.getStringArray(
											trackTypesResId);
									// The playlist metadata comes from the source, while the
									// tracks come only from the resource arrays.
									expander.version = source.version;
									expander.author = source.author;
									expander.description = source.description;
									expander.topic = source.topic;
									destination =
										expander
											.addTracks(
												fileReferences,
												trackTitles,
												trackDescriptions,
												trackTypes)
											.build();
								}
							}
						}
					}
					// Cancellation is checked before the result, so a builder cancelled mid-build
					// reports CANCELLED_EXPANDING even when build returned something.
					if (expander != null
							&& expander.isCancelled()) {
						setStatus(
							PlaylistStatus
								.CANCELLED_EXPANDING);
						broadcastError(
							null,
							playlistId);
					} else if (destination != null) {
						setStatus(
							PlaylistStatus.EXPANDED);
						// AudioService receives the playlist before the broadcast is sent. The
						// optional save runs last, so the status moves from EXPANDED to SAVING and
						// then to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(
							destination);
						notifyPlaylistExpanded(
							destination);
						if (save) {
							savePlaylist(
								destination,
								savedFilename);
						}
					} else {
						setStatus(
							PlaylistStatus.ERROR_EXPANDING);
						broadcastError(
							null,
							playlistId);
					}
				} else {
					// No current playlist exists to expand, so the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
						null,
						null);
				}
			} else if ("com.renvafen.maqarit19.Audio535555.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(
					"com.renvafen.maqarit19.PlaylistManager.extra.FILENAME");
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.renvafen.maqarit19.Audio535555.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences =
			getSharedPreferences(PREFERENCE_KEY_BASE,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor =
				preferences.edit();
			if (editor != null) {
				editor.putString(
					"STATUS",
					status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when the read succeeds and the file is fresh. Otherwise it returns
	 * null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(
			String filename, long maxAgeMillisec) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the file, so a slow read does not count toward the
				// file's age.
				final long timeReference =
					System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age =
						timeReference - loader.timestamp;
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before
					// timeReference, age is 90000000, which is over the limit, so the status
					// becomes STALE and the result stays null. A timestamp in the future gives a
					// negative age, which is also STALE unless maxAge ≤ 0.
					if (maxAgeMillisec <= 0 || (age >= 0
						&& age <= maxAgeMillisec)) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, but the static current playlist is only
						// replaced later, by notifyPlaylistLoaded.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the shared loader field, so a CANCEL during the save marks this
			// writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(
					"com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(
					Intent.CATEGORY_DEFAULT);
				intent.putExtra(
					"com.renvafen.maqarit19.PlaylistManager.extra.FILENAME",
					filename);
				broadcastManager.sendBroadcast(
					intent);
				// Returning here skips the error report below, which catches a null playlist, a
				// null or empty filename, and a failed write.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void notifyPlaylistLoaded(String filename,
			Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(
				"com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Besides the setter, this method and notifyPlaylistExpanded are the only code that
			// replaces the static current playlist.
			currentPlaylist = playlist;
			intent.putExtra(
				"com.renvafen.maqarit19.PlaylistManager.extra.FILENAME",
				filename);
			intent.putExtra(
				"com.renvafen.maqarit19.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(
				"com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(
				"com.renvafen.maqarit19.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * status here is STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private void notifyPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(
			"com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.renvafen.maqarit19.PlaylistManager.extra.STATUS",
			status.name());
		intent.putExtra(
			"com.renvafen.maqarit19.PlaylistManager.extra.FILENAME",
			filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist-id extras are added only when they are non-null. The status extra
	 * always comes from the in-memory field.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.renvafen.maqarit19.PlaylistManager.extra.STATUS",
			status.name());
		if (filename != null) {
			intent.putExtra(
				"com.renvafen.maqarit19.PlaylistManager.extra.FILENAME",
				filename);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.renvafen.maqarit19.PlaylistManager.extra.PLAYLIST_ID",
				playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
