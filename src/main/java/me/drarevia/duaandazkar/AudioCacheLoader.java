/*
 * Ends every request with exactly one local broadcast: FILE_NOT_FOUND, LOADED, CANCELLED or ERROR.
 * onDestroy sets a volatile flag that the worker checks only after the read finishes, so a map
 * read for a stopped service is dropped instead of registered.
 */
package me.drarevia.duaandazkar;

import android.app.IntentService;
import android.content.Intent;

/**
 * Reads FILENAME into a new map off the main thread and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("me.drarevia.duaandazkar.extra.FILENAME");
		final boolean mergeAndDelete = intent.getBooleanExtra("me.drarevia.duaandazkar.extra.MERGE_AND_DELETE", false);
		// ERROR remains the outcome when reading or parsing throws, because the empty catch leaves
		// action as it is.
		String action = "me.drarevia.duaandazkar.AudioCacheLoader.broadcast.ERROR";
		// A file merged or missing before is not read again for a merge.
		if((mergeAndDelete && AudioCacheService.wasNotFound(this, filename)) || !getFileStreamPath(filename).exists())
			action = "me.drarevia.duaandazkar.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		else {
			try {
				final AudioCacheMap map = AudioCacheMap.read(this, filename);
				if(cancelled)
					action = "me.drarevia.duaandazkar.AudioCacheLoader.broadcast.CANCELLED";
				else {
					AudioCacheService.putCacheMap(filename, map);
					action = "me.drarevia.duaandazkar.AudioCacheLoader.broadcast.LOADED";
				}
			} catch(Exception e) { }
		}
		android.content.Intent result = new android.content.Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The start intent's extras, FILENAME and MERGE_AND_DELETE among them, go out with the
		// result so a receiver can tell which file it concerns.
		result.putExtras(intent);
		android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
