/*
 * Checks the mine tab under Robolectric with the base class's tab shadows. mineTab logs in,
 * switches to the tab and waits for the nickname, and open clicks a row, checks which activity
 * class the started intent names, then starts it. The tests compare the header, e-card, personal
 * info, help-centre, about-us and order screens with the shared server's data, upload a camera
 * avatar, and walk the my-orders screen reached from a mailbox letter's command. That last test
 * pages the orders and filters them by state tab and by type menu, and rows and rowText read
 * whichever list the TabHost is currently showing.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.ECardActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.MyInformationShowActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.aboutus.AboutUsActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.helpcenter.HelpCenterActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.helpcenter.HelpCenterDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.order.OrderDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.myorders.MyOrdersMainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.AutoListView;

/** The mine tab: header, e-card, my information, help centre, about us, order detail, my orders. */
@Config(shadows = { AppTest.PassTabHost.class, AppTest.PassTabSpec.class })
public class MineTabTest extends AppTest {

	private Activity mineTab() throws Exception {
		final Activity main = login();
		tab(main, R.id.main_tab_mine);
		// Only the nickname is waited on; the rank, hospital and department asserts that follow
		// read their fields without waiting.
		waitFor(() -> "张医生".equals(text(main, R.id.txt_mine_nickname)));
		return main;
	}

	private Activity open(Activity from, int row, Class<?> expected) throws Exception {
		click(from, row);
		Intent i = waitForStarted(from);
		// The intent's component class name is compared, so the check holds before the target
		// activity is built.
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return startIntent(i);
	}

	@Test
	public void headerAndECard() throws Exception {
		Activity main = mineTab();
		assertEquals("主任医师", text(main, R.id.txt_mine_rank));
		assertEquals("市第一人民医院", text(main, R.id.txt_mine_hospital));
		assertEquals("心血管内科", text(main, R.id.txt_mine_department));

		Activity card = open(main, R.id.relativelayout_qrcode, ECardActivity.class);
		assertEquals("张医生", text(card, R.id.txt_mine_item0));
		assertEquals("主任医师", text(card, R.id.txt_mine_item1));
		assertEquals("YQ1001", text(card, R.id.txt_mine_item4));
		assertEquals("我的名片", text(card, R.id.tv_acitvity_title));
	}

