// Stand-in for the Dropbox SDK's Session: a plain replacement written from this project's callers; not the library.
package com.dropbox.client2.session;

/**
 * A sign-in session with the (stand-in) cloud storage.
 */
public interface Session {

	/** Which part of the storage the app may use. */
	public enum AccessType {
		DROPBOX, APP_FOLDER
	}
}
