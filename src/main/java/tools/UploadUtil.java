/*
 * Sends one file in a single POST over HttpURLConnection and reads the whole reply as UTF-8 text.
 * The multipart body is written by hand in three steps: a part header built from a random boundary
 * and the file's name, the raw file bytes, then the closing boundary.
 */
package tools;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * Uploads a file as multipart/form-data (field "file") and returns the reply body. Any failure
 * gives "", never null. Runs off the main thread (doInBackground).
 */
public class UploadUtil {

	/**
	 * Twenty seconds, used both for connecting and for each read.
	 */
	private static final int TIME_OUT = 20 * 1000;
	private static final String LINE_END = "\r\n";

	public static String uploadFile(File file, String requestUrl) {
		// A random UUID as the boundary makes a clash with the file's own bytes very unlikely.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(requestUrl).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			// Part header: "--" and the boundary, a disposition naming the part "file" with the
			// file's own name, a binary content type, then the blank line that ends the headers.
			dos.write(("--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
					+ "Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
			InputStream is = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
			}
			is.close();
			// The CRLF ends the file data, and the boundary with a trailing "--" marks the last
			// part.
			dos.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			dos.flush();
			dos.close();

			// Any status except 200, such as 201 or 500, gives "" without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream input = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reuses the 8 KB buffer and len from the upload loop to collect the reply.
			while ((len = input.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			input.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
