/*
 * Exercises AudioCacheService against an HttpServer on 127.0.0.1. Each test sends command intents
 * through Host and settles the started services and broadcasts. It then checks item states, the
 * bytes on disk and the local broadcasts recorded in heard. setUp serves a random 100000-byte
 * track, a slow copy held open by two latches, and a short HTML page. tearDown releases the slow
 * handler, closes the host, stops the server and clears the static map entries under a.dat and
 * b.dat, so no test sees another's map.
 */
package com.renvafen.maqarit19;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService downloading from a server on this machine, cancelling, deleting and keeping its map. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
	private static final String PREFIX = "com.renvafen.maqarit19.";
	private static final String EXTRA = PREFIX + "extra.";
	/**
	 * Filled from a fixed-seed Random, so the downloaded file can be compared byte for byte with
	 * what the server sent.
	 */
	private final byte[] track = new byte[100000];
	/**
	 * The test or tearDown counts this down to let /slow.mp3 send the rest of the track.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Counted down once the first 1000 bytes are flushed, so the test knows the transfer is under
	 * way.
	 */
	private final CountDownLatch slowStarted = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private Host host;
	private AudioCacheService cache;
	/**
	 * Every local broadcast the filter catches, in arrival order.
	 */
	private final List<Intent> heard = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		new Random(7).nextBytes(track);
		// Port 0 takes any free port. base is read back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, track.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(track);
			}
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, track.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(track, 0, 1000);
				out.flush();
				slowStarted.countDown();
				// The wait is bounded at 10 seconds, so a handler that is never released still
				// ends.
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(track, 1000, track.length - 1000);
			}
			catch (InterruptedException | java.io.IOException e)
			{
				// the client went away
			}
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			// Declares and writes only the first five bytes of the markup, served as text/html
			// rather than audio.
			exchange.sendResponseHeaders(200, 5);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write("<p>x</p>".getBytes(), 0, 5);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host = new Host();
		// Host keeps this instance running, and later commands reach the same object while it
		// runs.
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		// Subscribes to every broadcast kind the tests check. Host clears LocalBroadcastManager's
		// singleton in its constructor, so registering after new Host() reaches the manager the
		// service uses.
		for (String what : List.of("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
				"SAVED", "LOADED"))
			filter.addAction(PREFIX + "AudioCache.broadcast." + what);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				heard.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Released first so a handler still blocked in the slow response can finish instead of
		// waiting out its 10 seconds.
		slowRelease.countDown();
		host.close();
		server.stop(0);
		// Clears the static entries the map tests store under these names, since statics outlast a
		// test.
		for (String name : List.of("a.dat", "b.dat"))
			AudioCacheService.putCache(name, null);
	}

	/**
	 * Matches on "." + what at the end of the action, so "DOWNLOADED" does not also pick up
	 * DOWNLOADING. A broadcast without the extra adds null.
	 */
	private List<String> heard(String what, String extra)
	{
		List<String> values = new ArrayList<>();
		for (Intent intent : heard)
		{
			if (intent.getAction().endsWith("." + what))
				values.add(intent.getStringExtra(EXTRA + extra));
		}
		return values;
	}

	/**
	 * An explicit intent to AudioCacheService with the track URL as FROM_URI. Tests add further
	 * extras to it.
	 */
	private Intent command(String action, String key)
	{
		return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", key);
	}

	/**
	 * When this returns, the download worker and every follow-up intent and broadcast have run.
	 */
	private void download(String key)
	{
		host.deliver(command("DOWNLOAD", key));
		host.settle();
	}

	@Test
	public void downloadsATrackIntoTheCacheAndPlaysItWhenAsked() throws Exception
	{
		String key = base + "/track.mp3";
		final List<String> autoplayed = new ArrayList<>();
		host.app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				autoplayed.add(intent.getAction());
			}
		}, new IntentFilter("test.AUTOPLAY"), Context.RECEIVER_NOT_EXPORTED);
		// A broadcast only this test receives, so the service firing AUTOPLAY_INTENT shows up as
		// "test.AUTOPLAY" in autoplayed.
		PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 1,
				new Intent("test.AUTOPLAY").setPackage(host.app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);

		host.deliver(command("DOWNLOAD", key).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// Checked before settling: the service runs in the foreground while the download is
		// pending.
		assertNotNull(shadowOf(cache).getLastForegroundNotification());
		host.settle();

		// distinct() because a status may be broadcast more than once. First appearances must come
		// in the order QUEUED, DOWNLOADING, DOWNLOADED.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"),
				heard("STATUS_CHANGE", "STATUS").stream().distinct().toList());
		String path = cache.getPath(key);
		assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
		assertEquals(List.of(key), heard("DOWNLOADED", "FROM_URI"));
		assertEquals(List.of(path), heard("DOWNLOADED", "TO_PATH"));
		assertEquals(List.of("test.AUTOPLAY"), autoplayed);
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertTrue(cache.isDownloaded(key));

		// A second DOWNLOAD of a cached key answers ALREADY_IN_CACHE, leaves the item READY and
		// leaves no foreground running.
		download(key);
		assertEquals(List.of(key), heard("ALREADY_IN_CACHE", "FROM_URI"));
		assertEquals(CacheItem.CacheState.READY, cache.getItem(key).state);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aCancelledDownloadEndsCancelled() throws Exception
	{
		String key = base + "/slow.mp3";
		host.deliver(command("DOWNLOAD", key));
		// Takes the started intent that begins the transfer and posts it without waiting for its
		// worker, which would block on the slow server until released.
		Intent fetch = shadowOf(host.app).getNextStartedService();
		host.post(fetch);
		assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
		// Polls up to 100 times, 50 ms apart (about 5 s), settling each time so whatever the
		// worker posted to the main looper runs.
		for (int i = 0; i < 100 && cache.getItem(key).state != CacheItem.CacheState.DOWNLOADING; i++)
		{
			Thread.sleep(50);
			host.settle();
		}
		assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(key).state);

		// Cancels while the server is still blocked, then releases it so the transfer can end.
		// finishWork waits for the FileDownloader worker to go idle.
		cache.cancelDownload(key);
		host.settle();
		slowRelease.countDown();
		host.finishWork(FileDownloader.class);
		host.settle();
		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(key).state);
		assertTrue(shadowOf(cache).isForegroundStopped());
		// A cancelled download leaves no file at its path.
		assertFalse(new File(cache.getPath(key)).exists());
	}

	@Test
	public void aMissingFileOrAWebPageEndsInError()
	{
		for (String key : List.of(base + "/missing.mp3", base + "/page.html"))
		{
			download(key);
			assertEquals(CacheItem.CacheState.ERROR, cache.getItem(key).state);
			assertFalse(cache.isDownloaded(key));
		}
		assertEquals(List.of(base + "/missing.mp3", base + "/page.html"), heard("ERROR", "FILE"));
		// The first error, for the missing file, must carry the status code in its message.
		assertTrue(heard("ERROR", "ERROR_MESSAGE").get(0).contains("404"));
	}

	@Test
	public void deleteRemovesTheDownloadedFile()
	{
		String key = base + "/track.mp3";
		download(key);
		String path = cache.getPath(key);
		host.deliver(command("DELETE", key));
		host.settle();
		assertFalse(new File(path).exists());
		assertEquals(List.of(key), heard("DELETED", "FROM_URI"));
		// Deleting keeps the item in the map as READY, with isDownloaded false.
		assertEquals(CacheItem.CacheState.READY, cache.getItem(key).state);
		assertFalse(cache.isDownloaded(key));
	}

	@Test
	public void theMapIsSavedLoadedAndMerged() throws Exception
	{
		String key = base + "/track.mp3";
		String early = "http://elsewhere/early.mp3";
		String late = "http://elsewhere/late.mp3";
		// Set before switchTo. Finding it in the reloaded map shows that switching to a.dat keeps
		// existing entries.
		cache.setStatus(early, CacheItem.CacheState.QUEUED);
		cache.switchTo("a.dat");
		host.settle();
		download(key);
		Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
		// Delivering SAVE_CACHE starts the saver as a separate service. Its intent is left queued
		// so the test can step it.
		host.deliver(save);
		// A change made after the saver wrote, before its result arrives, is left to the next save.
		host.app.deleteFile("a.dat");
		host.post(shadowOf(host.app).getNextStartedService());
		// Waits up to about 2 s (100 × 20 ms) for the saver's worker to write the file.
		for (int i = 0; i < 100 && !host.app.getFileStreamPath("a.dat").exists(); i++)
			Thread.sleep(20);
		Thread.sleep(5);
		cache.setStatus(late, CacheItem.CacheState.QUEUED);
		// Lets the saver finish and its result reach the map, after the late change was made.
		host.finishWork(AudioCacheSaver.class);
		host.settle();
		assertTrue(heard("SAVED", "FILENAME").contains("a.dat"));
		// late changed after the first write, so this ONLY_IF_CHANGED save writes again. That is
		// why the reload below finds late QUEUED.
		host.deliver(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		host.settle();
		String path = cache.getPath(key);

		// A new process: the map comes back from its file only.
		host.close();
		// Drops the in-memory map stored under a.dat so the new host has to read it from disk.
		AudioCacheService.putCache("a.dat", null);
		host = new Host();
		cache = host.service(AudioCacheService.class);
		host.deliver(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "a.dat"));
		host.settle();
		assertTrue(cache.isDownloaded(key));
		assertEquals(path, cache.getPath(key));
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(early).state);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(late).state);

		// Written straight to b.dat without the service. mergeAndDelete adds its entries to the
		// loaded map and removes the file.
		AudioCacheMap other = new AudioCacheMap(null);
		other.setState("http://elsewhere/b.mp3", CacheItem.CacheState.QUEUED);
		AudioCacheSaver.write(host.app, "b.dat", other);
		cache.mergeAndDelete("b.dat");
		host.settle();
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://elsewhere/b.mp3").state);
		assertTrue(cache.isDownloaded(key));
		assertFalse(host.app.getFileStreamPath("b.dat").exists());
	}

	@Test
	public void loadingAMissingCacheFileIsAnError()
	{
		host.deliver(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "none.dat"));
		host.settle();
		// The error carries an empty FILE extra, and no LOADED broadcast follows.
		assertEquals(List.of(""), heard("ERROR", "FILE"));
		assertTrue(heard("LOADED", "FILENAME").isEmpty());
	}

	@Test
	public void fileNamesComeFromKeysAndMergingKeepsDownloads()
	{
		AudioCacheMap map = new AudioCacheMap(null);
		String name = map.createFileName("http://h/a/b c.mp3?x=1");
		// The name ends in the path's last segment with the space turned into an underscore and
		// the query dropped.
		assertTrue(name, name.endsWith("_b_c.mp3"));
		// The same last segment from another host must give a different name.
		assertFalse(name.equals(map.createFileName("http://other/b c.mp3")));

		// k1 is queued here but downloaded in other; k2 is downloaded here with its own file name
		// but errored in other; k3 exists only in other.
		map.setState("k1", CacheItem.CacheState.QUEUED);
		map.setState("k2", CacheItem.CacheState.DOWNLOADED);
		map.setDownloaded("k2", true);
		map.setFileName("k2", "mine.mp3");
		AudioCacheMap other = new AudioCacheMap(null);
		other.setDownloaded("k1", true);
		other.setFileName("k1", "theirs.mp3");
		other.setState("k2", CacheItem.CacheState.ERROR);
		other.setState("k3", CacheItem.CacheState.NONE);
		final List<String> changed = new ArrayList<>();
		// Records every key whose state the merge reports as changed.
		map.statusListener = (key, state) -> changed.add(key);
		map.merge(other);
		// The merge takes other's download of k1, keeps this map's downloaded k2 and its file name
		// over other's error, and adds k3. Only k1 and k3 are reported.
		assertTrue(map.isDownloaded("k1"));
		assertEquals("mine.mp3", map.getItem("k2").fileName);
		assertEquals(CacheItem.CacheState.DOWNLOADED, map.getState("k2"));
		assertTrue(map.contains("k3"));
		assertEquals(List.of("k1", "k3"), changed.stream().sorted().toList());
		// An absent key's path is the empty string, and a name never stored in the static cache
		// gives null.
		assertEquals("", map.getPath("absent"));
		assertNull(AudioCacheService.getCache("absent"));
	}
}
