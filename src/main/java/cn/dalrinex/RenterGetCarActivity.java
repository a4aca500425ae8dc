/*
 * Lets a renter photograph a rented car at pickup and confirm the pickup for the current order
 * held on the application object. On start it fetches the order's stored photo URLs and shows them
 * in thirteen image slots. While the order step is below 1, each slot is clickable and leads
 * through camera or gallery, a 4:3 crop and an upload; the returned large-image URL is then shown
 * in the same slot. The slot being edited is carried in the shared index field across the click,
 * the activity results and the upload task. The confirm button posts the pickup, and on success
 * the Handler advances the order step and closes the screen.
 */
package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tools.BitmapUtils;
import tools.CustomProgressDialog;
import tools.ImageLoaderUtil;
import tools.UploadUtil;
import tools.UtilsTools;

public class RenterGetCarActivity extends Activity implements View.OnClickListener {

	private String TAG = "dalrinex";
	private Context mContext;
	private APP mApp;
	private CustomProgressDialog progressDialog = null;
	private RequestQueue mQueue;
	/**
	 * Copied once from the order in initActivity; the step++ after a confirmed pickup changes the
	 * order object, not this field.
	 */
	private int mStep;
	/**
	 * Holds one URL per slot, 0-based, filled from the keys "1s" to "13s" of the carimage
	 * response.
	 */
	private String[] img_big;
	private int Role;
	private boolean carBodyOk,oilLevelOk;
	/**
	 * Keys are 0-based slot positions. Re-uploading a slot replaces its entry rather than adding
	 * one, so the size counts slots that show an image.
	 */
	private HashMap<Integer, String> map;//记录上传了几张照片
	private Uri imageUri;
	private String mPhotoPath = SysConfig.IMAGE_FILE_Path;
	/**
	 * 1-based slot number set by onClick. The upload sends it as is and subtracts one to reach the
	 * array slot.
	 */
	private int index = -1;
	private String UrlStr;
	/**
	 * Slot view ids in display order; position i here matches img_big[i] and map key i.
	 */
	public int[] mViewArray;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_renter_get_car);
		initActivity();
	}
	
	//初始化Activity
	private void initActivity(){
		mApp = (APP)getApplication();
		mContext = this;
		mQueue = Volley.newRequestQueue(mContext);
		// Defaults to 0 when the caller passes no Role extra.
		Role = getIntent().getIntExtra("Role", 0);
		imageUri = Uri.parse(SysConfig.IMAGE_FILE_URI);
		mStep = mApp.mOrder_current.step;
		map = new HashMap<Integer, String>();
		//用于存放细图的地址
		img_big = new String[13];
		mViewArray = new int[]{
				R.id.get_car_1,R.id.get_car_2,R.id.get_car_3,R.id.get_car_4,
				R.id.get_car_5,R.id.get_car_6,R.id.get_car_7,R.id.get_car_8,
				R.id.get_car_9,R.id.get_car_10,R.id.get_car_11,R.id.get_car_12,R.id.get_car_13
		};
		
		//按钮
		findViewById(R.id.get_car_ok).setOnClickListener(this);
		findViewById(R.id.get_car_back).setOnClickListener(this);
		
		//是承租人创建界面
		if (Role == SysConfig.RENTER) {
			((TextView)findViewById(R.id.get_car_show_tv)).setText("提示：为避免产生不必要的纠纷，请务必认真拍摄车辆照片并上传。如发生车辆刮蹭、油位不满等问题，我们会以您上传的照片，作为直接证据。");							
		}
		//是出租人创建界面
		else {
			(findViewById(R.id.get_car_ok)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.get_car_show_tv)).setText("约客上传的照片，将作为产生纠纷时的直接证据。请您务必和约客共同完成照片拍摄，确保照片的真实性。如有异议，请联系客服。");
		}
		
		
		//按照状态隐藏按钮
		if (mStep>=1) {
			//隐藏底部的按钮
			(findViewById(R.id.get_car_ok)).setVisibility(View.GONE);
		}else {
			// Slots get click listeners only while the step is below 1; from step 1 on, the
			// confirm button is hidden too. For any role other than the renter the button is
			// hidden whatever the step, yet at step 0 the slots stay clickable.
			for (int i = 0; i < mViewArray.length; i++) {
				findViewById(mViewArray[i]).setOnClickListener(this);
			}
		}
		
		// Runs last because the response handler writes into img_big and mViewArray, which must
		// already be allocated.
		initData();
	}
	
	
	//初始化网络数据
	private void initData() {
		startProgressDialog();
		API_order_carimage();
	}
	
	//初始化界面
	private void initView(){
		stopProgressDialog();
		//异步获取图片
		for (int i = 0; i < mViewArray.length; i++) {
			// Skips slots whose URL is empty or a single character.
			if (img_big[i].length()>1) {
				getImageFromNet(i, img_big[i]);
			}
		}

	}
	
	
	
	/**
	 * API : 得到车辆照片
	*/
	private void API_order_carimage() {
		// Plain GET with the order id in the query string.
		StringRequest stringRequest = new StringRequest(SysConfig.APIhost
				+ "/order/carimage?oid="+mApp.mOrder_current.oid, 
				new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// The dialog is dismissed before parsing, so a JSON failure still leaves
						// the screen usable.
						stopProgressDialog();
						try {
							JSONObject jsonResponse = new JSONObject(response);
							// The "image" field is itself a JSON string and is parsed a second
							// time. A missing key from "1s" to "13s" throws, is only printed, and
							// initView is never reached, so no photos load.
							JSONObject json = new JSONObject(jsonResponse.getString("image"));
							//细图地址
							img_big[0] = json.getString("1s");
							img_big[1] = json.getString("2s");
							img_big[2] = json.getString("3s");
							img_big[3] = json.getString("4s");
							img_big[4] = json.getString("5s");
							img_big[5] = json.getString("6s");
							img_big[6] = json.getString("7s");
							img_big[7] = json.getString("8s");
							img_big[8] = json.getString("9s");
							img_big[9] = json.getString("10s");
							img_big[10] = json.getString("11s");
							img_big[11] = json.getString("12s");
							img_big[12] = json.getString("13s");
							// Called only after all thirteen URLs parsed, since initView reads
							// every slot.
							initView();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
			
				}, 
				new Response.ErrorListener(){

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						
						stopProgressDialog();
						Log.e("TAG", volleyError.getMessage(), volleyError);
						UtilsTools.MsgBox(mContext, "网络错误");
						
					}
					
			
				}
				
				);
		
		mQueue.add(stringRequest);
		
	}
	
	

	/**
	 * API : 确认取车
	*/
	private void API_orderfetchcar() {
		// POST whose form body comes from getParams below.
		StringRequest stringRequest = new StringRequest(Request.Method.POST,
				SysConfig.APIhost + "/order/fetchcar", 
				new Response.Listener<String>(){

					@Override
					public void onResponse(String response) {
						Log.i(TAG, response);
						// Success is judged by the substring "succ" anywhere in the raw response,
						// not by a parsed field.
						if (response.contains("succ")) {
							myHandler.obtainMessage(256).sendToTarget();
						} else {
							String msg;
							try {
								JSONObject jo = new JSONObject(response);
								if (jo.has("errormsg")) {
									msg = jo.getString("errormsg");
									UtilsTools.MsgBox(mContext, msg);
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							// Sent even after an errormsg box, so the user sees both messages.
							myHandler.obtainMessage(257).sendToTarget();
						}

					}
			
				}, 
				new Response.ErrorListener(){

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Log.e("TAG", volleyError.getMessage(), volleyError);
						
						UtilsTools.MsgBox(mContext, "网络错误");
					}
			
				}
				){

					@Override
					protected Map<String, String> getParams()
							throws AuthFailureError {
						// The only form field is the order id.
						Map<String, String> map = new HashMap<String, String>();
						map.put("oid", mApp.mOrder_current.oid);
						
						return map;
					}
					
			
		};
		
		mQueue.add(stringRequest);
		
	}
	
	
	//处理确认取车及上传失败的结果
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 256 and 257 come from the fetchcar response. Case 6 dismisses the progress dialog
			// and shows an upload failure.
			switch (msg.what) {
			case 256:
				UtilsTools.MsgBox(mContext, "您已确认取车");
				// Advances the shared order so screens reading mApp.mOrder_current see the pickup
				// as done.
				mApp.mOrder_current.step++;
				finish();
				break;

			case 257:
				UtilsTools.MsgBox(mContext, "确认失败，请重试");
				break;
				
			case 6:
				stopProgressDialog();
				UtilsTools.MsgBox(mContext, "上传失败，请重新上传");
				break;
				
			default:
				break;
			}
		}
	};
		
	
	/**
	 * 
	 * 界面弹出选择框（拍照、相册、取消）
	 */
	private void SelectPic() {

		View mDialogview;
		TextView btn_title;
		ListView mPickListView;
		
		//取得自定义View
		mDialogview = LayoutInflater.from(this).inflate(R.layout.mdialog_pick_little, null);
		//view所占屏幕的百分比
		mDialogview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
		
		// The list positions map to 0 camera, 1 gallery, 2 cancel.
		mPickListView = (ListView)mDialogview.findViewById(R.id.mdialog_pick_list);
		
		btn_title = (TextView)mDialogview.findViewById(R.id.mdialog_pick_title);
		btn_title.setText("添加爱车照片");
		
		mPickListView.setAdapter(new ArrayAdapter<String>(
				mContext, 
				R.layout.item_textview_2,
				new String[]{"现在拍摄","从相册选择","取消"}
				));
		
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setView(mDialogview, 0, 0, 0, 0);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();

		
		// Every choice dismisses the dialog; cancel does nothing else.
		mPickListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int which, long id) {
				//选择1：现在拍摄
				if (which == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  
					// The camera writes its photo to imageUri and returns to the 4177 case in
					// onActivityResult.
					startActivityForResult(intent, 4177);
				}
				//选择2：从相册选择
				if (which == 1) {
					// The aspect and size arguments only become extras on the pick intent; the
					// real 4:3, 800×600 crop happens later in cropImageUri.
					pickImageUri(imageUri, 4, 3, 800, 600);
				}
				dialog.dismiss();	
			}
		});
	}

	
	/**
	 * 通用的对话框
	*/
	private void showMessage(String message) {
		new AlertDialog.Builder(mContext)
		.setMessage(message)
		.setNegativeButton("确定", null)
		.show();
	}

	
	//旋转动画框
	private void startProgressDialog() {
		// Created lazily, because stopProgressDialog discards the instance after dismissing it.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(mContext);
			progressDialog.setMessage("正在请求数据...请稍候");
		}
		progressDialog.show();
	}


	//停止动画框
	private void stopProgressDialog() {
		// The reference is dropped only if the dialog was showing, so a non-showing dialog is
		// reused by the next start.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	
	/**
	 *   异步获取图片
	*/
	public void getImageFromNet(int index, String ImgUrl) {
		// Same length rule as initView, so upload results that are too short never mark a slot as
		// filled.
		if (ImgUrl.length()>1) {
			ImageView imageView = (ImageView) findViewById(mViewArray[index]);
			//加载图片
			ImageLoaderUtil.loadImage(ImgUrl, imageView);
			//记录有几张照片
			map.put(index, ImgUrl);
		}
	}



	@Override
	public void onClick(View v) {
		
		// Slot ids map to index 1 to 13 before the picker opens; the back button finishes with the
		// slide-out animation.
		switch (v.getId()) {
		case R.id.get_car_back:
			finish();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.get_car_1:
			index = 1;
			SelectPic();
			break;
		case R.id.get_car_2:
			index = 2;
			SelectPic();
			break;
		case R.id.get_car_3:
			index = 3;
			SelectPic();
			break;
		case R.id.get_car_4:
			index = 4;
			SelectPic();
			break;
		case R.id.get_car_5:
			index = 5;
			SelectPic();
			break;
		case R.id.get_car_6:
			index = 6;
			SelectPic();
			break;
		case R.id.get_car_7:
			index = 7;
			SelectPic();
			break;
		case R.id.get_car_8:
			index = 8;
			SelectPic();
			break;
		case R.id.get_car_9:
			index = 9;
			SelectPic();
			break;
		case R.id.get_car_10:
			index = 10;
			SelectPic();
			break;
		case R.id.get_car_11:
			index = 11;
			SelectPic();
			break;
		case R.id.get_car_12:
			index = 12;
			SelectPic();
			break;
		case R.id.get_car_13:
			index = 13;
			SelectPic();
			break;
		case R.id.get_car_ok:
			// map counts slots showing an image, whether fetched at start or uploaded here. With
			// none, the user must confirm before the pickup is posted.
			if (map.size()==0) {
				new AlertDialog.Builder(mContext)
				.setTitle("提示")
				.setMessage("您未上传照片，可能会造成不必要的纠纷，是否确认取车?")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						API_orderfetchcar();
					}
				})
				.setNegativeButton("取消", null)
				.setCancelable(false)
				.show();
				
			} else {
				
				API_orderfetchcar();
			}
			break;

		default:
			break;
		}
		
	}

	

	/*
	 * 裁剪图片（Uri操作）
	 */
	private void cropImageUri(Uri uri, int aspectX, int aspectY, int outputX,
			int outputY) {
		// Crops whatever uri is given but always writes the 800×600 JPEG to imageUri, which the
		// upload then reads.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);// 输出图片大小
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		// The result arrives as request 4178, which starts the upload.
		startActivityForResult(intent, 4178);

	}
	
	
	/**
	 * 从相册中取图片Uri
	 */
	private void pickImageUri(Uri uri, int aspectX, int aspectY,
			int outputX, int outputY) {

		// The uri argument is passed only as EXTRA_OUTPUT; the chosen image comes back as
		// data.getData() under request 4176.
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		intent.setType("image/*");

		intent.putExtra("aspectX", aspectX);

		intent.putExtra("aspectY", aspectY);

		intent.putExtra("outputX", outputX);

		intent.putExtra("outputY", outputY);

		intent.putExtra("scale", true);

		intent.putExtra("return-data", false);

		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());

		intent.putExtra("noFaceDetection", false);

		startActivityForResult(intent, 4176);

	}
	
	
	/*
	 * startActivityForResult后返回的内容（启动相机、选择相册）
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both sources end in a crop: gallery 4176 goes straight to cropping, camera 4177 is first
		// reduced and rotated, and crop result 4178 triggers the upload.
		switch (requestCode) {

		case 4176: // 相册
			if (resultCode == RESULT_OK) {
				// The crop is run on the picked gallery Uri, and `EXTRA_OUTPUT` in `cropImageUri`
				// points the result to `imageUri`, the fixed image file.
				cropImageUri(data.getData(), 4, 3, 800, 600);
			}
			break;
			
		case 4177: // 相机
			if (resultCode == RESULT_OK) {
				
				//先得到所拍摄照片的旋转角度，再通过Matrix矩阵将图片转正
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Decodes only the dimensions, so the returned bitmap is null and no pixels are
				// loaded.
				opts.inJustDecodeBounds = true;
				//获取这个图片的宽和高,注意此处的bitmap为null
				Bitmap bitmap = BitmapFactory.decodeFile(mPhotoPath, opts); 
				// Each side is halved: a 4000×3000 photo decodes at 2000×1500.
				opts.inSampleSize = 2;// 设置缩放比例
				opts.inJustDecodeBounds = false;//解码像素
				
				try {					
					bitmap = BitmapFactory.decodeFile(mPhotoPath, opts);//压缩好比例大小后再进行质量压缩
					//得到压缩后后的图片宽高
					int oriWidth = bitmap.getWidth();
					int oriHeight = bitmap.getHeight();
					//缩放比例（宽/高）
					float scaleWidth = 0.8f;
					float scaleHeight = 0.8f;
					
					//返回旋转度
					int degree = BitmapUtils.readPictureDegree(mPhotoPath);
					
					//矩阵缩放
					Matrix matrix = new Matrix();
					matrix.postScale(scaleWidth, scaleHeight);
					matrix.postRotate(degree);//顺时针旋转（度）
					
					//得到旋转后的Bitmap
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,oriWidth,
							oriHeight, matrix, true);
					// 压缩并存入sd卡
					FileOutputStream out =new FileOutputStream(mPhotoPath);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
					out.flush();
					out.close();
					// 使用完后释放Bitmap的空间
					bitmap.recycle();
						
					// Cropping starts only if the rewrite succeeded; any exception or
					// OutOfMemoryError below ends the flow without a crop or upload.
					cropImageUri(imageUri, 4, 3, 800, 600);
			
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError o) {
					
				}
			}
			break;
		
		case 4178: // 裁剪
			if (resultCode == RESULT_OK) {
				
				// Reached only when the crop returns RESULT_OK; a cancelled crop uploads nothing.
				API_upload_image();
			}

			break;

		default:
			break;
		}
	}

	
	
	/**
	 * 上传图片API
	 */
	
	private void API_upload_image() {
		// Runs the upload off the UI thread; onPreExecute and onPostExecute open and close the
		// progress dialog around it.
		AnsyUpLoad AnsyUpLoadTask = new AnsyUpLoad();
		AnsyUpLoadTask.execute();
	}
	
	public class AnsyUpLoad extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			
			startProgressDialog();
		
		}

		@Override
		protected String doInBackground(Void... arg0) {
			//上传地址的参数格式为 URL?key=value&key=value
			UrlStr = SysConfig.Imghost + "/upload/image?type=10"+"&oid="+mApp.mOrder_current.oid+"&orderby="+index;
			// The query sends type=10, the order id and the 1-based slot as orderby (slot 3 gives
			// orderby=3). The file is resolved from imageUri, where the crop wrote its output.
			File f = new File(UtilsTools.getImageAbsolutePath(RenterGetCarActivity.this, imageUri));
			return UploadUtil.uploadFile(f, UrlStr);
		}

		@Override
		protected void onPostExecute(String result) {
			stopProgressDialog();
			// Resets imageUri to the configured file URI before the next pick.
			imageUri = Uri.parse(SysConfig.IMAGE_FILE_URI);
			// Success is judged by the response containing "http".
			if (result.contains("http")) {
				String BigImgUrl;
				try {
					JSONObject json = new JSONObject(result);
					// The "big" URL is shown in array slot index-1, turning the 1-based slot back
					// into a 0-based position, and is recorded in map.
					BigImgUrl = json.getString("big");
					//在外部类中获取图片
					getImageFromNet(index-1, BigImgUrl);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else {
				UtilsTools.MsgBox(mContext, "上传失败，请重新上传");
			}
		}

	}
	
	
	@Override
	public void onBackPressed() {		
		// Applies the same slide-out animation as the back button in the layout.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
}
