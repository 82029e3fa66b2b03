/*
 * Drives the bed-management screens under Robolectric, with shadows that let the TabHost show its
 * content and make back presses pop the fragment back stack. openBeds logs in, taps the home grid
 * entry, starts the screen through a controller kept in c, and selects a tab by tag. Each test
 * then works through that tab's forms and lists. pick opens dropdown popups until their entries
 * load, and listIn waits for a given fragment type in a container to show a list of a given
 * length. Server rows are read back to check what each save or action stored.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.RealObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement.AboutBedManagementMainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement.AddSMSTemplateFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement.EditRoomMessage;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement.PreciseManagementListFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement.ReWriteSMSFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement.RoomListFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement.RoughManagementFragment;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.agreement.AgreementDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.DateUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Bed management, opened from the 首页 grid's 约床 entry. */
@Config(shadows = { AppTest.PassTabHost.class, AppTest.PassTabSpec.class,
		BedManagementTest.RealBack.class })
public class BedManagementTest extends AppTest {

	/** Back as the platform does it: pops the fragment back stack first (Robolectric's just finishes). */
	@Implements(Activity.class)
	public static class RealBack extends ShadowActivity {
		/**
		 * Robolectric injects the activity this shadow is attached to.
		 */
		@RealObject
		Activity activity;

		@Implementation
		protected void onBackPressed() {
			// The reflector's Direct method calls the platform's own onBackPressed rather than
			// this shadow, so fragment back-stack handling runs as it would on a device.
			reflector(ActivityBack.class, activity).onBackPressed();
		}
	}

	// Binds the reflector to Activity, so its method reaches the real implementation.
	@ForType(Activity.class)
	interface ActivityBack {
		@Direct
		void onBackPressed();
	}

	// Set by openBeds, and used by roomSaveLeftBeforeItsReply to pause, stop and destroy the
	// screen.
	private ActivityController<? extends Activity> c;

