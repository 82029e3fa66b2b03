/*
 * Adapts a list of friend maps into rows that each show an avatar, a name and a chat icon whose
 * image marks unread messages. Each row reads "pictureUrl", "friendsName" and "newMsgCount" from
 * its map, and the avatar is fetched asynchronously and faded in only the first time its URL
 * loads. Clicks on the avatar and on the chat icon both go to one ListOnClickListener set from
 * outside. The chat icon carries its row position as its tag so that the receiver can find the
 * matching map.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend;

import android.annotation.SuppressLint;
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
import java.util.Map;

/**
 * 好友列表适配器，右侧聊天图标显示是否有新消息
 */
public class PatientListAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private List<Map<String, Object>> list;
	/**
	 * Null until setListOnClickListener is called, and clicks made before then are ignored.
	 */
	private ListOnClickListener listOnClickListener;
	private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();

	public PatientListAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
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

	/**
	 * Swaps in the new list reference rather than copying it, then asks the attached views to
	 * redraw from it.
	 */
	public void notifyDataSetChanged(List<Map<String, Object>> list) {
		this.list = list;
		this.notifyDataSetChanged();
	}

	/**
	 * Each call inflates a fresh row and ignores convertView, which is why the lint check for view
	 * recycling is suppressed.
	 */
	@SuppressLint("ViewHolder")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.friend_list_adapter, null);

		ImageView iv_gravatar = (ImageView) view.findViewById(R.id.iv_head);
		TextView txt_name = (TextView) view
				.findViewById(R.id.txt_friendlist_username);
		TextView txt_date = (TextView) view
				.findViewById(R.id.txt_friendlist_date);

		txt_date.setVisibility(View.INVISIBLE);
		ImageView iv_chat = (ImageView) view.findViewById(R.id.iv_right);

		// The avatar URL is HttpHelper.SURL followed by the map's "pictureUrl" value, and a
		// missing key makes toString throw a NullPointerException.
		if (list.size() > 0) {
			{
				// 加载用户头像
				ImageLoader.getInstance().displayImage(
						HttpHelper.SURL
								+ list.get(position).get("pictureUrl")
										.toString(), iv_gravatar,
						ImageLoaderUtils.options3, animateFirstListener);

			}

			txt_name.setText(list.get(position).get("friendsName").toString());	
		}

		iv_gravatar.setOnClickListener(this);

		iv_chat.setOnClickListener(this);
		// The position tag lets the listener map a clicked chat icon back to its row, while the
		// avatar gets no tag.
		iv_chat.setTag(position);

		// The count is parsed from the value's text, so "3" shows the new-message icon, "0" shows
		// the plain icon, and non-numeric text throws NumberFormatException.
		if (Integer.parseInt(list.get(position).get("newMsgCount").toString()) > 0)
			iv_chat.setImageResource(R.drawable.chat_msg);
		else
			iv_chat.setImageResource(R.drawable.chat);

		return view;
	}

	@Override
	public void onClick(View v) {
		if (listOnClickListener != null) {
			listOnClickListener.onClickListener(v);
		}
	}

	public static interface ListOnClickListener {
		public void onClickListener(View view);
	}

	public void setListOnClickListener(ListOnClickListener listOnClickListener) {
		this.listOnClickListener = listOnClickListener;
	}

	/**
	 * Fades an avatar in over 500 ms, but only the first time its URI finishes loading with a
	 * non-null bitmap.
	 */
	protected static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static, so every adapter instance shares this record of shown URIs for the life of the
		 * process, and entries are never removed.
		 */
		public static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
