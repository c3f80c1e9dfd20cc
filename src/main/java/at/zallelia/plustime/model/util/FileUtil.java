package at.zallelia.plustime.model.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A utility class for the picture files of drugs.
 */
public final class FileUtil {

	/** private constructor for Utility class */
	private FileUtil() {
	}

	/**
	 * Creates a new, uniquely named, empty image file in the public pictures directory, e.g.
	 * IMG_20240131_142501_123456.jpg, for the camera to write into.
	 *
	 * @return the file URI of the new file
	 * @throws IOException if the directory is not available or the file cannot be created
	 */
	public static Uri createImageFileAsUri() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		File image = File.createTempFile("IMG_" + timeStamp + "_", ".jpg", dir);
		return Uri.fromFile(image);
	}

	/**
	 * Returns the path of a file URI as it is. A content URI, e.g. from the gallery, is looked up
	 * in its data column.
	 *
	 * @return the path of the file, or null if the content URI has no such entry
	 */
	public static String getRealPathFromURI(Activity activity, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor c = activity.getContentResolver().query(uri, projection, null, null, null);
		if (c == null) {
			return null;
		}
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
		} finally {
			c.close();
		}
	}

	/**
	 * Decodes the picture at a quarter of its width and height, e.g. 2000x1600 becomes 500x400,
	 * so the full photo is never held in memory.
	 *
	 * @return the bitmap, or null if the file cannot be found or decoded
	 */
	public static Bitmap decodeQuarterSize(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 4;
		return BitmapFactory.decodeFile(path, options);
	}
}
