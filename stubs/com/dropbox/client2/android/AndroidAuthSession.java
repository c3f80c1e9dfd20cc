// Stand-in for the Dropbox Android SDK's AndroidAuthSession: a plain replacement written from this project's callers; not the library.
package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

/**
 * The sign-in session. The stand-in accepts any app key and any token and talks to no server.
 */
public class AndroidAuthSession implements Session {
	private final AppKeyPair mAppKeyPair;
	private final Session.AccessType mAccessType;
	private AccessTokenPair mAccessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType accessType) {
		mAppKeyPair = appKeyPair;
		mAccessType = accessType;
	}

	/** Signs in with the given token (any token is accepted). */
	public synchronized void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
	}

	/** Signs out: forgets the token. */
	public synchronized void unlink() {
		mAccessTokenPair = null;
	}
}
