package me.drarevia.duaandazkar;

import java.io.File;

/**
 * Deletes the given file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleter extends android.os.AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return (new File(paths[0])).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if(callback != null)
			callback.onResult(success);
	}
}
