/*
 * Builds one food entry row: a name field, a numeric amount field and a photo slot, with the
 * amount text kept to one decimal place and capped at 1000 while the user types. setActivity must
 * be called before any tap, because every click listener uses the activity and analytics tracker
 * it supplies. While photoState is 0, a tap on the photo slot asks for storage permission, then
 * camera permission, and then starts FoodPictureActivity with request code 108. Once a photo is
 * set, a tap opens ShowPhotoActivity with code 109. The host passes the chosen path back through
 * showPhoto, showRotatedPhoto or setPhotoPath, which mark the photo as set and swap the
 * placeholder for the image; resetPhoto undoes this.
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

public class FoodTagsLayout3 extends RelativeLayout{

	private EditText foodNameEdit = null;
	
	private EditText carbsEdit = null;
	
	private TextView gramLabel = null;
	
	private RelativeLayout photoLayout = null;
	
	private ImageView photoImage = null;
	
	private ImageView defaultImage = null;
	
	private int photoState = 0; //0: not set photo; 1 : set photo
	
	private String photoPath;
	
	private Activity activity;
	
	private Context context;
	
	private Tracker tracker;

	/**
	 * Only this constructor inflates and wires the layout; it is the one Android calls when the
	 * view is declared in XML. In the layout editor the views are added but initViews is skipped,
	 * so context and the view fields stay null.
	 */
	public FoodTagsLayout3(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with a null parent drops the root's layout params from XML, so addView gives
		// the root default RelativeLayout params.
		View rootView = LayoutInflater.from(context).inflate(R.layout.layout_addmorefood, null);
		addView(rootView);
		if (!isInEditMode()){
			this.context = context;
			initViews(rootView);
		}
	}

	public FoodTagsLayout3(Context context) {
		super(context);
		if (!isInEditMode()){
			this.context = context;
		}
	}

	public FoodTagsLayout3(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Looks up the child views, applies the shared light typeface and starts with the placeholder
	 * visible. Every listener attached here reads tracker, and the photo listener also uses
	 * activity, so both must be set through setActivity first.
	 */
	private void initViews(final View root){
		foodNameEdit = (EditText) root.findViewById(R.id.foodname);
		carbsEdit = (EditText) root.findViewById(R.id.carbs);
		gramLabel = (TextView) root.findViewById(R.id.g);
		photoLayout = (RelativeLayout) root.findViewById(R.id.photo);
		photoImage = (ImageView) root.findViewById(R.id.photo_img);
		defaultImage = (ImageView) root.findViewById(R.id.default_img);
		
		foodNameEdit.setTypeface(MyApplication.typefaceLight);
		carbsEdit.setTypeface(MyApplication.typefaceLight);
		gramLabel.setTypeface(MyApplication.typefaceLight);
		photoImage.setVisibility(View.GONE);
		defaultImage.setVisibility(View.VISIBLE);
		
		foodNameEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory("click_event").setAction("Result_FoodName").build());
			}
		});
		
		carbsEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory("click_event").setAction("Result_FoodCarb").build());
			}
		});
		
		photoLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory("click_event").setAction("Result_FoodImage").build());
				
				// Each tap makes at most one permission request and then returns. With nothing
				// granted, the first tap asks for storage, the next asks for the camera, and only
				// a tap with all three granted opens the picker.
				if(photoState==0){
					if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

						if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
								Manifest.permission.READ_EXTERNAL_STORAGE)) {
							ActivityCompat.shouldShowRequestPermissionRationale(activity,
									Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
						ActivityCompat.requestPermissions(activity, new String[] {
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4);
						MyApplication.lastSelectedIndex = 4099;
						return;
					}

					// read external storage permission is available

					if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
							!= PackageManager.PERMISSION_GRANTED) {

						ActivityCompat.shouldShowRequestPermissionRationale(activity,
								Manifest.permission.CAMERA);
						ActivityCompat.requestPermissions(activity,
								new String[] {Manifest.permission.CAMERA}, 1);

						return;
					}

					openFoodPicture();
				}else{
					// With a photo already set, the tap opens the viewer instead, passing
					// photoPath under the extra "path".
					Intent intent = new Intent();
					intent.setClass(context, ShowPhotoActivity.class);
					intent.putExtra("path", photoPath);
					activity.startActivityForResult(intent, 109);
				}
			}
		});
		
		carbsEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

				// Keeps at most one digit after the point. For "12.345" the point is at index 2
				// and the length is 6, so 6-1-2=3 > 1 and the text becomes substring(0, 4) =
				// "12.3". The setText call runs this watcher again, and the shortened text then
				// passes unchanged.
				if (s.toString().contains(".")) {
					if (s.length() - 1 - s.toString().indexOf(".") > 1) {
						s = s
								.toString()
								.subSequence(
										0,
										s.toString().indexOf(".") + 2);
						carbsEdit.setText(s);
						carbsEdit.setSelection(s.length());
					}
				}
				// A lone "." becomes "0.", with the cursor placed after the point.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					carbsEdit.setText(s);
					carbsEdit.setSelection(2);
				}

				// Blocks leading zeros. For "05" the character at index 1 is "5", not ".", so the
				// field is cut back to "0"; "0.5" is kept.
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						carbsEdit.setText(s.subSequence(0, 1));
						carbsEdit.setSelection(1);
						return;
					}
				}
				
				// The cap applies only when the edit starts past index 1, meaning the third
				// character onward. Adding a digit at index 3 of "150" gives "1500", which parses
				// to 1500 and is replaced by "1000". Text that fails to parse leaves inputText at
				// 0, so the text is left as it is.
				if (start > 1) {
					float inputText = 0.0f;
					try {
						if (s.toString().endsWith(".")) {
							inputText = Float
									.parseFloat(s.toString().substring(
											0,
											s.toString().length() - 1));
						} else {
							inputText = Float.parseFloat(s.toString());
						}
					} catch (NumberFormatException e) {

					}

					if (inputText > 1000) {
						String str = String.valueOf(1000);
						carbsEdit.setText(str);
						carbsEdit.setSelection(carbsEdit.getText()
								.toString().length());
					} else if (inputText < 0) {
						String str = String.valueOf(0);
					}
				}
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Repeats the cap once the edit has landed, using whole-number parsing after
				// dropping a trailing ".". For example, "2000." parses to 2000 and is reset to
				// "1000".
				if (s != null && !s.equals("")) {
					float inputText = 0.0f;
					try {
						if (s.toString().endsWith(".")) {
							inputText = Integer.parseInt(s.toString().substring(
									0, s.toString().length() - 1));
						} else {
							inputText = Integer.parseInt(s.toString());
						}
					} catch (NumberFormatException e) {

					}
					if (inputText > 1000) {
						String str = String.valueOf(1000);
						carbsEdit.setText(str);
						carbsEdit.setSelection(carbsEdit.getText()
								.toString().length());
					}

				}
			}
		});
	}

	/**
	 * Stores the activity used for permission requests and startActivityForResult, and fetches the
	 * tracker from its application. Returns the argument it was given.
	 */
	public Activity setActivity(Activity aActivity){
		this.activity = aActivity;
		tracker = ((MyApplication)activity.getApplication()).getTracker();
		return aActivity;
	}
	public void resetPhoto(){
		photoState = 0;
		photoImage.setVisibility(View.GONE);
		defaultImage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The path must name a decodable image, because the decoded bitmap's width and height are read
	 * directly. The bitmap is shown turned 90 degrees, with filtering on.
	 */
	public void showRotatedPhoto(String aPath){
		photoPath = aPath;
		photoState = 1;
		photoImage.setVisibility(View.VISIBLE);
		defaultImage.setVisibility(View.GONE);
		
		Matrix tMatrix = new Matrix();
		Bitmap tBitmap = BitmapFactory.decodeFile(photoPath);
		tMatrix.setRotate(90);
		Bitmap bmp = Bitmap.createBitmap(tBitmap, 0, 0,
				tBitmap.getWidth(), tBitmap.getHeight(), tMatrix, true);
		photoImage.setImageBitmap(bmp);
	}
	
	/**
	 * Calls ImageStore.saveImage on a new thread. Only on success does it send the handler a
	 * message with what 1128 and targetPath under "path", so a failure produces no message at all.
	 */
	public void saveImageAsync(final String originPath, final String targetPath, final Handler handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean re = false;
				re = ImageStore.saveImage(context, originPath, targetPath);
				if (re) {
					Bundle bundle = new Bundle();
					bundle.putString("path", targetPath);
					Message message = new Message();
					message.setData(bundle);
					message.what = 1128;
					handler.sendMessage(message);
				}
			}

		}).start();
	}
	/**
	 * The result comes back to the host activity's onActivityResult with request code 108.
	 */
	public void openFoodPicture(){
		Intent intent = new Intent();
		intent.setClass(context, FoodPictureActivity.class);
		activity.startActivityForResult(intent, 108);
	}

	/**
	 * Shows the decoded file unrotated and marks a photo as set, so the next tap opens the viewer
	 * instead of the picker.
	 */
	public void  showPhoto(String aPath){
		photoPath = aPath;
		photoState = 1;
		photoImage.setVisibility(View.VISIBLE);
		defaultImage.setVisibility(View.GONE);
		
		Bitmap tBitmap = BitmapFactory.decodeFile(photoPath);
		photoImage.setImageBitmap(tBitmap);
	}
	
	public String getFoodName(){
		return foodNameEdit.getText().toString();
	}
	
	/**
	 * An empty field gives 0. Text with a decimal point is cut to its whole part.
	 */
	public int getFoodWeight(){
		if (carbsEdit.getText().toString().equals("")) {
			return 0;
		}else {
			return (int) Float.parseFloat(carbsEdit.getText().toString());
		}
	}
	
	/**
	 * Zero is shown as an empty field, and getFoodWeight turns an empty field back into 0.
	 */
	public void setFoodCarbs(int aCarbs){
		if (aCarbs!=0) {
			carbsEdit.setText(""+aCarbs);
		}else {
			
			carbsEdit.setText("");
		}
		
	}
	
	/**
	 * The literal text "null" is treated as no name and clears the field.
	 */
	public void setFoodName(String aName){
		if (!aName.equals("null")) {
			foodNameEdit.setText(aName);
		}else {
			foodNameEdit.setText("");
		}
		
	}
	
	/**
	 * Stores only the path; photoState and the visible images stay as they were.
	 */
	public void setPath(String aPath){
		photoPath = aPath;
	}
	
	public void setPhotoBtnClickable(boolean clickable){
		photoLayout.setClickable(clickable);
	}
	
	/**
	 * Stores the path, marks a photo as set and shows the decoded file without rotation.
	 */
	public void setPhotoPath(String photoPath){
		this.photoPath = photoPath;
		photoState = 1;
		photoImage.setVisibility(View.VISIBLE);
		defaultImage.setVisibility(View.GONE);
		
		Matrix tMatrix = new Matrix();
		Bitmap tBitmap = BitmapFactory.decodeFile(photoPath);
		
		photoImage.setImageBitmap(tBitmap);
		
	}
}
