/*
 * Lets the user enter a weight goal in lbs or kg, uploads it, then syncs the chosen units to the
 * cloud before closing. logic restores the stored weight, which is kept in lbs, and the stored
 * units. It then selects the matching unit tab and attaches input watchers that keep one decimal
 * place, reject leading zeros, cap the value and style the Done button. Done starts a background
 * upload through TrendsDataSync, whose result returns to handleMessage. On success handleMessage
 * saves the weight locally and starts a second background call to update the units, and that reply
 * caches the unit JSON and closes the page.
 */
package com.ellelor.iglucopro.activity.trends;

import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.unit.CommCloudUnit;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.unit.UnitBean;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.lang.reflect.Type;
import java.math.BigDecimal;

/**
 * @ClassName: SetWeightGoalActivity
 * @Description: set the weight goal in lbs or kg
 */
public class SetWeightGoalActivity extends BasicActivity{

	private RelativeLayout lbsLayout, kgLayout;
	
	private TextView lbsText = null, kgText = null;
	
	/**
	 * Only one field is visible at a time; selectedUnitIndex says which one holds the value to
	 * upload.
	 */
	private EditText lbsEdit, kgEdit;
	
	private TextView unitText;
	
	/*0 lbs; 1 kg*/
	private int selectedUnitIndex = 0;
	
	private RelativeLayout doneLayout;
	private TextView doneText;
	
	/**
	 * Uploads the weight goal on a background thread; the reply is posted to the activity's
	 * handler.
	 */
	private TrendsDataSync weightUploader;
	private MessageDialog messageDialog;
	
	/**
	 * Units sent to the cloud after the goal upload, then cached under "unit". logic overwrites
	 * them when a stored unit exists, and the tab clicks also change weightUnit.
	 */
	private String weightUnit = "lbs";
	private String bloodSugarUnit = "mg/dL";
	private String heightUnit = "feet";
	
