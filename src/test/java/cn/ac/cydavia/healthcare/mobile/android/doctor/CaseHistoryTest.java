/*
 * Drives the case history screen under Robolectric against the seeded test server. openCase logs
 * in and starts CaseHistoryActivity with member, order and order-type extras. Tests check the
 * base-info fields, switch tabs by checking a radio button and read rows through tabList. A tapped
 * row is judged by the intent it records, which is then started to check the next screen.
 * Recreation goes through an ActivityController, because a plain started activity cannot be
 * recreated.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.CaseHistoryActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.DiagnosisInputActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.caseshoot.CaseShootActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.caseshoot.viewphoto.GalleryActivity;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** The case history, opened from an order's "view case" with the extras the work screens put. */
public class CaseHistoryTest extends AppTest {

	private Activity openCase() throws Exception {
		login();
		Bundle bundle = new Bundle();
		bundle.putString("otherMemberID", "2001");
		bundle.putString("orderID", "3001");
		// orderType goes in as the string "1", built by concatenation, not as an int extra.
		bundle.putString("orderType", 1 + "");
		return startIntent(new Intent(RuntimeEnvironment.getApplication(), CaseHistoryActivity.class)
				.putExtras(bundle));
	}

	/** The list of a case history tab (0 base info, 1 diagnosis records, 2 uploads), once it holds n rows. */
	private ListView tabList(final Activity a, final int tab, final int n) throws Exception {
		// A one-element array lets the lambda hand the found list back out, since a captured local
		// must be effectively final.
		final ListView[] list = new ListView[1];
		waitFor(() -> {
			// Looked up afresh on every check, because just after the radio button is checked the
			// tab's child fragment or its view may not exist yet.
			Fragment main = ((FragmentActivity) a).getSupportFragmentManager()
					.findFragmentById(R.id.framelayout_main_activity);
			// Child fragments are tagged "SubTag" plus the tab index, so tab 1 is "SubTag1".
			Fragment sub = main.getChildFragmentManager().findFragmentByTag("SubTag" + tab);
			if (sub == null || sub.getView() == null) {
				return false;
			}
			list[0] = ((PullToRefreshListView) sub.getView().findViewById(R.id.work_list)).getRefreshableView();
			// Only data rows are counted: with 2 records, one header and one footer, the adapter
			// holds 4 and 4 - 1 - 1 = 2.
			return list[0].getAdapter().getCount() - list[0].getHeaderViewsCount()
					- list[0].getFooterViewsCount() == n;
		});
		// The list found by the last, successful check.
		return list[0];
	}

	@Test
	public void baseInfoDiagnosisRecordsAndDiagnosis() throws Exception {
		final Activity a = openCase();
		waitFor(() -> "1985-03-07".equals(text(a, R.id.txt_birthday)));
		assertEquals("青霉素过敏", text(a, R.id.edt_allergicHis));
		assertEquals("江苏南京", text(a, R.id.txt_nativeAreaName));
		assertEquals("教师", text(a, R.id.edt_job));

		((RadioButton) a.findViewById(R.id.casehistory_tab_rb_b)).setChecked(true);
		ListView records = tabList(a, 1, 2);
		// Data rows start after the header views, so this is the adapter position of the first
		// record.
		int first = records.getHeaderViewsCount();
		View row = records.getAdapter().getView(first, null, records);
		assertEquals("偏头痛", text(row, R.id.txt_diseasename));
		assertEquals("2026-11-20 10:00", text(row, R.id.txt_date));
		assertEquals("未命名病历",
				text(records.getAdapter().getView(first + 1, null, records), R.id.txt_diseasename));

		// The click only records the intent; getNextStartedActivity reads it back without running
		// the activity.
		records.performItemClick(null, first, first);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(DiagnosisInputActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("901", next.getStringExtra("id"));
		// Starting the recorded intent loads record "901" into the diagnosis screen.
		final Activity d = startIntent(next);
		waitFor(() -> "市中心医院".equals(text(d, R.id.edt_diagnosisinput_hospital)));
		assertEquals("神经内科", text(d, R.id.edt_diagnosisinput_department));
		assertEquals("2026-11-20", text(d, R.id.edt_diagnosisinput_time));
		assertTrue(text(d, R.id.txt_diagnosisinput_diagnosis).startsWith("偏头痛"));
		assertTrue(((RadioButton) d.findViewById(R.id.rbtn_diagnosisinput_operation_no)).isChecked());
		// Opened on an existing record, the diagnosis screen must hide its save button.
		assertEquals(View.GONE, d.findViewById(R.id.btn_diagnosisinput_save).getVisibility());
	}

	/** Recreated (rotation): the case history stays open with its base info. */
	@Test
	public void staysOpenWhenRecreated() throws Exception {
		Activity a = openCase();
		// A second instance is built from the same intent because recreate needs a controller; the
		// activity from openCase only supplies that intent.
		final ActivityController<CaseHistoryActivity> c = Robolectric.buildActivity(CaseHistoryActivity.class,
				a.getIntent()).setup();
		c.recreate();
		// The recreated activity must not close itself while restoring its state.
		assertFalse(c.get().isFinishing());
		waitFor(() -> "1985-03-07".equals(text(c.get(), R.id.txt_birthday)));
	}

	@Test
	public void uploadedCaseWithPhotosOpenedInGallery() throws Exception {
		Activity a = openCase();
		((RadioButton) a.findViewById(R.id.casehistory_tab_rb_c)).setChecked(true);
		ListView uploads = tabList(a, 2, 1);
		int first = uploads.getHeaderViewsCount();
		assertEquals("头颅CT报告", text(uploads.getAdapter().getView(first, null, uploads), R.id.txt_diseasename));

		uploads.performItemClick(null, first, first);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CaseShootActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("951", next.getStringExtra("id"));
		assertEquals("3001", next.getStringExtra("orderID"));
		final Activity c = startIntent(next);
		waitFor(() -> "头颅CT报告".equals(text(c, R.id.edt_caseshoot_casename)));
		assertEquals("检查报告-CT", text(c, R.id.edt_caseshoot_casetype));
		assertEquals("CT未见异常", text(c, R.id.edt_caseshoot_remarks));
		// recreated (rotation), the page shows the upload again
		final ActivityController<CaseShootActivity> shoot = Robolectric.buildActivity(CaseShootActivity.class, next).setup();
		shoot.recreate();
		waitFor(() -> "头颅CT报告".equals(text(shoot.get(), R.id.edt_caseshoot_casename)));
		GridView photos = (GridView) c.findViewById(R.id.noScrollgridview);
		// The upload holds two photos.
		assertEquals(2, photos.getAdapter().getCount());

		// Tapping position 1, the second photo, is what the gallery extras and counter below are
		// checked against.
		photos.performItemClick(null, 1, 1);
		Intent gallery = shadowOf(c).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		@SuppressWarnings("unchecked")
		List<String> urls = (List<String>) gallery.getSerializableExtra("ImgUrl");
		assertTrue(urls.get(1).endsWith("/upload/case_951_2.png"));
		Activity g = startIntent(gallery);
		// Runs the gallery's pending main-thread work before its counter is read.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 1 shows one-based as "2" out of 2 photos.
		assertEquals("2/2", text(g, R.id.send_button));
	}
}
