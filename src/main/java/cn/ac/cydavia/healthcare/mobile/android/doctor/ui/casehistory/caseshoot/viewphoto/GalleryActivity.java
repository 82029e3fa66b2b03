/*
 * Shows a full-screen, swipeable set of images whose URLs arrive in the launching Intent: "ImgUrl"
 * holds the list, "position" the start page, and "ViewType" equal to "SingleImage" hides the top
 * and bottom bars. onCreate reads these extras and sets the counter. It then builds one PhotoView
 * per URL through initViewList, hands that view list to CustomPageAdapter and opens the pager at
 * the start page. Each image loads asynchronously through the shared ImageLoader.
 * pageChangeListener keeps position and the "current/total" counter button in step with the
 * selected page.
 */
package cn.ac.cydavia.healthcare.mobile.android.doctor.ui.casehistory.caseshoot.viewphoto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.ac.cydavia.healthcare.mobile.android.doctor.R;
import cn.ac.cydavia.healthcare.mobile.android.doctor.util.universalimageloader.ImageLoaderUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册预览
 * */

public class GalleryActivity extends Activity
{

	private ViewPagerFixed pager;
	/**
	 * Built once in onCreate from listViews, so its page count is fixed at the number of URLs
	 * present at that moment.
	 */
	private CustomPageAdapter adapter;
	// 存储ViewPager的view对象
	private ArrayList<View> listViews = null;

	/** 返回 */
	private Button backButton;

	/** 当前 张数/总张数 */
	private Button curViewCountButton;

	/** 顶部栏和底部栏（单图模式下隐藏） */
	private RelativeLayout bottomLayout;
	/**
	 * Hidden together with bottomLayout when ViewType is "SingleImage"; otherwise both stay
	 * visible.
	 */
	private RelativeLayout headView;

	/** 大图显示url */
	private List<String> urlList = new ArrayList<String>();

	private Intent intent;
	/**
	 * Index of the page on screen, first taken from the "position" extra (default 0), then updated
	 * by pageChangeListener.
	 */
	private int position;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call and the fullscreen
		// flag come before the layout is inflated.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 隐藏状态栏
		setContentView(R.layout.plugin_camera_gallery);

		headView = (RelativeLayout) this.findViewById(R.id.headview);
		bottomLayout = (RelativeLayout) this.findViewById(R.id.bottom_layout);
		backButton = (Button) this.findViewById(R.id.gallery_back);
		curViewCountButton = (Button) this.findViewById(R.id.send_button);
		// 返回按钮监听
		backButton.setOnClickListener(new BackListener());

		intent = getIntent();
		// String.valueOf turns a missing extra into the text "null", so an absent ViewType
		// compares as not equal instead of throwing.
		if(String.valueOf(intent.getStringExtra("ViewType")).equals("SingleImage"))
		{
			headView.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		}
		urlList = (List<String>) intent.getExtras().getSerializable("ImgUrl");
		// A missing "ImgUrl" becomes an empty list, so the counter, the view list and the adapter
		// all see a size of 0.
		if(urlList == null)
		{
			urlList = new ArrayList<String>();
		}
		position = intent.getIntExtra("position", 0);

		// setCurViewCount only reads urlList and the counter button, so it can run before the
		// pager exists.
		setCurViewCount(position);

		pager = (ViewPagerFixed) findViewById(R.id.gallery01);
		pager.setOnPageChangeListener(pageChangeListener);

		// 为ViewPager准备数据
		initViewList(urlList);

		adapter = new CustomPageAdapter(listViews);
		pager.setAdapter(adapter);
		pager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.ui_10_dip));
		// Opens on the requested page; with 5 URLs and position 2 the third image is shown and the
		// counter reads "3/5".
		pager.setCurrentItem(position);
	}

	/**
	 * 为每个图片url生成一个PhotoView
	 * 
	 * @param imgUrlList
	 */
	private void initViewList(List<String> imgUrlList)
	{
		// Views are only ever appended, so calling this again with more URLs would extend the
		// existing list.
		if(listViews == null)
		{
			listViews = new ArrayList<View>();
		}

		for(int i = 0, count = imgUrlList.size(); i < count; i++)
		{
			PhotoView img = new PhotoView(GalleryActivity.this);
			img.setBackgroundColor(0xff000000);

			// displayImage returns at once and fills img later; the listener fades the bitmap in
			// over 500 ms only when one was actually delivered.
			ImageLoader.getInstance().displayImage(imgUrlList.get(i), img, ImageLoaderUtils.optionsChat, new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					if(loadedImage != null)
					{
						ImageView imageView = (ImageView) view;
						FadeInBitmapDisplayer.animate(imageView, 500);
					}
				}
			});

			img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			listViews.add(img);
		}
	}

	/**
	 * 设置当前浏览数量
	 */
	public void setCurViewCount(int position)
	{
		if(urlList.size() > 0)
		{
			// The counter is one-based; position 0 of 4 URLs shows "1/4".
			curViewCountButton.setText((position + 1) + "/" + urlList.size());
			curViewCountButton.setPressed(false);
			curViewCountButton.setClickable(false);
			curViewCountButton.setTextColor(0xffffffff);
		}
		else
		{
			// With no URLs the text is left as it is and only greyed out; in both branches the
			// button is made non-clickable, so it works purely as a label.
			curViewCountButton.setPressed(false);
			curViewCountButton.setClickable(false);
			curViewCountButton.setTextColor(Color.parseColor("#E1E0DE"));
		}
	}

	/**
	 * 返回按钮监听
	 */
	private class BackListener implements android.view.View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			finish();
		}
	}

	/**
	 * 监听ViewPager滑动
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageScrollStateChanged(int arg0)
		{

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{

		}

		@Override
		public void onPageSelected(int arg0)
		{
			// Fired for every newly selected page, so the counter follows each swipe.
			position = arg0;
			setCurViewCount(position);
		}
	};

	/**
	 * Pages are the prebuilt views themselves, so instantiateItem and destroyItem only attach and
	 * detach them from the pager.
	 */
	class CustomPageAdapter extends PagerAdapter
	{

		private ArrayList<View> viewList;
		private int size;

		/**
		 * 构造函数
		 * 
		 * @param viewList
		 */
		public CustomPageAdapter(ArrayList<View> viewList)
		{
			this.viewList = viewList;
			// Caching the size means later changes to the list are not seen until setListViews is
			// called.
			size = viewList == null ? 0 : viewList.size();
		}

		public void setListViews(ArrayList<View> listViews)
		{
			this.viewList = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		@Override
		public int getCount()
		{
			return size;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the pager drop and re-create every page whenever the adapter
			// reports a data change.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			((ViewPagerFixed) container).removeView((View) viewList.get(position % size));
		}

		@Override
		public void finishUpdate(View container)
		{

		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			// addView throws if the view still has a parent; the exception is dropped and the same
			// view is returned, so the page stays mapped to its object.
			try
			{
				((ViewPagerFixed) container).addView((View) viewList.get(position % size), 0);

			}
			catch(Exception e)
			{
				// 添加失败时忽略，仍返回对应的视图
			}
			// getCount equals size, so position is always below size and the modulo leaves it
			// unchanged, e.g. 3 % 5 is 3.
			return viewList.get(position % size);
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// instantiateItem returns the page view itself, so a reference comparison is enough.
			return view == object;
		}
	}
}
