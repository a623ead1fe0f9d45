/*
 * Lets the user tick diabetes complications and saves the ticked set to the user profile.
 * initLayout builds eleven fixed rows whose list positions line up with complicationKeys. logic
 * then ticks the rows whose keys appear in the stored JSON list. Save turns the ticked positions
 * back into keys, stores them as JSON on userInfo and uploads them on a worker thread.
 * ComplicationHandler gets the reply on the main thread and either returns the result and closes
 * or shows an alert.
 */
package com.ellelor.iglucopro.activity.more;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.ListViewFitter;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.ComplicationBean;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.net.CommCloudUser;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 添加合并症页面
 */

public class ComplicationActivity extends BasicActivity {
	private ListView complicationList = null;
	/**
	 * Row models in display order; the row at index i pairs with complicationKeys[i].
	 */
	private List<ComplicationBean> complications = new ArrayList<ComplicationBean>();
	private ComplicationAdapter complicationAdapter = null;
	/**
	 * Positions ticked at the last save; they go back to the caller in the result intent.
	 */
	private ArrayList<Integer> checkedIndexes = new ArrayList<Integer>();
	/**
	 * Complication keys: read from the profile JSON in logic and rebuilt from the ticked rows on
	 * save.
	 */
	private List<String> complicationNames;
	private Data_TB_UserInfo userInfo;
	/**
	 * Keys stored in the profile, in the same order as the rows added in initLayout; key j marks
	 * row j, so reordering either side mismatches saved choices and rows.
	 */
	private String[] complicationKeys = {
			"Eye_problems",
			"Foot_problems",
			"Skin_problems",
			"Dental_problems",
			"Hypoglycemia",
			"Depression",
			"Nerve_damage_Diabetic_Neuropathy",
			"Heart_and_blood_vessel_disease_Cardiovascular",
			"Kidney_damage_or_failure_Diabetic_Nephropathy",
			"Diabetic_Ketoacidosis_DKA",
			"Hyperosmolar_Hyperglycemic_State_HHS"};

	/**
	 * Row positions matched from the stored keys. A stored key not in complicationKeys adds
	 * nothing, and a duplicate key adds the same position twice, which only ticks that row again.
	 */
	private List<Integer> checkedPositions = new ArrayList<Integer>();
	private ComplicationHandler handler;
	private CommCloudUser cloudUser;

