/*
 * Binds ChatMsgEntity rows into left or right bubble layouts, two view types so recycled rows keep
 * their side. Each bind loads the avatar and, for picture messages, the image through ImageLoader,
 * adding SURL to relative addresses. Both content views carry the row position as a tag and pass
 * long presses to the listener set from outside. AnimateFirstDisplayListener keeps a static list
 * of urls already shown, so only the first appearance fades in.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 聊天记录适配器：对方的消息在左侧，自己的消息在右侧；文字消息显示在 tv_chatcontent，
 * 图片消息显示在 iv_chatcontent。长按消息气泡转给 onLongClickListener，气泡的 tag 是行号。
 */
public class ChatMsgViewAdapter extends BaseAdapter implements View.OnLongClickListener {

	/**
	 * Callers receive the pressed content view, whose tag is the row position.
	 */
	public static interface onLongClickListener {
		public boolean onLongClick(View v);
	}

	private static final int TYPE_COME = 0; // 对方发来
	private static final int TYPE_TO = 1; // 自己发出

	private Context context;
	private List<ChatMsgEntity> list;
	private LayoutInflater inflater;
	private onLongClickListener longClickListener;
	/**
	 * One listener shared by every row; its url list is static, so it spans all adapters.
	 */
	private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> list) {
		this.context = context;
		// The list is kept by reference, so changes the caller makes show after the next
		// notifyDataSetChanged.
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}

	public void setLongClickListener(onLongClickListener listener) {
		this.longClickListener = listener;
	}

	/** 换成调用方的列表后刷新 */
	public void notifyDataSetChanged(List<ChatMsgEntity> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// The view type makes the list recycle only rows of the same side; without it a left
		// layout could be rebound as a right one.
		return list.get(position).getMsgType() ? TYPE_COME : TYPE_TO;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMsgEntity entity = list.get(position);
		boolean isComMsg = entity.getMsgType();

		ViewHolder holder;
		if (convertView == null) {
			// The layout is picked only when a row is created; reuse relies on getItemViewType.
			convertView = inflater.inflate(isComMsg ? R.layout.chat_msg_view_adapter_left
					: R.layout.chat_msg_view_adapter_right, null);
			holder = new ViewHolder();
			holder.tvSendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
			holder.tvUserName = (TextView) convertView.findViewById(R.id.tv_username);
			holder.ivUserHead = (ImageView) convertView.findViewById(R.id.iv_userhead);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_chatcontent);
			holder.ivContent = (ImageView) convertView.findViewById(R.id.iv_chatcontent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tvSendTime.setText(entity.getDate());
		holder.tvUserName.setText(entity.getName());
		// The avatar is requested on every bind; ImageLoader's options3 decide caching.
		ImageLoader.getInstance().displayImage(fullUrl(entity.getUrl()), holder.ivUserHead,
				ImageLoaderUtils.options3, animateFirstListener);

		// Any contentType other than 1 is shown as text.
		if (entity.getcontentType() == 1) {
			// 图片消息
			holder.tvContent.setVisibility(View.GONE);
			holder.ivContent.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(fullUrl(entity.getMessage()), holder.ivContent,
					ImageLoaderUtils.options4, animateFirstListener);
		} else {
			// 文字消息
			holder.ivContent.setVisibility(View.GONE);
			holder.tvContent.setVisibility(View.VISIBLE);
			holder.tvContent.setText(entity.getMessage());
		}

		// Both views get the tag and listener, since either may be the visible one after
		// recycling.
		holder.tvContent.setTag(Integer.valueOf(position));
		holder.ivContent.setTag(Integer.valueOf(position));
		holder.tvContent.setOnLongClickListener(this);
		holder.ivContent.setOnLongClickListener(this);

		return convertView;
	}

	/** 服务器给的是相对地址，前面补上 SURL */
	private static String fullUrl(String url) {
		if (url == null) {
			// A null address becomes an empty string.
			return "";
		}
		// Absolute addresses are used unchanged; only relative ones get SURL.
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return url;
		}
		return HttpHelper.SURL + url;
	}

	@Override
	public boolean onLongClick(View v) {
		if (longClickListener != null) {
			// The listener's result decides whether the long press is consumed; without a listener
			// it is not.
			return longClickListener.onLongClick(v);
		}
		return false;
	}

	static class ViewHolder {
		TextView tvSendTime;
		TextView tvUserName;
		ImageView ivUserHead;
		TextView tvContent;
		ImageView ivContent;
	}

	/**
	 * 图片首次显示时淡入
	 */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/** 静态，ChatActivity 关闭时清空 */
		public static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains on a linked list scans every stored url, under the synchronized
				// wrapper.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// The fade lasts 500 ms.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
