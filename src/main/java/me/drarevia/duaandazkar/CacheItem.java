/*
 * Per-URL cache state kept in volatile fields for cross-thread reads; path starts empty, status
 * READY.
 */
package me.drarevia.duaandazkar;

public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public volatile String path = "";

	public volatile boolean cached;

	public volatile Status status = Status.READY;

	public volatile int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
