/*
 * Opens the Audio535554 and Audio535555 screens under Robolectric and checks how their track lists
 * are built from resource arrays, saved as JSON, reloaded, refreshed and driven by taps. record
 * registers a receiver for one screen's playlist manager broadcasts and returns a list that fills
 * as they arrive, so it is called just before the step being observed. markedRow finds the visible
 * row with a bold title, which marks the current track. Host is new for each test and closed after
 * it; settle is called before checks that depend on finished work.
 */
package com.renvafen.maqarit19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The track lists of both audio screens, built, saved and reloaded through the playlist managers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest
{
	private Host host;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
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

	private static RecyclerView list(Activity screen)
	{
		return screen.findViewById(R.id.recycler);
	}

	/**
	 * Scans only the rows laid out as children and returns the first whose title typeface has the
	 * bold bit, or -1 when none is bold.
	 */
	static int markedRow(Activity screen)
	{
		RecyclerView list = list(screen);
		for (int i = 0; i < list.getChildCount(); i++)
		{
			TextView title = list.getChildAt(i).findViewById(android.R.id.text1);
			if (title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0)
				return i;
		}
		return -1;
	}

	private File saved(String name)
	{
		// getFileStreamPath points into the app's private files folder, where the managers' JSON
		// files are checked.
		return host.app.getFileStreamPath(name);
	}

	@Test
	public void firstStartExpandsTheArraysAndSavesThePlaylist() throws Exception
	{
		Activity first = open(Audio535554.class).get();
		// Each row reads "title | description"; Audio535554 has three tracks, Audio535555 two.
		assertEquals(Arrays.asList("Recitation 1 | First sample recitation", "Recitation 2 | Second sample recitation",
				"Recitation 3 | Third sample recitation"), Host.rows(list(first)));
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved("Audio535554_playlist.json").toPath()),
				StandardCharsets.UTF_8));
		// The save must be fresh, less than one minute old, and hold all three tracks.
		assertTrue(System.currentTimeMillis() - json.getLong("timestamp") < 60000);
		assertEquals(3, json.getJSONArray("tracks").length());
		assertEquals(PlaylistStatus.SAVED, Audio535554_PlaylistManager.getStatus(first));

		Activity second = open(Audio535555.class).get();
		assertEquals(Arrays.asList("Lesson 1 | First sample lesson", "Lesson 2 | Second sample lesson"), Host.rows(list(second)));
		assertTrue(saved("Audio535555_playlist.json").exists());
	}

	@Test
	public void reopeningReadsTheSavedPlaylistWithItsCurrentTrack() throws Exception
	{
		for (Class<? extends Activity> type : List.of(Audio535554.class, Audio535555.class))
		{
			ActivityController<? extends Activity> first = open(type);
			// Two next taps: the first marks row 0, the second row 1.
			first.get().findViewById(R.id.next).performClick();
			first.get().findViewById(R.id.next).performClick();
			// The screen is stopped and settled before the reopen, so the reopen has a saved
			// playlist with that current track.
			first.pause().stop();
			host.settle();

			List<String> broadcasts = record(type.getSimpleName());
			Activity again = open(type).get();
			// The reopen must load the saved file rather than expand the arrays again, and keep
			// row 1 marked.
			assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_LOADED"));
			assertFalse(broadcasts.contains("PLAYLIST_EXPANDED"));
			assertEquals(1, markedRow(again));
		}
	}

	@Test
	public void aStalePlaylistIsExpandedAfresh() throws Exception
	{
		ActivityController<? extends Activity> first = open(Audio535555.class);
		first.pause().stop().destroy();
		host.settle();
		File file = saved("Audio535555_playlist.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Moves the saved timestamp back two days (2 × 86,400,000 ms) so the file counts as stale.
		json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
		Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

		List<String> broadcasts = record("Audio535555");
		Activity again = open(Audio535555.class).get();
		// The stale file is reported as not loaded; then the arrays are expanded and saved afresh,
		// in exactly that order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
		assertEquals(2, list(again).getChildCount());
	}

	@Test
	public void comingBackReloadsTheSavedPlaylist() throws Exception
	{
		ActivityController<? extends Activity> screen = open(Audio535554.class);
		screen.pause().stop();
		host.settle();
		List<String> broadcasts = record("Audio535554");
		// A restart after stop, without destroy, must still reload from the saved file.
		screen.restart().start().resume();
		host.settle();
		assertTrue(broadcasts.toString(), broadcasts.contains("PLAYLIST_LOADED"));
		assertEquals(3, list(screen.get()).getChildCount());
	}

	@Test
	public void refreshExpandsAgainAndStopsTheSpinner()
	{
		for (Class<? extends Activity> type : List.of(Audio535554.class, Audio535555.class))
		{
			Activity screen = open(type).get();
			MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
			List<String> broadcasts = record(type.getSimpleName());
			// While the refresh runs the item carries an action view, the spinner; after settle it
			// is gone, and only expand then save were broadcast, with no load.
			screen.onOptionsItemSelected(refresh);
			assertNotNull(refresh.getActionView());
			host.settle();
			assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);
			assertNull(refresh.getActionView());
		}
	}

	@Test
	public void shuffleAndRepeatFollowEachTapAndOutliveTheScreen()
	{
		for (Class<? extends Activity> type : List.of(Audio535554.class, Audio535555.class))
		{
			ActivityController<? extends Activity> controller = open(type);
			Activity screen = controller.get();
			// Shuffle toggles on, and repeat cycles from off to the current track to all tracks,
			// each tap announced by a toast.
			screen.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
			controller.pause().stop().destroy();
			host.settle();

			Activity again = open(type).get();
			android.view.Menu menu = shadowOf(again).getOptionsMenu();
			// onPrepareOptionsMenu is called first so the checked items reflect the modes restored
			// from the saved playlist.
			again.onPrepareOptionsMenu(menu);
			assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
			assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
			// From all tracks, one more tap turns repeat off, and shuffle toggles back off.
			again.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(again.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
			again.findViewById(R.id.indicator_shuffle).performClick();
			assertEquals(again.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void prevAndNextMoveTheMarkWhileNothingPlays()
	{
		for (Class<? extends Activity> type : List.of(Audio535554.class, Audio535555.class))
		{
			Activity screen = open(type).get();
			// Before any tap no row is bold; next marks 0, then 1, and prev goes back to 0.
			assertEquals(-1, markedRow(screen));
			screen.findViewById(R.id.next).performClick();
			host.settle();
			assertEquals(0, markedRow(screen));
			screen.findViewById(R.id.next).performClick();
			host.settle();
			assertEquals(1, markedRow(screen));
			screen.findViewById(R.id.prev).performClick();
			host.settle();
			assertEquals(0, markedRow(screen));
		}
	}

	@Test
	public void aLongPressOpensTheTrackMenu()
	{
		for (Class<? extends Activity> type : List.of(Audio535554.class, Audio535555.class))
		{
			Activity screen = open(type).get();
			// Long-pressing row 1 opens a list dialog whose first item is track info and which
			// also offers share.
			list(screen).getChildAt(1).performLongClick();
			android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
			List<String> items = new ArrayList<>();
			for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
				items.add(menu.getListView().getAdapter().getItem(i).toString());
			assertEquals(screen.getString(R.string.audio_context_menu_track_info), items.get(0));
			assertTrue(items.contains(screen.getString(R.string.audio_context_menu_share)));
		}
	}

	private List<String> record(String screen)
	{
		final List<String> seen = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		// One action per broadcast kind, e.g.
		// "com.renvafen.maqarit19.Audio535555.PlaylistManager.broadcast.PLAYLIST_SAVED".
		for (String what : List.of("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
			filter.addAction("com.renvafen.maqarit19." + screen + ".PlaylistManager.broadcast." + what);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				// Keeps only the part after the last dot, so the example above is stored as
				// "PLAYLIST_SAVED".
				seen.add(action.substring(action.lastIndexOf('.') + 1));
			}
		}, filter);
		return seen;
	}
}
