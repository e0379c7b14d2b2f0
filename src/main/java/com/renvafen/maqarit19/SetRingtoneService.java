/*
 * onHandleIntent takes the AudioItem, its asset folder and a RingtoneManager type from the intent,
 * then opens the audio from the app's assets or its URL. On Android 10 and later it writes the
 * audio through a media-store insert; below that it writes a file and registers it afterwards. The
 * content URI that results becomes the default for the type. Any IOException or RuntimeException
 * turns the result into ERROR, and a broadcast goes out in every case.
 */
package com.renvafen.maqarit19;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio into the shared
 * folder for that kind of sound, registers the file with the media store and sets it as the
 * default, then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.renvafen.maqarit19.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	/**
	 * Copies until read returns -1; the caller opens and closes both streams.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[16384];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try
		{
			// Alarm and notification types get their own folders; any other value uses Ringtones.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// The URI's last path segment, e.g. a.mp3 from sounds/a.mp3, names the file and feeds
			// the type guess.
			String name = Uri.parse(item.uri).getLastPathSegment();
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri;
			// Assets sit under the playlist's folder, e.g. folder q and uri a.mp3 open q/a.mp3; an
			// empty folder means the assets root.
			String asset = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream())
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					// The media store makes the file in the shared folder and hands out a stream to it.
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
					uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
					if (uri == null)
						throw new IOException("The media store refused " + name);
					try (OutputStream out = getContentResolver().openOutputStream(uri))
					{
						copy(in, out);
					}
				}
				else
				{
					// Below Android 10 the file is written by path first and then registered, with
					// DATA holding its absolute path.
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					File file = new File(dir, name);
					try (OutputStream out = new FileOutputStream(file))
					{
						copy(in, out);
					}
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
					if (uri == null)
						throw new IOException("The media store refused " + file);
				}
			}
			// Writing the default needs the write-settings permission; without it a
			// SecurityException is caught below as a RuntimeException.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException | RuntimeException e)
		{
			// Only the log gets the cause; the broadcast carries no detail.
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
