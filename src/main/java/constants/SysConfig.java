package constants;

import android.os.Environment;

/**
 * Settings of the app: the backend hosts, the role codes, the share SDK keys and the local paths.
 */
public class SysConfig {

	// Base URL of the backend, without a trailing "/". A setting: a start or test points it at
	// the server in use, and then sets discover as well.
	public static String APIhost = "http://127.0.0.1:8080";
	// Base URL of the image upload service.
	public static String Imghost = "http://127.0.0.1:8080";
	// The UnionPay transaction-number service (RenterPaymentMethodActivity). A setting, like
	// APIhost.
	public static String TNhost = "http://202.101.25.178:8080";
	// The discover page, shown in a WebView. It is built from APIhost when the class loads, so
	// whoever changes APIhost sets this too.
	public static String discover = APIhost + "/app/discover";

	// Order roles, as passed in the "Role" extra. 0 is neither.
	public static final int RENTER = 1;
	public static final int OWNER = 2;

	public static final String wxAppId = "wxdalrinex";
	public static final String sinaAppKey = "dalrinex";

	// The app's directory on the SD card, ending in "/".
	public static final String SDCardPath = Environment
			.getExternalStorageDirectory() + "/dalrinex/";
	// The file the camera and the crop write a photo to.
	public static final String IMAGE_FILE_Path = SDCardPath + "temp.jpg";
	public static final String IMAGE_FILE_URI = "file://" + IMAGE_FILE_Path;

}
