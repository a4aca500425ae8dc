package tools;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * Bitmap helpers for photos taken with the camera.
 */
public class BitmapUtils {

	/**
	 * The rotation in degrees that the photo's EXIF orientation asks for; 0 when it has none.
	 */
	public static int readPictureDegree(String path) {
		try {
			// A file with no orientation tag reads as ORIENTATION_NORMAL and gives 0.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			// Mirrored and transposed orientations also give 0.
			default:
				return 0;
			}
		} catch (IOException e) {
			// An unreadable file gives 0, so the photo is not rotated.
			e.printStackTrace();
			return 0;
		}
	}
}
