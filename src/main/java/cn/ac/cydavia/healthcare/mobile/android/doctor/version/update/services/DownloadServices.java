/*
 * Downloads an update package for each start request on its own thread and shows progress in a
 * notification keyed by notifyId. The worker posts one message carrying notifyId, startId and the
 * file to a main-thread Handler. That Handler switches the notification to done or failed, opens
 * the installer on success and calls stopSelf for that startId. stopSelf(int) stops only when its
 * startId is the latest one delivered, so overlapping requests keep the service alive until the
 * newest one finishes.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.version.update.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包：读取 extras 中的 int "notifyId" 和 String "url"，在子线程里把文件下载到外部缓存目录，
 * 通知栏显示进度；下载完成后打开安装界面，通知栏也可点击安装。
 */
public class DownloadServices extends Service {

	private static final String CHANNEL_ID = "download";
	private static final int DOWNLOAD_OK = 1;
	private static final int DOWNLOAD_FAIL = 2;

	private NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 notifications need a channel, so one low-importance channel is created
		// before the first notify.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "版本更新",
					NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A start without a url is dropped at once; START_NOT_STICKY keeps the system from
		// restarting the service with a null Intent after killing it.
		if (intent == null || intent.getStringExtra("url") == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final int notifyId = intent.getIntExtra("notifyId", 0);
		final String url = intent.getStringExtra("url");
		showNotification(notifyId, "正在下载", 0, null);
		new Thread() {
			public void run() {
				File file = download(notifyId, url);
				Message msg = mhandler.obtainMessage();
				msg.what = file != null ? DOWNLOAD_OK : DOWNLOAD_FAIL;
				msg.arg1 = notifyId;
				msg.arg2 = startId;
				msg.obj = file;
				mhandler.sendMessage(msg);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * Created while the service is constructed on the main thread, so handleMessage runs there and
	 * may start activities and post notifications.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_OK:
				Intent install = getInstallIntent((File) msg.obj);
				// notifyId doubles as the request code so each download keeps its own
				// PendingIntent; FLAG_UPDATE_CURRENT refreshes its Intent when an id is reused.
				PendingIntent pi = PendingIntent.getActivity(DownloadServices.this, msg.arg1,
						install, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				showNotification(msg.arg1, "下载完成，点击安装", 100, pi);
				startActivity(install);
				break;
			case DOWNLOAD_FAIL:
				showNotification(msg.arg1, "下载失败", -1, null);
				break;
			}
			stopSelf(msg.arg2);
		};
	};

	/**
	 * 下载到外部缓存目录（不可用时用内部缓存目录），成功返回文件，失败返回 null。
	 */
	private File download(int notifyId, String url) {
		File dir = getExternalCacheDir();
		if (dir == null) {
			dir = getCacheDir();
		}
		// The name is the last URL segment without its query, so ".../app.apk?v=3" becomes
		// "app.apk", and a URL ending in "/" falls back to "update.apk"; a file with the same name
		// is overwritten.
		String name = url.substring(url.lastIndexOf('/') + 1);
		if (name.indexOf('?') >= 0) {
			name = name.substring(0, name.indexOf('?'));
		}
		if (name.equals("")) {
			name = "update.apk";
		}
		File file = new File(dir, name);
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			int lastPercent = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				done += len;
				// getContentLength is -1 when the server sends no length, which skips all progress
				// updates.
				if (total > 0) {
					// The long product avoids int overflow on large files: with total 1,000,000
					// and done 52,000 the percent is 5, so the first update fires, and the next
					// waits for 10 or more.
					int percent = (int) (done * 100 / total);
					// 每增加 5% 刷新一次通知
					if (percent >= lastPercent + 5) {
						lastPercent = percent;
						showNotification(notifyId, "正在下载 " + percent + "%", percent, null);
					}
				}
			}
			out.flush();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed transfer deletes whatever was written, so no partial package stays in the
			// cache.
			file.delete();
			return null;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 打开安装界面的 Intent。Android 7.0 起文件须经 FileProvider 共享。
	 */
	private Intent getInstallIntent(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= 24) {
			// The authority must match a FileProvider declared for this package, and the read
			// grant lets the installer open the content Uri.
			uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(file);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// NEW_TASK is required because the activity is started from a Service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * 显示或更新下载通知。progress 为 -1 时不显示进度条。
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(int notifyId, String text, int progress, PendingIntent pi) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle("版本更新")
				.setContentText(text)
				.setOnlyAlertOnce(true);
		// Progress 0 to 99 shows an ongoing bar; 100 and -1 switch to the done icon and let a tap
		// clear the notification.
		if (progress >= 0 && progress < 100) {
			builder.setProgress(100, progress, false).setOngoing(true);
		}
		if (progress == 100 || progress < 0) {
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setAutoCancel(true);
		}
		if (pi != null) {
			builder.setContentIntent(pi);
		}
		notificationManager.notify(notifyId, builder.build());
	}
}
