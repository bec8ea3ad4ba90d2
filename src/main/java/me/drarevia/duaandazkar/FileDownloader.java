/*
 * Copies a URL to a file path on the IntentService worker thread and reports through local
 * broadcasts: DOWNLOADING, one PROGRESS per chunk written, then DOWNLOADED, CANCELLED or ERROR. A
 * response outside 2xx, or a content type listed in UNACCEPTABLE_MIME_TYPES, becomes an error. The
 * copy loop stops when onDestroy sets the volatile flag. The failed and cancelled outcomes delete
 * the target file.
 */
package me.drarevia.duaandazkar;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH off the main thread. Each broadcast carries all the extras of the
 * start intent.
 */
public class FileDownloader extends IntentService {

	/**
	 * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String url = intent.getStringExtra("me.drarevia.duaandazkar.extra.FROM_URI");
		final File file = new File(intent.getStringExtra("me.drarevia.duaandazkar.extra.TO_PATH"));
		// Without OVERWRITE, a file already there is kept and reported as downloaded.
		if(!intent.getBooleanExtra("me.drarevia.duaandazkar.extra.OVERWRITE", false) && file.exists()) {
			broadcast("me.drarevia.duaandazkar.FileDownloader.broadcast.DOWNLOADED", intent);
			return;
		}
		// Sent before connecting, so receivers learn of the job even when the connection then
		// fails.
		broadcast("me.drarevia.duaandazkar.FileDownloader.broadcast.DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) (new URL(url)).openConnection();
			final String accept = intent.getStringExtra("me.drarevia.duaandazkar.extra.ACCEPT_HEADER");
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			final int code = connection.getResponseCode();
			// Only 2xx counts as success. For example, a 404 becomes an IOException whose message
			// holds the code, the status text and the URL, and that message ends up in
			// ERROR_MESSAGE.
			if(code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			// Parameters such as "; charset=utf-8" are left out of the comparison.
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra("me.drarevia.duaandazkar.extra.UNACCEPTABLE_MIME_TYPES");
			// For example, "text/html; charset=utf-8" is cut to "text/html" before the lookup, so
			// only lowercase bare types in the list can match.
			if(contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + contentType + ": " + url);
			// This is -1 when the server sends no length, and the -1 is passed on unchanged as
			// TOTAL_BYTES.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				// The flag is tested before each read, so a stop takes effect after the current
				// chunk; the loop also ends when read returns -1 at end of stream.
				for(int count; !cancelled && (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
					progressBytes += count;
					// Each progress intent is a fresh copy, so the running byte counts never land
					// on the start intent that later broadcasts reuse.
					Intent progress = new Intent(intent);
					progress.putExtra("me.drarevia.duaandazkar.extra.PROGRESS_BYTES", progressBytes);
					progress.putExtra("me.drarevia.duaandazkar.extra.TOTAL_BYTES", totalBytes);
					broadcast("me.drarevia.duaandazkar.FileDownloader.broadcast.PROGRESS", progress);
				}
			}
			// A stop leaves the loop normally, so the file still holds part of the body and must
			// be removed here.
			if(cancelled) {
				file.delete();
				broadcast("me.drarevia.duaandazkar.FileDownloader.broadcast.CANCELLED", intent);
			} else
				broadcast("me.drarevia.duaandazkar.FileDownloader.broadcast.DOWNLOADED", intent);
		} catch(IOException | RuntimeException e) {
			// Covers failures before or during the copy, and the file is removed whether or not it
			// was ever created. A stop that makes the stream throw is still reported as CANCELLED,
			// not ERROR.
			file.delete();
			if(cancelled)
				broadcast("me.drarevia.duaandazkar.FileDownloader.broadcast.CANCELLED", intent);
			else {
				Intent error = new Intent(intent);
				// String.valueOf turns a null message into the text "null", so the extra is never
				// null.
				error.putExtra("me.drarevia.duaandazkar.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
				broadcast("me.drarevia.duaandazkar.FileDownloader.broadcast.ERROR", error);
			}
		} finally {
			// The connection is released in every outcome, including errors thrown before the
			// stream was opened.
			if(connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Every broadcast gets CATEGORY_DEFAULT and a copy of all extras from the given intent.
	 */
	private void broadcast(final String action, final Intent extras) {
		android.content.Intent intent = new android.content.Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(extras);
		android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Stopping the service before the download ends makes the worker stop at its next read, send
	 * CANCELLED and leave no partial file.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
