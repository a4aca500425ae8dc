/*
 * Lets the user pick a car brand and then, unless started from search, a model of that brand,
 * reading rows through DBM and returning the choice to the caller. init reads the Flag and
 * FromSearch extras, sets the title and loads brands first whatever Flag holds. A brand tap either
 * returns brand_id and brand_name at once or switches Flag to the model step and reloads the
 * shared mData list from car_category. mData backs the adapter and is also indexed by tapped
 * positions, so each reload builds a new adapter. A model tap returns brand and category extras
 * with result code 8192.
 */
package cn.dalrinex;

import adapter.AdapterCarSelect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import database.DBM;

import entity.CAR;

import java.util.ArrayList;

import widget.SideBar;

public class SelectCarActivity extends Activity implements View.OnClickListener,SideBar.OnTouchingLetterChangedListener
																					,AdapterView.OnItemClickListener{
	private Context mContext;
	public DBM mDBM;
	private SideBar selectCarSideBar;
	private ImageView selectCarBack;
	private TextView selectCarTitle;
	private AdapterCarSelect mCarAdapter;
	private ListView mCarList;
	private ArrayList<CAR> mData;
	private int Flag;//4113->添加车辆选择品牌  4114->添加车辆选择车型  4129->切换城市
	private boolean isFromSearchMode;
	
	/**
	 * Set from the tapped brand row in onItemClick and kept for the model step, where it filters
	 * car_category and is sent back again with the model.
	 */
	public int BrandID;
	public String BrandName;
	public int CategoryID;
	public String CategoryName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_select_car);
		
		init();
	}

	private void init()
	{
		selectCarBack = (ImageView) findViewById(R.id.selectCarBack);
		selectCarTitle = (TextView) findViewById(R.id.selectCarTitle);
		mCarList = (ListView) findViewById(R.id.selectCarList);
		selectCarSideBar = (SideBar) findViewById(R.id.selectCarSideBar);
		
		selectCarBack.setOnClickListener(this);
		selectCarSideBar.setOnTouchingLetterChangedListener(this);
		mCarList.setOnItemClickListener(this);
		
		mData = new ArrayList<CAR>();
		// A missing extra gives -1, which initTitle ignores and onItemClick matches to no case, so
		// taps then do nothing.
		Flag = getIntent().getIntExtra("Flag", -1);
		
		isFromSearchMode = getIntent().getBooleanExtra("FromSearch", false);
		
		initTitle(Flag);
		initBrand();
	}
	
	
	private void initBrand()
	{
		// Each load builds a new DBM for its table and replaces mDBM.
		mDBM = new DBM(mContext,"car_brand");
	    Cursor c = mDBM.queryAll();
	    mData.clear();
	    // With no cursor or no rows, mData stays empty and no adapter is set, so mCarAdapter stays
	    // null.
	    if(c == null) return;
		if(c.moveToFirst()){
			do{
				CAR car = new CAR();
				// Columns are read by index, 0 id, 1 name and 2 letters, so the table's column
				// order must match.
				car.setId(c.getInt(0));
				car.setName(c.getString(1));
				car.setLetters(c.getString(2));
				mData.add(car);
			
			}while(c.moveToNext());
			
			mCarAdapter = new AdapterCarSelect(mContext,mData);
			mCarList.setAdapter(mCarAdapter);
		}
	}
	
	private void initCategory()
	{
		mDBM = new DBM(mContext,"car_category");
	    // Filters car_category on brand_id equal to the stored BrandID, passed as text; for
	    // example, BrandID 12 is sent as "12".
	    Cursor c = mDBM.query(new String[]{"brand_id"},
									new String[]{BrandID+""});
	    mData.clear();
	    if(c == null) return;
		if(c.moveToFirst()){
			do{
				CAR car = new CAR();
				// Model rows take id and name from columns 1 and 2, not 0 and 1, and no letters
				// are read.
				car.setId(c.getInt(1));
				car.setName(c.getString(2));
				mData.add(car);
			
			}while(c.moveToNext());
			// The model list has no letter sections, so the sidebar is hidden for it.
			selectCarSideBar.setVisibility(View.GONE);
			mCarAdapter = new AdapterCarSelect(mContext,mData);
			mCarList.setAdapter(mCarAdapter);
		}
	}
	
	
	private void initTitle(int index)
	{
		switch (index) {
		case 4113:
			selectCarTitle.setText("选择车辆品牌");
			break;
		case 4114:
			selectCarTitle.setText("选择车辆型号");
			break;

		default:
			break;
		}
		
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.selectCarBack:
				finish();
				// Called right after finish so the closing uses the slide animations.
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			break;

		default:
			break;
		}
	}
	@Override
	public void onTouchingLetterChanged(String s) {
		// Asks the adapter for the first row of the touched letter's section; -1 means no such
		// row, and the list is left where it is.
		int position = mCarAdapter.getPositionForSection(s.charAt(0));
		if(position != -1){
			mCarList.setSelection(position);
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i;
		switch(Flag)
		{
			case 4113:
				// position indexes mData directly, which matches the list because the adapter
				// holds the same list.
				BrandID = mData.get(position).getId();
				BrandName = mData.get(position).getName();
				if(isFromSearchMode)
				{
					i = new Intent(mContext,SearchActivity.class);
					i.putExtra("brand_id", BrandID);
					i.putExtra("brand_name", BrandName);
					// setResult sends these extras to whichever activity started this one; the
					// SearchActivity class only names the Intent's component.
					setResult(8192, i);
					this.finish();
					overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
				}
				else
				{
					// Changing Flag here makes the next tap take the 4114 branch, reusing the
					// BrandID just stored.
					Flag = 4114;
					initTitle(Flag);
					initCategory();
				}
				
			break;
			
			case 4114:
				i = new Intent(mContext,OwnerCarBasicActivity.class);
				i.putExtra("brand_id", BrandID);
				i.putExtra("brand_name", BrandName);
				i.putExtra("category_id", mData.get(position).getId());
				i.putExtra("category_name", mData.get(position).getName());
				setResult(8192, i);
				finish();
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			break;
			
			case 4129:
				i = new Intent(mContext,MainActivity.class);
				i.putExtra("city", mData.get(position).getName());
				i.putExtra("lon", mData.get(position).getLon());
				i.putExtra("lat", mData.get(position).getLat());
				setResult(8192, i);
				finish();
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			break;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		
	}
}
