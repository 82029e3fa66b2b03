/*
 * Walks the logged-in doctor's own page, opened from the "mine" tab. openPage keeps the activity
 * in a; top idles the main looper and returns the view of whatever fragment fills the page's main
 * container, so after a click that swaps in an editor, top returns that editor. Tests edit the
 * profile, upload and delete an honour picture and add, edit and delete work and education
 * entries, checking both the page and the server's tables.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.doctormainpage.DoctorMainPageActivity;

/**
 * Every test starts with openPage, which sets a; top and the row helpers read through a.
 */
public class DoctorPageTest extends AppTest {

	/** The gallery's answer for one picked picture: its file path in the DATA column. */
	static class PickedPicture extends BaseCursor {
		/**
		 * Returned for every getString, whichever column is asked for.
		 */
		private final String path;

		PickedPicture(String path) {
			this.path = path;
		}

		@Override
		public int getColumnIndexOrThrow(String column) {
			// Every column name resolves to index 0, so a lookup of the data column leads to the
			// path.
			return 0;
		}

		@Override
		public boolean moveToFirst() {
			// Reports a row, so the reader goes straight on to getString.
			return true;
		}

		@Override
		public String getString(int column) {
			return path;
		}

		/**
		 * Empty, so deactivating or closing the cursor after the read does nothing.
		 */
		@Override
		public void deactivate() {
		}

		@Override
		public void close() {
		}
	}

	/**
	 * Reassigned after a recreate, because the old instance is destroyed.
	 */
	private Activity a;

	/** From the 我的 tab's row to the doctor's page, loaded. */
	private View openPage() throws Exception {
		Activity main = login();
		tab(main, R.id.main_tab_mine);
		click(main, R.id.relativelayout_introduction);
		// waitForStarted hands back the intent the row click started.
		Intent next = waitForStarted(main);
		assertEquals(DoctorMainPageActivity.class.getName(), next.getComponent().getClassName());
		a = startIntent(next);
		View page = top();
		waitText(page, R.id.doctor_name, "张医生");
		return page;
	}

	private View top() {
		// Idling first lets pending fragment transactions commit; without it the previous
		// fragment's view would come back.
		shadowOf(Looper.getMainLooper()).idle();
		// The page uses the platform fragment manager, not the support one.
		return a.getFragmentManager().findFragmentById(R.id.doctor_main_page_main_fragment).getView();
	}

	private void waitRows(final ListView list, final int n) throws Exception {
		waitFor(() -> list.getAdapter().getCount() == n);
	}

	private String rowText(ListView list, int pos) {
		return text(list.getAdapter().getView(pos, null, list), R.id.textView1);
	}

