/*
 * Shows the choices passed in the "Item" extra and returns the user's choice as an activity result
 * with code 8192. The "Flag" extra sets the title and the mode. With 4119, rows have checkboxes
 * and an OK button returns the edited boolean array that came in as "Check_state". Any other flag
 * returns the tapped row's index at once. Both results use the "Index" extra.
 */
package cn.dalrinex;

import adapter.AdapterSelectMulti;
import adapter.AdapterSelectSingle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class SelectActivity extends Activity implements View.OnClickListener,AdapterView.OnItemClickListener
{
	private String TAG= "dalrinex";
	private Context mContext;
		
	private int Flag;
	private String itemArray[]= null;
	private int[] itemArrayID;
	
	private TextView mTitle;
	private Button selectOk;
	private ListView mListView;
	private AdapterSelectMulti mAdapterMulti;
	private AdapterSelectSingle mAdaptersSingle;
	
	private boolean[] config_check_state;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mContext= this;
		setContentView(R.layout.activity_select);
		
       	// Defaults to -1 when the extra is missing, which leaves the title empty and uses
       	// single-choice mode.
       	Flag= getIntent().getIntExtra("Flag", -1);
        itemArray= getIntent().getStringArrayExtra("Item");
        
		mTitle= (TextView)findViewById(R.id.select_title);
		mListView= (ListView)findViewById(R.id.select_list);
		selectOk= (Button)findViewById(R.id.select_ok);
		findViewById(R.id.select_back).setOnClickListener(this);
		selectOk.setOnClickListener(this);
		mListView.setOnItemClickListener(this);
		
		initTitle();
		if(Flag== 4119)//多选
		{
			// Edited in place as rows toggle. It must have at least as many entries as itemArray,
			// because row positions index it.
			config_check_state= getIntent().getBooleanArrayExtra("Check_state");
			selectOk.setVisibility(View.VISIBLE);
		}
		else
			selectOk.setVisibility(View.GONE);

		initListView(itemArray, Flag);
	}
	
	private void initTitle()
	{
		String titleString= ""; 
		switch (Flag) 
		{
			case 4115:
					titleString= "选择变速箱类型";
				break;
	
			case 4116:
				titleString= "选择排量";
				break;
			case 4117:
				titleString= "选择可载人数";
				break;
			case 4118:
				titleString= "选择行驶里程";
				break;
			case 4119:
				titleString= "选择车辆配置";
				break;
			case 4120:
				titleString= "选择注册年份";
				break;
			case 4128:
				titleString= "所属银行";
				break;
		}
		mTitle.setText(titleString);		
	}

	private void initListView(String[] mitemArray, int flag)
	{
		if(mitemArray!= null)
		{
			if(flag== 4119) //多选
			{
				mAdapterMulti= new AdapterSelectMulti(mitemArray, mContext, config_check_state);
				mListView.setAdapter(mAdapterMulti);
			}
			else
			{
				mAdaptersSingle= new AdapterSelectSingle(mitemArray, mContext);
				mListView.setAdapter(mAdaptersSingle);
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
	{
		// The intent only carries the result data; setResult does not start this activity.
		Intent mIntent= new Intent(mContext, OwnerCarBasicActivity.class);
		if(Flag== 4119) //多选
		{
			// The checkbox state is copied into both the adapter's array and config_check_state,
			// so redrawn rows and the returned result agree.
			AdapterSelectMulti.ViewHolder holder = (AdapterSelectMulti.ViewHolder) view.getTag();
			holder.cb.toggle();
			mAdapterMulti.getIsChecked()[position] = holder.cb.isChecked();
			config_check_state[position] = holder.cb.isChecked();
		}
		else
		{
			// Single-choice mode returns the tapped position and closes the screen right away.
			mIntent.putExtra("Index", position);
			setResult(8192, mIntent);
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.select_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.select_ok:
			// In multi-choice mode, only OK sets a result. The back button and onBackPressed
			// finish without one.
			if(Flag==4119){
				Intent mIntent= new Intent(mContext, OwnerCarBasicActivity.class);
				mIntent.putExtra("Index", config_check_state);
				setResult(8192, mIntent);
			}
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
