/*
 * Tests the mailbox opened from the home title bar. It checks inbox paging, the outbox tab,
 * opening a letter and marking it read, the three handle routes, and accepting or refusing a
 * transfer request. The PassTabHost and PassTabSpec shadows from the base class are installed for
 * these tests. openMailbox must run first because it sets box, the field that every helper reads.
 * Row text is read by asking the adapter for a fresh view, so letters are checked even when
 * scrolled off screen.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.order.OrderDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mymailbox.MyMailBoxActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mymailbox.MyMailContentActiviry;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.WebViewActivity;

/** The mailbox, opened from the 首页 title bar: inbox, outbox, letters and transfer requests. */
@Config(shadows = { AppTest.PassTabHost.class, AppTest.PassTabSpec.class })
public class MailboxTest extends AppTest {

	// Set by openMailbox and read by every helper. A test that skips openMailbox fails with a
	// NullPointerException.
	private Activity box;

	private void openMailbox() throws Exception {
		Activity main = login();
		click(main, R.id.imgbtn_titlebar_home);
		box = startIntent(waitForStarted(main));
		assertTrue(box instanceof MyMailBoxActivity);
	}

	/** The shown tab's list, once it holds the given number of letters. */
	private ListView letters(final int count) throws Exception {
		// A one-element array lets the anonymous Callable hand the list back to this method.
		final ListView[] lv = new ListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The current tab's view is fetched on every poll because switching tabs shows a
				// different list.
				lv[0] = (ListView) ((TabHost) box.findViewById(R.id.mail_tabhost)).getCurrentView();
				// The count leaves out the paging footer, so count is the number of letters.
				return lv[0].getAdapter().getCount() - lv[0].getFooterViewsCount() == count;
			}
		});
		return lv[0];
	}

	private static View row(ListView lv, int index) {
		// Passing a null convertView makes the adapter build a new row from its data, independent
		// of which rows are on screen.
		return lv.getAdapter().getView(index, null, lv);
	}

	private static String text(ListView lv, int index) {
		return ((TextView) row(lv, index).findViewById(R.id.mymailtext)).getText().toString();
	}

	/** Opens a letter of the list and returns its content screen. */
	private Activity open(ListView lv, int index) throws Exception {
		lv.performItemClick(row(lv, index), index, index);
		// The next started activity is read at once with no wait, so the click must start the
		// content screen synchronously.
		Activity content = startIntent(shadowOf(box).getNextStartedActivity());
		assertTrue(content instanceof MyMailContentActiviry);
		return content;
	}

	@Test
	public void inboxPagesAndOutboxListsWhatWasSent() throws Exception {
		// Twenty read letters, ids 6001 to 6020, each sent one day later than the one before.
		for (int i = 1; i <= 20; i++) {
			JSONObject l = new JSONObject();
			l.put("messageID", 6000 + i);
			l.put("msgFrom", 2001);
			l.put("msgTo", 1001);
			l.put("msgTitle", "留言");
			l.put("msgFromName", "王患者");
			l.put("sendTime", String.format("2026-11-%02d 09:00:00", i));
			l.put("msgContent", "留言" + i);
			l.put("handleType", "");
			l.put("handle", "");
			l.put("readState", 1);
			server.table("letters").put(l);
		}
		openMailbox();
		ListView inbox = letters(20);
		// The four seeded letters come first, then the new ones from latest to earliest, so index
		// 4 is the twentieth letter.
		assertEquals("李医生向您转诊患者王患者：头疼一周，请协助诊治。", text(inbox, 0));
		assertEquals(View.VISIBLE, row(inbox, 0).findViewById(R.id.not_read_mark).getVisibility());
		assertEquals("平台服务规则已更新，请查看详情。", text(inbox, 3));
		assertEquals(View.INVISIBLE, row(inbox, 3).findViewById(R.id.not_read_mark).getVisibility());
		assertEquals("留言20", text(inbox, 4));

		// scrolling to the last letter loads the next page
		inbox.setSelection(19);
		inbox = letters(24);
		// The second page adds 4 letters, for 24 in total, with the earliest new letter at the
		// end.
		assertEquals("留言1", text(inbox, 23));

		((TabHost) box.findViewById(R.id.mail_tabhost)).setCurrentTab(1);
		// Tab 1 is the outbox, which holds one sent letter.
		ListView outbox = letters(1);
		assertEquals("王患者您好，复查结果已出，请按时服药。", text(outbox, 0));

		// back on the inbox, scrolling loads its next page again
		((TabHost) box.findViewById(R.id.mail_tabhost)).setCurrentTab(0);
		// Coming back to the inbox starts again from a first page of 20, and scrolling to its end
		// pages again.
		letters(20).setSelection(19);
		assertEquals("留言1", text(letters(24), 23));
	}

	@Test
	public void openingALetterShowsItAndMarksItRead() throws Exception {
		openMailbox();
		ListView inbox = letters(4);
		Activity content = open(inbox, 2);
		// Opening the letter clears its unread mark at once. The server's readState for message
		// 7002 is updated asynchronously, so it is polled below.
		assertEquals(View.INVISIBLE, row(inbox, 2).findViewById(R.id.not_read_mark).getVisibility());
		assertEquals("活动通知", ((TextView) content.findViewById(R.id.msgTitle)).getText().toString());
		assertEquals("在线客服", ((TextView) content.findViewById(R.id.msgFromName)).getText().toString());
		assertEquals("医生义诊活动报名开始，点击查看。", ((TextView) content.findViewById(R.id.msgContent)).getText().toString());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return server.find("letters", "messageID", 7002).getInt("readState") == 1;
			}
		});
	}

	@Test
	public void handlesOpenTheWebPageTheBrowserAndTheOrder() throws Exception {
		openMailbox();
		ListView inbox = letters(4);

		// Letter 3 has a URL handle, and tapping its details opens the in-app web view.
		Activity url = open(inbox, 3);
		click(url, R.id.ly_details_page);
		Intent web = shadowOf(url).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://www.example.com/notice/1", web.getStringExtra("URL"));

		// Letter 2 has an external URL handle, and tapping its details sends ACTION_VIEW to a
		// browser.
		Activity extUrl = open(inbox, 2);
		click(extUrl, R.id.ly_details_page);
		Intent browser = shadowOf(extUrl).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.com/activity", browser.getDataString());

		// APP ordersDetail opens the order with the int orderType that OrderDetailActivity reads
		Activity app = open(inbox, 1);
		Intent order = shadowOf(app).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), order.getComponent().getClassName());
		assertEquals("3002", order.getStringExtra("orderID"));
		assertEquals(3, order.getIntExtra("orderType", 0));
	}

	@Test
	public void acceptingATransferAddsThePatientToTransferredPatients() throws Exception {
		openMailbox();
		Activity content = open(letters(4), 0);
		// Letter 0 is a transfer request, so its accept and refuse buttons are shown.
		assertEquals(View.VISIBLE, content.findViewById(R.id.ry_mymail_btns).getVisibility());
		click(content, R.id.btn_confirm);
		waitForToast("操作成功");
		assertTrue(content.isFinishing());
		assertEquals("allowed", server.find("transfers", "messageID", 7004).getString("state"));
		// Index 3 is used because doctor 1001 starts with three friend rows, so the accepted
		// patient is the fourth.
		JSONObject added = server.filter("friends", "doctorID", 1001).getJSONObject(3);
		assertEquals(2001, added.getInt("friendsID"));
		assertEquals("transfer", added.getString("type"));
		// The requesting doctor, 1002, receives a letter saying the transfer was accepted.
		assertEquals("转诊已接受", server.filter("letters", "msgTo", 1002).getJSONObject(0).getString("msgTitle"));
	}

	@Test
	public void refusingATransferSendsTheReason() throws Exception {
		openMailbox();
		Activity content = open(letters(4), 0);
		click(content, R.id.btn_cancel);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog reason = ShadowDialog.getLatestDialog();
		assertEquals("拒绝原因", ((TextView) reason.findViewById(R.id.txt_title)).getText().toString());
		((TextView) reason.findViewById(R.id.edt_dialog_input)).setText("本科室床位已满");
		// performClick returns true only if a click listener was attached to the confirm button.
		assertTrue(reason.findViewById(R.id.btn_confirm).performClick());
		waitForToast("操作成功");
		assertTrue(content.isFinishing());
		JSONObject request = server.find("transfers", "messageID", 7004);
		assertEquals("refused", request.getString("state"));
		assertEquals("本科室床位已满", request.getString("reason"));
		// Refusing adds no friend, so the seeded three remain, and the reason ends the letter sent
		// to doctor 1002.
		assertEquals(3, server.filter("friends", "doctorID", 1001).length());
		assertTrue(server.filter("letters", "msgTo", 1002).getJSONObject(0).getString("msgContent").endsWith("本科室床位已满"));
	}
}
