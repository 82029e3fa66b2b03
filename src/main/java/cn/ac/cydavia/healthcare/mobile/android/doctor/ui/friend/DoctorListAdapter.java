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
 * Row adapter for maps with the keys pictureUrl, friendsName, title and newMsgCount. Taps on the
 * avatar and the chat icon both go to the one ListOnClickListener.
 */
public class DoctorListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<Map<String, Object>> list;
    private ListOnClickListener listOnClickListener;

    /**
     * ImageLoader 图片加载，显示到自定义View
     */
    private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();

    public DoctorListAdapter(Context context, List<Map<String, Object>> list) {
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
     * Swaps in the new list reference before notifying, so the list view reads the new size and
     * rows.
     */
    public void notifyDataSetChanged(List<Map<String, Object>> newList) {
        list = newList;
        super.notifyDataSetChanged();
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // A fresh row is inflated on every call and the recycled view is ignored, hence the
        // ViewHolder lint suppression.
        view = inflater.inflate(R.layout.friend_list_adapter, null);

        ImageView iv_gravatar = (ImageView) view.findViewById(R.id.iv_head);// 头像
        TextView txt_name = (TextView) view.findViewById(R.id.txt_friendlist_username);// 用户名
        TextView txt_title = (TextView) view.findViewById(R.id.txt_friendlist_date);// 头衔
        ImageView iv_chat = (ImageView) view.findViewById(R.id.iv_right);
        if (list.size() > 0) {
            // pictureUrl is a path relative to HttpHelper.SURL.
            ImageLoader.getInstance().displayImage(
                    HttpHelper.SURL + list.get(position).get("pictureUrl").toString(), iv_gravatar,
                    ImageLoaderUtils.options3, animateFirstListener);
            txt_name.setText(list.get(position).get("friendsName").toString());// 名字
            txt_title.setText(list.get(position).get("title").toString());// 头衔
            txt_name.setTag("tagTextView1");// 设置Key
            txt_title.setTag("tagTextView2");// 设置Key
        }
        iv_gravatar.setOnClickListener(this);
        iv_chat.setOnClickListener(this);
        // The row position is kept as the chat icon's tag so the listener can tell which row was
        // tapped. The avatar gets no position tag.
        iv_chat.setTag(position);

        // newMsgCount must be an integer string, or Integer.parseInt throws. Any value above zero
        // shows the unread-message icon.
        if (Integer.parseInt(list.get(position).get("newMsgCount").toString()) > 0) {
            iv_chat.setImageResource(R.drawable.chat_msg);
        } else {
            iv_chat.setImageResource(R.drawable.chat);
        }
        return view;
    }

    @Override
    public void onClick(View v) {

        if (listOnClickListener != null)
            listOnClickListener.onClickListener(v);
    }

    public static interface ListOnClickListener {
        void onClickListener(View v);
    }

    public void setListOnClickListener(ListOnClickListener listener) {
        listOnClickListener = listener;
    }

    /**
     * 图片首次显示时淡入
     */
    protected static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it is shared by every adapter instance for the life of the process. An image
         * fades in only the first time its URI is shown anywhere.
         */
        public static final List<String> displayedImages = Collections
                .synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A failed load gives no bitmap and is not recorded, so a later successful load of
            // that URI still fades in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    // Fade lasts 500 ms.
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
