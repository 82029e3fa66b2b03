package cn.ac.cydavia.healthcare.mobile.android.doctor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 滚动到底自动加载更多的 ListView：最后一条数据出现时调用 OnLoadListener.onLoad()。
 * 调用方在数据回来后调用 onLoadComplete() 和 setResultSize(本次条数)；
 * 条数少于 pageSize 表示没有更多了，之后不再触发加载。
 * 不加头部视图（调用方直接用点击位置取数据）；底部是一行不可点击的提示文字。
 */
public class AutoListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnLoadListener {
		public void onLoad();
	}

	private OnLoadListener onLoadListener;
	private int pageSize = 10;
	private boolean isLoading = false;
	private boolean isFull = false;
	private TextView footer;

	public AutoListView(Context context) {
		super(context);
		init(context);
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		footer = new TextView(context);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		footer.setPadding(pad, pad, pad, pad);
		footer.setGravity(Gravity.CENTER);
		footer.setTextSize(14);
		footer.setTextColor(0xFF999999);
		footer.setText("");
		// 不可选中，点击不会触发 OnItemClickListener
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/** 每页条数，用来判断是否已全部加载 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/** 一次加载结束（成功或失败）后调用 */
	public void onLoadComplete() {
		isLoading = false;
	}

	/** 本次加载回来的条数；少于 pageSize 表示没有更多 */
	public void setResultSize(int resultSize) {
		isFull = resultSize < pageSize;
		if (isFull) {
			footer.setText(resultSize == 0 && getAdapterDataCount() == 0 ? "暂无数据" : "已全部加载");
		} else {
			footer.setText("上拉加载更多");
		}
	}

	private int getAdapterDataCount() {
		return getCount() - getHeaderViewsCount() - getFooterViewsCount();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int dataCount = getAdapterDataCount();
		if (onLoadListener == null || isLoading || isFull || dataCount == 0) {
			return;
		}
		// 最后一条数据可见
		if (firstVisibleItem + visibleItemCount > dataCount - 1 + getHeaderViewsCount()) {
			isLoading = true;
			footer.setText("加载中...");
			onLoadListener.onLoad();
		}
	}
}
