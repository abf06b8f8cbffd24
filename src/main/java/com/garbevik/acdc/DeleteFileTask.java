package com.garbevik.acdc;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the callback on the main thread whether it is
 * gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that is already gone counts as deleted.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (null != callback) {
			callback.onDeleteFinished(success);
		}
	}
}
