/*
 * Shows the signed-in doctor's honor-certificate images in a grid and deletes one after a long
 * press and a confirmation. Each network request runs on its own background thread, turns the JSON
 * reply into a map and posts it to mhandler. The handler closes the progress dialog and then
 * either shows retMsg or updates the list. honorList is shared: the handler replaces it, while
 * GridAdapter and the long-press listener read it by position. After a successful delete the list
 * is fetched again, and the owning MainFragment, when one was given, is told to reload its own
 * honor list.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.doctormainpage;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.AlertCustomDialog;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog.CustomProgress;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的荣誉证书列表页面
 */
public class SetHonorFragment  extends Fragment{
	 /**
	  * Grid that shows one image cell per honorList entry through adapter.
	  */
	 GridView GridView1;
	 Button add;
	 RelativeLayout titlebar;
	 ImageButton back;
	 TextView title;
	 GridAdapter adapter=new GridAdapter();
	 /**
	  * Owning page to notify after a delete; stays null when the no-argument constructor is used.
	  */
	 MainFragment frag;
	 List<Map<String, Object>> honorList=new ArrayList<Map<String,Object>>();
	 /**
	  * Message.what codes that tell mhandler which request a reply belongs to.
	  */
	 private final int GET_HONOR_LIST=10000;
	 private final int ADD_PICTOR=10001;
	 private final int DEL_HONOR_LIST=10002;
	 
	 /**
	  * With this constructor frag stays null, so a successful delete notifies no other page.
	  */
	 public SetHonorFragment(){
	 }
	 
