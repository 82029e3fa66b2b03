/*
 * Exercises the main screen's home tab: the ad pager, the four grid entries, the QR scan button
 * and the mailbox button. Each test checks which activity a control starts and what the fixture
 * server records. A scan is simulated by answering the capture activity's intent with a RESULT_OK
 * carrying a "qrcode" extra. appCode wraps a JSON command as an APP handler URL whose handler
 * value is Base64, and the tests check the app's response to each command. Toast outcomes are read
 * by noting the toast count before an action and waiting for it to grow, so an earlier toast is
 * not mistaken for the new one.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement.AboutBedManagementMainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.ChatActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.consultation.ConsultationActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.InfoReleaseActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.AccountPasswordActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.order.OrderDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mymailbox.MyMailBoxActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.WebViewActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.camerabarcode.CaptureActivity;

public class HomeTabTest extends AppTest {

	/**
	 * Implicit intents such as ACTION_VIEW carry no component, so this returns null for them
	 * instead of throwing.
	 */
	private static String className(Intent intent) {
		return intent.getComponent() == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * Counts data rows only. For example, a list with one header, one row and no footer has a
	 * count of 2 and gives 1.
	 */
	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private String title(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_acitvity_title)).getText().toString();
	}

	/** Taps one of the four entries of the home grid. */
	private void entry(Activity main, int position) {
		GridView grid = (GridView) main.findViewById(R.id.gridView_pattern);
		// Uses the grid's laid-out child at that position as the clicked view. Idling afterwards
		// runs the work the click posted.
		grid.performItemClick(grid.getChildAt(position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the QR button of the title bar and hands the scanner's text back to the main screen;
	 * returns the count of toasts shown before.
	 */
	private int scan(Activity main, String qrcode) throws Exception {
		// The count is taken before the click, so nextToast ignores toasts from earlier steps.
		int toasts = ShadowToast.shownToastCount();
		click(main, R.id.title_img);
		Intent capture = waitForStarted(main);
		assertEquals(CaptureActivity.class.getName(), className(capture));
		// Replies to the exact captured intent, as the scanner would, with the scanned text in the
		// "qrcode" extra.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("qrcode", qrcode));
		shadowOf(Looper.getMainLooper()).idle();
		return toasts;
	}

	/** Waits for a toast after the given count of toasts, and returns its text. */
	private String nextToast(final int before) throws Exception {
		// Any toast after the given count satisfies the wait, and the latest one's text is
		// returned.
		waitFor(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String appCode(String json) {
		// NO_WRAP leaves out the line breaks that Base64 would otherwise insert.
		return "https://clinic.example/qr?handlerType=APP&handler=" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Like the friend-row lookup in the friend tab test, but it matches any type and rereads the
	 * table on each pass.
	 */
	private JSONObject friend(int doctorID, int friendsID) throws Exception {
		for (int i = 0; i < server.table("friends").length(); i++) {
			JSONObject row = server.table("friends").getJSONObject(i);
			if (row.getInt("doctorID") == doctorID && row.getInt("friendsID") == friendsID) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void adsLoadTurnAndOpenTheirHandles() throws Exception {
		Activity main = login();
		final ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
		// three seeded ads, wrapped as [last, 1, 2, 3, first], one dot each
		waitFor(() -> pager.getAdapter().getCount() == 5);
		assertEquals(3, ((LinearLayout) main.findViewById(R.id.viewGroup)).getChildCount());
		// Waits until the first page's image is decoded into a bitmap, so the pager is fully
		// loaded.
		waitFor(() -> ((ImageView) pager.getChildAt(0).findViewById(R.id.itemImage_viewpager)).getDrawable() instanceof BitmapDrawable);

		int before = pager.getCurrentItem();
		// Advancing the main looper clock by ten seconds must let the auto-turn move the pager off
		// its starting page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNotEquals(before, pager.getCurrentItem());

		Set<String> opened = new HashSet<String>();
		// Clicks each attached page. Pages that repeat an ad collapse in the set, so the set must
		// hold exactly three handle kinds: an in-app web page, an external ACTION_VIEW link and an
		// app screen.
		for (int i = 0; i < pager.getChildCount(); i++) {
			pager.getChildAt(i).findViewById(R.id.itemImage_viewpager).performClick();
			Intent next = waitForStarted(main);
			if (WebViewActivity.class.getName().equals(className(next))) {
				opened.add("URL " + next.getStringExtra("URL"));
			} else if (Intent.ACTION_VIEW.equals(next.getAction())) {
				opened.add("EXT_URL " + next.getDataString());
			} else {
				opened.add("APP " + className(next));
			}
		}
		Set<String> expected = new HashSet<String>();
		expected.add("URL https://clinic.example/news/winter-health.html");
		expected.add("EXT_URL https://clinic.example/");
		expected.add("APP " + AboutBedManagementMainActivity.class.getName());
		assertEquals(expected, opened);
	}

	@Test
	public void consultationLeftBeforeItsEmptyListReplies() throws Exception {
		Activity main = login();
		// Clears the chats table before opening the consultation entry, then hands the started
		// intent to leaveBeforeReplies.
		empty("chats");
		entry(main, 0);
		leaveBeforeReplies(waitForStarted(main));
	}

	@Test
	public void consultationListsRecentChatsOpensChatAndDeletesContact() throws Exception {
		Activity main = login();
		entry(main, 0);
		Intent next = waitForStarted(main);
		assertEquals(ConsultationActivity.class.getName(), className(next));
		Activity consultation = startIntent(next);
		assertEquals("我的咨询", title(consultation));
		final ListView list = ((PullToRefreshListView) consultation.findViewById(R.id.tab_casehistory_caselist_lv)).getRefreshableView();
		// the header of the pull-to-refresh list is row 0
		waitFor(() -> rows(list) == 1 && list.getChildCount() > 1);
		View row = list.getChildAt(1);
		assertEquals("王患者", ((TextView) row.findViewById(R.id.txt_consultation_name)).getText().toString());

		// Position 1 is the first data row; id 0 is passed as the row id.
		list.performItemClick(row, 1, 0);
		Intent chat = waitForStarted(consultation);
		assertEquals(ChatActivity.class.getName(), className(chat));
		assertEquals("2001", chat.getStringExtra("receiveMemberID"));
		assertEquals("王患者", chat.getStringExtra("receiveMemberName"));
		assertEquals("/upload/none.png", chat.getStringExtra("receiveMemberAvator"));

		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除", shadowOf(dialog).getMessage().toString());
		// Confirming the delete must empty the list and add a recentHidden row for patient 2001.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(list) == 0);
		assertEquals(1, server.filter("recentHidden", "friendsID", 2001).length());
	}

	@Test
	public void otherEntriesOpenServiceChatInfoReleaseAndBeds() throws Exception {
		Activity main = login();
		// Entry 1 opens a chat with the service account 9001.
		entry(main, 1);
		Intent chat = waitForStarted(main);
		assertEquals(ChatActivity.class.getName(), className(chat));
		assertEquals("9001", chat.getStringExtra("receiveMemberID"));
		assertEquals("在线客服", chat.getStringExtra("receiveMemberName"));
		assertEquals("/upload/none.png", chat.getStringExtra("receiveMemberAvator"));

		entry(main, 2);
		Intent info = waitForStarted(main);
		assertEquals(InfoReleaseActivity.class.getName(), className(info));
		assertEquals("信息发布", title(startIntent(info)));

		entry(main, 3);
		Intent beds = waitForStarted(main);
		assertEquals(AboutBedManagementMainActivity.class.getName(), className(beds));
		assertEquals("约床管理", title(startIntent(beds)));
	}

	@Test
	public void scannedPersonalCodesAddPatientAndDoctorFriends() throws Exception {
		// Seeds a new patient (roleIDs 1) and a new doctor (roleIDs 5) before login, so that
		// scanning their codes can find them.
		server.table("members").put(new JSONObject("{memberID: 2003, nickName: '钱患者', pictureUrl: '/upload/none.png', roleIDs: '1'}"));
		server.table("members").put(new JSONObject("{memberID: 1003, nickName: '孙医生', pictureUrl: '/upload/none.png', roleIDs: '5'}"));
		Activity main = login();

		// A userPage command adds the member as a patient friend, and a doctorPage command adds a
		// doctor friend.
		assertEquals("添加好友成功", nextToast(scan(main, appCode("{\"cmd\":\"userPage\",\"id\":\"2003\"}"))));
		assertEquals("patient", friend(1001, 2003).getString("type"));

		assertEquals("添加好友成功", nextToast(scan(main, appCode("{\"cmd\":\"doctorPage\",\"id\":\"1003\"}"))));
		assertEquals("doctor", friend(1001, 1003).getString("type"));

		// a friend already in the list: the server's reason shows, nothing is added
		int rows = server.table("friends").length();
		assertEquals("对方已经是您的好友", nextToast(scan(main, appCode("{\"cmd\":\"userPage\",\"id\":\"2001\"}"))));
		assertEquals(rows, server.table("friends").length());
	}

	@Test
	public void scannedCommandsOpenAccountBedsAndOrders() throws Exception {
		Activity main = login();
		// All three account commands open the same account screen.
		for (String cmd : new String[] { "doctorBalance", "doctorExpsGift", "doctorReferralReward" }) {
			scan(main, appCode("{\"cmd\":\"" + cmd + "\"}"));
			assertEquals(AccountPasswordActivity.class.getName(), className(waitForStarted(main)));
		}
		scan(main, appCode("{\"cmd\":\"orderBedManage\"}"));
		assertEquals(AboutBedManagementMainActivity.class.getName(), className(waitForStarted(main)));

		// An order of type 1 is completed in place, leaving orderState 2 and a toast. Type 4, and
		// ordersExecute with type 3, open the detail screen with the id and type as extras.
		scan(main, appCode("{\"cmd\":\"ordersDetail\",\"orderID\":\"3101\",\"orderType\":1}"));
		waitForToast("订单完成");
		assertEquals(2, server.find("orders", "orderID", 3101).getInt("orderState"));

		scan(main, appCode("{\"cmd\":\"ordersDetail\",\"orderID\":\"3003\",\"orderType\":4}"));
		Intent detail = waitForStarted(main);
		assertEquals(OrderDetailActivity.class.getName(), className(detail));
		assertEquals("3003", detail.getStringExtra("orderID"));
		assertEquals(4, detail.getIntExtra("orderType", 0));

		scan(main, appCode("{\"cmd\":\"ordersExecute\",\"orderID\":\"3102\",\"orderType\":3}"));
		detail = waitForStarted(main);
		assertEquals(OrderDetailActivity.class.getName(), className(detail));
		assertEquals("3102", detail.getStringExtra("orderID"));
		assertEquals(3, detail.getIntExtra("orderType", 0));
	}

	@Test
	public void invalidCodesChangeNothing() throws Exception {
		Activity main = login();
		int rows = server.table("friends").length();
		// The four inputs are plain text, a URL without handlerType, one without handler, and one
		// with an unknown handler type. The toast count is taken before the first of them.
		int toasts = scan(main, "不是二维码");
		scan(main, "https://clinic.example/qr?id=1");
		scan(main, "https://clinic.example/qr?handlerType=APP");
		scan(main, "https://clinic.example/qr?handlerType=FTP&handler=YWJj");
		// The sleep plus idle gives background replies time to post. After that, no activity,
		// toast or friend row may have appeared.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(rows, server.table("friends").length());
	}

	@Test
	public void mailboxButtonOpensMailbox() throws Exception {
		Activity main = login();
		// The title bar's home button opens the mailbox screen.
		click(main, R.id.imgbtn_titlebar_home);
		Intent next = waitForStarted(main);
		assertEquals(MyMailBoxActivity.class.getName(), className(next));
		assertEquals("我的信箱", title(startIntent(next)));
	}
}
