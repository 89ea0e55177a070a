package com.FenriDex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries keyed by URI, in order of use. Past its size the least recently used
 * entry is dropped and its downloaded file deleted, which deleteListener hears of. Every status
 * change is passed to statusListener. The files live in one folder of the app's cache; save and
 * load keep the entries in a JSON file.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String item, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public DeleteListener deleteListener;
	public ActiveLoader.CacheStatusListener statusListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int size, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;

		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				if (size() <= size)
				{
					return false;
				}

				CacheItem item = eldest.getValue();

				if (item.downloaded && item.fileName.length() > 0)
				{
					File file = new File(getDirectory(), item.fileName);
					boolean success = file.delete();

					if (AudioCacheMap.this.deleteListener != null)
					{
						AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), file.getPath(), success);
					}
				}
				return true;
			}
		};
	}

	private CacheItem item(String file)
	{
		CacheItem item = items.get(file);

		if (item == null)
		{
			item = new CacheItem();
			items.put(file, item);
		}
		return item;
	}

	public synchronized boolean hasItem(String file)
	{
		return items.containsKey(file);
	}

	public synchronized CacheItem getItem(String file)
	{
		CacheItem item = items.get(file);

		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getStatus(String file)
	{
		return getItem(file).state;
	}

	public boolean isCached(String file)
	{
		return getItem(file).downloaded;
	}

	public String getItemName(String file)
	{
		return getItem(file).fileName;
	}

	public synchronized void setProgress(String file, int progress)
	{
		item(file).progress = progress;
	}

	public synchronized void setDownloaded(String file, boolean downloaded)
	{
		item(file).downloaded = downloaded;
	}

	public void setStatus(String file, CacheItem.CacheState state)
	{
		setStatusProgress(file, getItem(file).progress, state);
	}

	public void setStatusProgress(String file, int progress, CacheItem.CacheState state)
	{
		synchronized (this)
		{
			CacheItem item = item(file);

			item.progress = progress;
			item.state = state;
		}

		if (statusListener != null)
		{
			statusListener.onStatusChanged(file, state);
		}
	}

	/**
	 * The folder of the cached files, in the app's cache folder.
	 */
	public String getDirectory()
	{
		return new File(NetworkUtils.getApplicationContext().getCacheDir(), "audio").getPath();
	}

	/**
	 * The path a download of the URI goes to: a name made from the URI, with its extension.
	 */
	public String getTempPath(String file)
	{
		String path = file.replaceFirst("[?#].*", "");
		int dot = path.lastIndexOf('.');
		String extension = dot > path.lastIndexOf('/') ? path.substring(dot) : "";

		return new File(getDirectory(), UUID.nameUUIDFromBytes(file.getBytes()) + extension).getPath();
	}

	public synchronized void setFilePath(String file, String filePath)
	{
		item(file).fileName = new File(filePath).getName();
	}

	/**
	 * The path of the item's file, "" when it has none; a name that is no key is taken as the name
	 * of a file in the cache folder.
	 */
	public synchronized String getFilePath(String file)
	{
		CacheItem item = items.get(file);
		String name = item != null ? item.fileName : file;

		return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
	}

	/**
	 * The entries of the other map are taken in, replacing those under the same URIs.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> entries;

		synchronized (other)
		{
			entries = new LinkedHashMap<String, CacheItem>(other.items);
		}

		synchronized (this)
		{
			items.putAll(entries);
		}
	}

	synchronized void save(File file) throws IOException, JSONException
	{
		JSONArray array = new JSONArray();

		for (Map.Entry<String, CacheItem> entry : items.entrySet())
		{
			CacheItem item = entry.getValue();

			array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
					.put("downloaded", item.downloaded).put("fileName", item.fileName).put("progress", item.progress));
		}

		Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");

		try
		{
			writer.write(array.toString());
		}
		finally
		{
			writer.close();
		}
	}

	static AudioCacheMap load(File file) throws IOException, JSONException
	{
		byte[] bytes = new byte[(int)file.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(file));

		try
		{
			in.readFully(bytes);
		}
		finally
		{
			in.close();
		}

		JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

		for (int i = 0; i < array.length(); i++)
		{
			JSONObject object = array.getJSONObject(i);
			CacheItem item = map.item(object.getString("uri"));

			item.state = CacheItem.CacheState.valueOf(object.getString("state"));
			item.downloaded = object.getBoolean("downloaded");
			item.fileName = object.getString("fileName");
			item.progress = object.getInt("progress");
		}
		return map;
	}
}
