/*
 * Signs requests by sorting the name=value pairs of a query or POST body, prefixing the method
 * name, hashing the result with SHA-1 and appending the first 32 hex digits as a signature
 * parameter. Only the image variant adds a GMT+8 hour stamp to the hashed text.
 */
package tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class Security {

	/**
	 * Appends the signature of the GET url to the url.
	 * 
	 * @param urlSrc
	 * @return
	 */
	public static String getSignedUrlForGET(String urlSrc) {
		return urlSrc + "&signature=" + getSignatureForGet(urlSrc);
	}

	/**
	 * Unlike the GET and IMG variants, no '&' is inserted before signature=, so any separator has
	 * to come from paramSrc itself.
	 */
	public static String getSignedParamForPOST(String paramSrc) {
		return paramSrc + "signature=" + getSignatureForPOST(paramSrc);
	}

	public static String getSignedParamForIMG(String paramSrc) {
		return paramSrc + "&signature=" + getSignatureForIMG(paramSrc);
	}

	private static String getSignatureForIMG(String urlSrc) {
		String params = "";
		if (urlSrc.contains("?")) {
			params = getSortParamForGET(urlSrc);
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHH");
		df.setTimeZone(TimeZone.getTimeZone("GMT+8")); // 北京时区
		String time = df.format(new Date());
		// The yyyyMMddHH stamp makes this signature change once per hour. When there is no '?',
		// the hashed text is "POST&&" followed by the stamp.
		String fullParams = "POST" + "&" + params + "&" + time;
		String signature = "";
		try {
			signature = getSHA(fullParams);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return signature;
	}

	private static String getSignatureForGet(String src) {
		String params = "";
		if (src.contains("?")) {
			params = getSortParamForGET(src);
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHH");
		df.setTimeZone(TimeZone.getTimeZone("GMT+8")); // 北京时区
		// The formatted time is discarded, so the GET signature depends only on the sorted query.
		df.format(new Date());
		String fullParams = "GET" + "&" + params;
		String signature = "";
		try {
			signature = getSHA(fullParams);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return signature;
	}

	private static String getSignatureForPOST(String paramSrc) {
		String params = getSortParamForPOST(paramSrc);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+8")); // 北京时区
		sdf.format(new Date());
		String fullParams = "POST" + "&" + params;
		String signature = "";
		try {
			signature = getSHA(fullParams);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return signature;
	}

	/**
	 * Sorting makes the signature independent of parameter order: "x?b=2&a=1" yields "a=1&b=2".
	 * Everything after the first '?' is split on '&', and a single pair is returned unchanged.
	 */
	private static String getSortParamForGET(String src) {
		String strSorted = "";
		String[] stringArrays = src
				.substring(src.indexOf("?") + 1, src.length()).split("&");
		int Len = stringArrays.length;
		if (Len != 1) {
			Arrays.sort(stringArrays);
			for (int i = 0; i < Len - 1; i++) {
				strSorted += stringArrays[i] + "&";
			}
			strSorted += stringArrays[Len - 1];
		} else {
			strSorted = stringArrays[0].toString();
		}
		return strSorted;
	}

	private static String getSortParamForPOST(String src) {
		String strSorted = "";
		String[] stringArrays = src.split("&");
		int Len = stringArrays.length;
		if (Len != 1) {
			Arrays.sort(stringArrays);
			for (int i = 0; i < Len - 1; i++) {
				strSorted += stringArrays[i] + "&";
			}
			strSorted += stringArrays[Len - 1];
		} else {
			strSorted = stringArrays[0].toString();
		}
		return strSorted;
	}

	private static String getSHA(String val) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		// getBytes uses the platform default charset, so non-ASCII parameters are hashed in that
		// encoding.
		digest.update(val.getBytes());
		return convertToHexString(digest.digest());
	}

	private static String convertToHexString(byte data[]) {// byte转换为十六进制
		StringBuffer strBuffer = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF maps a negative byte into 0..255, and single digits get a leading
			// zero, so 0x0A becomes "0a".
			String stmp = Integer.toHexString(data[i] & 0XFF);// 截取后两位得到16进制数
			if (stmp.length() == 1) {
				strBuffer.append("0" + stmp);
			} else {
				strBuffer.append(Integer.toHexString(data[i] & 0XFF));
			}
		}
		// SHA-1 yields 20 bytes, which is 40 hex characters; only the first 32 are kept.
		return strBuffer.toString().substring(0, 32);
	}

	/**
	 * Formats bytes as uppercase pairs separated by colons, so {0x0A, 0xFF} becomes "0A:FF".
	 */
	private static String byte2hex(byte[] b) {
		String hs = "";
		for (int n = 0; n < b.length; n++) {
			String stmp = Integer.toHexString(b[n] & 0xff);
			if (stmp.length() == 1)
				hs = hs + "0" + stmp;
			else
				hs = hs + stmp;
			if (n < b.length - 1)
				hs = hs + ":";
		}
		return hs.toUpperCase();
	}
}
