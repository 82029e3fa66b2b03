/*
 * Wraps View.postOnAnimation, which runs the runnable on the next animation frame and exists only
 * from API 16, as @TargetApi marks.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.caseshoot.viewphoto;

import android.annotation.TargetApi;
import android.view.View;

@TargetApi(16)
public class SDK16
{

	/**
	 * 用于4.1系统以上的View的post动画
	 * 
	 * @param view
	 *            view的实例(必须)
	 * @param runnable
	 *            所要运行的实例(必须)
	 */
	public static void postOnAnimation(View view, Runnable runnable)
	{
		view.postOnAnimation(runnable);
	}
}
