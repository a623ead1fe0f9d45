/*
 * Shows a photo whose file path arrives in the "path" intent extra, and lets the user accept or
 * reject it. logic() decodes the file, rotates it a quarter turn for display and puts it in the
 * image view. Confirm returns the same path with RESULT_OK and closes the page. Retake closes it
 * without setting a result.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;

public class PhotoPreviewActivity extends BasicActivity {
    private RelativeLayout confirmButton = null;
    private RelativeLayout retakeButton = null;
    private ImageView photoView = null;
    private String photoPath = null;
    private Bitmap bitmap = null;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_photopreview);
        photoView = (ImageView) findViewById(R.id.photo_img);
        confirmButton = (RelativeLayout) findViewById(R.id.confirm);
        retakeButton = (RelativeLayout) findViewById(R.id.retake);

        confirmButton.setOnClickListener(this);
        retakeButton.setOnClickListener(this);
    }

    @Override
    protected void logic() {
        Matrix m = new Matrix();
        photoPath = getIntent().getStringExtra("path");
        bitmap = BitmapFactory.decodeFile(photoPath);

        // the captured photo is shown rotated by 90 degrees
        m.setRotate(90f);
        // A 90 degree rotation swaps the dimensions, so a 1920x1080 decode becomes 1080x1920. Only
        // the displayed bitmap is rotated; the file at photoPath is not rewritten, so the caller
        // receives the unrotated file's path.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        photoView.setImageBitmap(bitmap);
    }

    @Override
    protected void handleMessage(int code, int arg1, int arg2, Object obj, Message msg) {

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.confirm:
                // The dialog has an empty message and cannot be cancelled. It stays up while the
                // page finishes and is closed in onDestroy.
                LoadingDialog.show(this, "", false);
                Intent intent = new Intent();
                intent.putExtra("path", photoPath);
                setResult(RESULT_OK, intent);
                // fall through: confirming also closes the page

            case R.id.retake:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the loading dialog that the confirm branch shows just before finish().
        LoadingDialog.dismiss();
    }
}
