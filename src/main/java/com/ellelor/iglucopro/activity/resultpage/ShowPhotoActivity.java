/*
 * Shows one image file, named by the "path" extra, in an ImageView, and closes when the delete,
 * top or bottom area is tapped. logic() draws into photoImg, which initLayout() sets up, so
 * initLayout() must run first. A photo whose path lacks "GlucoCare" is turned a quarter turn
 * before it is shown.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;

/**
 * 显示照片
 */
public class ShowPhotoActivity extends BasicActivity{

	private ImageView photoImg;
	private RelativeLayout deleteLayout;
	private RelativeLayout topLayout;
	private LinearLayout bottomLayout;

	/**
	 * File path from the launching Intent; it is used both to decode the image and to decide
	 * whether to rotate it.
	 */
	private String path;
	private Bitmap bitmap;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_showphoto);
		photoImg = (ImageView) findViewById(R.id.photo_img);
		deleteLayout = (RelativeLayout) findViewById(R.id.delete);
		topLayout = (RelativeLayout) findViewById(R.id.top);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom);
		deleteLayout.setOnClickListener(this);
		topLayout.setOnClickListener(this);
		bottomLayout.setOnClickListener(this);
	}

	@Override
	protected void logic() {

		path = getIntent().getStringExtra("path");
		Matrix matrix = new Matrix();
		int angle = 0;
		bitmap = BitmapFactory.decodeFile(path);
		// 非GlucoCare路径下的照片需旋转90度显示
		if(!path.contains("GlucoCare")){
			angle = 90;
			matrix.setRotate(angle);
			// With filter on, a 90 degree turn swaps width and height, so a 4000x3000 image
			// becomes 3000x4000.
			bitmap = Bitmap.createBitmap(bitmap, 0,0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		photoImg.setImageBitmap(bitmap);
	}

	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj,
			Message msg) {

	}



	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

			// Only the delete area sets RESULT_OK, with an empty Intent, before closing. Top and
			// bottom close without setting any result.
			case R.id.delete:
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				// 继续执行finish()

			case R.id.top:
			case R.id.bottom:
				finish();
				break;
			default:
				break;
		}
	}

}
