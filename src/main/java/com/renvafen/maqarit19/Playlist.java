/*
 * Keeps a list of AudioItems, a current index into it and a permutation of its indexes used as the
 * play order while shuffle is on. advance and moveToPrevious walk whichever order applies and
 * follow the repeat mode. PlaylistBuilder gathers tracks from string arrays, possibly on one
 * thread while another cancels, and copies its fields into a new Playlist. PlaylistLoader saves a
 * playlist as one JSON object with a timestamp in a private app file. It rebuilds a Playlist from
 * what read last loaded, so read has to come first.
 */
package com.renvafen.maqarit19;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order and shuffle and repeat modes.
 * getItem and the indexes are in list order; shuffle only changes the order in which advance and
 * moveToPrevious visit the tracks.
 */
public class Playlist
{
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	public enum PlaylistTrigger { MANUAL }

	public String id;
	public String title;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	public String activityClassName;
	/** Assets of this playlist live in this folder of the app's assets; empty for the root. */
	public String audioFolder = "";
	public String creator;
	public String location;
	public String info;
	public String image;
	public String version;
	public String author;
	public String description;
	public String topic;

	/**
	 * The list passed in is kept, not copied; build hands in a fresh copy.
	 */
	private final List<AudioItem> items;
	/** List indexes in shuffled play order. */
	private final List<Integer> shuffledOrder = new ArrayList<>();
	/**
	 * -1 means no current track; setCurrentIndex stores either -1 or a valid index.
	 */
	private int currentIndex = -1;
	/** Whether shuffledOrder has been drawn; a SHUFFLE mode set from outside draws it on first use. */
	private boolean shuffled;

	Playlist(List<AudioItem> items)
	{
		this.items = items;
		for (int i = 0; i < items.size(); i++)
			shuffledOrder.add(i);
	}

