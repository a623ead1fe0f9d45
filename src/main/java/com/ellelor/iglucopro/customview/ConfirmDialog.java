/*
 * Only sets the message on a MessageDialog.
 */
package com.ellelor.iglucopro.customview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ellelor.iglucopro.R;

/**
 * Shown after a test the meter could not finish: asks for a new strip and a new test. Callers set
 * their own listener on getConfirmButton after show and dismiss the dialog there.
 */
public class ConfirmDialog extends MessageDialog {

    public ConfirmDialog(@NonNull Context context) {
        super(context);
        setMessage(R.string.confirm_dialog_msg);
    }

    public View getConfirmButton() {
        // Returns the view with ID message_positive_btn so that callers can attach their own click
        // listener to it.
        return findViewById(R.id.message_positive_btn);
    }
}
