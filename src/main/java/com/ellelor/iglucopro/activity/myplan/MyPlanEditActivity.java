/*
 * Edits a weekly measurement plan held as seven day lists of Data_TB_MyPlan_Eidt entries.
 * initLayout loads the lists from SPManager, or builds a default of seven lists of eight entries
 * made with 0, and hands those same list objects to PlanCheckAdapter. Save packs each day's
 * isPlaned() values into MyPlan objects and uploads them on a new thread, with the inherited
 * handler carrying the result back. handleMessage then either shows a network error or writes each
 * day list back to SPManager per user and closes.
 */
package com.ellelor.iglucopro.activity.myplan;

import android.graphics.Color;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.ListViewFitter;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.Data_TB_MyPlan_Eidt;
import com.ellelor.iglucopro.datebase.MyPlan;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MyPlanEditActivity extends BasicActivity {

	private TextView fastingText, beforeMealText, afterMealText, bedtimeText;
	private ListView listView;
	private PlanCheckAdapter adapter;

	/**
	 * Index 0 is stored under the Sunday key, 1 to 6 under Monday to Saturday. Upload, save and
	 * the adapter all share these lists.
	 */
	private ArrayList<ArrayList<Data_TB_MyPlan_Eidt>> plans;

	private SmbgPlanUploader planUploader;
	private MessageDialog errorDialog;

	@Override
	protected void logic() {}

	private void uploadPlans() {
		// The dialog stays up until handleMessage dismisses it on either outcome.
		LoadingDialog.show(this, getString(R.string.uploading), false);
		List<MyPlan> myPlans = new ArrayList<MyPlan>();
		MyPlan myPlan1 = new MyPlan();
		// Week indexes 1 to 6 take plans 1 to 6, Monday to Saturday. Sunday, at plans index 0, is
		// sent as week index 7. All seven lists must be present, or get(6) throws.
		myPlan1.setWeekIndex(1);
		List<Integer> measurePlan1 = new ArrayList<Integer>();
		for (Data_TB_MyPlan_Eidt data : plans.get(1)) {
			// Values keep the list order, so a default day sends eight numbers in adapter row
			// order.
			measurePlan1.add(data.isPlaned());
		}
		myPlan1.setMeasurePlan(measurePlan1);

		MyPlan myPlan2 = new MyPlan();
		myPlan2.setWeekIndex(2);
		List<Integer> measurePlan2 = new ArrayList<Integer>();
		for (Data_TB_MyPlan_Eidt data : plans.get(2)) {
			measurePlan2.add(data.isPlaned());
		}
		myPlan2.setMeasurePlan(measurePlan2);

		MyPlan myPlan3 = new MyPlan();
		myPlan3.setWeekIndex(3);
		List<Integer> measurePlan3 = new ArrayList<Integer>();
		for (Data_TB_MyPlan_Eidt data : plans.get(3)) {
			measurePlan3.add(data.isPlaned());
		}
		myPlan3.setMeasurePlan(measurePlan3);

		MyPlan myPlan4 = new MyPlan();
		myPlan4.setWeekIndex(4);
		List<Integer> measurePlan4 = new ArrayList<Integer>();
		for (Data_TB_MyPlan_Eidt data : plans.get(4)) {
			measurePlan4.add(data.isPlaned());
		}
		myPlan4.setMeasurePlan(measurePlan4);

		MyPlan myPlan5 = new MyPlan();
		myPlan5.setWeekIndex(5);
		List<Integer> measurePlan5 = new ArrayList<Integer>();
		for (Data_TB_MyPlan_Eidt data : plans.get(5)) {
			measurePlan5.add(data.isPlaned());
		}
		myPlan5.setMeasurePlan(measurePlan5);

		MyPlan myPlan6 = new MyPlan();
		myPlan6.setWeekIndex(6);
		List<Integer> measurePlan6 = new ArrayList<Integer>();
		for (Data_TB_MyPlan_Eidt data : plans.get(6)) {
			measurePlan6.add(data.isPlaned());
		}
		myPlan6.setMeasurePlan(measurePlan6);

		MyPlan myPlan7 = new MyPlan();
		myPlan7.setWeekIndex(7);
		List<Integer> measurePlan7 = new ArrayList<Integer>();
		for (Data_TB_MyPlan_Eidt data : plans.get(0)) {
			measurePlan7.add(data.isPlaned());
		}
		myPlan7.setMeasurePlan(measurePlan7);

		myPlans.add(myPlan1);
		myPlans.add(myPlan2);
		myPlans.add(myPlan3);
		myPlans.add(myPlan4);
		myPlans.add(myPlan5);
		myPlans.add(myPlan6);
		myPlans.add(myPlan7);

		// The upload runs off the main thread. Its outcome comes back through the handler to
		// handleMessage, not as a return value here.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				planUploader.uploadPlan(myPlans, handler);

			}
		});
		t.start();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.layout_myplanedit);
		fastingText = (TextView) findViewById(R.id.txt_fasting_Assesses);
		beforeMealText = (TextView) findViewById(R.id.txt_before_Meal_Assesses);
		afterMealText = (TextView) findViewById(R.id.txt_after_Meal_Assesses);
		bedtimeText = (TextView) findViewById(R.id.txt_bedtime_Meal_Assesses);
		findViewById(R.id.rel_delete).setOnClickListener(this);
		findViewById(R.id.rel_save).setOnClickListener(this);

		// Colours the first 7, 11, 10 and 7 characters of each label. setSpan throws if the label
		// text is shorter than its end value.
		highlightText(fastingText, 0, 7);
		highlightText(beforeMealText, 0, 11);
		highlightText(afterMealText, 0, 10);
		highlightText(bedtimeText, 0, 7);

		listView = (ListView) findViewById(R.id.list_plan);
		planUploader = new SmbgPlanUploader(this);

		plans = SPManager.getPlan();
		// Falls back to defaults when there is no stored plan, the Sunday list is missing, or its
		// first entry is null.
		if (plans == null || plans.get(0) == null || plans.get(0).get(0) == null) {
			Log.e("hss", "Datas == null");
			ArrayList<Data_TB_MyPlan_Eidt> plan1 = new ArrayList<Data_TB_MyPlan_Eidt>();
			ArrayList<Data_TB_MyPlan_Eidt> plan2 = new ArrayList<Data_TB_MyPlan_Eidt>();
			ArrayList<Data_TB_MyPlan_Eidt> plan3 = new ArrayList<Data_TB_MyPlan_Eidt>();
			ArrayList<Data_TB_MyPlan_Eidt> plan4 = new ArrayList<Data_TB_MyPlan_Eidt>();
			ArrayList<Data_TB_MyPlan_Eidt> plan5 = new ArrayList<Data_TB_MyPlan_Eidt>();
			ArrayList<Data_TB_MyPlan_Eidt> plan6 = new ArrayList<Data_TB_MyPlan_Eidt>();
			ArrayList<Data_TB_MyPlan_Eidt> plan7 = new ArrayList<Data_TB_MyPlan_Eidt>();
			// Eight entries are built for each of the seven days.
			for (int pos = 0; pos < 8; pos++) {
				Data_TB_MyPlan_Eidt data1 = new Data_TB_MyPlan_Eidt(0);
				Data_TB_MyPlan_Eidt data2 = new Data_TB_MyPlan_Eidt(0);
				Data_TB_MyPlan_Eidt data3 = new Data_TB_MyPlan_Eidt(0);
				Data_TB_MyPlan_Eidt data4 = new Data_TB_MyPlan_Eidt(0);
				Data_TB_MyPlan_Eidt data5 = new Data_TB_MyPlan_Eidt(0);
				Data_TB_MyPlan_Eidt data6 = new Data_TB_MyPlan_Eidt(0);
				Data_TB_MyPlan_Eidt data7 = new Data_TB_MyPlan_Eidt(0);
				plan1.add(data1);
				plan2.add(data2);
				plan3.add(data3);
				plan4.add(data4);
				plan5.add(data5);
				plan6.add(data6);
				plan7.add(data7);
			}
			plans = new ArrayList<ArrayList<Data_TB_MyPlan_Eidt>>();
			plans.add(plan1);
			plans.add(plan2);
			plans.add(plan3);
			plans.add(plan4);
			plans.add(plan5);
			plans.add(plan6);
			plans.add(plan7);
		} else {
			Log.e("Datas = ", new Gson().toJson(plans));
		}

		// The adapter gets the same plans list that uploadPlans and handleMessage later read.
		adapter = new PlanCheckAdapter(MyPlanEditActivity.this, plans);
		listView.setAdapter(adapter);

		ListViewFitter.fitHeight(listView);
	}


	@Override
	public void onClick(android.view.View v) {
		switch (v.getId()) {
			case R.id.rel_delete:
				// Closes without uploading or saving anything.
				finish();
				break;
			case R.id.rel_save:
				// Sends an analytics click event before the upload starts.
				mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("click_event")
					.setAction("EditCheckPlan_Save")
					.build());
				uploadPlans();
				break;
		}
		// Reached for every click, after the cases above.
		super.onClick(v);
	}

	/**
	 * 对开头文字设置颜色
	 * @param text - text
	 * @param start - start
	 * @param end - end
	 */
	private void highlightText(TextView text, final int start, final int end) {
		SpannableStringBuilder style = new SpannableStringBuilder(text
			.getText().toString());
		// The span is exclusive at both ends, so text inserted at either boundary does not take
		// the colour.
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#39C5A2")),
			start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setText(style);
	}

	@Override
	protected void handleMessage(int flag, int requestId, int what,
			Object detailInfo, Message msg) {
		// Any non-zero flag, 1101 included, counts as a failure. Nothing is saved and the screen
		// stays open.
		if (flag == 1101 || flag != 0) {
			LoadingDialog.dismiss();
			showErrorDialog(getString(R.string.Network_error));
		} else {
			LoadingDialog.dismiss();
			Type type = new TypeToken<ArrayList<Data_TB_MyPlan_Eidt>>() {}.getType();
			Gson gson = new Gson();
			String userId = UserSPUtil.getUserID(this);
			// The Gson type comes from TypeToken so that each day list is written as an ArrayList
			// of Data_TB_MyPlan_Eidt. Keys run from index 0 for Sunday through 6 for Saturday,
			// each paired with the current user id.
			SPManager.setValue("my_plan_day_sunday", userId, gson.toJson(plans.get(0), type));
			SPManager.setValue("my_plan_day_monday", userId, gson.toJson(plans.get(1), type));
			SPManager.setValue("my_plan_day_tuesday", userId, gson.toJson(plans.get(2), type));
			SPManager.setValue("my_plan_day_wensday", userId, gson.toJson(plans.get(3), type));
			SPManager.setValue("my_plan_day_thursday", userId, gson.toJson(plans.get(4), type));
			SPManager.setValue("my_plan_day_friday", userId, gson.toJson(plans.get(5), type));
			SPManager.setValue("my_plan_day_saturday", userId, gson.toJson(plans.get(6), type));
			finish();
		}
	}

	private void showErrorDialog(String meg) {
		// A new dialog is built each time, and its OK button only dismisses it.
		errorDialog = new MessageDialog(this);
		errorDialog.setMessage(meg);
		errorDialog.setButton("OK", new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View arg0) {
				errorDialog.dismiss();
			}
		});
		errorDialog.show();
	}
}
