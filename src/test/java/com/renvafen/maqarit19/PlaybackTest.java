/*
 * Drives both audio screens against the single AudioService through Host. Tests tap list rows,
 * click controls and menu items, and move the main looper's clock so the one-minute sources play
 * on and end. Most tests loop over both screens and use the stop menu item at the end of each
 * pass, so the next pass starts from a stopped service. Assertions compare the service's state,
 * playlist index and position with the screen's texts, seek bar and visibilities.
 */
package com.renvafen.maqarit19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

/** Playing tracks from both audio screens through AudioService, and the player controls. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	private static final List<Class<? extends Activity>> SCREENS = List.of(Audio535554.class, Audio535555.class);
	private Host host;
	private AudioService service;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		// The instance Host bound for the screens, so the assertions and the screens share it.
		service = host.service(AudioService.class);
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private ActivityController<? extends Activity> open(Class<? extends Activity> type)
	{
		return host.start(type, new Intent(host.app, type));
	}

	private void tap(Activity screen, int row)
	{
		// Row numbers are positions among the laid-out children of the list.
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.getChildAt(row).performClick();
		host.settle();
	}

	private void click(Activity screen, int id)
	{
		screen.findViewById(id).performClick();
		host.settle();
	}

	private void menu(Activity screen, int id)
	{
		// Calls the screen's handler directly with a fake item carrying the id, with no menu
		// inflated.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host.settle();
	}

	private void wait(int seconds)
	{
		// Moves the main looper's clock forward and runs what falls due, then settles. With every
		// source a minute long, wait(61) plays a track past its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		host.settle();
	}

	private static String text(Activity screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static boolean shows(Activity screen, int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void tappingATrackPlaysIt()
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = open(type).get();
			tap(screen, 1);
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			assertEquals(1, service.getPlaylist().getCurrentIndex());
			String title = service.getCurrentItem().title;
			// Row 1 is the second track, whose title ends in " 2".
			assertTrue(title.endsWith(" 2"));
			assertEquals(title, text(screen, R.id.track_title));
			assertEquals("1:00", text(screen, R.id.time_total));
			assertEquals(60000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
			assertTrue(shows(screen, R.id.pause));
			assertTrue(!shows(screen, R.id.play));
			wait(2);
			assertEquals("0:02", text(screen, R.id.time_current));
			int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
			// After two seconds the bar is at 2000 ms or a little past it, but below 2500.
			assertTrue(progress + " ms", progress >= 2000 && progress < 2500);
			menu(screen, R.id.stop);
			host.finish(open(type));
		}
	}

	@Test
	public void pauseBlinksTheTimeAndPlayResumesThere()
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = open(type).get();
			tap(screen, 0);
			wait(3);
			click(screen, R.id.pause);
			assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
			assertTrue(shows(screen, R.id.play));
			int position = service.getCurrentPosition();
			boolean blinked = false;
			// Four half-second steps cover two seconds, enough for the paused time text to be
			// hidden at least once.
			for (int i = 0; i < 4; i++)
			{
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				blinked |= !shows(screen, R.id.time_current);
			}
			assertTrue(blinked);
			click(screen, R.id.play);
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			// Play resumes within 100 ms of the position pause left.
			assertTrue(Math.abs(position - service.getCurrentPosition()) < 100);
			assertTrue(shows(screen, R.id.time_current));
			menu(screen, R.id.stop);
		}
	}

	@Test
	public void stopResetsTheSeekBarAndTimes()
	{
		Activity screen = open(Audio535554.class).get();
		tap(screen, 2);
		wait(5);
		menu(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// Stop puts the bar back to 0 and the time to "0:00".
		assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertTrue(shows(screen, R.id.play));
	}

	@Test
	public void prevAndNextPlayTheNeighbourTracks()
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = open(type).get();
			tap(screen, 0);
			click(screen, R.id.next);
			assertEquals(1, service.getPlaylist().getCurrentIndex());
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			assertEquals(service.getCurrentItem().title, text(screen, R.id.track_title));
			click(screen, R.id.prev);
			assertEquals(0, service.getPlaylist().getCurrentIndex());
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			menu(screen, R.id.stop);
		}
	}

	@Test
	public void draggingTheSeekBarMovesPlayback()
	{
		Activity screen = open(Audio535555.class).get();
		tap(screen, 0);
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Fires the listener as a user drag would (fromUser true), to 30000 ms, which shows as
		// "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.settle();
		assertEquals(30000, service.getCurrentPosition());
		assertEquals("0:30", text(screen, R.id.time_current));
	}

	@Test
	public void repeatAndShuffleDecideWhatPlaysAfterATrackEnds()
	{
		Activity screen = open(Audio535554.class).get();
		tap(screen, 2);
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// With ONE_TRACK, the end of track 2 starts track 2 again.
		wait(61);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// With ALL_TRACKS, the end of index 2 wraps to 0, which makes 2 the last index of three
		// tracks.
		wait(61);
		assertEquals(0, service.getPlaylist().getCurrentIndex());

		// A third click moves repeat on from ALL_TRACKS before shuffle is turned on. The loop then
		// fails if any index plays twice, and ends only when playback stops.
		click(screen, R.id.indicator_repeat);
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		java.util.Set<Integer> played = new java.util.HashSet<>();
		while (service.isPlaying())
		{
			assertTrue("each track once", played.add(service.getPlaylist().getCurrentIndex()));
			wait(61);
		}
		assertEquals(3, played.size());
	}

	@Test
	public void shareNamesThePlayingTrack()
	{
		Activity screen = open(Audio535554.class).get();
		menu(screen, R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// With nothing played yet, listening_to names the app.
		assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)),
				share.getStringExtra(Intent.EXTRA_TEXT));

		tap(screen, 1);
		menu(screen, R.id.share);
		// After row 1 starts, the text names that track.
		assertEquals("Listening to Recitation 2", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void reopeningWhilePlayingShowsThePlayingTrack()
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			ActivityController<? extends Activity> first = open(type);
			tap(first.get(), 0);
			host.finish(first);
			// 64 seconds after tapping row 0, the 60-second first track has ended and the second
			// is 4 seconds in. The reopened screen must therefore show "0:04" with row 1 marked.
			wait(64);
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

			Activity again = open(type).get();
			assertTrue(shows(again, R.id.pause));
			assertEquals(service.getCurrentItem().title, text(again, R.id.track_title));
			assertEquals("0:04", text(again, R.id.time_current));
			assertEquals(1, service.getPlaylist().getCurrentIndex());
			assertEquals(1, PlaylistScreenTest.markedRow(again));
			menu(again, R.id.stop);
		}
	}

	@Test
	public void refreshWhilePlayingKeepsThePlayingTrack()
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = open(type).get();
			tap(screen, 1);
			// Refresh must not move the playing index or stop playback.
			menu(screen, R.id.refresh);
			assertEquals(1, service.getPlaylist().getCurrentIndex());
			assertEquals(1, PlaylistScreenTest.markedRow(screen));
			assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
			menu(screen, R.id.stop);
		}
	}

	@Test
	public void aKeptShufflePlaysEveryTrackFromTheOneStarted()
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			ActivityController<? extends Activity> first = open(type);
			// Shuffle is turned on in one screen and must still hold in a new one.
			click(first.get(), R.id.indicator_shuffle);
			host.finish(first);

			Activity again = open(type).get();
			// Starting from row 1, every track must play exactly once before playback stops.
			// Shuffle is clicked off at the end of the pass so the next screen starts without it.
			tap(again, 1);
			java.util.Set<Integer> played = new java.util.HashSet<>();
			while (service.isPlaying())
			{
				assertTrue("each track once", played.add(service.getPlaylist().getCurrentIndex()));
				wait(61);
			}
			assertEquals(service.getPlaylist().size(), played.size());
			click(again, R.id.indicator_shuffle);
		}
	}

	@Test
	public void aTrackThatCannotBeOpenedShowsTheError() throws IOException
	{
		try (android.content.res.AssetFileDescriptor afd = host.app.getAssets().openFd("lesson_2.wav"))
		{
			// Makes the MediaPlayer shadow throw this IOException when the data source of asset
			// lesson_2.wav is set.
			ShadowMediaPlayer.addException(DataSource.toDataSource(afd), new IOException("unreadable"));
		}
		Activity screen = open(Audio535555.class).get();
		tap(screen, 1);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		// Row 1 of Audio535555 is that track, so the title line shows unable_to_play with "Lesson
		// 2".
		assertEquals(screen.getString(R.string.unable_to_play, "Lesson 2"), text(screen, R.id.track_title));
	}
}
