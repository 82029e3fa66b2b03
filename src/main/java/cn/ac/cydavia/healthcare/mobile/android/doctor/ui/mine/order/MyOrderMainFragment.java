/*
 * Shows the doctor's order-income list in pages, with pull-down refresh, pull-up paging and a
 * dropdown filter by order type. Worker threads call the orderIncome endpoint through HttpHelper
 * and post the parsed reply to mhandler. The handler updates the paging state and hands list_map
 * to MyAdapter. updateList always asks for page 1 and increments loadGeneration, while loadMore
 * asks for the next page under the current generation, so replies from before a filter change are
 * dropped. onActivityCreated wires the activity's title bar and builds the popup, so it must run
 * before any title or popup click; onResume reloads page 1 with the current orderType.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.order;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeexecute.ServeDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.DateUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.Log;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnLastItemVisibleListener;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyOrderMainFragment extends Fragment implements OnClickListener{
	
	private final String TAG = ClassMethodFieldName.getCurrentClassName();	
	/**
	 * Message codes for mhandler's what field; the three values only need to differ from each
	 * other.
	 */
	private static final int UpdateList = 10;
	private final int LoadMore = 13;
	private final int RefreshComplete = 12;
    private Double accountBalance;
	
	private	String str_myorder_title;
	private String	str_myorder_subtitle;
	private static ImageButton leftButton;
	private static Button rightButton;
	private LinearLayout recommendawards_head;
	private TextView myorder_title;
	private TextView myorder_subtitle;
	private TextView tv_title;
	private Button btn_myorder_recharge;
	private MyAdapter adapter;
	private ListView mListView;
	private PullToRefreshListView mPullRefreshListView;	
	/**
	 * Rows currently shown. The adapter holds this same list and the item click handler indexes
	 * it, so each reply passes the list back to the adapter through notifyDataSetChanged.
	 */
	private List<Map<String,Object>> list_map = new ArrayList<Map<String,Object>>();
	private Map<String,Object> map_obj = new HashMap<String,Object>();
	private Map<String,Object> submap_obj = new HashMap<String,Object>();;
	/**
	 * Paging state from the last accepted reply: pageNumber is the page the list currently ends
	 * on, and lastPage stops loadMore from sending another request.
	 */
	private boolean firstPage = false;
	private boolean lastPage = false;
	private int pageNumber = 1;
	/**
	 * Selected type filter, where empty means no filter. Every refresh and page request repeats
	 * it, so appended pages stay within one filter.
	 */
	private String orderType = "";
	/** Counts the refreshes; a reply of an earlier one (an older filter) is dropped. */
	private int loadGeneration = 0;

	private static ImageButton imgbtn_titlebar_home;
	/**
	 * Receives replies from the worker threads, so list and view changes run on the handler's
	 * thread rather than on the worker.
	 */
	private Handler mhandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
			// a reply after the screen was left: no activity for toasts, no resources for getString
			if (getActivity() == null) {
				return;
			}
			switch (msg.what) {
			case UpdateList:
				if (msg.arg1 != loadGeneration) {
					break;
				}
				// Only a reply of the current generation closes the pull indicator; a stale reply
				// leaves that to the newer request.
				mPullRefreshListView.onRefreshComplete();
				// retCode 0 shows the server's retMsg as a toast, and 1 carries a page in data;
				// any other code only ends the refresh.
				if (((Map) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), (((Map) msg.obj).get("retMsg").toString()));
				} else if (((Map) msg.obj).get("retCode").equals(1)) {
					// data is itself a JSON string holding the page flags, pageNumber and the row
					// list, so it is parsed a second time.
					map_obj = JSONUtil.getMap((((Map) msg.obj).get("data").toString()));
					firstPage = Boolean.valueOf(map_obj.get("firstPage").toString());
					lastPage = Boolean.valueOf(map_obj.get("lastPage").toString());
					pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
					// A refresh replaces all rows, so the list restarts at the first page's rows.
					list_map = JSONUtil.getList((map_obj.get("list").toString()));
					// The values needed from the page have already been copied out of map_obj at
					// this point, so it is cleared.
					map_obj.clear();
					adapter.notifyDataSetChanged(list_map);
				}
				break;
			case LoadMore:
				if (msg.arg1 != loadGeneration) {
					break;
				}
				mPullRefreshListView.onRefreshComplete();
				if (((Map) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), (((Map) msg.obj).get("retMsg").toString()));
				} else if (((Map) msg.obj).get("retCode").equals(1)) {
					map_obj = JSONUtil.getMap((((Map) msg.obj).get("data").toString()));
					firstPage = Boolean.valueOf(map_obj.get("firstPage").toString());
					lastPage = Boolean.valueOf(map_obj.get("lastPage").toString());
					pageNumber = Integer.valueOf(map_obj.get("pageNumber").toString());
					List<Map<String, Object>> tmp_list = new ArrayList<Map<String, Object>>();
					tmp_list = JSONUtil.getList((map_obj.get("list").toString()));
					// An empty page keeps the old rows and only tells the user the list has ended;
					// pageNumber has already been taken from the reply.
					if (tmp_list.isEmpty()) {
						Utils.showToast(getActivity(), getString(R.string.end_of_list));
					} else {
						// Appended in place to the list the adapter already holds.
						list_map.addAll(tmp_list);
						adapter.notifyDataSetChanged(list_map);
					}
				}
				break;
			case RefreshComplete:
				// Reached from cancelRefresh and not generation-checked, so it always closes the
				// indicator.
				mPullRefreshListView.onRefreshComplete();
				break;
			default:
                super.handleMessage(msg);
            }
        }
    };	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		updateTitle(getActivity(), "我的订单", "back", "help");
		
		initPopWindow();
		
		super.onActivityCreated(savedInstanceState);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		//每次回到界面都要刷新
		HashMap<String, String> map = new HashMap<String, String>();
	    // The key is only sent when a filter is set, so after choosing the first filter row the
	    // request carries no orderType key.
	    if(!orderType.isEmpty()){
	    	map.put("orderType",orderType);
	    }
        updateList(map);
		super.onResume();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.myorder_fragment, container, false);
		// The adapter starts on the empty list_map; rows appear when the first reply arrives.
		adapter = new MyAdapter(getActivity(), R.layout.include_listitem_style_title3, list_map);
		mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.myorder_listview);
		// BOTH enables pull-down to refresh and pull-up to load the next page; proxy (true, false)
		// labels the header and (false, true) the footer.
		mPullRefreshListView.setMode(Mode.BOTH);
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(getString(R.string.pull_to_refresh));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getString(R.string.refreshing));
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getString(R.string.release_to_refresh));
	
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(getString(R.string.pull_to_load));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel(getString(R.string.loading));
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(getString(R.string.release_to_load));
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG, "pull-to-refresh");
				HashMap<String, String> map = new HashMap<String, String>();
			    if(!orderType.isEmpty()){
			    	map.put("orderType",orderType);
			    }
		        updateList(map);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				Log.i(TAG, "pull-to-load-more");
				HashMap<String, String> map = new HashMap<String, String>();
			    if(!orderType.isEmpty()){
			    	map.put("orderType",orderType);
			    }
			    loadMore(map);
			}
		});

		mPullRefreshListView.setOnLastItemVisibleListener(new OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
			}
		});
		
		// The inner ListView takes the adapter and item clicks.
		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 列表头部占一个位置
				int mPosition = position > 0 ? position - 1 : 0;
				Log.i(TAG, "onItemClick position-1 = mPosition = " + mPosition);
				Bundle bundle = new Bundle();
				bundle.putString("orderID", list_map.get(mPosition).get("orderID").toString());
				// orderType must hold an integer string, or Integer.valueOf throws.
				bundle.putInt("orderType", Integer.valueOf(list_map.get(mPosition).get("orderType").toString()));
				bundle.putBoolean("viewCaseFlag", false);
				
				// 新页面接收数据
				startActivity(new Intent(getActivity(), ServeDetailActivity.class).putExtras(bundle));
			}
		});
		return view;
	}

	
    /**
     * Loads page 1 on a worker thread. Each call takes a new generation, so the handler discards
     * any reply to an earlier refresh or load-more. For example, if a load-more is pending under
     * generation 2 when a filter is picked, updateList makes 3 and the generation-2 reply is
     * ignored.
     */
    private void updateList(final HashMap<String, String> map) {
        final int generation = ++loadGeneration;
        new Thread(){
            public void run(){
            	HashMap<String, String> param = new HashMap<String, String>();
            	// The caller's keys go in first, so the fixed resultType, token and pageNumber "1"
            	// overwrite any key with the same name.
            	param.putAll(map);
            	param.put("resultType", "json");
            	param.put("token", PublicParams.Token);
            	param.put("pageNumber", "1");

            	JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/orderIncome/index?", param, null);
    			// The reply is turned into a Map so the handler can read retCode, retMsg and data
    			// by key.
    			Map<String,Object> map = JSONUtil.getMap(json.toString());

                Message msg = mhandler.obtainMessage();
                msg.what = UpdateList;
                // arg1 carries the generation the handler compares with loadGeneration.
                msg.arg1 = generation;
                msg.obj = map;
                mhandler.sendMessage(msg);
            }
        }.start();
    }
    
	/**
	 * Requests the page after the current one, or ends the pull at once when the last page is
	 * already shown.
	 */
	private void loadMore(final HashMap<String, String> map) {
		if (lastPage) {
			cancelRefresh();
			Utils.showToast(getActivity(), getString(R.string.end_of_list));
		} else {
			// Captured without incrementing, so the reply counts only if no refresh starts before
			// it arrives.
			final int generation = loadGeneration;
			// 新建一个线程，即异步
			new Thread() {
				public void run() {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("resultType", "json");
					param.put("token", PublicParams.Token);
					// Asks for the page after the last accepted one; for example, pageNumber 2
					// sends "3". The field is read when the thread runs.
					param.put("pageNumber", pageNumber + 1 + "");
					// Here the caller's map goes in last, so its keys override the defaults set
					// above.
					param.putAll(map);// 叠加其余map数据

					JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),"/api/doctor/orderIncome/index?", param, null);
					Map<String, Object> map = JSONUtil.getMap(json.toString());

					Message msg = mhandler.obtainMessage();
					msg.what = LoadMore;
					msg.arg1 = generation;
					msg.obj = map;
					mhandler.sendMessage(msg);

				}
			}.start();
		}
	}
	
	/**
	 * Closes the pull animation by posting RefreshComplete to the handler instead of calling
	 * onRefreshComplete directly.
	 */
	private void cancelRefresh() {
		Message msg = mhandler.obtainMessage();
		msg.what = RefreshComplete;
		mhandler.sendMessage(msg);
	}    
    
    /**
     * Binds each row map to a three-text item layout. It reads the list the fragment gives it, and
     * notifyDataSetChanged swaps that reference.
     */
    class MyAdapter extends BaseAdapter implements ListAdapter {
		private Context context;
		private int resource;

		private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		/**
		 * A single holder field reused across calls; it points at the holder of the row being
		 * bound.
		 */
		private ViewHolder holder = null;

		public MyAdapter(Context activity, int layoutId, List<Map<String, Object>> list_map) {
			this.context = activity;
			this.list = list_map;
			this.resource = layoutId;
		}

		/**
		 * Replaces the row list and redraws. The same list may be passed again after in-place
		 * changes.
		 */
		public void notifyDataSetChanged(List<Map<String, Object>> list) {
			this.list = list;
			super.notifyDataSetChanged();
		}

		public List<Map<String, Object>> getListSet() {
			return this.list;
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
			// IDs are row positions, so they shift when rows move; the click handler works from
			// position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row inflates the layout and stores its TextViews in a ViewHolder tag, and a
			// recycled row reads that tag back instead of looking the views up again.
			if (convertView == null) {
				synchronized (MyOrderMainFragment.this) {
					convertView = getActivity().getLayoutInflater().inflate(resource, parent, false);
					holder = new ViewHolder();
					holder.txt1 = (TextView) convertView.findViewById(R.id.listitem_style_title3_title1);
					holder.txt3 = (TextView) convertView.findViewById(R.id.listitem_style_title3_title2);
					holder.txt4 = (TextView) convertView.findViewById(R.id.listitem_style_title3_subtitle2);

					convertView.setTag(holder);
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row map needs typeName, amount and createTime; a missing key makes toString
			// throw.
			holder.txt1.setText(list.get(position).get("typeName").toString());
			holder.txt3.setText("收入 "+list.get(position).get("amount").toString());
			String createTime;
			try {
				// The time is reformatted as "yyyy-MM-dd HH:mm"; if DateUtils cannot parse it, the
				// raw value is shown instead.
				createTime= DateUtils.FormatTime(list.get(position).get("createTime").toString(), "yyyy-MM-dd HH:mm");
			} catch (ParseException e) {
				createTime= list.get(position).get("createTime").toString();
				e.printStackTrace();
			}
			holder.txt4.setText(createTime+" 购买");
			
			return convertView;
		}
    	
	   	class ViewHolder {
			TextView  txt1;
			TextView  txt3;
			TextView  txt4;
		}
    }  	
   

	/**
	 * Installs the titlebar layout as the window's custom title. Android requires
	 * requestWindowFeature to come before setContentView, so this order must stay.
	 */
	public void beforeupdateTitle(Activity activity, int layoutId) {
		activity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		activity.setContentView(layoutId);
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
	}
    
    /**
     * Looks up the title-bar views in the activity rather than in the fragment's view, so the
     * activity content must already be set. It turns the title into a dropdown trigger with an
     * arrow drawable and hides the home button. The left button is hidden for "" and shown as a
     * back arrow that calls onBackPressed for "back".
     */
    public void updateTitle(final Activity activity,String title, final String function_left,final String function_right) {
    	tv_title = (TextView) activity.findViewById(R.id.tv_acitvity_title);
    	// 设置下拉图标+title
    	// 新建Drawable资源对象Drawable1并显示（引用源封装在drawable里）
    	Drawable drawable = this.getResources().getDrawable(R.drawable.button_bottom);
    	// 必须设置图片大小，否则不显示
    	drawable.setBounds(0, 0, drawable.getMinimumWidth(),drawable.getMinimumHeight());
    	tv_title.setCompoundDrawables(null, null, drawable, null);
    	tv_title.setText(title); // 2.设置文字
    	// Title clicks reach onClick, which opens the filter popup built in initPopWindow.
    	tv_title.setOnClickListener(this);	
    	
    	leftButton=(ImageButton) activity.findViewById(R.id.title_img);
		imgbtn_titlebar_home = (ImageButton) activity.findViewById(R.id.imgbtn_titlebar_home);
		imgbtn_titlebar_home.setVisibility(View.GONE);	
    	rightButton=(Button) activity.findViewById(R.id.btn_titlebar_txt);
    	// Any other left value leaves the button's visibility as it is.
    	if(function_left.equals("")){
    		leftButton.setVisibility(View.GONE);
    	}else if(function_left.equals("back")){
    		leftButton.setVisibility(View.VISIBLE);
    		leftButton.setBackgroundResource(R.drawable.back);
    	}    	
    	if(function_right.equals("")){
    		rightButton.setVisibility(View.GONE);
        }else  if(function_right.equals("help")){
    		rightButton.setVisibility(View.GONE);
        	rightButton.setText("帮助");
        }

    	leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(function_left.equals("back")){
					activity.onBackPressed();
				}
			}
		});    	
    	rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(function_left.equals("help")){
				}
			}
		}); 
	}
    
    /**
     * Check marks for the popup rows. clearImg hides all five, and onClick then shows the selected
     * one.
     */
    private ImageView img0;
    private ImageView img2;
    private ImageView img3;
    private ImageView img4;
    private ImageView img5;
    private PopupWindow pop = null;
	private LinearLayout ll_popup;

	/**
	 * Routes title-bar and popup clicks by view ID; pop must already exist, which
	 * onActivityCreated ensures.
	 */
	@Override
	public void onClick(View v) {
		HashMap<String, String> map;
		switch (v.getId()) {
		case R.id.tv_acitvity_title:// 点击下拉选项
			System.out.println("click tv_acitvity_title");
			if (!pop.isShowing()) {
				pop.showAsDropDown(tv_title);
			}
			break;
			
		// Tapping the popup's outer area closes it without changing the filter.
		case R.id.parent:
			pop.dismiss();
			ll_popup.clearAnimation();
			break;
		// Each filter row sets orderType to its code, reloads page 1 under a new generation, moves
		// the check mark and closes the popup. This row sends orderType as an empty value, while
		// onResume omits the key instead.
		case R.id.ry_popupwindows_myorder_item0:
			orderType = "";
			map = new HashMap<String, String>();
			map.put("orderType",orderType);
			updateList(map);
			clearImg();	
			img0.setVisibility(View.VISIBLE);
			pop.dismiss();
			ll_popup.clearAnimation();
			break;
		case R.id.ry_popupwindows_myorder_item2:
			orderType = "1";
			map = new HashMap<String, String>();
			map.put("orderType",orderType);
			updateList(map);
			clearImg();	
			img2.setVisibility(View.VISIBLE);
			pop.dismiss();
			ll_popup.clearAnimation();
			break;
		case R.id.ry_popupwindows_myorder_item3:
			orderType = "4";
			map = new HashMap<String, String>();
			map.put("orderType",orderType);
			updateList(map);
			clearImg();	
			img3.setVisibility(View.VISIBLE);
			pop.dismiss();
			ll_popup.clearAnimation();
			break;
		case R.id.ry_popupwindows_myorder_item4:
			orderType = "3";
			map = new HashMap<String, String>();
			map.put("orderType",orderType);
			updateList(map);
			clearImg();	
			img4.setVisibility(View.VISIBLE);
			pop.dismiss();
			ll_popup.clearAnimation();
			break;
		case R.id.ry_popupwindows_myorder_item5:
			orderType = "5";
			map = new HashMap<String, String>();
			map.put("orderType",orderType);
			updateList(map);
			clearImg();	
			img5.setVisibility(View.VISIBLE);
			pop.dismiss();
			ll_popup.clearAnimation();
			break;
		default:
			break;
		}
	}

	/**
	 * Hides every check mark so exactly one can be shown afterwards.
	 */
	private void clearImg() {
		img0.setVisibility(View.GONE);
		img2.setVisibility(View.GONE);
		img3.setVisibility(View.GONE);
		img4.setVisibility(View.GONE);
		img5.setVisibility(View.GONE);
	}

	/**
	 * Builds the filter popup once, full-width and sized to its content. The outer area and all
	 * five rows use this fragment as their click listener, so their clicks go to onClick.
	 */
	private void initPopWindow() {
		pop = new PopupWindow(getActivity());
		View popview = getActivity().getLayoutInflater().inflate(R.layout.item_popupwindows_myorder, null);
		ll_popup = (LinearLayout) popview.findViewById(R.id.ll_popup);
		pop.setWidth(LayoutParams.MATCH_PARENT);
		pop.setHeight(LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new PaintDrawable());
		pop.setFocusable(true); // popview即弹出窗口中的焦点可以获取，如果此项不设置或者设为false，你将无法触控你的弹出窗口中的任何组件
		pop.setOutsideTouchable(true); // 如果在popview以外的区域获得用户的触控事件，则该窗口会自动关闭掉
		pop.setContentView(popview);

		RelativeLayout parent = (RelativeLayout) popview.findViewById(R.id.parent);
		RelativeLayout ry0 = (RelativeLayout) popview.findViewById(R.id.ry_popupwindows_myorder_item0);
		RelativeLayout ry2 = (RelativeLayout) popview.findViewById(R.id.ry_popupwindows_myorder_item2);
		RelativeLayout ry3 = (RelativeLayout) popview.findViewById(R.id.ry_popupwindows_myorder_item3);
		RelativeLayout ry4 = (RelativeLayout) popview.findViewById(R.id.ry_popupwindows_myorder_item4);
		RelativeLayout ry5 = (RelativeLayout) popview.findViewById(R.id.ry_popupwindows_myorder_item5);
		img0 = (ImageView) popview.findViewById(R.id.img_popupwindows_myorder_item0);
		img2 = (ImageView) popview.findViewById(R.id.img_popupwindows_myorder_item2);
		img3 = (ImageView) popview.findViewById(R.id.img_popupwindows_myorder_item3);
		img4 = (ImageView) popview.findViewById(R.id.img_popupwindows_myorder_item4);
		img5 = (ImageView) popview.findViewById(R.id.img_popupwindows_myorder_item5);

		parent.setOnClickListener(this);
		ry0.setOnClickListener(this);
		ry2.setOnClickListener(this);
		ry3.setOnClickListener(this);
		ry4.setOnClickListener(this);
		ry5.setOnClickListener(this);
	}

}
