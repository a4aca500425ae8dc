/*
 * Full-screen image pager. It reads an imgData URL array and a start index from the intent and
 * keeps only the non-empty URLs. It adds one dot per image and gives the same list to a
 * PagerAdapter that creates zoomable PhotoViews on demand. Page changes move the highlighted dot.
 * HackyViewPager's locked flag is saved with the instance state and restored in onCreate.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import uk.co.senab.photoview.PhotoView;

import java.util.ArrayList;

import tools.ImageLoaderUtil;

import widget.HackyViewPager;

/**
 * 显示大图界面
 * 
 */
public class ShowBigImgActivity extends Activity implements View.OnClickListener,
		ViewPager.OnPageChangeListener {
	private ImageView showBigImgBack;
	private HackyViewPager mViewPager;
	private Context mContext;
	/**
	 * Raw intent array; the caller must supply it, because onCreate reads its length.
	 */
	private String[] imgData;
	/**
	 * Non-empty URLs only; pages and dots share these indices.
	 */
	private ArrayList<String> mImgUrlData;
	private LinearLayout showBigImgDotLayout;
	private static final String ISLOCKED_ARG = "isLocked";
	/**
	 * Start page, 0 when absent; used as a position in mImgUrlData for both the pager and the
	 * dots.
	 */
	private int index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_show_big_img);
		showBigImgBack = (ImageView) findViewById(R.id.showBigImgBack);
		mViewPager = (HackyViewPager) findViewById(R.id.showBigImgViewPager);
		showBigImgDotLayout = (LinearLayout) findViewById(R.id.showBigImgDotLayout);
		showBigImgBack.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(this);
		imgData = getIntent().getStringArrayExtra("imgData");
		index = getIntent().getIntExtra("index", 0);
		mImgUrlData = new ArrayList<>();
		// Empty entries are dropped, e.g. {"a", "", "b"} gives two pages and two dots.
		for (int i = 0; i < imgData.length; i++) {
			if (!TextUtils.isEmpty(imgData[i])) {
				mImgUrlData.add(imgData[i]);
			}
		}
		ArrayList<View> views = new ArrayList<>();
		// Each URL gets a 20x20 dot with 5 px side margins, drawn as unselected at first.
		for (int i = 0; i < mImgUrlData.size(); i++) {
			PhotoView pv = new PhotoView(mContext);
			ImageLoaderUtil.loadImage(mImgUrlData.get(i), pv);// 显示图片
			views.add(pv);
			ImageView dot = new ImageView(mContext);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
			layoutParams.setMargins(5, 0, 5, 0);
			dot.setLayoutParams(layoutParams);
			dot.setImageResource(R.drawable.no);
			showBigImgDotLayout.addView(dot);
		}
		// A single image gets no highlight. An out-of-range index gives a null child, so no dot is
		// highlighted.
		if (showBigImgDotLayout.getChildCount()>1) {
			if (showBigImgDotLayout.getChildAt(index)!=null) {
				((ImageView) showBigImgDotLayout.getChildAt(index))
						.setImageResource(R.drawable.dot);
			}
		}
		mViewPager.setAdapter(new SamplePagerAdapter(mImgUrlData));
		mViewPager.setCurrentItem(index);
		// Restores the locked flag that onSaveInstanceState stored under ISLOCKED_ARG.
		if (savedInstanceState != null) {
			boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG,
					false);
			mViewPager.setLocked(isLocked);
		}
	}

	private boolean isViewPagerActive() {
		return (mViewPager != null && mViewPager instanceof HackyViewPager);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (isViewPagerActive()) {
			outState.putBoolean(ISLOCKED_ARG,
					mViewPager.isLocked());
		}
		else {
			outState.putBoolean(ISLOCKED_ARG, !mViewPager.isLocked());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Only the back image has this listener, so any click closes the viewer.
	 */
	@Override
	public void onClick(View v) {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * Pages are created in instantiateItem and removed in destroyItem. The PhotoView itself is the
	 * page key, so isViewFromObject compares identity.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private ArrayList<String> mImgData;

		public SamplePagerAdapter(ArrayList<String> imgData) {
			mImgData = imgData;
		}

		@Override
		public int getCount() {
			return mImgData.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			ImageLoaderUtil.loadImage(mImgData.get(position), photoView);// 显示图片
			// Each page fills the pager's width and wraps its height.
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);// 将图片添加进ViewPager
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int pos, float arg1, int arg2) {
	}

	/**
	 * Highlights the dot at the new position and resets all the others.
	 */
	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < showBigImgDotLayout.getChildCount(); i++) {
			ImageView iv = (ImageView) showBigImgDotLayout.getChildAt(i);
			if (i == position) {
				iv.setImageResource(R.drawable.dot);
			} else {
				iv.setImageResource(R.drawable.no);
			}
		}
	}
	
	/**
	 * Leaves with the reverse slide animation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

}
