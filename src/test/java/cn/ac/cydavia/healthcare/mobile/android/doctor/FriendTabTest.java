/*
 * Drives the doctor app's friend tab under Robolectric against the test server fixture, checking
 * each sub-tab's rows and every action of the row popup. Each test first sets the main field,
 * usually through openList, because subTab, popupOption's callers and the started-activity checks
 * read it. Row helpers shift positions by one, since the pull-to-refresh list puts a header before
 * the data rows, and a list with n rows reports an adapter count of n + 2. Server effects are
 * checked afterwards by reading the fixture's friends, letters, calls and transfers tables.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.main.MainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.ChatActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend.FriendFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.friend.TranferPatientActivity;

/** The 朋友 tab: my patients, transferred patients, the doctor circle and their action popup. */
public class FriendTabTest extends AppTest {

	/**
	 * Main activity of the current test. subTab uses it to find the friend fragment, and tests use
	 * it to read the intents it started.
	 */
	private Activity main;

	/** Logs in, opens the 朋友 tab and the given sub-tab (0 patients, 1 transferred, 2 doctors). */
	private ListView openList(int subTab) throws Exception {
		main = login();
		// Login must come before the tab switch, because the tab lives in the activity that login
		// returns.
		tab(main, R.id.main_tab_friend);
		return subTab(subTab);
	}

