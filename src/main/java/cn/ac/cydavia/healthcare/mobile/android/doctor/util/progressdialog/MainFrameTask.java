/*
 * Keeps the dialog open by parking a background thread on a one-count latch. Whichever comes first
 * releases it: stopProgressDialog, cancel or the timeout. The main-thread callback then closes the
 * dialog.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 显示"加载中"提示框的异步任务：execute() 后显示带 message 的提示框，
 * 直到调用 stopProgressDialog()、任务被 cancel，或超过 LOADING_TIMEOUT 毫秒。
 * 真正的网络请求由调用者另起线程完成，结果回来后调用 stopProgressDialog()。
 */
public class MainFrameTask extends AsyncTask<Integer, Integer, Integer> {

	/** 最长显示时间(毫秒) */
	public static final int LOADING_TIMEOUT = 20000;

	private CustomProgress progressDialog;
	private final Context context;
	private final String message;
	private final CountDownLatch stopped = new CountDownLatch(1);

	public MainFrameTask(Context context, String message) {
		this.context = context;
		this.message = message;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new CustomProgress(context, message, false);
		progressDialog.startProgressDialog();
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		try {
			// Returns after LOADING_TIMEOUT even if nothing counts down, so the dialog stays up at
			// most 20 seconds.
			stopped.await(LOADING_TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// cancel(true)
		}
		return null;
	}

	@Override
	protected void onPostExecute(Integer result) {
		stopProgressDialog();
	}

	@Override
	protected void onCancelled() {
		stopProgressDialog();
	}

	/**
	 * 关闭提示框并结束任务(在主线程调用)
	 */
	public void stopProgressDialog() {
		// Counting down again has no effect, and the field is cleared after dismissing, so a
		// second call, or the later onPostExecute, does nothing more.
		stopped.countDown();
		if (progressDialog != null) {
			progressDialog.stopProgressDialog();
			progressDialog = null;
		}
	}
}
