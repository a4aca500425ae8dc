package cn.dalrinex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import entity.CARINFO;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import tools.BitmapUtils;
import tools.CustomProgressDialog;
import tools.ImageLoaderUtil;
import tools.UploadUtil;
import tools.UtilsTools;

/**
 * 爱车照片页面
 */
public class CarImagesActivity extends Activity implements View.OnClickListener {

	private String TAG = "dalrinex";
	private Context mContext;
	private APP mApp;
	private CARINFO mCarinfo;
	private RequestQueue mQueue;

	private String UrlStr;
	private Uri imageUri;
	private CustomProgressDialog progressDialog = null;
	private int count=0;
	/**
	 * The slot that the current pick, crop and upload belong to. The upload task reads it both
	 * when it builds the request and when the reply arrives, so it must stay unchanged until the
	 * upload finishes.
	 */
	private int mViewIndex;
	private String mPhotoPath = SysConfig.IMAGE_FILE_Path;
	
	/**
	 * Maps slot index 0–7 to its ImageView id. The order must match img_big, so that index i shows
	 * and uploads image i.
	 */
	private int viewArray[] = new int[8];
	private boolean isUpdated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_car_images);

		this.initActivity();
	}

	private void initActivity() {
		mApp = (APP) getApplication();

		mQueue = Volley.newRequestQueue(mContext);
		imageUri = Uri.parse(SysConfig.IMAGE_FILE_URI);

		//状态为1时，不可点击相应的图片
		if (mApp.mCar_current.status == 1) {
			// Disabled slots ignore the click listeners set below, so no photo can be changed in
			// this status.
			findViewById(R.id.car_img_0).setEnabled(false);
			findViewById(R.id.car_img_1).setEnabled(false);
			findViewById(R.id.car_img_2).setEnabled(false);
			findViewById(R.id.car_img_3).setEnabled(false);
			findViewById(R.id.car_img_4).setEnabled(false);
			findViewById(R.id.car_img_5).setEnabled(false);
			findViewById(R.id.car_img_6).setEnabled(false);
			findViewById(R.id.car_img_7).setEnabled(false);
		}else {
			findViewById(R.id.car_img_0).setEnabled(true);
			findViewById(R.id.car_img_1).setEnabled(true);
			findViewById(R.id.car_img_2).setEnabled(true);
			findViewById(R.id.car_img_3).setEnabled(true);
			findViewById(R.id.car_img_4).setEnabled(true);
			findViewById(R.id.car_img_5).setEnabled(true);
			findViewById(R.id.car_img_6).setEnabled(true);
			findViewById(R.id.car_img_7).setEnabled(true);
		}		
		findViewById(R.id.car_img_back).setOnClickListener(this);
		findViewById(R.id.car_img_0).setOnClickListener(this);
		findViewById(R.id.car_img_1).setOnClickListener(this);
		findViewById(R.id.car_img_2).setOnClickListener(this);
		findViewById(R.id.car_img_3).setOnClickListener(this);
		findViewById(R.id.car_img_4).setOnClickListener(this);
		findViewById(R.id.car_img_5).setOnClickListener(this);
		findViewById(R.id.car_img_6).setOnClickListener(this);
		findViewById(R.id.car_img_7).setOnClickListener(this);
		
		viewArray[0]= R.id.car_img_0; viewArray[1]= R.id.car_img_1;		
		viewArray[2]= R.id.car_img_2; viewArray[3]= R.id.car_img_3;
		viewArray[4]= R.id.car_img_4; viewArray[5]= R.id.car_img_5;
		viewArray[6]= R.id.car_img_6; viewArray[7]= R.id.car_img_7;

		this.initView();
	}

	/**
	 * 更新View数据
	 */
	private void initView() {
		this.startProgressDialog(); //显示ProgressDialog
		// Starts a load for each of the eight slots. Each call posts message 5 or 6 to myHandler,
		// which decides when the progress dialog closes.
		for (int i = 0; i < 8; i++) {
			mViewIndex = i;
			getImageFromNet(i, mApp.mCar_current.img_big[i]); //获取图片
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.car_img_back:
			// RESULT_OK is set only after at least one successful upload, so the caller knows the
			// car's images changed.
			if (isUpdated)
				this.setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);

			break;
		case R.id.car_img_0:
			SelectPic(0);
			break;
		case R.id.car_img_1:
			SelectPic(1);
			break;
		case R.id.car_img_2:
			SelectPic(2);
			break;
		case R.id.car_img_3:
			SelectPic(3);
			break;
		case R.id.car_img_4:
			SelectPic(4);
			break;
		case R.id.car_img_5:
			SelectPic(5);
			break;
		case R.id.car_img_6:
			SelectPic(6);
			break;
		case R.id.car_img_7:
			SelectPic(7);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes: 4176 is a gallery pick, 4177 a camera capture, 4178 a crop. Both kinds of
		// pick end in a crop, and only a finished crop starts the upload.
		switch (requestCode) {
		case 4176:// 本地相册
			if (resultCode == RESULT_OK) {
				cropImageUri(data.getData(), 4, 3, 800, 600); //裁剪图片
			}
			break;
		case 4177:// 拍照修改
			if (resultCode == RESULT_OK) {
				BitmapFactory.Options options = new BitmapFactory.Options();  
				options.inJustDecodeBounds = true;  
				BitmapFactory.decodeFile(mPhotoPath, options);
		        // Decodes at half resolution, then scales by 0.8 and rotates by the EXIF angle. A
		        // 4000x3000 photo becomes 2000x1500, then 1600x1200, before the 800x600 crop.
		        options.inSampleSize=2;
		        options.inJustDecodeBounds = false;  
				try {
					Bitmap bitMap = BitmapFactory.decodeFile(mPhotoPath,options);
					int width  = bitMap.getWidth();
					int height = bitMap.getHeight();
					float scaleWidth = 0.8f;
					float scaleHeight= 0.8f;
					int degree = BitmapUtils.readPictureDegree(mPhotoPath);
					// 矫正图片  
					Matrix matrix = new Matrix();  
					matrix.postScale(scaleWidth, scaleHeight);
					matrix.postRotate(degree);
					bitMap = Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true);
					// Overwrites the file at mPhotoPath with the rotated, scaled JPEG at quality
					// 90.
					FileOutputStream out = new FileOutputStream(mPhotoPath);  
					bitMap.compress(Bitmap.CompressFormat.JPEG, 90, out);  
					out.flush();  
					out.close();  
					bitMap.recycle();
					cropImageUri(imageUri, 4, 3, 800, 600);
				} catch (Exception e) {				
					e.printStackTrace();
				}  catch (OutOfMemoryError e){
				}	
			}
			break;
		case 4178:// 裁剪保存
			if (resultCode == RESULT_OK) {
				this.API_upload_image();
			}
			break;
		}
	}

	/**
	 * 图片裁剪
	 */
	private void cropImageUri(Uri uri, int aspectX, int aspectY, int outputX,
			int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// The crop writes its result to imageUri and returns no bitmap in the intent. The upload
		// reads that file.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, 4178);
	}

	/**
	 * Opens the gallery, and the chosen image comes back as data.getData() under code 4176. The
	 * uri argument is passed only as the output extra.
	 */
	private void pickImageUri(Uri uri, int aspectX, int aspectY, int outputX,
			int outputY) {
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
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", false);
		startActivityForResult(intent, 4176);
	}

	
	/**
	 * 图片上传
	 * */
	private void API_upload_image() {
		AnsyUpLoad AnsyUpLoadTask = new AnsyUpLoad();
		AnsyUpLoadTask.execute();
	}
	/**
	 * 上传到服务器
	 * */
	public class AnsyUpLoad extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			startProgressDialog();
		}
		@Override
		protected String doInBackground(Void... params) {
			// orderby is the 1-based slot, so slot 0 uploads as orderby=1 and slot 7 as orderby=8.
			UrlStr = SysConfig.Imghost + 
						"/upload/image?type=9" + 
						"&cid=" + mApp.mCar_current.cid+
						"&orderby="+(mViewIndex+1);
			File f = new File(UtilsTools.getImageAbsolutePath(CarImagesActivity.this, imageUri)); // 取得图片地址
			String result = UploadUtil.uploadFile(f, UrlStr); // 获取response
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			stopProgressDialog();
			// Resets imageUri to the fixed file location so the next capture or crop writes there
			// again.
			imageUri = Uri.parse(SysConfig.IMAGE_FILE_URI);
			// A reply counts as success only if it contains "http". Its "big" field becomes the
			// slot's new image URL and marks the page as updated.
			if(result.contains("http")){ 
				try { 
					final JSONObject jsonObj = new JSONObject(result); 
				 String BigImgUrl=jsonObj.getString("big"); 
				  mApp.mCar_current.img_big[mViewIndex]=BigImgUrl; 
				  isUpdated=true; 
				  UtilsTools.MsgBox(mContext, "图片上传成功！"); 
				  ImageLoaderUtil.loadImage(BigImgUrl, ((ImageView)findViewById(viewArray[mViewIndex])));
				} catch (JSONException e) {
					e.printStackTrace(); 
				 	} 
			}else {
				UtilsTools.MsgBox(mContext, "上传失败，请重新上传");
				Log.e(TAG, "AsyncTask fail");
			}
		}
	}

	/**
	 * 加载需要展示的图片
	 */
	public void getImageFromNet(int index,final String BigImgUrl) {		
		Message MessageImg = new Message();
		// An empty URL means this slot has no photo. Message 6 closes the progress dialog at once
		// instead of counting toward 8.
		if(BigImgUrl.length() < 1) {
			MessageImg.what = 6;
			myHandler.sendMessage(MessageImg);
		}else {
			ImageLoaderUtil.loadImage(BigImgUrl,(ImageView)this.findViewById(viewArray[index]));
			MessageImg.what = 5;
			myHandler.sendMessage(MessageImg);
		}
	}
	/**
	 * 选择图片
	 */
	private void SelectPic(int index) {
		// Set before the dialog opens, so the later result handlers and the upload use this slot.
		mViewIndex = index;
		final AlertDialog mDialog;
		View mDialogview = LayoutInflater.from(this).inflate(
				R.layout.mdialog_pick_little, null);
		mDialogview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth());
		ListView mPickListView = (ListView) mDialogview
				.findViewById(R.id.mdialog_pick_list);
		TextView mPickTitle = (TextView) mDialogview
				.findViewById(R.id.mdialog_pick_title);

		mPickTitle.setText("添加爱车照片");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,R.layout.item_textview_2, new String[] { "现在拍摄", "从相册选择", "取消" });
		mPickListView.setAdapter(adapter);
		
		mDialog = new AlertDialog.Builder(mContext).create();
		mDialog.setView(mDialogview, 0, 0, 0, 0);
		mDialog.getWindow().setGravity(Gravity.CENTER);
		mDialog.show();
		
		mPickListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {
				if (which == 0) {
					Intent intent1= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent1.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					startActivityForResult(intent1, 4177); //拍照
				}
				if (which == 1) {
					pickImageUri(imageUri, 4, 3, 800, 600);
				}
				mDialog.dismiss();
			}

		});
	}

	/** 加载数据,柔性滑动条 */
	private void startProgressDialog() {
		// Reuses an open dialog. stopProgressDialog drops it, so the next call builds a new one.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(mContext);
			progressDialog.setMessage("正在请求数据...请稍候");
		}
		progressDialog.show();
	}

	/** 结束加载 */
	private void stopProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/** 返回键 */
	@Override
	public void onBackPressed() {
		if(isUpdated)
			this.setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	/** 消息 */
	public Handler myHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 5:
				// Closes the dialog once all eight slots have reported message 5.
				if (++count == 8) {
					stopProgressDialog();
				}
				break;
			case 6:
				stopProgressDialog();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
