/*
 * The setters write straight into the views found in the constructor, and the alias methods only
 * forward to them. showMessage builds a one-button notice whose button dismisses it.
 */
package com.ellelor.iglucopro.customview;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ellelor.iglucopro.R;

/**
 * Non-cancelable notice with an optional title, a message and one or two buttons. The buttons only
 * call their listeners: every caller dismisses the dialog itself inside its listener.
 */
public class MessageDialog extends Dialog {
    private TextView titleText;
    private TextView messageText;
    private TextView positiveButton;
    private TextView negativeButton;

    /**
     * The views are bound here, not in onCreate, because callers set the texts and buttons before
     * show.
     */
    public MessageDialog(@NonNull Context context) {
        super(context, R.style.Dialog);
        setContentView(R.layout.dialog_message);
        titleText = (TextView) findViewById(R.id.message_title_txt);
        messageText = (TextView) findViewById(R.id.message_txt);
        positiveButton = (TextView) findViewById(R.id.message_positive_btn);
        negativeButton = (TextView) findViewById(R.id.message_negative_btn);
        getWindow().setGravity(Gravity.CENTER);
        // Back and outside touches are ignored, so a dialog with no button listener that dismisses
        // it stays up.
        setCancelable(false);
    }

    // An empty title hides the title line.
    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
        titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Goes through the overridden setTitle, so an empty title hides the line here too.
     */
    public void setTitleText(String title) {
        setTitle(title);
    }

    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setMessage(int resId) {
        // Resolves the string resource, then takes the same path as the String overload.
        setMessage(getContext().getString(resId));
    }

    public void setMessageText(String message) {
        setMessage(message);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        positiveButton.setText(text);
        // A second call replaces both the text and the listener.
        positiveButton.setOnClickListener(listener);
    }

    public void setButton(String text, View.OnClickListener listener) {
        setPositiveButton(text, listener);
    }

    // The negative button stays hidden until it is set.
    public void setNegativeButton(String text, View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(listener);
        negativeButton.setVisibility(View.VISIBLE);
    }

    public void setButtonColor(int color) {
        // Only the positive button's text colour changes; the negative button keeps the layout's
        // colour.
        positiveButton.setTextColor(color);
    }

    /** Shows message with an OK button that closes the notice. */
    public static void showMessage(Context context, String message) {
        // The dialog is final so the click listener can reach it and dismiss it.
        final MessageDialog dialog = new MessageDialog(context);
        dialog.setMessage(message);
        dialog.setPositiveButton(context.getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showDialog() {
        show();
    }

    public void dismissDialog() {
        dismiss();
    }
}
