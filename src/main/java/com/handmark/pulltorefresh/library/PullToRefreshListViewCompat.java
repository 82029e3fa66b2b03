package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.widget.listslidedelete.ListViewCompat;

/**
 * 下拉刷新 + 左滑删除列表，我的公告列表（MyAnnouncementFragment）使用。
 * 即 PullToRefreshListView，只是可刷新视图是 ListViewCompat；头尾加载视图同样作为 ListView 的
 * 头尾视图加入，所以调用方把点击位置减 1。
 */
public class PullToRefreshListViewCompat extends PullToRefreshSlideListBase<ListViewCompat> {

	public PullToRefreshListViewCompat(Context context) {
		super(context);
	}

	public PullToRefreshListViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListViewCompat(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshListViewCompat(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	protected ListViewCompat createListView(Context context, AttributeSet attrs) {
		return new ListViewCompat(context, attrs);
	}
}