	/** Switches the 朋友 tab to a sub-tab and waits until its list has loaded. */
	private ListView subTab(final int index) throws Exception {
		final Fragment friend = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MainTab2");
		// Indexes 0, 1 and 2 pick the button at that position. Any other index throws
		// ArrayIndexOutOfBoundsException before anything is checked.
		int[] buttons = { R.id.casehistory_tab_rb_a, R.id.casehistory_tab_rb_b, R.id.casehistory_tab_rb_c };
		((RadioButton) friend.getView().findViewById(buttons[index])).setChecked(true);
		// A one-element array lets the anonymous Callable pass the found fragment back out, since
		// the locals it captures must be effectively final.
		final Fragment[] sub = new Fragment[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				sub[0] = ((FriendFragment) friend).getChildFragmentManager().findFragmentByTag("SubTag" + index);
				// Ready only when the child fragment tagged "SubTag" + index exists, has a view
				// and has an adapter count above 2, meaning at least one data row. A list that
				// stays empty never meets this, so subTab only suits lists with seeded rows.
				return sub[0] != null && sub[0].getView() != null && list(sub[0]).getAdapter().getCount() > 2;
			}
		});
		return list(sub[0]);
	}

	private static ListView list(Fragment sub) {
		// Unwraps the pull-to-refresh widget to its inner ListView, whose adapter also counts the
		// header.
		return ((PullToRefreshListView) sub.getView().findViewById(R.id.tab_casehistory_caselist_lv)).getRefreshableView();
	}

	/** The list's data row (the list has the pull-to-refresh header before the rows). */
	private static View row(ListView lv, int index) {
		// Builds a fresh row view from the adapter instead of reading an on-screen child, so the
		// row need not be laid out. Data row 0 is adapter position 1.
		return lv.getAdapter().getView(index + 1, null, lv);
	}

	private static String name(ListView lv, int index) {
		return ((TextView) row(lv, index).findViewById(R.id.txt_friendlist_username)).getText().toString();
	}

	/** Taps a row and then one option of the action popup. */
	private void popupOption(ListView lv, int index, int optionId) {
		// Position and id are both index + 1, which skips the header in the same way row() does.
		lv.performItemClick(row(lv, index), index + 1, index + 1);
		PopupWindow pop = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// The option click must both report a listener and dismiss the popup.
		assertTrue(pop.getContentView().findViewById(optionId).performClick());
		assertFalse(pop.isShowing());
	}

	/**
	 * Scans the friends table for the row with this owner, friend and type. It returns null when
	 * none match, which deleteRemovesThePatient relies on.
	 */
	private JSONObject friendRow(int doctorID, int friendsID, String type) throws Exception {
		JSONArray t = server.table("friends");
		for (int i = 0; i < t.length(); i++) {
			JSONObject f = t.getJSONObject(i);
			if (f.getInt("doctorID") == doctorID && f.getInt("friendsID") == friendsID && f.getString("type").equals(type)) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void listsShowPatientsTransfersAndDoctorsWithNewMessageMark() throws Exception {
		ListView patients = openList(0);
		// An adapter count of 3 minus the two non-row entries leaves one data row.
		assertEquals(1, patients.getAdapter().getCount() - 2);
		assertEquals("王患者", name(patients, 0));
		// 王患者 has an unread message: the chat icon is the new-message one
		assertEquals(R.drawable.chat_msg, shadowOf(((android.widget.ImageView) row(patients, 0).findViewById(R.id.iv_right))
				.getDrawable()).getCreatedFromResId());

		ListView transfers = subTab(1);
		assertEquals("赵患者", name(transfers, 0));
		// The transferred patient has no unread message, so its row shows the plain chat icon.
		assertEquals(R.drawable.chat, shadowOf(((android.widget.ImageView) row(transfers, 0).findViewById(R.id.iv_right))
				.getDrawable()).getCreatedFromResId());

		ListView doctors = subTab(2);
		assertEquals("李医生", name(doctors, 0));
		// In the doctor list the view named for a date shows the doctor's title.
		assertEquals("主治医师", ((TextView) row(doctors, 0).findViewById(R.id.txt_friendlist_date)).getText().toString());
	}

	@Test
	public void setRemarkNameRenamesTheDoctorFriend() throws Exception {
		final ListView doctors = openList(2);
		// Option item2 opens the remark-name dialog.
		popupOption(doctors, 0, R.id.ry_popupwindows_mybalance_item2);
		// Idles the main looper so the dialog fragment's posted transaction commits before it is
		// looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		android.app.DialogFragment dialog = (android.app.DialogFragment) main.getFragmentManager()
				.findFragmentByTag("changeNicknameDialog");
		TextView edit = (TextView) dialog.getView().findViewById(R.id.edt_jobdialogFragment_job);
		// The edit box starts out with the friend's current name.
		assertEquals("李医生", edit.getText().toString());
		edit.setText("李主任");
		assertTrue(dialog.getView().findViewById(R.id.btn_jobdialogFragment_sure).performClick());
		// The rename completes asynchronously, so the test waits until the rebuilt row shows the
		// new name before reading the server row for doctor 1001 and friend 1002.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "李主任".equals(name(doctors, 0));
			}
		});
		assertEquals("李主任", friendRow(1001, 1002, "doctor").getString("nickName"));
	}

	/** Recreated (rotation) while the remark dialog is open: the dialog, with no list to answer to, closes. */
	@Test
	public void remarkDialogClosesWhenTheScreenIsRecreated() throws Exception {
		login();
		// Builds its own MainActivity through a controller after logging in, because recreate
		// needs the controller; openList gives only the activity.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		main = c.get();
		tab(main, R.id.main_tab_friend);
		popupOption(subTab(2), 0, R.id.ry_popupwindows_mybalance_item2);
		shadowOf(Looper.getMainLooper()).idle();
		c.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// Checks the fragment manager of the new activity, which c.get() returns after recreate.
		assertNull(c.get().getFragmentManager().findFragmentByTag("changeNicknameDialog"));
	}

	@Test
	public void leaveMessageLandsInThePatientsInboxAndTooLongIsRefused() throws Exception {
		ListView transfers = openList(1);
		// Option item3 opens the leave-message dialog.
		popupOption(transfers, 0, R.id.ry_popupwindows_mybalance_item3);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edt_dialog_input)).setText(new String(new char[241]).replace('\0', '字'));
		assertTrue(dialog.findViewById(R.id.btn_confirm).performClick());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.out_of_msg_max_length), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		// Reopens the dialog on the same row to send a message of valid length.
		popupOption(transfers, 0, R.id.ry_popupwindows_mybalance_item3);
		dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.edt_dialog_input)).setText("请明天上午来复诊。");
		assertTrue(dialog.findViewById(R.id.btn_confirm).performClick());
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Waits for exactly one letter to 2002, the transferred patient, before reading
				// its content and its sender 1001.
				return server.filter("letters", "msgTo", 2002).length() == 1;
			}
		});
		waitForToast("发送成功");
		JSONObject letter = server.filter("letters", "msgTo", 2002).getJSONObject(0);
		assertEquals("请明天上午来复诊。", letter.getString("msgContent"));
		assertEquals(1001, letter.getInt("msgFrom"));
	}

	@Test
	public void callCentreCallsThePatient() throws Exception {
		ListView patients = openList(0);
		// Option item4 places a call; the first row of the calls table must link doctor 1001 with
		// patient 2001.
		popupOption(patients, 0, R.id.ry_popupwindows_mybalance_item4);
		waitForToast("呼叫成功");
		JSONObject call = server.table("calls").getJSONObject(0);
		assertEquals(1001, call.getInt("doctorID"));
		assertEquals(2001, call.getInt("userID"));
	}

	@Test
	public void chatOpensFromThePopupAndFromTheRowsChatIcon() throws Exception {
		ListView patients = openList(0);
		// Option item5 starts the chat screen, with the member id passed as a string extra.
		popupOption(patients, 0, R.id.ry_popupwindows_mybalance_item5);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("2001", chat.getStringExtra("receiveMemberID"));
		assertEquals("王患者", chat.getStringExtra("receiveMemberName"));
		assertEquals("/upload/none.png", chat.getStringExtra("receiveMemberAvator"));

		// The chat icon of a freshly built row also has a click listener that starts the same
		// chat.
		assertTrue(row(patients, 0).findViewById(R.id.iv_right).performClick());
		assertEquals("2001", shadowOf(main).getNextStartedActivity().getStringExtra("receiveMemberID"));
	}

	@Test
	public void deleteRemovesThePatient() throws Exception {
		ListView patients = openList(0);
		// Calls the long-click listener directly with position and id 1, the first data row,
		// without any view layout.
		patients.getOnItemLongClickListener().onItemLongClick(patients, row(patients, 0), 1, 1);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("删除: 王患者", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// An adapter count of 2 means no data rows are left.
				return patients.getAdapter().getCount() == 2;
			}
		});
		assertNull(friendRow(1001, 2001, "patient"));
	}

	@Test
	public void transferPatientSendsTheRequestToTheDoctorFriend() throws Exception {
		ListView patients = openList(0);
		// Option item1 starts the transfer screen with the patient's id.
		popupOption(patients, 0, R.id.ry_popupwindows_mybalance_item1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("2001", intent.getStringExtra("otherMemberID"));
		// Launches the activity named by the captured intent so its screen can be driven.
		final Activity transfer = startIntent(intent);
		assertTrue(transfer instanceof TranferPatientActivity);
		assertEquals("转诊患者-王患者", ((TextView) transfer.findViewById(R.id.tv_acitvity_title)).getText().toString());
		final Spinner spinner = (Spinner) transfer.findViewById(R.id.spinner_transferpatient);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The spinner's adapter is set asynchronously; one entry matches the single seeded
				// doctor friend.
				return spinner.getAdapter() != null && spinner.getAdapter().getCount() == 1;
			}
		});
		type(transfer, R.id.edt_transferpatient_comments, "请李医生会诊");
		click(transfer, R.id.btn_transferpatient);
		waitForToast("操作成功");
		// A successful submit finishes the transfer activity.
		assertTrue(transfer.isFinishing());

		// The request reaches doctor 1002 as a letter, and a transfers row linked by the letter's
		// messageID holds the patient and the "wait" state.
		JSONObject letter = server.filter("letters", "msgTo", 1002).getJSONObject(0);
		assertEquals("转诊申请", letter.getString("msgTitle"));
		assertTrue(letter.getString("msgContent").endsWith("请李医生会诊"));
		JSONObject request = server.find("transfers", "messageID", letter.get("messageID"));
		assertEquals(2001, request.getInt("otherMemberID"));
		assertEquals("wait", request.getString("state"));
	}
}
