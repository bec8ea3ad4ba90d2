package me.drarevia.duaandazkar;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map from audio URLs to cache items. It can be read from a worker thread while the service
 * changes it.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String key, String filePath, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;

	public StatusListener statusListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public boolean contains(final String key) {
		return (key != null && items.containsKey(key));
	}
	public CacheItem getItem(final String key) {
		final CacheItem item = (key != null) ? items.get(key) : null;
		return (item != null) ? item : CacheItem.empty();
	}
	public boolean isCached(final String key) {
		return getItem(key).cached;
	}
	public String getFilePath(final String key) {
		return getItem(key).path;
	}
	/**
	 * Setters make the item when it is absent.
	 */
	private CacheItem item(final String key) {
		return items.computeIfAbsent(key, k -> new CacheItem());
	}
	public void setFlag(final String key, final boolean flag) {
		item(key).cached = flag;
	}
	public void setStatus(final String key, final CacheItem.Status status) {
		item(key).status = status;
		if(statusListener != null)
			statusListener.onStatusChanged(key, status);
	}
	public void setProgress(final String key, final int value) {
		item(key).progress = value;
	}
	/**
	 * A replaced path whose file exists has that file deleted, and deleteListener is told the
	 * outcome.
	 */
	public void setPath(final String key, final String path) {
		final CacheItem item = item(key);
		final String oldPath = item.path;
		item.path = (path != null) ? path : "";
		if(oldPath.length() > 0 && !oldPath.equals(item.path)) {
			final File oldFile = new File(oldPath);
			if(oldFile.exists()) {
				final boolean success = oldFile.delete();
				if(deleteListener != null)
					deleteListener.onDelete(key, oldPath, success);
			}
		}
	}
	/**
	 * The map has no Context, so the audio files go in a subfolder of the process's cache folder,
	 * which Android gives as java.io.tmpdir.
	 */
	public String getDirectory() {
		return (new File(System.getProperty("java.io.tmpdir"), "audio")).getAbsolutePath();
	}
	/**
	 * A new path in getDirectory() that no item uses and no file holds yet, keeping the URL's file
	 * extension.
	 */
	public String createFilePath(final String url) {
		String name = url;
		int end = name.indexOf('?');
		if(end >= 0)
			name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1);
		final int dot = name.lastIndexOf('.');
		final String extension = (dot >= 0) ? name.substring(dot) : "";
		for(long number = (url.hashCode() & 0xffffffffL); ; number++) {
			final String path = (new File(getDirectory(), number + extension)).getAbsolutePath();
			if(!usesPath(path) && !(new File(path)).exists())
				return path;
		}
	}
	private boolean usesPath(final String path) {
		for(CacheItem item : items.values()) {
			if(path.equals(item.path))
				return true;
		}
		return false;
	}
	/**
	 * The other map's item wins where both hold a key.
	 */
	public void mergeFrom(final AudioCacheMap other) {
		items.putAll(other.items);
	}

	/**
	 * The cache file is a JSON object from each key to its path and cached flag, in the app's files
	 * folder.
	 */
	public void write(final Context context, final String filename) throws IOException, JSONException {
		final JSONObject json = new JSONObject();
		for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final JSONObject item = new JSONObject();
			item.put("path", entry.getValue().path);
			item.put("cached", entry.getValue().cached);
			json.put(entry.getKey(), item);
		}
		try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.toString().getBytes("UTF-8"));
		}
	}
	public static AudioCacheMap read(final Context context, final String filename) throws IOException, JSONException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(InputStream in = context.openFileInput(filename)) {
			final byte[] buffer = new byte[8192];
			for(int count; (count = in.read(buffer)) > 0; )
				bytes.write(buffer, 0, count);
		}
		final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		final AudioCacheMap map = new AudioCacheMap(null);
		for(Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			final JSONObject item = json.getJSONObject(key);
			map.setPath(key, item.getString("path"));
			map.setFlag(key, item.getBoolean("cached"));
		}
		return map;
	}
}
