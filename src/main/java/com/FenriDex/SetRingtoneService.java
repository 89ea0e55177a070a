package com.FenriDex;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
 * (an asset in the playlist's folder, or the file at its url) is entered in the media store in the
 * public folder for that kind of sound and made the default through RingtoneManager. The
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

			RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type));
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
	 * Enters the item in the media store as a sound of the given type, in the public folder for
	 * that type, and copies its file there: an asset's name is taken within the folder, if one is
	 * given. Before Android 10 the file is written to that folder directly.
	 */
	private Uri addToMediaStore(AudioItem item, String folder, int type) throws IOException
	{
		String name = Uri.parse(item.uri).getLastPathSegment();

		if (name == null || name.length() == 0)
		{
			name = String.valueOf(item.title);
		}

		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));

		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		File file = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundsDirectory(type));
		}
		else
		{
			final File dir = Environment.getExternalStoragePublicDirectory(getSoundsDirectory(type));

			if (!dir.isDirectory() && !dir.mkdirs())
			{
				throw new IOException("Cannot make " + dir);
			}

			file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		}

		final String assetName = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;

		// The file is opened first, so an item that cannot be had leaves no entry behind.
		try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.uri).openStream())
		{
			final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

			if (uri == null)
			{
				throw new IOException("The media store did not take " + name);
			}

			try (OutputStream out = file != null ? new FileOutputStream(file) : getContentResolver().openOutputStream(uri))
			{
				final byte[] buffer = new byte[8192];
				int count;

				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
				}
			}

			return uri;
		}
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
