/*
 * Feeds a list of paper items into rows that slide aside to reveal a delete area. getView wraps
 * each inflated row in a SlideView, binds the image, title, summary and date, and tags the delete
 * area with the row position. onSlide keeps at most one row open at a time. Delete clicks go to
 * the listener set by setListOnClickListener.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.mypaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.DateUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;

import com.handmark.pulltorefresh.library.widget.listslidedelete.MyPaperItem;
import com.handmark.pulltorefresh.library.widget.listslidedelete.SlideView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class MyPaperAdapter extends BaseAdapter implements View.OnClickListener, SlideView.OnSlideListener {
	private List<MyPaperItem> mMessageItems;
	Context context;
	private SlideView mLastSlideViewWithStatusOn;
	private ViewHolder holder;

	/**
	 * Copies the given items into a new list, so later changes to the caller's list are not seen
	 * until notifyDataSetChanged(list) is called.
	 */
	public MyPaperAdapter(Context context, ArrayList<MyPaperItem> messageItemList) {
		this.context = context;
		mMessageItems = new ArrayList<MyPaperItem>();
		mMessageItems.addAll(messageItemList);
	}

	@Override
	public int getCount() {
		return mMessageItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessageItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Unlike the constructor, this keeps the caller's list object itself rather than a copy.
	 */
	public void notifyDataSetChanged(ArrayList<MyPaperItem> messageItemList) {
		mMessageItems = messageItemList;
		notifyDataSetChanged();
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view can be cast to SlideView because getView only ever returns SlideView
		// rows.
		SlideView slideView = (SlideView) convertView;
		if (slideView == null) {
			View itemView = LayoutInflater.from(context).inflate(R.layout.mypaper_list_adapter, null);
			slideView = new SlideView(context);
			slideView.setContentView(itemView);
			holder = new ViewHolder(slideView);
			slideView.setOnSlideListener(this);
			slideView.setTag(holder);
		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		MyPaperItem item = mMessageItems.get(position);
		// The item remembers its current row. Collapsing the row stops a recycled row that was
		// left open from appearing open for a different item.
		item.slideView = slideView;
		item.slideView.shrink();

		// The image address is HttpHelper.SURL followed by the item's preView path.
		ImageLoader.getInstance().displayImage(HttpHelper.SURL + item.preView, holder.imgview_mypaper, ImageLoaderUtils.options4, ImageLoaderUtils.animateFirstListener);
		holder.txt_item1.setText(item.articleName);
		holder.txt_item2.setText(item.articleSummary);
		// If createTime cannot be parsed, the raw string is shown instead of the "yyyy-MM-dd
		// HH:mm" form.
		try {
			holder.txt_date.setText(DateUtils.FormatTime(item.createTime, "yyyy-MM-dd HH:mm"));
		} catch (ParseException e) {
			holder.txt_date.setText(item.createTime);
			e.printStackTrace();
		}
		// The Integer tag lets the listener find the item; for example, the delete area of the
		// third row carries 2.
		holder.deleteHolder.setTag(Integer.valueOf(position));
		holder.deleteHolder.setOnClickListener(this);
		return slideView;
	}

	/**
	 * Opening a row collapses the previously open one, so only one row stays open. Status 2 marks
	 * the newly opened row as the one to close next time.
	 */
	public void onSlide(View view, int status) {
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// 2: the slide view is open
		if (status == 2) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	class ViewHolder {
		ImageView imgview_mypaper;
		TextView txt_item1, txt_item2, txt_date;
		ViewGroup deleteHolder;

		ViewHolder(View view) {
			imgview_mypaper = (ImageView) view.findViewById(R.id.imgview_mypaper);
			txt_item1 = (TextView) view.findViewById(R.id.txt_mypaper_item1);
			txt_item2 = (TextView) view.findViewById(R.id.txt_mypaper_item2);
			txt_date = (TextView) view.findViewById(R.id.txt_mypaper_date);
			deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
		}
	}

	/**
	 * Null until setListOnClickListener is called; until then, delete clicks do nothing.
	 */
	ListOnClickListener listOnClickListener;

	@Override
	public void onClick(View v) {
		if (listOnClickListener != null) {
			listOnClickListener.onClickListener(v);
		}
	}

	public interface ListOnClickListener {
		void onClickListener(View v);
	}

	public void setListOnClickListener(ListOnClickListener listener) {
		listOnClickListener = listener;
	}
}
