package com.ellelor.iglucopro.customview;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The same one-button notice as ConfirmDialog, under the name the BG5S screen uses.
 */
public class SingleButtonDialog extends ConfirmDialog {

    public SingleButtonDialog(@NonNull Context context) {
        super(context);
    }
}
