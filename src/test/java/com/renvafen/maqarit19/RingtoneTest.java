/*
 * Sets tracks of both audio screens as ringtone, notification or alarm sound through the
 * long-press menu, and checks the media store, the defaults and the toasts under Robolectric.
 * setUp starts from full access: storage mounted, the write-settings app op allowed and the
 * storage permission granted. Individual tests remove one of these to reach the request dialogs.
 * The bytes of each new media-store entry land in a registered stream, and defaultSound follows a
 * default URI back to its insert and its bytes. choose, press and grant act as the user and then
 * settle, so the screen's handling has run before the checks.
 */
package com.renvafen.maqarit19;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the track menu, and sharing it. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
	private Host host;
	/**
	 * Index i holds the bytes written to media entry id i; ids 0 to 7 are registered, so at most
	 * seven numbered entries, 1 to 7, can be captured.
	 */
	private final List<ByteArrayOutputStream> files = new java.util.ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		allowWriteSettings(true);
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The media store's files: what the app writes to each new entry.
		for (int id = 0; id < 8; id++)
		{
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			files.add(file);
			shadowOf(host.app.getContentResolver()).registerOutputStream(
					ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id), file);
		}
	}

	@After
	public void tearDown()
	{
		host.close();
	}

	private void allowWriteSettings(boolean allowed)
	{
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the op for this process's uid and package; MODE_ERRORED is what makes the screen
		// ask for write-settings access.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private Activity open(Class<? extends Activity> type)
	{
		return host.start(type, new Intent(host.app, type)).get();
	}

	/** Long-presses a row and picks the item with the given text from its menu. */
	private void choose(Activity screen, int row, int itemText)
	{
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.getChildAt(row).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String wanted = screen.getString(itemText);
		for (int i = 0; i < items.getAdapter().getCount(); i++)
		{
			if (wanted.equals(items.getAdapter().getItem(i).toString()))
			{
				shadowOf(items).performItemClick(i);
				host.settle();
				return;
			}
		}
		// A missing item fails the test rather than clicking nothing.
		throw new AssertionError(wanted + " is not in the menu");
	}

	private byte[] asset(String name) throws Exception
	{
		try (InputStream in = host.app.getAssets().open(name))
		{
			return in.readAllBytes();
		}
	}

	/** The bytes of the media-store entry that is the default sound of the type, checked to be in its folder. */
	private byte[] defaultSound(int type, String folder)
	{
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
		assertNotNull(uri);
		// The default URI ends in the entry id; the first insert gets id 1, so its values are
		// insert statement 0 and its bytes are files[1].
		int id = Integer.parseInt(uri.getLastPathSegment());
		// Entries are numbered from 1 in the order they were made.
		ContentValues entry = shadowOf(host.app.getContentResolver()).getInsertStatements().get(id - 1).getContentValues();
		// RELATIVE_PATH must be the type's folder with a trailing slash.
		assertEquals(folder + "/", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		return files.get(id).toByteArray();
	}

	@Test
	public void aTrackBecomesEachKindOfSound() throws Exception
	{
		Activity screen = open(Audio535554.class);
		// Rows 0, 1 and 2 become the three kinds, so each default must hold the matching asset's
		// bytes unchanged.
		choose(screen, 0, R.string.audio_context_menu_ringtone);
		choose(screen, 1, R.string.audio_context_menu_notification_sound);
		choose(screen, 2, R.string.audio_context_menu_alarm_sound);
		assertArrayEquals(asset("recitation_1.wav"), defaultSound(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES));
		assertArrayEquals(asset("recitation_2.wav"), defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));
		assertArrayEquals(asset("recitation_3.wav"), defaultSound(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS));

		Activity other = open(Audio535555.class);
		// A choice on the second screen replaces the notification default.
		choose(other, 1, R.string.audio_context_menu_notification_sound);
		assertArrayEquals(asset("lesson_2.wav"), defaultSound(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));
	}

	private static AlertDialog confirm(Activity screen, int message)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(message), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	private void press(AlertDialog dialog, int button)
	{
		dialog.getButton(button).performClick();
		host.settle();
	}

	@Test
	public void withoutWriteSettingsAccessTheUserIsAskedFirst()
	{
		allowWriteSettings(false);
		Activity screen = open(Audio535555.class);
		choose(screen, 0, R.string.audio_context_menu_alarm_sound);
		// Declining the explanation starts no settings screen, and the same choice asks again the
		// next time.
		press(confirm(screen, R.string.write_settings_permission_request), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(screen).getNextStartedActivityForResult());

		choose(screen, 0, R.string.audio_context_menu_alarm_sound);
		press(confirm(screen, R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
		// Accepting opens MANAGE_WRITE_SETTINGS for this package; no alarm is set until the result
		// arrives.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.renvafen.maqarit19", settings.getDataString());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		// Access is allowed before the result is delivered, as it would be after the user turns it
		// on in settings.
		allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	/** Grants the storage permission the screen asked for, as the user would. */
	private void grant(Activity screen)
	{
		// Answers with the screen's own last request code so onRequestPermissionsResult matches
		// its request, and grants in the shadow first so any recheck sees the grant too.
		int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		host.settle();
	}

	@Test
	public void withoutStorageAccessThePermissionIsRequested()
	{
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity screen = open(Audio535554.class);
		// Without a rationale the permission is requested at once, and the sound is set only after
		// the grant.
		choose(screen, 1, R.string.audio_context_menu_notification_sound);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
		grant(screen);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With a rationale to show, an explanation dialog comes first; accepting it leads to the
		// request, and still no sound is set until the grant.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		Activity other = open(Audio535555.class);
		choose(other, 0, R.string.audio_context_menu_alarm_sound);
		press(confirm(other, R.string.file_save_permission_request), DialogInterface.BUTTON_POSITIVE);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		grant(other);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
	}

	/** Saves a playlist for Audio535554 with a remote track and a live stream, as its manager would read it. */
	private void saveStreams() throws Exception
	{
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio535554/playlist_976426_367906_535554", null);
		// Track 0 is remote, with album, artist and year for the share text; track 1 is a live
		// stream. The playlist title is null.
		Playlist playlist = builder.addTracks(new String[]{"http://127.0.0.1:9/song.mp3", "http://127.0.0.1:9/live"},
				new String[]{"Song", "Radio"}, new String[]{"A song", "A station"}, new String[]{"remote", "stream"}).build();
		playlist.getItem(0).album = "LP";
		playlist.getItem(0).artist = "Ann";
		playlist.getItem(0).year = "1999";
		new Playlist.PlaylistLoader(playlist).write(host.app, "Audio535554_playlist.json");
	}

	@Test
	public void streamsMissingStorageAndPhonelessRingtonesAreRefused() throws Exception
	{
		saveStreams();
		Activity screen = open(Audio535554.class);
		choose(screen, 1, R.string.audio_context_menu_alarm_sound);
		// The live stream at row 1 is refused with a toast that names the sound kind.
		assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());

		// Without mounted storage the ringtone is refused; the state is restored afterwards so the
		// next case fails only on the phone type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		choose(screen, 0, R.string.audio_context_menu_ringtone);
		assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
				ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.getChildAt(0).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The phone type changes after the menu is shown and before its second item is clicked, so
		// only the click sees a device without a phone.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		shadowOf(items).performItemClick(1);
		host.settle();
		assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		// The refused choice starts no service and sets no ringtone.
		assertTrue(shadowOf(host.app).getNextStartedService() == null);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareDescribesTheTrack() throws Exception
	{
		Activity plain = open(Audio535555.class);
		choose(plain, 1, R.string.audio_context_menu_share);
		Intent share = shadowOf(plain).getNextStartedActivity();
		assertEquals("text/plain", share.getType());
		// A local track's text is "Listening to" plus its title; a remote one also gets album,
		// artist and year in brackets and its URL.
		assertEquals("Listening to Lesson 2", share.getStringExtra(Intent.EXTRA_TEXT));

		saveStreams();
		Activity remote = open(Audio535554.class);
		choose(remote, 0, R.string.audio_context_menu_share);
		assertEquals("Listening to Song (LP, Ann, 1999) http://127.0.0.1:9/song.mp3",
				shadowOf(remote).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
