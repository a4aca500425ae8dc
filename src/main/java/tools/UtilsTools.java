package tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Common helpers: messages, resource arrays, time conversion, version, phone check, image paths
 * and round avatars. Times from the server are epoch seconds; picked times are
 * "yyyy年MM月dd日HH:mm".
 */
public class UtilsTools {

	/**
	 * The Chinese date pattern of picked times, such as "2025年01月02日08:30".
	 */
	private static final String PICKED_TIME = "yyyy年MM月dd日HH:mm";

	public static void MsgBox(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static String[] getArrContent(Context context, int resId) {
		return context.getResources().getStringArray(resId);
	}

	/**
	 * A picked time to epoch seconds as text; text that is no time (a placeholder label) gives
	 * "0".
	 */
	public static String String_to_Timestamp2(String time) {
		try {
			// Parsed in the default time zone; dividing milliseconds by 1000 gives seconds.
			return String.valueOf(new SimpleDateFormat(PICKED_TIME).parse(time).getTime() / 1000);
		} catch (ParseException e) {
			return "0";
		}
	}

	/**
	 * Epoch seconds to "yyyy-MM-dd HH:mm:ss".
	 */
	public static String Timestamp_to_String(String time) {
		return format("yyyy-MM-dd HH:mm:ss", time);
	}

	/**
	 * Epoch seconds to a date, "yyyy-MM-dd".
	 */
	public static String Timestamp_to_String1(String time) {
		return format("yyyy-MM-dd", time);
	}

	public static String Timestamp_to_String2(String time) {
		return format("yyyy-MM-dd HH:mm:ss", time);
	}

	/**
	 * Epoch seconds to "MM-dd HH:mm", one end of a time range.
	 */
	public static String Timestamp_to_String3(String time) {
		return format("MM-dd HH:mm", time);
	}

	private static String format(String pattern, String time) {
		// The text must be decimal seconds. Empty or non-numeric text throws
		// NumberFormatException. In UTC, "86400" formats as "1970-01-02".
		return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(time) * 1000));
	}

	public static long GetCurrentTime() {
		return System.currentTimeMillis();
	}

	public static String GetCurrentFormatTime() {
		// Local time, formatted in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String GetAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The package's own name is always installed, so this branch only satisfies the
			// checked exception.
			return "";
		}
	}

	/**
	 * An 11-digit mainland mobile number starting with 1.
	 */
	public static boolean isMobileNO(String mobiles) {
		// "13800000001" matches. "+8613800000001" does not, and neither does the 10-digit
		// "1380000000".
		return Pattern.matches("^1\\d{10}$", mobiles);
	}

	/**
	 * The file path behind a gallery content:// uri or a camera file:// uri.
	 */
	public static String getImageAbsolutePath(Context context, Uri uri) {
		// A file uri already holds the path.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Gallery uris are resolved through the DATA column. With no cursor or no row, the result
		// is null.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * The largest centred circle of the bitmap, outside it transparent.
	 */
	public static Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// For a 600×400 image, size is 400, left is 100 and top is 0. The source rect is then
		// (100,0,500,400).
		int size = Math.min(width, height);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The circle must be drawn first, because SRC_IN keeps the bitmap only where the canvas
		// already has pixels.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		canvas.drawBitmap(bitmap, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return output;
	}

	/**
	 * Milliseconds from start to end, both picked times.
	 */
	public static long getDataExplan(String start, String end) {
		SimpleDateFormat format = new SimpleDateFormat(PICKED_TIME);
		try {
			// If either text fails to parse, the result is 0. An end before the start gives a
			// negative value.
			return format.parse(end).getTime() - format.parse(start).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * A duration in milliseconds as "N 天", or "N 天 H 小时" when hours remain.
	 */
	public static String miSecondToDay(long ms) {
		// 90,000,000 ms gives 1 day with 3,600,000 ms left, which is 1 hour, so "1 天 1 小时".
		// Minutes are dropped.
		long day = ms / (24 * 3600 * 1000L);
		long hour = ms % (24 * 3600 * 1000L) / (3600 * 1000L);
		// Under one full hour left over, the hours are left out, so 3,599,999 ms gives "0 天".
		if (hour > 0) {
			return day + " 天 " + hour + " 小时";
		}
		return day + " 天";
	}
}
