/*
 * Builds a spinner-and-text layout in code and shows it in a dialog held in a static field, so any
 * screen can close it without a reference. show replaces whatever the field holds, and dismiss,
 * which every alias calls, both closes the dialog and clears the field.
 */
package com.ellelor.iglucopro.customview;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellelor.iglucopro.R;

/**
 * One progress dialog for the whole app, shown and closed through static calls. Showing a new one
 * closes the one before, so a single dismiss always clears it.
 */
public class LoadingDialog {
    private static Dialog dialog;

    /**
     * An empty message shows the spinner alone. With cancelable false only dismiss closes it.
     */
    public static void show(Context context, String message, boolean cancelable) {
        dismiss();
        // 20 dp in pixels: at density 2 the padding is 40 px on every side and between the spinner
        // and the text.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        layout.setBackgroundColor(context.getResources().getColor(R.color.bg_white));
        layout.addView(new ProgressBar(context));
        TextView messageText = new TextView(context);
        messageText.setText(message);
        messageText.setPadding(padding, 0, 0, 0);
        messageText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        layout.addView(messageText);
        dialog = new Dialog(context, R.style.Dialog);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        // Touches outside never close it; when cancelable is true, only the back key does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public static void showLoading(Context context, String message, boolean cancelable) {
        show(context, message, cancelable);
    }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even when the dialog is no longer showing, for example after the
        // back key canceled it.
        dialog = null;
    }

    public static void dismissLoading() {
        dismiss();
    }

    public static void dismissLoadingDialog() {
        dismiss();
    }

    public static void dismissDialog() {
        dismiss();
    }
}
