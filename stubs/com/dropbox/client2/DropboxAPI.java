// Stand-in for the Dropbox SDK's DropboxAPI: a plain replacement written from this project's callers; not the library.
// The real SDK talks to retired servers; this one keeps the files in a local folder.
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.Session;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A small working replacement of the storage: files live in the folder named by the system property
 * {@code dropbox.stub.dir} (default: {@code dropbox-stub} in {@code java.io.tmpdir}), created on demand.
 * A storage path such as {@code "/name"} is a file of that folder.
 */
public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/**
	 * Stores {@code length} bytes read from {@code stream} under {@code path}, replacing an existing
	 * file. The stream is not closed; {@code parentRev} and {@code listener} are not used.
	 */
	public Entry putFile(String path, InputStream stream, long length, String parentRev,
			ProgressListener listener) throws DropboxException {
		File file = fileFor(path);
		file.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				for (long done = 0; done < length;) {
					int n = stream.read(buffer, 0, (int) Math.min(buffer.length, length - done));
					if (n < 0) {
						throw new DropboxException("Stream ended after " + done + " of " + length + " bytes");
					}
					out.write(buffer, 0, n);
					done += n;
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			throw new DropboxException("Cannot store " + path, e);
		}
		Entry entry = new Entry();
		entry.rev = Long.toHexString(file.lastModified());
		return entry;
	}

	/**
	 * Opens the file stored under {@code path}; only the latest revision is kept.
	 *
	 * @throws DropboxException if there is no such file
	 */
	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		try {
			return new DropboxInputStream(new FileInputStream(fileFor(path)));
		} catch (FileNotFoundException e) {
			throw new DropboxException("File not found: " + path, e);
		}
	}

	/**
	 * Removes the file stored under {@code path}.
	 *
	 * @throws DropboxException if there is no such file
	 */
	public void delete(String path) throws DropboxException {
		if (!fileFor(path).delete()) {
			throw new DropboxException("File not found: " + path);
		}
	}

	private static File fileFor(String path) {
		String dirName = System.getProperty("dropbox.stub.dir");
		File root = dirName != null ? new File(dirName) : new File(System.getProperty("java.io.tmpdir"), "dropbox-stub");
		return new File(root, path);
	}

	/** What is known about a stored file. */
	public static class Entry {
		/** The revision of the stored file. */
		public String rev;
	}

	/** A stream over a stored file. */
	public static class DropboxInputStream extends FilterInputStream {

		DropboxInputStream(InputStream in) {
			super(in);
		}
	}
}
