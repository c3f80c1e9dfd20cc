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
 * A storage path such as {@code "/name"} maps to a file below that folder; paths leading out of it are
 * refused. Only the latest revision of a file is kept.
 */
public class DropboxAPI<SESS_T extends Session> {
	private static final String DIR_PROPERTY = "dropbox.stub.dir";
	private static final String DEFAULT_DIR_NAME = "dropbox-stub";
	private static final int BUFFER_SIZE = 8192;

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/**
	 * Stores {@code length} bytes read from {@code stream} under {@code path}, replacing an existing file.
	 * The stream is not closed. {@code parentRev} is ignored: the stand-in always overwrites.
	 *
	 * @param listener may be null
	 * @return the stored file's entry
	 * @throws DropboxException if the path is invalid, the stream ends early or writing fails
	 */
	public Entry putFile(String path, InputStream stream, long length, String parentRev,
			ProgressListener listener) throws DropboxException {
		if (stream == null || length < 0) {
			throw new DropboxException("No data to upload to " + path);
		}
		File file = fileFor(path);
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new DropboxException("Cannot create folder " + dir);
		}
		File temp = null;
		try {
			temp = File.createTempFile(".upload-", ".tmp", dir);
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				long done = 0;
				while (done < length) {
					int n = stream.read(buffer, 0, (int) Math.min(buffer.length, length - done));
					if (n < 0) {
						throw new DropboxException("Stream ended after " + done + " of " + length + " bytes");
					}
					out.write(buffer, 0, n);
					done += n;
					if (listener != null) {
						listener.onProgress(done, length);
					}
				}
			} finally {
				out.close();
			}
			if (!temp.renameTo(file)) {
				throw new DropboxException("Cannot store " + path);
			}
			temp = null;
		} catch (IOException e) {
			throw new DropboxException("Cannot store " + path, e);
		} finally {
			if (temp != null) {
				temp.delete();
			}
		}
		Entry entry = new Entry();
		entry.rev = revisionOf(file);
		return entry;
	}

	/**
	 * Opens the file stored under {@code path}.
	 *
	 * @param rev null for the latest revision, which is the only one kept
	 * @throws DropboxException if there is no such file (or no such revision)
	 */
	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		File file = fileFor(path);
		if (!file.isFile()) {
			throw new DropboxException("File not found: " + path);
		}
		if (rev != null && !rev.equals(revisionOf(file))) {
			throw new DropboxException("Revision " + rev + " not found: " + path);
		}
		try {
			return new DropboxInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			throw new DropboxException("Cannot read " + path, e);
		}
	}

	/**
	 * Removes the file stored under {@code path}.
	 *
	 * @throws DropboxException if there is no such file or it cannot be removed
	 */
	public void delete(String path) throws DropboxException {
		File file = fileFor(path);
		if (!file.isFile()) {
			throw new DropboxException("File not found: " + path);
		}
		if (!file.delete()) {
			throw new DropboxException("Cannot delete " + path);
		}
	}

	private static File fileFor(String path) throws DropboxException {
		String relative = path == null ? "" : path;
		while (relative.startsWith("/")) {
			relative = relative.substring(1);
		}
		if (relative.length() == 0) {
			throw new DropboxException("Invalid path: " + path);
		}
		String dirName = System.getProperty(DIR_PROPERTY);
		File root = dirName != null ? new File(dirName)
				: new File(System.getProperty("java.io.tmpdir"), DEFAULT_DIR_NAME);
		File file = new File(root, relative);
		try {
			String rootPath = root.getCanonicalPath() + File.separator;
			if (!file.getCanonicalPath().startsWith(rootPath)) {
				throw new DropboxException("Invalid path: " + path);
			}
		} catch (IOException e) {
			throw new DropboxException("Invalid path: " + path, e);
		}
		return file;
	}

	private static String revisionOf(File file) {
		return Long.toHexString(file.lastModified()) + Long.toHexString(file.length());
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
