/*
 * Saves the AudioCacheMap that AudioCacheService holds under FILENAME on the IntentService worker
 * thread, while a foreground notification is shown. Every request ends with one local broadcast,
 * SAVED, CANCELLED or ERROR, which carries the start intent's extras.
 */
package me.drarevia.duaandazkar;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Writes the map registered under FILENAME to that file off the main thread.
 */
public class AudioCacheSaver extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, so startForeground is called at once.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.status_saving))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action = "me.drarevia.duaandazkar.AudioCacheSaver.broadcast.ERROR";
		// Cancellation is checked only before writing, so a write that has already begun runs to
		// the end.
		if(cancelled)
			action = "me.drarevia.duaandazkar.AudioCacheSaver.broadcast.CANCELLED";
		else if(map != null) {
			try {
				map.write(this, filename);
				action = "me.drarevia.duaandazkar.AudioCacheSaver.broadcast.SAVED";
			} catch(Exception e) { }
		}
		// The notification is removed in every outcome before the result is sent.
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