	private AboutBedManagementMainActivity openBeds(String tab) throws Exception {
		Activity main = login();
		((GridView) main.findViewById(R.id.gridView_pattern)).performItemClick(null, 3, 3);
		Intent next = waitForStarted(main);
		c = controllerFor(next).setup();
		AboutBedManagementMainActivity a = (AboutBedManagementMainActivity) c.get();
		((TabHost) a.findViewById(R.id.tabhost)).setCurrentTabByTag(tab);
		// Runs the tab's start work on the main looper before the test looks at it.
		idle();
		return a;
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private PopupWindow latestPopup() {
		// The application shadow records the last popup window shown, so the dropdown just opened
		// can be reached.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The list of the dropdown popup shown last. */
	private ListView popupList() {
		return (ListView) latestPopup().getContentView().findViewById(R.id.listView1);
	}

	/** Opens a dropdown until it lists n entries (they load in the background), then picks one. */
	private void pick(final View anchor, final int n, int position) throws Exception {
		// The anchor is clicked inside the poll because the entries load on a worker thread, so
		// each round reopens the popup and counts again. For example, pick(dept, 3, 1) waits for
		// three entries and picks the second.
		waitFor(() -> {
			anchor.performClick();
			return popupList().getAdapter().getCount() == n;
		});
		popupList().performItemClick(null, position, position);
	}

	private View row(ListView list, int position) {
		// Asks the adapter for a new view, so a row can be read without layout having run.
		return list.getAdapter().getView(position, null, list);
	}

	private Fragment fragmentIn(Activity a, int container) {
		return a.getFragmentManager().findFragmentById(container);
	}

	private ListView listIn(final Activity a, final int container, final Class<?> type, final int count)
			throws Exception {
		waitFor(() -> {
			Fragment f = fragmentIn(a, container);
			// Checks the fragment type, its view and the row count together, since the container
			// may still hold the previous fragment or an empty list.
			return type.isInstance(f) && f.getView() != null
					&& ((ListView) f.getView().findViewById(listId(type))).getAdapter()
							.getCount() == count;
		});
		return (ListView) fragmentIn(a, container).getView().findViewById(listId(type));
	}

	private int listId(Class<?> type) {
		// RoomListFragment lists rooms in noScrollListview1; the other fragments use listView1.
		return type == RoomListFragment.class ? R.id.noScrollListview1 : R.id.listView1;
	}

	private JSONObject row(String table, String field, Object value) throws Exception {
		return server.find(table, field, value);
	}

	@Test
	public void applicationLoadsDepartmentsChecksTheFormAndSubmits() throws Exception {
		AboutBedManagementMainActivity a = openBeds("tab1");
		final TextView dept = (TextView) a.findViewById(R.id.bookbed_department);
		// The department is filled in from the server after the screen starts, so it is polled.
		waitFor(() -> "市中心医院-内科".equals(dept.getText().toString()));
		View book = a.findViewById(R.id.book_button);
		// The book button stays disabled until every required field is valid.
		assertFalse(book.isEnabled());

		// Picking the second department also reveals the second addition item, whose label and
		// visibility are checked next.
		pick(dept, 3, 1);
		assertEquals("市中心医院-内科-心内科", dept.getText().toString());
		assertEquals("已做心电图", text(a.getWindow().getDecorView(), R.id.title_bookbed_addition2));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ly_bookbed_addition2).getVisibility());
		type(a, R.id.edt_bookbed_name, "王五");
		type(a, R.id.edt_bookbed_age, "45");
		type(a, R.id.edt_bookbed_idnum, "320102198001011234");
		type(a, R.id.edt_bookbed_phonenum1, "13900001111");
		type(a, R.id.edt_bookbed_diseasedescription, "胸闷两周");
		pick(a.findViewById(R.id.bookbed_gender), 2, 1);
		type(a, R.id.bookbed_checkintime, DateUtils.CurrentDate());
		// Still disabled, because the bed type is the field still empty.
		assertFalse(book.isEnabled());
		// the bed type chosen last completes the form
		pick(a.findViewById(R.id.bookbed_bed), 4, 1);
		assertTrue(book.isEnabled());
		// A past check-in date disables booking again, and today's date restores it.
		type(a, R.id.bookbed_checkintime, "2000-01-01");
		assertFalse(book.isEnabled());
		type(a, R.id.bookbed_checkintime, DateUtils.CurrentDate());
		assertTrue(book.isEnabled());
		((android.widget.CheckBox) a.findViewById(R.id.checkBox1)).setChecked(false);
		// Unchecking the agreement box also disables booking.
		assertFalse(book.isEnabled());

		click(a, R.id.user_license_agreement);
		Intent agreement = shadowOf(a).getNextStartedActivity();
		assertEquals(AgreementDetailActivity.class.getName(), agreement.getComponent().getClassName());
		assertEquals(192, agreement.getIntExtra("item", 0));
		((android.widget.CheckBox) a.findViewById(R.id.checkBox1)).setChecked(true);

		((android.widget.CheckBox) a.findViewById(R.id.checkBox_bookbed_addition2)).setChecked(true);
		click(a, R.id.book_button);
		waitForToast("申请成功");
		// The stored application row reflects each pick and box. selfDepartmentSelect is stored as
		// the string "false", and params2 comes from the addition box.
		JSONObject apply = row("bedApplies", "userName", "王五");
		assertEquals(302, apply.getInt("departmentID"));
		assertEquals("53", apply.getString("userSEX"));
		assertEquals("1", apply.getString("applyRoomType"));
		assertEquals("false", apply.getString("selfDepartmentSelect"));
		assertTrue(apply.getBoolean("params2"));
	}

