/*
 * Shows and uploads the three proof photos for the current car (owner ID, insurance policy,
 * vehicle licence), held in slots 0, 1 and 2. On create it fetches the stored image URLs by car
 * id. APPTools.getCarCertification fills mApp.mCar_current from the response, and then initView
 * loads each URL into its ImageView. Tapping a slot records it in mViewIndex and offers camera or
 * gallery; the chosen image goes through the system crop, which writes to imageUri, and AnsyUpLoad
 * then posts that file with the slot's type code and stores the returned big URL back into the car
 * object. When the car's status is 1 the slots are locked and the confirm button is hidden.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import constants.APP;
import constants.SysConfig;

import java.io.File;
import java.io.FileOutputStream;

import opt.APPTools;

import org.json.JSONException;
import org.json.JSONObject;

import tools.BitmapUtils;
import tools.CustomProgressDialog;
import tools.ImageLoaderUtil;
import tools.UploadUtil;
import tools.UtilsTools;

/**
 * 上传车主资料界面
 */
public class OwnerCarAuthenActivity extends Activity implements View.OnClickListener {

	private Context mContext;
	private APP mApp;
	private String TAG = "dalrinex";
    private RequestQueue mQueue;
    /**
     * Created lazily by startProgressDialog and set back to null by stopProgressDialog, so each
     * show after a dismiss builds a new dialog.
     */
    private CustomProgressDialog progressDialog = null;
	private String UrlStr;

    /**
     * Target for both camera output and crop output; the upload reads the file behind it, and
     * onPostExecute resets it to SysConfig.IMAGE_FILE_URI.
     */
    private Uri imageUri;
    /**
     * Slot 0, 1 or 2 chosen in SelectPic; it indexes both mViewArray and mImgType and decides
     * which car field the upload result fills, so it must be set before the upload starts.
     */
    private int mViewIndex;
    /**
     * Image view ids in slot order: owner id, insurance, driving licence.
     */
    private int[] mViewArray;
    private int[] mImgType;//3表示车主本人, 4表示保险单，5表示行驶证
    /**
     * File that the camera-result branch decodes, shrinks, rotates and overwrites before cropping.
     */
    private String mPhotoPath = SysConfig.IMAGE_FILE_Path;
        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_owner_car_authen); 
		mApp = (APP) getApplication();
	     mQueue = Volley.newRequestQueue(mContext);
	     imageUri=Uri.parse(SysConfig.IMAGE_FILE_URI);
	     
		findViewById(R.id.owner_car_authen_ok).setOnClickListener(this); 
		findViewById(R.id.owner_car_authen_back).setOnClickListener(this);
		mViewArray = new int[]{
				R.id.owner_car_authen_id,
				R.id.owner_car_authen_insurance,
				R.id.owner_car_authen_drive_lic,
		};
			
		mImgType = new int[]{3,4,5};
		// A status of 1 locks the page: confirm is hidden and the three image views are disabled
		// with no click listener, so no photo can be replaced; any other status enables them and
		// routes their taps to onClick.
		if (mApp.mCar_current.status == 1) {
			findViewById(R.id.owner_car_authen_ok).setVisibility(View.GONE);
			for (int i = 0; i < 3; i++) {
				findViewById(mViewArray[i]).setEnabled(false);
			}
		}else{
			for (int i = 0; i < 3; i++) {
				findViewById(mViewArray[i]).setEnabled(true);
			}
			for (int i = 0;i<3;i++) {
				findViewById(mViewArray[i]).setOnClickListener(this);
			}
		}
	
		// The fetch starts after the views are wired, so initView can find them when the response
		// arrives.
		initData();
	}

	

	/**
	 * Shows the progress dialog, then starts the certification request; initView dismisses the
	 * dialog once the URLs are loaded.
	 */
	private void initData() {
		startProgressDialog(); 
		API_car_certification();
	}
	
/***
 * API  按车辆Cid获取认证图片地址
 */
