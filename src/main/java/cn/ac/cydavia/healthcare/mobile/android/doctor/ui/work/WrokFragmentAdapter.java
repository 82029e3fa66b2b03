/*
 * Switches a WorkFragment's child fragments inside one container as its RadioGroup selection
 * changes. Each tab fragment is registered with the child FragmentManager under the tag "SubTag"
 * plus its index, and it is looked up by that tag before falling back to the list entry, so
 * fragments the manager already holds are reused. A selection change adds or shows the chosen
 * fragment, hides the others and calls the optional extra listener. It then posts a message that
 * makes the handler reload the current tab's list with tab-specific query parameters.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.thanksletter.ThanksLetterFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeconfirm.ToBeConfromFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeexecute.ToBeExecuteFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;

import java.util.HashMap;
import java.util.List;

/**
 * FragmentAdapter工具类：添加、切换、管理Fragment
 * 
 */
public class WrokFragmentAdapter implements RadioGroup.OnCheckedChangeListener {

	private OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener;

	private WorkFragment mainfragment;
	// 每个Tab页面的Fragment
	private List<Fragment> fragments;
	// 底部Tab栏
	private RadioGroup rgs;
	// 用于展示Fragment的布局layout的Id
	private int fragmentContentId;
	// 突出显示的Fragment
	private Fragment subFragment;
	// 当前Tab页面索引
	private int currentTab = 0;

	/**
	 * Message code for the deferred list refresh that onCheckedChanged posts.
	 */
	private static final int UpdateInfo = 10;

	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The refresh runs from the message queue after onCheckedChanged has returned; any
			// exception it throws, such as a failed cast, is caught and dropped.
			try {
				switch (msg.what) {
				case UpdateInfo:
					int i = msg.arg1;
					updateTabInfo(i);
					break;
				}
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * 构造器
	 * 
	 * 切换Fragment
	 * 
	 * @param fragment
	 * @param fragments
	 *            每个Tab页面对应的Fragment
	 * @param fragmentContentId
	 *            用于展示Fragment的布局layout的Id
	 * @param rgs
	 * @param index
	 *            一开始选中的Tab索引
	 */
	public WrokFragmentAdapter(WorkFragment fragment, List<Fragment> fragments,
			int fragmentContentId, RadioGroup rgs, int index) {
		this.fragments = fragments;
		this.rgs = rgs;
		mainfragment = fragment;
		this.fragmentContentId = fragmentContentId; 

		// When no fragment holds the tag, index must be a valid position in fragments, or get
		// throws; for example, index 1 looks up "SubTag1" and otherwise uses the second list
		// entry.
		subFragment = mainfragment.getChildFragmentManager().findFragmentByTag(
				"SubTag" + index);
		if (subFragment == null) {
			subFragment = fragments.get(index);
		}
		// 添加fragment
		if (!subFragment.isAdded()) {
			mainfragment.getChildFragmentManager().beginTransaction()// 参数：填充窗口的布局视图,被对待行动,标签
					.add(fragmentContentId, subFragment, "SubTag" + index)
					.commit();

		} else {
			mainfragment.getChildFragmentManager().beginTransaction().show(subFragment) // 展示Fragment
					.commit();
		}

		// The listener is registered last, so buttons checked before construction never reached
		// onCheckedChanged.
		rgs.setOnCheckedChangeListener(this);

	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int group_i) {
		// Buttons are matched by view id, and the checked button's position among the group's
		// children is taken as the tab index.
		for (int i = 0; i < rgs.getChildCount(); i++) {
			if (rgs.getChildAt(i).getId() == group_i) {
				subFragment = mainfragment
						.getChildFragmentManager().findFragmentByTag(
								"SubTag" + i);
				if (subFragment == null) {
					subFragment = fragments.get(i);
				}

				// 添加fragment
				if (!subFragment.isAdded()) {
					mainfragment
							.getChildFragmentManager()
							.beginTransaction()// 参数：填充窗口的布局视图,被对待行动,标签
							.add(fragmentContentId, subFragment, "SubTag" + i)
							.commit();

				} else {
					mainfragment.getChildFragmentManager().beginTransaction()
							.show(subFragment) // 展示Fragment
							.commit();
				}

				// 突出显示的Fragment页面
				showTabSelection(i);
				// showTabSelection has already set currentTab to i, so both the listener and the
				// later refresh see the new tab.
				if (onRgsExtraCheckedChangedListener != null) {
					onRgsExtraCheckedChangedListener.OnRgsExtraCheckedChanged(
							radioGroup, group_i, i);
				}

				// The message is sent after the transactions above have been committed; when the
				// handler refreshes, it reads currentTab rather than arg1.
				Message msg = mhandler.obtainMessage();// 获取消息
				msg.what = UpdateInfo;
				
				msg.arg1 = i;
		
				mhandler.sendMessage(msg);
			}

		}
	}

	private void updateTabInfo(int i) {
		// Chooses by currentTab, which showTabSelection set before the message was posted, and
		// casts the fragment to the type WorkFragment placed at that index. Tabs 0 and 1 reload
		// with orderState "0" and "1"; tab 2 reloads page 1 for PublicParams.memberID. Any other
		// value does nothing.
		switch (getCurrentTab()) {

		case 0:
			HashMap<String, String> param = new HashMap<String, String>();
			param.put("orderState", "0");
			((ToBeConfromFragment)getCurrentFragment()).refreshList(param);
			break;

		case 1:
			
			HashMap<String, String> param2 = new HashMap<String, String>();
			param2.put("orderState", "1");
			((ToBeExecuteFragment)getCurrentFragment()).refreshList(param2);
			break;
		case 2:
			
			HashMap<String, String> param3 = new HashMap<String, String>();
			param3.put("memberID", PublicParams.memberID);
			param3.put("pageNumber", "1");
			((ThanksLetterFragment)getCurrentFragment()).refreshList(param3);
			break;

		

		}
	}

	// 突出显示的Fragment页面
	private void showTabSelection(int idx) {
		// Each fragment gets its own transaction: the one at idx is shown and each other is
		// hidden, and only after the loop does currentTab record idx.
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = findTabFragment(i);
			if (idx == i) {
				mainfragment.getChildFragmentManager().beginTransaction()
						.show(fragment).commit();
			} else {
				mainfragment.getChildFragmentManager().beginTransaction()
						.hide(fragment).commit();
			}
		}
		currentTab = idx; // 更新目标tab为当前tab
	}