	@Test
	public void myInformationAndNewAvatar() throws Exception {
		final Activity info = open(mineTab(), R.id.relativelayout_personinfo, MyInformationShowActivity.class);
		waitFor(() -> "110101198001010011".equals(text(info, R.id.doc_id_card)));
		assertEquals("张医生", text(info, R.id.name_user));
		assertEquals("13800000001", text(info, R.id.userTelephoneNumber));

		click(info, R.id.clickUpload);
		// With no picture chosen, upload only shows a toast, which is read at once without
		// waiting.
		assertEquals("请先选择头像图片", ShadowToast.getTextOfLatestToast());

		click(info, R.id.myphoto);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.paizhao).performClick());
		ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// A 96x96 bitmap filled with one colour is returned in the result's "data" extra, the
		// thumbnail form of a camera reply.
		Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		click(info, R.id.clickUpload);
		waitForToast("保存成功");
		String picture = server.member(1001).getString("pictureUrl");
		// The member's pictureUrl must be an uploaded path whose name ends in .jpg; the message
		// argument shows the actual value on failure.
		assertTrue(picture, picture.startsWith("/upload/") && picture.endsWith(".jpg"));
	}

	@Test
	public void helpCentreArticlesAndAboutUs() throws Exception {
		Activity main = mineTab();
		Activity help = open(main, R.id.relativelayout_helpcenter, HelpCenterActivity.class);
		String[] titles = { "新手指南", "面询加号", "电话咨询", "家庭医生", "图文咨询", "账户与提现", "常见问题" };
		int[] rows = { R.id.relativelayout_helpcenter_item1, R.id.relativelayout_helpcenter_item2,
				R.id.relativelayout_helpcenter_item3, R.id.relativelayout_helpcenter_item4,
				R.id.relativelayout_helpcenter_item5, R.id.relativelayout_helpcenter_item6,
				R.id.relativelayout_helpcenter_item7 };
		// The seven rows match the titles in order and categoryID 41 + n, that is 41 to 47; the
		// expected text is the server article with its <p> tags removed.
		for (int n = 0; n < 7; n++) {
			final Activity article = open(help, rows[n], HelpCenterDetailActivity.class);
			assertEquals(titles[n], text(article, R.id.tv_acitvity_title));
			final String expected = server.find("mineArticles", "categoryID", 41 + n).getString("articleInfo")
					.replace("<p>", "").replace("</p>", "");
			waitFor(() -> text(article, R.id.txt_helpcenterdetail_item).contains(expected));
		}

		// About us reuses the detail screen's text view id.
		final Activity about = open(main, R.id.relativelayout_aboutus, AboutUsActivity.class);
		assertEquals("关于我们", text(about, R.id.tv_acitvity_title));
		waitFor(() -> text(about, R.id.txt_helpcenterdetail_item).contains("本平台连接医生与患者"));
	}

	/** An income order's detail, as a mailbox or home-page command opens it. */
	@Test
	public void incomeOrderDetail() throws Exception {
		login();
		// Started directly with the orderID "3204" and orderType 3 extras; the only step before it
		// is login.
		final Activity detail = startIntent(new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
				.putExtra("orderID", "3204").putExtra("orderType", 3));
		waitFor(() -> text(detail, R.id.orderdetail_title3_1).equals("赵患者"));
		assertEquals("订单编号: 3204", text(detail, R.id.orderdetail_title1_1));
		assertTrue(text(detail, R.id.orderdetail_title2_2).contains("30.00"));
	}

	/** My orders, as a mailbox letter with the command "userOrders" opens it. */
	@Test
	public void myOrdersByTypeAndStateWithPaging() throws Exception {
		// A letter is stored before login; its handle is the NO_WRAP Base64 of the JSON command
		// {"cmd":"userOrders"}, with handleType APP.
		server.table("letters").put(new JSONObject().put("messageID", 7005).put("msgFrom", 9001).put("msgTo", 1001)
				.put("msgTitle", "订单提醒").put("msgFromName", "在线客服").put("sendTime", "2026-12-05 08:00:00")
				.put("msgContent", "请查看您的订单。").put("readState", 0).put("handleType", "APP")
				.put("handle", Base64.encodeToString("{\"cmd\":\"userOrders\"}".getBytes("UTF-8"), Base64.NO_WRAP)));
		Activity main = login();
		click(main, R.id.imgbtn_titlebar_home);
		final Activity box = startIntent(waitForStarted(main));
		// The inbox is the mail TabHost's current view, and a count above 1 means letters have
		// loaded.
		waitFor(() -> ((ListView) ((TabHost) box.findViewById(R.id.mail_tabhost)).getCurrentView()).getCount() > 1);
		ListView inbox = (ListView) ((TabHost) box.findViewById(R.id.mail_tabhost)).getCurrentView();
		// Row 0 is taken to be this letter, and its view is built from the adapter to pass to the
		// click.
		inbox.performItemClick(inbox.getAdapter().getView(0, null, inbox), 0, 0);
		Activity letter = startIntent(shadowOf(box).getNextStartedActivity());
		// The letter screen starts the orders screen itself, which is read as its next started
		// activity.
		final Activity orders = startIntent(shadowOf(letter).getNextStartedActivity());
		assertTrue(orders instanceof MyOrdersMainActivity);
		assertEquals("我的订单", text(orders, R.id.title));
		waitFor(() -> rows(orders) >= 20);
		// the user scrolls to the last row: the next page goes after the first
		AutoListView list = currentList(orders);
		// onScroll is called by hand with first 10, visible 10 and the full count, so the scroll
		// reaches the last row; 22 rows then load, and index 21 is M022.
		list.onScroll(list, 10, 10, list.getCount());
		waitFor(() -> rows(orders) == 22);
		assertEquals("M022", ((java.util.Map<?, ?>) list.getItemAtPosition(21)).get("orderID"));

		// by state: 待确认
		((TabHost) orders.findViewById(R.id.tabhost)).setCurrentTab(2);
		// Tab index 2 is the 待确认 state: 5 rows, with row 0 checked for that state.
		waitFor(() -> rows(orders) == 5 && "待确认".equals(rowText(orders, 0, R.id.orderState)));
		// a bed order drawn in a reused row shows no doctor
		ListView lv = currentList(orders);
		int bed = 0;
		// Finds the first row whose typeName is 约床, and relies on one existing.
		while (!"约床".equals(((java.util.Map<?, ?>) lv.getAdapter().getItem(bed)).get("typeName"))) {
			bed++;
		}
		// Another row's view is built first and passed as convertView, so the bed row's doctor
		// text must be cleared when that view is reused.
		View reused = lv.getAdapter().getView(bed == 0 ? 1 : 0, null, lv);
		assertEquals("", text(lv.getAdapter().getView(bed, reused, lv), R.id.textView1));

		// by type: 电话服务订单 (and still 待确认)
		click(orders, R.id.title_choice_btn);
		// The type menu is a PopupWindow; CallDetail_orders narrows the list to phone orders while
		// tab 2's state filter stays, leaving one row.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.getContentView().findViewById(R.id.CallDetail_orders).performClick());
		assertEquals("电话服务订单", text(orders, R.id.title));
		waitFor(() -> rows(orders) == 1 && "电话".equals(rowText(orders, 0, R.id.orderType)));
		assertEquals("待确认", rowText(orders, 0, R.id.orderState));

		// a new state tab's list shows the last rows until its first page comes: that order once
		((TabHost) orders.findViewById(R.id.tabhost)).setCurrentTab(1);
		waitFor(() -> rows(orders) == 1 && "未付款".equals(rowText(orders, 0, R.id.orderState)));
		// Waits half a second of wall time and checks the count is still 1, so no late reply adds
		// that order a second time.
		long settled = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > settled);
		assertEquals(1, rows(orders));

		// by type: 家庭医生订单 asks for code 5, as the orders' detail reads it (图文 4, 家庭 5)
		click(orders, R.id.title_choice_btn);
		pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The family-doctor entry leaves one row whose type text is 家庭医生.
		assertTrue(pop.getContentView().findViewById(R.id.FamDetail_orders).performClick());
		waitFor(() -> rows(orders) == 1 && "家庭医生".equals(rowText(orders, 0, R.id.orderType)));
	}

	private AutoListView currentList(Activity a) {
		return (AutoListView) ((TabHost) a.findViewById(R.id.tabhost)).getCurrentView();
	}

	private int rows(Activity a) {
		ListView lv = currentList(a);
		// Header and footer views are left out, so only data rows count.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private String rowText(Activity a, int row, int id) {
		ListView lv = currentList(a);
		// A fresh row view is built for the position with no convertView, whatever is laid out on
		// screen.
		return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
	}
}
