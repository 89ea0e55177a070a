package com.FenriDex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's state from its server's Shoutcast status page, "7.html" beside the stream
 * (the server root's for a Shoutcast stream URL), whose body is one line:
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class LiveStreamInfoTask extends TrackInfoTask<String, StreamMetadata>
{
	public interface LiveStreamInfoTaskCallback
	{
		// The page was a status line.
		void onInfoSuccess(String url, StreamMetadata metadata);

		// Called last for every lookup that ends: the metadata (null if none), and the page when
		// the server answered with something that is not a status line (else null).
		void onInfoComplete(String url, StreamMetadata metadata, String html);

		// No status line: the server did not answer, or the page is not one.
		void onInfoError(String url);
	}

	private static final Pattern STATUS_LINE = Pattern.compile(
			"<body>\\s*(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*?)\\s*</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final int TIMEOUT_MILLIS = 15000;

	private final LiveStreamInfoTaskCallback callback;

	private String html;

	public LiveStreamInfoTask(LiveStreamInfoTaskCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls)
	{
		url = urls[0];

		try
		{
			final HttpURLConnection connection = (HttpURLConnection)new URL(new URL(url), "7.html").openConnection();

			try
			{
				// A Shoutcast server sends the status page, not the stream, to a browser.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				connection.setConnectTimeout(TIMEOUT_MILLIS);
				connection.setReadTimeout(TIMEOUT_MILLIS);
				final InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
				final String page = in != null ? read(in) : "";
				final Matcher m = STATUS_LINE.matcher(page);

				if (!m.find())
				{
					html = page;
					return null;
				}

				return new StreamMetadata(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)), Integer.parseInt(m.group(5)),
						Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(6)), m.group(7));
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata)
	{
		if (metadata != null)
		{
			callback.onInfoSuccess(url, metadata);
		}
		else
		{
			callback.onInfoError(url);
		}

		callback.onInfoComplete(url, metadata, html);
	}

	private static String read(InputStream in) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int n;

		try
		{
			while ((n = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			in.close();
		}

		return out.toString("UTF-8");
	}
}
