/*
 * Shows the renter verification screen: the user's phone, avatar and whether renter verification
 * is done, all read from the user held by the application. The view is rebuilt in every onResume,
 * so returning from RenterAuthenBasicActivity reflects a changed flag_renter. Only unverified
 * users get a click listener on the basic entry, which opens that screen. The avatar is requested
 * again through Volley each time the screen resumes.
 */
package cn.dalrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;

import tools.CustomProgressDialog;

public class RenterAuthenActivity extends Activity implements View.OnClickListener{
    private String TAG = "dalrinex";

    private Context mContext;
    private RequestQueue mQueue;
    private String mPhotoPath;
    private APP mApp;

    private CustomProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_renter_authen);

        initActivity();
    }

    private void initActivity() {
        // mApp and mQueue are set in onCreate, which runs before the first onResume calls initView
        // and reads them.
        mApp = (APP)this.getApplication();

        mContext = this;
        mQueue = Volley.newRequestQueue(mContext);
        findViewById(R.id.my_identify_back).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // read again on coming back from RenterAuthenBasicActivity, which verifies the renter
        initView();
    }

    private void initView(){
        ((TextView)findViewById(R.id.my_identify_phone)).setText(mApp.mUser.phone);

        // Only a flag of 1 counts as verified; any other value keeps the entry clickable.
        if (mApp.mUser.flag_renter == 1) {
            ((ImageView)findViewById(R.id.my_identify_appro_ed)).setImageResource(R.drawable.renter);
            ((TextView)findViewById(R.id.my_identify_basic_stat)).setText("已认证");
            ((TextView)findViewById(R.id.my_identify_state)).setText("已完成认证");
            // The listener is cleared explicitly because an earlier resume, made while the user
            // was still unverified, may have set it.
            findViewById(R.id.my_identify_basic).setOnClickListener(null);
        }else{
            findViewById(R.id.my_identify_basic).setOnClickListener(this);
        }

        // Requests the large avatar scaled to at most 188 by 188 in ARGB_8888. Errors are ignored,
        // leaving the layout's default image.
        ImageRequest imgRequest = new ImageRequest(
                mApp.mUser.avator_big,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        ((ImageView)findViewById(R.id.my_identify_user)).setImageBitmap(response);
                    }
                }, 188, 188, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        mQueue.add(imgRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.my_identify_back:
                this.finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case R.id.my_identify_basic:
                startActivity(new Intent(mContext,RenterAuthenBasicActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
        }
    }

    /**
     * Closes with the same slide animation as the back button in the layout rather than the
     * default transition.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
