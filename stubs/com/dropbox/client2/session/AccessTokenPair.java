// Stand-in for the Dropbox SDK's AccessTokenPair: a plain replacement written from this project's callers; not the library.
package com.dropbox.client2.session;

/**
 * A user's access token and secret. The stand-in accepts any values.
 */
public class AccessTokenPair {
	private final String mKey;
	private final String mSecret;

	public AccessTokenPair(String key, String secret) {
		mKey = key;
		mSecret = secret;
	}
}