	@Override
	protected void initLayout() {
		setContentView(R.layout.avtivity_complication);
		complicationList = (ListView) findViewById(R.id.listView);
		findViewById(R.id.rel_save).setOnClickListener(this);
		findViewById(R.id.rel_delete).setOnClickListener(this);
		ComplicationBean bean0 = new ComplicationBean(
				getString(R.string.Hyperosmolar),
				getString(R.string.HHS), 0);
		ComplicationBean bean1 = new ComplicationBean(
				getString(R.string.Diabetic_Ketoacidosis),
				getString(R.string.DKA), 0);
		ComplicationBean bean2 = new ComplicationBean(
				getString(R.string.Heart_and_blood),
				getString(R.string.Cardiovascular), 0);
		ComplicationBean bean3 = new ComplicationBean(
				getString(R.string.Kidney_damage),
				getString(R.string.Diabetic_Nephropathy), 0);
		ComplicationBean bean4 = new ComplicationBean(
				getString(R.string.Nerve_damage),
				getString(R.string.Diabetic_neuropathy), 0);
		ComplicationBean bean5 = new ComplicationBean(
				getString(R.string.Hypoglycemia), "", 0);
		ComplicationBean bean6 = new ComplicationBean(
				getString(R.string.Foot_problems), "", 0);
		ComplicationBean bean7 = new ComplicationBean(
				getString(R.string.Dental_Problems), "", 0);
		ComplicationBean bean8 = new ComplicationBean(
				getString(R.string.Skin_Problems), "", 0);
		ComplicationBean bean9 = new ComplicationBean(
				getString(R.string.eye_problems), "", 0);
		ComplicationBean bean10 = new ComplicationBean(
				getString(R.string.depression), "", 0);
		// Added in key order (eye, foot, skin, dental, hypoglycemia, depression, nerve, heart,
		// kidney, DKA, HHS) rather than bean number, so each row matches complicationKeys at the
		// same index.
		complications.add(bean9);
		complications.add(bean6);
		complications.add(bean8);
		complications.add(bean7);
		complications.add(bean5);
		complications.add(bean10);
		complications.add(bean4);
		complications.add(bean2);
		complications.add(bean3);
		complications.add(bean1);
		complications.add(bean0);
		complicationAdapter = new ComplicationAdapter(this, complications);
		complicationList.setAdapter(complicationAdapter);
		// Sizes the list to its content height; this is repeated after every adapter swap.
		ListViewFitter.fitHeight(complicationList);
		complicationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggles the flag between 0 and 1, then rebuilds the adapter and refits the
				// height so the row redraws.
				if (complications.get(position).getIsChecked() == 0) {
					complications.get(position).setIsChecked(1);
				} else {
					complications.get(position).setIsChecked(0);
				}

				complicationAdapter = new ComplicationAdapter(
						ComplicationActivity.this, complications);
				complicationList.setAdapter(complicationAdapter);
				ListViewFitter.fitHeight(complicationList);
			}
		});

	}

	@Override
	protected void logic() {
		// The handler and cloud client must exist before save can upload.
		handler = new ComplicationHandler(this);
		cloudUser = new CommCloudUser(this);
		userInfo = new Data_TB_UserInfo();

		if (userInfo != null) {
			// Replaces the placeholder with the stored profile. When the JSON string is present,
			// it is parsed into a key list and set back on the profile.
			userInfo = UserInfoHelper.getInstance(this).loadUserInfo(this);
			if (userInfo.getComplicationStr() != null) {
				complicationNames = new Gson().fromJson(
						userInfo.getComplicationStr(),
						new TypeToken<List<String>>() {
						}.getType());
				userInfo.setComplication(complicationNames);
			}

			// For each stored key, finds its index in complicationKeys; for example, stored
			// ["Depression","Foot_problems"] gives positions 5 and 1.
			if (complicationNames != null && complicationNames.size() > 0) {
				for (int i = 0; i < complicationNames.size(); i++) {
					for (int j = 0; j < complicationKeys.length; j++) {
						if (complicationKeys[j].equals(complicationNames.get(i))) {
							checkedPositions.add(j);
						}
					}
				}
			}

		}
		// Ticks the matched rows and redraws only when at least one key matched.
		if (checkedPositions.size() > 0) {
			for (int i = 0; i < checkedPositions.size(); i++) {
				complications.get(checkedPositions.get(i)).setIsChecked(1);
			}
			complicationAdapter = new ComplicationAdapter(ComplicationActivity.this, complications);
			complicationList.setAdapter(complicationAdapter);
			ListViewFitter.fitHeight(complicationList);

		}

	}

	@Override
	protected void handleMessage(int what, int orig, int sub, Object obj, Message msg) {

	}

	/**
	 * Shows a non-cancelable loading dialog, then uploads off the main thread; the reply reaches
	 * handler as what 121, 122 or another code.
	 */
	private void uploadUserInfo() {
		LoadingDialog.showLoading(this, getString(R.string.uploading), false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Upload UserInfo Without Image
				cloudUser.uploadUserInfoWithoutLogo(userInfo, handler);

			}
		}).start();
	}

	/**
	 * Single-button dialog whose OK button only dismisses it.
	 */
	private void showAlert(String title, String msg) {
		dialog = new MessageDialog(this);
		dialog.setTitleText(title);
		dialog.setMessageText(msg);
		dialog.setPositiveButton("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismissDialog();
			}
		});
		dialog.showDialog();
	}

	/**
	 * Built on save and handed to setResult when the upload reply is 121.
	 */
	private Intent resultIntent;
	private MessageDialog dialog;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rel_save : // 保存
				// Rescans every row so the saved set mirrors what is ticked now; for example, rows
				// 0 and 5 ticked give keys Eye_problems and Depression and checknumber 2.
				checkedIndexes.clear();
				int checknumber = 0;
				for (int i = 0; i < complications.size(); i++) {
					if (complications.get(i).getIsChecked() == 1) {
						checknumber++;
						checkedIndexes.add(i);
					}
				}
				complicationNames = new ArrayList<String>();
				if (checkedIndexes.size() > 0) {
					for (int i = 0; i < checkedIndexes.size(); i++) {
						complicationNames.add(complicationKeys[checkedIndexes
								.get(i)]);
					}
				}
				// The key list and its JSON form are both set on the profile before the upload
				// reads it.
				userInfo.setComplication(complicationNames);
				userInfo.setComplicationStr(new Gson().toJson(userInfo
						.getComplication()));
				uploadUserInfo();
				// The result carries the ticked count as a string plus the ticked positions.
				resultIntent = new Intent();
				resultIntent.putExtra("checknumber", String.valueOf(checknumber));
				resultIntent.putIntegerArrayListExtra("complications", checkedIndexes);
				Log.e("hss", "checknumber==" + checknumber);

				break;
			case R.id.rel_delete :
				finish();
				overridePendingTransition(R.anim.activity_down_to_up, R.anim.activity_up_to_down);
				break;
		}
		super.onClick(v);
	}

	/**
	 * Static and weakly referencing the activity, so a pending reply does not hold a closed
	 * activity; replies that arrive after it is collected are dropped.
	 */
	private static class ComplicationHandler extends Handler {
		private final WeakReference<ComplicationActivity> activityRef;

		public ComplicationHandler(ComplicationActivity activity) {
			activityRef = new WeakReference<ComplicationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final ComplicationActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			// 121: upload succeeded, so hand the result to the caller and close.
			case 121 :
				LoadingDialog.dismissLoading();
				activity.setResult(RESULT_OK, activity.resultIntent);
				activity.finish();
				break;

			case 122 :
				LoadingDialog.dismissLoading();
				// Show Setup Failed Alert
				activity.showAlert("Setup Failed", "Profile Setup Failed");
				break;

			// Any other code is shown as the alert message itself.
			default:
				LoadingDialog.dismissLoading();
				activity.showAlert("Setup Failed", msg.what+"");
				break;
			}
		}

	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_down_to_up,
				R.anim.activity_up_to_down);
	}

}
