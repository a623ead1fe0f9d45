/*
 * Shows the software licence terms as eleven separate text blocks on one scrolling screen, and
 * closes the screen when the back control is tapped. Each section's text is a constant string
 * field paired with one view field. initLayout first inflates the layout, then looks up the eleven
 * views by id, then fills each view with its string. onClick only acts on the back control and
 * then passes every click to the base class.
 */
package com.ellelor.iglucopro.activity.more.settingsandprivacy;

import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;

/**
 * 服务条款
 */

public class Terms_And_Conditions extends BasicActivity {


    /**
     * The eleven view fields are filled in initLayout from ids txt_content0 to txt_content10, in
     * the order they are declared here, and each receives the string field of the same section.
     */
    private TextView licenseIntroView;
    private TextView licenseGrantView;
    private TextView ownershipView;
    private TextView restrictionsView;
    private TextView warrantyView;
    private TextView medicalDisclaimerView;
    private TextView liabilityView;
    private TextView personalDataView;
    private TextView sharingView;
    private TextView feedbackView;
    private TextView governingLawView;

    /**
     * Each section string ends with "\n", which leaves a trailing blank line under every block. To
     * change wording, edit only the matching string: each string is set on exactly one view.
     */
    private String licenseIntroText = "This IHEALTH Software End User License Agreement (the “Agreement”) governs your use of all software (“Software”) that you may download, install, or use on your computer, mobile devices or other peripherals, which software may include firmware that will run on hardware manufactured by us (“Hardware”), as well as any updates, patches, fixes and revisions that we provide thereto. By using the Software, you agree to be bound by this Agreement. We may change these terms at any time. The Software is intended to be used with the IHEALTH Service, use of which is subject to the Terms and Conditions. \n";

    private String licenseGrantText = "Subject to your compliance with the terms and conditions of this Agreement, IHEALTH LABS, Inc. (“IHEALTH” or “we” or “us”) grant you a limited, non-exclusive and non-transferable license to use the Software on a computer or other device, and to use the firmware on the Hardware manufactured by us for your personal use. In the event you sell or otherwise transfer the Hardware to a third party, such third party must agree to the terms of this Agreement prior to using the Software. Your use of the Software may also require you to use certain services provided by us, the use of which is governed by our Terms of Service (the “IHEALTH Service”). For the avoidance of doubt, Software may include desktop applications, firmware, mobile applications and web applications. We recommend against installing the Software on non-private computers as your private information may be compromised. \n";

    private String ownershipText = "We and our licensors and/or suppliers, as applicable, retain all right, title and interest to the Software, including all patents, copyrights, trademarks, trade secrets contained therein. \n";

    /**
     * Embedded "\n" and "\t" lay out the numbered items as separate indented lines inside a single
     * text view, so this section needs no list widget.
     */
    private String restrictionsText = "You may not distribute the Software, including by electronic transfer from one computer to another, over a network or otherwise. You may not \n" +
            "1.\tdecompile, reverse engineer or attempt to reconstruct, identify or discover any source code, underlying user interface techniques or algorithms, disassemble, or otherwise reduce the Software to a human perceivable form; \n" +
            "2.\tmodify, adapt, translate, rent, lease, loan, resell, distribute, or create derivative works based upon the Software; \n" +
            "3.\tgrant any sublicense, leases or other rights in the Software to any third party; \n" +
            "4.\terase or otherwise attempt to create your own software to use with the Hardware; or \n" +
            "5.\ttake any action that would cause the Software to be placed in the public domain. \n" +
            "You agree not to modify any data used by the IHEALTH Service, nor to access data in any format except as provided via the IHEALTH Service. You may not remove the copyright notices or other proprietary legends from the Software. \n";

    private String warrantyText = "THE SOFTWARE IS PROVIDED “AS IS”, AT YOUR OWN RISK, WITHOUT EXPRESS OR IMPLIED WARRANTY OR CONDITION OF ANY KIND. WE DISCLAIM ANY WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE OR NON-INFRINGEMENT. We will have no responsibility for any harm to your computer system, loss or corruption of data (including your VITALS), or other harm that results from your use of the Software. We do not warrant that the Software will meet your requirements or that the operation thereof will be uninterrupted or error free. Some states do not allow the types of disclaimers in this paragraph, so they may not apply to you.\n";

    private String medicalDisclaimerText = "IHEALTH is not providing medical advice via the Software. The Software is not intended for use in the diagnosis, cure, treatment or prevention of disease. \n";

    private String liabilityText = "To the fullest extent permitted by law, in no event will IHEALTH LABS, INC., its affiliates, officers, employees, agents, suppliers or licensors be liable for (1) any indirect, special, incidental, punitive, exemplary or consequential damages (including loss of use, data, business or profits), regardless of legal theory, even if we have been warned of the possibility of such damages and even if a remedy fails of its essential purpose; (2) direct damages for all claims arising from this Agreement in an amount greater than $100. Some states do not allow the types of limitations in this paragraph, so they may not apply to you. \n";

