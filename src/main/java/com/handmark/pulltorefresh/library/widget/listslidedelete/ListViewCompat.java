package com.handmark.pulltorefresh.library.widget.listslidedelete;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 支持左滑删除的 ListView：按下时找到手指下的那一行，若它是 SlideView，就把本次手势的
 * 触摸事件都交给它。行横向滑动时列表自身不滚动、不触发点击。
 * 列表头尾（如下拉刷新的加载视图）不是 SlideView，会被跳过。
 */
public class ListViewCompat extends ListView {

	private SlideView mFocusedItemView;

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
}
