/*
 * Builds a food entry row with a name field, an amount field limited to one decimal and a maximum
 * of 1000, and a photo slot. The activity and analytics tracker set by setActivity are used by
 * every click handler, so that call must come before user input. When no photo is set, a tap on
 * the slot asks for storage permission, then camera permission, and then opens FoodPictureActivity
 * under request code 110. When a photo is set, the tap opens ShowPhotoActivity under code 111.
 * Paths returned to the host come back through showPhoto, showRotatedPhoto or setPhotoPath, which
 * set photoState to 1 and show the image; resetPhoto restores the placeholder.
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

public class FoodTagsLayout4 extends RelativeLayout{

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
	 * This is the XML-inflation constructor and the only one that inflates the layout and calls
	 * initViews. In edit mode it adds the views but leaves context and the view fields null.
	 */
	public FoodTagsLayout4(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With a null parent, the root's XML layout params are ignored, and addView supplies
		// default ones.
		View rootView = LayoutInflater.from(context).inflate(R.layout.layout_addmorefood, null);
		addView(rootView);
		if (!isInEditMode()){
			this.context = context;
			initViews(rootView);
		}
	}

	public FoodTagsLayout4(Context context) {
		super(context);
		if (!isInEditMode()){
			this.context = context;
		}
	}

	public FoodTagsLayout4(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Finds the child views, sets the light typeface, hides the photo and shows the placeholder.
	 * The listeners attached here all read tracker, and the photo listener also uses activity, so
	 * they depend on setActivity having run.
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

				// A single tap performs at most one permission request before returning. Starting
				// with no permissions, the taps go: storage request, camera request, then the
				// picker.
				if(photoState==0){
					if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

						if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
								Manifest.permission.READ_EXTERNAL_STORAGE)) {
							ActivityCompat.shouldShowRequestPermissionRationale(activity,
									Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
						ActivityCompat.requestPermissions(activity, new String[]{
								Manifest.permission.READ_EXTERNAL_STORAGE,
								Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
						MyApplication.lastSelectedIndex = 4099;
						return;
					}

					// read external storage permission is available

					if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
							!= PackageManager.PERMISSION_GRANTED) {

						ActivityCompat.shouldShowRequestPermissionRationale(activity,
								Manifest.permission.CAMERA);
						ActivityCompat.requestPermissions(activity,
								new String[]{Manifest.permission.CAMERA}, 1);

						return;
					}

					openFoodPicture();
				}else{
					// A tap with a photo set opens the viewer, with photoPath under the extra
					// "path".
					Intent intent = new Intent();
					intent.setClass(context, ShowPhotoActivity.class);
					intent.putExtra("path", photoPath);
					activity.startActivityForResult(intent, 111);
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

				// Trims to one decimal digit. For "7.25" the point index is 1 and the length is 4,
				// so 4-1-1=2 > 1 and the text becomes substring(0, 3) = "7.2". The nested callback
				// from setText sees "7.2" and leaves it alone.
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
				// A bare "." is turned into "0.", with the cursor at index 2.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					carbsEdit.setText(s);
					carbsEdit.setSelection(2);
				}

				// A leading zero may only be followed by ".". "07" is cut to "0", while "0.7"
				// stays as it is.
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						carbsEdit.setText(s.subSequence(0, 1));
						carbsEdit.setSelection(1);
						return;
					}
				}

				// The 1000 cap runs only for edits starting after index 1. Typing at index 3 of
				// "999" to make "9999" parses to 9999 and resets the text to "1000". Unparsable
				// text keeps inputText at 0 and leaves the field unchanged.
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
				// Applies the cap again after the edit, with whole-number parsing and any trailing
				// "." removed. For example, "1500." gives 1500, which becomes "1000".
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
	 * Supplies the activity for permission requests and startActivityForResult, and takes the
	 * tracker from its application. Returns the same activity.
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
	 * Requires a path to a decodable image, since the bitmap's size is read directly. The image is
	 * displayed rotated by 90 degrees, with filtering.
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
	 * Saves through ImageStore.saveImage on a new thread. Only a successful save sends the handler
	 * a message with what 1129 and targetPath under "path"; a failure sends nothing.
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
					message.what = 1129;
					handler.sendMessage(message);
				}
			}

		}).start();
	}
	/**
	 * The host activity receives the result in onActivityResult with request code 110.
	 */
	public void openFoodPicture(){
		Intent intent = new Intent();
		intent.setClass(context, FoodPictureActivity.class);
		activity.startActivityForResult(intent, 110);
	}

	/**
	 * Displays the file as decoded, without rotation, and sets photoState so the next tap opens
	 * the viewer.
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
	 * An empty field gives 0. Decimal text is cut to its whole part.
	 */
	public int getFoodWeight(){
		if (carbsEdit.getText().toString().equals("")) {
			return 0;
		}else {
			return (int) Float.parseFloat(carbsEdit.getText().toString());
		}
	}

	/**
	 * A zero amount shows as an empty field, which getFoodWeight reads back as 0.
	 */
	public void setFoodCarbs(int aCarbs){
		if (aCarbs!=0) {
			carbsEdit.setText(""+aCarbs);
		}else {

			carbsEdit.setText("");
		}

	}

	/**
	 * The string "null" clears the field instead of being shown.
	 */
	public void setFoodName(String aName){
		if (!aName.equals("null")) {
			foodNameEdit.setText(aName);
		}else {
			foodNameEdit.setText("");
		}

	}

	/**
	 * Updates only the stored path, without touching photoState or the image views.
	 */
	public void setPath(String aPath){
		photoPath = aPath;
	}

	public void setPhotoBtnClickable(boolean clickable){
		photoLayout.setClickable(clickable);
	}

	/**
	 * Records the path, sets photoState to 1 and shows the file unrotated.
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