    private String personalDataText = "By using the Services you may upload personal information, such as your name, email, height, weight and age (“Personal Data”), and information contained in the hardware you purchase from us, (“Vitals”). The IHEALTH Service uses the Personal Data and the VITALS to provide you with access to those portions of VITALS that will help you utilize the IHEALTH Service. “Viewable Data” is that portion of the VITALS and Personal Data that has been analyzed by the Services and made available to you for viewing as part of the Services. Our use of Personal Data, VITALS and Viewable Data is outlined in our Privacy Policy. \n";

    private String sharingText = "The Services provide features that allow you to share Viewable Data with others or to make it public. There are many things that users may do with Viewable Data, and Viewable Data may provide intimate personal information about you to the viewer. Please consider carefully what you choose to share or make public. IHEALTH has no responsibility for the portions of the Viewable Data that you elect to share. \n";

    private String feedbackText = "We do not grant you any right, title, or interest in the Services or any Content on the Site. We appreciate it when users send us feedback, but please only provide feedback, comments, or suggestions that you agree we may use to provide the Service to you and others. \n";

    private String governingLawText = "This Agreement is governed by California law, excluding California’s choice-of-law rules. The exclusive venue for any dispute relating to these terms and conditions is San Francisco County California. Both parties consent to the personal jurisdiction of these courts. Nothing in this agreement limits either party’s ability to seek equitable relief. This Agreement constitutes the entire and exclusive agreement between you and IHEALTH Science, Inc. with respect to your use of the Software, and supersedes and replaces any other agreements, terms and conditions applicable to the Software. This Agreement creates no third party beneficiary rights. Our failure to enforce a provision is not a waiver of our right to do so later. If a provision is found unenforceable the remaining provisions of the Agreement will remain in full effect and an enforceable term will be substituted reflecting our intent as closely as possible. You may not assign any of your rights in this Agreement, and any such attempt is void, but we may assign its rights to any of our affiliates or subsidiaries, or to any successor in interest of any business associated with the Software. \n";


    /**
     * No messages are acted on, because the screen shows only static text.
     */
    @Override
    protected void handleMessage(int what, int arg1, int arg2, Object obj, Message message) {

    }

    @Override
    protected void initLayout() {

        // This must come before the findViewById calls. Otherwise the lookups find no views and
        // the setText calls below fail with a NullPointerException.
        setContentView(R.layout.activity_termsandconditions);

        // The id-to-field pairing decides which section text appears in which slot of the layout.
        // Swapping two ids here moves the sections on screen without any error.
        licenseIntroView = (TextView) findViewById(R.id.txt_content0);
        licenseGrantView = (TextView) findViewById(R.id.txt_content1);
        ownershipView = (TextView) findViewById(R.id.txt_content2);
        restrictionsView = (TextView) findViewById(R.id.txt_content3);
        warrantyView = (TextView) findViewById(R.id.txt_content4);
        medicalDisclaimerView = (TextView) findViewById(R.id.txt_content5);
        liabilityView = (TextView) findViewById(R.id.txt_content6);
        personalDataView = (TextView) findViewById(R.id.txt_content7);
        sharingView = (TextView) findViewById(R.id.txt_content8);
        feedbackView = (TextView) findViewById(R.id.txt_content9);
        governingLawView = (TextView) findViewById(R.id.txt_content10);

        // All lookups are done before any text is set, so a missing id fails here rather than
        // leaving the screen partly filled.
        licenseIntroView.setText(licenseIntroText);
        licenseGrantView.setText(licenseGrantText);
        ownershipView.setText(ownershipText);
        restrictionsView.setText(restrictionsText);
        warrantyView.setText(warrantyText);
        medicalDisclaimerView.setText(medicalDisclaimerText);
        liabilityView.setText(liabilityText);
        personalDataView.setText(personalDataText);
        sharingView.setText(sharingText);
        feedbackView.setText(feedbackText);
        governingLawView.setText(governingLawText);


        // This registration is what routes back taps to onClick.
        findViewById(R.id.rel_back).setOnClickListener(this);

    }

    /**
     * Nothing to load after the layout is built, since all content is already in the fields.
     */
    @Override
    protected void logic() {

    }

    @Override
    public void onClick(View v) {
        // Only the back control is matched. Any other id skips the switch and goes straight to the
        // base class.
        switch (v.getId()) {

            case R.id.rel_back:
                finish();
                break;
        }
        // Runs after finish() too, so the base class sees every click.
        super.onClick(v);
    }
}
