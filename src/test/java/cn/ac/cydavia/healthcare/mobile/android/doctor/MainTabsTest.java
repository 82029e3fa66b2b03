package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend.FriendFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.homepage.HomePageFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.main.MainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.MineFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.WorkFragment;

public class MainTabsTest extends AppTest {

	private Fragment shown(Activity main, int index) {
		Fragment f = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MainTab" + index);
		assertTrue(f.isVisible());
		return f;
	}

	private String title(Activity main) {
		return ((TextView) main.findViewById(R.id.tv_acitvity_title)).getText().toString();
	}

	@Test
	public void eachTabOpensItsScreen() throws Exception {
		Activity main = login();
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

	/** Recreated (rotation, or the process restored): the tabs not shown before still open. */
	@Test
	public void tabsOpenAfterRecreation() throws Exception {
		login();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.recreate();
		tab(c.get(), R.id.main_tab_work);
		assertTrue(shown(c.get(), 1) instanceof WorkFragment);
	}
}
