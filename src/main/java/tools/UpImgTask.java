/*
 * Uploads one file as the raw body of an HTTP POST on a background thread while a non-cancelable
 * progress dialog is shown. execute takes the URL first and the file path second. doInBackground
 * returns the server's response text, or null on any failure, and onPostExecute shuts down the
 * client and dismisses the dialog.
 */
package tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class UpImgTask extends AsyncTask<String, String, String> {

	private DefaultHttpClient httpClient = null;
	private Context context = null;
	private String pPath = null;
	private CustomProgressDialog progressDialog = null;

	public UpImgTask(Context c) {
		this.context = c;
	}

	@Override
	protected void onPreExecute() {
		startProgressDialog();
		progressDialog.setCancelable(false);
	}

	@Override
	protected String doInBackground(String... params) {

		BasicHttpParams httpParams = new BasicHttpParams();
		// Connecting may take up to 5 seconds, and each wait for response data up to 20 seconds.
		// After that an exception ends the upload with a null result.
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,
				HttpVersion.HTTP_1_1);
		httpClient = new DefaultHttpClient(httpParams);
		String serverResponse = null;
		HttpEntity resEntity;

		try {
			String url = params[0];
			HttpPost httppost = new HttpPost(url);
			pPath = params[1];
			File file = new File(pPath);
			FileEntity fileEntity = new FileEntity(file, "binary/octet-stream");
			httppost.setEntity(fileEntity);
			httppost.setEntity(fileEntity);
			HttpResponse response = httpClient.execute(httppost);
			StatusLine sl = response.getStatusLine();

			// Only status 200 yields a body; any other status leaves serverResponse null.
			if (sl.getStatusCode() == 200) {
				resEntity = response.getEntity();
				if (resEntity != null) {
					serverResponse = EntityUtils.toString(resEntity);
					if (resEntity != null) {
						resEntity.consumeContent();
					}
				}
			}
		} catch (Exception e) {
			Log.e("UP_event", e.toString());
			serverResponse = null;
		}
		return serverResponse;
	}

	/**
	 * onPostExecute runs on the UI thread after doInBackground, which created httpClient before
	 * its try block.
	 */
	@Override
	protected void onPostExecute(String result) {
		// 网络交互结束时, 必须立即调用
		httpClient.getConnectionManager().shutdown();
		stopProgressDialog();
	}

	/**
	 * Creates the dialog once, so repeated calls only show it again. stopProgressDialog clears the
	 * reference, so the next start builds a new dialog.
	 */
	private void startProgressDialog() {
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(context);
			progressDialog.setMessage("正在上传....");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
