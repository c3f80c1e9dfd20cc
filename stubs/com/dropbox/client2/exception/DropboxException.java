// Stand-in for the Dropbox SDK's DropboxException: a plain replacement written from this project's callers; not the library.
package com.dropbox.client2.exception;

/**
 * A failed storage operation. Checked, as the callers catch it.
 */
public class DropboxException extends Exception {
	private static final long serialVersionUID = 1L;

	public DropboxException(String message) {
		super(message);
	}

	public DropboxException(String message, Throwable cause) {
		super(message, cause);
	}
}
