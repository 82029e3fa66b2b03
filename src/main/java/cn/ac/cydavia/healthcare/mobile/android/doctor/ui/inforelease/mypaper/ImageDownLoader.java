/*
 * Holds a two-thread executor that cancelTasks() shuts down and then drops. A second call
 * therefore does nothing, and no method here submits work once the field is null.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.mypaper;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 图片下载器：下载任务在一个小线程池里执行，页面销毁时 cancelTasks() 取消未完成的任务。
 * 现在只有 CaseShootMainFragment 用它（创建，并在 onDestroy 里 cancelTasks）。
 */
public class ImageDownLoader {
	private Context context;
	private ExecutorService mImageThreadPool;

	public ImageDownLoader(Context context) {
		this.context = context;
		this.mImageThreadPool = Executors.newFixedThreadPool(2);
	}

	/** 取消正在执行和等待中的下载任务 */
	public synchronized void cancelTasks() {
		if (mImageThreadPool != null) {
			// shutdownNow interrupts running tasks and discards queued ones. Nulling the field
			// afterwards turns repeat calls into no-ops.
			mImageThreadPool.shutdownNow();
			mImageThreadPool = null;
		}
	}
}
