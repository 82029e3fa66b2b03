/*
 * Tests the service-settings screens, whose sub-screens are fragments placed in
 * server_setting_main_fragment. openServerSettings reaches the activity from the 我的 tab, keeps its
 * controller in c and the activity in a, and top idles the main looper and returns the view of
 * whichever fragment is currently there. Most tests open an editor, check its validation toasts,
 * save, then edit and delete the same row, comparing the list's rows with the server table. The
 * fields a and c are shared by the helpers, and a is replaced when the activity is recreated.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting.ServerSettingActivity;

@Config(shadows = { AppTest.PassTabHost.class, AppTest.PassTabSpec.class })
public class ServerSettingTest extends AppTest {

	private Activity a;
	// Kept so a test can recreate the activity.
	private ActivityController<? extends Activity> c;

	/** From the 我的 tab's row to the service settings screen. */
	private void openServerSettings() throws Exception {
		Activity main = login();
		tab(main, R.id.main_tab_mine);
		click(main, R.id.relativelayout_servicesetting);
		Intent next = waitForStarted(main);
		assertEquals(ServerSettingActivity.class.getName(), next.getComponent().getClassName());
		// setup runs the activity through its start-up lifecycle from the intent that was caught.
		c = controllerFor(next).setup();
		a = c.get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen on top in the settings container. */
	private View top() {
		idle();
		// Idling first lets pending fragment transactions commit, so the id resolves to the newest
		// screen.
		return a.getFragmentManager().findFragmentById(R.id.server_setting_main_fragment).getView();
	}

	private void waitRows(final ListView list, final int n) throws Exception {
		// The adapter can be null until the list's first reply arrives.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == n);
	}

	private String rowText(ListView list, int pos, int id) {
		View row = list.getAdapter().getView(pos, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private void tapRow(ListView list, int pos) {
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	private JSONObject row(String table) throws Exception {
		// First row of the named server table; each test here leaves at most one row in it.
		return server.table(table).getJSONObject(0);
	}

	/** Opens the consultation settings and returns its screen. */
	private View openConsultation() throws Exception {
		openServerSettings();
		click(a, R.id.consultationset);
		return top();
	}

	@Test
	public void phoneConsultationFees() throws Exception {
		View consult = openConsultation();
		ListView fees = (ListView) consult.findViewById(R.id.noScrollListview1);
		// button2 adds a phone fee.
		click(consult, R.id.button2);
		View editor = top();
		toast(editor, "存在必填项为空");
		// Checks run in turn: empty fields, time 0 (under 1 minute), a fee of -1, then a lone dot
		// rejected as a bad format.
		type(editor, R.id.time, "0");
		type(editor, R.id.fee, "50");
		toast(editor, "设置时间不能小于1分钟");
		type(editor, R.id.time, "30");
		type(editor, R.id.fee, "-1");
		toast(editor, "设置金额不能小于0元");
		type(editor, R.id.fee, ".");
		toast(editor, "输入格式不正确");
		type(editor, R.id.fee, "50");
		click(editor, R.id.save);
		waitForToast("成功");
		waitRows(fees, 1);
		assertEquals("30分钟", rowText(fees, 0, R.id.textView1));
		assertEquals("50元", rowText(fees, 0, R.id.textView2));

		// Tapping the row opens the editor filled from it; waiting for the time "30" shows its
		// data has loaded before the fee is typed.
		tapRow(fees, 0);
		editor = top();
		waitText(editor, R.id.time, "30");
		type(editor, R.id.fee, "80");
		click(editor, R.id.save);
		waitForToast("成功");
		waitFor(() -> rowText(fees, 0, R.id.textView2).equals("80元"));
		// The fee is stored as the string "80".
		assertEquals("80", row("callFees").getString("fee"));

		tapRow(fees, 0);
		editor = top();
		waitText(editor, R.id.time, "30");
		click(editor, R.id.delete);
		waitForToast("删除成功");
		waitRows(fees, 0);
		assertEquals(0, server.table("callFees").length());
	}

	@Test
	public void phoneConsultationTimeSlots() throws Exception {
		View consult = openConsultation();
		ListView times = (ListView) consult.findViewById(R.id.noScrollListview2);
		click(consult, R.id.button3);
		View editor = top();
		TimePicker start = (TimePicker) editor.findViewById(R.id.timePicker1);
		TimePicker end = (TimePicker) editor.findViewById(R.id.timePicker2);
		// An end of 09:30 before a 14:00 start is refused; moving the end to 17:30 passes the time
		// check and reaches the day check.
		start.setHour(14);
		start.setMinute(0);
		end.setHour(9);
		end.setMinute(30);
		toast(editor, "您选择的时间不满足条件");
		end.setHour(17);
		toast(editor, "您需要至少选择一天");
		((CheckBox) editor.findViewById(R.id.checkBox1)).setChecked(true);
		((CheckBox) editor.findViewById(R.id.checkBox3)).setChecked(true);
		// checkBox1 and checkBox3 give 周一,周三, and checkBox5 later adds 周五, so the boxes follow the
		// weekdays in order.
		click(editor, R.id.save);
		waitForToast("成功");
		waitRows(times, 1);
		assertEquals("周一,周三", rowText(times, 0, R.id.textView1));
		// Times show as HH:mm joined by ——.
		assertEquals("14:00——17:30", rowText(times, 0, R.id.textView2));

		tapRow(times, 0);
		editor = top();
		((CheckBox) editor.findViewById(R.id.checkBox5)).setChecked(true);
		click(editor, R.id.save);
		waitForToast("成功");
		waitFor(() -> rowText(times, 0, R.id.textView1).equals("周一,周三,周五"));
		assertEquals("周一,周三,周五", row("callTimes").getString("week"));

		tapRow(times, 0);
		click(top(), R.id.delete);
		waitForToast("删除成功");
		waitRows(times, 0);
		assertEquals(0, server.table("callTimes").length());
	}

	@Test
	public void consultationPhone() throws Exception {
		openConsultation();
		// The phone section is a fragment tagged "tel", found by tag rather than through the top
		// container.
		final View phones = a.getFragmentManager().findFragmentByTag("tel").getView();
		waitFor(() -> ((TextView) phones.findViewById(R.id.telphone1)).getText().toString().startsWith("接受咨询的电话"));
		click(phones, R.id.phone1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the number input.
		EditText number = (EditText) shadowOf(d).getView();
		number.setText("12345");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the refusal toast post, because "12345" is not accepted as a phone number.
		idle();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		click(phones, R.id.phone1);
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("13698765432");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitText(phones, R.id.telphone1, "接受咨询的电话：13698765432");
		// The accepted number is stored as alterPhone1 for member 1001.
		assertEquals("13698765432", server.find("consultPhones", "memberID", 1001).getString("alterPhone1"));
	}

	@Test
	public void imageTextOffers() throws Exception {
		View consult = openConsultation();
		((TabHost) consult.findViewById(R.id.tabhost)).setCurrentTab(1);
		// Tab 1 holds the image-text offers; idling lets its content attach before listView1 is
		// looked up.
		idle();
		ListView offers = (ListView) consult.findViewById(R.id.listView1);
		click(consult, R.id.add);
		View editor = top();
		toast(editor, "存在必填项为空");
		type(editor, R.id.time, "0");
		type(editor, R.id.fee, "30");
		// A count of 0 is refused; the count must be at least 1.
		toast(editor, "设置次数不能小于1");
		type(editor, R.id.time, "5");
		type(editor, R.id.notes, "五次图文咨询");
		click(editor, R.id.save);
		waitForToast("保存成功");
		waitRows(offers, 1);
		// Row text joins the count and fee with a tab character.
		assertEquals("5次\t30元", rowText(offers, 0, R.id.textView));

		tapRow(offers, 0);
		editor = top();
		type(editor, R.id.fee, "40");
		click(editor, R.id.save);
		waitForToast("保存成功");
		waitFor(() -> rowText(offers, 0, R.id.textView).equals("5次\t40元"));

		tapRow(offers, 0);
		click(top(), R.id.delete);
		waitForToast("删除成功");
		waitRows(offers, 0);
		assertEquals(0, server.table("onlineOffers").length());
	}

	@Test
	public void familyDoctorOffers() throws Exception {
		View consult = openConsultation();
		((TabHost) consult.findViewById(R.id.tabhost)).setCurrentTab(2);
		// Tab 2 holds the family-doctor offers and shares listView1's id with tab 1.
		idle();
		ListView offers = (ListView) consult.findViewById(R.id.listView1);
		click(consult, R.id.add);
		View editor = top();
		toast(editor, "存在必填项为空");
		type(editor, R.id.serviceNum, "0");
		type(editor, R.id.time, "12");
		type(editor, R.id.fee, "500");
		// 0 people is refused; the number served must be at least 1.
		toast(editor, "设置服务人数不能小于1人");
		type(editor, R.id.serviceNum, "3");
		click(editor, R.id.save);
		waitForToast("保存成功");
		waitRows(offers, 1);
		// Three parts joined by tabs: people, months, fee.
		assertEquals("3人\t12个月\t500元", rowText(offers, 0, R.id.textView));

		tapRow(offers, 0);
		editor = top();
		type(editor, R.id.time, "6");
		click(editor, R.id.save);
		waitForToast("保存成功");
		waitFor(() -> rowText(offers, 0, R.id.textView).equals("3人\t6个月\t500元"));

		tapRow(offers, 0);
		click(top(), R.id.delete);
		waitForToast("删除成功");
		waitRows(offers, 0);
		assertEquals(0, server.table("famOffers").length());
	}

	/** Opens the in-person settings and waits for them to load. */
	private View openPlus() throws Exception {
		openServerSettings();
		click(a, R.id.plusSet);
		View plus = top();
		// The fee text 20元 shows that the in-person settings have loaded.
		waitText(plus, R.id.fee, "20元");
		return plus;
	}

	@Test
	public void inPersonSettingsAndTheirTimes() throws Exception {
		View plus = openPlus();
		assertEquals("未开通", ((TextView) plus.findViewById(R.id.plus_time)).getText().toString());
		click(plus, R.id.saveSetting);
		// Saving an unchanged form is refused with a toast shown at once.
		assertEquals("您保存的信息为空", ShadowToast.getTextOfLatestToast());
		click(plus, R.id.plus_type);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView types = (ListView) popup.getContentView().findViewById(R.id.listView1);
		// The popup's first entry shows as 需医生确认 and is stored as plusType 168.
		types.performItemClick(types.getAdapter().getView(0, null, types), 0, 0);
		assertEquals("需医生确认", ((TextView) plus.findViewById(R.id.plus_type)).getText().toString());
		type(plus, R.id.place, "门诊楼三层305室");
		type(plus, R.id.notes, "请带病历");
		click(plus, R.id.saveSetting);
		waitForToast("保存成功");
		JSONObject info = row("plusInfos");
		assertEquals(168, info.getInt("plusType"));
		assertEquals("门诊楼三层305室", info.getString("place"));

		// the appointment times: none chosen is refused, two chosen are saved
		click(plus, R.id.plus_time);
		View choice = top();
		final ListView times = (ListView) choice.findViewById(R.id.listView1);
		waitRows(times, 6);
		toast(choice, "请至少选择一个时间");
		// List positions 0 and 2 are checked, and they are stored as "1,3".
		times.setItemChecked(0, true);
		times.setItemChecked(2, true);
		click(choice, R.id.save);
		waitForToast("保存成功");
		waitText(plus, R.id.plus_time, "开通");
		assertEquals("1,3", row("plusInfos").getString("times"));
		// The notes saved earlier are still there after the times are saved.
		assertEquals("请带病历", row("plusInfos").getString("notes"));

		// opened again, it shows the chosen times
		click(plus, R.id.plus_time);
		final ListView again = (ListView) top().findViewById(R.id.listView1);
		waitRows(again, 6);
		// On reopening, only the saved positions are checked: 0 and 2, not 1.
		assertTrue(again.isItemChecked(0) && again.isItemChecked(2) && !again.isItemChecked(1));
	}

	@Test
	public void expeditedFees() throws Exception {
		View plus = openPlus();
		ListView fees = (ListView) plus.findViewById(R.id.listView1);
		click(plus, R.id.ry_imageView1);
		View editor = top();
		toast(editor, "存在必填项为空");
		type(editor, R.id.time, "0");
		type(editor, R.id.fee, "100");
		// An expedited time of 0 is refused; it must be at least 1.
		toast(editor, "设置加急时间不能小于1");
		type(editor, R.id.time, "3");
		click(editor, R.id.save);
		waitForToast("成功");
		waitRows(fees, 1);
		// The time is shown in days and the fee in yuan.
		assertEquals("3天", rowText(fees, 0, R.id.textView1));
		assertEquals("100元", rowText(fees, 0, R.id.textView2));

		tapRow(fees, 0);
		editor = top();
		waitText(editor, R.id.time, "3");
		type(editor, R.id.fee, "120");
		click(editor, R.id.save);
		waitForToast("成功");
		waitFor(() -> rowText(fees, 0, R.id.textView2).equals("120元"));

		tapRow(fees, 0);
		editor = top();
		waitText(editor, R.id.time, "3");
		click(editor, R.id.delete);
		waitForToast("删除成功");
		waitRows(fees, 0);
		assertEquals(0, server.table("plusExpeditedFees").length());
	}

	/** Rotated while a fee is edited: saving still updates that fee. */
	@Test
	public void expeditedFeeEditedAcrossRotation() throws Exception {
		View plus = openPlus();
		click(plus, R.id.ry_imageView1);
		type(top(), R.id.time, "3");
		type(top(), R.id.fee, "100");
		click(top(), R.id.save);
		waitForToast("成功");
		ListView fees = (ListView) plus.findViewById(R.id.listView1);
		waitRows(fees, 1);
		tapRow(fees, 0);
		waitText(top(), R.id.time, "3");
		// Recreating replaces the activity, so a is reassigned for top(); the save must still
		// update the existing row, leaving one row with fee 130.
		a = c.recreate().get();
		type(top(), R.id.fee, "130");
		click(top(), R.id.save);
		waitForToast("成功");
		assertEquals(1, server.table("plusExpeditedFees").length());
		assertEquals("130", row("plusExpeditedFees").getString("fee"));
	}

	@Test
	public void discountPeriods() throws Exception {
		View plus = openPlus();
		ListView costs = (ListView) plus.findViewById(R.id.listView2);
		click(plus, R.id.ry_imageView2);
		View editor = top();
		toast(editor, "请输入时间");
		// Checks run in turn: time missing, fee missing, then an end date before the start; fixing
		// the end date lets the save through.
		type(editor, R.id.start_time, "2027-01-10");
		type(editor, R.id.end_time, "2027-01-05");
		toast(editor, "请输入您的优惠金额");
		type(editor, R.id.fee, "5");
		toast(editor, "输入的时间存在问题");
		type(editor, R.id.end_time, "2027-01-20");
		click(editor, R.id.save);
		waitForToast("成功");
		waitRows(costs, 1);
		// Row text joins the start and end with 至, a space and a newline.
		assertEquals("2027-01-10至 \n2027-01-20", rowText(costs, 0, R.id.textView1));
		assertEquals("5元", rowText(costs, 0, R.id.textView2));

		tapRow(costs, 0);
		editor = top();
		// Waiting for fee "5" shows the editor has loaded the tapped row before the fee is
		// changed.
		waitText(editor, R.id.fee, "5");
		type(editor, R.id.fee, "8");
		click(editor, R.id.save);
		waitForToast("成功");
		waitFor(() -> rowText(costs, 0, R.id.textView2).equals("8元"));

		tapRow(costs, 0);
		editor = top();
		waitText(editor, R.id.fee, "8");
		click(editor, R.id.delete);
		waitForToast("删除成功");
		waitRows(costs, 0);
		assertEquals(0, server.table("plusLoveCosts").length());
	}
}
