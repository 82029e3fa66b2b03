package com.handmark.pulltorefresh.library.widget.listslidedelete;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshSlideListBase;
import com.handmark.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * 支持左滑删除的 ListView：按下时找到手指下的那一行，若它是 SlideView，就把本次手势的
 * 触摸事件都交给它。行横向滑动时列表自身不滚动、不触发点击。
 * 列表头尾（如下拉刷新的加载视图）不是 SlideView，会被跳过。
 * 作为下拉刷新列表的可刷新视图时，它像库里 PullToRefreshListView 的内部 ListView 一样
 * 把越界滚动、空视图和底部加载视图交给外层。
 */
public class ListViewCompat extends ListView implements EmptyViewMethodAccessor {

	private SlideView mFocusedItemView;
	private PullToRefreshSlideListBase<?> mWrapper;
	private boolean mAddedLvFooter = false;

	public ListViewCompat(Context context) {
		super(context);
	}

	public ListViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewCompat(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mFocusedItemView = null;
			int position = pointToPosition((int) event.getX(), (int) event.getY());
			if (position != INVALID_POSITION) {
				View child = getChildAt(position - getFirstVisiblePosition());
				if (child instanceof SlideView) {
					mFocusedItemView = (SlideView) child;
				}
			}
		}

		if (mFocusedItemView != null) {
			mFocusedItemView.onRequireTouchEvent(event);
			if (mFocusedItemView.isSliding()) {
				// 横向滑动中：让列表取消按下/滚动状态，不把这次手势当作点击
				MotionEvent cancel = MotionEvent.obtain(event);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	public void setPullToRefreshWrapper(PullToRefreshSlideListBase<?> wrapper) {
		mWrapper = wrapper;
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
			int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
				scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
		if (mWrapper != null) {
			OverscrollHelper.overScrollBy(mWrapper, deltaX, scrollX, deltaY, scrollY, isTouchEvent);
		}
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
		if (mWrapper != null) {
			mAddedLvFooter = mWrapper.addFooterLoadingFrame(this, mAddedLvFooter);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void setEmptyView(View emptyView) {
		if (mWrapper != null) {
			mWrapper.setEmptyView(emptyView);
		} else {
			super.setEmptyView(emptyView);
		}
	}

	@Override
	public void setEmptyViewInternal(View emptyView) {
		super.setEmptyView(emptyView);
	}
}
