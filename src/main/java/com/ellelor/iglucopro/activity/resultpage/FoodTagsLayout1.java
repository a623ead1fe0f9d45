/*
 * Custom RelativeLayout holding a food-entry panel: a name field, a carbs field held to one
 * decimal place and at most 1000, and a photo area that shows either a placeholder or a chosen
 * picture. The two-argument constructor inflates the layout and calls initViews. bindActivity must
 * be called before any tap, because the click listeners use both the bound activity and its
 * analytics tracker. Tapping the photo area either runs the storage and camera permission checks
 * and then opens FoodPictureActivity, or opens ShowPhotoActivity for the current photo. The host
 * activity handles those results and passes paths back through showPhoto, showRotatedPhoto or
 * setPhotoPath, which set photoMode and photoPath for the click handler to read.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.service.ImageStore;

public class FoodTagsLayout1 extends RelativeLayout {

	private EditText foodNameInput = null;
	private EditText carbsInput = null;
	private TextView foodTagView = null;
	private TextView addFoodView = null;
	private TextView labelView = null;
	private RelativeLayout photoLayout = null;
	private ImageView photoImage = null;
	private ImageView defaultImage = null;
	public RelativeLayout addFoodLayout = null;
	private String photoPath;
	/**
	 * Read by the photo click handler: 0 makes a tap start a capture, 1 makes a tap open photoPath
	 * in the viewer.
	 */
	private int photoMode = 0; //0 no photo , 1 photo show
	private Activity activity;
	private Context context;

	private Tracker tracker;

	public FoodTagsLayout1(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Inflated with a null parent and then added, so the layout's root becomes the single
		// child of this view.
		View layout = LayoutInflater.from(context).inflate(R.layout.layout_foodtags, null);
		this.addView(layout);
		// In the layout editor no child views are looked up, so context and the view fields stay
		// null there.
		if (!this.isInEditMode()) {
			this.context = context;
			initViews(layout);
		}
	}

	
    /**
     * Neither inflates nor looks up views, so the view fields stay null; the photo and input
     * methods rely on the two-argument constructor having run initViews.
     */
    public FoodTagsLayout1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Stores the context but inflates nothing, so the view fields stay null.
     */
    public FoodTagsLayout1(Context context) {
        super(context);
        
        if (!this.isInEditMode()) {
            this.context = context;
        }
    }
	
	/**
	 * Decodes the file, rotates it 90 degrees into a new filtered bitmap and shows it in place of
	 * the placeholder; photoMode 1 makes the next tap open the viewer instead of the camera.
	 */
	public void showRotatedPhoto(String path) {
		photoPath = path;
		photoMode = 1;
		photoImage.setVisibility(View.VISIBLE);
		defaultImage.setVisibility(View.GONE);
		Matrix matrix = new Matrix();
		Bitmap bt = BitmapFactory.decodeFile(path);
		matrix.setRotate(90);
		Bitmap nbt = Bitmap.createBitmap(bt, 0, 0, bt.getWidth(), bt.getHeight(), matrix, true);
		photoImage.setImageBitmap(nbt);
	}
	
	/**
	 * Runs ImageStore.saveImage with path1 and path2 on a new thread, off the UI thread. Only when
	 * it returns true is a Message with what 1126 and key path set to path2 sent to saveHandler,
	 * which handles it on that handler's own thread; when it returns false nothing is sent.
	 */
	public void savePhotoAsync(final String  path1,final String path2, final Handler saveHandler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (ImageStore.saveImage(context,path1,path2)) {

					Bundle bundle=new Bundle();
					bundle.putString("path", path2);
					Message message=new Message();
					message.setData(bundle);
					message.what = 1126;
					saveHandler.sendMessage(message);
				}
			}
		}).start();
	}
	
	/**
	 * Request code 104 lets the bound activity's onActivityResult tell this capture apart from the
	 * viewer, which uses 105.
	 */
	public void launchPictureCapture() {
		Intent intent = new Intent();
		intent.setClass(context, FoodPictureActivity.class);
		activity.startActivityForResult(intent, 104);
	}
	
	/**
	 * Same state change as showRotatedPhoto, but the decoded bitmap is shown unrotated.
	 */
	public void showPhoto(String path) {
		photoPath = path;
		photoMode = 1;
		photoImage.setVisibility(View.VISIBLE);
		defaultImage.setVisibility(View.GONE);
		Bitmap bt = BitmapFactory.decodeFile(path);
		photoImage.setImageBitmap(bt);
	}

	public String getFoodName() {
		return foodNameInput.getText().toString();
	}

	/**
	 * Empty text gives 0. Any other text is read as a number and its fraction is dropped.
	 */
	public int getFoodWeight() {
		if (carbsInput.getText().toString().equals("")) {
			return 0;
		}else{
			// Float parsing accepts text such as 12.5, and the cast then turns it into 12.
			return (int) Float.parseFloat(carbsInput.getText().toString());
		}
	}
	
	/**
	 * Returns to photoMode 0, so the next tap on the photo area starts a new capture; photoPath
	 * keeps its value.
	 */
	public void showDefaultImage() {
		photoMode = 0;
		photoImage.setVisibility(View.GONE);
		defaultImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Call this before any tap: the listeners use this activity for permission requests and
	 * activity starts, and use the tracker taken from MyApplication for analytics events.
	 */
	public Activity bindActivity(Activity activity) {
		this.activity = activity;
		tracker = ((MyApplication) activity.getApplication()).getTracker();
		return activity;
	}

	/**
	 * Finds the child views, applies the app typefaces, starts in the no-photo look, and attaches
	 * the click and text listeners.
	 */
	private void initViews(View v) {
		foodNameInput = (EditText) v.findViewById(R.id.foodname);
		carbsInput = (EditText) v.findViewById(R.id.carbs);
		foodTagView = (TextView) v.findViewById(R.id.foodtag);
		addFoodView = (TextView) v.findViewById(R.id.addfood);
		labelView = (TextView) v.findViewById(R.id.g);
		photoLayout = (RelativeLayout) v.findViewById(R.id.photo);
		photoImage = (ImageView) v.findViewById(R.id.photo_img);
		defaultImage = (ImageView) v.findViewById(R.id.default_img);
		addFoodLayout = (RelativeLayout) v.findViewById(R.id.add_rel);
		foodTagView.setTypeface(MyApplication.typefaceMedium);
		foodNameInput.setTypeface(MyApplication.typefaceLight);
		carbsInput.setTypeface(MyApplication.typefaceLight);
		addFoodView.setTypeface(MyApplication.typefaceLight);
		labelView.setTypeface(MyApplication.typefaceLight);
		photoImage.setVisibility(View.GONE);
		defaultImage.setVisibility(View.VISIBLE);

		// The two field listeners only send analytics events.
		foodNameInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				tracker.send(new HitBuilders.EventBuilder()
	             .setCategory("click_event").setAction("Result_FoodName").build());
			}
		});
		carbsInput.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				tracker.send(new HitBuilders.EventBuilder()
	             .setCategory("click_event").setAction("Result_FoodImage").build());
			}
		});
		
		photoLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				tracker.send(new HitBuilders.EventBuilder()
	             .setCategory("click_event").setAction("Result_FoodCarb").build());
				
				// With no photo, storage read and write are checked before camera, so camera
				// access is requested only once storage is granted. A tap that triggers a request
				// does not open the capture screen, so the user must tap again after granting.
				if (photoMode == 0) {

					

					if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
						//申请READ_EXTERNAL_STORAGE权限
						 // 返回值：
						// 如果app之前请求过该权限,被用户拒绝, 这个方法就会返回true.
						// 如果用户之前拒绝权限的时候勾选了对话框中”Don’t ask again”的选项,那么这个方法会返回false.
						// 如果设备规范禁止应用具有该权限，此方法也会返回false.

						if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
							ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}

						// 申请一个（或多个）权限，并提供用于回调返回的获取码（用户定义)
						ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4);
						MyApplication.lastSelectedIndex = 4099;
					} else {// 有读写权限
						//请求拍摄照片权限
						if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
							//申请CAMERA权限
							Log.e("hss", "没有权限");
							ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA);

							// 申请一个（或多个）权限，并提供用于回调返回的获取码（用户定义)
							ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA }, 1);
							return;
						}else{//有存储读取权限，又有相机照相权限，启动相机或相册。
							// Reached only when storage read, storage write and camera are all
							// granted.
							launchPictureCapture();
						}
					}
				} else {
					// A photo is already shown, so the tap opens the viewer on photoPath with
					// request code 105.
					Intent intent = new Intent();
					intent.setClass(context, ShowPhotoActivity.class);
					intent.putExtra("path", photoPath);
					activity.startActivityForResult(intent, 105);
				}
			}
		});

		// Holds the carbs text to one decimal place, puts a 0 before a leading dot, drops a
		// leading zero that comes before a digit, and caps the value at 1000. Each setText here
		// fires this watcher again on the new text, which no longer meets the condition that
		// changed it, so the nesting stops.
		carbsInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				//直接填写后小数点
				if (s.toString().contains(".")) {
					// Counts the characters after the dot: for 12.34 that is 5 - 1 - 2 = 2, so the
					// text is cut to 12.3 and the cursor moved to the end.
					if (s.length() - 1 - s.toString().indexOf(".") > 1) {
						s = s.toString().subSequence(0, s.toString().indexOf(".") + 2);
						carbsInput.setText(s);
						carbsInput.setSelection(s.length());
					}
				}
				//如果第一位是"."
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					carbsInput.setText(s);
					carbsInput.setSelection(2);
				}
	
				//输入第一位就是“0”
				if (s.toString().startsWith("0") && s.toString().trim().length() > 1 && !s.toString().substring(1, 2).equals(".")) {
					carbsInput.setText(s.subSequence(0, 1));
					carbsInput.setSelection(1);
					return;
				}
				//以下判断是否超过1000，超过则设为1000。
				if (start>1) {
					float number = 0;
					try {							
						String valueString = s.toString();
						if(valueString.endsWith(".")){
							number = Float.parseFloat(s.toString().substring(0, s.toString().length()-1));
						}else{
							number = Float.parseFloat(s.toString());
						}
						
					} catch (NumberFormatException e) {
					}
					// Any value above 1000 is replaced by 1000, with the cursor at its end.
					if(number>1000){
						String fString = String.valueOf(1000);
						carbsInput.setText(fString);
						carbsInput.setSelection(carbsInput.getText().toString().length());
						return;
					}else if(number < 0){
						String fString = String.valueOf(0);
						return;
					}
				}
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
	
			// Repeats the cap with integer parsing after every change: 2000 becomes 1000, but
			// 1200.5 fails to parse, number stays 0 and the text is left as it is.
			@Override
			public void afterTextChanged(Editable s) {
		
				//更改、删除数据时候触发判断
				if (s!=null&&!s.equals("")) {
					float number = 0;
					try {							
						String valueString = s.toString();
						if(valueString.endsWith(".")){
							number = Integer.parseInt(s.toString().substring(0, s.toString().length()-1));
						}else{
							number = Integer.parseInt(s.toString());
						}
						
					} catch (NumberFormatException e) {
					}
					if(number>1000){
						String fString = String.valueOf(1000);
						carbsInput.setText(fString);
						carbsInput.setSelection(carbsInput.getText().toString().length());
					}
				}			
			}
		});

	}

	/**
	 * The literal text null is shown as an empty field.
	 */
	public void setFoodName(String name) {
		if (!name.equals("null")) {
			foodNameInput.setText(name);
		}else{
			foodNameInput.setText("");
		}
	}

	/**
	 * 0 is shown as an empty field, which getFoodWeight reads back as 0.
	 */
	public void setFoodCarbs(int carbs) {
		if (carbs!=0) {
			carbsInput.setText(""+carbs);
		}else{
			carbsInput.setText("");
		}
	}

	/**
	 * Sets photoPath, switches to photoMode 1 and shows the file unrotated, as showPhoto does.
	 */
	public void setPhotoPath(String path) {
		photoPath = path;
		photoMode = 1;
		photoImage.setVisibility(View.VISIBLE);
		defaultImage.setVisibility(View.GONE);
		Matrix matrix = new Matrix();
		Bitmap bt = BitmapFactory.decodeFile(path);
		photoImage.setImageBitmap(bt);
	}
	/**
	 * Only stores the path; photoMode and the images stay as they are, so a tap still follows the
	 * current mode.
	 */
	public void setPath(String photoPath) {
		this.photoPath = photoPath;
	}

	/**
	 * With false, the photo area stops responding to taps, so neither the capture screen nor the
	 * viewer can be opened from it.
	 */
	public void setPhotoBtnClickable(boolean isClikable) {
		this.photoLayout.setClickable(isClikable);
	}


}
