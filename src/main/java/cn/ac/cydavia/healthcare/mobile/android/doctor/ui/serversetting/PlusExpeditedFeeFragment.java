/*
 * Edits one expedited-fee entry made of a within-time, a fee and notes. With feeID null, save
 * creates an entry. Otherwise onCreateView loads the entry, shows the delete button, and save
 * updates it. Each server request runs on a new thread, turns the JSON reply into a map and posts
 * it to mhandler with what=1 for load, 2 for save or update and 3 for delete, so the widgets are
 * changed on the handler's thread. The handler shows retMsg when retCode is 0 and applies the
 * result when it is 1. After a successful save or delete the screen goes back and calls
 * frag.getData() when frag is set.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.serversetting;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlusExpeditedFeeFragment extends Fragment{
	 EditText time,fee,notes;
	 Button delete,save;
	 RelativeLayout titlebar;
	 ImageButton back,add;
	 TextView title;
	 /**
	  * Null means create mode. Otherwise it holds the ID of the edited entry, sent as feeID to
	  * load and delete and as plusExpeditedFee.feeID to update.
	  */
	 String feeID;
	 /**
	  * List screen asked to reload through getData() after a successful save or delete; it stays
	  * null with the no-arg constructor, and then no reload happens.
	  */
	 PlusSetFragment frag;
	 
	 public PlusExpeditedFeeFragment() {
	 }

	 /**
	  * Create mode: feeID stays null and no arguments are set, so getArguments() is null in
	  * onCreateView and save goes to savePlusExpeditedFee.
	  */
	 PlusExpeditedFeeFragment(PlusSetFragment frag){
		 this.frag=frag;
	 }
	 
	 /**
	  * Edit mode: onCreateView fetches the entry for feeID and shows the delete button. feeID is
	  * kept in the arguments too; frag is set only here.
	  */
	 PlusExpeditedFeeFragment(String feeID,PlusSetFragment frag){
		 this.feeID=feeID;
		 this.frag=frag;
		 Bundle args = new Bundle();
		 args.putString("feeID", feeID);
		 setArguments(args);
	 }
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
		// 重建(如旋转)后 feeID 取自 arguments, 保存仍是修改而非新增
		if (getArguments() != null) {
			feeID = getArguments().getString("feeID");
		}
		View view = inflater.inflate(R.layout.plusexpeditedfee, container, false);
		this.titlebar=(RelativeLayout) view.findViewById(R.id.titlebar);
		this.back=(ImageButton) titlebar.findViewById(R.id.title_img);
		this.add=(ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		this.title=(TextView) titlebar.findViewById(R.id.tv_acitvity_title);
		title.setText("加急费");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
				
			}
			 
		 });
		this.time=(EditText) view.findViewById(R.id.time);
		this.fee=(EditText) view.findViewById(R.id.fee);
		this.notes=(EditText) view.findViewById(R.id.notes);
		delete=(Button) view.findViewById(R.id.delete);
		// Hidden for new entries; the edit-mode block at the end of this method makes it visible.
		delete.setVisibility(View.GONE);
		delete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The request runs off the UI thread; its reply reaches the screen only through
				// mhandler with what=3.
				new Thread(){
 					public void run() { 
 						HashMap<String, String> param = new HashMap<String, String>();
 						param.put("resultType", "json");
 						param.put("token", PublicParams.Token);
 						param.put("feeID",feeID);
 						JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
 								 "/api/doctor/plusSet/deletePlusExpeditedFee?", param, null); 
 						final Map<String, Object> map = JSONUtil.getMap(json.toString());
						Message msg = mhandler.obtainMessage(); 
						msg.what = 3; 
						msg.obj = map;  
						mhandler. sendMessage(msg); 

 								}
 						}.start(); 		
				
			}
			 
		 });
		this.save=(Button) view.findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Empty time or fee stops here with a toast; notes may be left empty.
				if(time.getText().toString().equals("")||fee.getText().toString().equals("")){
					Utils.showToast(getActivity(), "存在必填项为空");	
					return;
				}
				double arg = 0;
				try {
				// Both parses sit inside the try, so a non-numeric fee, or a time that is not a
				// whole number such as 1.5, ends in the format toast and nothing is sent.
				arg = Double.parseDouble(fee.getText().toString());
				// Checks run in order: fee below 0, then time below 1. For example, fee 0 with
				// time 1 passes both and is sent.
				if(arg<0){
					Utils.showToast(getActivity(),"设置金额不能小于0元");		}
				else if(Integer.parseInt(time.getText().toString())<1){
					Utils.showToast(getActivity(), "设置加急时间不能小于1");	
				}
				else if(feeID==null){
					new Thread(){
	 					public void run() { 
	 						HashMap<String, String> param = new HashMap<String, String>();
	 						param.put("resultType", "json");
	 						param.put("token", PublicParams.Token);
	 						// The values are read from the widgets when the thread runs and sent
	 						// as the typed text, not as the parsed numbers.
	 						param.put("plusExpeditedFee.withinTime", time.getText().toString());
	 						param.put("plusExpeditedFee.fee", fee.getText().toString());
	 						param.put("plusExpeditedFee.notes",notes.getText().toString());
	 						JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
	 								 "/api/doctor/plusSet/savePlusExpeditedFee?", param, null); 
	 						final Map<String, Object> map = JSONUtil.getMap(json.toString());
								Message msg = mhandler.obtainMessage(); 
								msg.what = 2; 
								msg.obj = map;  
								mhandler. sendMessage(msg); 

	 								}
	 						}.start(); 		
				}
				else{
					new Thread(){
	 					public void run() { 
	 						HashMap<String, String> param = new HashMap<String, String>();
	 						param.put("resultType", "json");
	 						param.put("token", PublicParams.Token);
	 						// Update sends the same fields plus plusExpeditedFee.feeID. Both paths
	 						// post what=2, so the handler treats save and update alike.
	 						param.put("plusExpeditedFee.feeID", feeID);
	 						param.put("plusExpeditedFee.withinTime", time.getText().toString());
	 						param.put("plusExpeditedFee.fee", fee.getText().toString());
	 						param.put("plusExpeditedFee.notes",notes.getText().toString());
	 						JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
	 								 "/api/doctor/plusSet/updatePlusExpeditedFee?", param, null); 
	 						final Map<String, Object> map = JSONUtil.getMap(json.toString());
								Message msg = mhandler.obtainMessage(); 
								msg.what = 2; 
								msg.obj = map;  
								mhandler. sendMessage(msg); 

	 								}
	 						}.start(); 	
				}
				} catch (NumberFormatException e) {
					Utils.showToast(getActivity(), "输入格式不正确");
				}
				
			}
			 
		 });
		// Edit mode: delete is revealed and the current values are fetched; the reply arrives as
		// what=1 and fills the three fields.
		if (feeID!=null){
			delete.setVisibility(View.VISIBLE);
			new Thread(){
 					public void run() { 
 						HashMap<String, String> param = new HashMap<String, String>();
 						param.put("resultType", "json");
 						param.put("token", PublicParams.Token);
 						param.put("feeID",feeID);
 						JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
 								 "/api/doctor/plusSet/editPlusExpeditedFee?", param, null); 
 						final Map<String, Object> map = JSONUtil.getMap(json.toString());
							Message msg = mhandler.obtainMessage(); 
							msg.what = 1; 
							msg.obj = map;  
							mhandler. sendMessage(msg); 

 								}
 						}.start(); 
		}

		 return view;
	 }
	// 你在子线程中处理完后面获取的数据，发送到主线程 Handler就是可以保证子线程和主线程之间的数据共享
		public Handler mhandler = new Handler() { 
			@Override 
			     public void handleMessage(Message msg) { 
				
				 	// retCode is compared with equals(0) and equals(1), which match Integer values
				 	// only. Any other code, or another numeric type, falls through both branches
				 	// and nothing is shown.
				 	switch (msg.what) { 
				     	 
					     case 1:  
								if (((Map<String, Object>) msg.obj).get("retCode")
										.equals(0)) {
		 							Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj)  
		 									.get("retMsg").toString()); 
								}else if(((Map<String, Object>) msg.obj).get("retCode")
												.equals(1)){
									// data is read as a nested object and parsed into its own map
									// from its string form before withinTime, fee and notes are
									// written back as text.
									Map<String, Object> data = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data") 
		 											.toString());	
									time.setText(data.get("withinTime").toString()); 
									fee.setText(data.get("fee").toString()); 
									notes.setText(data.get("notes").toString()); 
								}
								break;
						case 2:
								if (((Map<String, Object>) msg.obj).get("retCode")
										.equals(0)) {
		 							Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj)  
		 									.get("retMsg").toString()); 
								}else if(((Map<String, Object>) msg.obj).get("retCode")
												.equals(1)){
									Utils.showToast(getActivity(),"成功");
									// The screen goes back first, and then frag reloads its list.
									// When the fragment is no longer attached both steps are
									// skipped, though the toast line above still runs.
									if(getActivity()!=null){
										getActivity().onBackPressed();
									
										if (frag != null) {
											frag.getData();
										}
										}
								}
								break;	
						case 3:
									if (((Map<String, Object>) msg.obj).get("retCode")
											.equals(0)) {
			 							Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj)  
			 									.get("retMsg").toString()); 
									}else if(((Map<String, Object>) msg.obj).get("retCode")
													.equals(1)){
										// Delete success takes the same route as save: toast, go
										// back, then reload frag.
										Utils.showToast(getActivity(),"删除成功");
										if(getActivity()!=null){
											getActivity().onBackPressed();
										
											if (frag != null) {
												frag.getData();
											}
											}

									}
							break;
						default:
							break;
					} 
			}
		}; 
		
}
