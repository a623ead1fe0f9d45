/*
 * Lets the user pick a report format and time frame, then opens a share chooser limited to certain
 * apps. Format taps restyle the three rows and set formatType. The time-frame row opens a
 * NumberChooseDialog built in logic from a string array, and saving in it records a 1-based index.
 * The preview row checks read and write storage permissions, and asks for them under request code
 * 4 if needed. Once both are granted, either right away or in onRequestPermissionsResult,
 * showShareTargets filters the plain-text send handlers and offers the ones it keeps.
 */
package com.ellelor.iglucopro.activity.more.sharereport;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.util.NumberChooseDialog;
import com.ellelor.iglucopro.common.BasicActivity;

import java.util.ArrayList;
import java.util.List;

public class ShareReportActivity extends BasicActivity {

    /**
     * 1 is PDF, 2 is CSV and 3 is Excel, as set by the three format rows; PDF is the default.
     */
    private int formatType = 1;
    private ArrayList<String> timeTypes;
    private NumberChooseDialog timeFrameDialog;
    /**
     * 1-based position in the time-frame list, so the default 1 is its first entry.
     */
    private int timeTypeIndex = 1;
    private TextView csvText, pdfText, excelText, timeTypeText;
    private LinearLayout csvLayout, pdfLayout, excelLayout;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_sharereport);

        findViewById(R.id.rel_back).setOnClickListener(this);
        findViewById(R.id.lin_pdf).setOnClickListener(this);
        findViewById(R.id.lin_csv).setOnClickListener(this);
        findViewById(R.id.lin_excel).setOnClickListener(this);
        findViewById(R.id.rel_Preview).setOnClickListener(this);
        findViewById(R.id.rel_time_frame).setOnClickListener(this);

        pdfLayout = (LinearLayout) findViewById(R.id.lin_pdf_click);
        csvLayout = (LinearLayout) findViewById(R.id.lin_csv_click);
        timeTypeText = (TextView) findViewById(R.id.txt_time_type_choose);
        excelLayout = (LinearLayout) findViewById(R.id.lin_excel_click);
        pdfText = (TextView) findViewById(R.id.txt_pdf);
        csvText = (TextView) findViewById(R.id.txt_csv);
        excelText = (TextView) findViewById(R.id.txt_excel);
    }

    /**
     * Each format tap marks its own row blue with white text and greys the other two, so exactly
     * one row looks selected.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rel_back:
                finish();
                break;
            case R.id.lin_csv:
                formatType = 2;
                csvLayout.setBackgroundResource(R.drawable.shape_blue_10px);
                csvText.setTextColor(Color.parseColor("#ffffff"));
                pdfLayout.setBackgroundResource(R.drawable.shape_gray_10px);
                pdfText.setTextColor(Color.parseColor("#999999"));
                excelLayout.setBackgroundResource(R.drawable.shape_gray_10px);
                excelText.setTextColor(Color.parseColor("#999999"));
                break;
            case R.id.lin_pdf:
                formatType = 1;
                pdfLayout.setBackgroundResource(R.drawable.shape_blue_10px);
                pdfText.setTextColor(Color.parseColor("#ffffff"));
                csvLayout.setBackgroundResource(R.drawable.shape_gray_10px);
                csvText.setTextColor(Color.parseColor("#999999"));
                excelLayout.setBackgroundResource(R.drawable.shape_gray_10px);
                excelText.setTextColor(Color.parseColor("#999999"));
                break;
            case R.id.lin_excel:
                formatType = 3;
                excelLayout.setBackgroundResource(R.drawable.shape_blue_10px);
                excelText.setTextColor(Color.parseColor("#ffffff"));
                csvLayout.setBackgroundResource(R.drawable.shape_gray_10px);
                csvText.setTextColor(Color.parseColor("#999999"));
                pdfLayout.setBackgroundResource(R.drawable.shape_gray_10px);
                pdfText.setTextColor(Color.parseColor("#999999"));
                break;
            case R.id.rel_Preview:
                requestStoragePermission();
                break;
            case R.id.rel_time_frame:
                // The dialog exists only after logic has run. Its button listeners are set again
                // on each open, replacing the earlier ones.
                timeFrameDialog.show();
                timeFrameDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        timeFrameDialog.cancel();
                    }
                });
                timeFrameDialog.getSaveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        timeFrameDialog.cancel();
                        timeTypeText.setText(timeFrameDialog.selectedValue);
                        // Example: choosing the second entry gives selected index 1, so
                        // timeTypeIndex becomes 2.
                        timeTypeIndex = timeFrameDialog.getSelectedIndex() + 1;
                    }
                });
                break;
        }
        super.onClick(view);
    }

    @Override
    protected void handleMessage(int requestNo, int responseNo, int statusCode, Object info,
                                 Message msg) {

    }

    @Override
    protected void logic() {
        // Copies the string array into the list the dialog shows, keeping the array's order as the
        // order of choices.
        timeTypes = new ArrayList<String>();
        for (int i = 0; i < getResources().getStringArray(R.array.choose_time_type).length; i++) {
            timeTypes.add(getResources().getStringArray(R.array.choose_time_type)[i]);
        }
        timeFrameDialog = new NumberChooseDialog(ShareReportActivity.this, timeTypes);
    }

    /**
     * Opens the share chooser only when both read and write storage are granted; otherwise it asks
     * for both under request code 4, which onRequestPermissionsResult checks.
     */
    private void requestStoragePermission() {

        if (ActivityCompat.checkSelfPermission(
                ShareReportActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ActivityCompat
                .checkSelfPermission(
                        ShareReportActivity.this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            showShareTargets();
        } else if (ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)
                || ActivityCompat
                .shouldShowRequestPermissionRationale(this,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // When the system says a rationale should be shown, a short toast explains the need
            // before the same request is made.
            Toast.makeText(
                    ShareReportActivity.this,
                    getResources().getString(
                            R.string.permission_access_photos),
                    Toast.LENGTH_SHORT).show();

            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            4);
        } else {
            ActivityCompat
                    .requestPermissions(
                            this,
                            new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            4);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The framework passes empty arrays when the request is interrupted, so there are no
        // results to read.
        if (permissions.length == 0) {
            return;
        }
        // Indices 0 and 1 follow the order of the array passed to requestPermissions, read first
        // and write second; the chooser opens only if both were granted.
        if (requestCode == 4
                && permissions[0].equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && permissions[1].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            showShareTargets();
        }
    }

    /**
     * Lists every activity that handles a plain-text send, keeps some of them by substring tests
     * on package and class names, and offers the kept ones in a chooser. If no handler exists, or
     * none is kept, nothing opens.
     */
    private void showShareTargets() {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            List<Intent> targetShareIntents = new ArrayList<Intent>();
            for (ResolveInfo resolveInfo : resInfo) {
                Intent targeted = new Intent(Intent.ACTION_SEND);
                targeted.setType("text/plain");

                ActivityInfo activityInfo = resolveInfo.activityInfo;
                // Exclusion flags: any of these substrings in the package or class name drops the
                // target.
                boolean bluetooth = activityInfo.packageName.contains("bluetooth");
                boolean bluetooth2 = activityInfo.name.contains("bluetooth");
                boolean sms = activityInfo.packageName.contains("com.android.mms");
                boolean sms2 = activityInfo.name.contains("com.sec.android.app.FileShareClient");
                boolean juhaokong = activityInfo.name.contains("com.estrong.android.pop");
                boolean juhaokong2 = activityInfo.name.contains("com.estrongs.android.pop");
                boolean juhaokong3 = activityInfo.name.contains("com.estrongs.android.pop");
                boolean weixin = activityInfo.name.contains("com.xiaomi.channel");

                // Inclusion flags are plain substring tests, so any package name that contains the
                // letters "gm" counts as a match, not just one exact package.
                boolean gmail = activityInfo.packageName.contains("gm");
                boolean email4 = activityInfo.name.contains("mail");
                boolean email5 = activityInfo.name.contains("outlook");
                boolean email6 = activityInfo.packageName.contains("outlook");
                boolean email7 = activityInfo.packageName.contains("com.dropbox.android");

                // A target is kept only when no exclusion flag is set and at least one inclusion
                // flag is.
                if (!bluetooth && !bluetooth2 && !weixin && !sms && !sms2 && !juhaokong
                        && !juhaokong2 && !juhaokong3
                        && (gmail || email4 || email5 | email6 | email7)) {

                    // Every case breaks without touching targeted, so the chosen format does not
                    // change the intent.
                    switch (formatType) {
                        case 1:
                            break;
                        case 2:
                            break;
                        case 3:
                            break;
                    }
                    // Naming the package and activity class makes the intent explicit, so picking
                    // it in the chooser opens that activity directly; the intent carries only the
                    // text/plain type.
                    targeted.setClassName(activityInfo.packageName, activityInfo.name);
                    targetShareIntents.add(targeted);
                }

            }
            // The kept targets are offered in one chooser: the first as its target, the rest as
            // extra choices.
            if (!targetShareIntents.isEmpty()) {
                Intent chooser = Intent.createChooser(targetShareIntents.remove(0), null);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[0]));
                startActivity(chooser);
            }

        }

    }

}