	/**
	 * Attaches a new TextWatcher on each call, and earlier watchers stay attached, so calling it
	 * again for the same field adds another watcher. Passing -1 for min or max turns off both the
	 * range cap and the Done styling.
	 */
	private void addWeightLimitWatcher(final EditText editText, final double max, final double min){
		
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
				
				//小数后一位限制
				if(arg0.toString().contains(".")){
					// Example: "72.35" has length 5 and the dot at index 2, so 5 - 1 - 2 = 2
					// digits follow the dot and the text is cut to "72.3". The setText call fires
					// the watcher again on the shorter text.
					if(arg0.length() - 1- arg0.toString().indexOf(".") > 1){
						arg0 = arg0.toString().subSequence(0, arg0.toString().indexOf(".")+2);
						editText.setText(arg0);
						editText.setSelection(arg0.length());
					}
				}

				
				// A lone "." becomes "0." with the cursor placed after the dot.
				if(arg0.toString().trim().substring(0).equals(".")){
					
					arg0 = "0" + arg0;
					
					editText.setText(arg0);
					editText.setSelection(2);
				}
				
				// A leading zero may only be followed by a dot: "05" is reset to "0" and the
				// method returns, while "0.5" passes.
				if(arg0.toString().startsWith("0")
						&& arg0.toString().trim().length()>1){
					
					if(!arg0.toString().substring(1, 2).equals(".")){
						editText.setText(arg0.subSequence(0, 1));
						editText.setSelection(1);
						return;
					}
				}
				
				// arg1 is the start offset of the change, so this cap is checked only when the
				// edit begins past the second character. A trailing dot is dropped before parsing,
				// so "600." parses as 600, and with a max of 562.6 the text is replaced by
				// "562.6".
				if(arg1 > 1 && min != -1 && max != -1){
					
					double currentValue = Double.parseDouble(arg0.toString().endsWith(".") ? arg0.toString().substring(0, arg0.toString().length() -1) : arg0.toString());
					
					if(currentValue > max){
						String str = String.valueOf(max);
						
						editText.setText(str);
						editText.setSelection(editText.getText().toString().length());
						
					}else if(currentValue < 0)
						String.valueOf(0);
					
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				
				// Returns early when the range check is turned off.
				if(arg0 == null || arg0.equals("") || min == -1 || max == -1)
					return;
				
				double value = 0;
				
				try {
					
					// A trailing dot is ignored for parsing, so "7." counts as 7.
					if(arg0.toString().endsWith("."))
						value = Double.parseDouble(arg0.toString().substring(0, arg0.toString().length()-1));
					else if(arg0.toString().equals(""))
						value = 0;
					
					else
						value = Double.parseDouble(arg0.toString());
					
					// Zero greys the Done button and removes its elevation. Any value above 0 up
					// to and including 25 makes it blue with 2 dp of elevation. Larger values
					// leave the button as it was.
					if(value == 0)
					{
						doneLayout.setBackground(getDrawable(R.drawable.shape_button_gray));
						doneText.setTextColor(Color.parseColor("#969aa2"));
						doneLayout.setElevation(Method.dip2px(SetWeightGoalActivity.this, 0));
					}else if(value > 0 && value < 25){
						doneLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
						doneText.setTextColor(Color.parseColor("#ffffff"));
						doneLayout.setElevation(Method.dip2px(SetWeightGoalActivity.this, 2));
					}
					else if(value == 25){
						
						doneLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
						doneText.setTextColor(Color.parseColor("#ffffff"));
						doneLayout.setElevation(Method.dip2px(SetWeightGoalActivity.this, 2));
					}
				} catch (NumberFormatException e) {
					// Text that fails to parse counts as 0 for the cap below but leaves the button
					// styling untouched.
					value = 0;
				}

				// Second cap, applied after the edit: any parsed value above max is replaced by
				// max written as text.
				if(value > max){
					String str = String.valueOf(max);
					
					editText.setText(str);
					editText.setSelection(editText.getText().toString().length());
				}
			}
		});
	}

	/** Shows a message dialog with an OK button.
	 * 
	 * @param title
	 * @param msg
	 */
	private void showMessage(String title, String msg) {
		// A new dialog is built on each call and kept in the field so the OK listener can dismiss
		// it.
		messageDialog = new MessageDialog(this);
		messageDialog.setTitle(title);
		messageDialog.setMessage(msg);
		messageDialog.setPositiveButton("OK", new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				messageDialog.dismiss();
			}
		});
		messageDialog.show();
	}
	
	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj,
			Message msg) {
		
		// Case order does not affect matching: 1101 and every unlisted code share the error
		// branch, while 0 and 1100 have their own blocks.
		switch (what) {
		
			// weight goal upload failed, or any other message
			case 1101:
			default:
			{
				LoadingDialog.dismiss();
				
				showMessage("", getString(R.string.Network_error));
				
			}break;
			
			// units updated in the cloud
			case 0:
			{
				
				// Final step of the save: the three unit strings are written as JSON under "unit"
				// for the current user, and then the page closes.
				LoadingDialog.dismiss();
				
				UnitBean unitBean = new UnitBean();
				
				unitBean.setBloodSugar(bloodSugarUnit);
				unitBean.setHeight(heightUnit);
				unitBean.setWeight(weightUnit);
				
				Type type = new TypeToken<UnitBean>(){}.getType();
				Gson gson = new Gson();
				
				String unitJson = gson.toJson(unitBean,type);
				
				SPManager.setValue("unit", UserSPUtil.getUserID(this), unitJson);
				
				finish();
				
				
			}break;
			
			// weight goal uploaded
			case 1100:
			{
				// The goal is cached in lbs: lbs text is stored as entered and a kg value is
				// converted first. The loading dialog stays up here; only the 0 and error branches
				// dismiss it.
				if(selectedUnitIndex == 0)
				{
					if(lbsEdit.getText().toString().length() > 0){
						
						SPManager.setValue("weight", UserSPUtil.getUserID(this), Float.valueOf(lbsEdit.getText().toString()));
					}
				}
				else
				{
					if(kgEdit.getText().toString().length() > 0)
					{
						SPManager.setValue("weight", UserSPUtil.getUserID(this), Method.getWeight_formKgtoLb(Float.parseFloat(kgEdit.getText().toString()))); 
					}
				}
				
				//同步单位到云端
				Thread thread = new Thread(new Runnable() 
				{
					@Override
					public void run() 
					{
						// Runs off the UI thread. updateUnit is passed the handler, which routes
						// its reply back to handleMessage.
						CommCloudUnit commCloudUnit = new CommCloudUnit(context);
						commCloudUnit.updateUnit(weightUnit, bloodSugarUnit, heightUnit, handler);
					}
				});
				thread.start();
			}break;
		}
		
	}

	@Override
	protected void initLayout() {
		
		this.setContentView(R.layout.activity_setweightgoal);
		
		lbsLayout = (RelativeLayout) findViewById(R.id.lbs_rel);
		kgLayout = (RelativeLayout) findViewById(R.id.kg_rel);
		lbsText = (TextView) findViewById(R.id.lbs_txt);
		kgText = (TextView) findViewById(R.id.kg_txt);
		
		unitText = (TextView) findViewById(R.id.unit);
		lbsEdit = (EditText) findViewById(R.id.weight_lbs_edit);
		kgEdit = (EditText) findViewById(R.id.weight_kg_edit);
		
		lbsLayout.setOnClickListener(this);
		kgLayout.setOnClickListener(this);
		
		doneLayout = (RelativeLayout) findViewById(R.id.rel_done);
		doneText = (TextView) findViewById(R.id.done_txt);
		doneLayout.setOnClickListener(this);
		
		// Created during layout so it exists before any Done tap.
		weightUploader = new TrendsDataSync(this);
		
		findViewById(R.id.rel_back).setOnClickListener(this);
		
		
	}

	@Override
	protected void logic() {
		
		
		// The stored weight is in lbs and is rounded half up to one decimal, so 154.36 becomes
		// 154.4.
		Float weight = SPManager.getFloatValue("weight", 0.f);
		Log.e("hss", "SPManager.getUnit().getBloodSugar()=="+SPManager.getUnit().getBloodSugar());
		weight = new BigDecimal(weight).setScale(1,BigDecimal.ROUND_HALF_UP).floatValue();
		
		// A stored unit with a non-empty blood sugar entry replaces all three default unit
		// strings.
		if(SPManager.getUnit()!=null&&!SPManager.getUnit().getBloodSugar().equals(""))
		{
			weightUnit = SPManager.getUnit().getWeight();
			bloodSugarUnit = SPManager.getUnit().getBloodSugar();
			heightUnit = SPManager.getUnit().getHeight();
		}
		
		// The stored weight unit picks the tab: "lbs" selects the lbs field, and any other
		// non-empty value selects kg.
		if(SPManager.getUnit()!=null&&!SPManager.getUnit().getWeight().equals(""))
		{
			weightUnit = SPManager.getUnit().getWeight();
			if(weightUnit.equals("lbs"))
			{
				selectedUnitIndex = 0;
				
				lbsLayout.setBackgroundResource(R.drawable.shape_botton_green);
				kgLayout.setBackgroundResource(0);
				lbsText.setTextColor(Color.parseColor("#ffffff"));
				kgText.setTextColor(Color.parseColor("#6b6b6b"));
				
				lbsEdit.setVisibility(View.VISIBLE);
				kgEdit.setVisibility(View.GONE);
				
				unitText.setText("lbs");
				
				//init data 
				if(weight.floatValue()== 0){

					// With no stored weight, both watchers are attached and the method returns
					// before Done is restyled.
					addWeightLimitWatcher(lbsEdit, 562.6, 0);
					addWeightLimitWatcher(kgEdit, 255, 0);
					return;
				}
				else
					lbsEdit.setText(weight + "");
				lbsEdit.setSelection(lbsEdit.getText().length());
			}
			else
			{
				// On the kg tab the stored lbs value is shown after conversion through
				// getWeight_formLbtoKg.
				selectedUnitIndex = 1;
				
				kgLayout.setBackgroundResource(R.drawable.shape_botton_green);
				lbsLayout.setBackgroundResource(0);
				lbsText.setTextColor(Color.parseColor("#6b6b6b"));
				kgText.setTextColor(Color.parseColor("#ffffff"));
				
				lbsEdit.setVisibility(View.GONE);
				kgEdit.setVisibility(View.VISIBLE);
				
				unitText.setText("kg");
				
				//init data 
				if(weight.floatValue() == 0f){

					addWeightLimitWatcher(lbsEdit, 562.6, 0);
					addWeightLimitWatcher(kgEdit, 255, 0);
					return;
				}
				else
					kgEdit.setText(Method.getWeight_formLbtoKg(weight.floatValue())+"");
				kgEdit.setSelection(kgEdit.getText().length());
			}
			
			
			// A restored non-zero weight enables Done straight away.
			doneLayout.setBackground(getDrawable(R.drawable.shape_button_blue));
			doneText.setTextColor(Color.parseColor("#ffffff"));
			doneLayout.setElevation(Method.dip2px(this, 2));
			
		}
		
		// The caps are 562.6 for lbs and 255 for kg, with min 0. This line is reached when there
		// is no stored weight unit, or when the stored weight is non-zero.
		addWeightLimitWatcher(lbsEdit, 562.6, 0);			
		addWeightLimitWatcher(kgEdit, 255, 0);
	}

	public void onClick(View v) 
	{
		
		switch (v.getId()) {
		case R.id.lbs_rel:

			lbsEdit.setVisibility(View.VISIBLE);
			kgEdit.setVisibility(View.GONE);

			// Adds one more watcher to lbsEdit on every tap of this tab.
			addWeightLimitWatcher(lbsEdit, 562.6, 0);
			
			// Converts only when switching from kg, so tapping the tab that is already selected
			// keeps the text. An empty kg field clears the lbs field.
			if (selectedUnitIndex != 0) {
				// convert the kg value to lbs
				if (!kgEdit.getText().toString().equals("")) {
					lbsEdit.setText(Method.getWeight_formKgtoLb(Float.parseFloat(kgEdit.getText().toString())) + "");
					lbsEdit.setSelection(lbsEdit.getText().length());
				} else {
					lbsEdit.setText("");
				}
			}

			selectedUnitIndex = 0;
			lbsLayout.setBackgroundResource(R.drawable.shape_botton_green);
			kgLayout.setBackgroundResource(0);
			lbsText.setTextColor(Color.parseColor("#ffffff"));
			kgText.setTextColor(Color.parseColor("#6b6b6b"));

			unitText.setText("lbs");
			weightUnit = "lbs";

			break;
		case R.id.kg_rel:

			lbsEdit.setVisibility(View.GONE);
			kgEdit.setVisibility(View.VISIBLE);

			unitText.setText("kg");
			addWeightLimitWatcher(kgEdit, 255, 0);
			
			// Mirror of the lbs tab: when coming from lbs, a non-empty lbs value is converted with
			// getWeight_formLbtoKg.
			if (selectedUnitIndex != 1) {
				if (!lbsEdit.getText().toString().equals("")) {
					kgEdit.setText(Method.getWeight_formLbtoKg(Float.parseFloat(lbsEdit.getText().toString())) + "");
					kgEdit.setSelection(kgEdit.getText().length());
				} else {
					kgEdit.setText("");
				}
			}

			selectedUnitIndex = 1;
			kgLayout.setBackgroundResource(R.drawable.shape_botton_green);
			lbsLayout.setBackgroundResource(0);
			lbsText.setTextColor(Color.parseColor("#6b6b6b"));
			kgText.setTextColor(Color.parseColor("#ffffff"));

			weightUnit = "kg";
			break;
		case R.id.rel_done:

			// Empty text, "0" and "0.0" are ignored, and any other text starts the upload. The
			// value sent is in lbs on both paths: the kg path converts first and also writes the
			// converted value under "weight" before uploading.
			if(selectedUnitIndex == 0)
			{
				if (lbsEdit.getText().toString().length() > 0 && !lbsEdit.getText().toString().equals("0") && !lbsEdit.getText().toString().equals("0.0")
					) {
					LoadingDialog.show(this, getString(R.string.uploading), false);
					// The upload runs off the UI thread and reports back through the handler to
					// handleMessage.
					Thread thread= new Thread(new Runnable() {
						
						@Override
						public void run() {
							weightUploader.updateWeightGoal(Float.valueOf(lbsEdit.getText().toString()), handler);	
						}
					});
					thread.start();
				}
			}
			else
			{
				if (kgEdit.getText().toString().length() > 0  && !kgEdit.getText().toString().equals("0") && !kgEdit.getText().toString().equals("0.0")
						) {
					LoadingDialog.show(this, getString(R.string.uploading), false);
					
					
					SPManager.setValue("weight", UserSPUtil.getUserID(this), Method.getWeight_formKgtoLb(Float.parseFloat(kgEdit.getText().toString())));
					Thread thread= new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							weightUploader.updateWeightGoal(Method.getWeight_formKgtoLb(Float.parseFloat(kgEdit.getText().toString())), handler);							
						}
					});
					thread.start();
				}
			}
			
			break;

		case R.id.rel_back:
			
			
			
			// Hides the soft keyboard before closing, but only when the decor view already exists.
			View view = getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			finish();
			break;	
		default:
			break;
		}
		
		// The base class receives the click after this page's handling, including after finish()
		// on back.
		super.onClick(v);
	}

	

}
