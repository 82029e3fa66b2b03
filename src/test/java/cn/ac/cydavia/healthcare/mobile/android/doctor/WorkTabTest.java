/*
 * Drives the work tab's three sub-lists, orders to confirm, orders to execute and thanks letters,
 * plus their detail screens, checking rows, dialogs and the fake server's orders and thanks
 * tables. open logs in, picks the sub-tab and waits until its pull-to-refresh list has rows; it
 * also stores the main activity that work, tapRow and the other helpers read, so every test calls
 * it first. Rows are counted through the wrapped adapter and built on demand with getView, not
 * taken from the laid-out list. Server changes arrive asynchronously, so checks poll with waitFor
 * until an order's state, a text or a row count matches; the states seen are 0 to confirm, 1
 * confirmed, 2 completed and 3 cancelled.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.CaseHistoryActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.WorkFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.thanksletter.ThanksLetterDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomParcelable1;

public class WorkTabTest extends AppTest {

	/**
	 * Set by open and read by every helper that looks up fragments or waits for started
	 * activities.
	 */
	private Activity main;

	/** Logs in, opens the 工作 tab and its sub-tab (0 to confirm, 1 to execute, 2 thanks letters). */
	private ListView open(int subTab) throws Exception {
		main = login();
		tab(main, R.id.main_tab_work);
		// Sub-tab 0 shows by default, so only the others need their radio button checked; the
		// array is indexed by sub-tab number.
		if (subTab > 0) {
			int[] rb = { R.id.casehistory_tab_rb_a, R.id.casehistory_tab_rb_b, R.id.casehistory_tab_rb_c };
			((RadioButton) work().getView().findViewById(rb[subTab])).setChecked(true);
		}
		final ListView lv = ptr(subTab).getRefreshableView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) > 0;
			}
		});
		return lv;
	}

	private WorkFragment work() {
		// The work fragment is found by its tag in the main activity's support fragment manager;
		// the cast fails if that tag holds another type.
		return (WorkFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MainTab1");
	}

	private View sub(int subTab) {
		// Idling first lets a pending child fragment transaction commit, so the tag lookup finds
		// the newly selected sub-tab.
		shadowIdle();
		Fragment f = work().getChildFragmentManager().findFragmentByTag("SubTag" + subTab);
		return f.getView();
	}

	private PullToRefreshListView ptr(int subTab) {
		return (PullToRefreshListView) sub(subTab).findViewById(R.id.work_list);
	}

	private void shadowIdle() {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static int rows(ListView lv) {
		// The list carries header views, so its adapter is a HeaderViewListAdapter; counting the
		// wrapped adapter counts data rows only.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	private static View row(ListView lv, int i) {
		// Adapter positions include headers, so data row i sits at the header count plus i; each
		// call builds a fresh view.
		return lv.getAdapter().getView(lv.getHeaderViewsCount() + i, null, lv);
	}

	/** Taps a row as the user does; returns the started intent. */
	private Intent tapRow(ListView lv, int i) throws Exception {
		// The click gets the header-offset position and the data index as id, then the inherited
		// helper returns the activity this requested.
		lv.performItemClick(row(lv, i), lv.getHeaderViewsCount() + i, i);
		return waitForStarted(main);
	}

	/** Runs what the pull gesture runs when released: pull-down refresh or pull-up load-more. */
	@SuppressWarnings("unchecked")
	private void pull(PullToRefreshListView ptr, boolean down) throws Exception {
		// Calling the stored listener runs the same callbacks a released pull would; the private
		// field name must match the library's or getDeclaredField throws.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(ptr);
		if (down) {
			l.onPullDownToRefresh(ptr);
		} else {
			l.onPullUpToRefresh(ptr);
		}
	}

	/** Presses 确认 in the latest CustomActivityDialog3. */
	private void confirmDialog() {
		shadowIdle();
		// performClick returns true only when a click listener ran, so the assertion fails if the
		// button has none.
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick());
	}

	/** Picks an entry of the latest list dialog. */
	private void pick(int position) {
		shadowIdle();
		Dialog d = ShadowDialog.getLatestDialog();
		ListView lv = (ListView) d.findViewById(R.id.lv_dialog_list);
		// A null view is passed; the dialog's item listener gets only the position and an id equal
		// to it.
		lv.performItemClick(null, position, position);
	}

	private JSONObject order(int orderID) throws Exception {
		return server.find("orders", "orderID", orderID);
	}

	private void waitForState(final int orderID, final int state) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Rereads the order each poll, so the wait ends as soon as the server has applied
				// the change.
				return order(orderID).getInt("orderState") == state;
			}
		});
	}

	private void waitForText(final Activity a, final int id, final String value) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(((TextView) a.findViewById(id)).getText().toString());
			}
		});
	}

	private void waitForRows(final ListView lv, final int n) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(lv) == n;
			}
		});
	}

	// ---- orders to confirm ----

	@Test
	public void toConfirmListPagesAndRefreshes() throws Exception {
		ListView lv = open(0);
		// The first page holds five rows; a pull-up loads the sixth, a second pull-up on the last
		// page adds nothing, and pull-down reloads just the first page of five.
		assertEquals(5, rows(lv));
		View first = row(lv, 0);
		assertEquals("面询加号", text(first, R.id.txt_item1));
		assertEquals("王患者", text(first, R.id.txt_item2_1));
		assertEquals("2026-12-20 09:00-11:00", text(first, R.id.txt_item2_3));
		PullToRefreshListView ptr = ptr(0);
		pull(ptr, false);
		waitForRows(lv, 6);
		assertEquals("赵患者", text(row(lv, 5), R.id.txt_item2_1));
		pull(ptr, false); // last page: nothing more
		shadowIdle();
		assertEquals(6, rows(lv));
		pull(ptr, true);
		waitForRows(lv, 5);
	}

	@Test
	public void confirmFromListMakesOrderToExecute() throws Exception {
		ListView lv = open(0);
		assertEquals("男 45岁 血压偏高", text(row(lv, 2), R.id.txt_item2_2));
		assertTrue(row(lv, 2).findViewById(R.id.btn_listitem_style_work_sub_confirm).performClick());
		confirmDialog();
		// Confirming moves order 3003 to state 1 and removes it from this list, so the row after
		// it shifts up into index 2.
		waitForState(3003, 1);
		waitForRows(lv, 4);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals("家庭医生", text(row(lv, 2), R.id.txt_item1));
	}

	@Test
	public void cancelFromListCancelsOrder() throws Exception {
		ListView lv = open(0);
		assertTrue(row(lv, 0).findViewById(R.id.btn_listitem_style_work_sub_cancel).performClick());
		confirmDialog();
		// Cancelling sets order 3001 to state 3; with it gone the second row becomes the first.
		waitForState(3001, 3);
		waitForRows(lv, 4);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals("电话咨询", text(row(lv, 0), R.id.txt_item1));
	}

	@Test
	public void registrationDetailPicksVisitTimeAndConfirms() throws Exception {
		ListView lv = open(0);
		Intent intent = tapRow(lv, 0);
		// The list passes orderID as a string extra but orderType as an int.
		assertEquals("3001", intent.getStringExtra("orderID"));
		assertEquals(1, intent.getIntExtra("orderType", 0));
		Activity detail = startIntent(intent);
		waitForText(detail, R.id.registeredjiase_content1, "3001");
		assertEquals("王患者", text(detail, R.id.txt_friendlist_username));
		assertEquals("面询加号", text(detail, R.id.registeredjiase_content2));
		assertEquals("门诊楼三层神经内科12诊室", text(detail, R.id.registeredjiase_content8));
		click(detail, R.id.registeredjiase_content7);
		// pick(1) takes the second visit slot in the list dialog; the chosen slot is what the
		// server stores on confirm.
		pick(1);
		assertEquals("2026-12-21 14:00-16:00", text(detail, R.id.registeredjiase_content7));
		click(detail, R.id.btn_confirm);
		confirmDialog();
		waitForState(3001, 1);
		waitForToast("操作成功");
		assertEquals("2026-12-21 14:00-16:00", order(3001).getString("visitTime"));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void phoneDetailPicksCallDateAndTimeAndConfirms() throws Exception {
		ListView lv = open(0);
		// A controller is kept instead of starting the intent directly, so the lifecycle can be
		// driven below.
		ActivityController<? extends Activity> c = controllerFor(tapRow(lv, 1)).setup();
		Activity detail = c.get();
		waitForText(detail, R.id.registeredjiase_content1, "3002");
		assertEquals("2026-12-18 20:00", text(detail, R.id.registeredjiase_content10_5));
		click(detail, R.id.registeredjiase_content10);
		pick(1);
		assertEquals("2026-12-19", text(detail, R.id.registeredjiase_content10));
		assertEquals("19:00", text(detail, R.id.registeredjiase_content11));
		// back from another screen the order reloads with its preferred day, and the times are that day's
		c.pause().stop().restart().resume();
		waitForText(detail, R.id.registeredjiase_content10, "2026-12-18");
		click(detail, R.id.registeredjiase_content11);
		pick(1);
		assertEquals("20:30", text(detail, R.id.registeredjiase_content11));
		// Picking the second day and then its second time gives the date and time the server
		// stores on confirm.
		click(detail, R.id.registeredjiase_content10);
		pick(1);
		click(detail, R.id.registeredjiase_content11);
		pick(1);
		click(detail, R.id.btn_confirm);
		confirmDialog();
		waitForState(3002, 1);
		waitForToast("操作成功");
		assertEquals("2026-12-19", order(3002).getString("callDate"));
		assertEquals("19:30", order(3002).getString("callTime"));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void phoneDetailWithoutTimesToPickToasts() throws Exception {
		ListView lv = open(0);
		Activity detail = startIntent(tapRow(lv, 4));
		waitForText(detail, R.id.registeredjiase_content1, "3005");
		click(detail, R.id.registeredjiase_content10);
		// With no dates offered the picker only toasts; toasts are reset so the time picker's
		// toast is seen separately.
		assertEquals("暂无可选项", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		click(detail, R.id.registeredjiase_content11);
		assertEquals("暂无可选项", ShadowToast.getTextOfLatestToast());
		// Nothing was confirmed, so the order stays at state 0.
		assertEquals(0, order(3005).getInt("orderState"));
	}

	@Test
	public void imageTextDetailCancelsAndOpensCase() throws Exception {
		ListView lv = open(0);
		Activity detail = startIntent(tapRow(lv, 2));
		waitForText(detail, R.id.registeredjiase_content1, "3003");
		assertEquals("20元5次", text(detail, R.id.registeredjiase_content3));
		assertEquals("血压150/95需要吃药吗？", text(detail, R.id.registeredjiase_content4));
		click(detail, R.id.btn_view_case);
		Intent cas = waitForStarted(detail);
		assertEquals(CaseHistoryActivity.class.getName(), cas.getComponent().getClassName());
		// Case extras are all strings, including orderType, unlike the int orderType the list tap
		// sets.
		assertEquals("2001", cas.getStringExtra("otherMemberID"));
		assertEquals("3003", cas.getStringExtra("orderID"));
		assertEquals("4", cas.getStringExtra("orderType"));
		click(detail, R.id.btn_cancel);
		confirmDialog();
		waitForState(3003, 3);
		waitForToast("操作成功");
		assertTrue(detail.isFinishing());
	}

	@Test
	public void familyDoctorDetailConfirmsAndOpensPermittedCase() throws Exception {
		ListView lv = open(0);
		Activity detail = startIntent(tapRow(lv, 3));
		waitForText(detail, R.id.registeredjiase_content1, "3004");
		assertEquals("赵患者\n赵小明", text(detail, R.id.registeredjiase_content3));
		assertEquals("6个月", text(detail, R.id.registeredjiase_content4));
		click(detail, R.id.btn_view_case);
		// Viewing the case first shows a list dialog; pick(0) takes its first entry before the
		// case screen is requested.
		pick(0);
		Intent cas = waitForStarted(detail);
		assertEquals(CaseHistoryActivity.class.getName(), cas.getComponent().getClassName());
		assertEquals("2002", cas.getStringExtra("otherMemberID"));
		assertEquals("3004", cas.getStringExtra("orderID"));
		assertEquals("5", cas.getStringExtra("orderType"));
		click(detail, R.id.btn_confirm);
		confirmDialog();
		waitForState(3004, 1);
		waitForToast("操作成功");
		// Confirming stores a start date on the server; only its four-two-two digit shape is
		// checked.
		assertTrue(order(3004).getString("famdocStartTime").matches("\\d{4}-\\d\\d-\\d\\d"));
	}

	// ---- orders to execute ----

	@Test
	public void toExecuteListCancelsFromRow() throws Exception {
		ListView lv = open(1);
		assertEquals(4, rows(lv));
		// In this list the notice shows and rows hide their confirm button, leaving only cancel.
		assertEquals(View.VISIBLE, sub(1).findViewById(R.id.txt_work_notice).getVisibility());
		assertEquals("面询加号", text(row(lv, 0), R.id.txt_item1));
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.btn_listitem_style_work_sub_confirm).getVisibility());
		assertTrue(row(lv, 0).findViewById(R.id.btn_listitem_style_work_sub_cancel).performClick());
		confirmDialog();
		waitForState(3101, 3);
		waitForRows(lv, 3);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toExecuteDetailsShowEachTypeAndCancel() throws Exception {
		ListView lv = open(1);
		Intent intent = tapRow(lv, 0);
		assertEquals("cn.ac.cydavia.healthcare.mobile.android.doctor.ui.work.tobeexecute.ServeDetailActivity",
				intent.getComponent().getClassName());
		Activity detail = startIntent(intent);
		waitForText(detail, R.id.registeredjiase_content1, "3101");
		assertEquals("2026-12-16 14:00-16:00", text(detail, R.id.registeredjiase_content7));
		detail = startIntent(tapRow(lv, 1));
		waitForText(detail, R.id.registeredjiase_content1, "3102");
		assertEquals("2026-12-17", text(detail, R.id.registeredjiase_content10));
		assertEquals("19:30", text(detail, R.id.registeredjiase_content11));
		detail = startIntent(tapRow(lv, 2));
		waitForText(detail, R.id.registeredjiase_content1, "3103");
		assertEquals("咳嗽两周不好", text(detail, R.id.registeredjiase_content4));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.ry_btns).getVisibility());
		// Cancelling from this detail screen needs no confirm dialog, unlike the list row.
		click(detail, R.id.btn_cancel);
		waitForState(3103, 3);
		waitForToast("操作成功");
		assertTrue(detail.isFinishing());
	}

	@Test
	public void toExecuteDetailLeftBeforeItLoads() throws Exception {
		// The detail intent is handed to the inherited leaveBeforeReplies, which checks the screen
		// can be left before its data arrives.
		leaveBeforeReplies(tapRow(open(1), 0));
	}

	@Test
	public void familyDoctorOrderCompletesAndOpensCase() throws Exception {
		ListView lv = open(1);
		Activity detail = startIntent(tapRow(lv, 3));
		waitForText(detail, R.id.registeredjiase_content1, "3104");
		assertEquals("2026-12-01", text(detail, R.id.registeredjiase_content5_1));
		click(detail, R.id.btn_view_case);
		pick(0);
		Intent cas = waitForStarted(detail);
		assertEquals(CaseHistoryActivity.class.getName(), cas.getComponent().getClassName());
		assertEquals("2001", cas.getStringExtra("otherMemberID"));
		assertEquals("3104", cas.getStringExtra("orderID"));
		click(detail, R.id.btn_confirm);
		// Confirming a family doctor order here completes it, moving it to state 2 without a
		// dialog.
		waitForState(3104, 2);
		waitForToast("操作成功");
		assertTrue(detail.isFinishing());
	}

	// ---- thanks letters ----

	@Test
	public void thanksLettersPage() throws Exception {
		ListView lv = open(2);
		assertEquals(5, rows(lv));
		View first = row(lv, 0);
		assertEquals("感谢信", text(first, R.id.txt_item1));
		assertEquals("2026-12-01 10:00", text(first, R.id.txt_item2));
		// The row button reads publish for an unpublished letter and withdraw for a published one.
		assertEquals("发布", text(first, R.id.btn_listitem_style_work_sub_confirm));
		assertEquals("取消发布", text(row(lv, 1), R.id.btn_listitem_style_work_sub_confirm));
		pull(ptr(2), false);
		waitForRows(lv, 6);
		assertEquals("感谢张医生", text(row(lv, 5), R.id.txt_item1));
	}

	@Test
	public void openLetterShowsIt() throws Exception {
		ListView lv = open(2);
		Intent intent = tapRow(lv, 1);
		assertEquals(ThanksLetterDetailActivity.class.getName(), intent.getComponent().getClassName());
		// The letter travels as a parcelable extra whose map carries messageID.
		assertEquals("5005", ((CustomParcelable1) intent.getParcelableExtra("myParcelable")).getMap().get("messageID").toString());
		Activity detail = startIntent(intent);
		waitForText(detail, R.id.txt_item0, "谢谢您的建议");
		assertEquals("感谢：张医生", text(detail, R.id.txt_item1));
		assertEquals("王患者", text(detail, R.id.txt_item2));
		assertEquals("按您说的监测血压，已经稳定。", text(detail, R.id.txt_item4));
	}

	@Test
	public void publishWithdrawAndDeleteLetter() throws Exception {
		final ListView lv = open(2);
		// Row 0 is letter 5006: publishing sets msgState 1 and flips the button, pressing again
		// sets it back to 0.
		assertTrue(row(lv, 0).findViewById(R.id.btn_listitem_style_work_sub_confirm).performClick());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "取消发布".equals(text(row(lv, 0), R.id.btn_listitem_style_work_sub_confirm));
			}
		});
		assertEquals(1, server.find("thanks", "messageID", 5006).getInt("msgState"));
		assertTrue(row(lv, 0).findViewById(R.id.btn_listitem_style_work_sub_confirm).performClick());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "发布".equals(text(row(lv, 0), R.id.btn_listitem_style_work_sub_confirm));
			}
		});
		assertEquals(0, server.find("thanks", "messageID", 5006).getInt("msgState"));
		// Deleting asks for confirmation, removes the record from the server and lets the next
		// letter move up to row 0.
		assertTrue(row(lv, 0).findViewById(R.id.btn_listitem_style_work_sub_cancel).performClick());
		confirmDialog();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "谢谢您的建议".equals(text(row(lv, 0), R.id.txt_item1));
			}
		});
		assertNull(server.find("thanks", "messageID", 5006));
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
	}
}
