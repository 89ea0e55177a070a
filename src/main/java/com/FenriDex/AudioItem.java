package com.FenriDex;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One entry of a playlist: an audio file (a web url, or a file name in the playlist's assets
 * folder) or a live stream. Parcelable, so the screens can put it in bundles and intents. The
 * artist, album and year are filled in from the track's tags when they are known.
 */
public class AudioItem implements Parcelable
{
	/** The entry types that the stations' track_types arrays name. */
	public enum TrackType
	{
		AUDIO_FILE,
		LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	public final String uri;
	public final String title;
	public final String description;
	public final TrackType trackType;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, TrackType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** An item that is the same as no entry of any playlist. */
	public static AudioItem empty()
	{
		return new AudioItem("", "", "", TrackType.AUDIO_FILE);
	}

	public boolean isWebUrl()
	{
		return uri.startsWith("http://") || uri.startsWith("https://");
	}

	/** A file name with no scheme names a file in the playlist's assets folder. */
	public boolean isAsset()
	{
		return !uri.contains("://");
	}

	/** Only what is fetched from the web can be downloaded into the cache. */
	public boolean isCacheable()
	{
		return isWebUrl();
	}

	public boolean sameAs(AudioItem other)
	{
		return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.sameAs(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
												 TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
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
