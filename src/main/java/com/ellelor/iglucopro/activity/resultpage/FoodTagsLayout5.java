/*
 * Provides a form row for one food entry, with a name field, a carbs field and a photo area, and
 * reports field and photo taps to the analytics tracker. The hosting activity must call
 * setActivity before any tap, because the listeners use the stored activity and tracker.
 * photoState decides what a photo tap does. At 0 the tap checks storage and then camera permission
 * and launches FoodPictureActivity. At 1 it opens ShowPhotoActivity on photoPath. showDefaultImage
 * sets state 0, and showPhoto, showRotatedPhoto and setPhotoPath set state 1. Two text watchers
 * keep the carbs text at most 1000, with one decimal digit and no leading zeros.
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

public class FoodTagsLayout5 extends RelativeLayout {
	private EditText foodNameEditText = null;
	private EditText carbsEditText = null;
	private TextView unitTextView = null;
	private RelativeLayout photoLayout = null;
	private ImageView photoImage = null;
	private ImageView defaultImage = null;
	/**
	 * 0 means the placeholder is shown and a tap starts picture capture; 1 means a photo is shown
	 * and a tap opens the viewer.
	 */
	private int photoState = 0;

	private String photoPath;
	private Context context;
	/**
	 * Both stay null until setActivity runs.
	 */
	private Activity activity;
	private Tracker tracker;

	/**
	 * Only this constructor inflates the layout and binds the views; the other two leave every
	 * view field null.
	 */
	public FoodTagsLayout5(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout is inflated without a parent and then added as this view's only child.
		View view = LayoutInflater.from(context).inflate(R.layout.layout_addmorefood, null);
		addView(view);
		// Binding is skipped in the layout editor preview, where the application's typefaces and
		// tracker are not set up.
		if (!isInEditMode()) {
			this.context = context;
			initViews(view);
		}
	}

	public FoodTagsLayout5(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FoodTagsLayout5(Context context) {
		super(context);
		if (!isInEditMode()) {
			this.context = context;

		}
	}
	
	private void initViews(View view) {
		foodNameEditText = (EditText) view.findViewById(R.id.foodname);
		carbsEditText = (EditText) view.findViewById(R.id.carbs);
		unitTextView = (TextView) view.findViewById(R.id.g);

		photoLayout = (RelativeLayout) view.findViewById(R.id.photo);
		photoImage = (ImageView) view.findViewById(R.id.photo_img);
		defaultImage = (ImageView) view.findViewById(R.id.default_img);

		foodNameEditText.setTypeface(MyApplication.typefaceLight);
		carbsEditText.setTypeface(MyApplication.typefaceLight);
		unitTextView.setTypeface(MyApplication.typefaceLight);

		photoImage.setVisibility(View.GONE);
		defaultImage.setVisibility(View.VISIBLE);

		foodNameEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory("click_event")
				.setAction("Result_FoodName")
				.build());
			}
		});
		carbsEditText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				tracker.send(new HitBuilders.EventBuilder()
				.setCategory("click_event")
				.setAction("Result_FoodCarb")
				.build());
			}
		});
		photoLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = null;

					tracker.send(new HitBuilders.EventBuilder().
							setCategory("click_event").
							setAction("Result_FoodImage").
							build());
					// Storage permission is checked before camera permission. If either storage
					// permission is missing, both are requested with code 4 and the tap ends, so
					// the camera check only happens on a later tap.
					if (photoState == 0) {
						if ((ActivityCompat.checkSelfPermission(context,
								Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(context,
								Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
									Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(activity,
									Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

							}
							ActivityCompat.requestPermissions(activity ,
									new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},
									4);

							MyApplication.lastSelectedIndex = 4099;
							return;
						}

						if ((ActivityCompat.checkSelfPermission(context,
								Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
									Manifest.permission.CAMERA)) {

							}
							ActivityCompat.requestPermissions(activity ,
									new String[]{Manifest.permission.CAMERA},
									1);
							return;
						}
						// Reached only when read storage, write storage and camera are all
						// granted.
						launchFoodPicture();
					} else {
						// The photo path goes to the viewer as the "path" extra, and its result
						// comes back to the activity with request code 113.
						intent = new Intent();
						intent.setClass(context, ShowPhotoActivity.class);
						intent.putExtra("path", photoPath);
						activity.startActivityForResult(intent, 113);
					}
				}

		});

		carbsEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// The text is parsed as an integer, so "12.5" throws and f stays 0 here; a
				// trailing dot is cut first, so "1500." becomes 1500 and is clamped to 1000.
				// Setting "1000" fires the watchers again, but 1000 is not above the limit, so
				// this stops.
				if (s != null && !s.equals("")) {
					float f = 0;
					try {
						f = Integer.parseInt(s.toString().endsWith(".") ? s.toString().substring(0, s.toString().length() - 1) : s
								.toString());
					} catch (NumberFormatException nfe) {
					}
					if (f > 1000) {
						carbsEditText.setText(String.valueOf(1000));
						carbsEditText.setSelection(carbsEditText.getText().toString().length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// 判断小数点后只能输入一位
				if (s.toString().contains(".")) {
					// This cuts the text to one digit after the point, for example "12.34" becomes
					// "12.3", with the cursor at the end.
					if (s.length() - 1 - s.toString().indexOf(".") > 1) {
						s = s.toString().subSequence(0, s.toString().indexOf(".") + 2);
						carbsEditText.setText(s);
						carbsEditText.setSelection(s.length());
					}
				}
				// 如果.在起始位置,则起始位置自动补0
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					carbsEditText.setText(s);
					carbsEditText.setSelection(2);
				}

				// 如果第一个数字为0,第二个不为点,就不允许输入
				if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						carbsEditText.setText(s.subSequence(0, 1));
						carbsEditText.setSelection(1);
						return;
					}
				}

				// 保证输入框数值在 0~1000 之间
				if (start > 1) {
					float f = 0;
					try {
						f = Float.parseFloat(s.toString().endsWith(".") ? s.toString().substring(0, s.toString().length() - 1) : s.toString());
					} catch (NumberFormatException nfe) {
					}
					if (f > 1000) {
						String res = String.valueOf(1000);
						carbsEditText.setText(res);
						carbsEditText.setSelection(carbsEditText.getText().toString().length());
					} else if (f < 0) {
						String res = String.valueOf(0);
					}
				}
			}
		});
	}

	/**
	 * Returns the same activity it was given.
	 */
	public Activity setActivity (Activity activity) {
		this.activity = activity;
		tracker = ((MyApplication) activity.getApplication()).getTracker();
		return activity;
	}

	public void showDefaultImage() {
		photoState = 0;
		photoImage.setVisibility(View.GONE);
		defaultImage.setVisibility(View.VISIBLE);
	}

    /**
     * Decodes the file and shows a copy turned 90 degrees clockwise, with filtering on.
     */
    public void showRotatedPhoto(String path) {
		photoPath = path;
        photoState = 1;
        photoImage.setVisibility(View.VISIBLE);
        defaultImage.setVisibility(View.GONE);
		Matrix m = new Matrix();
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		m.setRotate(90);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		photoImage.setImageBitmap(rotatedBitmap);
    }

	/**
	 * The copy runs on a new thread. Only on success does the handler get a message with what 1130
	 * and the destination under "path"; a failed copy sends nothing.
	 */
	public void copyPhotoInBackground(final String src, final String dst, final Handler handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				boolean result = ImageStore.saveImage(context, src, dst);
				if (result) {
					Bundle b = new Bundle();
					b.putString("path", dst);
					Message msg = new Message();
					msg.setData(b);
					msg.what = 1130;
					handler.sendMessage(msg);
				}
			}
		}).start();
	}

	/**
	 * The picture activity's result returns to the hosting activity with request code 112.
	 */
	public void launchFoodPicture() {
		Intent intent = new Intent();
		intent.setClass(context, FoodPictureActivity.class);
		activity.startActivityForResult(intent, 112);
	}

	/**
	 * Same state change as showRotatedPhoto, but the bitmap is shown without rotation.
	 */
	public void showPhoto(String photoPath) {
		this.photoPath = photoPath;
		photoState = 1;
		photoImage.setVisibility(View.VISIBLE);
		defaultImage.setVisibility(View.GONE);
		Bitmap bitmap;
		bitmap = BitmapFactory.decodeFile(photoPath);
		photoImage.setImageBitmap(bitmap);
	}



	public String getFoodName() {
		return foodNameEditText.getText().toString();
	}

	/**
	 * An empty field gives 0. Text holding a decimal point, such as "12.5", gives the whole part.
	 */
	public int getFoodWeight() {
		if(carbsEditText.getText().toString().equals("")) {
			return 0;
		} else {
			// The cast cuts toward zero, so "999.9" gives 999.
			return (int) Float.parseFloat(carbsEditText.getText().toString());
		}
	}

	/**
	 * Zero is shown as an empty field, which getFoodWeight reads back as 0.
	 */
	public void setFoodCarbs(int carbs) {
		if (carbs != 0) {
			carbsEditText.setText("" + carbs);
		} else {
			carbsEditText.setText("");
		}
	}

	public void setFoodName(String name) {
		// The literal text "null" is treated as no name and clears the field.
		if (!name.equals("null")) {
			foodNameEditText.setText(name);
		} else {
			foodNameEditText.setText("");
		}
	}
	
	/**
	 * Only the path changes: photoState and the visible image stay as they were, so a tap still
	 * acts on the old state.
	 */
	public void setPath(String path){
		this.photoPath = path;
		
	}
	
	/**
	 * Passing false makes taps on the photo area do nothing.
	 */
	public void setPhotoBtnClickable(boolean clickable) {
		photoLayout.setClickable(clickable);
	}


	/**
	 * Same effect as showPhoto: state 1 and the unrotated bitmap.
	 */
	public void setPhotoPath(String path) {
		this.photoPath = path;
		photoState = 1;
		photoImage.setVisibility(View.VISIBLE);
		defaultImage.setVisibility(View.GONE);
		Matrix m = new Matrix();
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		photoImage.setImageBitmap(bitmap);
	}
	
}
