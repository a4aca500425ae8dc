/*
 * Collects three document photos and submits them for renter verification. Tapping a slot calls
 * SelectPic, which records the slot in mViewIndex and starts the camera or the gallery.
 * onActivityResult passes either result to the crop, which writes a 4:3, 800x600 JPEG into the
 * temp file named by imageUri, and the crop's result starts AnsyUpLoad. The upload stores the
 * returned image URL in mImgUrl at mViewIndex and shows it in that slot, so mViewIndex must not
 * change between picking and the end of the upload. Once all three URLs are set, the confirm
 * button posts them; on success the user is marked as a renter and the screen swaps to the
 * approved layout.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.CustomProgressDialog;
import tools.ImageLoaderUtil;
import tools.UploadUtil;
import tools.UtilsTools;

/**
 * 约客认证：上传身份证、驾驶证、信用证明照片后提交认证，成功后 mApp.mUser.flag_renter 置1，
 * 并显示认证完成页（activity_renter_authen_drivelicense）
 */
public class RenterAuthenBasicActivity extends Activity implements View.OnClickListener {

	private String TAG = "dalrinex";
	private Context mContext;
	private APP mApp;
	private RequestQueue mQueue;
	private CustomProgressDialog progressDialog = null;

	/**
	 * One temp file serves three steps: the camera writes to it, the crop writes to it, and the
	 * upload reads from it.
	 */
	private Uri imageUri;
	/**
	 * Slot (0 to 2) of the photo in progress; it indexes mViewArray, mImgType and mImgUrl
	 * together, so the three arrays must keep the same order.
	 */
	private int mViewIndex;
	private int[] mViewArray = new int[] { R.id.renter_car_authen_id,
			R.id.renter_car_authen_drive_lic, R.id.renter_car_authen_credit };
	private int[] mImgType = new int[] { 6, 7, 8 };// 6身份证，7驾驶证，8信用证明
	/**
	 * Uploaded image URL for each slot; the initial empty string means that slot has no photo yet.
	 */
	private String[] mImgUrl = new String[] { "", "", "" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_renter_authen_id);
		mApp = (APP) getApplication();
		mQueue = Volley.newRequestQueue(mContext);
		imageUri = Uri.parse(SysConfig.IMAGE_FILE_URI);
		findViewById(R.id.renter_car_authen_back).setOnClickListener(this);
		findViewById(R.id.renter_car_authen_ok).setOnClickListener(this);
		for (int i = 0; i < 3; i++) {
			findViewById(mViewArray[i]).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.renter_car_authen_back:
		// These two ids belong to the layout set by showApproved, so they only fire after a
		// successful submission.
		case R.id.authen_drivelic_back:
		case R.id.authen_drivelic_ok:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.renter_car_authen_ok:
			// A slot counts as filled only when its URL is longer than one character, so any slot
			// still at its initial empty value shows the prompt and nothing is sent.
			if (mImgUrl[0].length() > 1 && mImgUrl[1].length() > 1 && mImgUrl[2].length() > 1) {
				API_user_authentication();
			} else {
				new AlertDialog.Builder(mContext).setMessage("请将资料补充完整")
						.setNegativeButton("确定", null).show();
			}
			break;
		case R.id.renter_car_authen_id:
			SelectPic(0);
			break;
		case R.id.renter_car_authen_drive_lic:
			SelectPic(1);
			break;
		case R.id.renter_car_authen_credit:
			SelectPic(2);
			break;
		default:
			break;
		}
	}

	/**
	 * 提交约客认证
	 */
	private void API_user_authentication() {
		// The dialog stays up until one of the two listeners calls stopProgressDialog.
		startProgressDialog();
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/user/authentication", new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.i(TAG, response);
				stopProgressDialog();
				// Success is any body that contains "succ"; other bodies are parsed as JSON for an
				// errormsg, and a body that is not JSON is only logged.
				if (response.contains("succ")) {
					// Sets the flag on the shared user object so that other screens see it, for
					// example UserDetailActivity, which shows the renter badge when this is 1.
					mApp.mUser.flag_renter = 1;
					showApproved();
				} else {
					try {
						JSONObject jo = new JSONObject(response);
						if (jo.has("errormsg")) {
							UtilsTools.MsgBox(mContext, jo.getString("errormsg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				stopProgressDialog();
				Log.e("TAG", error.getMessage(), error);
				UtilsTools.MsgBox(mContext, "网络错误");
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls this when it builds the body, so the three URLs are read at send
				// time.
				Map<String, String> map = new HashMap<String, String>();
				map.put("uid", mApp.mUser.uid);
				map.put("img_idcard", mImgUrl[0]);
				map.put("img_drivelicense", mImgUrl[1]);
				map.put("img_credit", mImgUrl[2]);
				return map;
			}
		};
		mQueue.add(stringRequest);
	}

	/**
	 * 认证完成页
	 */
	private void showApproved() {
		// Replaces the whole view tree, which removes the photo slots and the confirm button; the
		// back and ok buttons of the new layout both finish through onClick.
		setContentView(R.layout.activity_renter_authen_drivelicense);
		((ImageView) findViewById(R.id.authen_drivelic_appro_ed)).setImageResource(R.drawable.renter);
		findViewById(R.id.authen_drivelic_back).setOnClickListener(this);
		findViewById(R.id.authen_drivelic_ok).setOnClickListener(this);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled camera, gallery or crop returns here and leaves that slot's URL unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 0x1050:// 相册
			// The gallery returns the picked image's own URI; the crop reads from it but still
			// writes its output to imageUri.
			cropImageUri(data.getData(), 4, 3, 800, 600);
			break;
		case 0x1051:// 拍照
			cropImageUri(imageUri, 4, 3, 800, 600);
			break;
		case 0x1052:// 裁切完成，上传
			new AnsyUpLoad().execute();
			break;
		default:
			break;
		}
	}

	public class AnsyUpLoad extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			startProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			// For slot 1 this gives Imghost + "/upload/image?type=7&uid=" + the user's uid,
			// because mImgType[1] is 7.
			String UrlStr = SysConfig.Imghost + "/upload/image" + "?type=" + mImgType[mViewIndex]
					+ "&uid=" + mApp.mUser.uid;
			// Turns the temp-file URI into a filesystem path for UploadUtil.
			File f = new File(UtilsTools.getImageAbsolutePath(RenterAuthenBasicActivity.this, imageUri));
			return UploadUtil.uploadFile(f, UrlStr);
		}

		@Override
		protected void onPostExecute(String result) {
			stopProgressDialog();
			imageUri = Uri.parse(SysConfig.IMAGE_FILE_URI);
			// 返回内容含"http"即上传成功，"big"为图片地址
			if (result.contains("http")) {
				try {
					// The URL goes into the slot chosen in SelectPic and is loaded into that
					// slot's view; if the body contains "http" but has no "big" key, the error is
					// only logged and the slot stays empty.
					mImgUrl[mViewIndex] = new JSONObject(result).getString("big");
					ImageLoaderUtil.loadImage(mImgUrl[mViewIndex], (ImageView) findViewById(mViewArray[mViewIndex]));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				UtilsTools.MsgBox(mContext, "上传失败，请重新上传");
			}
		}
	}

	/**
	 * 0拍照，1从相册选择，2取消
	 */
	private void SelectPic(int index) {
		// Saved before the dialog opens, because the camera, crop and upload steps that follow all
		// read it to know which slot they fill.
		mViewIndex = index;
		View mDialogview = LayoutInflater.from(this).inflate(R.layout.mdialog_pick_little, null);
		// Makes the dialog as wide as the screen.
		mDialogview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
		ListView mPickListView = (ListView) mDialogview.findViewById(R.id.mdialog_pick_list);
		((TextView) mDialogview.findViewById(R.id.mdialog_pick_title)).setText("上传证件照片");
		mPickListView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.item_textview_2,
				new String[] { "现在拍摄", "从相册选择", "取消" }));
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setView(mDialogview, 0, 0, 0, 0);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
		mPickListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				if (which == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					// With EXTRA_OUTPUT set, the camera writes the full photo to the temp file
					// instead of returning it in the result Intent.
					startActivityForResult(intent, 0x1051);
				}
				if (which == 1) {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					startActivityForResult(intent, 0x1050);
				}
				// Runs for every row, so row 2 (cancel) only closes the dialog.
				dialog.dismiss();
			}
		});
	}

	/**
	 * Asks a crop activity to cut uri to aspectX:aspectY, scale it to outputX by outputY and write
	 * a JPEG into imageUri. With return-data set to false the result carries no bitmap, so the
	 * upload reads the file instead.
	 */
	private void cropImageUri(Uri uri, int aspectX, int aspectY, int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, 0x1052);
	}

	private void startProgressDialog() {
		// Created on demand, because stopProgressDialog drops the instance and the next start has
		// to make a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(mContext);
			progressDialog.setMessage("正在请求数据...请稍候");
		}
		progressDialog.show();
	}

	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
