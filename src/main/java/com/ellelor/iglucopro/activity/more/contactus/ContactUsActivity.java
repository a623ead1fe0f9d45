/*
 * Contact screen with three rows: back closes it, phone opens the dialer with a fixed number
 * filled in, and email opens EmailActivity.
 */
package com.ellelor.iglucopro.activity.more.contactus;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.view.View;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;

public class ContactUsActivity extends BasicActivity {

	@Override
	protected void handleMessage(int msg1, int msg2, int msg3, Object obj,
			Message msg) {

	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_contactus);
		findViewById(R.id.rel_phone).setOnClickListener(this);
		findViewById(R.id.rel_email).setOnClickListener(this);
		findViewById(R.id.rel_back).setOnClickListener(this);
	}

	@Override
	protected void logic() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.rel_phone:
			dialPhone("1-555-555-0100");
			break;
		case R.id.rel_email:
			startActivity(new Intent(ContactUsActivity.this,
					EmailActivity.class));
			break;
		default:
			break;
		}
		// The base class still receives every click after the local handling.
		super.onClick(v);
	}

	/**
	 * ACTION_DIAL only fills the number into the dialer, so the user still confirms the call and
	 * no call permission is needed.
	 */
	public void dialPhone(String phonenumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phonenumber));
		startActivity(intent);
	}

}