	 public SetHonorFragment(MainFragment frag){
		this.frag=frag;
	 }
	 
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
		  View view = inflater.inflate(R.layout.honor_list, container, false);
		  titlebar=(RelativeLayout)view.findViewById(R.id.titlebar);
		   back=(ImageButton)titlebar.findViewById(R.id.title_img);
		   title=(TextView)titlebar.findViewById(R.id.tv_acitvity_title);
		   title.setText("荣誉证书");
		   back.setImageResource(R.drawable.back);		   
		   back.setOnClickListener(new View.OnClickListener() {			
		   			@Override
		   			public void onClick(View v) {
		   				getActivity().onBackPressed();
		   			}
		   		});
		   GridView1=(GridView)view.findViewById(R.id.gridView1);
		   GridView1.setAdapter(adapter);
		   GridView1.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, final View view,
											final int position, long id) {
				// position indexes honorList directly, since the adapter maps grid positions
				// one-to-one onto list entries.
				final String honorID = honorList.get(position).get("honorID").toString();
				AlertCustomDialog customDialog= new AlertCustomDialog(getActivity(), "请确认删除", new AlertCustomDialog.OnCustomDialogListener() {						
					
					@Override
					public void back(boolean flag) {		
						// flag is false when the user declines, and then no request is sent.
						if(flag){
							showProgressDialog("正在删除中……");
							   new Thread(){
								   public void run() {
									   HashMap<String, String> param = new HashMap<String, String>();
									   param.put("resultType", "json");
									   param.put("token",PublicParams.Token);
									   // honorID is taken at the long press, from the list as it
									   // stood then.
									   param.put("honorID", honorID);
									   JSONObject json=HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/my/docIntro/honorDelete?", param,null);								   
									   // The whole reply becomes a map; mhandler reads its
									   // retCode, retMsg and data keys.
									   Map<String, Object> map = JSONUtil.getMap(json.toString());
									   Message msg=mhandler.obtainMessage();
									   msg.what=DEL_HONOR_LIST;
									   msg.obj=map;
									   mhandler.sendMessage(msg);
								   }
							   }.start();
						}
					}
				});
				customDialog.show();
				// Returns false, so the long press is reported as not consumed.
				return false;
			}
		   });
		   
		   // The list is requested again each time the view is created.
		   GetPicList();
		   
		   return view;
	  }
	   
	   public void GetPicList(){
		   // The dialog opens before the thread starts; mhandler closes it when the reply arrives.
		   showProgressDialog("正在加载中……");
		   new Thread(){
			   public void run() {
				   HashMap<String, String> param = new HashMap<String, String>();
				   param.put("resultType", "json");
				   param.put("token",PublicParams.Token);
				   JSONObject json=HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/my/docIntro/honorMore?", param,null);	
				   Map<String, Object> map = JSONUtil.getMap(json.toString());
				   Message msg=mhandler.obtainMessage();
				   msg.what=GET_HONOR_LIST;
				   msg.obj=map;
				   mhandler.sendMessage(msg);
			   }
		   }.start();
	   }
	   
	   
	   /**
	    * Built with no Looper, so it binds to the thread that constructs the fragment and handles
	    * messages there.
	    */
	   public Handler mhandler=new Handler(){	
		public void handleMessage(android.os.Message msg) {
			// Runs before the switch, so every reply closes the dialog; a retCode other than 0 or
			// 1 does nothing else.
			hideProgressDialog();
			switch (msg.what) {
			case GET_HONOR_LIST:
				if(((Map<String, Object>)(msg.obj)).get("retCode").equals(0)){//获取失败
					Utils.showToast(getActivity(),((Map<String, Object>)msg.obj).get("retMsg").toString());
				}else if(((Map<String, Object>)(msg.obj)).get("retCode").equals(1)){//获取成功
					// data holds a nested object whose list array replaces honorList as a whole;
					// notifyDataSetChanged then redraws the grid from the new list.
					Map<String, Object> map= JSONUtil.getMap(((Map<String, Object>)msg.obj).get("data").toString());
					honorList=JSONUtil.getList(map.get("list").toString());
					adapter.notifyDataSetChanged();									   
				}
				break;			
			case DEL_HONOR_LIST:
				if(((Map<String, Object>)(msg.obj)).get("retCode").equals(0)){//失败
					Utils.showToast(getActivity(),((Map<String, Object>)msg.obj).get("retMsg").toString());
				}else if(((Map<String, Object>)(msg.obj)).get("retCode").equals(1)){//成功
					Utils.showToast(getActivity(), "删除成功");
					// The list is fetched again from the server instead of dropping the entry
					// locally, which opens a second progress dialog.
					GetPicList();
					if(frag!=null){
						frag.getHonorList();
					}
				}
				break;
			}
		};
	};
	   	   
	   
	   private class GridAdapter extends BaseAdapter{

			@Override
			public int getCount() {
				// Reads the field at call time, so a replaced list takes effect after
				// notifyDataSetChanged.
				return honorList.size();
			}

			@Override
			public Object getItem(int position) {
				return honorList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Builds a new ImageView on every call and ignores convertView.
				ImageView imageView = new ImageView(getActivity());
				imageView.setPadding(10, 10, 10, 10);
		
				DisplayMetrics metric = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
				// Each cell is a third of the screen width wide and a quarter tall; on a
				// 1080-pixel-wide screen that is 360 by 270 pixels.
				imageView.setLayoutParams(new AbsListView.LayoutParams(metric.widthPixels/3,metric.widthPixels/4));
				// The image address is HttpHelper.SURL followed by the entry's honor value.
				ImageLoader.getInstance().displayImage(HttpHelper.SURL+honorList.get(position).get("honor") .toString(), imageView, ImageLoaderUtils.options, ImageLoaderUtils.animateFirstListener);
				return imageView;
			}
			
		}
	   
		/**
		 * Holds only the latest dialog; each show replaces the reference, so hide stops only the
		 * newest one.
		 */
		CustomProgress progressDialog = null;

		private void showProgressDialog(String str) {		
			progressDialog = new CustomProgress(getActivity(), str, true);   
			progressDialog.startProgressDialog();
		}

		private void hideProgressDialog() {
				// Null until the first show, so an early hide does nothing.
				if (progressDialog != null) {
					progressDialog.stopProgressDialog();
		
				}
			}
		
}