	/** Whether the resource arrays hold tracks, so that the playlist manager has to expand them. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		// Only the files and types arrays are checked, and both need an entry.
		Resources res = context.getResources();
		return res.getStringArray(filesResId).length > 0 && res.getStringArray(typesResId).length > 0;
	}

	/** Playlists compare as objects, so a comparison needs nothing set up first. */
	public static void beginCompare()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// An out-of-range index, e.g. 5 in a three-track list, clears the current track to -1
		// instead of throwing.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		// The -1 test keeps index -1 from matching when no track is current.
		return index != -1 && index == currentIndex;
	}

	/** The key of a track in the download cache: its URI. */
	public String getCacheKey(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** The same playlist, by id, whatever its tracks. */
	public boolean isSamePlaylist(Playlist other)
	{
		// Two playlists with null ids never count as the same.
		return other != null && id != null && id.equals(other.id);
	}

	/** This very playlist object; a copy with the same id and tracks is another list. */
	public boolean isEqualTo(Object other)
	{
		return other == this;
	}

	public boolean hasSameTracks(Playlist other)
	{
		// Tracks must match position by position, so the same tracks in another order don't count.
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < size(); i++)
		{
			if (!AudioItem.sameTrack(getItem(i), other.getItem(i)))
				return false;
		}
		return true;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < size(); i++)
		{
			// The first matching track in list order wins.
			if (AudioItem.sameTrack(items.get(i), item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < size(); i++)
		{
			// A null uri argument finds nothing, and tracks without a uri are skipped.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/**
	 * Draws a new play order, which is followed while the shuffle mode is SHUFFLE. The current
	 * track comes first, so the others all follow it.
	 */
	public void shuffle()
	{
		// Marking the order as drawn stops playOrder from drawing it again on its own.
		shuffled = true;
		Collections.shuffle(shuffledOrder, new Random());
		// Integer.valueOf makes this remove by value, not by position. For example, a drawn [2, 0,
		// 1] with track 1 current becomes [1, 2, 0]; with no current track (-1) nothing moves.
		if (shuffledOrder.remove(Integer.valueOf(currentIndex)))
			shuffledOrder.add(0, currentIndex);
	}

	/** List indexes in the order tracks are played under the current shuffle mode. */
	private List<Integer> playOrder()
	{
		// The shuffled list itself is returned, while the sequential order 0..n-1 is built anew on
		// each call.
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			if (!shuffled)
				shuffle();
			return shuffledOrder;
		}
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++)
			order.add(i);
		return order;
	}

	/**
	 * Moves to the next track in play order. Past the last one it wraps round only when all
	 * tracks repeat; otherwise the current track stays and false is returned.
	 */
	public boolean advance(PlaylistTrigger trigger)
	{
		List<Integer> order = playOrder();
		if (order.isEmpty())
			return false;
		// This is -1 when no track is current, so position + 1 is 0 and play starts at the order's
		// first track. For example, with order [2, 0, 1], no current track gives 2. At 1, the
		// last, OFF and ONE_TRACK return false and ALL_TRACKS goes to 2.
		int position = order.indexOf(currentIndex);
		if (position + 1 < order.size())
			currentIndex = order.get(position + 1);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = order.get(0);
		else
			return false;
		return true;
	}

	/**
	 * Moves to the previous track in play order, wrapping round to the last one only when all
	 * tracks repeat.
	 */
	public boolean moveToPrevious()
	{
		List<Integer> order = playOrder();
		if (order.isEmpty())
			return false;
		// No current track gives the order's first. For example, sequential with three tracks and
		// track 0 current: OFF or ONE_TRACK returns false, and ALL_TRACKS goes to 2.
		int position = order.indexOf(currentIndex);
		if (position > 0)
			currentIndex = order.get(position - 1);
		else if (position == -1)
			currentIndex = order.get(0);
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = order.get(order.size() - 1);
		else
			return false;
		return true;
	}

	/**
	 * Builds a playlist from track arrays. Another thread may cancel it while it adds tracks.
	 */
	public static class PlaylistBuilder
	{
		public String name;
		public String title;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;
		public String creator;
		public String location;
		public String info;
		public String image;
		public String version;
		public String author;
		public String description;
		public String topic;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * These flags are volatile because another thread cancels the build or polls its state.
		 */
		private volatile boolean cancelled;
		private volatile boolean preparing = true;
		private volatile boolean building;

		public PlaylistBuilder(Context context)
		{
		}

		public PlaylistBuilder(String id, String title)
		{
			this.name = id;
			this.title = title;
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
				int typesResId)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
		}

		/** A missing title, description or type is left empty; an empty type counts as remote. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			preparing = false;
			building = true;
			// Cancelling stops before the next track and keeps those already added, and each call
			// appends. For example, three files and two titles give a third track with an empty
			// title.
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
						i < descriptions.length ? descriptions[i] : "",
						AudioItem.TrackType.fromName(i < types.length ? types[i] : "")));
			}
			return this;
		}

		public Playlist build()
		{
			// The builder's list is copied, so later additions don't reach a built playlist; a
			// cancelled builder still builds the tracks it has.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = name;
			playlist.title = title;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			playlist.creator = creator;
			playlist.location = location;
			playlist.info = info;
			playlist.image = image;
			playlist.version = version;
			playlist.author = author;
			playlist.description = description;
			playlist.topic = topic;
			preparing = false;
			building = false;
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPreparing()
		{
			return preparing;
		}

		public boolean isBuilding()
		{
			return building;
		}
	}

	/**
	 * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
	 */
	public static class PlaylistLoader
	{
		public enum CancelReason { CANCELLED }

		/** When the read playlist was saved, in ms since the epoch. */
		public long timestamp;
		/**
		 * Set from another thread to stop read between lines.
		 */
		public volatile CancelReason cancelReason;

		/**
		 * The playlist that write saves; read and createPlaylist don't use it.
		 */
		private final Playlist playlist;
		/**
		 * The object read last, kept for createPlaylist.
		 */
		private JSONObject json;
		private volatile boolean reading;
		private volatile boolean writing;
		private boolean failed;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isCancelled()
		{
			return cancelReason != null;
		}

		/** A file that is there but holds no playlist. */
		public boolean hasFailed()
		{
			return failed;
		}

		public boolean isReading()
		{
			return reading;
		}

		public boolean isWriting()
		{
			return writing;
		}

		/** Throws FileNotFoundException when no playlist was saved under the name. */
		public void read(Context context, String filename) throws IOException
		{
			reading = true;
			// A missing file throws FileNotFoundException before anything is read and leaves
			// failed false.
			try (FileInputStream in = context.openFileInput(filename);
				 BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
			{
				StringBuilder text = new StringBuilder();
				String line;
				// Line breaks are put back, and a cancel is seen between lines.
				while ((line = reader.readLine()) != null && !isCancelled())
					text.append(line).append('\n');
				// A cancelled read doesn't set json, so createPlaylist returns null unless an
				// earlier read set it.
				if (isCancelled())
					return;
				// Bad text, or a missing or non-numeric timestamp, throws JSONException and sets
				// failed. When only the timestamp is bad, json is already set and createPlaylist
				// still builds from it.
				json = new JSONObject(text.toString());
				timestamp = json.getLong("timestamp");
			}
			catch (JSONException e)
			{
				failed = true;
			}
			finally
			{
				reading = false;
			}
		}

		public void write(Context context, String filename) throws IOException
		{
			writing = true;
			try
			{
				JSONObject out = new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				// org.json's put drops a key whose value is null, so null fields are absent from
				// the file and read back as null through optString's null default.
				out.put("id", playlist.id);
				out.put("title", playlist.title);
				out.put("source", playlist.source.name());
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("activityClassName", playlist.activityClassName);
				out.put("audioFolder", playlist.audioFolder);
				// A nested class may read the private index; it is stored as is, and
				// setCurrentIndex checks it on reading.
				out.put("currentIndex", playlist.currentIndex);
				out.put("creator", playlist.creator);
				out.put("location", playlist.location);
				out.put("info", playlist.info);
				out.put("image", playlist.image);
				out.put("version", playlist.version);
				out.put("author", playlist.author);
				out.put("description", playlist.description);
				out.put("topic", playlist.topic);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					track.put("uri", item.uri);
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("type", item.trackType.name());
					track.put("album", item.album);
					track.put("artist", item.artist);
					track.put("year", item.year);
					tracks.put(track);
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces any earlier file of that name.
				try (FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE))
				{
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			catch (JSONException e)
			{
				// Wrapped so that callers handle IOException only.
				throw new IOException(e);
			}
			finally
			{
				writing = false;
			}
		}

		/** The playlist last read, or null when none was read. */
		public Playlist createPlaylist(Context context)
		{
			if (json == null)
				return null;
			// No tracks array gives a playlist with no tracks.
			JSONArray tracks = json.optJSONArray("tracks");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; tracks != null && i < tracks.length(); i++)
			{
				JSONObject track = tracks.optJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
						track.optString("description"), AudioItem.TrackType.valueOf(track.optString("type")));
				item.album = track.optString("album", null);
				item.artist = track.optString("artist", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist result = new Playlist(items);
			result.id = json.optString("id", null);
			result.title = json.optString("title", null);
			// Absent modes fall back to the same defaults a new Playlist has.
			result.source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
			result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
			result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
			result.activityClassName = json.optString("activityClassName", null);
			result.audioFolder = json.optString("audioFolder", "");
			// A saved index past the track count, e.g. 7 with three tracks, becomes -1.
			result.setCurrentIndex(json.optInt("currentIndex", -1));
			result.creator = json.optString("creator", null);
			result.location = json.optString("location", null);
			result.info = json.optString("info", null);
			result.image = json.optString("image", null);
			result.version = json.optString("version", null);
			result.author = json.optString("author", null);
			result.description = json.optString("description", null);
			result.topic = json.optString("topic", null);
			return result;
		}
	}
}
