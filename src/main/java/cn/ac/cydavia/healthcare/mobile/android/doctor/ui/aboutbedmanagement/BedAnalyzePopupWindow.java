/*
 * Shows a popup that summarises bed availability, built from a map whose "bedApplyModel" value
 * chooses one of two layouts. show inflates the layout, stores its four label/grid pairs in
 * fields, and lets ViewInit fill them from the "bedAnalyze" JSON. Only then is the window created
 * and placed relative to the anchor view. The window that appears is the separate PopupWindow held
 * in myPW, and a fresh one is built on every show call.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;

import java.util.Map;
import java.util.Map.Entry;

public class BedAnalyzePopupWindow extends PopupWindow {

	Context context;

	PopupWindow myPW;

	GridView gridView1;
	GridView gridView2;
	GridView gridView3;
	GridView gridView4;

	TextView textView1;
	TextView textView2;
	TextView textView3;
	TextView textView4;

	/**
	 * The context must be an Activity, because show casts it to get the window manager.
	 */
	BedAnalyzePopupWindow(Context context) {
		this.context = context;
	}

	public void show(View v, Map<String, Object> datamap) {

		// The display metrics are used only for the popup width, which is 80% of the screen width:
		// 1080 px gives 864. The -2 height is WRAP_CONTENT.
		DisplayMetrics metric = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);

		// 引入窗口配置界面
		View layout = LayoutInflater.from(context).inflate(
				R.layout.bed_analyze, null);

		// 找到窗口配置界面的控件
		textView1 = (TextView) layout.findViewById(R.id.textView1);
		// The views must be assigned before ViewInit runs, because it writes to these fields.
		textView2 = (TextView) layout.findViewById(R.id.textView2);
		textView3 = (TextView) layout.findViewById(R.id.textView3);
		textView4 = (TextView) layout.findViewById(R.id.textView4);
		gridView1 = (GridView) layout.findViewById(R.id.gridView1);
		gridView2 = (GridView) layout.findViewById(R.id.gridView2);
		gridView3 = (GridView) layout.findViewById(R.id.gridView3);
		gridView4 = (GridView) layout.findViewById(R.id.gridView4);

		// 初始化界面控件
		ViewInit(datamap);

		// 建立窗口
		myPW = new PopupWindow(layout, (int) (metric.widthPixels * 0.8), -2,
				true);

		// 设置窗口的属性
		myPW.setFocusable(true); // 是否获取焦点，默认为否

		// 设置窗口的背景
		myPW.setBackgroundDrawable(new ColorDrawable(Color.argb(255, 255, 255,
				255)));
		myPW.setOutsideTouchable(true);
		// 显示窗口
		int[] location = new int[2];
		// 获取View在整个屏幕中的位置。
		v.getLocationOnScreen(location);
		if (!myPW.isShowing()) {
			// getHeight returns the -2 passed to the constructor, so the y offset is the anchor's
			// top plus 2 pixels. CENTER_HORIZONTAL centres the popup across the screen.
			myPW.showAtLocation(v, Gravity.CENTER_HORIZONTAL, 0,
					location[1] - myPW.getHeight());
		}
	}

	// 初始化pop窗口控件
	@SuppressWarnings("unchecked")
	private void ViewInit(Map<String, Object> datamap) {

		// datamap must hold both "bedApplyModel" and "bedAnalyze", or toString throws. Values
		// other than "0" and "1" leave the views as inflated.
		if (datamap.get("bedApplyModel").toString().equals("0")) {
			Map<String, Object> map = JSONUtil.getMap(datamap.get("bedAnalyze")
					.toString());
			// In model "0", bedAnalyze nests four objects, each mapping a room size to a bed
			// count.
			Map<String, Object> maleFemaleBeds_map = JSONUtil.getMap(map.get(
					"maleFemaleBeds").toString());
			Map<String, Object> maleBeds_map = JSONUtil.getMap(map
					.get("maleBeds").toString());
			Map<String, Object> femaleBeds_map = JSONUtil.getMap(map.get(
					"femaleBeds").toString());
			Map<String, Object> emptyRooms_map = JSONUtil.getMap(map.get(
					"emptyRooms").toString());

			// i is reused as the write index for each array. Each array is sized to its map, so
			// every loop fills every slot in the map's iteration order.
			int i = 0;

			String maleFemaleBeds[] = new String[maleFemaleBeds_map.size()];
			String maleBeds[] = new String[maleBeds_map.size()];
			String femaleBeds[] = new String[femaleBeds_map.size()];
			String emptyRooms[] = new String[emptyRooms_map.size()];

			for (Entry<String, Object> entry : maleBeds_map.entrySet()) {

				System.out.println("key= " + entry.getKey() + " and value= "
						+ entry.getValue());

				// An entry with key "2" and value 3 becomes "2人房：3张".
				maleBeds[i] = entry.getKey() + "人房：" + entry.getValue()
						+ "张";
				i++;

			}

			i = 0;
			for (Entry<String, Object> entry : maleFemaleBeds_map.entrySet()) {

				System.out.println("key= " + entry.getKey() + " and value= "
						+ entry.getValue());

				maleFemaleBeds[i] = entry.getKey() + "人房：" + entry.getValue()
						+ "张";
				i++;

			}

			i = 0;
			for (Entry<String, Object> entry : femaleBeds_map.entrySet()) {

				System.out.println("key= " + entry.getKey() + " and value= "
						+ entry.getValue());

				femaleBeds[i] = entry.getKey() + "人房：" + entry.getValue() + "张";
				i++;

			}

			i = 0;
			for (Entry<String, Object> entry : emptyRooms_map.entrySet()) {

				System.out.println("key= " + entry.getKey() + " and value= "
						+ entry.getValue());

				emptyRooms[i] = entry.getKey() + "人房：" + entry.getValue() + "张";
				i++;

			}

			textView1.setText("混住房");
			textView2.setText("男床");
			textView3.setText("女床");
			textView4.setText("空房");

			// The loops run in a different order from the grids, but each array is separate, so
			// grid 1 still gets the mixed-room list. lay_text must be a layout whose root is a
			// TextView, since the adapter is given no text view id.
			gridView1.setAdapter(new ArrayAdapter<String>(context,
					R.layout.lay_text, maleFemaleBeds));
			gridView2.setAdapter(new ArrayAdapter<String>(context,
					R.layout.lay_text, maleBeds));
			gridView3.setAdapter(new ArrayAdapter<String>(context,
					R.layout.lay_text, femaleBeds));
			gridView4.setAdapter(new ArrayAdapter<String>(context,
					R.layout.lay_text, emptyRooms));

		} else if (datamap.get("bedApplyModel").toString().equals("1")) {
			// In model "1", bedAnalyze holds keys "0" to "3", each a single preformatted value
			// shown as a one-item grid. A missing key throws.
			Map<String, Object> map = JSONUtil.getMap(datamap.get("bedAnalyze")
					.toString());

			textView1.setText("单人间");
			textView2.setText("男床");
			textView3.setText("女床");
			textView4.setText("双人间");

			String onebedtextview = map.get("0").toString();
			gridView1.setAdapter(new ArrayAdapter<String>(context,
					R.layout.lay_text, new String[] { onebedtextview }));

			String malebedtextview = map.get("1").toString();
			gridView2.setAdapter(new ArrayAdapter<String>(context,
					R.layout.lay_text, new String[] { malebedtextview }));

			String femalebedtextview = map.get("2").toString();
			gridView3.setAdapter(new ArrayAdapter<String>(context,
					R.layout.lay_text, new String[] { femalebedtextview }));

			String twobedtextview = map.get("3").toString();
			gridView4.setAdapter(new ArrayAdapter<String>(context,
					R.layout.lay_text, new String[] { twobedtextview }));

		}

	}

}
