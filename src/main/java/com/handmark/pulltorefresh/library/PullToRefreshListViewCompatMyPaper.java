package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.widget.listslidedelete.ListViewCompatMyPaper;

/**
 * 下拉刷新 + 左滑删除列表，我的论文列表（MyPaperFragment）使用。
 * 即 PullToRefreshListView，只是可刷新视图是 ListViewCompatMyPaper；头尾加载视图同样作为 ListView 的
 * 头尾视图加入，所以调用方把点击位置减 1。
 */
public class PullToRefreshListViewCompatMyPaper extends PullToRefreshSlideListBase<ListViewCompatMyPaper> {

	public PullToRefreshListViewCompatMyPaper(Context context) {
		super(context);
	}

	public PullToRefreshListViewCompatMyPaper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshListViewCompatMyPaper(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshListViewCompatMyPaper(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	protected ListViewCompatMyPaper createListView(Context context, AttributeSet attrs) {
		return new ListViewCompatMyPaper(context, attrs);
	}
}
