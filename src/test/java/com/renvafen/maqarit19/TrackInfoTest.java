/*
 * Checks the track info dialog of both audio screens against a local HTTP server that answers the
 * stream status page /7.html. Each test writes a four-row playlist, starts a screen through Host,
 * long-clicks a row, picks an item from the context menu and reads the texts of the dialog that
 * results. Tags for the asset and remote rows come from Robolectric's
 * ShadowMediaMetadataRetriever, keyed by DataSource. The live row is answered by the server, whose
 * reply the fields status, down and hold control and whose requests statusRequests counts. The
 * last test parses a status page directly.
 */
package com.renvafen.maqarit19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The track info dialog of both audio screens for asset, remote and live-stream tracks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	/**
	 * Every dialog test runs the same checks on both screens.
	 */
	private static final List<Class<? extends Activity>> SCREENS = List.of(Audio535554.class, Audio535555.class);
	private Host host;
	private HttpServer server;
	private String base;
	/**
	 * The status fields are read in this order: current listeners, server status, peak, maximum,
	 * unique listeners, bitrate and title. Here that gives 12 listeners (9 unique), peak 40,
	 * maximum 100 and 128 kbps, which are the lines the live-stream test expects.
	 */
	private String status = "12,1,40,100,9,128,Morning show";
	/**
	 * Every hit on /7.html is counted, including those dropped while down is set. That is how the
	 * tests prove that a lookup was repeated or skipped.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * A zero count lets await return at once. Tests that set a count of 1 hold each reply until
	 * countDown is called or 10 seconds pass.
	 */
	private CountDownLatch hold = new CountDownLatch(0);
	/**
	 * It is volatile because the server's pool threads read it while the test thread sets it. When
	 * it is true the handler closes the exchange without sending a response.
	 */
	private volatile boolean down;

	@Before
	public void setUp() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			if (down)
			{
				exchange.close();
				return;
			}
			try
			{
				// The result of await is ignored, so a held request is answered after 10 seconds
				// even if nothing counts the latch down.
				hold.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				// answer now
			}
			// The length passed to sendResponseHeaders is the byte count, not the character count.
			byte[] body = ("<html><body>" + status + "</body></html>").getBytes();
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		// A cached pool gives each request its own thread, so a reply held on the latch does not
		// stop later requests from being served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Each lookup opens its own connection, as after a server went away.
		System.setProperty("http.keepAlive", "false");
		host = new Host();
		// An asset's descriptor is known by its place in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown()
	{
		// This releases any handler still blocked on hold before the server is stopped.
		hold.countDown();
		host.close();
		server.stop(0);
		DataSource.reset();
	}

	/** Saves the screen's playlist with an asset, a remote file, a live stream and a missing asset. */
	private Activity open(Class<? extends Activity> type) throws Exception
	{
		String screen = type.getSimpleName();
		// The path is built from the class name: for Audio535554, substring(5) drops "Audio" and
		// gives "Audio535554/playlist_976426_367906_535554". The rows are, in order: 0 an asset, 1
		// a remote file, 2 a live stream, 3 an asset the package does not contain.
		Playlist playlist = new Playlist.PlaylistBuilder(screen + "/playlist_976426_367906_" + screen.substring(5), null)
				.addTracks(new String[]{"lesson_1.wav", base + "/song.mp3", base + "/live", "gone.wav"},
						new String[]{"Lesson", "Song", "Radio", "Gone"},
						new String[]{"An asset", "A remote file", "A station", "A lost asset"},
						new String[]{"asset", "remote", "stream", "asset"}).build();
		// The playlist is written before the screen starts, because every test expects these four
		// rows.
		new Playlist.PlaylistLoader(playlist).write(host.app, screen + "_playlist.json");
		return host.start(type, new Intent(host.app, type)).get();
	}

	private void trackInfo(Activity screen, int row)
	{
		choose(screen, row, R.string.audio_context_menu_track_info);
	}

	private void choose(Activity screen, int row, int itemText)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		// The row must be scrolled into place and the main looper idled first, or
		// findViewHolderForAdapterPosition returns null for a row that has not been bound.
		list.scrollToPosition(row);
		shadowOf(Looper.getMainLooper()).idle();
		// The long click opens the context menu as an AlertDialog. If no menu item has the given
		// text, the loop below runs past the end of the adapter and throws.
		list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		int position = 0;
		while (!screen.getString(itemText).equals(items.getAdapter().getItem(position).toString()))
			position++;
		shadowOf(items).performItemClick(position);
		// Settling lets the lookup finish and its dialog show before the caller reads it.
		host.settle();
	}

	/** The visible texts of the showing track info dialog. */
	private static String shown(Activity screen)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This fails if the latest dialog has already been dismissed, for example when the
		// progress dialog is still the newest one.
		assertTrue(dialog.isShowing());
		// The expected strings in these tests show the texts joined with " | ".
		return Host.texts(dialog.findViewById(R.id.scrollview));
	}

	/** The data source the screens hand the retriever for the asset lesson_1.wav. */
	private DataSource lessonAsset() throws Exception
	{
		try (AssetFileDescriptor afd = host.app.getAssets().openFd("lesson_1.wav"))
		{
			// This opens the same asset with the same offset and length as the screens do, so
			// through the transform set in setUp its key matches the screens' key.
			return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
	}

	/**
	 * Only these four tags are registered for the source; no other metadata key is given a value.
	 */
	private void tags(DataSource source, String title, String album, String artist, String year)
	{
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	@Test
	public void anAssetShowsItsTags() throws Exception
	{
		// The title tag is empty, so the heading stays "Lesson", the playlist's name for the
		// track, while the other three tags are shown.
		tags(lessonAsset(), "", "First lessons", "A reader", "2001");
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = open(type);
			trackInfo(screen, 0);
			assertEquals("Lesson | Artist | A reader | Album | First lessons | Year | 2001 | Description | An asset",
					shown(screen));
		}
	}

	@Test
	public void aRemoteFileShowsItsTags() throws Exception
	{
		// A remote source is keyed by its URL with an empty header map. Its title tag "Song of the
		// day" replaces the playlist name "Song".
		tags(DataSource.toDataSource(base + "/song.mp3", new HashMap<>()), "Song of the day", "LP", "Ann", "1999");
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = open(type);
			trackInfo(screen, 1);
			assertEquals("Song of the day | Artist | Ann | Album | LP | Year | 1999 | Description | A remote file",
					shown(screen));
		}
	}

	@Test
	public void lookedUpTagsReachTheShareText() throws Exception
	{
		tags(lessonAsset(), "Dawn Chant", "Sunrise Sessions", "Reciter Nur", "2014");
		tags(DataSource.toDataSource(base + "/song.mp3", new HashMap<>()), "Song of the day", "LP", "Ann", "1999");
		Activity screen = open(Audio535554.class);
		// The share text is built as "Listening to title (album, artist, year)". Only the remote
		// track adds its URL after that.
		String[] shared = {"Listening to Dawn Chant (Sunrise Sessions, Reciter Nur, 2014)",
				"Listening to Song of the day (LP, Ann, 1999) " + base + "/song.mp3"};
		for (int row = 0; row < shared.length; row++)
		{
			trackInfo(screen, row);
			// The info dialog is dismissed first so that the next long click makes the context
			// menu the latest dialog again.
			ShadowDialog.getLatestDialog().dismiss();
			choose(screen, row, R.string.audio_context_menu_share);
			assertEquals(shared[row], shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}

	@Test
	public void aLiveStreamShowsItsServersStatusAndABadServerIsSkipped() throws Exception
	{
		// The status lines are joined with the platform line separator. The heading "Radio" is
		// followed by an empty line before the stream title.
		String line = System.getProperty("line.separator");
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = open(type);
			trackInfo(screen, 2);
			assertEquals("Radio" + line + line + "Morning show | Stream | Server online" + line + "Listeners: 12 (9 unique)"
					+ line + "Peak listeners: 40" + line + "Maximum listeners: 100" + line + "Bitrate: 128 kbps"
					+ " | Description | A station", shown(screen));
			ShadowDialog.getLatestDialog().dismiss();

			// (Robolectric prepares a dialog only when it makes it, so a fresh screen shows the next one.)
			down = true;
			Activity again = open(type);
			trackInfo(again, 2);
			assertEquals("Radio | Description | A station", shown(again));
			// A second lookup on the same screen must not reach the server: the failed server is
			// skipped, so the count stays at asked.
			int asked = statusRequests.get();
			trackInfo(again, 2);
			assertEquals("Radio | Description | A station", shown(again));
			assertEquals("the bad server is not asked again", asked, statusRequests.get());
			// The flag is cleared so the next screen class starts with a working server.
			down = false;
		}
	}

	@Test
	public void failuresShowTheBasicInfoOrSaySo() throws Exception
	{
		// The retriever throws for the remote row, while the missing asset at row 3 has no tags
		// registered at all.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/song.mp3", new HashMap<>()),
				new IllegalArgumentException("unreadable"));
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = open(type);
			trackInfo(screen, 3);
			// With no tags, only the playlist name and description are shown.
			assertEquals("Gone | Description | A lost asset", shown(screen));
			ShadowDialog.getLatestDialog().dismiss();

			trackInfo(screen, 1);
			// The failure shows a toast. The progress dialog remains the latest dialog and no
			// dialog with id 3 is ever made.
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertEquals(null, shadowOf(screen).getDialogById(3));
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
	{
		// AsyncTasks run on a real single thread here, so the lookup stays blocked on hold while
		// the test cancels the progress dialog.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		hold = new CountDownLatch(1);
		for (Class<? extends Activity> type : SCREENS)
		{
			Activity screen = open(type);
			trackInfo(screen, 2);
			Dialog progress = ShadowDialog.getLatestDialog();
			assertTrue(progress instanceof ProgressDialog);
			// The dialog is cancelled while the request is held. The reply is then released, and
			// 300 ms gives the background thread time to finish.
			progress.cancel();
			host.settle();
			hold.countDown();
			Thread.sleep(300);
			host.settle();
			// The progress dialog is still the latest dialog, so the cancelled lookup never showed
			// its result.
			assertSame(progress, ShadowDialog.getLatestDialog());
			// A new latch is needed because the previous one is already at zero.
			hold = new CountDownLatch(1);
		}
	}

	/** Rotation: the screen saves its state, goes, and a new one is made from that state. */
	private ActivityController<? extends Activity> recreate(ActivityController<? extends Activity> old,
			Class<? extends Activity> type)
	{
		// Saving the state, finishing the old screen and building a new one from that Bundle
		// follows the order of a configuration change.
		android.os.Bundle state = new android.os.Bundle();
		old.saveInstanceState(state);
		host.finish(old);
		ActivityController<? extends Activity> controller = org.robolectric.Robolectric.buildActivity(type,
				new Intent(host.app, type)).setup(state);
		// The platform shows the saved dialogs again; Robolectric's dialogs don't, so this does.
		if (shadowOf(old.get()).getDialogById(3) != null)
			controller.get().showDialog(3);
		else if (shadowOf(old.get()).getDialogById(2) != null)
			controller.get().showDialog(2);
		host.settle();
		return controller;
	}

	@Test
	public void recreationRestartsALookupAndRestoresTheDialog() throws Exception
	{
		for (Class<? extends Activity> type : SCREENS)
		{
			// A cached pool lets the restarted lookup run while the first one is still blocked on
			// hold.
			ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
			hold = new CountDownLatch(1);
			open(type);
			ActivityController<? extends Activity> controller = host.start(type, new Intent(host.app, type));
			trackInfo(controller.get(), 2);
			// This polls for up to 100 × 30 ms, about 3 s, until the first status request reaches
			// the server.
			for (int i = 0; i < 100 && statusRequests.get() == 0; i++)
				Thread.sleep(30);
			int asked = statusRequests.get();
			controller = recreate(controller, type);
			for (int i = 0; i < 100 && statusRequests.get() == asked; i++)
				Thread.sleep(30);
			// Recreation must send exactly one new status request, so the count becomes asked + 1.
			assertEquals(asked + 1, statusRequests.get());
			hold.countDown();
			// The test keeps settling until the info dialog, rather than the progress dialog, is
			// the one showing.
			for (int i = 0; i < 100 && !shownIsInfo(); i++)
			{
				Thread.sleep(30);
				host.settle();
			}
			assertTrue(shown(controller.get()).startsWith("Radio"));

			// A second recreation, made while the info dialog is showing, must bring that dialog
			// back with its status lines.
			controller = recreate(controller, type);
			assertTrue(shown(controller.get()).contains("Listeners: 12 (9 unique)"));
			host.finish(controller);
			// The counter is reset because the next screen's first wait polls until it is nonzero.
			statusRequests.set(0);
		}
	}

	/**
	 * The progress dialog has no R.id.scrollview, so this is true only once the info dialog is the
	 * latest dialog and is showing.
	 */
	private static boolean shownIsInfo()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null;
	}

	@Test
	public void theStatusPageParses()
	{
		// The fields map in order: 5 current listeners, status 0, peak 7, maximum 50, unique 4 and
		// 64 kbps. Everything after the sixth comma, commas included, is the title.
		StreamMetadata md = StreamMetadata.parse("<html><body>5,0,7,50,4,64,Talk, news and more</body></html>");
		assertEquals(5, md.currentListeners);
		assertEquals(0, md.serverStatus);
		assertEquals(7, md.peakListeners);
		assertEquals(50, md.maxListeners);
		assertEquals(4, md.uniqueListeners);
		assertEquals(64, md.bitrate);
		assertEquals("Talk, news and more", md.getStreamTitle());
		// A page with no comma-separated fields, or with fields that are not numbers, gives the
		// shared empty instance rather than a new object.
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html>Not found</html>"));
		assertSame(StreamMetadata.empty(), StreamMetadata.parse("a,b,c,d,e,f,g"));
	}
}
