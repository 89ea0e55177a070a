/*
 * STAND-IN: the stations' servers cannot be had here, so this small HTTP server (the JDK's
 * com.sun.net.httpserver) plays them on 127.0.0.1:PORT for the start command and the tests.
 * It is not the stations' real server software. What it answers is built from the request and
 * from its own state:
 *   /STATION/NAME.pls?entries=N  a PLS playlist of N streams of that station, titled "NAME 1".."NAME N"
 *   /STATION/NAME.m3u?entries=N  the same as an M3U playlist
 *   /STATION/NAME.mp3 (.ogg .wav .aac .m4a)?bytes=N  an audio file of N bytes (default 16384)
 *   /STATION/7.html              the Shoutcast status line of that station: current listeners (streams
 *                                open now), online, peak, max listeners, unique clients, bitrate, title
 *                                (the title of the station's last stream asked for)
 *   /STATION/anything else       an endless live stream of that station, counted as a listener while open
 * Any request may carry status=CODE (answered with that code and no body) or pace=MS (a pause
 * between 4 KB chunks, so a transfer can be watched and cancelled). A station taken off the air
 * (setOffline) answers every request with 503.
 */
package com.FenriDex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class StubStationServer
{
	/** The one port that the stations' resource arrays name. */
	public static final int PORT = 8765;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT;

	private static final long MAX_STREAM_MILLIS = 60000L;

	private static StubStationServer running;

	private final HttpServer server;
	private final Map<String, Station> stations = new HashMap<String, Station>();
	private final int maxListeners;
	private final int bitrate;

	private static class Station
	{
		int listeners;
		int peak;
		final Set<String> clients = new HashSet<String>();
		String title = "";
		boolean statusPage = true;
		boolean offline;
	}

	private StubStationServer(int maxListeners, int bitrate) throws IOException
	{
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			final Thread thread = new Thread(runnable, "StubStationServer");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server once (max 500 listeners, 128 kbit/s); later calls return the running one. */
	public static synchronized StubStationServer start() throws IOException
	{
		// Another test run on this machine may hold the port for a while: wait for it.
		for (int tries = 0; running == null; tries++)
		{
			try
			{
				running = new StubStationServer(500, 128);
			}
			catch (java.net.BindException e)
			{
				if (tries == 600) throw e;
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException interrupted)
				{
					throw e;
				}
			}
		}
		return running;
	}

	/** Turns a station's status page into a plain HTML page (false) or back into the status line. */
	public synchronized void setStatusPage(String station, boolean statusLine)
	{
		station(station).statusPage = statusLine;
	}

	/** Takes a station off the air (every request for it answered 503) or puts it back. */
	public synchronized void setOffline(String station, boolean offline)
	{
		station(station).offline = offline;
	}

	private synchronized Station station(String name)
	{
		Station station = stations.get(name);
		if (station == null)
		{
			station = new Station();
			stations.put(name, station);
		}
		return station;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			final String path = exchange.getRequestURI().getPath();
			final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			final long pace = Long.parseLong(value(query, "pace", "0"));
			final int slash = path.indexOf('/', 1);
			final String stationName = slash > 0 ? path.substring(1, slash) : "";
			final String file = path.substring(path.lastIndexOf('/') + 1);
			final int dot = file.lastIndexOf('.');
			final String name = dot > 0 ? file.substring(0, dot) : file;
			final String extension = dot > 0 ? file.substring(dot + 1).toLowerCase() : "";

			if (query.containsKey("status") || station(stationName).offline)
			{
				exchange.sendResponseHeaders(query.containsKey("status") ? Integer.parseInt(query.get("status")) : 503, -1);
			}
			else if (extension.equals("pls") || extension.equals("m3u"))
			{
				final int entries = Integer.parseInt(value(query, "entries", "1"));
				final StringBuilder text = new StringBuilder(extension.equals("pls") ? "[playlist]\n" : "#EXTM3U\n");
				for (int i = 1; i <= entries; i++)
				{
					final String url = BASE_URL + "/" + stationName + "/" + name + "_stream" + i;
					if (extension.equals("pls"))
					{
						text.append("File").append(i).append('=').append(url).append('\n')
							.append("Title").append(i).append('=').append(name).append(' ').append(i).append('\n')
							.append("Length").append(i).append("=-1\n");
					}
					else
					{
						text.append("#EXTINF:-1,").append(name).append(' ').append(i).append('\n').append(url).append('\n');
					}
				}
				if (extension.equals("pls"))
				{
					text.append("NumberOfEntries=").append(entries).append("\nVersion=2\n");
				}
				send(exchange, extension.equals("pls") ? "audio/x-scpls" : "audio/x-mpegurl", text.toString());
			}
			else if (file.equals("7.html"))
			{
				final Station station = station(stationName);
				final String body;
				synchronized (this)
				{
					body = station.statusPage
						? "<html><body>" + station.listeners + ",1," + station.peak + "," + maxListeners + ","
							+ station.clients.size() + "," + bitrate + "," + station.title + "</body></html>"
						: "<html><head><title>" + stationName + "</title></head><body><h1>" + stationName
							+ "</h1><p>No status here.</p></body></html>";
				}
				send(exchange, "text/html", body);
			}
			else if (!extension.isEmpty())
			{
				final int size = Integer.parseInt(value(query, "bytes", "16384"));
				exchange.getResponseHeaders().set("Content-Type", "audio/" + extension);
				exchange.sendResponseHeaders(200, size);
				writeAudio(exchange.getResponseBody(), size, pace);
			}
			else
			{
				stream(exchange, station(stationName), name, pace);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// The client went away or asked for something malformed; the exchange is closed below.
		}
		finally
		{
			exchange.close();
		}
	}

	private void stream(HttpExchange exchange, Station station, String name, long pace) throws IOException
	{
		synchronized (this)
		{
			station.listeners++;
			station.peak = Math.max(station.peak, station.listeners);
			station.clients.add(exchange.getRemoteAddress().getAddress().getHostAddress() + " "
								+ exchange.getRequestHeaders().getFirst("User-Agent"));
			station.title = name.replace('_', ' ');
		}
		try
		{
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
			exchange.sendResponseHeaders(200, 0);
			final long end = System.currentTimeMillis() + MAX_STREAM_MILLIS;
			while (System.currentTimeMillis() < end)
			{
				writeAudio(exchange.getResponseBody(), 4096, Math.max(pace, 50));
			}
		}
		finally
		{
			synchronized (this)
			{
				station.listeners--;
			}
		}
	}

	/** Writes a 440 Hz tone as 8-bit samples, in 4 KB chunks with a pause of pace ms after each. */
	private static void writeAudio(OutputStream out, int size, long pace) throws IOException
	{
		final byte[] chunk = new byte[4096];
		for (int i = 0; i < chunk.length; i++)
		{
			chunk[i] = (byte) (127 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		}
		for (int written = 0; written < size; written += chunk.length)
		{
			out.write(chunk, 0, Math.min(chunk.length, size - written));
			out.flush();
			if (pace > 0)
			{
				try
				{
					Thread.sleep(pace);
				}
				catch (InterruptedException e)
				{
					throw new IOException(e);
				}
			}
		}
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException
	{
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static Map<String, String> query(String raw)
	{
		final Map<String, String> values = new HashMap<String, String>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				final int equals = pair.indexOf('=');
				values.put(equals < 0 ? pair : pair.substring(0, equals), equals < 0 ? "" : pair.substring(equals + 1));
			}
		}
		return values;
	}

	private static String value(Map<String, String> query, String key, String fallback)
	{
		final String value = query.get(key);
		return value == null || value.isEmpty() ? fallback : value;
	}
}
