/*
 * Binds a list of maps to single-line rows, showing "hosName" in hospital mode or "deptName" in
 * department mode, as chosen by the requestCode given at construction. notifyDataSetChanged(List)
 * swaps the list reference rather than copying it. The owning fragment passes in its own list so
 * both read the same data.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util.chooselistactivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**   
 * 选择医院科室
 */
public class ChooseListAdapter extends BaseAdapter 
{

	private List<Map<String, Object>> adapterlist= new ArrayList<Map<String,Object>>();
	private Context context;
	private int requestCode = 0;
	
	public ChooseListAdapter(Context context, List<Map<String, Object>> adapterlist, int requestCode){
		this.context = context;
		this.adapterlist = adapterlist;
		this.requestCode = requestCode;
	}
	
	/**
	 * The list is replaced before the base notify runs, so getCount and getView read the new data
	 * when the ListView redraws.
	 */
	public void notifyDataSetChanged(List<Map<String, Object>> adapterlist) {
		this.adapterlist = adapterlist;
        super.notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return adapterlist.size();
	}

	@Override
	public Object getItem(int position) {
		return adapterlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id equals the position, and the fragment uses it to index back into its own list.
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		// A new row is inflated for every position and convertview is not reused.
		convertview = LayoutInflater.from(context).inflate(R.layout.choicesingle_list_adapter, null);
		TextView txt = (TextView) convertview.findViewById(R.id.textView1);
		switch (requestCode) {
		case ChooseListActivity.GET_HOSPITAL:
			// Each map must hold a non-null value under the key for the current mode, because
			// toString is called on it.
			txt.setText(adapterlist.get(position).get("hosName").toString());
			break;
		case ChooseListActivity.GET_DEPARTMENT:
			txt.setText(adapterlist.get(position).get("deptName").toString());
			break;
		// Any other code leaves the row with whatever text the layout defines.
		default:
			break;
		}
		return convertview;
	}

}
