/*
 * Shows a fixed block of descriptive text on one screen and closes that screen when the back
 * control is tapped. initLayout inflates the layout, puts the text into its text view and
 * registers the activity as the back control's click listener. onClick handles that click.
 * handleMessage and logic do nothing here.
 */
package com.ellelor.iglucopro.activity.more.settingsandprivacy;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;

/**
 * 关于我们
 */

public class AboutUsActivity extends BasicActivity {

    private TextView contentView;
    /**
     * Blank lines between paragraphs come from the doubled "\n", so the text view shows the
     * paragraphs spaced apart without extra layout views.
     */
    private String aboutText = "iHealth is dedicated to helping people lead healthier lives.\n" +
            "\n" +
            "Our goal is to make it as easy as possible for individuals of all ages to take a more active role in managing their health.\n" +
            "\n" +
            "We do this by designing and manufacturing innovative, consumer-friendly, mobile personal healthcare products that connect to the cloud. Our products are easy-to-use, making it simple for consumers to accurately measure, track and share a full range of health vitals. By automatically connecting the data through the cloud, consumers are able to see a more comprehensive view of their vitals and easily share information with healthcare professionals or loved ones.\n" +
            "\n" +
            "Our award-winning line of products include blood pressure monitors, blood glucose monitors, body analysis scales, pulse oximeters and activity and sleep trackers. All of our products sync directly with a free mobile app that makes monitoring, viewing, storing and sharing of health vitals simple and comprehensive.\n";


    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message message) {

    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_aboutus);
        contentView = (TextView) findViewById(R.id.txt_about_us_content);
        contentView.setText(aboutText);
        // Without this registration onClick never receives back taps, and the screen can only be
        // left by other means.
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

        }
        // Runs for every click, including right after finish(), so the base class still sees the
        // event.
        super.onClick(v);
    }
}
