/*
 * Keeps a set of child fragments in one container of an outer fragment, one per RadioGroup button.
 * showTab adds a page the first time it is chosen, under the tag SubTag plus its index, and then
 * shows it and hides every other page. The tag lookup comes before the list, so a fragment the
 * child manager already holds is used instead of the list entry.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease;

import android.support.v4.app.Fragment;
import android.widget.RadioGroup;

import java.util.List;

/**
 * FragmentAdapter工具类：信息发布页的两个子页签（我的公告 / 我的论文）的添加与切换。
 * 子页面在自己的 onResume 里刷新列表，这里只负责显示/隐藏。
 */
public class InfoReleaseFragmentAdapter implements RadioGroup.OnCheckedChangeListener {

	private InfoReleaseFragment mainfragment;
	// 每个Tab页面的Fragment
	private List<Fragment> fragments;
	// Tab栏
	private RadioGroup rgs;
	// 用于展示Fragment的布局layout的Id
	private int fragmentContentId;
	// 当前Tab页面索引
	private int currentTab = 0;
	// 已提交过 add 的页面（commit 是异步的，isAdded() 可能还没变）
	private boolean[] addedTabs;

	/**
	 * @param fragment 外层 Fragment，子 Fragment 放在它的 ChildFragmentManager 里
	 * @param fragments 每个Tab页面对应的Fragment，顺序即 RadioGroup 中按钮的顺序
	 * @param fragmentContentId 用于展示Fragment的布局layout的Id
	 * @param rgs 页签
	 * @param index 一开始选中的Tab索引
	 */
	public InfoReleaseFragmentAdapter(InfoReleaseFragment fragment, List<Fragment> fragments,
			int fragmentContentId, RadioGroup rgs, int index) {
		this.mainfragment = fragment;
		this.fragments = fragments;
		this.rgs = rgs;
		this.fragmentContentId = fragmentContentId;
		// One flag per page, sized from fragments, so the page list and the buttons must match in
		// count and order.
		this.addedTabs = new boolean[fragments.size()];

		// The first page is shown before the listener is attached, so this call does not arrive
		// through onCheckedChanged.
		showTab(index);
		rgs.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// RadioGroup 的子项只能是页签按钮，位置 i 对应 fragments 的第 i 个
		for (int i = 0; i < rgs.getChildCount(); i++) {
			// The loop does not stop at a match; button ids are expected to be unique.
			if (rgs.getChildAt(i).getId() == checkedId) {
				showTab(i);
			}
		}
	}

	/** 加入（第一次）或显示第 idx 个子页面，隐藏其余的 */
	private void showTab(int idx) {
		// SubTag plus the index identifies each page inside the child manager.
		Fragment subFragment = mainfragment.getChildFragmentManager().findFragmentByTag("SubTag" + idx);
		if (subFragment == null) {
			subFragment = fragments.get(idx);
		}
		// Both checks together keep a page from being added twice while its first add has not run
		// yet.
		if (!subFragment.isAdded() && !addedTabs[idx]) {
			mainfragment.getChildFragmentManager().beginTransaction()
					.add(fragmentContentId, subFragment, "SubTag" + idx).commit();
		}
		addedTabs[idx] = true;
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = mainfragment.getChildFragmentManager().findFragmentByTag("SubTag" + i);
			if (fragment == null) {
				fragment = fragments.get(i);
			}
			if (i == idx) {
				// Each show or hide is its own commit; pages never added are passed through hide
				// too.
				mainfragment.getChildFragmentManager().beginTransaction().show(fragment).commit();
			} else {
				mainfragment.getChildFragmentManager().beginTransaction().hide(fragment).commit();
			}
		}
		currentTab = idx;
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public Fragment getCurrentFragment() {
		// Returns the list entry, not the instance found by tag in showTab.
		return fragments.get(currentTab);
	}
}
