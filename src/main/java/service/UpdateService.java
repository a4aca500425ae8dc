/*
 * Bound service that downloads a file over HTTP on a worker thread and shows the progress in a
 * status-bar notification. A client binds, gets the instance from UpdateBinder, calls initNoti to
 * build the notification, then calls downLoad. The worker posts messages to handler, which updates
 * or cancels the notification. Message 0 carries a percentage in arg1, message 1 means the file
 * was written and sends a broadcast, and message -1 means the download failed.
 */
package service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import cn.dalrinex.MainActivity;
import cn.dalrinex.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tools.UtilsTools;

public class UpdateService extends Service {

	private NotificationManager manager;
	private Notification notification;
	private UpdateBinder binder = new UpdateBinder();
	private final int NOTI_ID = 0;
	private int currentProgress;

	/**
	 * Handler() binds to the Looper of the thread that creates the service, so messages sent from
	 * the download thread are handled there. initNoti must already have set manager and
	 * notification before the first progress message arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				currentProgress = msg.arg1;
				// At 100 the view keeps its last text and bar, and notify only re-posts it.
				// Message 1 then removes it.
				if (currentProgress < 100) {
					notification.contentView.setTextViewText(
							R.id.downloadContent, "当前进度" + currentProgress
									+ "% ");
					notification.contentView.setProgressBar(
							R.id.downloadProgress, 100, currentProgress, false);
				}
				manager.notify(NOTI_ID, notification);
				break;
			case 1:
				manager.cancel(NOTI_ID);
				sendBroadcast(new Intent("cn.service.DOWNLOAD_OK"));
				break;
			case -1:
				manager.cancel(NOTI_ID);
				UtilsTools.MsgBox(UpdateService.this, "下载失败");
				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent i) {
		return binder;
	}

	public class UpdateBinder extends Binder {
		public UpdateService getService() {
			return UpdateService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns at once because loadFile runs on a new thread, so the outcome reaches the caller
	 * only through handler messages.
	 */
	public void downLoad(final String url, final String filePath,
			final String appName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				loadFile(url, filePath, appName);
			}
		}).start();
	}

	public void initNoti() {
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.about_logo, "正在下载",
				System.currentTimeMillis());
		// FLAG_NO_CLEAR stops the user from clearing the notification while the download runs.
		// Only the cancel calls in handler remove it.
		notification.flags = Notification.FLAG_NO_CLEAR;
		RemoteViews contentView = new RemoteViews(getPackageName(),
				R.layout.download_notification_layout);
		contentView.setTextViewText(R.id.downloadContent, "当前进度"
				+ currentProgress + "% ");
		contentView.setProgressBar(R.id.downloadProgress, 100, 0, false);
		Intent intent = new Intent(UpdateService.this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent,
				0);
		notification.contentIntent = pendIntent;
		notification.contentView = contentView;
		manager.notify(NOTI_ID, notification);
	}

	private void loadFile(String urlSrc, String filePath, String appName) {
		HttpClient hc = new DefaultHttpClient();
		HttpGet get = new HttpGet(urlSrc);
		try {
			HttpResponse response = hc.execute(get);
			HttpEntity entity = response.getEntity();
			float length = entity.getContentLength();
			InputStream is = entity.getContent();
			FileOutputStream fos = null;
			if (is != null) {
				File file = new File(filePath, appName);
				fos = new FileOutputStream(file);
				byte[] bt = new byte[1024];
				int i = 0;
				int progresCount = 0;
				int times = 0;
				// times counts skipped reads up to 125, and only the next read falls through.
				// Progress is therefore checked every 126 reads (129,024 bytes when each read
				// fills the buffer), or as soon as the written size equals the content length.
				while ((i = is.read(bt)) > 0) {
					fos.write(bt, 0, i);
					long tempFileLength = file.length();
					if (times != 125 && tempFileLength != length) {
						times++;
						continue;
					}
					// Example: 129,024 bytes written of a 1,290,240-byte entity gives 12,902,400 /
					// 1,290,240 = 10. A message goes out only when this percentage rises above the
					// last one sent.
					int progress = (int) (tempFileLength * 100 / length);
					if (progresCount < progress) {
						progresCount = progress;
						Message msg = new Message();
						msg.what = 0;
						msg.arg1 = progresCount;
						handler.sendMessage(msg);
					}
					times = 0;
				}
			}
			handler.sendEmptyMessage(1);
			fos.flush();
			fos.close();
			is.close();
		} catch (Exception e) {
			handler.sendEmptyMessage(-1);
		}
	}
}
