/*
 * Deletes the first given path on a background thread and reports File.delete's result to the
 * listener on the main thread.
 */
package com.renvafen.maqarit19;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it went.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	interface DeletionListener
	{
		void onDeleted(boolean success);
	}

	private final DeletionListener listener;

	FileDeleter(DeletionListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		// False when the file is missing or could not be deleted; any extra paths are ignored.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		listener.onDeleted(success);
	}
}
