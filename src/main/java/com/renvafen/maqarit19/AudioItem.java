/*
 * Holds a track's URI, texts and kind, and passes them between components as a Parcelable. The
 * kind decides where the track plays from and whether it can be downloaded. isSameAs and sameTrack
 * compare tracks by URI and kind only.
 */
package com.renvafen.maqarit19;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	public enum TrackType
	{
		ASSET, REMOTE, LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/** "asset", "stream" (or "live") and "remote"; a name it doesn't know counts as remote. */
		static TrackType fromName(String name)
		{
			// equalsIgnoreCase is false for null, so a null name falls through to REMOTE.
			if ("asset".equalsIgnoreCase(name))
				return ASSET;
			if ("stream".equalsIgnoreCase(name) || "live".equalsIgnoreCase(name))
				return LIVE_STREAM;
			return REMOTE;
		}
	}

	/**
	 * One shared instance with public fields, so a change to it shows for every caller of empty().
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public String uri;
	public TrackType trackType;

	public AudioItem(String uri, String title, String description, TrackType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean isAsset()
	{
		return trackType == TrackType.ASSET;
	}

	/** Tracks that are not in the app: remote files and live streams. */
	public boolean isRemote()
	{
		return trackType != TrackType.ASSET;
	}

	/** Only a remote file can be downloaded into the cache. */
	public boolean isDownloadable()
	{
		return trackType == TrackType.REMOTE;
	}

	/** The same track: same URI and kind. */
	public boolean isSameAs(AudioItem other)
	{
		// A null URI never matches, not even on the same object, and sameTrack's identity check
		// covers that case. An asset and a remote track with one URI still differ.
		return other != null && trackType == other.trackType && uri != null && uri.equals(other.uri);
	}

	public static boolean sameTrack(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same track; a single null never matches.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The field order here must match createFromParcel exactly; the kind travels as its enum
		// name.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
