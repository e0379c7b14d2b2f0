/*
 * Runs HTTP downloads one at a time on the IntentService worker and reports their course as local
 * broadcasts. onStartCommand runs first, on the main thread: it puts a CANCEL's URI in the shared
 * cancelled set without queueing it, and clears that mark when a new download of the URI is
 * queued. onHandleIntent checks the set before connecting and after each buffer read. It writes
 * into a .part file beside the target and renames it into place only once the whole body has
 * arrived. report builds every broadcast, and error and send wrap it.
 */
package com.renvafen.maqarit19;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS (bytes so far and in all), DOWNLOADED, CANCELLED or ERROR (with a message). Every report
 * echoes FROM_URI and AUDIO_CACHE_FILENAME. A CANCEL for a URI stops its download, running or
 * queued.
 */
public class FileDownloader extends IntentService
{
	private static final String PREFIX = "com.renvafen.maqarit19.";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

	/** URIs a CANCEL has come for; a new download of one clears it. */
	private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A CANCEL is acted on here, since the worker is busy with the download it stops.
		if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction()))
		{
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
			return START_NOT_STICKY;
		}
		// Clearing the mark before queueing means a CANCEL sent earlier can't stop this request,
		// while one sent while it waits or runs still does.
		if (intent != null)
			cancelled.remove(intent.getStringExtra(EXTRA + "FROM_URI"));
		return super.onStartCommand(intent, flags, startId);
	}

	private Intent report(Intent request, String what, boolean withPath)
	{
		Intent intent = new Intent(BROADCAST + what);
		// Receivers' intent filters must list CATEGORY_DEFAULT to match these broadcasts.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
		intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
		if (withPath)
			intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
		return intent;
	}

	private void send(Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void error(Intent request, String message)
	{
		send(report(request, "ERROR", false).putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		// remove both tests and consumes the mark, so one CANCEL stops at most one download.
		if (cancelled.remove(uri))
		{
			send(report(request, "CANCELLED", false));
			return;
		}
		// The body goes to the target path plus .part, e.g. a.mp3.part, so a failed or cancelled
		// download leaves no partial file under the target name.
		File part = new File(target.getPath() + ".part");
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK)
			{
				error(request, "HTTP " + code + " " + uri);
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lower-cased and without parameters: Audio/MPEG;
			// charset=x is checked as audio/mpeg, so list entries must be lower case.
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
			{
				error(request, "Unacceptable type " + type + " " + uri);
				return;
			}
			send(report(request, "DOWNLOADING", true));
			// This is -1 when the server sends no length, and PROGRESS then carries that -1 as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0;
			try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) > 0)
				{
					// Checked before each write, so a cancel takes effect within one 16 KiB
					// buffer.
					if (cancelled.remove(uri))
					{
						out.close();
						part.delete();
						send(report(request, "CANCELLED", false));
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// One PROGRESS goes out per read: a 1 MiB body read in full buffers sends 64
					// of them.
					send(report(request, "PROGRESS", true).putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			// A failed rename becomes an IOException, so the catch below deletes the part file and
			// reports ERROR.
			if (!part.renameTo(target))
				throw new IOException("Unable to write " + target);
			send(report(request, "DOWNLOADED", true)
					.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
					.putExtra(EXTRA + "AUTOPLAY_INTENT", (android.os.Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
		}
		catch (IOException e)
		{
			part.delete();
			error(request, e.getMessage());
		}
	}
}
