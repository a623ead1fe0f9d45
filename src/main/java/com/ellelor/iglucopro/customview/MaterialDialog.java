package com.ellelor.iglucopro.customview;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The same notice as MessageDialog, under the name BasicActivity uses for its session-expired
 * message.
 */
public class MaterialDialog extends MessageDialog {

    public MaterialDialog(@NonNull Context context) {
        super(context);
    }
}