	@Test
	public void bedSearchListAnalysisAndActions() throws Exception {
		AboutBedManagementMainActivity a = openBeds("tab3");
		assertEquals(View.VISIBLE, a.findViewById(R.id.imgbtn_titlebar_home).getVisibility());
		assertEquals(DateUtils.CurrentDate(), text(a.getWindow().getDecorView(), R.id.time));
		// The first of three rooms is chosen before searching the beds for today's date.
		pick(a.findViewById(R.id.room), 3, 0);
		click(a, R.id.search);
		// The search puts the bed list into the setting container; it holds two beds here.
		ListView beds = listIn(a, R.id.about_bed_setting_fragment, PreciseManagementListFragment.class, 2);
		assertEquals("A101 1床", text(row(beds, 0), R.id.bedCode));
		assertTrue(text(row(beds, 0), R.id.bedState).endsWith("已入住"));
		assertTrue(text(row(beds, 1), R.id.bedState).endsWith("空床"));

		click(a, R.id.see_bed);
		// The analysis popup groups beds by gender and by room size.
		View analysis = latestPopup().getContentView();
		assertEquals("男床", text(analysis, R.id.textView2));
		assertEquals("2人房：1张", ((GridView) analysis.findViewById(R.id.gridView2)).getAdapter().getItem(0));
		assertEquals("2人房：2张", ((GridView) analysis.findViewById(R.id.gridView3)).getAdapter().getItem(0));

		// 入住 on the empty bed, then again (refused), then 明天拟出院; 出院 on the occupied one
		row(beds, 1).findViewById(R.id.imageButton1).performClick();
		// The operation menu of the second, empty bed.
		View menu = latestPopup().getContentView();
		assertEquals("操作", text(menu, R.id.menutitle));
		menu.findViewById(R.id.textView4).performClick();
		waitForToast("成功");
		// Check-in writes a non-empty checkInTime on bed 502.
		assertFalse(row("beds", "bedID", 502).getString("checkInTime").isEmpty());
		ShadowToast.reset();
		// A second check-in on the same bed is refused by the server.
		menu.findViewById(R.id.textView4).performClick();
		waitForToast("该床位已有人入住");
		menu.findViewById(R.id.textView2).performClick();
		waitForToast("成功");
		// The textView2 item sets checkOutTime on bed 502.
		assertTrue(row("beds", "bedID", 502).getString("checkOutTime").length() > 0);
		row(beds, 0).findViewById(R.id.imageButton1).performClick();
		ShadowToast.reset();
		// On the occupied first bed, textView3 adds the operation that bedOperateLog is checked
		// for.
		latestPopup().getContentView().findViewById(R.id.textView3)
				.performClick();
		waitForToast("成功");
		// Index 4 depends on how many rows the log held before this test plus this test's own
		// actions; adding seed rows or operations shifts it.
		assertEquals("出院 A101 1床", server.table("bedOperateLog").getJSONObject(4).getString("operation"));
	}

	@Test
	public void quotasShownAndSaved() throws Exception {
		AboutBedManagementMainActivity a = openBeds("tab3");
		click(a, R.id.btn_bed_setting_rough);
		// The quota page lists one department row, and its fields are edited on a view taken from
		// the adapter.
		ListView quotas = listIn(a, R.id.about_bed_setting_fragment, RoughManagementFragment.class, 1);
		View page = row(quotas, 0);
		assertEquals("内科", text(page, R.id.text_title));
		assertEquals("2", text(page, R.id.edt_male));
		((TextView) page.findViewById(R.id.edt_double)).setText("3");
		click(a, R.id.save);
		waitForToast("成功");
		// Saving writes the new count to quota row 604.
		assertEquals(3, row("bedRudes", "rudeBedID", 604).getInt("canOrderNum"));
		((TextView) page.findViewById(R.id.edt_single)).setText("一");
		click(a, R.id.save);
		waitForToast("可预约数必须是不小于0的整数");
		// Row 601 still holds 1 after the refused save.
		assertEquals(1, row("bedRudes", "rudeBedID", 601).getInt("canOrderNum"));
	}

