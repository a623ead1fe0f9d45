/*
 * Ties the camera to the activity lifecycle. onResume opens it, surfaceCreated attaches the
 * preview surface and starts the preview, and onPause stops and releases it, so each resume gets a
 * fresh camera. A shutter tap calls takePicture once, guarded by taking. onPictureTaken writes the
 * JPEG bytes to a new file in the external cache and hands the file path to PhotoPreviewActivity.
 * Only a RESULT_OK from that preview ends this screen, passing the preview's result intent on
 * unchanged.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Gets one picture for a food slot or the profile: a shot from the camera preview, confirmed in
 * PhotoPreviewActivity, or a picture picked from the album in PhotoFragment. Either way the result
 * is RESULT_OK with the file path in "path". The caller checks the camera permission first.
 */
public class FoodPictureActivity extends BasicActivity implements SurfaceHolder.Callback, Camera.PictureCallback {

    /**
     * Request code for PhotoPreviewActivity; onActivityResult compares against it to recognise
     * that screen's answer.
     */
    private static final int REQUEST_PREVIEW = 1;

    private SurfaceView preview = null;
    private Camera camera = null;
    /**
     * Set while a shot is in flight so that repeated taps don't call takePicture again; it is
     * cleared on resume and when writing the file fails.
     */
    private boolean taking = false;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_foodpicture);
        preview = (SurfaceView) findViewById(R.id.foodpicture_preview);
        preview.getHolder().addCallback(this);
        findViewById(R.id.foodpicture_cancel).setOnClickListener(this);
        findViewById(R.id.foodpicture_take).setOnClickListener(this);
        findViewById(R.id.foodpicture_album).setOnClickListener(this);
    }

    @Override
    protected void logic() {
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message message) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() opens the first back-facing camera. It runs on every resume because
        // onPause releases the camera and sets the field to null.
        camera = Camera.open();
        // Cleared so a new shot can be taken after coming back from PhotoPreviewActivity.
        taking = false;
        // The back camera's sensor lies sideways; shots keep the sensor's way, which
        // PhotoPreviewActivity turns back.
        camera.setDisplayOrientation(90);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // camera is null between onPause and the next onResume; a surface created then gets no
        // preview.
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.foodpicture_take:
                if (!taking) {
                    taking = true;
                    // Only the JPEG callback is passed. The camera stops its preview while taking
                    // the picture, so the preview is restarted only on the failure path below.
                    camera.takePicture(null, null, this);
                }
                break;
            case R.id.foodpicture_album:
                // PhotoFragment covers the whole screen and itself returns the pick or closes.
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.foodpicture_content, new PhotoFragment()).commit();
                break;
            case R.id.foodpicture_cancel:
                // Finishing without setResult leaves the default RESULT_CANCELED for the caller.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // The millisecond timestamp gives each shot its own file name in the app's external cache
        // directory.
        File file = new File(getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            // The shot is lost: the preview starts again for the next one.
            camera.startPreview();
            taking = false;
            return;
        } finally {
            // The stream is closed on both paths, including after the failure branch has returned.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(this, PhotoPreviewActivity.class);
        intent.putExtra("path", file.getAbsolutePath());
        // taking stays true while the preview screen is open, which blocks further shots until
        // onResume clears it.
        startActivityForResult(intent, REQUEST_PREVIEW);
    }

    /**
     * A confirmed shot goes back to the caller; a retake leaves this screen to shoot again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PREVIEW && resultCode == RESULT_OK) {
            // The preview's own result intent is forwarded, so the "path" extra the caller reads
            // is whatever PhotoPreviewActivity put there.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
