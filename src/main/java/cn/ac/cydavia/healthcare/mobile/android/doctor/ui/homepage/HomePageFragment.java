/*
 * Runs the doctor app's home tab: a looping banner of server-supplied adverts, a four-item
 * shortcut grid, and handling of scanned QR codes and advert taps. Network calls run on throwaway
 * threads and post a result map to mHandler, which reacts on the handler's looper thread by
 * showing toasts or opening activities. Adverts and QR codes share one dispatch path: a handler
 * type plus a Base64 payload goes to decodeStr, which opens an in-app page, a browser, an order
 * action or a friend request. The banner loops by padding the advert list with copies of its last
 * and first entries. A self-reposting timer advances the pager while the fragment is visible.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.homepage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.aboutbedmanagement.AboutBedManagementMainActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.chat.ChatActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.consultation.ConsultationActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.inforelease.InfoReleaseActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.AccountPasswordActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.ui.mine.order.OrderDetailActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.ClassMethodFieldName;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.HttpHelper;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.JSONUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.PublicParams;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.SharedPreferencesUtil;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.WebViewActivity;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.camerabarcode.util.Base64;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.progressdialog.CustomProgress;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.util.Utils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomePageFragment extends Fragment {
	
	////////////////Tab1首页  开始//////////////////////
	
	private View view;
	
	/**
	 * The pager shows ad_extra_list through CustomPagerAdapter; the onPageSelected and timer logic
	 * keep it away from the two padding pages at the ends.
	 */
	private ViewPager mPager;
	/**
	 * Delay in milliseconds between automatic banner advances, so one page every 10 seconds.
	 */
	private final static int SLIDE_TIME = 10000;
	private ImageView imageView;
	/**
	 * Indicator dots, one per real advert (list size minus the two padding entries); rebuilt by
	 * CustomPagerAdapter.notifyDataSetChanged and recoloured in onPageSelected.
	 */
	private ImageView[] imageViews;
	private LinearLayout linearLayout;
	/**
	 * Created in onCreateView and wrapping ad_extra_list itself, so mHandler can change that list
	 * in place and then notify this adapter.
	 */
	private CustomPagerAdapter mPagerAdapter;
	//头部广告ViewPager对应的数据集，每项含adAddr、handleType、handle等字段
	private List<Map<String, Object>> ad_extra_list = new ArrayList<Map<String, Object>>();
	
	/**
	 * Pager index the auto-slide timer is on. It is set from the static count at construction:
	 * with the initial 7 it starts at (7 - 2) / 2 = 2.
	 */
	private int num = (NUM_PAGES_WITH_2_EXTRAS - 2) / 2;
	/**
	 * Static page count including the two padding entries, so it is shared by every instance and
	 * kept after this one is gone. It starts at 7 until an advert response arrives, then equals
	 * ad_extra_list.size(). For example, 3 adverts give 5.
	 */
	static int NUM_PAGES_WITH_2_EXTRAS = 7;
	
	private TextView textView_rolling;
	private GridView gridView;
	
	private String nickname = ""; 
	
	/**
	 * Message codes for mHandler. Each worker thread tags its result map with one of these, and
	 * the codes must stay distinct from CompleteOrder and Get_OnlineWaiterInfo.
	 */
	private final int AD_MSG = 10000, QR_ADD_USER_FRIEND = 10001;
	
    /**
     * One listener is shared by every banner image, so the fade-in is only done the first time
     * each URL is shown.
     */
    private AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();
    
    private final int CompleteOrder = 10;
    /**
     * Message code for the online-service lookup started by grid item 1.
     */
    private static final int Get_OnlineWaiterInfo = 123;
	
	/**
	 * Created on the thread that constructs the fragment, so results sent from the worker threads
	 * are handled on that looper. Every case expects msg.obj to be a map with retCode, and also
	 * retMsg or data. retCode is compared with equals(0) and equals(1), which only match an
	 * Integer value.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CompleteOrder:
				if (((Map<String,Object>)msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
				}
				else if (((Map<String,Object>)msg.obj).get("retCode").equals(1)) {
					Utils.showToast(getActivity(), PublicParams.ExeOrderSucceed);
				}
				
				break;
			case Get_OnlineWaiterInfo:
				if (((Map<String,Object>)msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
				}
				else if (((Map<String,Object>)msg.obj).get("retCode").equals(1)) {
					// On success, data holds a JSON object whose memberID, nickName and pictureUrl
					// become the chat partner extras for ChatActivity.
					Map<String, Object> temp_map = JSONUtil.getMap(((Map<String,Object>)msg.obj).get("data").toString());
					Bundle bundle = new Bundle();
					bundle.putString("receiveMemberID", temp_map.get("memberID").toString());
					bundle.putString("receiveMemberName", temp_map.get("nickName").toString());
					bundle.putString("receiveMemberAvator", temp_map.get("pictureUrl").toString());
					startActivity(new Intent(getActivity(), ChatActivity.class).putExtras(bundle));
				}
				
				break;
			case AD_MSG:
				if ((((Map<String,Object>)msg.obj).get("retCode").equals(0))) {
					//失败时不提示
				}
				else if ((((Map<String,Object>)msg.obj).get("retCode").equals(1))) {
					// The new list here is overwritten at once by the parsed data array.
					List<Map<String,Object>> tmplist = new ArrayList<Map<String,Object>>();
					tmplist = JSONUtil.getList(((Map<String,Object>)msg.obj).get("data").toString());
					
					assert(tmplist.size() > 0);
					
					// Rebuilds the padded list in place: adverts [A, B, C] become [C, A, B, C, A].
					// Swiping onto either end copy looks seamless before onPageSelected jumps to
					// the real page.
					ad_extra_list.clear();
					// With an empty result the list stays empty and the count becomes 0, so the
					// adapter shows no pages and no dots.
					if (!tmplist.isEmpty()) {
						ad_extra_list.add(tmplist.get(tmplist.size() - 1));
						for (Map<String, Object> element : tmplist) {
							ad_extra_list.add(element);
						}
						ad_extra_list.add(tmplist.get(0));
					}
					// Updated before notifying, so onPageSelected and the timer use the new bounds
					// at once.
					NUM_PAGES_WITH_2_EXTRAS = ad_extra_list.size();
					if (mPagerAdapter != null) {
						mPagerAdapter.notifyDataSetChanged();
					}
				}
				break;
			case QR_ADD_USER_FRIEND:
				// Hides the dialog opened by addFriend before either result branch runs.
				hideProgressDialog();
				
				if (((Map<String,Object>)msg.obj).get("retCode").equals(0)) {
					Utils.showToast(getActivity(), ((Map<String,Object>)msg.obj).get("retMsg").toString());
				}
				else if (((Map<String,Object>)msg.obj).get("retCode").equals(1)) {
					Utils.showToast(getActivity(), "添加好友成功");
				}
				break;
			default:
				super.handleMessage(msg);
			}
		};
	};
	/**
	 * Separate handler used only to schedule mRunnable, so onDestroyView can cancel the timer
	 * without touching pending network results.
	 */
	private Handler handler = new Handler();


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so ad_extra_list, num and the static
		// count survive while the view is rebuilt in onCreateView.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		view = inflater.inflate(R.layout.tab_homepage, container, false);
		linearLayout = (LinearLayout) view.findViewById(R.id.viewGroup);
		mPager = (ViewPager) view.findViewById(R.id.viewPager);
		// A new adapter is built on each view creation but always around the same retained list,
		// so adverts loaded earlier show again without a new request.
		mPagerAdapter = new CustomPagerAdapter(ad_extra_list);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new CustomPageChangeListener());
		// Starts near the middle of the padded range without animation. With the default 7 this is
		// page 2; after 3 adverts are loaded (count 5) it is page 1, the first real advert.
		mPager.setCurrentItem((HomePageFragment.NUM_PAGES_WITH_2_EXTRAS - 2) / 2, false);
		//定时刷新滚动条
		handler.postDelayed(mRunnable, SLIDE_TIME);
		
		//pattern
		gridView = (GridView) view.findViewById(R.id.gridView_pattern);
        //图标
        int icno[] = {R.drawable.ic_item1_home,
        		R.drawable.ic_item2_home, R.drawable.ic_item3_home, R.drawable.ic_item4_home };
        //图标下的文字
        String iconName[] = {getResources().getString(R.string.item1_home),
        					getResources().getString(R.string.item2_home),
        					getResources().getString(R.string.item3_home),
        					getResources().getString(R.string.item4_home) };
        //生成动态数组，加入数据
        ArrayList<HashMap<String,Object>> lstImageItem = new ArrayList<HashMap<String,Object>>();
        
        // Builds one map per shortcut. The keys ItemImage and ItemText must match the from array
        // passed to SimpleAdapter below.
        for(int i = 0; i < iconName.length; i++){
            HashMap<String,Object> map;
            map = new HashMap<String,Object>();
        	map.put("ItemImage", icno[i]);	//图像
            map.put("ItemText", iconName[i]);	//文字
            lstImageItem.add(map);
        }
        SimpleAdapter saImageItems = new SimpleAdapter(getActivity(), //参数：数据源
        		lstImageItem, 	//数据源
                R.layout.item_homepage,	//显示布局
                new String[] {"ItemImage", "ItemText"},	//数据源的属性字段
                new int[] {R.id.itemImage, R.id.itemText});	//布局id
        gridView.setAdapter(saImageItems);
        //添加点击事件
        gridView.setOnItemClickListener(new ItemClickListener());
        
        
        Log.i("", "onCreateView();");
		
		return view;
	}
	
	////////////////Tab1首页  结束//////////////////////
	
	
	protected static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every listener and image-loader callback thread sees the
		 * same set of URIs. Nothing shown removes entries, so a URI fades in only once per
		 * process.
		 */
		public static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Only a bitmap that loaded successfully and has not been seen before is animated;
				// failed or repeated loads show with no fade.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("", "onActivityCreated();");
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i(ClassMethodFieldName.getCurrentMethodName(), (isVisibleToUser? "true" : "false"));
    }
	
	/**
	 * Public refresh: reloads the cached doctor name and starts a new advert request whose result
	 * reaches mHandler as AD_MSG.
	 */
	public void updateHomaPage() {
		updateNickName();
		updateAD();
	}
	
	/**
	 * Fetches banner adverts on a worker thread and hands the parsed response to mHandler. The UI
	 * list is only changed there, on the handler's thread.
	 */
	private void updateAD() {
		new Thread() {
			@Override
			public void run() {
				JSONObject json = null;
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				// Asks for as many adverts as the current count without padding: 5 with the
				// initial 7, or the previous result's size later.
				param.put("num", "" + (NUM_PAGES_WITH_2_EXTRAS - 2));
				param.put("adPosition", "doctorMainPage");
				json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/member/ad?", param, null);
				
				// The response is converted to a map so mHandler can read retCode and data.
				Map<String, Object> map = JSONUtil.getMap(json.toString());
		        Message msg = mHandler.obtainMessage();//obtainMessage.
		        msg.what = AD_MSG;
		        msg.obj = map;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Copies the stored doctor name into the shared PublicParams field that other screens read.
	 */
	private void updateNickName() {
		PublicParams.docName = SharedPreferencesUtil.getdocName();
	}
	
	/**
	 * Sends the caller's parameters plus resultType and token to the work-complete endpoint on a
	 * worker thread. The reply comes back as a CompleteOrder message, where a toast reports it.
	 */
	private void completeOrder(final HashMap<String, String> map) {
		new Thread() {
			@Override
			public void run(){
				JSONObject json = null;
				HashMap<String, String> param = new HashMap<String, String>();
				// The caller's entries go in first, so resultType and token written after them
				// always win on a key clash.
				param.putAll(map);
				param.put("resultType", "json");
				param.put("token", PublicParams.Token);
				json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/work/complete?", param, null);
				
				Map<String, Object> map = JSONUtil.getMap(json.toString());
		        Message msg = mHandler.obtainMessage();//obtainMessage.
		        msg.what = CompleteOrder;
		        msg.obj = map;
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Grid positions 0 to 3 follow the order of the icon and text arrays built in onCreateView.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener{
    	public void onItemClick(AdapterView<?> parent,	//发生点击动作的适配器视图
                View view,	//视图中被点击的视图 
                int position,	//视图中被点击的视图位置
                long id) {	//被点击元素的行id

        	@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
        	// Sets the host activity's title to the tapped label before any navigation.
        	getActivity().setTitle((String) item.get("ItemText"));
        	Bundle bundle = null;
        	// Position 1 does not open a screen here; it starts the online-service lookup, and
        	// mHandler opens ChatActivity only if that lookup succeeds.
        	switch (position) {
			case 0:
				getActivity().startActivity(new Intent(getActivity(), ConsultationActivity.class));
				break;
			case 1:
				getOnlineWaiter();
				break;
			case 2:
				getActivity().startActivity(new Intent(getActivity(), InfoReleaseActivity.class));
				break;
			case 3:
				bundle = new Bundle();
				getActivity().startActivity(new Intent(getActivity(), AboutBedManagementMainActivity.class).putExtras(bundle));
				break;
			default:
				break;
			}
        }
    }
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		// Stops the auto-slide timer together with the view, because mRunnable reposts itself and
		// would keep driving a pager that is no longer shown.
		handler.removeCallbacks(mRunnable);
		super.onDestroyView();
	}
	
	///////Tab1首页 开始//////////////
	private class CustomPagerAdapter extends PagerAdapter{  
		  
	     /**
	      * Replaced in the constructor by the fragment's ad_extra_list, so the adapter and
	      * mHandler share one list.
	      */
	     private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();  
	     private Map<String, Object> map = new HashMap<String, Object>();
	     private LayoutInflater inflater;
	  
	      /**
	       * The inflater comes from getActivity(), so the fragment must be attached when this
	       * constructor runs.
	       */
	      public CustomPagerAdapter(List<Map<String, Object>> ad_list) {  
	          list = ad_list;
	          inflater = LayoutInflater.from(getActivity());
	      }
	     
	      /**
	       * 从ViewPager中删除集合中对应索引的view对象
	       */
	      @Override  
	      public void destroyItem(ViewGroup view, int position, Object object) {
	    	  // ViewPager passes back the object returned by instantiateItem, which is the
	    	  // inflated layout, so it can be removed directly.
	    	  view.removeView((View) object);
	      }

	  
	      /**
	       * 获取ViewPager的页数
	       */
	      @Override  
	      public int getCount() {
	          // Counts the padding entries too, so 3 adverts give 5 pages.
	          return list.size();
	      }
	     
	      /**
	       * 重建轮播指示点后再通知数据变化
	       */
	      @Override
	      public void notifyDataSetChanged() {
	    	  // Rebuilds the dots before telling ViewPager about the change, so imageViews already
	    	  // matches the new list when onPageSelected next runs.
	    	  try {
			      //移除所有指示点，再重新添加
			      linearLayout.removeAllViews() ;
			      // Leaves out the two padding pages: 5 pages give 3 dots. With 2 or fewer pages
			      // no dots are made and imageViews keeps its old value.
			      int count = getCount() - 2;
			      
			      if (count > 0) {
			    	  //创建一个存放相对应轮播点数量长度的imageviews数组
			    	  imageViews = new ImageView[count];
				      //动态添加轮播中间的点元素imageview
				      for(int i = 0; i < count; i++){
				    	  imageViews[i] = new ImageView(getActivity());
				    	  imageViews[i].setLayoutParams(new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				    	  imageViews[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				    	  //第一个点设为白色，其余为黑色
				    	  if (i == 0) {
				    		  imageViews[i].setBackgroundResource(R.drawable.white);								
						  }else { 
							  imageViews[i].setBackgroundResource(R.drawable.black);								
						  }
				    	  linearLayout.addView(imageViews[i]);   
					  }
			      }
	    	  }
	    	  catch (Exception e) {
			}
	          // Runs whether or not the dot rebuild finished, so the pager always refreshes its
	          // pages.
	          super.notifyDataSetChanged();
	      }
	      
	      /**
	       * 判断对应的View和instantiateItem返回的是同一个对象  
	       */
	      @Override  
	      public boolean isViewFromObject(View arg0, Object arg1) {  
	          // Valid because instantiateItem returns the page view itself as the key object.
	          return arg0.equals(arg1);  
	      }  

	  
	      /**
	       * 不保存ViewPager的状态
	       */
	      @Override
	      public Parcelable saveState() {
	          // Returning null, with the empty restoreState, means pages are always rebuilt from
	          // the list and never from saved state.
	          return null;
	      }

	      /** 
	       * 不恢复ViewPager的状态
       	   */  
	      @Override  
	      public void restoreState(Parcelable state, ClassLoader loader) {  

	      }

	  
	      @Override
	      public Object instantiateItem(ViewGroup container, final int position) {
	    	  // Every page, padding copies included, is inflated fresh and bound to list entry
	    	  // position.
	    	  View imageLayout = inflater.inflate(R.layout.item_viewpager, container, false);
	          assert imageLayout != null;
	          ImageView imageView = (ImageView) imageLayout.findViewById(R.id.itemImage_viewpager);
	          // adAddr is a path relative to the server base HttpHelper.SURL; a missing adAddr
	          // throws here because of toString().
	          String url = HttpHelper.SURL + list.get(position).get("adAddr").toString();
	          ImageLoader.getInstance().displayImage(url, imageView, ImageLoaderUtils.options2, animateFirstListener);
	          // The click reads the entry at tap time, not at inflation. Tapping a padding page
	          // therefore handles the same advert as the real page it copies.
	          imageView.setOnClickListener(new View.OnClickListener() { 
                   @Override
                   public void onClick(View view) {
	                     //进入相应的链接界面
                	   map = list.get(position);
                	   
                	   handleAD(map, getString(R.string.invalidAD));
                   }
	          });
	         
	          // The index is 0, so the new page goes first among the container's children.
	          // ViewPager places pages by their position, not by child order.
	          container.addView(imageLayout, 0);
	          return imageLayout;
	      }
	  
	  }
	
	/**
	 * Reads the advert's handleType and Base64 handle, decodes the handle to bytes and sends them
	 * through the same decodeStr dispatch used for scanned QR codes.
	 */
	private void handleAD(Map<String, Object> map, String invalidMsg) {
		String handlerType = (String) map.get("handleType");
		Log.i("", "handlerType=" + handlerType + ";");
		String handler_base64 = map.get("handle").toString();
		Log.i("", "handler_base64=" + handler_base64 + ";");
		// A missing handle field throws at the toString() above, before decoding.
		byte[] decodeStr = Base64.decode(handler_base64);
		Log.i("", "解密数据：" + new String(decodeStr));
		
		decodeStr(handlerType, decodeStr, invalidMsg);
	}
	
	/**
	 * Does the wrap-around jumps of the looping banner and keeps the dots in step with the
	 * selected page.
	 */
	class CustomPageChangeListener implements ViewPager.OnPageChangeListener {

	  
	      @Override  
	      public void onPageScrollStateChanged(int position) {
	  
	      }
	  
	      @Override  
	      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	  
	      }
	  
	     /**
	      * 切换ViewPager的对应页号，把当前页对应的小点设为白色，其余设为黑色
	      */
	      @Override  
	      public void onPageSelected(int position) {  
	    	  // Syncs the timer's index to the selected page, manual swipes included, so the next
	    	  // auto-advance continues from here.
	    	  num = position;
	    	  // Keeps position inside the count. With count 5, page 0 is the leading copy of the
	    	  // last advert and page 4 the trailing copy of the first.
	    	  position = position % NUM_PAGES_WITH_2_EXTRAS;
	    	  // With a count of 0 or 1 there are no padding pages to jump from, so no redirect is
	    	  // made.
	    	  if (NUM_PAGES_WITH_2_EXTRAS > 1) {
	    		  if (position < 1) {  
		              position = NUM_PAGES_WITH_2_EXTRAS - 2;  
		              mPager.setCurrentItem(position, false);  
		          }else if(position > NUM_PAGES_WITH_2_EXTRAS - 2){  
		              mPager.setCurrentItem(1, false);  
		              position = 1;
		          }
	    	  }
	          //对imageviews进行填充  
	          if (position <= NUM_PAGES_WITH_2_EXTRAS -2 && position >= 1) {
	        	  // Dot position-1 is white and the rest black. For example, with 3 adverts, page
	        	  // 2 lights dot 1.
	        	  for (int i = 0; i < imageViews.length; i++) {
	                   imageViews[position - 1].setBackgroundResource(R.drawable.white);
	                   if (position-1 != i) {  
	                         imageViews[i].setBackgroundResource(R.drawable.black);
	                   }
	        	  }
	          }
	          System.out.println("当前是第" + position + "页");  
	      }
	}
	
	/**
	 * Auto-slide tick: reposts itself first so the timer keeps running, then advances num and
	 * wraps from the last real page back to 1. With count 5, num runs 1, 2, 3, 1, and never lands
	 * on a padding page.
	 */
	private Runnable mRunnable = new Runnable() {  
	  
	      @Override  
	      public void run() {
	    	  // Scheduled on the separate handler so onDestroyView can cancel it alone.
	    	  handler.postDelayed(mRunnable, SLIDE_TIME);
	          num = num + 1;
	          // Any num past the last real page, including a stale value after the list shrinks,
	          // restarts at the first real advert.
	          if (num > NUM_PAGES_WITH_2_EXTRAS - 2) {
	        	  num = 1;
	          }
	          viewHandler.sendEmptyMessage(num);
	      }
	};
	
	/**
	 * Message codes here are pager indexes, not commands: msg.what is the page to show.
	 */
	private final Handler viewHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Pages only advance while the tab is visible to the user. The timer keeps ticking and
			// num keeps rising even while hidden.
			if (getUserVisibleHint()) {
				mPager.setCurrentItem(msg.what);//也就是刷新的第几页  
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Asks the server for an available online-service member on a worker thread. mHandler's
	 * Get_OnlineWaiterInfo case opens the chat with that member.
	 */
	public void getOnlineWaiter() {
		
		new Thread(){
			@Override
			public void run() {
				JSONObject json = null;
				HashMap<String, String> param = new HashMap<String, String>();
				// The token and result type go in the URL itself, so the parameter map passed
				// along is empty.
				json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/common/chat/onlineService?resultType=json&token=" + PublicParams.Token, param, null);
				
				Map<String, Object> map = JSONUtil.getMap(json.toString());
		        Message msg = mHandler.obtainMessage(); 
		        msg.what = Get_OnlineWaiterInfo;
		        msg.obj = map; 
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	    System.out.println("HomePageFragment requestCode " + requestCode + "; resultCode " + resultCode);
	    //扫码成功返回，处理二维码
	    if (resultCode == Activity.RESULT_OK && requestCode == 12321) {
	        // The scanning screen returns the scanned text in the qrcode extra of the result
	        // intent. Only a RESULT_OK result with request code 12321 gets here.
	        String qrcode = data.getExtras().getString("qrcode");
	        System.out.println("HomePageFragment qrcode " + qrcode);
	        
	        handleQRCode(qrcode, getString(R.string.invalidQRCode));
	    }
	} 
	
	/**
	 * Pulls handlerType and handler out of a query string by plain text search and passes them to
	 * decodeStr. Input missing any required marker is dropped silently with no message.
	 */
	private void handleQRCode(String qrcode, String invalidMsg) {
		String field = "";
		String handlerType = "";
        
        // A '?' is required. All later searches start from it, so text before the query part is
        // ignored.
        int start = qrcode.indexOf("?");
        if (start == -1) {
			//无效二维码
			return;
		}
        
        field = "handlerType=";
        // For "p?handlerType=APP&handler=X", '?' is at 1 and "handlerType=" is found at 2.
        start = qrcode.indexOf(field, start);
        if (start == -1) {
			//无效二维码
			return;
		}
        // handlerType must be followed by '&'. In the example that '&' is at 17, so the type is
        // substring(14, 17), "APP".
        int end = qrcode.indexOf("&", start);
        if (end == -1) {
			//无效二维码
			return;
		}
        handlerType = qrcode.substring(start + field.length(), end);
        Log.i("", "handlerType=" + handlerType + ";");
        
        String handler_base64 = "";
        field = "handler=";
        // The search starts at "handlerType=", which does not contain "handler=", so it finds the
        // later field: index 18 in the example.
        start = qrcode.indexOf(field, start);
        if (start == -1) {
			//无效二维码
			return;
		}
        // Everything after "handler=" up to the end of the text is taken as Base64, so handler
        // must be the last parameter. In the example this gives "X".
        handler_base64 = qrcode.substring(start + field.length(), qrcode.length());
        Log.i("", "handler_base64=" + handler_base64 + ";");
        byte[] decodeStr = Base64.decode(handler_base64);
        Log.i("", "解密数据：" + new String(decodeStr));
        
        decodeStr(handlerType, decodeStr, invalidMsg);
	}

	/**
	 * Acts on a decoded payload according to its type. APP payloads are JSON commands, URL opens
	 * the in-app WebViewActivity, and EXT_URL opens an ACTION_VIEW intent for another app. Any
	 * other type does nothing.
	 */
	private void decodeStr(String handlerType, byte[] decodeStr, String invalidMsg) {
		Intent intent = null;
		Bundle bundle = null;
        // APP payloads are JSON objects with an optional cmd and id. A missing key becomes an
        // empty string, so an absent cmd matches no branch.
        if (handlerType.equals("APP")) {
			//解析json，map
        	Map<String, Object> map = JSONUtil.getMap(new String(decodeStr));
        	String cmd = "";
        	if (map.get("cmd") == null) {
				cmd = "";
			}
        	else {
        		cmd = map.get("cmd").toString();
			}
        	String id = "";
        	if (map.get("id") == null) {
				id = "";
			}
        	else {
        		id = map.get("id").toString();
			}
        	
        	Log.i("", "cmd=" + cmd + ", id=" + id);
        	
        	if (cmd.equals("hospitalPage")) {
        		//id 医院id
        		bundle = new Bundle();
            	bundle.putString("hosID", id);
			}
        	else if (cmd.equals("departmentPage")) {
        		//id 科室id
        		bundle = new Bundle();
            	bundle.putString("departmentID", id);
			}
        	else if (cmd.equals("doctorPage")) {
        		//id 医生memberID
        		//add friend as doctor
        		bundle = new Bundle();
        		bundle.putString("memberID", id);
        		// Sends a forced friend request for the scanned doctor. The progress dialog and
        		// result toast are handled by addFriend and mHandler.
        		addFriend(id, "doctorPage");
			}
        	else if (cmd.equals("userPage")) {
        		// Sends the same friend request, with cmd userPage telling the server the scanned
        		// id is a user.
        		addFriend(id, "userPage");
			}
        	else if (cmd.equals("article")) {
        		//id 文章id
        		bundle = new Bundle();
            	bundle.putString("id", id);
			}
        	else if (cmd.equals("doctorWork")) {
        		//待接诊
			}
        	else if (cmd.equals("doctorBalance")) {
        		//医生个人账户
        		startActivity(new Intent(getActivity(), AccountPasswordActivity.class));
			}
        	else if (cmd.equals("doctorExpsGift")) {
        		//自由收入：打赏
        		startActivity(new Intent(getActivity(), AccountPasswordActivity.class));
			}
        	else if (cmd.equals("doctorReferralReward")) {
        		//自由收入：推荐
        		startActivity(new Intent(getActivity(), AccountPasswordActivity.class));
			}
        	else if (cmd.equals("orderBedManage")) {
        		//床位管理
        		startActivity(new Intent(getActivity(), AboutBedManagementMainActivity.class));
			}
        	else if (cmd.equals("transfer")) {
        		//转诊
			}
        	else if (cmd.equals("ordersDetail")) {
				// 医生 订单，待接诊、查看
				// 需要参数：orderID, orderType
				if (map.containsKey("orderID") && map.containsKey("orderType")) {
					
					// Both keys are checked above, so these toString() calls only run when the
					// entries exist.
					String orderID = map.get("orderID").toString();
					// orderType must be an integer string; anything else makes parseInt throw
					// NumberFormatException.
					Integer orderType = Integer.parseInt(map.get("orderType").toString());
					// Type 1 orders are completed on the server at once with no screen. Every
					// other type opens OrderDetailActivity with orderID and orderType.
					if (orderType == 1) {
						//orderType为1时直接完成订单
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("orderType", "" + orderType);
						param.put("orderID", orderID);
						
						// Only orderType and orderID are sent; completeOrder adds resultType and
						// token.
						completeOrder(param);
					}
					else {
						//其余类型打开订单详情
						bundle = new Bundle();
	    				bundle.putString("orderID", orderID);
	    				bundle.putInt("orderType", orderType);
						startActivity(new Intent(getActivity(), OrderDetailActivity.class).putExtras(bundle));
					}
				}
			}
        	else if (cmd.equals("ordersExecute")) {
        		// 医生 订单，已接诊、执行
        		// 需要参数：orderID, orderType
        		if (map.containsKey("orderID") && map.containsKey("orderType")) {
        			// Unlike ordersDetail, every order type here opens the detail screen. Nothing
        			// is completed automatically.
        			String orderID = map.get("orderID").toString();
					Integer orderType = Integer.parseInt(map.get("orderType").toString());
					bundle = new Bundle();
    				bundle.putString("orderID", orderID);
    				bundle.putInt("orderType", orderType);
					startActivity(new Intent(getActivity(), OrderDetailActivity.class).putExtras(bundle));
				}
			}
        	else if (cmd.equals("searchDoctor")) {
        		//医生——查询医学信息
			}
        	else if (cmd.equals("bedApply")) {
        		//申请病床
			}
        	else if (cmd.equals("userOrders")) {
        		//用户——医生订单列表
			}
        	else if (cmd.equals("userBalance")) {
        		//用户——账户
			}
        	else if (cmd.equals("userPoint")) {
        		//用户——积分
			}
        	else if (cmd.equals("userReferralReward")) {
        		//用户——推荐优惠
			}
		}
        else if (handlerType.equals("URL")) {
        	// The decoded bytes are used as the URL, turned into a String with the platform
        	// default charset.
        	final String URL = new String(decodeStr);
        	startActivity(new Intent(getActivity(), WebViewActivity.class).putExtra("URL", URL));
		}
        else if (handlerType.equals("EXT_URL")) {
        	// ACTION_VIEW with the parsed URI lets the system pick an outside handler, such as a
        	// browser, for the link.
        	final String EXT_URL = new String(decodeStr);
        	intent = new Intent();
        	intent.setAction("android.intent.action.VIEW");  
        	Uri content_url = Uri.parse(EXT_URL);    
        	intent.setData(content_url);   
        	startActivity(intent);
        }
	}
	
	/**
	 * Shows a blocking progress dialog, then calls the friend-request endpoint off the main
	 * thread. The QR_ADD_USER_FRIEND result hides the dialog and toasts the outcome.
	 */
	private void addFriend(final String friendID, final String cmd) {
		// Opened on the calling thread before the worker starts, so it shows before any reply can
		// arrive to close it.
		showProgressDialog("扫描完成，正在添加好友中……");
		new Thread(){
			@Override
			public void run() {
				JSONObject json = null;
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("memberID", friendID);
				param.put("cmd", cmd);
				json = HttpHelper.HttpGetConnHelp(getActivity(), "/api/doctor/friend/addFriendForceAsDoctor?resultType=json&token=" + PublicParams.Token, param, null);
				
				Map<String, Object> map = JSONUtil.getMap(json.toString());
		        Message msg = mHandler.obtainMessage(); 
		        msg.what = QR_ADD_USER_FRIEND;
		        msg.obj = map; 
				mHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Holds only the most recent dialog, because each showProgressDialog call replaces the field.
	 */
	CustomProgress progressDialog = null;
	private void showProgressDialog(String text) {
		progressDialog= new CustomProgress(getActivity(), text, true);
		progressDialog.startProgressDialog();
	}
	
	private void hideProgressDialog() {
		// Guards against a hide before any dialog has been shown.
		if (progressDialog != null) {
			progressDialog.stopProgressDialog();
		}
	}
}
