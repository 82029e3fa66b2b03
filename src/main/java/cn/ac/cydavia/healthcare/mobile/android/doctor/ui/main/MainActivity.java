/*
 * Hosts four bottom tabs as fragments kept in an array; each is added once, then only shown or
 * hidden, never replaced. onCreate reloads the session fields from preferences when the in-memory
 * token is empty and re-finds fragments by their "MainTab"+index tags. Checking the home radio
 * button then drives the first showTab. showTab toggles visibility, updates the shared title bar
 * and posts loadTab to the main handler, so each tab's refresh runs after the transaction.
 * currentTab is the shared state that filters duplicate check events and stale posted loads.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.main;

import java.util.HashMap;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.View;
import android.widget.RadioGroup;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend.DoctorFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend.FriendFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend.PatientFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend.TransferedPatientFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.homepage.HomePageFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.MineFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.WorkFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.thanksletter.ThanksLetterFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeconfirm.ToBeConfromFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeexecute.ToBeExecuteFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.camerabarcode.CaptureActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import com.tencent.android.tpush.XGPushManager;

/**
 * 主界面: 底部四个Tab (首页 / 工作 / 朋友 / 我的)
 */
public class MainActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {

	/**
	 * Indexed by tab position, in the same order as the radio buttons and the fragments array.
	 * LEFT and RIGHT are the button keys handed to CustomTitleBar.updateTitle.
	 */
	private static final String[] TITLES = { "首页", "工作", "朋友", "我的" };
	private static final String[] LEFT = { "QRcode", "", "", "" };
	private static final String[] RIGHT = { "comment", "", "", "settings" };

	/**
	 * Slot i matches the RadioGroup child at index i, and onCheckedChanged relies on that child
	 * order.
	 */
	private Fragment[] fragments = new Fragment[4];
	/**
	 * Starts at -1 so the first check of the home button is never filtered out as a repeat.
	 */
	private int currentTab = -1;
	private RadioGroup rgs;
	/**
	 * Created on the main thread, so Runnables posted from showTab queue behind the just-committed
	 * transaction there.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only when the in-memory session is lost (empty token) are all session fields reloaded
		// from preferences; otherwise the current values stay.
		if (PublicParams.Token.isEmpty()) {
			PublicParams.Token = SharedPreferencesUtil.getToken();
			PublicParams.memberID = SharedPreferencesUtil.getmemberID();
			PublicParams.docName = SharedPreferencesUtil.getdocName();
			PublicParams.docPicture = SharedPreferencesUtil.getdocPicture();
			PublicParams.departmentID = SharedPreferencesUtil.getdepartmentID();
			PublicParams.roleIDs = SharedPreferencesUtil.getroleIDs();
		}
		Display display = getWindowManager().getDefaultDisplay();
		// The image loader gets the screen size before any tab fragment can load images.
		ImageLoaderUtils.initImageLoader(getApplicationContext(), display.getWidth(), display.getHeight());

		CustomTitleBar.beforeupdateTitle(this, R.layout.main_tab);
		for (int i = 0; i < 4; i++) {
			// After a restore, fragments added earlier come back under their tags. Null means that
			// tab was never shown, so it is created fresh below.
			fragments[i] = getSupportFragmentManager().findFragmentByTag("MainTab" + i);
		}
		// 重建后只找得回显示过的Tab, 其余的各自新建
		if (fragments[0] == null) {
			fragments[0] = new HomePageFragment();
		}
		if (fragments[1] == null) {
			fragments[1] = new WorkFragment();
		}
		if (fragments[2] == null) {
			fragments[2] = new FriendFragment();
		}
		if (fragments[3] == null) {
			fragments[3] = new MineFragment();
		}
		rgs = (RadioGroup) findViewById(R.id.main_tab_rgs);
		rgs.setOnCheckedChangeListener(this);
		// Fires onCheckedChanged, which shows the home tab. The listener must be set before this
		// call or no tab would appear at start.
		rgs.check(R.id.main_tab_home);
		XGPushManager.registerPush(getApplicationContext());
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps the checked id to a child index, which is also the fragments index. For example,
		// checking the third radio button gives showTab(2).
		for (int i = 0; i < group.getChildCount(); i++) {
			// RadioGroup.check() reports the same tab twice
			if (group.getChildAt(i).getId() == checkedId && i != currentTab) {
				showTab(i);
			}
		}
	}

	/**
	 * Adds a fragment on first use, with its tag for later lookup, and afterwards only toggles
	 * visibility, so each tab keeps its views and state across switches.
	 */
	private void showTab(final int index) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < 4; i++) {
			if (i == index) {
				if (fragments[i].isAdded()) {
					ft.show(fragments[i]);
				} else {
					ft.add(R.id.main_tab_content, fragments[i], "MainTab" + i);
				}
			} else if (fragments[i].isAdded()) {
				ft.hide(fragments[i]);
			}
			// Set for every tab so that only the selected one reports being visible to the user.
			fragments[i].setUserVisibleHint(i == index);
		}
		ft.commit();
		// Updated right after commit so the posted load below can tell whether the user has
		// already switched away.
		currentTab = index;

		CustomTitleBar.updateTitle(this, TITLES[index], LEFT[index], RIGHT[index]);
		// Only the home tab's left button gets a listener here. The scan is started from
		// fragments[0], so its result comes back to that fragment's onActivityResult.
		if (index == 0) {
			// 扫描二维码, 结果交给首页处理
			CustomTitleBar.leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragments[0].startActivityForResult(new Intent(MainActivity.this, CaptureActivity.class),
							CustomTitleBar.MY_REQUEST_CODE);
				}
			});
		}
		// 界面创建后加载该Tab的数据
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A showTab that ran in between makes this load stale, so it is skipped. For
				// example, switching to tab 0 and then quickly to tab 1 loads only tab 1.
				if (currentTab == index) {
					loadTab(index);
				}
			}
		});
	}

	/**
	 * Refreshes the tab, or for Work and Friend the sub-page their pager adapter currently shows.
	 * Sub-page types not listed are left alone.
	 */
	private void loadTab(int index) {
		switch (index) {
		case 0:
			((HomePageFragment) fragments[0]).updateHomaPage();
			break;
		case 1:
			Fragment work = ((WorkFragment) fragments[1]).getWrokFragmentAdapter().getCurrentFragment();
			HashMap<String, String> map = new HashMap<String, String>();
			if (work instanceof ToBeConfromFragment) {
				// The to-be-confirmed list gets orderState "0" and the to-be-executed list "1";
				// the thanks-letter list gets the member id and page 1 instead.
				map.put("orderState", "0");
				((ToBeConfromFragment) work).refreshList(map);
			} else if (work instanceof ToBeExecuteFragment) {
				map.put("orderState", "1");
				((ToBeExecuteFragment) work).refreshList(map);
			} else if (work instanceof ThanksLetterFragment) {
				map.put("memberID", PublicParams.memberID);
				map.put("pageNumber", "1");
				((ThanksLetterFragment) work).refreshList(map);
			}
			break;
		case 2:
			Fragment friend = ((FriendFragment) fragments[2]).getFriendFragmentAdapter().getCurrentFragment();
			if (friend instanceof PatientFragment) {
				((PatientFragment) friend).refreshList();
			} else if (friend instanceof TransferedPatientFragment) {
				((TransferedPatientFragment) friend).refreshList();
			} else if (friend instanceof DoctorFragment) {
				((DoctorFragment) friend).refreshList();
			}
			break;
		case 3:
			((MineFragment) fragments[3]).getDoctorInfo();
			break;
		}
	}
}
