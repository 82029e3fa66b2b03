package com.handmark.pulltorefresh.library.widget.listslidedelete;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 我的论文列表用的左滑删除 ListView，行为与 ListViewCompat 相同
 * （行是 MyPaperAdapter 生成的 SlideView）。
 */
public class ListViewCompatMyPaper extends ListViewCompat {

	public ListViewCompatMyPaper(Context context) {
		super(context);
	}

	public ListViewCompatMyPaper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListViewCompatMyPaper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
