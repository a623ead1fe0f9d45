/*
 * Shows the activity_textview layout and nothing more; it handles no messages and runs no logic
 * after the view is set.
 */
package com.ellelor.iglucopro.activity;

import android.os.Message;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;

public class TextViewActicity extends BasicActivity {

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_textview);
    }

    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {

    }

    @Override
    protected void logic() {

    }
}
