/*
 * Shows the signed-in doctor's own introduction page: basic details, the profile text, up to three
 * honor images, and the work and education lists. loadInfo starts five background threads. Each
 * one does an HTTP GET with the session token, turns the JSON reply into a map and posts it to
 * mhandler under its own what code. The handler then updates the matching views or replaces the
 * matching list and refreshes its adapter. Clicks open editing fragments in the same container,
 * hide this one and push the change onto the back stack. When this fragment is shown again,
 * onHiddenChanged reloads every section.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.doctormainpage;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.NoScrollListview;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainFragment extends Fragment implements View.OnClickListener {
	RelativeLayout titlebar;
	ImageButton back;
	ImageButton add;
	TextView title;
	ImageView doctor_img;
	TextView doctor_name;
	TextView doctor_title;
	TextView doctor_haopital_and_department;
	/**
	 * Besides showing the profile, its current text is handed to EditProfileFragment as the
	 * starting value for editing.
	 */
	TextView doctor_profile;

	/**
	 * Three fixed slots for honor images; the honor branch of the handler fills only as many as
	 * the reply has items, up to three.
	 */
	ImageView honor_imageView1;
	ImageView honor_imageView2;
	ImageView honor_imageView3;

	Button set_profile;
	Button add_honor;
	Button add_work;
	Button add_edu;

	NoScrollListview noScrollListview1;
	NoScrollListview noScrollListview2;

	LinearLayout linearLayout1;

	/**
	 * Set only by a successful GET_PROFILE reply and passed to EditProfileFragment; until that
	 * reply is handled it keeps its previous value, null on first load.
	 */
	String memberID;

	/**
	 * These lists are replaced by new list objects on each successful load, not changed in place.
	 * The adapters and item click listeners read the fields at call time, so they always see the
	 * latest list.
	 */
	List<Map<String, Object>> workList = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> eduList = new ArrayList<Map<String, Object>>();
	List<Map<String, Object>> honorList = new ArrayList<Map<String, Object>>();

	/**
	 * Created with the fragment and bound to the list views in onCreateView; they hold no data of
	 * their own and read workList and eduList directly.
	 */
	WorkListAdapter workadapter = new WorkListAdapter();
	EduListAdapter eduadapter = new EduListAdapter();

	/**
	 * Message codes that route each request thread's reply to its branch in mhandler; they must
	 * stay distinct from each other.
	 */
	private final int GET_INFO_DETAIL = 10000;
	private final int GET_PROFILE = 10001;
	private final int GET_HONOR_LIST = 10002;
	private final int GET_WORK_LIST = 10003;
	private final int GET_EDU_LIST = 10004;

	/**
	 * Built with no explicit looper, so it uses the looper of the thread that constructs the
	 * fragment, and handleMessage runs there. The request threads never touch views themselves;
	 * they only send messages here.
	 */
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Holds the decoded "data" object for the single-object replies.
			Map<String, Object> map = null;
			switch (msg.what) {
			// retCode is compared with equals(0) and equals(1), which match only when the decoded
			// value is an Integer with that value; any other code or value type leaves the views
			// unchanged.
			case GET_INFO_DETAIL:
				// 获取医生资料
				if ((((Map<String, Object>) msg.obj).get("retCode")).equals(0)) {
					// 若retCode为0，弹出错误信息
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg")
							.toString());

				} else if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(1)) {
					// 若retCode为1，获取数据成功
					map = JSONUtil
							.getMap(((Map<String, Object>) msg.obj).get("data")
									.toString());

					// 加载医生头像
					ImageLoader.getInstance().displayImage(
							HttpHelper.SURL + map.get("docPicture").toString(),
							doctor_img, ImageLoaderUtils.options3,
							ImageLoaderUtils.animateFirstListener);

					// 显示医生信息
					doctor_name.setText(map.get("docName").toString());
					doctor_title.setText(map.get("title").toString());
					// Hospital and department share one text view, separated by a tab.
					doctor_haopital_and_department.setText(map.get("hosName")
							.toString()
							+ "\t" + map.get("deptName").toString());

				}
				break;

			case GET_PROFILE:
				// 获取医生简介
				if ((((Map<String, Object>) msg.obj).get("retCode")).equals(0)) {
					// 若retCode为0，弹出错误信息
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg")
							.toString());

				} else if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(1)) {
					// 若retCode为1，获取数据成功
					map = JSONUtil
							.getMap(((Map<String, Object>) msg.obj).get("data")
									.toString());

					// Kept for the edit screen opened from set_profile.
					memberID = map.get("memberID").toString();
					// The profile is parsed as HTML, so markup stored on the server is rendered
					// instead of shown as tags.
					doctor_profile
							.setText(Html.fromHtml(map.get("profile").toString()));

				}
				break;

			// 获取3张荣誉证书
			case GET_HONOR_LIST:
				// Data is a list of items whose "honor" value is a relative image path.
				if ((((Map<String, Object>) msg.obj).get("retCode")).equals(0)) {
					// 若retCode为0，弹出错误信息
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg")
							.toString());

				} else if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(1)) {
					// 若retCode为1，获取数据成功
					honorList = JSONUtil.getList(((Map<String, Object>) msg.obj)
							.get("data").toString());

					// 图像显示
					switch (honorList.size()) {
					// Picks how many slots to fill from the list size. For example, 2 items load
					// slots 1 and 2 and hide slot 3. The default case covers 3 or more items, and
					// anything past the third is ignored.
					case 0:
						honor_imageView1.setVisibility(View.GONE);
						honor_imageView2.setVisibility(View.GONE);
						honor_imageView3.setVisibility(View.GONE);
						break;
					case 1:
						// Full image URL is HttpHelper.SURL followed by the item's relative path.
						ImageLoader.getInstance().displayImage(
								HttpHelper.SURL
										+ honorList.get(0).get("honor")
												.toString(), honor_imageView1,
								ImageLoaderUtils.options,
								ImageLoaderUtils.animateFirstListener);
						honor_imageView1.setVisibility(View.VISIBLE);
						honor_imageView2.setVisibility(View.GONE);
						honor_imageView3.setVisibility(View.GONE);
						break;
					case 2:
						ImageLoader.getInstance().displayImage(
								HttpHelper.SURL
										+ honorList.get(0).get("honor")
												.toString(), honor_imageView1,
								ImageLoaderUtils.options,
								ImageLoaderUtils.animateFirstListener);
						ImageLoader.getInstance().displayImage(
								HttpHelper.SURL
										+ honorList.get(1).get("honor")
												.toString(), honor_imageView2,
								ImageLoaderUtils.options,
								ImageLoaderUtils.animateFirstListener);
						honor_imageView1.setVisibility(View.VISIBLE);
						honor_imageView2.setVisibility(View.VISIBLE);
						honor_imageView3.setVisibility(View.GONE);
						break;

					default:
						ImageLoader.getInstance().displayImage(
								HttpHelper.SURL
										+ honorList.get(0).get("honor")
												.toString(), honor_imageView1,
								ImageLoaderUtils.options,
								ImageLoaderUtils.animateFirstListener);

						ImageLoader.getInstance().displayImage(
								HttpHelper.SURL
										+ honorList.get(1).get("honor")
												.toString(), honor_imageView2,
								ImageLoaderUtils.options,
								ImageLoaderUtils.animateFirstListener);

						ImageLoader.getInstance().displayImage(
								HttpHelper.SURL
										+ honorList.get(2).get("honor")
												.toString(), honor_imageView3,
								ImageLoaderUtils.options,
								ImageLoaderUtils.animateFirstListener);

						honor_imageView1.setVisibility(View.VISIBLE);
						honor_imageView2.setVisibility(View.VISIBLE);
						honor_imageView3.setVisibility(View.VISIBLE);

						break;
					}

				}
				break;

			// 获取3个工作经历
			case GET_WORK_LIST:
				// Same reply shape as the honor list, but the items are shown through workadapter.
				if ((((Map<String, Object>) msg.obj).get("retCode")).equals(0)) {
					// 若retCode为0，弹出错误信息
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg")
							.toString());
				} else if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(1)) {
					// 若retCode为1，获取数据成功
					workList = JSONUtil.getList(((Map<String, Object>) msg.obj)
							.get("data").toString());

					// Needed after replacing workList; getCount reads the field, so the list view
					// only re-queries it once notified.
					workadapter.notifyDataSetChanged();

				}
				break;

			// 获取3个教育经历
			case GET_EDU_LIST:
				if ((((Map<String, Object>) msg.obj).get("retCode")).equals(0)) {
					// 若retCode为0，弹出错误信息
					Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj).get("retMsg")
							.toString());
				} else if ((((Map<String, Object>) msg.obj).get("retCode"))
						.equals(1)) {
					// 若retCode为1，获取数据成功
					eduList = JSONUtil.getList(((Map<String, Object>) msg.obj)
							.get("data").toString());

					// Same as the work list: eduList was replaced, so the adapter must be told to
					// re-read it.
					eduadapter.notifyDataSetChanged();

				}
				break;
			default:
				break;

			}

		}

	};

	/**
	 * Inflates the page, wires the title bar, buttons and list views, then starts the first load.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.doctor_page_main_fragment, container,
				false);

		titlebar = (RelativeLayout) view.findViewById(R.id.titlebar);
		back = (ImageButton) titlebar.findViewById(R.id.title_img);
		add = (ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);

		title = (TextView) titlebar.findViewById(R.id.tv_acitvity_title);
		title.setText("医生简介");

		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Delegates to the activity's back handling, which pops this fragment's back stack
				// entry if there is one.
				getActivity().onBackPressed();

			}
		});

		// 找到各个控件
		doctor_img = (ImageView) view.findViewById(R.id.doctor_img);

		doctor_name = (TextView) view.findViewById(R.id.doctor_name);
		doctor_title = (TextView) view.findViewById(R.id.doctor_title);
		doctor_haopital_and_department = (TextView) view
				.findViewById(R.id.doctor_haopital_and_department);
		doctor_profile = (TextView) view.findViewById(R.id.doctor_profile);

		honor_imageView1 = (ImageView) view.findViewById(R.id.honor_imageView1);
		honor_imageView2 = (ImageView) view.findViewById(R.id.honor_imageView2);
		honor_imageView3 = (ImageView) view.findViewById(R.id.honor_imageView3);

		set_profile = (Button) view.findViewById(R.id.set_profile);
		add_honor = (Button) view.findViewById(R.id.add_honor);
		add_work = (Button) view.findViewById(R.id.add_work);
		add_edu = (Button) view.findViewById(R.id.add_edu);

		linearLayout1 = (LinearLayout) view.findViewById(R.id.linearLayout1);

		// 设置监听事件
		set_profile.setOnClickListener(this);
		add_work.setOnClickListener(this);
		add_edu.setOnClickListener(this);
		linearLayout1.setOnClickListener(this);

		// 从相册选择荣誉证书图片
		add_honor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				// Started through the activity, so the result is delivered to the activity's
				// onActivityResult with request code 2.
				getActivity().startActivityForResult(intent, 2);
			}
		});

		noScrollListview1 = (NoScrollListview) view
				.findViewById(R.id.noScrollListview1);
		noScrollListview2 = (NoScrollListview) view
				.findViewById(R.id.noScrollListview2);

		noScrollListview1.setAdapter(workadapter);
		noScrollListview2.setAdapter(eduadapter);

		noScrollListview1
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Opens AddWorkExpFragment for the tapped row, passing its expID. position
						// indexes workList directly because the adapter's rows map one-to-one to
						// list items.
						FragmentManager fm = getFragmentManager();
						FragmentTransaction transaction = fm
								.beginTransaction();
						transaction.add(
								R.id.doctor_main_page_main_fragment,
								new AddWorkExpFragment(workList.get(position)
										.get("expID").toString(),
										MainFragment.this));
						// Hiding instead of replacing keeps this fragment and its views alive;
						// popping the back stack shows it again and triggers
						// onHiddenChanged(false).
						transaction.hide(MainFragment.this);

						transaction.addToBackStack(null);
						transaction.commit();

					}

				});

		noScrollListview2
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Same flow as the work list, using eduList and the row's eduID.
						FragmentManager fm = getFragmentManager();
						FragmentTransaction transaction = fm
								.beginTransaction();
						transaction.add(
								R.id.doctor_main_page_main_fragment,
								new AddEduExpFragment(eduList.get(position)
										.get("eduID").toString(),
										MainFragment.this));
						transaction.hide(MainFragment.this);

						transaction.addToBackStack(null);
						transaction.commit();

					}

				});

		// Runs on every view creation, so a recreated view always fetches fresh data.
		loadInfo();
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Only the transition to visible reloads, for example after an editor pushed on top is
		// popped.
		if (!hidden) {
			loadInfo();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		// Adds nothing beyond the default; loading is driven by view creation, visibility changes
		// and activity results.
		super.onResume();
	}

	/**
	 * The five requests run at the same time and replies can arrive in any order. Each handler
	 * branch touches only its own views or list, so the order does not matter.
	 */
	public void loadInfo() {
		// 显示用户信息
		getInfoDetail();
		getProfile();
		getHonorList();
		getWorkList();
		getEduList();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads every section whatever requestCode and resultCode are.
		loadInfo();

	}

	// 获取用户资料
	public void getInfoDetail() {

		// Network work runs on a new background thread; the reply goes back to the handler thread
		// through mhandler.
		new Thread() {
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				// The token is read from PublicParams.Token when the thread runs, so it reflects
				// the session at request time.
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/my/docIntro/infoDetail?", param, null);

				// The handler expects this map to carry retCode, retMsg and data keys.
				Map<String, Object> map = JSONUtil
						.getMap(json.toString());
				// obtainMessage takes a Message from the shared pool and targets it at mhandler.
				Message msg = mhandler.obtainMessage();
				msg.what = GET_INFO_DETAIL;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}
		}.start();

	}

	// 获取医生简介
	public void getProfile() {
		new Thread() {
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/my/docIntro/profileDisPlay?", param,
						null);

				Map<String, Object> map = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_PROFILE;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}
		}.start();

	}

	// 获取荣誉证书
	public void getHonorList() {
		new Thread() {
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				// Asks the server for three items, matching the three honor image slots.
				param.put("Num", "3");

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/my/docIntro/honorList?", param, null);
				Map<String, Object> map = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_HONOR_LIST;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}

		}.start();
	}

	// 获取三个工作经历
	public void getWorkList() {
		new Thread() {
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				// Limits the list to three entries, as for the honor list.
				param.put("Num", "3");

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/my/docIntro/workList?", param, null);

				Map<String, Object> map = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_WORK_LIST;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}
		}.start();

	}

	// 获取三个教育经历
	public void getEduList() {
		new Thread() {
			public void run() {

				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				// Three entries again, so the education list shows at most what the server returns
				// for this limit.
				param.put("Num", "3");

				JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
						"/api/doctor/my/docIntro/eduList?", param, null);

				Map<String, Object> map = JSONUtil
						.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_EDU_LIST;
				msg.obj = map;
				mhandler.sendMessage(msg);

			}
		}.start();

	}

	@Override
	public void onClick(View v) {
		// One transaction serves every case; after the switch it is pushed onto the back stack and
		// committed, so Back returns here.
		FragmentManager fm = getFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		switch (v.getId()) {
		case R.id.linearLayout1:
			transaction.add(R.id.doctor_main_page_main_fragment,
					new SetHonorFragment(this), "honor");
			transaction.hide(this);
			break;

		case R.id.set_profile:
			// Passes the currently shown profile text and memberID along with this fragment, so
			// the editor starts from what the page displays.
			transaction.add(
					R.id.doctor_main_page_main_fragment,
					new EditProfileFragment(doctor_profile.getText()
							.toString(), memberID, this));
			transaction.hide(this);
			break;

		case R.id.add_work:
			// Uses the constructor without an ID to create a new entry, unlike the list item
			// click, which passes an existing expID.
			transaction.add(
					R.id.doctor_main_page_main_fragment,
					new AddWorkExpFragment(this));
			transaction.hide(this);
			break;

		case R.id.add_edu:
			// Without an eduID this opens the education editor for a new entry.
			transaction.add(
					R.id.doctor_main_page_main_fragment,
					new AddEduExpFragment(this));
			transaction.hide(this);
			break;

		default:
			break;
		}

		transaction.addToBackStack(null);
		transaction.commit();
	}

	// 显示设置的工作经历的列表
	private class WorkListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Row count follows the current workList field, which the handler replaces on each
			// successful load.
			return workList.size();
		}

		@Override
		public Object getItem(int position) {
			return workList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position; item clicks index workList by position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 设置显示数据格式
			View view = LayoutInflater.from(getActivity())
					.inflate(R.layout.list_click_adapter, null);
			// A new row layout is inflated for every call, and the two text views come from
			// list_click_adapter.
			TextView textView1 = (TextView) view.findViewById(R.id.textView1);
			TextView textView2 = (TextView) view.findViewById(R.id.textView2);

			// Row text is start time, a "——" separator, end time, a newline, then the hospital
			// name, e.g. "A——B\nC".
			textView1.setText(workList.get(position).get("expStartTime")
					.toString()
					+ "——"
					+ workList.get(position).get("expEndTime").toString()
					+ "\n"
					+ workList.get(position).get("hospitalName").toString());

			// The second text view is cleared so it shows nothing for these rows.
			textView2.setText("");

			return view;

		}

	}

	// 显示设置的教育经历的列表
	private class EduListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Row count follows the current eduList field, which the GET_EDU_LIST branch replaces.
			return eduList.size();
		}

		@Override
		public Object getItem(int position) {
			return eduList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 设置显示数据格式
			View view = LayoutInflater.from(getActivity())
					.inflate(R.layout.list_click_adapter, null);
			TextView textView1 = (TextView) view.findViewById(R.id.textView1);
			TextView textView2 = (TextView) view.findViewById(R.id.textView2);

			// Same layout as the work rows, built from eduStartDate, eduEndDate and eduName.
			textView1.setText(eduList.get(position).get("eduStartDate")
					.toString()
					+ "——"
					+ eduList.get(position).get("eduEndDate").toString()
					+ "\n"
					+ eduList.get(position).get("eduName").toString());

			textView2.setText("");

			return view;

		}

	}

}
