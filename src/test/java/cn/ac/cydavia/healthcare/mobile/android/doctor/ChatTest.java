/*
 * Exercises the chat with a patient, reached from the friend tab's patient row. openChat logs in,
 * waits for the patient list, taps the row's chat icon and keeps the started ChatActivity and its
 * inner list in fields. shown, message and every test read those fields, so openChat must run
 * first. Tests seed or inspect the server's "chats" table and compare it with the list's items,
 * and pull fakes the pull-to-refresh gesture with raw touch events to page in older messages.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.ChatActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.ChatMsgEntity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend.FriendFragment;

/** The chat with a patient, opened from the 朋友 tab. */
public class ChatTest extends AppTest {

	/**
	 * Set by openChat; null until it runs.
	 */
	private Activity chat;
	private ListView lv;

	/** Logs in and opens the chat with 王患者 through the chat icon of the 朋友 tab's row. */
	private void openChat() throws Exception {
		Activity main = login();
		tab(main, R.id.main_tab_friend);
		final Fragment friend = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MainTab2");
		final ListView[] patients = new ListView[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Fragment sub = ((FriendFragment) friend).getChildFragmentManager().findFragmentByTag("SubTag0");
				// Left null while the sub-fragment or its view is missing, so the condition fails
				// instead of throwing.
				patients[0] = sub == null || sub.getView() == null ? null
						: ((PullToRefreshListView) sub.getView().findViewById(R.id.tab_casehistory_caselist_lv)).getRefreshableView();
				// More than 2 items means at least one patient row besides the header and footer.
				return patients[0] != null && patients[0].getAdapter().getCount() > 2;
			}
		});
		// Adapter position 1 is the first patient, just after the pull-to-refresh header.
		View row = patients[0].getAdapter().getView(1, null, patients[0]);
		assertTrue(row.findViewById(R.id.iv_right).performClick());
		// The icon click only records the intent; starting it here creates the chat activity.
		chat = startIntent(shadowOf(main).getNextStartedActivity());
		assertTrue(chat instanceof ChatActivity);
		assertEquals("王患者", ((TextView) chat.findViewById(R.id.tv_acitvity_title)).getText().toString());
		lv = ((PullToRefreshListView) chat.findViewById(R.id.listview)).getRefreshableView();
	}

	/** Messages shown (the list has the pull-to-refresh header and footer around them). */
	private int shown() {
		// For example, 5 adapter items mean 3 messages.
		return lv.getAdapter().getCount() - 2;
	}

	private ChatMsgEntity message(int index) {
		// index + 1 skips the header, so message(0) is adapter item 1.
		return (ChatMsgEntity) lv.getAdapter().getItem(index + 1);
	}

	private void waitForShown(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown() == count;
			}
		});
	}

	/** Drags the pull-to-refresh list from its top edge down (older messages) or from its bottom edge up. */
	static void pull(View ptr, boolean down) {
		// Every event shares the down time t; only the event times advance.
		long t = SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f;
		// The drag starts 5 px inside the edge it pulls from.
		float y = down ? 5 : ptr.getHeight() - 5;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twelve moves of 60 px, 20 ms apart, drag 720 px before the up event at t + 300.
		for (int i = 1; i <= 12; i++) {
			y += down ? 60 : -60;
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void newestPageThenOlderPages() throws Exception {
		// 20 more messages from the patient after the 3 seeded ones
		for (int i = 1; i <= 20; i++) {
			JSONObject c = new JSONObject();
			c.put("contentID", 10 + i);
			c.put("sendMemberID", 2001);
			c.put("receiveMemberID", 1001);
			c.put("content", "第" + i + "条");
			c.put("contentType", 0);
			c.put("createTime", String.format("2026-12-02 10:%02d:00", i));
			c.put("read", 0);
			server.table("chats").put(c);
		}
		openChat();
		// Only the newest 20 of the 23 messages load first.
		waitForShown(20);
		assertEquals("第1条", message(0).getMessage());
		assertEquals("第20条", message(19).getMessage());
		// true marks a message from the other member: this one was sent by 2001, the patient.
		assertTrue(message(19).getMsgType());

		// Scrolled to the top and idled so the pull down starts at the list's top edge.
		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pull(chat.findViewById(R.id.listview), true);
		// The older page adds the 3 seeded messages in front: 20 + 3 = 23, and the first added
		// message moves from index 0 to index 3.
		waitForShown(23);
		assertEquals("张医生您好，最近头疼得厉害。", message(0).getMessage());
		assertEquals("您好，请问持续多久了？", message(1).getMessage());
		assertTrue(!message(1).getMsgType());
		assertEquals("第1条", message(3).getMessage());

		lv.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		pull(chat.findViewById(R.id.listview), true);
		// A third pull finds nothing older: the toast appears and the count stays 23.
		waitForToast("无更多聊天内容");
		assertEquals(23, shown());
	}

	@Test
	public void sendTextAndEmptyTextIsRefused() throws Exception {
		openChat();
		waitForShown(3);
		// Sending with the field still empty must only raise the msgisnull toast.
		click(chat, R.id.btn_send);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(chat.getString(R.string.msgisnull), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		type(chat, R.id.et_sendmessage, "明天上午来复诊。");
		assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_send).getVisibility());
		click(chat, R.id.btn_send);
		waitForShown(4);
		assertEquals("明天上午来复诊。", message(3).getMessage());
		assertEquals("", ((TextView) chat.findViewById(R.id.et_sendmessage)).getText().toString());
		// The stored row is found by the contentID of the new list item; 1001 is the logged-in
		// doctor and 2001 the patient.
		JSONObject sent = server.find("chats", "contentID", message(3).getContentID());
		assertEquals(1001, sent.getInt("sendMemberID"));
		assertEquals(2001, sent.getInt("receiveMemberID"));
		assertEquals("明天上午来复诊。", sent.getString("content"));
	}

	/** Picks a file from the gallery through the chat's "+" grid. */
	private void pickImage(File file) {
		// btn_add is clicked only while the grid is hidden, so repeated calls open it at most
		// once.
		if (chat.findViewById(R.id.add_grid).getVisibility() != View.VISIBLE) {
			click(chat, R.id.btn_add);
		}
		click(chat, R.id.add_image);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The pick result is handed back as a file URI, as the gallery would deliver it.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	@Test
	public void sendPictureUploadsItAndTooLargeShowsTheLimit() throws Exception {
		openChat();
		waitForShown(3);
		File big = File.createTempFile("big", ".jpg");
		RandomAccessFile f = new RandomAccessFile(big, "rw");
		// 11 * 1024 * 1024 = 11534336 bytes, above the 10 MB limit the notice names.
		f.setLength(11 * 1024 * 1024);
		f.close();
		pickImage(big);
		shadowOf(Looper.getMainLooper()).idle();
		TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
		assertEquals(chat.getString(R.string.notice_file_limit_10M), notice.getText().toString());
		// The refused picture adds no message.
		assertEquals(3, shown());

		File small = File.createTempFile("photo", ".jpg");
		FileOutputStream out = new FileOutputStream(small);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		out.close();
		pickImage(small);
		waitForShown(4);
		// Pictures are stored with contentType 1; the seeded text messages use 0.
		assertEquals(1, message(3).getcontentType());
		String url = message(3).getMessage();
		assertTrue(url.startsWith("/upload/"));
		// The message holds the server path; removing the "/upload/" prefix gives the file name
		// under server.uploads.
		assertTrue(new File(server.uploads, url.substring("/upload/".length())).isFile());
		JSONObject sent = server.find("chats", "contentID", message(3).getContentID());
		assertEquals(1, sent.getInt("contentType"));
		assertEquals(url, sent.getString("content"));
	}

	@Test
	public void deleteAMessage() throws Exception {
		openChat();
		waitForShown(3);
		// Adapter position 2 is message(1), the row with contentID 2.
		View row = lv.getAdapter().getView(2, null, lv);
		assertTrue(row.findViewById(R.id.tv_chatcontent).performLongClick());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除消息", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForShown(2);
		// The former third message has moved up to index 1.
		assertEquals("大概一周了。", message(1).getMessage());
		assertNull(server.find("chats", "contentID", 2));
		JSONArray left = server.table("chats");
		// 3 seeded rows minus the deleted one.
		assertEquals(2, left.length());
	}
}
