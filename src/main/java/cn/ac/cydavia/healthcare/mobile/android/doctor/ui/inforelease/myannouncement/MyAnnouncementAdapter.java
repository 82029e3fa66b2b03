/*
 * Binds announcement items into swipeable SlideView rows whose revealed delete area reports clicks
 * through ListOnClickListener. onSlide keeps at most one row open by folding up the last one
 * opened when another moves. Every bind folds its row up, so a recycled row never appears already
 * open.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.myannouncement;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

import com.handmark.pulltorefresh.library.widget.listslidedelete.AnnouncementMessageItem;
import com.handmark.pulltorefresh.library.widget.listslidedelete.SlideView;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的公告列表适配器：每行包在 SlideView 里，左滑露出删除区（R.id.holder），
 * 删除区的 tag 是行号，点击转给 ListOnClickListener。
 */
public class MyAnnouncementAdapter extends BaseAdapter implements View.OnClickListener, SlideView.OnSlideListener {
	private List<AnnouncementMessageItem> mMessageItems;
	private Context context;
	private SlideView mLastSlideViewWithStatusOn;
	private ListOnClickListener listOnClickListener;

	public MyAnnouncementAdapter(Context context, ArrayList<AnnouncementMessageItem> messageItemList) {
		this.context = context;
		// The constructor copies the list, but notifyDataSetChanged(ArrayList) keeps the caller's
		// list by reference.
		mMessageItems = new ArrayList<AnnouncementMessageItem>();
		mMessageItems.addAll(messageItemList);
	}

	/** 换成调用方的列表后刷新 */
	public void notifyDataSetChanged(ArrayList<AnnouncementMessageItem> messageItemList) {
		mMessageItems = messageItemList;
		notifyDataSetChanged();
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are always SlideViews built here, so the cast holds.
		SlideView slideView = (SlideView) convertView;
		ViewHolder holder;
		if (slideView == null) {
			View itemView = LayoutInflater.from(context).inflate(R.layout.myannouncement_list_adapter, null);
			slideView = new SlideView(context);
			slideView.setContentView(itemView);
			holder = new ViewHolder(slideView);
			// The slide listener and holder are set once, when the row is created.
			slideView.setOnSlideListener(this);
			slideView.setTag(holder);
		} else {
			holder = (ViewHolder) slideView.getTag();
		}
		AnnouncementMessageItem item = mMessageItems.get(position);
		// 复用的行先收起删除区
		item.slideView = slideView;
		item.slideView.shrink();

		holder.txt_content.setText(item.notesContent);
		holder.txt_date.setText(item.createTime);
		// The listener reads the row position from this tag to find the item to delete.
		holder.deleteHolder.setTag(Integer.valueOf(position));
		holder.deleteHolder.setOnClickListener(this);
		return slideView;
	}

	@Override
	public void onSlide(View view, int status) {
		// 同一时间只打开一行
		if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}
		// Only an opening is recorded; other statuses leave the last open row as it was.
		if (status == SlideView.SLIDE_STATUS_ON) {
			mLastSlideViewWithStatusOn = (SlideView) view;
		}
	}

	static class ViewHolder {
		TextView txt_content, txt_date;
		ViewGroup deleteHolder;

		ViewHolder(View view) {
			txt_content = (TextView) view.findViewById(R.id.txt_announcement_content);
			txt_date = (TextView) view.findViewById(R.id.txt_announcement_date);
			deleteHolder = (ViewGroup) view.findViewById(R.id.holder);
		}
	}

	@Override
	public void onClick(View v) {
		// Without a listener a tap on the delete area does nothing.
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
