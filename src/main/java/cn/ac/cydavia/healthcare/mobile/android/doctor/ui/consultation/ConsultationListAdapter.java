/*
 * Binds recent-contact maps to rows of avatar and name, reusing row views through a ViewHolder.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.consultation;

import android.content.Context;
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

import java.util.List;
import java.util.Map;

/**
 * 最近联系人（我的咨询）列表适配器：头像 + 名字。
 * 行数据是 getRecents 的 map（friendsID, friendsName, pictureUrl）。
 */
public class ConsultationListAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> list;

	public ConsultationListAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		// Kept by reference; notifyDataSetChanged(List) swaps in the caller's list.
		this.list = list;
	}

	/** 换成调用方的列表后刷新 */
	public void notifyDataSetChanged(List<Map<String, Object>> list) {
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.consultation_list_adapter, null);
			holder = new ViewHolder();
			holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.txt_name = (TextView) convertView.findViewById(R.id.txt_consultation_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> item = list.get(position);
		Object name = item.get("friendsName");
		// A missing name shows as an empty row label.
		holder.txt_name.setText(name == null ? "" : name.toString());
		Object picture = item.get("pictureUrl");
		// 头像地址相对于 HttpHelper.SURL
		ImageLoader.getInstance().displayImage(HttpHelper.SURL + (picture == null ? "" : picture.toString()),
				holder.iv_head, ImageLoaderUtils.options3);
		return convertView;
	}

	static class ViewHolder {
		ImageView iv_head;
		TextView txt_name;
	}
}
