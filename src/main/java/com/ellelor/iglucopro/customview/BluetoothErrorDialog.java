/*
 * Presets the title, the message and an OK button on a MessageDialog.
 */
package com.ellelor.iglucopro.customview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.ellelor.iglucopro.R;

/**
 * Tells the user that Bluetooth is off or the connection failed. Its only button closes it.
 */
public class BluetoothErrorDialog extends MessageDialog {

    public BluetoothErrorDialog(@NonNull Context context) {
        super(context);
        setTitle(R.string.turn_on_bluetooth);
        setMessage(R.string.turn_on_bluetooth_msg);
        setPositiveButton(context.getString(R.string.OK), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the dialog is the only action; nothing here turns Bluetooth on or
                // retries the connection.
                dismiss();
            }
        });
    }
}
