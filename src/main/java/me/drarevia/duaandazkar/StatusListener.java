/*
 * Called with the key and new status each time an item's status is set.
 */
package me.drarevia.duaandazkar;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
