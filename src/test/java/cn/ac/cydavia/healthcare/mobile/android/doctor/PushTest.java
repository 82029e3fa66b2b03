/*
 * Feeds pass-through push broadcasts to the app's manifest receiver and checks what the receiver
 * does with them. A chat message from a sender without an open chat posts a notification that
 * opens that chat, and a notice posts one that opens the mailbox. A message from the sender whose
 * chat is open starts ChatActivity again so the open screen reloads. Nothing is posted once
 * messages are switched off in settings. Chat state lives in static PublicParams fields, so each
 * test resets it first.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.android.tpush.XGPushBaseReceiver;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.ChatActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.ChatMsgEntity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mymailbox.MyMailBoxActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.setting.SettingActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;

/** Pushes delivered by the push service to MessageReceiver (the manifest's receiver). */
public class PushTest extends AppTest {

	/**
	 * The tests show that the "i" value becomes the notification ID and the chat's
	 * receiveMemberID, and "n" becomes the notification title and receiveMemberName. A "c" of "1"
	 * yields the chat notification, while the notice test's "2" yields the mailbox one.
	 */
	private static final String FROM_PATIENT = "{\"c\":\"1\",\"i\":\"2001\",\"n\":\"王患者\",\"a\":\"/upload/none.png\"}";

	private Application app;
	private NotificationManager notifications;

	@Before
	public void noChatOpen() {
		// the chat screen's state is static: no chat screen is open at the start
		PublicParams.curChatStatus = PublicParams.ChatStatus.onDistory;
		// Without this reset, a chat left open by an earlier test in the same run would make
		// pushes reload that chat instead of notifying.
		PublicParams.curChatObjectID = 0;
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The push service's broadcast of a pass-through message. */
	private void push(String content, String customContent) {
		// setPackage keeps the broadcast to this app's receiver. Idling the main looper afterwards
		// runs the receiver before push returns, so tests can check notifications right after
		// calling it.
		app.sendBroadcast(new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName())
				.putExtra(XGPushBaseReceiver.EXTRA_TITLE, "").putExtra(XGPushBaseReceiver.EXTRA_CONTENT, content)
				.putExtra(XGPushBaseReceiver.EXTRA_CUSTOM_CONTENT, customContent));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void chatMessageShowsANotificationThatOpensTheChat() throws Exception {
		login();
		push("我明天能来复诊吗？", FROM_PATIENT);
		// The notification is looked up by the sender's ID from the custom content, 2001 here.
		Notification n = shadowOf(notifications).getNotification(2001);
		assertEquals("王患者", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("我明天能来复诊吗？", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The saved intent is the one wrapped in the notification's pending intent, so its target
		// and extras are what a tap would open.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("2001", open.getStringExtra("receiveMemberID"));
		assertEquals("王患者", open.getStringExtra("receiveMemberName"));
		Activity chat = startIntent(open);
		assertEquals("王患者", ((android.widget.TextView) chat.findViewById(R.id.tv_acitvity_title)).getText().toString());
	}

	@Test
	public void eachSendersNotificationKeepsThatSendersChat() throws Exception {
		login();
		push("我明天能来复诊吗？", FROM_PATIENT);
		// The second sender gets notification ID 2002, so the first sender's notification is not
		// replaced and keeps its own extras.
		push("谢谢医生", "{\"c\":\"1\",\"i\":\"2002\",\"n\":\"赵患者\",\"a\":\"/upload/none.png\"}");
		Notification first = shadowOf(notifications).getNotification(2001);
		assertEquals("2001", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("receiveMemberID"));
		assertEquals("王患者", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("receiveMemberName"));
		// the other sender's notification, tapped while the first chat is open, brings that chat there
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				shadowOf(first.contentIntent).getSavedIntent()).setup();
		// Delivering the second sender's intent to the open chat must switch the title to that
		// sender.
		chat.newIntent(shadowOf(shadowOf(notifications).getNotification(2002).contentIntent).getSavedIntent());
		assertEquals("赵患者", ((android.widget.TextView) chat.get().findViewById(R.id.tv_acitvity_title)).getText().toString());
	}

	@Test
	public void chatMessageReloadsTheOpenChatWithThatSender() throws Exception {
		login();
		// Opening the chat with sender 2001 before the push is what makes the push reload this
		// chat instead of posting a notification.
		Intent withPatient = new Intent(app, ChatActivity.class).putExtra("receiveMemberID", "2001")
				.putExtra("receiveMemberName", "王患者").putExtra("receiveMemberAvator", "/upload/none.png");
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, withPatient).setup();
		final ListView lv = ((PullToRefreshListView) chat.get().findViewById(R.id.listview)).getRefreshableView();
		// The adapter count less two must reach 3, meaning the three stored messages with this
		// patient have loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() - 2 == 3;
			}
		});

		// the patient's message reaches the server, then its push reaches this doctor
		JSONObject c = new JSONObject();
		c.put("contentID", 50);
		c.put("sendMemberID", 2001);
		c.put("receiveMemberID", 1001);
		c.put("content", "我明天能来复诊吗？");
		c.put("contentType", 0);
		c.put("createTime", "2026-12-02 10:00:00");
		c.put("read", 0);
		// The message is stored on the fake server before the push, so the reload finds it there.
		// The push only signals that it exists.
		server.table("chats").put(c);
		push("我明天能来复诊吗？", FROM_PATIENT);
		// No notification may be posted for the sender whose chat is open; the receiver starts an
		// activity instead.
		assertNull(shadowOf(notifications).getNotification(2001));
		Intent reload = shadowOf(app).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), reload.getComponent().getClassName());
		assertEquals("2001", reload.getStringExtra("receiveMemberID"));

		// ChatActivity is singleTop: the open screen gets the intent
		chat.newIntent(reload);
		// After the reload the same measure must reach 4, so exactly one new message was added.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return lv.getAdapter().getCount() - 2 == 4;
			}
		});
		// The entry at adapter position 4 must carry the pushed text.
		assertEquals("我明天能来复诊吗？", ((ChatMsgEntity) lv.getAdapter().getItem(4)).getMessage());
	}

	@Test
	public void noticeShowsANotificationThatOpensTheMailbox() throws Exception {
		login();
		// A notice posts under notification ID 1 rather than a sender's ID.
		push("您有一封新信件", "{\"c\":\"2\"}");
		Notification n = shadowOf(notifications).getNotification(1);
		assertEquals("您有一封新信件", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(MyMailBoxActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void nothingShowsWithMessagesSwitchedOffInSettings() throws Exception {
		Activity main = login();
		tab(main, R.id.main_tab_mine);
		// On the mine tab the title bar's button opens settings, while from the home tab the same
		// id opens the mailbox, so the tab switch before it matters.
		click(main, R.id.imgbtn_titlebar_home);
		final Activity settings = startIntent(waitForStarted(main));
		assertTrue(settings instanceof SettingActivity);
		// The switch row may not exist yet when settings starts, so the test waits for it before
		// clicking.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return settings.findViewById(R.id.receiver_message) != null;
			}
		});
		// One click switches messages off. Both pushes below must then post nothing.
		click(settings, R.id.receiver_message);

		push("我明天能来复诊吗？", FROM_PATIENT);
		push("您有一封新信件", "{\"c\":\"2\"}");
		// A size of zero shows that neither the chat notification nor the notice notification was
		// posted.
		assertEquals(0, shadowOf(notifications).size());
	}
}