	private void tapRow(ListView list, int pos) {
		// The row view goes in with pos as both position and id.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	@Test
	public void headerAndProfileEdited() throws Exception {
		final View page = openPage();
		assertEquals("主任医师", text(page, R.id.doctor_title));
		// Hospital and department are joined by a tab character.
		assertEquals("市第一人民医院\t心血管内科", text(page, R.id.doctor_haopital_and_department));
		waitFor(() -> text(page, R.id.doctor_profile).startsWith("从事神经内科临床工作二十年。"));
		click(page, R.id.set_profile);
		View editor = top();
		type(editor, R.id.profile, "擅长头痛、眩晕的诊治。");
		click(editor, R.id.save);
		waitForToast("保存成功");
		waitFor(() -> text(page, R.id.doctor_profile).startsWith("擅长头痛、眩晕的诊治。"));
		// The profile row is keyed by memberID 1001, the logged-in doctor.
		assertEquals("擅长头痛、眩晕的诊治。", server.find("docIntro", "memberID", 1001).getString("profile"));
	}

	/** Recreated (rotation) with the profile editor open: the editor comes back. */
	@Test
	public void profileEditorRecreated() throws Exception {
		openPage();
		// Built from the same intent because recreate needs a controller.
		ActivityController<DoctorMainPageActivity> c = Robolectric.buildActivity(DoctorMainPageActivity.class,
				a.getIntent()).setup();
		a = c.get();
		// The editor is opened on the controller's instance before recreating, so the check after
		// it shows the editor was restored, not reopened.
		click(top(), R.id.set_profile);
		c.recreate();
		a = c.get();
		assertNotNull(top().findViewById(R.id.profile));
	}

	@Test
	public void honoursUploadedListedAndDeleted() throws Exception {
		final View page = openPage();
		// With no honour yet, the first honour image is hidden.
		assertEquals(View.GONE, page.findViewById(R.id.honor_imageView1).getVisibility());
		click(page, R.id.add_honor);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picture = File.createTempFile("honor", ".png");
		Files.write(picture.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		Uri uri = Uri.parse("content://gallery.stand.in/images/7");
		// The content resolver answers a query on this URI with PickedPicture, so the app reads
		// the temp file's path from it.
		shadowOf(a.getContentResolver()).setCursor(uri, new PickedPicture(picture.getPath()));
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
		waitForToast("上传成功");
		waitFor(() -> page.findViewById(R.id.honor_imageView1).getVisibility() == View.VISIBLE);
		String url = server.table("honors").getJSONObject(0).getString("honor");
		// The uploaded copy has the same length as the four bytes written to the temp file.
		assertEquals(4, new File(server.uploads, url.substring("/upload/".length())).length());

		// Opens the honour grid in the page's main container.
		click(page, R.id.linearLayout1);
		final GridView grid = (GridView) top().findViewById(R.id.gridView1);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		// The long-click listener is called directly, with position and id 0.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.alert_dialog_confirm).performClick();
		waitForToast("删除成功");
		waitFor(() -> grid.getAdapter().getCount() == 0);
		assertEquals(0, server.table("honors").length());
		waitFor(() -> page.findViewById(R.id.honor_imageView1).getVisibility() == View.GONE);
	}

	@Test
	public void workExperienceAddedEditedDeleted() throws Exception {
		View page = openPage();
		ListView works = (ListView) page.findViewById(R.id.noScrollListview1);
		click(page, R.id.add_work);
		View editor = top();
		toast(editor, "请输入您的信息");
		type(editor, R.id.start_time, "2010-09-01");
		// An end date before the start is entered on purpose, so the next check expects the
		// date-condition message; the end is corrected afterwards.
		type(editor, R.id.end_time, "2008-01-01");
		type(editor, R.id.hos_name, "第一人民医院");
		type(editor, R.id.dept_name, "神经内科");
		toast(editor, "您选择的时间不满足条件");
		type(editor, R.id.end_time, "2015-06-30");
		click(editor, R.id.save);
		waitForToast("保存成功");
		waitRows(works, 1);
		// Row text is start, a double dash, end, then the hospital on a second line.
		assertEquals("2010-09-01——2015-06-30\n第一人民医院", rowText(works, 0));

		tapRow(works, 0);
		editor = top();
		waitText(editor, R.id.hos_name, "第一人民医院");
		type(editor, R.id.hos_name, "第二人民医院");
		click(editor, R.id.save);
		waitForToast("保存成功");
		waitFor(() -> rowText(works, 0).endsWith("第二人民医院"));
		// The edit changes the existing server row; it does not add another.
		assertEquals("第二人民医院", server.table("workExps").getJSONObject(0).getString("hospitalName"));

		tapRow(works, 0);
		editor = top();
		waitText(editor, R.id.hos_name, "第二人民医院");
		click(editor, R.id.delete);
		waitForToast("删除成功");
		waitRows(works, 0);
		assertEquals(0, server.table("workExps").length());
	}

	@Test
	public void educationAddedEditedDeleted() throws Exception {
		View page = openPage();
		ListView edus = (ListView) page.findViewById(R.id.noScrollListview2);
		click(page, R.id.add_edu);
		View editor = top();
		type(editor, R.id.start_time, "2000-09-01");
		type(editor, R.id.end_time, "2005-07-01");
		type(editor, R.id.edu_name, "医科大学");
		// Dates and school are filled, but the missing-information message is still expected while
		// no degree is chosen.
		toast(editor, "请输入您的信息");
		click(editor, R.id.edu_result);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView degrees = (ListView) popup.getContentView().findViewById(R.id.listView1);
		// Position 2 of the degree popup is the master's degree, as the field check below shows.
		degrees.performItemClick(degrees.getAdapter().getView(2, null, degrees), 2, 2);
		assertEquals("硕士", text(editor, R.id.edu_result));
		// An end year before the start, which must bring the date-condition message before the
		// valid end is put back.
		type(editor, R.id.end_time, "1999-07-01");
		toast(editor, "您选择的时间不满足条件");
		type(editor, R.id.end_time, "2005-07-01");
		click(editor, R.id.save);
		waitForToast("保存成功");
		waitRows(edus, 1);
		assertEquals("2000-09-01——2005-07-01\n医科大学", rowText(edus, 0));
		JSONObject row = server.table("eduExps").getJSONObject(0);
		assertEquals("硕士", row.getString("eduResult"));
		// The saved row keeps the chosen degree's ID next to its text.
		assertEquals("383", row.getString("eduResultID"));

		tapRow(edus, 0);
		editor = top();
		waitText(editor, R.id.edu_name, "医科大学");
		type(editor, R.id.edu_name, "协和医科大学");
		click(editor, R.id.save);
		waitForToast("保存成功");
		waitFor(() -> rowText(edus, 0).endsWith("协和医科大学"));

		tapRow(edus, 0);
		editor = top();
		waitText(editor, R.id.edu_name, "协和医科大学");
		click(editor, R.id.delete);
		waitForToast("删除成功");
		waitRows(edus, 0);
		assertEquals(0, server.table("eduExps").length());
	}
}
