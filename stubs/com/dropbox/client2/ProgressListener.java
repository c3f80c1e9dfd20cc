// Stand-in for the Dropbox SDK's ProgressListener: a plain replacement written from this project's callers; not the library.
package com.dropbox.client2;

/**
 * Would be told how far an upload has got; the project passes null.
 */
public abstract class ProgressListener {
}