private void API_car_certification() {
		// GET request with the car id as the cid query parameter. If APPTools.getCarCertification
		// returns true it has filled the image URL fields of mCar_current; otherwise an errormsg
		// field in the JSON, if present, is shown in a message box.
		StringRequest stringRequest = new StringRequest(
				SysConfig.APIhost+"/car/certification"+"?cid="+mApp.mCar_current.cid,
				 new Response.Listener<String>() {
		    @Override
		    public void onResponse(String response) {
		    	Log.i(TAG,response);
		    	if (APPTools.getCarCertification(response,mApp.mCar_current)) {
	            	initView();
				}else {
			    		try {
		    		    	JSONObject jo = new JSONObject(response);
		    		    	if (jo.has("errormsg")) {
		    		    		String msg = jo.getString("errormsg");
		    		    		UtilsTools.MsgBox(mContext, msg);
							}
			    		} catch (JSONException e) {
							e.printStackTrace();
						}
		    	}
		    }
		}, new Response.ErrorListener() {
		        @Override
		        public void onErrorResponse(VolleyError error) {
		            Log.e("TAG", error.getMessage(), error);
		            UtilsTools.MsgBox(mContext, "网络错误");
		        }
		    });  
	    	mQueue.add(stringRequest);
}

	
	/**
	 * Loads each stored URL into its slot; getImageFromNet skips URLs of length 0 or 1, so empty
	 * fields leave the view untouched.
	 */
	private void initView(){
		getImageFromNet(0, mApp.mCar_current.img_car_ownerid);//身份证
		getImageFromNet(1, mApp.mCar_current.img_car_insurance);//保险单
		getImageFromNet(2, mApp.mCar_current.img_car_vehicle);//行驶证		
		stopProgressDialog();
	}

	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Back marks the car as authenticated only when all three URLs are longer than one
		// character, the same test the confirm button uses; otherwise it asks before leaving
		// without setting a result.
		case R.id.owner_car_authen_back:
			if (mApp.mCar_current.img_car_ownerid.length()>1
					&&mApp.mCar_current.img_car_insurance.length()>1
					&&mApp.mCar_current.img_car_vehicle.length()>1) {
				// authentication is set on the shared car object in mApp, and RESULT_OK tells the
				// caller that all three photos are present.
				mApp.mCar_current.authentication = 1;
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}else {
				new AlertDialog.Builder(mContext).setMessage("照片未完善，确定放弃并退出吗？").
				setNegativeButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					}
				}).setPositiveButton("取消", null).show();
			}
			break;
		case R.id.owner_car_authen_ok://完成并给车主认证
			// Example: with ownerid and insurance set but vehicle empty, the test fails and a
			// prompt to complete the data is shown instead of finishing.
			if (mApp.mCar_current.img_car_ownerid.length()>1&&mApp.mCar_current.img_car_insurance.length()>1&&mApp.mCar_current.img_car_vehicle.length()>1) {
				mApp.mCar_current.authentication = 1;
				setResult(RESULT_OK);
				finish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}else {
				new AlertDialog.Builder(mContext).setMessage("请将资料补充完整").
				setNegativeButton("确定", null).show();
			}
			break;
		case R.id.owner_car_authen_id://身份证正面
			SelectPic(0);//上传身份证，返回照片地址，显示照片
			break;
		case R.id.owner_car_authen_insurance://保险单
			SelectPic(1);
			break;
		case R.id.owner_car_authen_drive_lic://驾驶证
			SelectPic(2);
			break;
		default:
			break;
		}
	}
	
    /**
     * Request codes chain the steps: 0x1050 (gallery pick) and 0x1051 (camera capture) both lead
     * into cropImageUri, and 0x1052 (crop) leads into the upload.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // The crop reads the picked gallery image and writes its 4:3, 800x600 output to imageUri,
        // the fixed file.
        case 0x1050://选择照片
			if (resultCode == RESULT_OK) {
	        	cropImageUri(data.getData(), 4, 3, 800,600);
			}
			break;
        case 0x1052://裁切照片结果
			if (resultCode == RESULT_OK) {
				// Upload reads the file behind imageUri, which the crop step has written.
				API_upload_image();
			}
			break;
        case 0x1051://拍摄照片结果
			// The photo is decoded at half size (inSampleSize 2), then scaled by 0.8 and rotated
			// by the angle BitmapUtils.readPictureDegree reads from the file. For example, a
			// 4000x3000 capture decodes to 2000x1500 and is rewritten as a 1600x1200 JPEG at
			// quality 90, or 1200x1600 after a 90 degree turn.
			if (resultCode == RESULT_OK) {
				  BitmapFactory.Options opts=new BitmapFactory.Options() ;
	              opts.inJustDecodeBounds = true;
	              BitmapFactory.decodeFile(mPhotoPath, opts);

	              //压缩图片
	              int SCALE = 2;
	              opts.inSampleSize = SCALE;
	              opts.inJustDecodeBounds = false;
	              Bitmap bitMap;
	              try {
	            	  //原始图片
			          bitMap = BitmapFactory.decodeFile(mPhotoPath, opts); 
	            	   
			          //缩放并按拍摄角度旋转
			          int width = bitMap.getWidth();
	                  int height = bitMap.getHeight();
	                  Matrix matrix = new Matrix(); 
	                  float scaleWidht = (float) 0.8;
	                  float scaleHeight = (float) 0.8;  
	                  
	  	              int degree =  BitmapUtils.readPictureDegree(mPhotoPath);
	           	      matrix.postScale(scaleWidht, scaleHeight);
	  			      matrix.postRotate(degree);
	  			      // createBitmap applies the scale and the rotation in one pass, with
	  			      // filtering on.
	  			      bitMap = Bitmap.createBitmap(bitMap, 0, 0, width, height, matrix, true);
			          FileOutputStream out = new FileOutputStream(mPhotoPath);
	                  bitMap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	                  out.flush();
	                  out.close();

	                  // The bitmap is recycled once it is written, since the crop reads the file
	                  // rather than this bitmap.
	                  bitMap.recycle();
	                  cropImageUri(imageUri, 4, 3, 800, 600);
	              } catch (Exception e) {
	               e.printStackTrace();
	              } catch (OutOfMemoryError e) {
	              }
			}
		default:
			break;
		}
    }
	
	
	/**
	 * 上传图片至服务器，并显示返回的大图
	 */
	 private void API_upload_image() {
		 // A new task is built for every upload because an AsyncTask instance can execute only
		 // once.
		 AnsyUpLoad AnsyUpLoadTask = new AnsyUpLoad();
		 AnsyUpLoadTask.execute();
	 }
	 
	 public class AnsyUpLoad extends AsyncTask<Void, Void, String> {
	        @Override
	        protected void onPreExecute() {
	            startProgressDialog();
	        }

	        @Override
	        protected String doInBackground(Void... params) {
					// The type comes from mImgType for the current slot; for example, slot 1 sends
					// type=4 together with the car id.
					UrlStr = SysConfig.Imghost+"/upload/image"+"?type="+mImgType[mViewIndex]+"&cid="+mApp.mCar_current.cid; 
					// The file path is resolved from imageUri, where the crop wrote its output.
					File f = new File(UtilsTools.getImageAbsolutePath(OwnerCarAuthenActivity.this, imageUri));
					return UploadUtil.uploadFile(f,UrlStr);
	        }  

	        @Override
	        protected void onPostExecute(String result) {
	            stopProgressDialog();
	            imageUri = Uri.parse(SysConfig.IMAGE_FILE_URI);
		        // A result containing "http" is treated as success and parsed as JSON; its "big"
		        // field is stored in the current slot's car field and shown in that slot's view.
		        // Any other result asks the user to upload again.
		        if (result.contains("http")) {
		        	 try {
				          JSONObject jo;
						  jo = new JSONObject(result);
				             String BigImgUrl = jo.getString("big");
				             switch (mViewIndex) {
				            case 0:
				            	mApp.mCar_current.img_car_ownerid = BigImgUrl;
				            	break;
				            case 1:
				            	mApp.mCar_current.img_car_insurance = BigImgUrl;
				            	break;
				            case 2:
				            	mApp.mCar_current.img_car_vehicle = BigImgUrl;
				            	break;
				            }
				             
			                 getImageFromNet(mViewIndex, BigImgUrl);
					} catch (JSONException e) {
						 e.printStackTrace();
					}
		        }else {
		        	UtilsTools.MsgBox(mContext,"上传失败，请重新上传");
				}
	        }
	   }
	
	 
	/**
	 * Strings of length 0 or 1 count as no image; index must be 0 to 2 to fit mViewArray.
	 */
	public void getImageFromNet(int index,String ImgUrl){
		 if (ImgUrl.length()>1) {
			 ImageView view = (ImageView) findViewById(mViewArray[index]);
			 ImageLoaderUtil.loadImage(ImgUrl, view);
		}
	}
	
	/**
	 * Stores the slot before opening the chooser because the upload reads it later. Row 0 launches
	 * the camera writing to imageUri, row 1 opens the gallery picker, and row 2 only dismisses the
	 * dialog.
	 */
	private void SelectPic(final int index){
		mViewIndex = index;
		View mDialogview = LayoutInflater.from(this).inflate(R.layout.mdialog_pick_little, null);  
		// Makes the dialog view span the full screen width.
		mDialogview.setMinimumWidth(getWindowManager().getDefaultDisplay().getWidth()); 
		final ListView mPickListView = (ListView) mDialogview.findViewById(R.id.mdialog_pick_list);
		TextView mPickTitle = (TextView) mDialogview.findViewById(R.id.mdialog_pick_title);
		mPickTitle.setText("添加爱车照片");
		mPickListView.setAdapter(new ArrayAdapter<String>(mContext, R.layout.item_textview_2, new String[]{"现在拍摄","从相册选择","取消"}));
		final AlertDialog dialog = new AlertDialog.Builder(mContext).create();  
		dialog.setView(mDialogview  , 0, 0, 0, 0);
		dialog.getWindow().setGravity(Gravity.CENTER); 
		dialog.show();
		mPickListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {
				if (which == 0) {
					 Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		                 intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
		                startActivityForResult(intent, 0x1051);  
				}
				if (which == 1) {
					 pickImageUri(imageUri, 4, 3, 800, 600);
				}
				dialog.dismiss();
			}
		}); 
  
	}
	
    /**
     * Sends the image at uri to the system crop activity with a fixed aspect ratio and output
     * size; return-data false means the result arrives only as the file, not as a bitmap in the
     * intent.
     */
    private void cropImageUri(Uri uri,int aspectX, int aspectY,int outputX, int outputY) {  
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");  
        intent.putExtra("crop", "true");  
        intent.putExtra("aspectX", aspectX);  
        intent.putExtra("aspectY", aspectY);  
        intent.putExtra("outputX", outputX);  
        intent.putExtra("outputY", outputY);  
        intent.putExtra("scale", true); 
        // Output goes to imageUri, the fixed file, so a picked gallery photo is not written over.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);  
        intent.putExtra("return-data", false);  
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());  
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, 0x1052);  
    }  
    
    /**
     * Opens the gallery; onActivityResult takes the chosen image's URI from the result intent and
     * passes it to cropImageUri.
     */
    private void pickImageUri(Uri uri, int aspectX, int aspectY, int outputX, int outputY) {  
        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
        intent.setType("image/*");
        intent.putExtra("aspectX", aspectX); 
        intent.putExtra("aspectY", aspectY); 
        intent.putExtra("outputX", outputX); 
        intent.putExtra("outputY", outputY); 
        intent.putExtra("scale", true); 
        intent.putExtra("return-data", false)
        .putExtra(MediaStore.EXTRA_OUTPUT, uri)
        .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        .putExtra("noFaceDetection", false); 
        startActivityForResult(intent, 0x1050); 
    }
    
	/**
	 * Reuses the existing dialog if one is held, otherwise creates one with the loading message.
	 */
	private void startProgressDialog() {
        if (progressDialog == null) {
            progressDialog = CustomProgressDialog.createDialog(mContext);
            progressDialog.setMessage("正在请求数据...请稍候");
        }
        progressDialog.show();
    }

    /**
     * 关闭dialog
     */
    private void stopProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
        	progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
	/**
	 * Unlike the back button in the layout, system back leaves without checking the photos or
	 * setting a result.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
}
