/*
 * Shows a centered acknowledgement dialog built from the dialog_teststrip layout, which cannot be
 * cancelled. Tapping the understand row toggles isChecked and swaps the check image and the OK row
 * background between gray and blue. The OK row responds only while isChecked is true. A tap then
 * dismisses the dialog and stores test strip status 0 through UserSPUtil.
 */
package com.ellelor.iglucopro.customview.TrendsView;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

public class TestStripDialog extends Dialog {

    private Context context;
    private RelativeLayout okLayout;
    private RelativeLayout understandLayout;
    private ImageView checkImage;
    private boolean isChecked = false;

    public TestStripDialog(@NonNull Context context) {
        this(context, R.style.Dialog);
        // context is assigned only on this path, after delegating to the two-argument constructor;
        // the click handlers load their drawables through it.
        this.context = context;
    }

    public TestStripDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    private void initViews() {
        okLayout = (RelativeLayout) findViewById(R.id.ok_rel);
        checkImage = (ImageView) findViewById(R.id.check_img);
        understandLayout = (RelativeLayout) findViewById(R.id.understand_rel);
        understandLayout.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                if (isChecked) {
                    isChecked = false;
                    checkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.med_select0));
                    okLayout.setBackground(context.getResources().getDrawable(R.drawable.shape_button_gray));
                } else {
                    isChecked = true;
                    checkImage.setImageDrawable(context.getResources().getDrawable(R.drawable.med_select1));
                    okLayout.setBackground(context.getResources().getDrawable(R.drawable.shape_button_blue));
                }
            }
        });
        okLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While unchecked, a tap on OK does nothing, and because setCancelable(false) is
                // set the dialog has no other way to close.
                if (isChecked) {
                    dismiss();
                    UserSPUtil.setTestStripStatus(context, 0);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews runs; otherwise its findViewById calls would
        // find no views.
        setContentView(R.layout.dialog_teststrip);
        initViews();
        Window window = getWindow();
        // The attributes are read and written back unchanged, so only setGravity alters placement.
        WindowManager.LayoutParams lp = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();
    }
}
