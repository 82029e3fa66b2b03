/*
 * Help-center menu of seven rows. onCreateView inflates the layout and registers this fragment as
 * the click listener of every row. onClick turns the clicked row's id into an item code from 41 to
 * 47 and opens HelpCenterDetailActivity with it, where the code picks the title and the article
 * category.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.helpcenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;

/**
 * 帮助中心 的fragment
 * 
 */
public class HelpCenterFragment extends Fragment implements View.OnClickListener {
	private RelativeLayout relativelayout_helpcenter_item1;
	private RelativeLayout relativelayout_helpcenter_item2;
	private RelativeLayout relativelayout_helpcenter_item3;
	private RelativeLayout relativelayout_helpcenter_item4;
	private RelativeLayout relativelayout_helpcenter_item5;
	private RelativeLayout relativelayout_helpcenter_item6;
	private RelativeLayout relativelayout_helpcenter_item7;

	/**
	 * Has no cases of its own, so every message reaching it is ignored.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			default:
				break;

			}

		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.mine_helpcenter_fragment, container, false);
		relativelayout_helpcenter_item1 = (RelativeLayout) view.findViewById(R.id.relativelayout_helpcenter_item1);
		relativelayout_helpcenter_item1.setOnClickListener(this);
		relativelayout_helpcenter_item2 = (RelativeLayout) view.findViewById(R.id.relativelayout_helpcenter_item2);
		relativelayout_helpcenter_item2.setOnClickListener(this);
		relativelayout_helpcenter_item3 = (RelativeLayout) view.findViewById(R.id.relativelayout_helpcenter_item3);
		relativelayout_helpcenter_item3.setOnClickListener(this);
		relativelayout_helpcenter_item4 = (RelativeLayout) view.findViewById(R.id.relativelayout_helpcenter_item4);
		relativelayout_helpcenter_item4.setOnClickListener(this);
		relativelayout_helpcenter_item5 = (RelativeLayout) view.findViewById(R.id.relativelayout_helpcenter_item5);
		relativelayout_helpcenter_item5.setOnClickListener(this);
		relativelayout_helpcenter_item6 = (RelativeLayout) view.findViewById(R.id.relativelayout_helpcenter_item6);
		relativelayout_helpcenter_item6.setOnClickListener(this);
		relativelayout_helpcenter_item7 = (RelativeLayout) view.findViewById(R.id.relativelayout_helpcenter_item7);
		relativelayout_helpcenter_item7.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// A new bundle per click; a click on a view not listed below would send an empty bundle,
		// which the detail screen reads as item 0.
		Bundle bundle = new Bundle();
		switch (v.getId()) {
		case R.id.relativelayout_helpcenter_item1:
			System.out.println("click relativelayout_helpcenter_item1");
			// Codes follow row order and must match the cases in HelpCenterDetailActivity's title
			// switch, which maps 41 to 47 to the item strings 1 to 7.
			bundle.putInt("item", 41);
			break;
		case R.id.relativelayout_helpcenter_item2:
			System.out.println("click relativelayout_helpcenter_item2");
			bundle.putInt("item", 42);
			break;
		case R.id.relativelayout_helpcenter_item3:
			System.out.println("click relativelayout_helpcenter_item3");
			bundle.putInt("item", 43);
			break;
		case R.id.relativelayout_helpcenter_item4:
			System.out.println("click relativelayout_helpcenter_item4");
			bundle.putInt("item", 44);
			break;
		case R.id.relativelayout_helpcenter_item5:
			System.out.println("click relativelayout_helpcenter_item5");
			bundle.putInt("item", 45);
			break;
		case R.id.relativelayout_helpcenter_item6:
			System.out.println("click relativelayout_helpcenter_item6");
			bundle.putInt("item", 46);
			break;
		case R.id.relativelayout_helpcenter_item7:
			System.out.println("click relativelayout_helpcenter_item7");
			bundle.putInt("item", 47);
			break;

		default:
			break;
		}
		// The detail activity is started from the host activity's context and stacks on top of
		// this menu.
		startActivity(new Intent(getActivity(), HelpCenterDetailActivity.class).putExtras(bundle));

	}

}
