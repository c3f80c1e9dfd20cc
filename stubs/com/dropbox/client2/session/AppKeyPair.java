// Stand-in for the Dropbox SDK's AppKeyPair: a plain replacement written from this project's callers; not the library.
package com.dropbox.client2.session;

/**
 * The app's key and secret. The stand-in accepts any values.
 */
public class AppKeyPair {
	private final String mKey;
	private final String mSecret;

	public AppKeyPair(String key, String secret) {
		mKey = key;
		mSecret = secret;
	}
}
