/*
 * Shows a centered, non-cancelable dialog with a title and message, built from the
 * dialog_samemedicine layout. Tapping its back area closes the dialog, sets a result on the given
 * activity based on resultMode and finishes that activity. With mode 1 the result holds isSame.
 * With mode 2 it holds isSameCustom and the supplied name.
 */
package com.ellelor.iglucopro.customview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;

public class SameMedicineDialog extends Dialog {
    private String title= "";
    private Context context;
    private String message= "";
    private TextView messageText;
    private TextView titleText;
    private RelativeLayout backLayout;
    /**
     * Only values 1 and 2 set a result. Any other value closes the dialog without finishing the
     * activity.
     */
    private int resultMode=1;
    private String name="";
    private Activity activity;

    /**
     * With this constructor alone, the fields keep their defaults and activity stays null.
     */
    public SameMedicineDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * The activity passed here is the one whose result is set and which is finished on tap.
     */
    public SameMedicineDialog(String name,Activity activity,int resultMode,String title,String message,@NonNull Context context) {
        this(context, R.style.Dialog);
        this.context = context;
        this.title=title;
        this.message=message;
        this.resultMode=resultMode;
        this.activity=activity;
        this.name=name;
    }

    /**
     * Must run after setContentView, since it looks views up in the inflated layout.
     */
    private void bindViews() {

        backLayout = (RelativeLayout) findViewById(R.id.back_rel);
        titleText= (TextView) findViewById(R.id.text1);
        messageText= (TextView) findViewById(R.id.text2);
        titleText.setText(title);
        messageText.setText(message);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                switch (resultMode){
                    case 1:{
                        Intent intent=new Intent();
                        intent.putExtra("isSame",true);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                        break;
                    }
                    case 2:{
                        Intent intent=new Intent();
                        intent.putExtra("isSameCustom",true);
                        intent.putExtra("Name",name);
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_samemedicine);
        bindViews();
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        window.setGravity(Gravity.CENTER);
        window.setAttributes(wl);
        // Not cancelable, so back and outside touches cannot close it. Only the back area tap
        // closes it, which always reports the result for modes 1 and 2.
        setCancelable(false);

    }

    public void show() {
        super.show();
    }


}