	private FragmentTransaction obtainFragmentTransaction(int index) {
		FragmentTransaction ft = getCurrentFragment().getChildFragmentManager()
				.beginTransaction();

		return ft;
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public Fragment getCurrentFragment() {
		// Throws if no fragment holds the tag for currentTab and it is not a valid index into fragments.
		return findTabFragment(currentTab);
	}

	// The fragment the child manager holds under the tab's tag, else the list entry.
	private Fragment findTabFragment(int i) {
		Fragment fragment = mainfragment.getChildFragmentManager().findFragmentByTag("SubTag" + i);
		return fragment != null ? fragment : fragments.get(i);
	}

	public OnRgsExtraCheckedChangedListener getOnRgsExtraCheckedChangedListener() {
		return onRgsExtraCheckedChangedListener;
	}

	public void setOnRgsExtraCheckedChangedListener(
			OnRgsExtraCheckedChangedListener onRgsExtraCheckedChangedListener) {
		this.onRgsExtraCheckedChangedListener = onRgsExtraCheckedChangedListener;
	}

	/**
	 * Callers subclass this and override OnRgsExtraCheckedChanged, since the base method does
	 * nothing; it receives the group, the checked button's id and the tab index.
	 */
	public static class OnRgsExtraCheckedChangedListener {
		public void OnRgsExtraCheckedChanged(RadioGroup radioGroup,
				int checkedId, int index) {

		}
	}
}
