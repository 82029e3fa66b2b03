/*
 * Lists the member's orders one page at a time. A type is chosen in a drop-down popup, and a state
 * is chosen by one of five tabs. Each filter change resets the page counter and bumps a generation
 * number; getdatalist then fetches a 20-row page on a worker thread and posts the parsed reply to
 * mhandler, tagged with that generation. On the main thread the handler drops replies from an
 * older generation, shows retMsg on retCode 0, and on retCode 1 replaces or extends datalist,
 * which the one shared adapter displays. Scrolling to the end requests the next page, and tapping
 * a row starts a detail request chosen by the row's orderType.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.myorders;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.AutoListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyOrdersMainActivity extends Activity implements AutoListView.OnLoadListener {

	/**
	 * Anchor under which the type popup drops down.
	 */
	private RelativeLayout titlebar;
	private ImageButton back;
	private LinearLayout title_choice_btn;
	private TextView title;
	/**
	 * The AutoListView that receives onLoadComplete and setResultSize. It is reassigned each time
	 * the factory builds a list and on every tab change.
	 */
	private AutoListView MyListView;
	/**
	 * Null until the first page arrives. Row taps index into it by position, and after a page
	 * arrives it is the same object as the adapter's list.
	 */
	private List<Map<String, Object>> datalist;
	/**
	 * One adapter serves all five tab lists, so every tab shows the same rows.
	 */
	private CustomAdapter adapter = new CustomAdapter();
	/**
	 * Page number sent to the server, where 0 is the first page. It goes up by one after each page
	 * is applied and decides whether a reply replaces or extends datalist.
	 */
	private int pagenum = 0;
	/**
	 * Tag for in-flight requests. Example: page 0 of tab1 is in flight with tag 0, the user
	 * switches tabs, ListClear raises this to 1, and the late reply tagged 0 is dropped.
	 */
	private int loadGeneration = 0;

	// 订单类型
	private static orderType orderType_2;
	// 订单状态
	private static orderState orderState_2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_main_activity);

		titlebar = (RelativeLayout) findViewById(R.id.include_title);
		back = (ImageButton) findViewById(R.id.button_back);
		title_choice_btn = (LinearLayout) findViewById(R.id.title_choice_btn);
		title = (TextView) findViewById(R.id.title);
		title.setText("我的订单");

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// A new popup object and window are built on every tap.
		title_choice_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CustomPopupWindow pw = new CustomPopupWindow();
				pw.show();
			}
		});

		// These filters are static, so they are reset here before the first load; otherwise values
		// left by an earlier instance would carry over.
		orderType_2 = orderType.All;
		orderState_2 = orderState.all;
		/*
		 * 动态加载TabWidget中各个tab的内容
		 */
		final TabHost tab = (TabHost) findViewById(R.id.tabhost);// 获取布局内的TabHost实例
		// A TabHost found with findViewById must be set up before any addTab call.
		tab.setup();// 初始化
		tab.addTab(tab.newTabSpec("tab1").setIndicator("全部")
				.setContent(new DummyTabFactory(this)));
		tab.addTab(tab.newTabSpec("tab2").setIndicator("未付款")
				.setContent(new DummyTabFactory(this)));
		tab.addTab(tab.newTabSpec("tab3").setIndicator("待确认")
				.setContent(new DummyTabFactory(this)));
		tab.addTab(tab.newTabSpec("tab4").setIndicator("待执行")
				.setContent(new DummyTabFactory(this)));
		tab.addTab(tab.newTabSpec("tab5").setIndicator("已完成")
				.setContent(new DummyTabFactory(this)));
		// Maps the tab id to a state filter, points MyListView at the list now shown, then
		// restarts paging. The type filter chosen in the popup is kept.
		tab.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (TextUtils.equals("tab1", tabId)) {
					orderState_2 = orderState.all;
				} else if (TextUtils.equals("tab2", tabId)) {
					orderState_2 = orderState.topaid;
				} else if (TextUtils.equals("tab3", tabId)) {
					orderState_2 = orderState.toconfirm;
				} else if (TextUtils.equals("tab4", tabId)) {
					orderState_2 = orderState.toperform;
				} else if (TextUtils.equals("tab5", tabId)) {
					orderState_2 = orderState.finish;
				}
				// Each tab's content is the AutoListView made by its factory, so the current view
				// is the list to report to.
				MyListView = (AutoListView) tab.getCurrentView();
				// ListClear must run first so the new request goes out with pagenum 0 and the new
				// generation tag.
				ListClear();
				getdatalist();
			}
		});
		// First load: page 0 with type All and state all.
		getdatalist();
	}

	/**
	 * Built while the activity is constructed, so this handler runs its messages on the main
	 * thread, where the list and adapter may be touched.
	 */
	private Handler mhandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// A reply started before the latest ListClear belongs to an older filter and is
				// ignored.
				if (msg.arg1 != loadGeneration) {
					break;
				}
				// Runs for every current reply, whether or not it carries rows.
				MyListView.onLoadComplete();
				// equals(0) boxes to Integer, so only an Integer retCode matches; the same holds
				// for 1 below.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(MyOrdersMainActivity.this,
							((Map<String, Object>) msg.obj).get("retMsg")
									.toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode")
						.equals(1)) {
					// data is turned back into a string and parsed again; its "list" entry holds
					// this page's rows.
					Map<String, Object> map = JSONUtil
							.getMap(((Map<String, Object>) msg.obj).get("data")
									.toString());
					// The first page replaces datalist and the adapter's list, a next page goes
					// after its rows. Both refer to the same list, so click positions match the
					// rows on screen.
					List<Map<String, Object>> list = JSONUtil.getList(map.get("list").toString());
					MyListView.setResultSize(list.size());
					if (pagenum == 0) {
						datalist = list;
					} else {
						datalist.addAll(list);
					}
					adapter.setList(datalist);
					// Example: the first reply sets datalist to 20 rows and pagenum to 1; the next
					// reply appends 20 more, making 40 rows with pagenum 2.
					pagenum++;
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The generation is read on the calling thread before the worker starts. A ListClear after
	 * this point therefore marks the reply as stale.
	 */
	private void getdatalist() {
		final int generation = loadGeneration;
		new Thread() {
			@Override
			public void run() {
				// Defaults equal the codes for All and all; every enum constant is matched below
				// in any case.
				String str_orderType = "0";
				String str_orderState = "5";
				// Server codes for type: All 0, PlusDetail 1, BookBed 2, CallDetail 3, OnlineDetail
				// 4, FamDetail 5 (as the row tap below and OrderDetailActivity read them). They do
				// not follow the enum's declaration order, so ordinal() cannot replace this switch.
				switch (orderType_2) {
				case All:
					str_orderType = "0";
					break;
				case PlusDetail:
					str_orderType = "1";
					break;
				case FamDetail:
					str_orderType = "5";
					break;
				case OnlineDetail:
					str_orderType = "4";
					break;
				case CallDetail:
					str_orderType = "3";
					break;
				case BookBed:
					str_orderType = "2";
					break;
				}
				// State codes: all 5, toconfirm 0, toperform 1, finish 2, topaid 3. These also
				// differ from declaration order.
				switch (orderState_2) {
				case all:
					str_orderState = "5";
					break;
				case finish:
					str_orderState = "2";
					break;
				case toconfirm:
					str_orderState = "0";
					break;
				case toperform:
					str_orderState = "1";
					break;
				case topaid:
					str_orderState = "3";
					break;
				}

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				// pagenum is read when the worker runs, not when getdatalist was called.
				param.put("pageNumber", pagenum + "");
				// Matches the page size given to each AutoListView.
				param.put("pageSize", "20");
				param.put("orderType", str_orderType);
				param.put("orderState", str_orderState);
				// Blocking HTTP call, which is why this runs on its own thread. The JSON is turned
				// into a map before being handed to the main thread.
				JSONObject json = HttpHelper.HttpGetConnHelp(
						MyOrdersMainActivity.this, "/api/member/order/orderList?",
						param, null);
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = 1;
				// Carries the generation captured at launch, which the handler compares with
				// loadGeneration.
				msg.arg1 = generation;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * State filter chosen by the tabs; getdatalist turns it into the server's code.
	 */
	private enum orderState {
		all, // 全部
		finish, // 已完成
		toconfirm, // 待确认
		toperform, // 待执行
		topaid // 未付款
	};

	/**
	 * Type filter chosen in the popup; the popup also uses it to mark the current option.
	 */
	private enum orderType {
		All, // 全部
		PlusDetail, // 面询
		FamDetail, // 家庭医生
		OnlineDetail, // 图文咨询
		CallDetail, // 电话服务
		BookBed // 约床
	};

	@Override
	public void onLoad() {
		// 新Tab的列表先显示着上一Tab的行, 等本Tab第一页回来后才加载下一页
		if (pagenum > 0) {
			// Without this guard, a load at pagenum 0 would ask for page 0 a second time. The
			// first reply would replace the rows, and the second would then append the same rows
			// again.
			getdatalist();
		}
	}

	/**
	 * The rows already shown are kept until the first page of the new filter replaces them.
	 */
	private void ListClear() {
		pagenum = 0;
		loadGeneration++;
	}

	/**
	 * Each of the five tabs gets its own AutoListView, and all of them share one adapter.
	 * MyListView holds the one shown.
	 */
	private class DummyTabFactory implements TabHost.TabContentFactory {

		/**
		 * Used to build each tab's list.
		 */
		private Context context;

		public DummyTabFactory(Context ctx) {
			context = ctx;
		}

		@Override
		public View createTabContent(String tag) {
			LayoutInflater.from(context);// 获取LayoutInflater实例
			// Each new list becomes MyListView until a tab change reassigns it.
			MyListView = new AutoListView(context);
			MyListView.setAdapter(adapter);
			MyListView.setPageSize(20);
			MyListView.setOnLoadListener(MyOrdersMainActivity.this);
			MyListView.setMinimumWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			MyListView.setMinimumHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			// Rows are looked up in datalist, which is the adapter's list once a page has arrived.
			MyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Read on the main thread and captured as final, so the worker thread can use
					// it.
					final String orderID = datalist.get(position).get("orderID")
							.toString();
					// The row's type code picks the detail endpoint. Codes other than 1 to 5 start
					// no request.
					switch (Integer.parseInt(datalist.get(position)
							.get("orderType").toString())) {
					// Every case sends token, orderID and resultType, and posts the parsed reply
					// with what set to 2; only the endpoint differs between cases.
					case 1:
						// 面询详情
						new Thread() {
							@Override
							public void run() {
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("resultType", "json");
								param.put("token", PublicParams.Token);
								param.put("orderID", orderID);
								JSONObject json = HttpHelper.HttpGetConnHelp(
										MyOrdersMainActivity.this,
										"/api/member/order/orderPlusDetail?",
										param, null);
								Map<String, Object> map = JSONUtil.getMap(json
										.toString());
								Message msg = mhandler.obtainMessage();
								msg.what = 2;
								msg.obj = map;
								mhandler.sendMessage(msg);
							}
						}.start();
						break;
					case 2:
						// 预约病床
						new Thread() {
							@Override
							public void run() {
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("resultType", "json");
								param.put("token", PublicParams.Token);
								param.put("orderID", orderID);
								JSONObject json = HttpHelper.HttpGetConnHelp(
										MyOrdersMainActivity.this,
										"/api/member/order/orderPlusDetail?",
										param, null);
								Map<String, Object> map = JSONUtil.getMap(json
										.toString());
								Message msg = mhandler.obtainMessage();
								msg.what = 2;
								msg.obj = map;
								mhandler.sendMessage(msg);
							}
						}.start();
						break;
					case 3:
						// 电话咨询
						new Thread() {
							@Override
							public void run() {
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("resultType", "json");
								param.put("token", PublicParams.Token);
								param.put("orderID", orderID);
								JSONObject json = HttpHelper.HttpGetConnHelp(
										MyOrdersMainActivity.this,
										"/api/member/order/orderCallDetail?",
										param, null);
								Map<String, Object> map = JSONUtil.getMap(json
										.toString());
								Message msg = mhandler.obtainMessage();
								msg.what = 2;
								msg.obj = map;
								mhandler.sendMessage(msg);
							}
						}.start();
						break;
					case 4:
						// 在线咨询
						new Thread() {
							@Override
							public void run() {
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("resultType", "json");
								param.put("token", PublicParams.Token);
								param.put("orderID", orderID);
								JSONObject json = HttpHelper.HttpGetConnHelp(
										MyOrdersMainActivity.this,
										"/api/member/order/orderOnlineDetail?",
										param, null);
								Map<String, Object> map = JSONUtil.getMap(json
										.toString());
								Message msg = mhandler.obtainMessage();
								msg.what = 2;
								msg.obj = map;
								mhandler.sendMessage(msg);
							}
						}.start();
						break;
					case 5:
						// 家庭医生
						new Thread() {
							@Override
							public void run() {
								HashMap<String, String> param = new HashMap<String, String>();
								param.put("resultType", "json");
								param.put("token", PublicParams.Token);
								param.put("orderID", orderID);
								JSONObject json = HttpHelper.HttpGetConnHelp(
										MyOrdersMainActivity.this,
										"/api/member/order/orderFamDetail?",
										param, null);
								Map<String, Object> map = JSONUtil.getMap(json
										.toString());
								Message msg = mhandler.obtainMessage();
								msg.what = 2;
								msg.obj = map;
								mhandler.sendMessage(msg);
							}
						}.start();
						break;
					}
				}
			});
			return MyListView;
		}
	}

	/**
	 * show() inflates a fresh layout and shows it in a separate PopupWindow held in myPW.
	 */
	private class CustomPopupWindow extends PopupWindow {

		PopupWindow myPW;

		// 分类图标
		ImageView all_orders_img;
		ImageView bookBed_orders_img;
		ImageView PlusDetail_orders_img;
		ImageView OnlineDetail_orders_img;
		ImageView CallDetail_orders_img;
		ImageView FamDetail_orders_img;
		// 分类选项
		RelativeLayout all_orders;
		RelativeLayout bookBed_orders;
		RelativeLayout PlusDetail_orders;
		RelativeLayout OnlineDetail_orders;
		RelativeLayout CallDetail_orders;
		RelativeLayout FamDetail_orders;

		public CustomPopupWindow() {
		}

		public void show() {
			// 自定义布局xml文件
			View layout = LayoutInflater.from(MyOrdersMainActivity.this)
					.inflate(R.layout.orders_popupwindow, null);
			// Spans the screen width and is as tall as its content; the last argument makes it
			// focusable.
			myPW = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, true);
			// 设置背景后才能响应返回键
			myPW.setFocusable(true);
			myPW.setBackgroundDrawable(new PaintDrawable());
			// With a background set, touches outside the window dismiss it.
			myPW.setOutsideTouchable(true);

			// 分类图标
			all_orders_img = (ImageView) layout.findViewById(R.id.all_orders_img);
			bookBed_orders_img = (ImageView) layout
					.findViewById(R.id.bookBed_orders_img);
			PlusDetail_orders_img = (ImageView) layout
					.findViewById(R.id.PlusDetail_orders_img);
			OnlineDetail_orders_img = (ImageView) layout
					.findViewById(R.id.OnlineDetail_orders_img);
			CallDetail_orders_img = (ImageView) layout
					.findViewById(R.id.CallDetail_orders_img);
			FamDetail_orders_img = (ImageView) layout
					.findViewById(R.id.FamDetail_orders_img);

			// 分类选项
			all_orders = (RelativeLayout) layout.findViewById(R.id.all_orders);
			bookBed_orders = (RelativeLayout) layout
					.findViewById(R.id.bookBed_orders);
			PlusDetail_orders = (RelativeLayout) layout
					.findViewById(R.id.PlusDetail_orders);
			OnlineDetail_orders = (RelativeLayout) layout
					.findViewById(R.id.OnlineDetail_orders);
			CallDetail_orders = (RelativeLayout) layout
					.findViewById(R.id.CallDetail_orders);
			FamDetail_orders = (RelativeLayout) layout
					.findViewById(R.id.FamDetail_orders);

			// 分类选项 设置监听
			all_orders.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderType_2 = orderType.All;
					title.setText("我的订单");
					ListClear();
					getdatalist();
					myPW.dismiss();
				}
			});

			bookBed_orders.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderType_2 = orderType.BookBed;
					title.setText("约床订单");
					ListClear();
					getdatalist();
					myPW.dismiss();
				}
			});
			PlusDetail_orders.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderType_2 = orderType.PlusDetail;
					title.setText("面询订单");
					ListClear();
					getdatalist();
					myPW.dismiss();
				}
			});
			OnlineDetail_orders.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderType_2 = orderType.OnlineDetail;
					title.setText("图文咨询订单");
					ListClear();
					getdatalist();
					myPW.dismiss();
				}
			});
			CallDetail_orders.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderType_2 = orderType.CallDetail;
					title.setText("电话服务订单");
					ListClear();
					getdatalist();
					myPW.dismiss();
				}
			});
			FamDetail_orders.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					orderType_2 = orderType.FamDetail;
					title.setText("家庭医生订单");
					ListClear();
					getdatalist();
					myPW.dismiss();
				}
			});

			// Only the current type's check icon is made visible. The layout is inflated anew on
			// each show, so the other icons keep the visibility the layout file gives them.
			switch (orderType_2) {
			case All:
				all_orders_img.setVisibility(View.VISIBLE);
				break;
			case PlusDetail:
				PlusDetail_orders_img.setVisibility(View.VISIBLE);
				break;
			case FamDetail:
				FamDetail_orders_img.setVisibility(View.VISIBLE);
				break;
			case OnlineDetail:
				OnlineDetail_orders_img.setVisibility(View.VISIBLE);
				break;
			case CallDetail:
				CallDetail_orders_img.setVisibility(View.VISIBLE);
				break;
			case BookBed:
				bookBed_orders_img.setVisibility(View.VISIBLE);
				break;
			}

			// myPW was just created, so it is not yet showing here; it opens below the title bar.
			if (!myPW.isShowing()) {
				myPW.showAsDropDown(titlebar);
			}
		}
	}

	/**
	 * Binds each order map to an inflated order_adapter row.
	 */
	public class CustomAdapter extends BaseAdapter {
		/**
		 * Starts empty, so every list shows no rows until the first page arrives.
		 */
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		TextView orderType;
		TextView orderState;
		TextView textView1;
		TextView textView2;
		TextView textView3;
		TextView textView4;
		Button button1;
		Button button2;
		RelativeLayout toconfirm;
		TextView price;

		/**
		 * Stores the reference, not a copy, so rows later appended to datalist are seen here. The
		 * notify call makes the lists redraw.
		 */
		public void setList(List<Map<String, Object>> list) {
			this.list = list;
			super.notifyDataSetChanged();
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
			// A layout is inflated only when no recycled row is offered.
			if (convertView == null) {
				convertView = LayoutInflater.from(MyOrdersMainActivity.this)
						.inflate(R.layout.order_adapter, null);
			}
			// 每次从当前行视图取控件，避免复用时写到别的行
			orderType = (TextView) convertView.findViewById(R.id.orderType);
			orderState = (TextView) convertView.findViewById(R.id.orderState);
			textView1 = (TextView) convertView.findViewById(R.id.textView1);
			textView2 = (TextView) convertView.findViewById(R.id.textView2);
			textView3 = (TextView) convertView.findViewById(R.id.textView3);
			textView4 = (TextView) convertView.findViewById(R.id.textView4);
			price = (TextView) convertView.findViewById(R.id.price);
			button1 = (Button) convertView.findViewById(R.id.button1);
			button2 = (Button) convertView.findViewById(R.id.button2);
			toconfirm = (RelativeLayout) convertView
					.findViewById(R.id.toconfirm);
			// typeName and stateName are shown as the server sent them.
			orderType.setText(list.get(position).get("typeName").toString());
			orderState.setText(list.get(position).get("stateName").toString());
			// Compared with a boxed Integer 2; bed bookings, type 2, carry no doctor fields.
			if (!list.get(position).get("orderType").equals(2)) {// 预约病床不显示医生信息
				textView1.setText(list.get(position).get("docName").toString());
				textView2.setText(list.get(position).get("titleName").toString());
				textView3.setText(list.get(position).get("hosName").toString());
				textView4.setText(list.get(position).get("depName").toString());
			} else { // a reused row still holds the doctor of the order it showed before
				textView1.setText("");
				textView2.setText("");
				textView3.setText("");
				textView4.setText("");
			}

			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
			return convertView;
		}
	}
}