	@Test
	public void roomsListedAddedEditedDeleted() throws Exception {
		AboutBedManagementMainActivity a = openBeds("tab3");
		// The screen's titlebar button opens the room list in bed_main_fragment.
		click(a, R.id.imgbtn_titlebar_home);
		ListView rooms = listIn(a, R.id.bed_main_fragment, RoomListFragment.class, 3);
		assertEquals("A101", text(row(rooms, 0), R.id.room_name));
		assertEquals("双人间\t2人", text(row(rooms, 0), R.id.textView3));

		// The room list's own titlebar button replaces it with an empty EditRoomMessage form.
		fragmentIn(a, R.id.bed_main_fragment).getView().findViewById(R.id.imgbtn_titlebar_home).performClick();
		idle();
		Fragment edit = fragmentIn(a, R.id.bed_main_fragment);
		assertTrue(edit instanceof EditRoomMessage);
		View form = edit.getView();
		((TextView) form.findViewById(R.id.room_name)).setText("C301");
		((TextView) form.findViewById(R.id.room_fee)).setText("60");
		((TextView) form.findViewById(R.id.persons)).setText("2");
		// Eight bed types and three departments load in the background, and the second of each is
		// picked.
		pick(form.findViewById(R.id.bed_type), 8, 1);
		pick(form.findViewById(R.id.dept_id), 3, 1);
		// Each add_bed click adds one bed row to the form's list, so two rows exist after these
		// clicks.
		form.findViewById(R.id.add_bed).performClick();
		form.findViewById(R.id.add_bed).performClick();
		ListView bedRows = (ListView) form.findViewById(R.id.noScrollListview1);
		((TextView) row(bedRows, 0).findViewById(R.id.bed_id)).setText("1");
		View second = row(bedRows, 1);
		((TextView) second.findViewById(R.id.bed_id)).setText("2");
		// The first is_add_bed entry marks the second bed as an extra bed, which the isExtBed
		// check below confirms.
		pick(second.findViewById(R.id.is_add_bed), 2, 0);
		form.findViewById(R.id.save).performClick();
		waitForToast("保存成功");
		// After saving, the list reloads with the new room as its fourth row.
		rooms = listIn(a, R.id.bed_main_fragment, RoomListFragment.class, 4);
		JSONObject room = row("bedRooms", "roomName", "C301");
		assertEquals(302, room.getInt("departmentID"));
		assertEquals(2, server.filter("beds", "roomID", room.get("roomID")).length());
		assertTrue(server.filter("beds", "roomID", room.get("roomID")).getJSONObject(1).getBoolean("isExtBed"));

		row(rooms, 3).findViewById(R.id.edit_btn).performClick();
		idle();
		final View form2 = fragmentIn(a, R.id.bed_main_fragment).getView();
		// Waits for the loaded name, so the rename applies to the room once its data has loaded.
		waitFor(() -> "C301".equals(text(form2, R.id.room_name)));
		((TextView) form2.findViewById(R.id.room_name)).setText("C302");
		ShadowToast.reset();
		form2.findViewById(R.id.save).performClick();
		waitForToast("保存成功");
		// Renaming keeps the department chosen when the room was added.
		assertEquals(302, row("bedRooms", "roomName", "C302").getInt("departmentID"));

		rooms = listIn(a, R.id.bed_main_fragment, RoomListFragment.class, 4);
		// Deleting the first room is refused; the second row, A102, is removed, and the list
		// shrinks to three.
		row(rooms, 0).findViewById(R.id.del_btn).performClick();
		waitForToast("房间内有病人，不能删除");
		row(rooms, 1).findViewById(R.id.del_btn).performClick();
		waitForToast("删除成功");
		listIn(a, R.id.bed_main_fragment, RoomListFragment.class, 3);
		assertEquals(null, row("bedRooms", "roomName", "A102"));
	}

	@Test
	public void roomSaveLeftBeforeItsReply() throws Exception {
		AboutBedManagementMainActivity a = openBeds("tab3");
		click(a, R.id.imgbtn_titlebar_home);
		ListView rooms = listIn(a, R.id.bed_main_fragment, RoomListFragment.class, 3);
		row(rooms, 0).findViewById(R.id.edit_btn).performClick();
		idle();
		final View form = fragmentIn(a, R.id.bed_main_fragment).getView();
		waitFor(() -> "A101".equals(text(form, R.id.room_name)));
		// The save request goes out, and the screen is destroyed before the server replies.
		leaveBeforeReplies(() -> {
			form.findViewById(R.id.save).performClick();
			return c.pause().stop().destroy();
		});
	}

