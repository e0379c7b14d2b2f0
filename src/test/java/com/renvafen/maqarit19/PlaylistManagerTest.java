/*
 * Drives both playlist manager services and the Playlist class under Robolectric. Requests go to
 * both managers by intent, and each outcome is read back two ways: as a status, and as error
 * broadcasts collected by the receiver that setUp registers. Host is made fresh for each test and
 * closed after it; a status is read only after settle, so the request has run first. The later
 * tests use a four-track sample playlist to check the JSON round trip, moves under the repeat and
 * shuffle modes, and comparisons.
 */
package com.renvafen.maqarit19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The playlist managers' error and cancel paths, the JSON round trip and the playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String PREFIX = "com.renvafen.maqarit19.";
	private Host host;
	/**
	 * Error broadcasts from both managers in arrival order; it starts empty in each test because
	 * JUnit makes a new instance per test.
	 */
	private final List<Intent> errors = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		// One filter catches the error action of both managers, e.g.
		// "com.renvafen.maqarit19.Audio535554.PlaylistManager.broadcast.ERROR".
		IntentFilter filter = new IntentFilter(PREFIX + "Audio535554.PlaylistManager.broadcast.ERROR");
		filter.addAction(PREFIX + "Audio535555.PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				errors.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	/**
	 * Any screen name other than "Audio535554" maps to the Audio535555 manager.
	 */
	private static Class<? extends Service> manager(String screen)
	{
		return screen.equals("Audio535554") ? Audio535554_PlaylistManager.class : Audio535555_PlaylistManager.class;
	}

	/** Sends an action to both managers; returns each one's status afterwards. */
	private List<PlaylistStatus> sendToBoth(String action, String filename)
	{
		// Screens are handled in turn: deliver, settle, then read the status from that manager's
		// own service context, so index 0 is always Audio535554's status.
		List<PlaylistStatus> statuses = new ArrayList<>();
		for (String screen : List.of("Audio535554", "Audio535555"))
		{
			Class<? extends Service> manager = manager(screen);
			Intent intent = new Intent(PREFIX + screen + ".PlaylistManager.action." + action, null, host.app, manager);
			// A null filename leaves the extra out, which the LOAD test uses for its no-filename
			// case.
			if (filename != null)
				intent.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", filename);
			host.deliver(intent);
			host.settle();
			ContextWrapper context = host.service(manager);
			// The two managers expose their status through differently named static methods.
			statuses.add(screen.equals("Audio535554") ? Audio535554_PlaylistManager.getStatus(context)
					: Audio535555_PlaylistManager.readStatus(context));
		}
		return statuses;
	}

	private void assertErrors(PlaylistStatus status)
	{
		// Exactly two errors, one per manager for a single sendToBoth, each carrying the status
		// name in its STATUS extra.
		assertEquals(2, errors.size());
		for (Intent error : errors)
			assertEquals(status.name(), error.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"));
	}

	@Test
	public void loadWithoutAFileNameOrAPlaylistInTheFileFails() throws Exception
	{
		assertEquals(List.of(PlaylistStatus.ERROR_LOADING, PlaylistStatus.ERROR_LOADING), sendToBoth("LOAD", null));
		assertErrors(PlaylistStatus.ERROR_LOADING);

		// A file that exists but holds no playlist must fail the same way as a missing name.
		try (OutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE))
		{
			out.write("no playlist".getBytes());
		}
		assertEquals(List.of(PlaylistStatus.ERROR_LOADING, PlaylistStatus.ERROR_LOADING), sendToBoth("LOAD", "bad.json"));
	}

	@Test
	public void expandWithoutACurrentPlaylistFails()
	{
		// Nothing has been loaded or set, so EXPAND fails even when given a filename.
		assertEquals(List.of(PlaylistStatus.ERROR_EXPANDING, PlaylistStatus.ERROR_EXPANDING), sendToBoth("EXPAND", "x.json"));
		assertErrors(PlaylistStatus.ERROR_EXPANDING);
	}

	@Test
	public void saveWithoutAPlaylistFails()
	{
		assertEquals(List.of(PlaylistStatus.ERROR_SAVING, PlaylistStatus.ERROR_SAVING), sendToBoth("SAVE", "x.json"));
		assertErrors(PlaylistStatus.ERROR_SAVING);
	}

	@Test
	public void aPlayWaitingForItsPlaylistPlaysItOnceExpanded()
	{
		AudioService service = host.service(AudioService.class);
		for (String screen : List.of("Audio535554", "Audio535555"))
		{
			Class<? extends Service> manager = manager(screen);
			String action = PREFIX + screen + ".PlaylistManager.action.";
			// The load names a file that is never written, so this load cannot supply the
			// playlist.
			Intent load = new Intent(action + "LOAD", null, host.app, manager)
					.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "none.json");
			// PLAY asks for track index 1 of the screen's playlist and carries the load request as
			// a PendingIntent.
			host.deliver(new Intent(PREFIX + "audio.action.PLAY", null, host.app, AudioService.class)
					.putExtra(PREFIX + "extra.TRACK_INDEX", 1).putExtra(PREFIX + "extra.PLAYLIST_ID", screen)
					.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(host.app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
			host.settle();

			// An empty seed playlist with the screen's id becomes current, so EXPAND has a
			// playlist to fill from the four resource arrays.
			Playlist seed = new Playlist.PlaylistBuilder(screen, "Seed").build();
			boolean first = screen.equals("Audio535554");
			if (first)
				Audio535554_PlaylistManager.setCurrentPlaylist(seed);
			else
				Audio535555_PlaylistManager.setCurrentPlaylist(seed);
			host.deliver(new Intent(action + "EXPAND", null, host.app, manager)
					.putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", first ? R.array.Audio535554_track_files : R.array.Audio535555_track_files)
					.putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", first ? R.array.Audio535554_track_titles : R.array.Audio535555_track_titles)
					.putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", first ? R.array.Audio535554_track_descriptions : R.array.Audio535555_track_descriptions)
					.putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", first ? R.array.Audio535554_track_types : R.array.Audio535555_track_types));
			host.settle();
			// After the expand the waiting play has run: index 1 is the second track, hence
			// "Recitation 2" or "Lesson 2".
			assertEquals(screen, service.getPlaylist().id);
			assertEquals(first ? "Recitation 2" : "Lesson 2", service.getCurrentItem().title);
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		}
	}

	@Test
	public void aCancelWhileLoadingEndsTheLoadCancelled()
	{
		for (String screen : List.of("Audio535554", "Audio535555"))
		{
			Class<? extends Service> manager = manager(screen);
			String action = PREFIX + screen + ".PlaylistManager.action.";
			// LOAD and CANCEL are both posted before finishWork, so the cancel is already in place
			// while the load is unfinished.
			host.post(new Intent(action + "LOAD", null, host.app, manager)
					.putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "x.json"));
			ContextWrapper context = host.service(manager);
			host.post(new Intent(action + "CANCEL", null, host.app, manager));
			host.finishWork(manager);
			host.settle();
			assertEquals(PlaylistStatus.CANCELLED_LOADING, screen.equals("Audio535554")
					? Audio535554_PlaylistManager.getStatus(context) : Audio535555_PlaylistManager.readStatus(context));
		}
		// One CANCELLED_LOADING broadcast per screen, two in all.
		assertErrors(PlaylistStatus.CANCELLED_LOADING);
	}

	private static Playlist sample()
	{
		// Indices 0 to 3 hold asset, remote, stream and asset tracks; later tests rely on these
		// positions.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id/1", "Sample");
		builder.author = "An author";
		builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return builder.addTracks(new String[]{"a.wav", "http://h/b.mp3", "http://h:8000/live", "c.wav"},
				new String[]{"A", "B", "Live", "C"}, new String[]{"a", "b", "live", "c"},
				new String[]{"asset", "remote", "stream", "asset"}).build();
	}

	@Test
	public void aPlaylistComesBackFromItsJsonFile() throws Exception
	{
		Playlist playlist = sample();
		// Index 2 is the "Live" stream track, checked again after reading.
		playlist.setCurrentIndex(2);
		new Playlist.PlaylistLoader(playlist).write(host.app, "round.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.read(host.app, "round.json");
		assertFalse(loader.hasFailed());
		// The timestamp read back must come from the write just made, less than one minute ago.
		assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
		Playlist back = loader.createPlaylist(host.app);
		assertTrue(back.isSamePlaylist(playlist) && back.hasSameTracks(playlist));
		assertEquals(2, back.getCurrentIndex());
		assertEquals("An author", back.author);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
		// Track 2 keeps its stream type, and track 1, the remote one, is downloadable.
		assertTrue(back.getItem(2).trackType.isLiveStream());
		assertTrue(back.getItem(1).isDownloadable());

		try
		{
			// A file never written throws FileNotFoundException; reaching the next line fails the
			// test.
			new Playlist.PlaylistLoader().read(host.app, "missing.json");
			throw new AssertionError("a missing file must not read");
		}
		catch (FileNotFoundException expected)
		{
			// no saved playlist
		}
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatMode()
	{
		Playlist playlist = sample();
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// A fresh playlist's first advance lands on index 0 and returns true; from 0 with repeat
		// OFF there is no previous track.
		assertTrue(playlist.advance(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertFalse(playlist.moveToPrevious());
		playlist.setCurrentIndex(3);
		// At the last index, 3, an OFF playlist refuses to advance and keeps its index.
		assertFalse(playlist.advance(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(3, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// With ALL_TRACKS both ends wrap: 3 advances to 0, and 0 moves back to 3.
		assertTrue(playlist.advance(Playlist.PlaylistTrigger.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals(3, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceAndSequentialRestoresTheOrder()
	{
		Playlist playlist = sample();
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat OFF, advance returns false after the last shuffled track, ending the loop;
		// visited.add fails on any index seen twice.
		playlist.shuffle();
		Set<Integer> visited = new HashSet<>();
		while (playlist.advance(Playlist.PlaylistTrigger.MANUAL))
			assertTrue(visited.add(playlist.getCurrentIndex()));
		assertEquals(4, visited.size());

		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// Back in SEQUENTIAL, advance from index 1 goes to 2, the next track in list order.
		playlist.setCurrentIndex(1);
		playlist.advance(Playlist.PlaylistTrigger.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void playlistsCompareByIdTracksAndUri()
	{
		Playlist one = sample();
		Playlist other = sample();
		// Two separately built samples are the same playlist but not isEqualTo, while a playlist
		// is isEqualTo itself; null is not the same playlist.
		assertTrue(one.isSamePlaylist(other));
		assertFalse(one.isEqualTo(other));
		assertTrue(one.isEqualTo(one));
		assertFalse(one.isSamePlaylist(null));
		// Same id and title with one track: still the same playlist, but not the same tracks.
		Playlist fewer = new Playlist.PlaylistBuilder("id/1", "Sample").addTracks(new String[]{"a.wav"},
				new String[]{"A"}, new String[]{"a"}, new String[]{"asset"}).build();
		assertTrue(one.isSamePlaylist(fewer));
		assertFalse(one.hasSameTracks(fewer));
		assertEquals(1, one.indexOfUri("http://h/b.mp3"));
		// other's item 3 is found at index 3 in one, so items from a different playlist object
		// still match.
		assertEquals(3, one.indexOf(other.getItem(3)));
		// An empty item gives -1, and index 4, one past the end, gives null.
		assertEquals(-1, one.indexOf(AudioItem.empty()));
		assertNull(one.getItem(4));
	}
}
