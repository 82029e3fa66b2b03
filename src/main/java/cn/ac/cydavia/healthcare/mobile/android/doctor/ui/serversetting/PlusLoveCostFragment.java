/*
 * Edits one love-cost entry made of a date range, a fee and notes. The start and end dates are
 * TextViews filled by GetTxtDate on tap. With feeID null, save creates an entry. Otherwise
 * onCreateView loads the entry, shows delete, and save updates it. Each server request runs on a
 * new thread, converts the JSON reply to a map and posts it to mhandler with what=1 for load, 2
 * for save or update and 3 for delete. retCode 0 shows retMsg; retCode 1 applies the result. A
 * successful save or delete goes back and calls frag.getData() when frag is set.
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
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.DateUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.widget.GetTxtDate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlusLoveCostFragment extends Fragment{
	 EditText fee,notes;
	 TextView starttime,endtime;
	 Button delete,save;
	 RelativeLayout titlebar;
	 ImageButton back,add;
	 TextView title;
	 /**
	  * Null means create mode. Otherwise it holds the edited entry's ID, sent as feeID to load and
	  * delete and as plusLoveCost.feeID to update.
	  */
	 String feeID;
	 /**
	  * List screen reloaded through getData() after a successful save or delete; null with the
	  * no-arg constructor, which skips the reload.
	  */
	 PlusSetFragment frag;
	 
	 public PlusLoveCostFragment() {
	 }

	 /**
	  * Create mode: no arguments are set, so feeID stays null and save calls savePlusLoveCost.
	  */
	 PlusLoveCostFragment(PlusSetFragment frag){
		 this.frag=frag;
	 }
	 
	 /**
	  * Edit mode: onCreateView loads the entry for feeID and shows delete. feeID is kept in the
	  * arguments too; frag is set only here.
	  */
	 PlusLoveCostFragment(String feeID,PlusSetFragment frag){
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
		View view = inflater.inflate(R.layout.pluslovecost, container, false);
		this.titlebar=(RelativeLayout) view.findViewById(R.id.titlebar);
		this.back=(ImageButton) titlebar.findViewById(R.id.title_img);
		this.add=(ImageButton) titlebar.findViewById(R.id.imgbtn_titlebar_home);
		this.title=(TextView) titlebar.findViewById(R.id.tv_acitvity_title);
		title.setText("爱心设置");
		back.setImageResource(R.drawable.back);
		back.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
				
			}
			 
		 });
		this.fee=(EditText) view.findViewById(R.id.fee);
		this.starttime=(TextView) view.findViewById(R.id.start_time);
		this.endtime=(TextView) view.findViewById(R.id.end_time);
		this.notes=(EditText) view.findViewById(R.id.notes);
		// Tapping a date field hands that TextView to GetTxtDate, which writes the chosen date
		// into it; the load reply can also fill it. That text is what gets compared and sent.
		endtime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new GetTxtDate(getActivity(), endtime);
				
			}
		});
		
		starttime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new GetTxtDate(getActivity(), starttime);
			}
		});
		delete=(Button) view.findViewById(R.id.delete);
		// Hidden for new entries; the edit-mode block near the end of this method makes it
		// visible.
		delete.setVisibility(View.GONE);
		delete.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Runs the delete request off the UI thread; the result comes back through
				// mhandler with what=3.
				new Thread(){
 					public void run() { 
 						HashMap<String, String> param = new HashMap<String, String>();
 						param.put("resultType", "json");
 						param.put("token", PublicParams.Token);
 						param.put("feeID",feeID);
 						JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
 								 "/api/doctor/plusSet/deletePlusLoveCost?", param, null); 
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
				// Validation order: both dates present, then fee present, then date order, then
				// fee value. Each failure shows one toast and sends nothing.
				if(starttime.getText().toString().equals("")||endtime.getText().toString().equals("")){
					Utils.showToast(getActivity(), "请输入时间"); 
				}
				else if( fee.getText().toString().equals("")){
					Utils.showToast(getActivity(), "请输入您的优惠金额"); 
				}
				else{
					boolean isSuccess=false;
					String comStarttime=starttime.getText().toString();
					String comEndtime=endtime.getText().toString();
					DateUtils.CurrentDate();
					
					if(!comStarttime.isEmpty()&&!comEndtime.isEmpty()){	
						try {
							// End is passed first and start second. Only a result of 0 or above
							// marks the range valid. A negative result, or any exception from the
							// comparison such as an unreadable date, leads to the time-error
							// toast.
							int compareFlag=DateUtils.DateCompare(comEndtime, comStarttime);
							
								if(compareFlag>0){		//compareFlag=0值相等
									isSuccess=true;
								}
								else if(compareFlag==0){
									isSuccess=true;
								}
						} catch (Exception e) {
							isSuccess=false;
							e.printStackTrace();
						}
					}else{	
						isSuccess=false;
					}
					// A date problem is reported before the fee is parsed, so a bad date and a bad
					// fee together show only this toast.
					if(!isSuccess){
						Utils.showToast(getActivity(),"输入的时间存在问题"); 
					}
					
					else{
						try {
						// A non-numeric fee lands in the catch below; 0 is accepted, and any value
						// below 0 is refused with a toast.
						double arg = Double.parseDouble(fee.getText().toString());
						if(arg<0){
							Utils.showToast(getActivity(),"设置金额不能小于0元");		}
						else{
				// Create path: the dates go as loveDayStart and loveDayEnd without the
				// plusLoveCost prefix that fee and notes carry.
				if(feeID==null){
					new Thread(){
	 					public void run() { 
	 						HashMap<String, String> param = new HashMap<String, String>();
	 						param.put("resultType", "json");
	 						param.put("token", PublicParams.Token);
	 						// Values are read from the views when the thread runs and sent as the
	 						// displayed text, not as the parsed number.
	 						param.put("loveDayStart", starttime.getText().toString());
	 						param.put("loveDayEnd", endtime.getText().toString());
	 						param.put("plusLoveCost.fee", fee.getText().toString());
	 						param.put("plusLoveCost.notes",notes.getText().toString());
	 						JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
	 								 "/api/doctor/plusSet/savePlusLoveCost?", param, null); 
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
	 						// Update sends the same fields plus plusLoveCost.feeID. Both paths
	 						// post what=2, so the handler handles them alike.
	 						param.put("plusLoveCost.feeID", feeID);
	 						param.put("loveDayStart", starttime.getText().toString());
	 						param.put("loveDayEnd", endtime.getText().toString());
	 						param.put("plusLoveCost.fee", fee.getText().toString());
	 						param.put("plusLoveCost.notes",notes.getText().toString());
	 						JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
	 								 "/api/doctor/plusSet/updatePlusLoveCost?", param, null); 
	 						final Map<String, Object> map = JSONUtil.getMap(json.toString());
								Message msg = mhandler.obtainMessage(); 
								msg.what = 2; 
								msg.obj = map;  
								mhandler. sendMessage(msg); 

	 								}
	 						}.start(); 	
							}
						}
						} catch (NumberFormatException e) {
							Utils.showToast(getActivity(), "输入格式不正确");
						}
					}
				}
			}
			 
		 });
		// Edit mode: delete is revealed and the saved values are requested; the reply arrives as
		// what=1.
		if (feeID!=null){
			delete.setVisibility(View.VISIBLE);
			new Thread(){
 					public void run() { 
 						HashMap<String, String> param = new HashMap<String, String>();
 						param.put("resultType", "json");
 						param.put("token", PublicParams.Token);
 						param.put("feeID",feeID);
 						JSONObject json = HttpHelper.HttpGetConnHelp(getActivity(),
 								 "/api/doctor/plusSet/editPlusLoveCost?", param, null); 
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
				
				 	// retCode is matched with equals(0) and equals(1), which hold only for Integer
				 	// values. Any other code skips both branches, and no message is shown.
				 	switch (msg.what) { 
				     	 
					     case 1:  
							if (((Map<String, Object>) msg.obj).get("retCode")
									.equals(0)) {
	 							Utils.showToast(getActivity(), ((Map<String, Object>) msg.obj)  
	 									.get("retMsg").toString()); 
							}else if(((Map<String, Object>) msg.obj).get("retCode")
											.equals(1)){
								// The nested data object is parsed into its own map from its
								// string form. Its loveDayStart, loveDayEnd, fee and notes are
								// written into the views, so a later save sends them back
								// unchanged unless edited.
								Map<String, Object> data = JSONUtil.getMap(((Map<String, Object>) msg.obj).get("data") 
	 											.toString());
								starttime.setText(data.get("loveDayStart").toString()); 
								endtime.setText(data.get("loveDayEnd").toString()); 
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
									// The screen goes back before frag reloads its list. If the
									// fragment is detached both steps are skipped, though the
									// toast line above has already run.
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
										// Delete success follows the same route as save: toast, go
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
