/*
 * Keeps an in-memory map of cached audio items for the current cache file. It starts downloads
 * through FileDownloader and hands the map to AudioCacheSaver and AudioCacheLoader services to
 * store and restore it, then reacts to their local broadcasts through four inner receivers. The
 * receivers and the public methods share the fields currentFile, cacheMap, savingFile,
 * loadingFile, queuedLoadFile, pendingUrls, activeDownloads and the two timestamps. A load
 * requested while a save is running is queued and started once the saver reports SAVED, CANCELLED
 * or ERROR for that file. startDownload raises activeDownloads and puts the service in the
 * foreground, and each finished download lowers it; at zero the map is saved if it changed and the
 * notification is removed.
 */
package me.drarevia.duaandazkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheListener {

	/**
	 * Handles loader results. A merge-and-delete LOADED means another file's map was loaded to be
	 * folded into the current one. A plain LOADED is only acted on for currentFile.
	 */
	public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if("me.drarevia.duaandazkar.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
				if(filename != null && filename.length() > 0) {
					final boolean mergeAndDelete = intent.getBooleanExtra("me.drarevia.duaandazkar.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete) {
						final AudioCacheMap otherCache;
						// A merge of currentFile into itself leaves otherCache null, so the whole
						// merge is skipped.
						if(!filename.equals(currentFile))
							otherCache = getCacheMap(filename);
						else
							otherCache = null;
						if(otherCache != null) {
							// Rewires the adopted map's listeners, so its deletions and status
							// changes reach this service's broadcasts and mark it used.
							otherCache.deleteListener = mapListener;
							otherCache.statusListener = itemListener;
							// The entries of the map in use are merged into the loaded map, and
							// the loaded map then becomes the current one.
							if(otherCache != cacheMap && cacheMap != null)
								otherCache.mergeFrom(cacheMap);
							cacheMap = otherCache;
							// Registers the adopted map under currentFile; the entry under the
							// merged file's own name is dropped a few lines below, so only
							// currentFile refers to it.
							putCacheMap(currentFile, cacheMap);
							//delete the file provided it still exists
							final File file = getFileStreamPath(filename);
							// The merged file is removed in the background; the deleter's result
							// is ignored.
							if(file.exists()) {
								(new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public void onResult(boolean success) {
										//the result is not used
									}
								})).execute(file.getAbsolutePath());
							}
							// Records a true "notfound_" preference for the merged file name.
							markNotFound(AudioCacheService.this, filename);
							if(cacheMaps != null)
								cacheMaps.remove(filename);
							// Setting lastUsedTime after lastSavedTime makes isStale true, so the
							// merged map is written at the next saveIfStale.
							lastUsedTime = System.currentTimeMillis();
							// Reports the merged file's name, not currentFile.
							broadcastLoaded(filename);
						}
					} else if(filename.equals(currentFile)) {
						// With keepCacheMap true, a map already registered for the file becomes
						// current after the previous map is merged into it. If none is registered,
						// a new empty map is created and another load is started.
						switchToFile(filename, true);
						// Clears a queued load of the same file, so it is not loaded twice after a
						// save finishes.
						if(filename.equals(queuedLoadFile))
							queuedLoadFile = "";
						lastUsedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						// LOADED for a file that is neither current nor merged only releases
						// loadingFile when it matches.
						loadingFile = "";
					} else if(filename.equals(loadingFile))
						loadingFile = "";
				}
			} else if("me.drarevia.duaandazkar.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
				// Cancellations for a file other than loadingFile are ignored.
				if(filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if("me.drarevia.duaandazkar.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("me.drarevia.duaandazkar.extra.MERGE_AND_DELETE", false);
				// A missing merge source is only recorded in preferences and reports no error;
				// markNotFound ignores a null name.
				if(mergeAndDelete)
					markNotFound(AudioCacheService.this, filename);
				else if(filename != null && filename.equals(loadingFile)) {
					//this is the file currently loading
					broadcastEmptyError();
					loadingFile = "";
				}
			} else if("me.drarevia.duaandazkar.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("me.drarevia.duaandazkar.extra.MERGE_AND_DELETE", false);
				// Errors while loading a merge source are not reported.
				if(!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
					broadcastEmptyError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles saver results. Each outcome is applied only to the file in savingFile. It clears
	 * savingFile and then starts any load queued while the save ran.
	 */
	public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if("me.drarevia.duaandazkar.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {
					// Makes isStale false until the next change. Example: lastUsedTime 1000 and
					// the save ends at 1500, so 1000 > 1500 is false; a status change at 1600
					// makes it stale again.
					lastSavedTime = System.currentTimeMillis();
					broadcastSaved(filename);
					savingFile = "";
					// savingFile must be cleared before this call, otherwise loadFile would see a
					// save in progress and just queue the file again.
					if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if("me.drarevia.duaandazkar.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if("me.drarevia.duaandazkar.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
				if(filename != null && filename.equals(savingFile)) {
					broadcastEmptyError();
					savingFile = "";
					if(queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadFile(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}

	}

	/**
	 * Handles AudioCacheUpdater results; the updater records downloads in a cache file other than
	 * the current one. Only keys this service tracks lower the download count.
	 */
	public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			if("me.drarevia.duaandazkar.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("me.drarevia.duaandazkar.extra.KEY");
				if(key != null && key.length() > 0) {
					final String savedPath = intent.getStringExtra("me.drarevia.duaandazkar.extra.PATH");
					// The autoplay PendingIntent is sent before any bookkeeping; an intent that
					// was already cancelled is ignored.
					if(intent.getBooleanExtra("me.drarevia.duaandazkar.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("me.drarevia.duaandazkar.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try { autoplayIntent.send(); }
							catch(PendingIntent.CanceledException ce) { }
						}
					}
					if(isPending(key)) {
						pendingUrls.remove(key);
						// The set is dropped when empty, so trackDownload makes a new one and
						// isPending returns false.
						if(pendingUrls.isEmpty())
							pendingUrls = null;
						broadcastDownloaded(key, savedPath);
						//now, stop the foreground service if activeDownloads becomes zero
						activeDownloads--;
						// Clamped at zero, so extra completions cannot make the count negative. At
						// zero the map is saved if it changed, and stopForeground(true) also
						// removes the notification.
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfStale();
							stopForeground(true);
						}
					} else
						broadcastDownloaded(key, savedPath);
				}
			} else if("me.drarevia.duaandazkar.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("me.drarevia.duaandazkar.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key)) {
					pendingUrls.remove(key);
					if(pendingUrls.isEmpty())
						pendingUrls = null;
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfStale();
						stopForeground(true);
					}
				}
			} else if("me.drarevia.duaandazkar.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("me.drarevia.duaandazkar.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key)) {
					pendingUrls.remove(key);
					if(pendingUrls.isEmpty())
						pendingUrls = null;
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfStale();
						stopForeground(true);
					}
				}
			}
		}

	}

	/**
	 * Handles FileDownloader events. audioFile is the cache file the download was started for.
	 * While it is still currentFile, events apply to the current map; otherwise only keys the
	 * current map already contains are updated.
	 */
	public class FileDownloaderReceiver extends android.content.BroadcastReceiver {

		@Override
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			final String action = intent.getAction();
			final String audioFile = intent.getStringExtra("me.drarevia.duaandazkar.extra.AUDIO_CACHE_FILENAME");
			final boolean inCurrentMap = (audioFile != null && audioFile.equals(currentFile));
			if("me.drarevia.duaandazkar.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("me.drarevia.duaandazkar.extra.FROM_URI");
				// trackDownload only adds the key to pendingUrls; activeDownloads is raised only
				// in startDownload.
				if(key != null && key.length() > 0 && (inCurrentMap || cacheMap.contains(key))) {
					final String destination = intent.getStringExtra("me.drarevia.duaandazkar.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
					trackDownload(key);
					broadcastDownloading(key, destination);
				}
			}
			if("me.drarevia.duaandazkar.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("me.drarevia.duaandazkar.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(inCurrentMap || cacheMap.contains(key)) {
						final String cachePath = intent.getStringExtra("me.drarevia.duaandazkar.extra.TO_PATH");
						// Sets the flag that deleteCached clears after removing the file, then
						// marks the item DOWNLOADED.
						cacheMap.setFlag(key, true);
						cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						if(intent.getBooleanExtra("me.drarevia.duaandazkar.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("me.drarevia.duaandazkar.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try { autoplayIntent.send(); }
								catch(PendingIntent.CanceledException ce) { }
							}
						}
						// Read before the key leaves pendingUrls, because isPending is false once
						// it is removed.
						final boolean wasTracked = (inCurrentMap || isPending(key));
						if(pendingUrls != null) {
							pendingUrls.remove(key);
							if(pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(key, cachePath);
						if(wasTracked) {
							activeDownloads--;
							if(activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfStale();
								stopForeground(true);
							}
						}
					}
					// For a download started for another cache file, the result is passed to
					// AudioCacheUpdater to record in that file. This can run together with the
					// branch above when the current map also holds the key.
					if(!inCurrentMap) {
						final String cachePath = intent.getStringExtra("me.drarevia.duaandazkar.extra.TO_PATH");
						if(audioFile != null && audioFile.length() > 0 && key != null && key.length() > 0 && cachePath != null && cachePath.length() > 0) {
							//let the updater record the download in the cache file it was started for
							Intent cacheUpdaterIntent = new Intent("me.drarevia.duaandazkar.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							//merge the extras
							cacheUpdaterIntent.putExtras(intent.getExtras());
							//set those required or ensure they are not empty
							cacheUpdaterIntent.putExtra("me.drarevia.duaandazkar.extra.AUDIO_CACHE_FILENAME", audioFile);
							cacheUpdaterIntent.putExtra("me.drarevia.duaandazkar.extra.KEY", key);
							cacheUpdaterIntent.putExtra("me.drarevia.duaandazkar.extra.PATH", cachePath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, cacheUpdaterIntent);
						}
					}
				}
			} else if("me.drarevia.duaandazkar.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("me.drarevia.duaandazkar.extra.FROM_URI");
				if(key != null && key.length() > 0 && (inCurrentMap || cacheMap.contains(key))) {
					final long progressBytes = intent.getLongExtra("me.drarevia.duaandazkar.extra.PROGRESS_BYTES", 0L);
					final long totalBytes = intent.getLongExtra("me.drarevia.duaandazkar.extra.TOTAL_BYTES", 0L);
					final String filePath = intent.getStringExtra("me.drarevia.duaandazkar.extra.TO_PATH");
					String fileName = "";
					if(filePath != null) {
						// Keeps the part after the last '/', else after the last '\', else the
						// whole path. Example: "/sdcard/audio/a.mp3" gives "a.mp3", and "a.mp3"
						// stays "a.mp3".
						int sep = filePath.lastIndexOf('/');
						if(sep < 0)
							sep = filePath.lastIndexOf('\\');
						if(sep >= 0)
							fileName = filePath.substring(sep + 1);
						else
							fileName = filePath;
					}
					// The shared builder is updated and posted under the same id, so each update
					// replaces the previous notification. Missing byte extras default to 0.
					Notification notification = getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if("me.drarevia.duaandazkar.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("me.drarevia.duaandazkar.extra.FROM_URI");
				if(key != null && key.length() > 0 && (inCurrentMap || cacheMap.contains(key))) {
					cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
					// Counter handling matches DOWNLOADED: only downloads for the current file or
					// tracked keys lower activeDownloads.
					if(inCurrentMap || isPending(key)) {
						if(pendingUrls != null) {
							pendingUrls.remove(key);
							if(pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfStale();
							stopForeground(true);
						}
					}
				}
			} else if("me.drarevia.duaandazkar.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("me.drarevia.duaandazkar.extra.FROM_URI");
				if(key != null && key.length() > 0 && (inCurrentMap || cacheMap.contains(key))) {
					cacheMap.setStatus(key, CacheItem.Status.ERROR);
					final String msg = intent.getStringExtra("me.drarevia.duaandazkar.extra.ERROR_MESSAGE");
					// A non-empty downloader message is sent in the FILE extra of the ERROR
					// broadcast; otherwise an error with an empty FILE is sent.
					if(msg != null && msg.length() > 0) {
						android.content.Intent errorIntent = new android.content.Intent();
						errorIntent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("me.drarevia.duaandazkar.extra.FILE", msg);
						broadcastManager.sendBroadcast(errorIntent);
					} else
						broadcastEmptyError();
					if(inCurrentMap || isPending(key)) {
						if(pendingUrls != null) {
							pendingUrls.remove(key);
							if(pendingUrls.isEmpty())
								pendingUrls = null;
						}
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfStale();
							stopForeground(true);
						}
					}
				}
			}
		}

	}

	/**
	 * Name of the cache file whose map is cacheMap; empty until switchToFile sets it.
	 */
	String currentFile = "";

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Keys of downloads this service tracks; null instead of empty.
	 */
	private Set<String> pendingUrls;

	/**
	 * Downloads started by startDownload that have not yet finished; the service stays in the
	 * foreground while this is above zero.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	private FileDownloaderReceiver downloaderReceiver;
	private StatusListener externalListener;

	/**
	 * Turns map delete results into DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String key, String filePath, boolean success) {
			if(success)
				broadcastDeleted(key, filePath);
			else
				broadcastError(key, getString(R.string.unable_to_delete_file, filePath));
		}
	};
	/**
	 * Initial map; its status listener is attached in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Every status change marks the map as used, which makes it stale. It broadcasts STATUS_CHANGE
	 * with the status name and then forwards the change to the external listener, if any.
	 */
	private StatusListener itemListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastUsedTime = System.currentTimeMillis();
			android.content.Intent intent = new android.content.Intent();
			intent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("me.drarevia.duaandazkar.extra.STATUS", status.name());
			intent.putExtra("me.drarevia.duaandazkar.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if(externalListener != null)
				externalListener.onStatusChanged(key, status);
		}
	};

	/**
	 * Both timestamps start at 0, so a new service is not stale until a status change or load sets
	 * lastUsedTime.
	 */
	private long lastUsedTime;

	private long lastSavedTime;

	/**
	 * File being saved, or empty when none; onCreate sets it to "" so the null checks in loadFile
	 * do not depend on field defaults.
	 */
	private String savingFile;

	private String loadingFile;

	/**
	 * Latest file asked to load while a save was running; only one is kept.
	 */
	private String queuedLoadFile = "";

	/**
	 * Static, so registered maps outlive a single service instance; created lazily as a
	 * ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * A null map removes the entry; a null or empty filename is ignored.
	 */
	public static void putCacheMap(final String filename, final AudioCacheMap map) {
		if(filename != null && filename.length() > 0) {
			if(cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<>();
			if(map != null)
				cacheMaps.put(filename, map);
			else
				cacheMaps.remove(filename);
		}
	}
	public static AudioCacheMap getCacheMap(final String filename) {
		if(filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		return null;
	}

	/**
	 * Reads the "notfound_" preference, false by default. filename must not be null; an empty name
	 * returns false.
	 */
	static boolean wasNotFound(final android.content.Context context, final String filename) {
		boolean notFound = false;
		if(filename.length() > 0) {
			final android.content.SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
			if(prefs != null)
				notFound = prefs.getBoolean("notfound_" + filename, false);
		}
		return notFound;
	}
	/**
	 * apply() writes the preference asynchronously.
	 */
	private static void markNotFound(final android.content.Context context, final String filename) {
		if(filename != null && filename.length() > 0) {
			final android.content.SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", android.content.Context.MODE_PRIVATE);
			if(prefs != null) {
				final android.content.SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	private boolean isStale() {
		return (lastUsedTime > lastSavedTime);
	}
	/**
	 * Saves currentFile's map only when it changed after the last completed save.
	 */
	private void saveIfStale() {
		if(isStale())
			saveToCache(currentFile, cacheMap);
	}
	/**
	 * Skips a file that is already being saved. The map is registered under the filename before
	 * the saver starts, and savingFile then holds back loads until a saver result arrives.
	 */
	private void saveToCache(final String filename, final AudioCacheMap map) {
		if(filename != null && filename.length() > 0 && map != null) {
			if(!filename.equals(savingFile)) {
				Intent saverIntent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, map);
				saverIntent.putExtra("me.drarevia.duaandazkar.extra.FILENAME", filename);
				savingFile = filename;
				android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
			}
		}
	}
	private void trackDownload(final String key) {
		if(pendingUrls == null)
			pendingUrls = new android.support.v4.util.ArraySet<>();
		pendingUrls.add(key);
	}
	/**
	 * Starts a download without overwrite, autoplay or an autoplay intent.
	 */
	public boolean download(final String url) {
		return startDownload(url, false, false, null);
	}
	/**
	 * An already pending url returns true without being counted again. The count rises and the
	 * foreground notification starts only when the download is really started.
	 */
	public boolean startDownload(final String url, final boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
		if(isPending(url))
			return true;
		if(cacheMap != null && url != null && url.length() > 0) {
			// A cached item whose file still exists is set READY and announced with
			// ALREADY_IN_CACHE, and no download starts. If the file is gone, the code falls
			// through to a new download.
			if(!overwrite && cacheMap.isCached(url)) {
				//unless overwriting is required, no need to download it again
				final String cachePath = cacheMap.getFilePath(url);
				if((new File(cachePath)).exists()) {
					cacheMap.setStatus(url, CacheItem.Status.READY);
					//then just alert in app of already cached file, to be played
					android.content.Intent intent = new android.content.Intent();
					intent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("me.drarevia.duaandazkar.extra.FROM_URI", url);
					intent.putExtra("me.drarevia.duaandazkar.extra.TO_PATH", cachePath);
					broadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			// Without a connection nothing changes and false is returned.
			if(ConnectivityUtil.isConnected()) {
				//prepare to download the file here.
				cacheMap.setStatus(url, CacheItem.Status.QUEUED);
				// The result of mkdirs is ignored; the directory may already exist.
				new File(cacheMap.getDirectory()).mkdirs();
				// The new path is stored before the intent reads getFilePath, so the downloader
				// gets the new path.
				final String newCachedPath = cacheMap.createFilePath(url);
				cacheMap.setPath(url, newCachedPath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("me.drarevia.duaandazkar.extra.FROM_URI", url);
				intent.putExtra("me.drarevia.duaandazkar.extra.TO_PATH", cacheMap.getFilePath(url));
				intent.putExtra("me.drarevia.duaandazkar.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("me.drarevia.duaandazkar.extra.AUTOPLAY", autoplay);
				// The receivers compare this name with currentFile to tell whether the result
				// still belongs to the current map.
				intent.putExtra("me.drarevia.duaandazkar.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("me.drarevia.duaandazkar.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoplayIntent != null)
					intent.putExtra("me.drarevia.duaandazkar.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("me.drarevia.duaandazkar.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("me.drarevia.duaandazkar.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(intent);
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The count is raised before startForeground; each finish, cancel or error for
				// this key lowers it again.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				trackDownload(url);
				return true;
			}
		}
		return false;
	}
	/**
	 * Needs a connection and a cached item, otherwise returns false. Deleting an existing file
	 * happens in the background, and the callback clears the flag, sets READY and broadcasts
	 * DELETED or an error. A cached item with an empty path also returns true without changes.
	 */
	public boolean deleteCached(final String filename) {
		if(cacheMap != null && filename != null && filename.length() > 0 && ConnectivityUtil.isConnected()) {
			if(cacheMap.isCached(filename)) {
				final String filePath = cacheMap.getFilePath(filename);
				if(filePath != null && filePath.length() > 0) {
					if((new File(filePath)).exists()) {
						(new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onResult(boolean status) {
								if(status) {
									cacheMap.setFlag(filename, false);
									cacheMap.setStatus(filename, CacheItem.Status.READY);
									broadcastDeleted(filename, filePath);
								} else
									broadcastError(filename, getString(R.string.unable_to_delete_file, filePath));
							}
						})).execute(filePath);
						return true;
					}
					//the file is already gone, just reset the item
					cacheMap.setFlag(filename, false);
					cacheMap.setStatus(filename, CacheItem.Status.READY);
				}
				return true;
			}
		}
		return false;
	}
	public CacheItem getItem(final String filename) {
		// Without a map an empty CacheItem is returned instead of null.
		return (cacheMap != null) ? cacheMap.getItem(filename) : CacheItem.empty();
	}
	public boolean hasItem(final String filename) {
		return (cacheMap != null) ? cacheMap.contains(filename) : false;
	}
	public boolean isCached(final String filename) {
		return (cacheMap != null) ? cacheMap.isCached(filename) : false;
	}
	public void setItemFlag(final String filename, final boolean flag) {
		if(cacheMap != null)
			cacheMap.setFlag(filename, flag);
	}
	public void setProgress2(final String filename, final int value) {
		if(cacheMap != null)
			cacheMap.setProgress(filename, value);
	}
	public void setItemStatus(final String key, final CacheItem.Status status) {
		if(cacheMap != null)
			cacheMap.setStatus(key, status);
	}
	public String getFilePath(final String key) {
		return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
	}
	/**
	 * Holds one external listener; a new call replaces it and null removes it.
	 */
	public void setStatusListener(final StatusListener listener) {
		externalListener = listener;
	}

	/**
	 * False for a null key or when nothing is tracked.
	 */
	boolean isPending(final String filename) {
		return (pendingUrls != null && filename != null && pendingUrls.contains(filename));
	}

	/**
	 * Makes filename current. A registered map is reused with its listeners reset; otherwise a new
	 * map is registered and a load started. When that load reports LOADED, the loader receiver
	 * calls back here and finds the registered map.
	 */
	void switchToFile(String filename, boolean keepCacheMap) {
		//use the map registered for the file, or create and register one and load the file
		AudioCacheMap otherCache = getCacheMap(filename);
		if(otherCache == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = itemListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			//reset listeners
			otherCache.deleteListener = mapListener;
			otherCache.statusListener = itemListener;
			// With keepCacheMap, the previous map's entries are merged into the reused one instead
			// of being discarded.
			if(keepCacheMap && cacheMap != null && otherCache != cacheMap)
				otherCache.mergeFrom(cacheMap);
			cacheMap = otherCache;
		}
		currentFile = filename;
	}
	void saveFile(String filename) {
		saveToCache(filename, cacheMap);
	}
	/**
	 * A repeat request for the file already loading is ignored. While a save runs, the file is
	 * queued instead; a later request replaces an earlier queued one.
	 */
	void loadFile(String filename) {
		if(filename != null && filename.length() > 0) {
			if(!filename.equals(loadingFile)) {
				if(savingFile != null && savingFile.length() > 0) {
					queuedLoadFile = filename;
					return;
				}
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("me.drarevia.duaandazkar.extra.FILENAME", filename);
				loadingFile = filename;
				startService(loaderIntent);
				if(filename.equals(queuedLoadFile))
					queuedLoadFile = "";
			}
		}
	}
	/**
	 * The FILE extra carries the item key and ERROR_MESSAGE the text.
	 */
	void broadcastError(String url, String error) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("me.drarevia.duaandazkar.extra.ERROR_MESSAGE", error);
		intent.putExtra("me.drarevia.duaandazkar.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends an ERROR broadcast with an empty FILE and no message.
	 */
	void broadcastEmptyError() {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("me.drarevia.duaandazkar.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastCancelled(String filename) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("me.drarevia.duaandazkar.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastLoaded(String filename) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("me.drarevia.duaandazkar.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastDownloading(String key, String destination) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("me.drarevia.duaandazkar.extra.FROM_URI", key);
		intent.putExtra("me.drarevia.duaandazkar.extra.TO_PATH", destination);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastDownloaded(String key, String path) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("me.drarevia.duaandazkar.extra.FROM_URI", key);
		intent.putExtra("me.drarevia.duaandazkar.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastDeleted(String key, String path) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("me.drarevia.duaandazkar.extra.FROM_URI", key);
		intent.putExtra("me.drarevia.duaandazkar.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}
	void broadcastSaved(String filename) {
		android.content.Intent intent = new android.content.Intent();
		intent.setAction("me.drarevia.duaandazkar.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("me.drarevia.duaandazkar.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Built once and shared; callers change its content text and progress, so each notification
	 * carries the last values set.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(android.app.Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}
	@Override
	public android.os.IBinder onBind(android.content.Intent intent) {
		// Binding returns a LocalBinder wrapping this instance.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
		// From API 26 a notification needs its channel, so "audio_cache" is created at low
		// importance before any download notification.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channelAudio = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channelAudio.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channelAudio.setShowBadge(false);
			channelAudio.enableLights(false);
			channelAudio.enableVibration(false);
			notificationManager.createNotificationChannel(channelAudio);
		}
		// After onDestroy cacheMap is null, so a fresh map replaces a null or EMPTY one before the
		// listener is attached.
		if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(mapListener);
		cacheMap.statusListener = itemListener;
		// Each receiver is registered once per instance, and the loader and saver markers are
		// reset together with their receivers.
		if(downloaderReceiver == null) {
			android.content.IntentFilter downloaderFilter = new android.content.IntentFilter("me.drarevia.duaandazkar.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("me.drarevia.duaandazkar.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("me.drarevia.duaandazkar.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("me.drarevia.duaandazkar.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("me.drarevia.duaandazkar.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if(saverReceiver == null) {
			android.content.IntentFilter saverFilter = new android.content.IntentFilter("me.drarevia.duaandazkar.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("me.drarevia.duaandazkar.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("me.drarevia.duaandazkar.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			savingFile = "";
		}
		if(loaderReceiver == null) {
			android.content.IntentFilter loaderFilter = new android.content.IntentFilter("me.drarevia.duaandazkar.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("me.drarevia.duaandazkar.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("me.drarevia.duaandazkar.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("me.drarevia.duaandazkar.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFile = "";
		}
		if(updaterReceiver == null) {
			android.content.IntentFilter updaterFilter = new android.content.IntentFilter("me.drarevia.duaandazkar.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("me.drarevia.duaandazkar.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("me.drarevia.duaandazkar.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers are unregistered before saveIfStale, so this instance gets no result from a save
	 * started here. Detaching the listeners stops the map from calling back into the service,
	 * while the static registry still holds the map.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfStale();
		if(cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * intent and its action are dereferenced directly, so both must be present. SAVE_CACHE and
	 * LOAD_CACHE fall back to currentFile when no filename is given. SAVE_CACHE with
	 * ONLY_IF_CHANGED saves only a stale map.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if(action.equals("me.drarevia.duaandazkar.AudioCache.action.START")) {
			//nothing to do
		} else if(action.equals("me.drarevia.duaandazkar.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			final boolean onlyIfStale = intent.getBooleanExtra("me.drarevia.duaandazkar.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfStale || isStale())
				saveFile(filename);
		} else if(action.equals("me.drarevia.duaandazkar.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			loadFile(filename);
		} else if(action.equals("me.drarevia.duaandazkar.AudioCache.action.SET_ITEM")) {
		} else if(action.equals("me.drarevia.duaandazkar.AudioCache.action.DOWNLOAD")) {
			final String url = intent.getStringExtra("me.drarevia.duaandazkar.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("me.drarevia.duaandazkar.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("me.drarevia.duaandazkar.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("me.drarevia.duaandazkar.extra.AUTOPLAY_INTENT");
			startDownload(url, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("me.drarevia.duaandazkar.AudioCache.action.DELETE")) {
			final String url = intent.getStringExtra("me.drarevia.duaandazkar.extra.FROM_URI");
			deleteCached(url);
		}
		// START_NOT_STICKY: the system does not restart the service with a null intent after
		// killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(android.content.Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

}
