/*
 * Displays the read-only configuration of the car held in app state as mCar_current, by filling
 * text fields and revealing hidden layouts. All work happens once in onCreate through initView.
 * Back navigation, either the hardware back button or con_back, finishes with a slide animation.
 * The request queue is created on start and stopped in onDestroy.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import constants.APP;

import entity.CARINFO;

import opt.APPTools;

public class CarConfigActivity extends Activity implements View.OnClickListener {
    private APP mApp;
    private Context mContext;
    private RequestQueue mQueue;
    /**
     * Captured once in onCreate; if it is null, the screen keeps its default layout with nothing
     * filled in.
     */
    private CARINFO mCarDetail;// 车辆详情

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_config);
        mContext = this;
        mApp = (APP) getApplication();
        mQueue = Volley.newRequestQueue(mContext);
        findViewById(R.id.con_back).setOnClickListener(this);
        mCarDetail = mApp.mCar_current;
        initView();
    }

    private void initView() {
        if (mCarDetail == null) {
            return;
        }
        // A gearbox value of 1 shows con_shoudong_layout, and any other value shows
        // con_auto_layout.
        if (mCarDetail.gearbox == 1) {
            findViewById(R.id.con_shoudong_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.con_auto_layout).setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.con_mile)).setText(APPTools.getMilesByIndex(mContext, mCarDetail.miles));
        ((TextView) findViewById(R.id.con_oil)).setText(APPTools.getDischargeByIndex(mContext, mCarDetail.displacement));
        ((TextView) findViewById(R.id.con_year)).setText(mCarDetail.license_date + "年");
        ((TextView) findViewById(R.id.con_cap)).setText("可载" + mCarDetail.capacity + "人");
        // configuration must be non-null here. Each digit 1 to 5 is found by substring match and
        // reveals one layout, not in numeric order: 1 maps to con_5, 2 to con_4, 3 to con_2, 4 to
        // con_1 and 5 to con_3. For example, "1,3" shows con_5_layout and con_2_layout.
        if (mCarDetail.configuration.contains("1")) {
            findViewById(R.id.con_5_layout).setVisibility(View.VISIBLE);
        }
        if (mCarDetail.configuration.contains("2")) {
            findViewById(R.id.con_4_layout).setVisibility(View.VISIBLE);
        }
        if (mCarDetail.configuration.contains("3")) {
            findViewById(R.id.con_2_layout).setVisibility(View.VISIBLE);
        }
        if (mCarDetail.configuration.contains("4")) {
            findViewById(R.id.con_1_layout).setVisibility(View.VISIBLE);
        }
        if (mCarDetail.configuration.contains("5")) {
            findViewById(R.id.con_3_layout).setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops this screen's own queue so its dispatcher threads end with the activity.
        mQueue.stop();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.con_back:
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            break;
        }
    }

}
