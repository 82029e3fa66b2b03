/*
 * Shows a searchable list of hospitals or departments and reports the tapped entry to a listener.
 * The first list and the mode arrive in the arguments bundle. The search button takes the text box
 * content as a "name" query and starts a background thread that calls the server through
 * HttpHelper, turns the JSON into a map and posts it to mhandler. The handler runs on the main
 * thread, where it clears or replaces adapterlist based on retCode and hands the new list to the
 * adapter. The owner must register a listener through OnItemClickListener, or taps are ignored.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util.chooselistactivity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomParcelable2;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChooseListFragment extends Fragment implements AdapterView.OnItemClickListener{

	private ChooseListAdapter adapter;
	
	private int requestCode = 0;
	private String hosID = "";
	
	private EditText edt_diseasechoice;    //输入关键字
	private Button btn_diseasechoice_search;    //关键字搜索
	
	private ListView listview;
	/**
	 * Shared with the adapter. The handler either clears it in place or replaces it and passes the
	 * new reference to the adapter, so both always read the same list.
	 */
	private List<Map<String, Object>> adapterlist = new ArrayList<Map<String,Object>>();
	private HashMap<String, Object> department_map;
	private Map<String, Object> map_obj;
	private List<Map<String, Object>> hospital_list;
	private List<Map<String, Object>> department_list;
	private Map<String, Object> hospital_map;
	
	/**
	 * Before the view exists only the field changes, and onCreateView later gives it to the
	 * adapter. Afterwards the adapter is updated at once.
	 */
	public void setlist(List<Map<String, Object>> l,String type){
		this.adapterlist = l;
		if (adapter!=null)
		{
			adapter.notifyDataSetChanged(adapterlist);
		}
	}
	
	private OnChoiceItemClickListener listener;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must hold a CustomParcelable2 under "list", as ChooseListActivity
		// provides; otherwise the next lines throw NullPointerException.
		Bundle bundle = getArguments();   //得到传递过来的集合对象[医院或者科室]
		CustomParcelable2 para = (CustomParcelable2) bundle.get("list");
		this.adapterlist = para.getList();
		
		// getInt returns 0 when the key is absent, which turns searching off and leaves rows
		// without text.
		requestCode = bundle.getInt("requestCode");
		hosID = bundle.getString("hosID");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.disease_choice_list_fragment, container, false);
		
		edt_diseasechoice = (EditText) view.findViewById(R.id.edt_diseasechoice);
		btn_diseasechoice_search = (Button) view.findViewById(R.id.btn_diseasechoice_search);
		btn_diseasechoice_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String key = edt_diseasechoice.getText().toString();    //得到输入的内容
				// Only the hospital and department modes send a query; any other code makes the
				// button do nothing.
				switch (requestCode) {
				case ChooseListActivity.GET_HOSPITAL :
					HashMap<String, String> hosmap = new HashMap<String, String>();
					hosmap.put("name", key);
					getHospital(hosmap);
					break;
				case ChooseListActivity.GET_DEPARTMENT :
					HashMap<String, String> depmap = new HashMap<String, String>();
					depmap.put("name", key);
					getDepartment(depmap);
					break;
				default :
					break;
				}
			}
		});
		
		listview = (ListView) view.findViewById(R.id.choice_list);
		// The adapter receives this fragment's current list reference and the mode, which it uses
		// to pick which key to display.
		adapter = new ChooseListAdapter(getActivity(), adapterlist, requestCode);   //传入当前来自医院还是科室
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(this);
		
		return view;
	}
	
	
	/**
	 * Created while the fragment is built on the main thread, so the handler is tied to that
	 * thread's Looper and can safely update views from results posted by worker threads.
	 */
	private Handler mhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			/**返回检索医院信息**/
			case ChooseListActivity.GET_HOSPITAL:
				// The value is compared with a boxed Integer, so only an Integer 0 or 1 matches.
				// Any other type, such as a Long, or any other value falls through and leaves the
				// list unchanged.
				if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
					/**这种情况是没搜索到医院的情况**/
					adapterlist.clear();
					adapter.notifyDataSetChanged(adapterlist);
				}
				else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					// The field now points to a new list, and notifyDataSetChanged(List) passes
					// that list to the adapter so the two stay in step.
					adapterlist = JSONUtil.getList(((Map<String, Object>) msg.obj).get("data").toString());
					if(adapterlist.isEmpty()){
						Utils.showToast(getActivity(), "未搜索到相关内容");
					}
					adapter.notifyDataSetChanged(adapterlist);
				}
				break;
				
			/**返回检索科室信息**/
			case ChooseListActivity.GET_DEPARTMENT:
				// Same handling as the hospital case, applied to the results of a department
				// search.
				if(((Map<String, Object>) msg.obj).get("retCode").equals(0)){
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg").toString());
					/**这种情况是没搜索到科室的情况**/
					adapterlist.clear();
					adapter.notifyDataSetChanged(adapterlist);
				}
				else if(((Map<String, Object>) msg.obj).get("retCode").equals(1)){
					adapterlist = JSONUtil.getList(((Map<String, Object>) msg.obj).get("data").toString());
					if(adapterlist.isEmpty()){
						Utils.showToast(getActivity(), "未搜索到相关内容");
					}
					adapter.notifyDataSetChanged(adapterlist);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**用户输入关键字进行匹配搜索指定医院**/
	private void getHospital(HashMap<String, String> map){
		// The network call runs off the main thread. Results reach the UI only through mhandler,
		// because views cannot be touched from this thread.
		new Thread(){
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				// The caller's "name" is copied first, then areaID and num are added. Any key with
				// the same name already in map is overwritten by these fixed values.
				params.putAll(map);
				params.put("areaID", "");
				params.put("num", "100");   //返回条数
				JSONObject obj = HttpHelper.HttpGetConnHelp(getActivity(), 
						"/api/common/hospital/all?resultType=json" + "&token=" + PublicParams.Token , params, null);
				Map<String, Object> result = JSONUtil.getMap(obj.toString());
				
				Message msg = mhandler.obtainMessage();
				msg.what = ChooseListActivity.GET_HOSPITAL;
				msg.obj = result;
				mhandler.sendMessage(msg);
			};
		}.start();
	}
	
	/**用户输入关键字搜索指定医院的科室**/
	private void getDepartment(HashMap<String, String> map){
		new Thread(){
			public void run() {
				HashMap<String, String> params = new HashMap<String, String>();
				params.putAll(map);
				// The hosID taken from the arguments in onCreate is sent along with the search
				// text.
				params.put("hosID", hosID);
				JSONObject obj = HttpHelper.HttpGetConnHelp(getActivity(), 
						"/api/common/hospital/departmentsAll?resultType=json&" + "token=" + PublicParams.Token , params, null);
				Map<String, Object> result = JSONUtil.getMap(obj.toString());
				
				Message msg = mhandler.obtainMessage();
				msg.what = ChooseListActivity.GET_DEPARTMENT;
				msg.obj = result;
				mhandler.sendMessage(msg);
			};
		}.start();
	}


	public void OnItemClickListener(OnChoiceItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (listener!=null)
		{
			// The row id equals its position, so it indexes adapterlist directly. The cast throws
			// ClassCastException if an entry is a Map type other than HashMap.
			HashMap<String, Object> map = (HashMap<String, Object>) adapterlist.get((int)id);
			listener.onItemClick(map);
		}
	}

	public interface OnChoiceItemClickListener
	{
		public void onItemClick(HashMap<String, Object> map);
	};
	
	/**
	 * Changes the mode for later searches and results. The adapter keeps the code it was built
	 * with until onCreateView creates a new one.
	 */
	public void setRequestCode(int requestCode){
		this.requestCode = requestCode;
	}
}
