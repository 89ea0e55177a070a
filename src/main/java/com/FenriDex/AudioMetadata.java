package com.FenriDex;

import android.media.MediaMetadataRetriever;

/**
 * A file's tags; null where the file has none.
 */
public class AudioMetadata
{
	public final String title;
	public final String artist;
	public final String album;
	public final String year;

	// Reads the tags of the retriever's data source.
	public AudioMetadata(MediaMetadataRetriever retriever)
	{
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}
