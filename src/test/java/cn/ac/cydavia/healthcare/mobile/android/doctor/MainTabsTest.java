/*
 * Checks that each bottom tab of the main screen shows its own fragment and title bar text. It
 * also checks that, after the activity is saved and rebuilt, tabs never shown before still open
 * and the friend tab keeps its checked sub-tab. The shown helper finds tab fragments by the tag
 * "MainTab" plus an index, so every assertion depends on the main activity tagging its fragments
 * that way. Nested sub-tabs are found by the tag "SubTag" plus an index in the friend fragment's
 * child manager.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend.FriendFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.homepage.HomePageFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.main.MainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.MineFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.WorkFragment;

public class MainTabsTest extends AppTest {

	/**
	 * Looks up the fragment tagged "MainTab" plus index (index 2 gives "MainTab2") and fails the
	 * test unless it is visible. It assumes the tag exists.
	 */
	private Fragment shown(Activity main, int index) {
		Fragment f = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MainTab" + index);
		assertTrue(f.isVisible());
		return f;
	}

	/**
	 * All tabs share this one title view, so every tab switch is checked through the same text.
	 */
	private String title(Activity main) {
		return ((TextView) main.findViewById(R.id.tv_acitvity_title)).getText().toString();
	}

	@Test
	public void eachTabOpensItsScreen() throws Exception {
		Activity main = login();
		// Index 0 must already be showing right after login, before any tab is pressed.
		assertTrue(shown(main, 0) instanceof HomePageFragment);
		assertEquals("首页", title(main));
		tab(main, R.id.main_tab_work);
		assertTrue(shown(main, 1) instanceof WorkFragment);
		assertEquals("工作", title(main));
		tab(main, R.id.main_tab_friend);
		assertTrue(shown(main, 2) instanceof FriendFragment);
		assertEquals("朋友", title(main));
		tab(main, R.id.main_tab_mine);
		assertTrue(shown(main, 3) instanceof MineFragment);
		assertEquals("我的", title(main));
	}

	/**
	 * Sub-tab buttons sit inside the friend fragment's own view. Going through shown(main, 2) also
	 * asserts that the friend tab is the visible one.
	 */
	private RadioButton friendSubTab(Activity main, int id) {
		return (RadioButton) shown(main, 2).getView().findViewById(id);
	}

	/**
	 * Restored after the process was ended: the tabs not shown before still open, and the 朋友 tab
	 * keeps its sub-tab and shows one sub-tab at a time.
	 */
	@Test
	public void tabsOpenAfterRecreation() throws Exception {
		// The activity returned by login is not used. A fresh MainActivity is built by a
		// controller instead, so the test drives its lifecycle by hand.
		login();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		tab(c.get(), R.id.main_tab_friend);
		friendSubTab(c.get(), R.id.casehistory_tab_rb_b).setChecked(true);
		Bundle saved = new Bundle();
		// Pause, save, stop and destroy, in that order, stand in for the system ending the
		// activity. The bundle filled here is the only state that reaches the rebuilt activity.
		c.pause().saveInstanceState(saved).stop().destroy();
		c = Robolectric.buildActivity(MainActivity.class).setup(saved);
		// The work tab was never opened before the restore, so this proves that a tab created only
		// after recreation still appears.
		tab(c.get(), R.id.main_tab_work);
		assertTrue(shown(c.get(), 1) instanceof WorkFragment);
		tab(c.get(), R.id.main_tab_friend);
		// The sub-tab checked before destruction has to come back checked from the saved bundle
		// alone.
		assertTrue(friendSubTab(c.get(), R.id.casehistory_tab_rb_b).isChecked());
		friendSubTab(c.get(), R.id.casehistory_tab_rb_c).setChecked(true);
		// Draining the main looper runs the pending fragment transactions from the sub-tab switch
		// before any visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		FragmentManager subs = shown(c.get(), 2).getChildFragmentManager();
		// Only SubTag2 may be visible. If the restore left the earlier sub-fragments shown as
		// well, these two asserts would fail.
		assertFalse(subs.findFragmentByTag("SubTag0").isVisible());
		assertFalse(subs.findFragmentByTag("SubTag1").isVisible());
		assertTrue(subs.findFragmentByTag("SubTag2").isVisible());
	}
}
