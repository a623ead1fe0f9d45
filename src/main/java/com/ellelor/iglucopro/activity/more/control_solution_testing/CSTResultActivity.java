/*
 * Shows the result of a control-solution test and offers where to go next. logic reads the device
 * id, the reading and the device type from the intent extras, and shows the reading in the user's
 * blood sugar unit. It then wires four buttons. Cancel and exit both return to MainActivity, test
 * again reopens the testing screen for the same device type, and the intro button opens
 * CSTIntroActivity on top of this screen.
 */
package com.ellelor.iglucopro.activity.more.control_solution_testing;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.util.Method;

public class CSTResultActivity extends BasicActivity
{

    private TextView resultValue;
    private RelativeLayout backgroundLayout = null;
    private RelativeLayout titleLayout = null;
    private RelativeLayout ovalBackgroundLayout = null;
    private TextView unitText = null;
    private RelativeLayout cancelLayout;
    private RelativeLayout cstIntroLayout;
    private RelativeLayout testAgainLayout;
    private RelativeLayout exitLayout;
    private String deviceType="";

    private CommCloudDevice commCloudDevice;
    private String deviceId="";
    private int bgValue;

    @Override
    protected void handleMessage(int msgWhat, int msgArg1, int msgArg2, Object client, Message msg)
    {

    }

    @Override
    protected void initLayout()
    {
        setContentView(R.layout.activity_cstresult);

        resultValue = (TextView) findViewById(R.id.bgresult_value);
        testAgainLayout = (RelativeLayout) findViewById(R.id.testagain);
        exitLayout = (RelativeLayout) findViewById(R.id.exit);
        backgroundLayout = (RelativeLayout) findViewById(R.id.background_rel);
        titleLayout = (RelativeLayout) findViewById(R.id.title_rel);
        ovalBackgroundLayout = (RelativeLayout) findViewById(R.id.ovalbackground_rel);
        unitText = (TextView) findViewById(R.id.unit_txt);
        cancelLayout = (RelativeLayout) findViewById(R.id.cancel_rel);
        cstIntroLayout = (RelativeLayout) findViewById(R.id.cstintro_rel);
    }

    @Override
    protected void logic()
    {
        deviceId = getIntent().getStringExtra("deviceId");
        // The reading is treated as mg/dL and is 0 when the extra is missing.
        bgValue = getIntent().getIntExtra("bgvalue", 0);
        String bloodSugarUnit = SPManager.getUnit().getBloodSugar();
        unitText.setText(bloodSugarUnit);
        // For mg/dL the value is shown as it is, and for mmol/L it is converted with
        // Method.getBgmgTommlo. Any other unit string leaves the result text unchanged.
        if (bloodSugarUnit.equals("mg/dL"))
        {
            resultValue.setText(bgValue + "");
        } else if (bloodSugarUnit.equals("mmol/L"))
        {
            resultValue.setText(Method.getBgmgTommlo(bgValue) + "");
        }
        commCloudDevice = new CommCloudDevice(this);

        deviceType = getIntent().getStringExtra("devicetype");
        cancelLayout.setOnClickListener(new View.OnClickListener()
        {


            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CSTResultActivity.this, MainActivity.class);
                // CLEAR_TOP removes the screens above an existing MainActivity, and this screen is
                // finished too, so pressing back does not return to the result.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                CSTResultActivity.this.finish();
            }
        });

        testAgainLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent;
                // An empty device type makes the button do nothing. An unknown type returns before
                // finish, so the user stays on this screen.
                if (!deviceType.equals(""))
                {
                    if (deviceType.equals("BG1"))
                    {
                        intent = new Intent(CSTResultActivity.this, BG1ControlSolutionTestingActivity.class);
                        // Only the BG1 route clears the screens above an existing BG1 testing
                        // activity. The BG5 and BG5S routes start a plain new instance.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    } else if (deviceType.equals("BG5"))
                    {
                        intent = new Intent(CSTResultActivity.this, BG5ControlSolutionTestingActivity.class);
                    } else if (deviceType.equals("BG5S"))
                    {
                        intent = new Intent(CSTResultActivity.this, BG5SControlSolutionTestingActivity.class);
                        // The BG5S testing screen needs the same meter, so the id that arrived in
                        // the deviceId extra is passed on under the key DeviceId.
                        intent.putExtra("DeviceId", deviceId);
                    } else
                    {
                        return;
                    }
                    startActivity(intent);
                    finish();
                }
            }
        });

        exitLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CSTResultActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                CSTResultActivity.this.finish();
            }
        });

        cstIntroLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(CSTResultActivity.this,CSTIntroActivity.class);
                // This screen is not finished, so closing the intro returns to the result.
                startActivity(intent);
            }
        });
    }

}
