package me.drarevia.duaandazkar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME), which
 * need not be the current one.
 */
public class AudioCacheUpdater extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Started with startForegroundService, so startForeground is called at once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_update_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.status_saving))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("me.drarevia.duaandazkar.extra.KEY");
		String action = "me.drarevia.duaandazkar.AudioCacheUpdater.broadcast.ERROR";
		try {
			// The registered map is used, else the one in the file, else a new one.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if(map == null && getFileStreamPath(filename).exists())
				map = AudioCacheMap.read(this, filename);
			if(map == null)
				map = new AudioCacheMap(null);
			if(cancelled)
				action = "me.drarevia.duaandazkar.AudioCacheUpdater.broadcast.CANCELLED";
			else {
				map.setPath(key, intent.getStringExtra("me.drarevia.duaandazkar.extra.PATH"));
				map.setFlag(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.write(this, filename);
				action = "me.drarevia.duaandazkar.AudioCacheUpdater.broadcast.SAVED";
			}
		} catch(Exception e) { }
		stopForeground(true);
		android.content.Intent result = new android.content.Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtras(intent);
		android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
