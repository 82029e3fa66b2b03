/*
 * Shows a list passed in the launching Intent inside a ChooseListFragment and returns the item the
 * user picks. onCreate hands the "list" parcelable, request code and hospital id to the fragment
 * as arguments, sets the title by request code, and adds the fragment only on first creation.
 * After a restore, the fragment already in the container is reused and this activity is registered
 * again as its click listener. onItemClick puts the chosen map into the Intent and finishes with
 * RESULT_OK.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.util.chooselistactivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.CustomParcelable2;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.CustomTitleBar;

import java.util.HashMap;

public class ChooseListActivity extends FragmentActivity implements ChooseListFragment.OnChoiceItemClickListener {

	private ChooseListFragment chooseListFragment;
	public static final int GET_HOSPITAL = 10003;    //请求医院，返回list
	public static final int GET_DEPARTMENT = 10004;         //请求一个医院科室，返回list
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		/**得到传过来的Parcelable对象**/
		CustomParcelable2 parcelable = getIntent().getParcelableExtra("list");
		parcelable.getList();
		
		// Defaults to 0 when absent, which falls to the generic title in the switch below.
		int requestCode = getIntent().getIntExtra("requestCode", 0);    //请求的标志码
		String hosID = getIntent().getStringExtra("hosID");    //在请求科室的时候需要用到
		
		CustomTitleBar.beforeupdateTitle(this, R.layout.main_activity);
		
		chooseListFragment = new ChooseListFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("list", parcelable);
		bundle.putInt("requestCode", requestCode);
		bundle.putString("hosID", hosID);
		chooseListFragment.setArguments(bundle); 
		chooseListFragment.OnItemClickListener(this);
		
		// On recreation the fragment manager restores its own fragment, so the freshly built one
		// is dropped and the listener is set on the one actually shown.
		if (savedInstanceState != null) {
			ChooseListFragment restored = (ChooseListFragment) getSupportFragmentManager().findFragmentById(R.id.framelayout_main_activity);
			if (restored != null) {
				chooseListFragment = restored;
				chooseListFragment.OnItemClickListener(this);
			}
		}
		
		switch (requestCode) {
		case GET_HOSPITAL:     //列表选择，请求医院
			CustomTitleBar.updateTitle(this, "选择医院", "back", "");
			break;
		case GET_DEPARTMENT:    //列表选择，请求科室
			CustomTitleBar.updateTitle(this, "选择科室", "back", "");
			break;
		default:
			CustomTitleBar.updateTitle(this, "选择--", "back", "");
			break;
		}

		// Adding only when there is no saved state keeps a second copy from being stacked on the
		// restored fragment.
		if(savedInstanceState == null){
			
			FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
			if (!chooseListFragment.isAdded())
			{
				ft1.add(R.id.framelayout_main_activity, chooseListFragment);
			}
			ft1.commit();
		}
	}
	
	@Override
	public void onItemClick(HashMap<String, Object> map) {
		// Reusing the launching Intent means the result also carries its original extras, with
		// "map" added.
		Intent intent = getIntent();
		intent.putExtra("map", map);   //将选中的map传递回去
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
}
