/*
 * Shows every row of the city table, ordered by its letter column, in the car-selection layout
 * with the sidebar hidden, and returns the tapped city to the caller. init wires the back button
 * and list, sets the title and loads rows into mData. mData backs the adapter and is indexed
 * directly by the tapped position. A tap sends the city's name, lon, lat and code back with result
 * code 8192 and closes with a slide animation.
 */
package cn.dalrinex;

import adapter.AdapterCitySelect;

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

import entity.CITY;

import java.util.ArrayList;

public class SelectCityActivity extends Activity implements View.OnClickListener
																					,AdapterView.OnItemClickListener{
	private Context mContext;
	public DBM mDBM;
	private ImageView selectCarBack;
	private TextView selectCarTitle;
	private AdapterCitySelect mCityAdapter;
	private ListView mCarList;
	private ArrayList<CITY> mData;
	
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
		// The shared layout includes the letter sidebar, which is hidden here because no letter
		// listener is attached.
		View mSideBar = findViewById(R.id.selectCarSideBar);
		mSideBar.setVisibility(View.GONE);
		
		selectCarBack.setOnClickListener(this);
		mCarList.setOnItemClickListener(this);
		
		mData = new ArrayList<CITY>();
		selectCarTitle.setText("请选择城市");
		initCity();
	}
	
	
	private void initCity()
	{
		mDBM = new DBM(mContext,"city");
		// A new DBM for the city table replaces mDBM, and its rows come back sorted by the letter
		// column.
		Cursor c = mDBM.queryAllorderby("letter");
	    mData.clear();
	    // With no cursor or no rows, mData stays empty and no adapter is set, so the list shows
	    // nothing.
	    if(c == null) return;
		if(c.moveToFirst()){
			do{
				CITY city = new CITY();
				// Columns are read by index 0 to 5 as id, name, letters, lon, lat and code, so the
				// table's column order must match.
				city.setId(c.getInt(0));
				city.setName(c.getString(1));
				city.setLetters(c.getString(2));
				city.setLon(c.getString(3));
				city.setLat(c.getString(4));
				city.setCode(c.getString(5));
				mData.add(city);
			}while(c.moveToNext());
			mCityAdapter = new AdapterCitySelect(mContext,mData);
			mCarList.setAdapter(mCityAdapter);
		}
	}
	
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.selectCarBack:
				finish();
				overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// MainActivity only names the Intent's component; setResult delivers these extras to
		// whichever activity started this one.
		Intent intent = new Intent(mContext,MainActivity.class);
		intent.putExtra("city", mData.get(position).getName());
		intent.putExtra("lon", mData.get(position).getLon());
		intent.putExtra("lat", mData.get(position).getLat());
		intent.putExtra("code", mData.get(position).getCode());
		setResult(8192, intent);
		finish();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
		
	}
}
