/*
 * Builds the content of the bed-management tab and switches it between three pages: bed search,
 * quotas and SMS templates. Two containers take turns being visible; the bed pages replace
 * fragments in one of them, and the template list is added once to the other. The quota page is
 * fetched on a worker thread and handed back through mhandler, which swaps the fragment in only
 * when the reply succeeds. smsMode records which page is up, and showAdd reads it to set the title
 * bar's add button each time the page or the tab changes.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.app.FragmentManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TabHost;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 床位管理 tab. Three pages, chosen by the buttons at its top:
 * - 床位查询 (first): the container about_bed_setting_fragment holds PreciseManagementFragment;
 *   its search puts the bed list (PreciseManagementListFragment) into the same container.
 * - 定额管理: the quotas are loaded and shown by RoughManagementFragment in that container.
 * - 短信模板: the activity's SMSTemplateList, shown in its own container.
 * The title bar's add button follows the page: room mode (setAddBackground, opens 房间管理) for
 * the bed pages, template mode (opens the new-template form) for the template page. TabHost
 * attaches or shows this tab's view and then calls the activity's listener, which hides the
 * button; so the mode is set again from a posted call each time this tab comes up.
 */
public class AboutBedSetting implements TabHost.TabContentFactory {

	/**
	 * The owning activity, which supplies the fragment manager, the add button, addtype,
	 * setAddBackground and SMSTemplateList.
	 */
	private AboutBedManagementMainActivity context;
	/**
	 * Assigned in createTabContent, so showPrecise, showSms and showFragmentLayout need that call
	 * first; exactly one of the two containers is left visible.
	 */
	private FrameLayout fragmentLayout;
	private FrameLayout smsLayout;
	/** the template list, built the first time its page is opened */
	private View smsList;
	/**
	 * Set true by showSms and false by showFragmentLayout; it chooses the branch showAdd takes.
	 */
	private boolean smsMode = false;

	/**
	 * The what value of the quota reply sent from the worker thread to mhandler.
	 */
	private final int GET_RUDE = 10000;

	public AboutBedSetting(AboutBedManagementMainActivity context) {
		this.context = context;
	}

	@Override
	public View createTabContent(String tag) {
		// The root view reacts to attach and visibility itself, because TabHost gives no other
		// callback when this tab comes up.
		FrameLayout view = new FrameLayout(context) {
			boolean started = false;

			@Override
			protected void onAttachedToWindow() {
				super.onAttachedToWindow();
				// The first page goes in once the container is on screen.
				if (!started) {
					started = true;
					showPrecise();
				}
				// Posting queues showAdd behind the work in progress, so it runs after the
				// activity's listener has hidden the button; running it directly would let that
				// hide win.
				mhandler.post(showAdd);
			}

			@Override
			protected void onVisibilityChanged(View changedView, int visibility) {
				super.onVisibilityChanged(changedView, visibility);
				// Only this view's own change counts; a change on an ancestor also reaches this
				// method and is ignored.
				if (changedView == this && visibility == View.VISIBLE) {
					mhandler.post(showAdd);
				}
			}
		};
		// attachToRoot true makes the inflated layout a child of the root, which is why the
		// lookups below search view.
		LayoutInflater.from(context).inflate(R.layout.about_bed_setting, view, true);
		fragmentLayout = (FrameLayout) view.findViewById(R.id.about_bed_setting_fragment);
		smsLayout = (FrameLayout) view.findViewById(R.id.about_bed_setting_sms);
		Button precise = (Button) view.findViewById(R.id.btn_bed_setting_precise);
		Button rough = (Button) view.findViewById(R.id.btn_bed_setting_rough);
		Button sms = (Button) view.findViewById(R.id.btn_bed_setting_sms);
		precise.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrecise();
			}
		});
		rough.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page does not change on the click itself: it changes only when the quota
				// reply has retCode 1, and retCode 0 leaves the current page with a toast.
				getRudeList();
			}
		});
		sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSms();
			}
		});
		return view;
	}

	/** room mode for the bed pages, template mode for the template page; both make it visible */
	private Runnable showAdd = new Runnable() {
		@Override
		public void run() {
			if (smsMode) {
				// Template mode: the add drawable and addtype true, set directly here.
				context.add.setBackgroundResource(R.drawable.add);
				context.addtype = true;
				context.add.setVisibility(View.VISIBLE);
			} else {
				context.setAddBackground();
			}
		}
	};

	/** 床位查询: the search form in the fragment container */
	private void showPrecise() {
		// The container is shown and the back stack cleared before the replace, and a new form is
		// built each time, so an earlier search is not kept.
		showFragmentLayout();
		context.getFragmentManager().beginTransaction()
				.replace(R.id.about_bed_setting_fragment,
						new PreciseManagementFragment(null)).commit();
	}

	/** 短信模板: the activity's template list, loaded when first shown */
	private void showSms() {
		smsMode = true;
		fragmentLayout.setVisibility(View.GONE);
		smsLayout.setVisibility(View.VISIBLE);
		// The list is created and added once; later visits only make its container visible, since
		// adding again would put a second copy into smsLayout.
		if (smsList == null) {
			smsList = context.SMSTemplateList.createTabContent("sms");
			smsLayout.addView(smsList);
		}
		// Run directly, since a click inside this tab is not followed by the activity's hide.
		showAdd.run();
	}

	private void showFragmentLayout() {
		// Clearing smsMode before showAdd runs puts the button in room mode.
		smsMode = false;
		smsLayout.setVisibility(View.GONE);
		fragmentLayout.setVisibility(View.VISIBLE);
		// A search form left open over the bed list is dropped with the page it belongs to.
		context.getFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
		showAdd.run();
	}

	/**
	 * 获取定额列表: data is a list of {key: title, value: [{roomTypeID, rudeBedID, canOrderNum}]},
	 * as RoughManagementFragment reads it.
	 */
	private void getRudeList() {
		// The request runs off the main thread; the result goes to mhandler, whose handleMessage
		// then runs on the thread that built this object.
		new Thread() {
			@Override
			public void run() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				// Token and department are read from PublicParams when the request is made.
				param.put("token", PublicParams.Token);
				param.put("departmentID", PublicParams.departmentID);
				JSONObject json = HttpHelper.HttpGetConnHelp(context,
						"/api/doctor/orderBedManage/bedInfoRude?", param, null);
				// The reply is turned into a map through its string form; msg.obj carries that map
				// to handleMessage.
				Map<String, Object> map = JSONUtil.getMap(json.toString());
				Message msg = mhandler.obtainMessage();
				msg.what = GET_RUDE;
				msg.obj = map;
				mhandler.sendMessage(msg);
			}
		}.start();
	}

	private Handler mhandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_RUDE:
				// retCode is compared with the Integer values 0 and 1, so any other value, or one
				// of another type, does nothing at all.
				if (((Map<String, Object>) msg.obj).get("retCode").equals(0)) {
					Utils.showToast(context, ((Map<String, Object>) msg.obj)
							.get("retMsg").toString());
				} else if (((Map<String, Object>) msg.obj).get("retCode").equals(1)) {
					// data is written back to a string and parsed again into the list of quota
					// groups.
					List<Map<String, Object>> list = JSONUtil
							.getList(((Map<String, Object>) msg.obj).get("data")
									.toString());
					// This step hides the template page, clears the back stack and restores room
					// mode before the quota fragment goes in.
					showFragmentLayout();
					RoughManagementFragment rough = new RoughManagementFragment();
					rough.setData(list);
					context.getFragmentManager().beginTransaction()
							.replace(R.id.about_bed_setting_fragment, rough).commit();
				}
				break;
			}
		}
	};
}
