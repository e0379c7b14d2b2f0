/*
 * Reuses LoadTask's AsyncTask thread but not its track listener, which it sets to null.
 * doInBackground fetches and parses the status page, reports failures through onError, then hands
 * metadata to its own Listener from the worker thread. onPostExecute does nothing.
 */
package com.renvafen.maqarit19;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Fetches a live stream's status from its server's status page, the stream's base URL + /7.html.
 * The listener hears off the main thread.
 */
class StreamInfoTask extends LoadTask<String>
{
	interface Listener
	{
		void onMetadataAvailable(StreamMetadata metadata);

		/** The status could not be fetched: -1 for a bad URL, -3 when the server can't be reached, else the HTTP code. */
		default void onError(String url, int responseCode)
		{
		}
	}

	private final Listener listener;

	StreamInfoTask(Listener listener)
	{
		super(null);
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls)
	{
		String url = urls[0];
		StreamMetadata metadata = StreamMetadata.empty();
		try
		{
			URL stream = new URL(url);
			// A path beginning with / replaces the stream URL's path, so a stream at /live on port
			// 8000 is asked at /7.html on port 8000.
			HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
			// Status pages answer browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Connect and read each give up after 10 s, ending in -3 rather than hanging.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK)
			{
				try (InputStream in = connection.getInputStream())
				{
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) > 0 && !isCancelled())
						body.write(buffer, 0, n);
					metadata = StreamMetadata.parse(body.toString("UTF-8"));
				}
			}
			else
				listener.onError(url, code);
			connection.disconnect();
		}
		catch (MalformedURLException | IllegalArgumentException e)
		{
			listener.onError(url, -1);
		}
		catch (IOException e)
		{
			listener.onError(url, -3);
		}
		// Sent after an error too, with empty metadata, unless the task was cancelled.
		if (!isCancelled())
			listener.onMetadataAvailable(metadata);
		return null;
	}

	/**
	 * Replaces LoadTask's version, which would call its null listener.
	 */
	@Override
	protected void onPostExecute(String[] tags)
	{
	}
}