	@Test
	public void smsTemplatesListedAddedEditedDeleted() throws Exception {
		final AboutBedManagementMainActivity a = openBeds("tab3");
		click(a, R.id.btn_bed_setting_sms);
		idle();
		// The template list is the first child of the sms container.
		final ListView list = (ListView) ((android.view.ViewGroup) a.findViewById(R.id.about_bed_setting_sms))
				.getChildAt(0);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("床位安排通知", text(row(list, 0), R.id.title));
		assertEquals("是", text(row(list, 0), R.id.isEffective));

		click(a, R.id.imgbtn_titlebar_home);
		idle();
		// The add form opens in about_bed_main_fragment, not in the list's container.
		Fragment add = fragmentIn(a, R.id.about_bed_main_fragment);
		assertTrue(add instanceof AddSMSTemplateFragment);
		final View form = add.getView();
		// refused (nothing chosen yet): the form stays open
		form.findViewById(R.id.save).performClick();
		waitForToast("缺少参数 comTemplate.templateName");
		assertEquals(add, fragmentIn(a, R.id.about_bed_main_fragment));
		// Picking the second object code fills in the title for that code.
		pick(form.findViewById(R.id.objCode), 2, 1);
		waitFor(() -> "入院提醒".equals(text(form, R.id.title)));
		// The second isEffective entry is stored as "false".
		pick(form.findViewById(R.id.isEffective), 2, 1);
		form.findViewById(R.id.save).performClick();
		waitForToast("保存成功");
		waitFor(() -> list.getAdapter().getCount() == 2);
		// A successful save removes the form from its container.
		assertEquals(null, fragmentIn(a, R.id.about_bed_main_fragment));
		JSONObject saved = row("smsTemplates", "templateName", "入院提醒");
		assertEquals("false", saved.getString("isEffective"));
		assertEquals("checkInRemind", saved.getString("objCode"));

		// button1 on a row opens the rewrite form for that template, and button2 deletes it.
		row(list, 0).findViewById(R.id.button1).performClick();
		idle();
		Fragment rewrite = fragmentIn(a, R.id.about_bed_main_fragment);
		assertTrue(rewrite instanceof ReWriteSMSFragment);
		assertEquals("床位安排通知", text(rewrite.getView(), R.id.title));
		((TextView) rewrite.getView().findViewById(R.id.notes)).setText("床位已备好。");
		ShadowToast.reset();
		rewrite.getView().findViewById(R.id.save).performClick();
		waitForToast("保存成功");
		// The edited content is stored on template 701, the row whose button1 was clicked.
		assertEquals("床位已备好。", row("smsTemplates", "templateID", 701).getString("templateContent"));

		row(list, 0).findViewById(R.id.button2).performClick();
		waitForToast("删除成功");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(null, row("smsTemplates", "templateID", 701));
	}

	@Test
	public void operationLogListedAndPaged() throws Exception {
		AboutBedManagementMainActivity a = openBeds("tab4");
		PullToRefreshListView log = (PullToRefreshListView) a.findViewById(R.id.about_bed_log_listview);
		final ListView list = log.getRefreshableView();
		// Counts data rows only, leaving out the list's header and footer views.
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2);
		// getChildAt reads laid-out children, so this is the first data row after the headers.
		View newest = list.getChildAt(list.getHeaderViewsCount());
		assertEquals("李医生", text(newest, R.id.about_bed_log_item_membername));
		assertEquals("修改定额", text(newest, R.id.about_bed_log_item_operation));

		// Calls the pull-up callback through the library's private field, as pullUp in AccountTest
		// does. The log holds two entries, so the pull finds no more and shows the end toast.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		PullToRefreshBase.OnRefreshListener2<ListView> pull = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(log);
		pull.onPullUpToRefresh(log);
		waitForToast("无更多日志信息");
	}
}
