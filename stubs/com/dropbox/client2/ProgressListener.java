// Stand-in for the Dropbox SDK's ProgressListener: a plain replacement written from this project's callers; not the library.
package com.dropbox.client2;

/**
 * Told how far an upload has got. The project passes null.
 */
public abstract class ProgressListener {

	/**
	 * @param bytes bytes transferred so far
	 * @param total bytes to transfer in all
	 */
	public abstract void onProgress(long bytes, long total);
}
