/*
 * Shows the user's active type-2 prescriptions (insulin) in an editable list, and returns the
 * edited doses to the caller under "insulins" with "type" 1. The adapter's text watchers write
 * each typed dose straight into the shared prescriptions list. Leaving by the back row or the back
 * key sends that whole list to the cloud through CommCloudConfig. The reply reaches
 * ActivityHandler as a message code; on 1102 it writes every row to the local database and builds
 * the result before finishing. Deleting a row takes the same route, and code 1104 removes it
 * locally, refreshes the list and recomputes the ten-row limit on adding.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.resultpage.medicine.MedicineQuery;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_Prescription;
import com.ellelor.iglucopro.datebase.Data_TB_RecordMeds;
import com.ellelor.iglucopro.net.CommCloudConfig;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 胰岛素处方编辑类
 *
 */
public class InsulinPrescriptionActivity extends BasicActivity {
	private ListView medsListView = null;
	private TextView titleView = null, addMedicineView = null, maxTextView = null;
	private RelativeLayout addMedicineLayout = null, backLayout = null;

	// datas
	private ArrayList<Data_TB_Prescription> prescriptions = new ArrayList<>();
	/**
	 * Replaced in logic() by the "meds" extra; only its isSelect flags are used, copied onto
	 * prescriptions by list position.
	 */
	private ArrayList<Data_TB_RecordMeds> recordMeds = new ArrayList<>();
	private EditMedicineAdapter adapter = null;
	/**
	 * Server uuids of rows sent for deletion; the 1104 handler uses this list to decide which rows
	 * leave the database and the list.
	 */
	private List<String> deletedUuids = new ArrayList<>();
	private MessageDialog dialog;
	private CommCloudConfig cloudConfig;
	/**
	 * Dose of the row most recently tapped for deletion, kept with selectedBrandName so 1104 can
	 * pass both to AddInsulinLayout.removeInsulin.
	 */
	private float selectedNumber;
	private String selectedBrandName = "";

	private DataBaseTools dataBaseTools;
	private ActivityHandler messageHandler;

	/**
	 * Binds the views and makes this activity the click listener of the add and back rows, whose
	 * ids onClick switches on.
	 */
	@Override
	protected void initLayout() {
		// 软键盘弹出时平移窗口内容
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_insulinprescription);

		medsListView = (ListView) findViewById(R.id.medslist);
		titleView = (TextView) findViewById(R.id.title);
		addMedicineView = (TextView) findViewById(R.id.addmedicine);
		addMedicineLayout = (RelativeLayout) findViewById(R.id.add_medicine);
		backLayout = (RelativeLayout) findViewById(R.id.back);
		maxTextView = (TextView) findViewById(R.id.max_txt);

		// 设置字体
		titleView.setTypeface(MyApplication.titleTypeface);
		addMedicineView.setTypeface(MyApplication.titleTypeface);

		addMedicineLayout.setOnClickListener(this);
		backLayout.setOnClickListener(this);

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void logic() {
		// Record i and prescription i are paired purely by index, so the selection flag of the
		// i-th record lands on the i-th active prescription.
		recordMeds = (ArrayList<Data_TB_RecordMeds>) getIntent()
				.getSerializableExtra("meds");
		prescriptions = MedicineQuery.getInstance(this)
				.getActivePrescriptionsType2();
        for (int i = 0; i < recordMeds.size(); i++) {
            prescriptions.get(i).setIsSelete(recordMeds.get(i).getIsSelect());
        }
        // Adding is allowed only below 10 rows: with 9 the add row is blue and clickable, with 10
        // it turns grey, stops responding and the max notice shows. The 1104 handler repeats this
        // check after a delete.
        if (prescriptions.size() < 10) {
            maxTextView.setVisibility(View.GONE);
            addMedicineView.setTextColor(Color.parseColor("#22A0F9"));
            addMedicineLayout.setClickable(true);
        } else {
            maxTextView.setVisibility(View.VISIBLE);
            addMedicineView.setTextColor(Color.parseColor("#cccccc"));
            addMedicineLayout.setClickable(false);
        }
		cloudConfig = new CommCloudConfig(this);
		dataBaseTools = new DataBaseTools(this);
		// The handler must exist before the adapter, since delete taps and the back action pass it
		// to CommCloudConfig as the reply target.
		messageHandler = new ActivityHandler(this);
		adapter = new EditMedicineAdapter(prescriptions);
		medsListView.setAdapter(adapter);
	}

