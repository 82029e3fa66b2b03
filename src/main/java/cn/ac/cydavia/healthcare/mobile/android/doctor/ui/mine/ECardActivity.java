/*
 * Shows a doctor's e-card screen, all from onCreate: it reads a serialized HashMap passed in the
 * "map" intent extra and fills the text views from its keys. It then loads the avatar and the QR
 * code asynchronously through ImageLoader, from paths joined onto HttpHelper.SURL.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

public class ECardActivity extends Activity {
	private HashMap<String, Object> map;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is passed to beforeupdateTitle ahead of updateTitle and of every
		// findViewById, so the views looked up below come from R.layout.ecard_activity.
		CustomTitleBar.beforeupdateTitle(this, R.layout.ecard_activity);
		CustomTitleBar.updateTitle(this, getString(R.string.str_ecard), "back", "");
		// Precondition: the caller must supply every key read below with a non-null value, because
		// toString is called on each one; a missing key throws NullPointerException during
		// onCreate.
		map = (HashMap<String, Object>) getIntent().getExtras().getSerializable("map");
		String qrcode_url = HttpHelper.SURL + map.get("qrCode").toString();
		
		ImageView imgview_mine_head = (ImageView) findViewById(R.id.imgview_mine_head);
		ImageView img_ecard = (ImageView) findViewById(R.id.img_ecard);
		
		TextView txt_mine_item0 = (TextView) findViewById(R.id.txt_mine_item0);
		TextView txt_mine_item1 = (TextView) findViewById(R.id.txt_mine_item1);
		TextView txt_mine_item2 = (TextView) findViewById(R.id.txt_mine_item2);
		TextView txt_mine_item3 = (TextView) findViewById(R.id.txt_mine_item3);
		TextView txt_mine_item4 = (TextView) findViewById(R.id.txt_mine_item4);
		TextView txt_mine_item5 = (TextView) findViewById(R.id.txt_mine_item5);
		TextView txt_mine_item5_5 = (TextView) findViewById(R.id.txt_mine_item5_5);
		TextView txt_mine_item6 = (TextView) findViewById(R.id.txt_mine_item6);
		TextView txt_mine_item7 = (TextView) findViewById(R.id.txt_mine_item7);
		txt_mine_item0.setText(map.get("name").toString());
		txt_mine_item1.setText(map.get("titleName").toString());
		txt_mine_item2.setText(map.get("hosName").toString());
		txt_mine_item3.setText(map.get("deptName").toString());
		txt_mine_item4.setText(map.get("inviteID").toString());
		// Items 5, 6 and 7 show fixed text rather than map values; only item 5_5 comes from
		// platformPhone.
		txt_mine_item5.setText("010-55501234");
		txt_mine_item5_5.setText(map.get("platformPhone").toString());
		txt_mine_item6.setText("010-55501234");
		txt_mine_item7.setText("http://www.healthcard.example");
		
		// Both loads return at once and images appear later; the avatar uses options3 and the QR
		// code uses options2, each with the same first-display listener.
		ImageLoader.getInstance().displayImage(HttpHelper.SURL + map.get("pictureUrl").toString(), imgview_mine_head,
				ImageLoaderUtils.options3, ImageLoaderUtils.animateFirstListener);
		ImageLoader.getInstance().displayImage(qrcode_url, img_ecard, ImageLoaderUtils.options2, ImageLoaderUtils.animateFirstListener);

	}
	
	
	
}
