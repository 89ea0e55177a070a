package com.FenriDex;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets an audio item as the ringtone, the notification sound or the alarm sound. The item's file
 * (an asset in the playlist's folder, or the file at its url) is copied into the public folder for
 * that kind of sound, entered in the media store and made the default through RingtoneManager. The
 * outcome is broadcast locally as RINGTONE_SET or ERROR, carrying the item and the type.
 */
public class SetRingtoneService extends IntentService
{
	private static final String TAG = "SetRingtoneService";

	public static final String EXTRA_AUDIO_ITEM = "com.FenriDex.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "com.FenriDex.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "com.FenriDex.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "com.FenriDex.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "com.FenriDex.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		final Intent result = new Intent(BROADCAST_ERROR);
		result.putExtra(EXTRA_AUDIO_ITEM, item);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);

		try
		{
			if (item == null || item.uri == null || item.uri.length() == 0)
			{
				throw new IOException("No audio item to set");
			}

			final File file = copyToSoundsFolder(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item.title, type));
			result.setAction(BROADCAST_RINGTONE_SET);
		}
		catch (IOException | RuntimeException e)
		{
			// A SecurityException comes when the app may not write system settings.
			Log.w(TAG, "Could not set the sound", e);
		}

		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * An asset's name is taken within the folder, if one is given.
	 */
	private File copyToSoundsFolder(AudioItem item, String folder, int type) throws IOException
	{
		final File dir = Environment.getExternalStoragePublicDirectory(getSoundsDirectory(type));

		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Cannot make " + dir);
		}

		String name = Uri.parse(item.uri).getLastPathSegment();

		if (name == null || name.length() == 0)
		{
			name = String.valueOf(item.title);
		}

		final File file = new File(dir, name);
		final String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;

		try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.uri).openStream();
				OutputStream out = new FileOutputStream(file))
		{
			final byte[] buffer = new byte[8192];
			int count;

			while ((count = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, count);
			}
		}

		return file;
	}

	/**
	 * An earlier entry for the same file is replaced.
	 */
	private Uri addToMediaStore(File file, String title, int type) throws IOException
	{
		final String path = file.getAbsolutePath();
		final Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
		final Uri uri = getContentResolver().insert(contentUri, values);

		if (uri == null)
		{
			throw new IOException("The media store did not take " + path);
		}

		return uri;
	}

	private static String getSoundsDirectory(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}
}