	/**
	 * Adapter over the shared prescriptions list; each row shows brand, generic name and an
	 * editable dose in units, plus a delete control.
	 */
	class EditMedicineAdapter extends BaseAdapter {

		private ArrayList<Data_TB_Prescription> items;
		private LayoutInflater inflater;

		/**
		 * Every dose field created by getView, in creation order; a watcher's pos indexes into
		 * this list, and notifyDataSetChanged empties it.
		 */
		private ArrayList<EditText> doseEdits = new ArrayList<EditText>();
		private EditText doseEdit;
		private TextView unitView , brandNameView, genericNameView;
		private RelativeLayout deleteLayout;

		public EditMedicineAdapter(ArrayList<Data_TB_Prescription> items) {
			this.inflater = LayoutInflater.from(context);
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

        @Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A new row is inflated on every call and convertView is never reused, so each call
			// also appends a fresh EditText to doseEdits.
			convertView = inflater.inflate(R.layout.item_editmedicines, parent,false);
			deleteLayout = (RelativeLayout) convertView.findViewById(R.id.del_rel);
			brandNameView = (TextView) convertView.findViewById(R.id.brandname_txt);
			genericNameView = (TextView) convertView.findViewById(R.id.genericname_txt);
			doseEdit = (EditText) convertView.findViewById(R.id.dose);
			unitView = (TextView) convertView.findViewById(R.id.mg);
			unitView.setText("unit");
			// The tag keeps the row position so afterTextChanged can find the prescription a field
			// belongs to, whatever its index in doseEdits.
			doseEdit.setTag(position);
			doseEdits.add(doseEdit);
			doseEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

			brandNameView.setTypeface(MyApplication.contentTypeface);
			genericNameView.setTypeface(MyApplication.contentTypeface);
			doseEdit.setTypeface(MyApplication.contentTypeface);
			unitView.setTypeface(MyApplication.contentTypeface);

			brandNameView.setText(items.get(position).getBrandName());
			// Concatenation prints the float as Java does, so a dose of 12 appears as "12.0".
			doseEdit.setText("" + items.get(position).getNumber());
			doseEdit.setSelection(doseEdit.getText().toString().length());
			genericNameView.setText(items.get(position)
					.getGenericName());

			deleteLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
                    // Brand and dose are saved before the request so the 1104 handler can update
                    // AddInsulinLayout once the server confirms.
                    selectedBrandName = prescriptions.get(position).getBrandName();
                    selectedNumber = prescriptions.get(position).getNumber();
					// deletedUuids builds up across taps until a 1104 or 1105 reply clears it, so a second
					// tap before that reply sends the earlier uuids again.
					deletedUuids.add(prescriptions.get(position)
							.getServiceUUID());
				    LoadingDialog.show(InsulinPrescriptionActivity.this,"Updating", false);
					cloudConfig.deletePrescription(deletedUuids, messageHandler);
					// The row is removed from the list, and the local database row deleted, only
					// on message 1104 once the server confirms.
				}
			});

			// edittext文本变化监听
			for (int i = 0; i < doseEdits.size(); i++) {

				// Each getView call walks all fields collected so far and adds a watcher to each,
				// binding it to that field's index in doseEdits.
				final int pos = i;
				doseEdits.get(i).addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
						// Keeps at most one digit after the point: for "12.34", 5 - 1 - 2 = 2 > 1,
						// so the text is cut to "12.3".
						if (s.toString().contains(".")) {
							if (s.length() - 1
									- s.toString().indexOf(".") > 1) {
								s = s.toString().subSequence(0,
										s.toString().indexOf(".") + 2);
								doseEdits.get(pos).setText(s);
								doseEdits.get(pos).setSelection(s.length());
							}
						}
						// A lone "." becomes "0." with the caret after the point.
						if (s.toString().trim().substring(0).equals(".")) {
							s = "0" + s;
							doseEdits.get(pos).setText(s);
							doseEdits.get(pos).setSelection(2);
						}

						// A leading zero may only be followed by a point: "05" is reset to "0" and
						// the method returns before the range check.
						if (s.toString().startsWith("0")
								&& s.toString().trim().length() > 1) {
							if (!s.toString().substring(1, 2).equals(".")) {
								doseEdits.get(pos).setText(
										s.subSequence(0, 1));
								doseEdits.get(pos).setSelection(1);
								return;
							}
						}

						// The range check runs only when the change starts at the third character
						// or later. For "250" the last digit has start 2, giving 250 > 200, so the
						// text becomes "200". A trailing point is dropped before parsing, so "20."
						// reads as 20.
						if (start > 1) {

							float value = Float.parseFloat((s.toString()
									.endsWith(".")) ? s.toString().substring(0,
									s.toString().length() - 1) : s.toString());
							if (value > 200) {
								String mMax = String.valueOf(200);

								doseEdits.get(pos).setText(mMax);
								doseEdits.get(pos).setSelection(
										doseEdits.get(pos).getText().toString()
												.length());
							} else if (value < 0) {
								String mMin = String.valueOf(0);

							}
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// An unparsable text leaves value at 0, so no cap is applied; the later
						// Float.parseFloat on the same text is not guarded.
						if (s != null && !s.equals("")) {
							float value = 0;
							try {
								value = Float
										.parseFloat((s.toString().endsWith(".")) ? s
												.toString().substring(
														0,
														s.toString().length() - 1)
												: s.toString());
							} catch (NumberFormatException e) {

							}

							// The same 200 cap is applied after every change, whatever its
							// position.
							if (value > 200) {
								doseEdits.get(pos).setText(String.valueOf(200));
								doseEdits.get(pos).setSelection(
										doseEdits.get(pos).getText().toString()
												.length());
							}

							// The dose is written into the matching prescription object so the
							// later update sends what the user typed; the row position kept in
							// the field's tag picks the prescription.
							float number = 0;// 保存到内存的剂量
							// An emptied field stores a dose of 0, so the update sends 0 for that
							// row instead of its old value.
							if (doseEdits.get(pos).getText().toString()
									.equals("")) {
								number = 0;
								prescriptions
										.get((Integer) doseEdits.get(pos).getTag())
										.setNumber(number);
							} else {
								// Reads the field again rather than using value, so a cap to 200
								// made just above is what gets stored.
								number = Float.parseFloat(doseEdits.get(pos)
										.getText().toString());
								prescriptions
										.get((Integer) doseEdits.get(pos).getTag())
										.setNumber(number);
							}
						}
					}
				});
			}

			return convertView;
		}

		/**
		 * Collected fields are dropped on every data change, such as the refresh after a confirmed
		 * delete.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			doseEdits.clear();
		}

	}

	/**
	 * Request 103 is the add screen. When it reports isSame false, its result data is handed
	 * straight to this activity's caller and this screen closes. With isSame true the screen stays
	 * open.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 103) {
				if (!data.getBooleanExtra("isSame", false)) {
					setResult(RESULT_OK, data);
					finish();
				}
			}
		}
	}

	/**
	 * The back row hides the keyboard first. A non-empty list goes to the cloud behind a loading
	 * dialog, while an empty list returns an empty "insulins" list at once. The add row opens
	 * AddInsulinActivity with type 4 under request 103.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.back:
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = getWindow().peekDecorView();
				if (view != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				if (prescriptions.size() > 0) {
					// With no network, code 1103 is posted locally; the handler's default branch
					// shows the network error and closes the screen after OK.
					if (Method.isNetworkConnected(InsulinPrescriptionActivity.this)) {
                        LoadingDialog.show(this, "Updating", false);
						cloudConfig.updatePrescription(prescriptions, messageHandler);
					} else {
						// 无网络
						messageHandler.sendEmptyMessage(1103);
					}
				} else {
					ArrayList<Data_TB_RecordMeds> recordMedsList = new ArrayList<>();
					Intent intent = new Intent();
					intent.putExtra("type", 1);//胰岛素处方编辑传送数据的键值对
					intent.putExtra("insulins", recordMedsList);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			case R.id.add_medicine:
				Intent intent = new Intent();
				intent.putExtra("type", 4);//处方编辑直接增加胰岛素的默认键值对
				intent.setClass(context, AddInsulinActivity.class);
				startActivityForResult(intent, 103);
				break;
			default:
				break;
		}
	}

	/**
	 * The back key repeats the back row's steps but skips the network check, so the update is
	 * always attempted when rows exist.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			View view = getWindow().peekDecorView();
			if (view != null) {
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			if (prescriptions.size() > 0) {
			    LoadingDialog.show(this, "Updating",false);
				cloudConfig.updatePrescription(prescriptions, messageHandler);
			} else {
				ArrayList<Data_TB_RecordMeds> recordMedsList = new ArrayList<>();
				Intent intent = new Intent();
				intent.putExtra("type", 1);
				intent.putExtra("insulins", recordMedsList);
				setResult(RESULT_OK, intent);
				finish();
			}
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Static and holding only a weak reference, so a late server reply does not keep a closed
	 * activity alive; replies after it is collected are ignored.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference<InsulinPrescriptionActivity> activityRef;

		public ActivityHandler(InsulinPrescriptionActivity activity) {
			activityRef = new WeakReference<InsulinPrescriptionActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			InsulinPrescriptionActivity activity = activityRef.get();
			if (activity == null) return;

			ArrayList<Data_TB_RecordMeds> recordInsulins;

			switch (msg.what) {
				// The result is built only if every row is first written to the local database;
				// otherwise the error dialog shows and the screen stays open.
				case 1102: // 处方更新成功
					LoadingDialog.dismiss();
					// 将处方写入本地数据库
					if (activity.updatePrescriptions(activity.prescriptions)) {
						recordInsulins = new ArrayList<>();

						for (int i = 0; i < activity.prescriptions.size(); i++) {
							Data_TB_RecordMeds recordInsulin = new Data_TB_RecordMeds();
							recordInsulin.setUserID(UserSPUtil.getUserID(activity));
							// Type 2 marks these records as insulin, matching the type-2
							// prescriptions loaded in logic().
							recordInsulin.setType(2);
							recordInsulin.setBrandName(activity.prescriptions.get(i).getBrandName());
							recordInsulin.setIsSelect(activity.prescriptions.get(i).getIsSelete());
							recordInsulin.setGenericName(activity.prescriptions.get(i).getGenericName());
							recordInsulin.setGroup(activity.prescriptions.get(i).getGroup());
							recordInsulin.setNumber(activity.prescriptions.get(i).getNumber());
							recordInsulins.add(recordInsulin);
						}

						Intent intent = new Intent();
						intent.putExtra("type", 1);//胰岛素处方编辑默认传递的键值
						intent.putExtra("insulins", recordInsulins);
						activity.setResult(RESULT_OK, intent);
						activity.finish();
					} else {
						activity.showMessage(activity.getResources().getString(R.string.Network_error));
					}
					break;
				case 1104: // 处方删除成功
					// Local rows for all pending uuids are deleted, then matching list items are
					// removed from the end backwards so a removal never shifts an index still to
					// be checked.
					activity.deletePrescriptions(activity.deletedUuids);
					for (int i = activity.prescriptions.size() - 1; i >= 0; i--) {
						if (activity.deletedUuids.contains(activity.prescriptions.get(i).getServiceUUID())) {
							activity.prescriptions.remove(i);
						}
					}
					LoadingDialog.dismiss();
					activity.adapter.notifyDataSetChanged();
					// Uses the brand and dose of the last tapped row only, even when several uuids
					// were confirmed in this reply.
					AddInsulinLayout.removeInsulin(activity.selectedBrandName, activity.selectedNumber);
					activity.deletedUuids.clear();
					if (activity.prescriptions.size() < 10) {
						activity.maxTextView.setVisibility(View.GONE);
						activity.addMedicineView.setTextColor(Color.parseColor("#22A0F9"));
						activity.addMedicineLayout.setClickable(true);
					} else {
						activity.maxTextView.setVisibility(View.VISIBLE);
						activity.addMedicineView.setTextColor(Color.parseColor("#cccccc"));
						activity.addMedicineLayout.setClickable(false);
					}

					break;
				// The server reported the same insulin dose; only a notice is shown and the list
				// stays as edited.
				case 1205: // 相同的胰岛素剂量
					LoadingDialog.dismiss();
					activity.showMessage(activity.getResources().getString(R.string.same_insulin_dose));
					break;
				// The delete failed, so the list is left unchanged; clearing the pending uuids
				// means the next tap sends only its own row.
				case 1105:
					LoadingDialog.dismiss();
					activity.deletedUuids.clear();
					activity.showMessage(activity.getResources().getString(R.string.Network_error));
					break;
				// Any other code, including the local 1103 for no network, shows the network error
				// and finishes once OK is pressed.
				default:
					LoadingDialog.dismiss();
					activity.showMessageAndFinish(activity.getResources().getString(R.string.Network_error));
					break;
			}
		}
	}

	/**
	 * 更新处方
	 *
	 * @param mResult 要更新的胰岛素药品
	 */
	private boolean updatePrescriptions(ArrayList<Data_TB_Prescription> mResult) {

		// Stops at the first row the database rejects and returns false. With 3 rows and a failure
		// on the second, the third is never written. An empty list also returns false.
		boolean isDone = false;

		for (int i = 0; i < mResult.size(); i++) {
			isDone = dataBaseTools.updatePerscripiton(mResult.get(i));
			if (!isDone) {
				break;
			}
		}
		return isDone;
	}

	/**
	 * 删除处方
	 *
	 * @param mResult 要删除的胰岛素处方uuid列表
	 */
	private boolean deletePrescriptions(List<String> mResult) {
		// Returns the outcome of the last delete, false at the first failed one, and false for an
		// empty list or when no DataBaseTools exists.
		boolean done = false;
		if (dataBaseTools != null) {
			for (int i = 0; i < mResult.size(); i++) {
				// 转义单引号，避免拼接SQL出错
				String uuid = String.valueOf(mResult.get(i)).replace("'", "''");
				// With uuid a'b the condition becomes PRESCRIPTION_UUID='a''b', which SQL reads as
				// the value a'b.
				done = dataBaseTools.deleteData("TABLE_TB_PRESCRIPTION", "PRESCRIPTION_UUID='" + uuid + "'");
				if (!done) {
					return done;
				}
			}
			return done;
		} else {
			return false;
		}
	}

	/**
	 * Each call replaces the dialog field, so the OK listener dismisses the dialog most recently
	 * shown.
	 */
	public void showMessage(String value) {
		dialog = new MessageDialog(this);
		dialog.setMessage(value);
		dialog.setPositiveButton(this.getResources().getString(R.string.OK),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Same as showMessage, but pressing OK also closes this activity without setting a result
	 * here.
	 */
	public void showMessageAndFinish(String value) {
		dialog = new MessageDialog(this);
		dialog.setMessage(value);
		dialog.setPositiveButton(this.getResources().getString(R.string.OK),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
		dialog.show();
	}

	/**
	 * Left empty: this screen's cloud replies are passed to ActivityHandler instead.
	 */
	@Override
	protected void handleMessage(int code, int type, int category, Object data,
                                 Message message) {

	}
}
