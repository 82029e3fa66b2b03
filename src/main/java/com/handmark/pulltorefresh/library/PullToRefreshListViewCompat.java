package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;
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
		return new InternalListView(context, attrs);
	}

	/** 同 PullToRefreshListView.InternalListViewSDK9 */
	final class InternalListView extends ListViewCompat implements EmptyViewMethodAccessor {

		private boolean mAddedLvFooter = false;

		public InternalListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
			OverscrollHelper.overScrollBy(PullToRefreshListViewCompat.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);
			return returnValue;
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			// 同库里的做法：有头尾视图且列表为空时部分机型会越界
			try {
				super.dispatchDraw(canvas);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			try {
				return super.dispatchTouchEvent(ev);
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		public void setAdapter(ListAdapter adapter) {
			// 尾部加载视图在最后时刻加入
			mAddedLvFooter = addFooterLoadingFrame(this, mAddedLvFooter);
			super.setAdapter(adapter);
		}

		@Override
		public void setEmptyView(View emptyView) {
			PullToRefreshListViewCompat.this.setEmptyView(emptyView);
		}

		@Override
		public void setEmptyViewInternal(View emptyView) {
			super.setEmptyView(emptyView);
		}
	}
}
