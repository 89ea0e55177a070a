/*
 * Downloads one requested URI per intent into a file, with cancellations noted on arrival in a map
 * that the download loop reads. onStartCommand stores each CANCEL's timestamp by URI before the
 * intent is queued. onHandleIntent ignores CANCEL intents. For a download it checks isCancelled
 * before starting, before each read and after the copy. Bytes go from the HTTP stream into the
 * .part file, which is renamed to TO_PATH only after a copy that was not cancelled.
 */
package com.FenriDex;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH through a ".part" file and reports DOWNLOADING, PROGRESS (at most
 * four times a second), then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Without
 * OVERWRITE a file already at TO_PATH is kept and reported DOWNLOADED. A CANCEL stops the
 * downloads of its URI asked for before it (by TIMESTAMP), running or still queued.
 */
public class FileDownloader extends AudioCacheWorker
{
	public static final String ACTION_CANCEL = "com.FenriDex.FileDownloader.action.CANCEL";

	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Noted here, since onHandleIntent would see the cancel only after the download it stops.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra("com.FenriDex.extra.FROM_URI"))
		{
			// A CANCEL without TIMESTAMP uses the current time, so it stops every request stamped
			// up to now. A later CANCEL for the same URI replaces the earlier time.
			cancelTimes.put(intent.getStringExtra("com.FenriDex.extra.FROM_URI"),
					intent.getLongExtra("com.FenriDex.extra.TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request)
	{
		Long cancelTime = cancelTimes.get(request.getStringExtra("com.FenriDex.extra.FROM_URI"));

		// With a cancel recorded at 1000, a request stamped 900 is cancelled and one stamped 1200
		// proceeds. A request with no TIMESTAMP counts as 0, so any recorded cancel for its URI
		// stops it.
		return cancelled || cancelTime != null && cancelTime >= request.getLongExtra("com.FenriDex.extra.TIMESTAMP", 0);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			// Its time was already recorded in onStartCommand.
			return;
		}

		String uri = intent.getStringExtra("com.FenriDex.extra.FROM_URI");
		File file = new File(intent.getStringExtra("com.FenriDex.extra.TO_PATH"));
		File part = new File(file.getPath() + ".part");

		if (isCancelled(intent))
		{
			broadcast("CANCELLED", intent);
			return;
		}

		broadcast("DOWNLOADING", intent);

		// DOWNLOADING is still sent before a kept file is reported DOWNLOADED.
		if (!intent.getBooleanExtra("com.FenriDex.extra.OVERWRITE", false) && file.exists())
		{
			broadcast("DOWNLOADED", intent);
			return;
		}

		HttpURLConnection connection = null;

		try
		{
			connection = (HttpURLConnection)new URL(uri).openConnection();

			if (intent.hasExtra("com.FenriDex.extra.ACCEPT_HEADER"))
			{
				connection.setRequestProperty("Accept", intent.getStringExtra("com.FenriDex.extra.ACCEPT_HEADER"));
			}

			// Any non-2xx status goes to the catch, which deletes the .part file and sends ERROR.
			if (connection.getResponseCode() / 100 != 2)
			{
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}

			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra("com.FenriDex.extra.UNACCEPTABLE_MIME_TYPES");

			if (type != null && unacceptable != null)
			{
				for (String mimeType : unacceptable)
				{
					// This is a prefix match, so an entry "text/html" also rejects "text/html;
					// charset=UTF-8".
					if (type.startsWith(mimeType))
					{
						throw new IOException(getString(R.string.unacceptable_content_type, type));
					}
				}
			}

			// This is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
			long total = connection.getContentLength();
			long bytes = 0;
			// Starting at 0 makes the first chunk always report progress.
			long reported = 0;
			byte[] buffer = new byte[8192];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);

			try
			{
				for (int count; !isCancelled(intent) && (count = in.read(buffer)) >= 0; )
				{
					out.write(buffer, 0, count);
					bytes += count;

					if (System.currentTimeMillis() - reported >= 250)
					{
						reported = System.currentTimeMillis();
						broadcast("PROGRESS", new Intent(intent)
								.putExtra("com.FenriDex.extra.PROGRESS_BYTES", bytes)
								.putExtra("com.FenriDex.extra.TOTAL_BYTES", total));
					}
				}
			}
			finally
			{
				in.close();
				out.close();
			}

			// Checked again because the loop also ends when the copy is cancelled, not only at end
			// of stream.
			if (isCancelled(intent))
			{
				part.delete();
				broadcast("CANCELLED", intent);
			}
			else if (part.renameTo(file))
			{
				broadcast("DOWNLOADED", intent);
			}
			else
			{
				// A failed rename is reported as ERROR with the target path as its message.
				throw new IOException(file.getPath());
			}
		}
		catch (IOException e)
		{
			part.delete();
			broadcast("ERROR", new Intent(intent).putExtra("com.FenriDex.extra.ERROR_MESSAGE",
					getString(R.string.download_error, uri, e.getMessage())));
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
