/*
 * Lists the user's active prescriptions from MedicineQuery, lets each dose be edited in place, and
 * syncs changes with the cloud before leaving. Deleting a row sends its service UUID to
 * CommCloudConfig. PrescriptionHandler removes the row from the local table and the list when the
 * reply is 1104. Leaving by the back button or back key uploads every prescription; on reply 1102
 * the local rows are updated and returned to the caller as Data_TB_RecordMeds. Adding opens
 * AddInsulinActivity with request 103 and reloads the list on return.
 */
package com.ellelor.iglucopro.activity.more;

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
import com.ellelor.iglucopro.activity.resultpage.AddInsulinActivity;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyInsulinPrescriptionActivity extends BasicActivity {
	private ListView medicineList = null;
	private TextView addMedicineText = null;
	private TextView titleText = null;
	private RelativeLayout addMedicineLayout = null;
	private RelativeLayout backLayout = null;
	/**
	 * Backing list for the adapter and for uploads; dose edits write straight into these objects.
	 */
	private ArrayList<Data_TB_Prescription> prescriptions = new ArrayList<Data_TB_Prescription>();
	private ArrayList<Data_TB_RecordMeds> recordMeds = new ArrayList<Data_TB_RecordMeds>();
	private PrescriptionAdapter adapter = null;
	/**
	 * Service UUIDs sent for deletion and awaiting a reply; cleared after 1104 or after any
	 * unrecognised reply.
	 */
	private List<String> deletedUuids = new ArrayList<String>();
	private PrescriptionHandler handler;
	private DataBaseTools dataBaseTools;
	private CommCloudConfig cloudConfig;
	private TextView maxText;
	@Override
	protected void initLayout() {
		// Pans instead of resizing, so the soft keyboard does not shrink the list while a dose is
		// edited.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_insulinprescription);
		medicineList = (ListView) findViewById(R.id.medslist);
		titleText = (TextView) findViewById(R.id.title);
		addMedicineText = (TextView) findViewById(R.id.addmedicine);
		addMedicineLayout = (RelativeLayout) findViewById(R.id.add_medicine);
		backLayout = (RelativeLayout) findViewById(R.id.back);
		maxText = (TextView) findViewById(R.id.max_txt);
		titleText.setTypeface(MyApplication.typefaceMedium);
		addMedicineText.setTypeface(MyApplication.typefaceMedium);
		addMedicineLayout.setOnClickListener(this);
		backLayout.setOnClickListener(this);
	}

	@Override
	protected void logic() {
		prescriptions = MedicineQuery.getInstance(this)
				.getActivePrescriptionsType2();
		// Cap of ten. Below it the add row is blue and clickable and the limit notice is hidden;
		// at ten or more the row is grey and unclickable and the notice shows. The same check runs
		// after deletes and after adding.
		if (prescriptions.size() < 10) {
			maxText.setVisibility(View.GONE);
			addMedicineText.setTextColor(Color.parseColor("#22A0F9"));
			addMedicineLayout.setClickable(true);
		} else {
			maxText.setVisibility(View.VISIBLE);
			addMedicineText.setTextColor(Color.parseColor("#cccccc"));
			addMedicineLayout.setClickable(false);
		}
		cloudConfig = new CommCloudConfig(this);
		dataBaseTools = new DataBaseTools(this);
		handler = new PrescriptionHandler(this);
		adapter = new PrescriptionAdapter(prescriptions);
		medicineList.setAdapter(adapter);
	}

	/**
	 * Static and weakly holding the activity, so a late cloud reply is dropped once the activity
	 * is collected. It runs on the main thread, so it may touch views.
	 */
	private static class PrescriptionHandler
			extends
				Handler {
		private final WeakReference<MyInsulinPrescriptionActivity> activityRef;

		public PrescriptionHandler(MyInsulinPrescriptionActivity activity) {
			activityRef = new WeakReference<MyInsulinPrescriptionActivity>(
					activity);

		} // WeakReference is useful in anti-memory leak

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final MyInsulinPrescriptionActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case 1104 :
					// 1104: the server accepted the delete. Rows are removed locally walking
					// backwards, so each removal does not shift indexes still to be visited.
					activity.deletePrescriptions(activity.deletedUuids);
					for (int i = activity.prescriptions.size() - 1; i >= 0; i--) {
						if (activity.deletedUuids.contains(activity.prescriptions.get(i).getServiceUUID())) {
							activity.prescriptions.remove(i);
						}
					}
					LoadingDialog.dismissLoading();
					// Redraws, which also clears the adapter's collected dose fields, then
					// re-applies the ten-row cap.
					activity.adapter.notifyDataSetChanged();
					activity.deletedUuids.clear();
					if (activity.prescriptions.size() < 10) {
						activity.maxText.setVisibility(View.GONE);
						activity.addMedicineText
								.setTextColor(Color.parseColor("#22A0F9"));
						activity.addMedicineLayout.setClickable(true);

					} else {
						activity.maxText.setVisibility(View.VISIBLE);
						activity.addMedicineText
								.setTextColor(Color.parseColor("#cccccc"));
						activity.addMedicineLayout.setClickable(false);

					}
					break;
				// 1102: the upload succeeded. Each row is persisted locally and, only if every
				// write succeeds, returned to the caller.
				case 1102 :
					LoadingDialog.dismissLoading();
					if (activity.prescriptions.size() > 0) {
						boolean success = activity
								.updatePrescriptions(activity.prescriptions);
						if (success) {
							// Each prescription becomes a record entry with the current user, type
							// 2, names, group, selection flag and dose.
							ArrayList<Data_TB_Prescription> prescriptionBeans = activity.prescriptions;
							ArrayList<Data_TB_RecordMeds> mRecordMedsBeans = new ArrayList<Data_TB_RecordMeds>();
							for (int i = 0; i < prescriptionBeans.size(); i++) {
								Data_TB_RecordMeds mRecordMedsBean = new Data_TB_RecordMeds();
								mRecordMedsBean.setUserID(UserSPUtil
										.getUserID(activity));
								mRecordMedsBean.setType(2);
								mRecordMedsBean
										.setBrandName(prescriptionBeans.get(i)
												.getBrandName());
								mRecordMedsBean
										.setIsSelect((prescriptionBeans.get(i))
												.getIsSelete());
								mRecordMedsBean
										.setGenericName(prescriptionBeans.get(i)
												.getGenericName());
								mRecordMedsBean.setGroup(prescriptionBeans
										.get(i).getGroup());
								mRecordMedsBean.setNumber(prescriptionBeans
										.get(i).getNumber());

								mRecordMedsBeans.add(mRecordMedsBean);
							}
							// The caller receives type 1 with the insulins list.
							Intent mIntent = new Intent();
							mIntent.putExtra("type", 1);
							mIntent.putExtra("insulins", mRecordMedsBeans);
							activity.setResult(RESULT_OK, mIntent);
						} else {
							// local update failed: stay on the page and report it
							String fail = activity.getResources().
									getString(R.string.Network_error);
							activity.showMessage(fail);
							break;
						}
					}
					// Reached with the result set, or with no prescriptions and no result set.
					activity.finish();
					break;
				// 1205: the server reports a duplicate insulin dose; the page stays open.
				case 1205 :
					LoadingDialog.dismissLoading();
					String msg1 = activity.getResources().
							getString(R.string.same_insulin_dose);
					activity.showMessage(msg1);
					break;
				default:
					// Any other code forgets pending deletes, so the next delete starts fresh, and
					// reports a network error.
					LoadingDialog.dismissLoading();
					activity.deletedUuids.clear();
					String fail1 = activity.getResources().
							getString(R.string.Network_error);
					activity.showMessage(fail1);
			}
		}

	}

	/**
	 * Writes rows one at a time and stops at the first failure, returning false; an empty list
	 * also yields false.
	 */
	private boolean updatePrescriptions(ArrayList<Data_TB_Prescription> list) {
		boolean result = false;
		for (int i = 0; i < list.size(); i++) {
			result = dataBaseTools.updatePerscripiton(list.get(i));
			if (!result) {
				return result;
			}
		}
		return result;
	}

	/**
	 * Deletes by UUID and stops at the first failure. It returns false for an empty list or when
	 * dataBaseTools is not yet set.
	 */
	private boolean deletePrescriptions(List<String> list) {
		boolean result = false;
		if (dataBaseTools != null) {
			for (int i = 0; i < list.size(); i++) {
				// quotes in the id are doubled so it stays a single SQL literal
				result = dataBaseTools.deleteData(
						"TABLE_TB_PRESCRIPTION",
						"PRESCRIPTION_UUID='"
						+ String.valueOf(list.get(i)).replace("'", "''") + "'");
				if (!result) {
					return result;
				}
			}
		}

		return result;
	}

	private MessageDialog dialog;

	/**
	 * Replaces the dialog field on each call; OK only dismisses.
	 */
	public void showMessage(String msg) {
		dialog = new MessageDialog(this);
		dialog.setMessageText(msg);
		dialog.setPositiveButton(getResources().getString(R.string.OK),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismissDialog();
					}
				});
		dialog.showDialog();

	}

	/*-----------------------------------Medicine ListView----------------------------------------*/
	class PrescriptionAdapter extends BaseAdapter {
		private ArrayList<Data_TB_Prescription> prescriptionList;
		private LayoutInflater inflater;
		private RelativeLayout deleteLayout;
		private TextView brandNameView, unitView;
		private TextView genericNameView;
		private EditText doseEdit;
		private ArrayList<EditText> doseEdits = new ArrayList<EditText>();

		public PrescriptionAdapter(
				ArrayList<Data_TB_Prescription> prescriptionList) {
			this.prescriptionList = prescriptionList;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return prescriptionList.size();
		}

		@Override
		public Object getItem(int position) {
			return prescriptionList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// convertView is not reused, so each call inflates a fresh row.
			convertView = inflater.inflate(R.layout.item_editmedicines, parent,
					false);
			deleteLayout = (RelativeLayout) convertView
					.findViewById(R.id.del_rel);
			brandNameView = (TextView) convertView
					.findViewById(R.id.brandname_txt);
			genericNameView = (TextView) convertView
					.findViewById(R.id.genericname_txt);
			doseEdit = (EditText) convertView.findViewById(R.id.dose);
			unitView = (TextView) convertView.findViewById(R.id.mg);
			unitView.setText("unit");
			// The tag holds the row position; afterTextChanged reads it to choose which
			// prescription to update.
			doseEdit.setTag(position);
			// doseEdits collects each inflated field so the watchers below can find them by index;
			// it is cleared on notifyDataSetChanged.
			doseEdits.add(doseEdit);
			doseEdit.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
			brandNameView.setTypeface(MyApplication.typefaceLight);
			genericNameView.setTypeface(MyApplication.typefaceLight);
			doseEdit.setTypeface(MyApplication.typefaceLight);
			unitView.setTypeface(MyApplication.typefaceLight);
			brandNameView.setText(prescriptionList.get(position)
					.getBrandName());
			doseEdit.setText(prescriptionList.get(position)
					.getNumber() + "");
			doseEdit.setSelection(doseEdit.getText().toString().length());
			genericNameView.setText(prescriptionList.get(position)
					.getGenericName());
			deleteLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row leaves the list, and the database, only after the server replies
					// 1104.
					deletedUuids.add(prescriptions.get(position)
							.getServiceUUID());
					LoadingDialog.showLoading(MyInsulinPrescriptionActivity.this,
							"Updating", false);
					cloudConfig.deletePrescription(deletedUuids, handler);
				}
			});

			// Attaches a watcher to each field collected so far, with that field's index fixed in
			// the closure.
			for (int i = 0; i < doseEdits.size(); i++) {
				final int index = i;
				doseEdits.get(i).addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Keeps one decimal place: in "12.34" the '.' is at 2, so 5-1-2 = 2 digits
						// follow it, and the text is cut to subSequence(0,4) = "12.3".
						if (s.toString().contains(".")) {
							if (s.length() - 1 - s.toString().indexOf(".") > 1) {
								s = s.toString().subSequence(0,
										s.toString().indexOf(".") + 2);
								doseEdits.get(index).setText(s);
								doseEdits.get(index).setSelection(s.length());
							}
						}
						// A lone "." becomes "0." with the cursor after the point.
						if (s.toString().trim().substring(0).equals(".")) {
							s = "0" + s;
							doseEdits.get(index).setText(s);
							doseEdits.get(index).setSelection(2);
						}

						// A leading zero may only be followed by '.'; for example, "05" is reset
						// to "0".
						if (s.toString().startsWith("0")
								&& s.toString().trim().length() > 1) {
							if (!s.toString().substring(1, 2).equals(".")) {
								doseEdits.get(index).setText(s.subSequence(0, 1));
								doseEdits.get(index).setSelection(1);
								return;
							}
						}

						// When start is past 1, the text is parsed with any trailing '.' dropped,
						// so "250." parses as 250, and values over 200 are replaced by "200.0".
						if (start > 1) {
							float edit = Float.parseFloat(s.toString().endsWith(".") ? s.
									toString()
									.substring(0, s.toString().length() - 1) :
									s.toString());
							if (edit > 200) {
								String maxDose = String.valueOf(200.0);
								doseEdits.get(index).setText(maxDose);
								doseEdits
										.get(index)
										.setSelection(
												doseEdits.get(index).getText()
														.toString().length());
							}
							if (edit < 0) {
								String minDose = 0 + "";

							}
						}

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Repeats the 200 clamp once the edit is done. Text that does not parse
						// leaves parseFloat at 0, so it is not clamped.
						if (s != null && !s.equals("")) {
							float parseFloat = 0;
							try {
								parseFloat = Float.parseFloat(s.toString().endsWith(".") ?
										s.toString()
										.substring(0, s.toString().length() - 1) : s.toString());
							} catch (NumberFormatException e) {

							}

							if (parseFloat > 200) {
								doseEdits.get(index).setText(String.valueOf(200.0));
								doseEdits.get(index).setSelection(
										doseEdits.get(index).getText().toString()
												.length());
							}
							// An empty field stores a dose of 0. The row position is taken from
							// the field's tag.
							if (doseEdits.get(index).getText().toString()
									.equals("")) {
								prescriptions.get(
										(Integer) doseEdits.get(index).getTag())
										.setNumber(0f);
							} else {
								prescriptions
										.get((Integer) doseEdits.get(index).getTag())
										.setNumber(
												Float.parseFloat(doseEdits
														.get(index).getText()
														.toString()));
							}
						}
					}
				});
			}

			return convertView;
		}

		/**
		 * Clearing doseEdits here lets the rebuilt rows re-register their fields from index 0.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			doseEdits.clear();

		}

	}

	/**
	 * Only a successful return from the add screen (request 103) reloads the list. A new adapter
	 * replaces the old one and the cap is checked again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
			case RESULT_OK :
				if (requestCode == 103) {
					prescriptions = MedicineQuery.getInstance(this)
							.getActivePrescriptionsType2();
					adapter = new PrescriptionAdapter(prescriptions);
					medicineList.setAdapter(adapter);
					if (prescriptions.size() < 10) {
						maxText.setVisibility(View.GONE);
						addMedicineText.setTextColor(Color.parseColor("#22A0F9"));
						addMedicineLayout.setClickable(true);
					} else {
						maxText.setVisibility(View.VISIBLE);
						addMedicineText.setTextColor(Color.parseColor("#cccccc"));
						addMedicineLayout.setClickable(false);
					}
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.add_medicine : {
				// Passes type 4 to AddInsulinActivity; the reply is handled in onActivityResult.
				Intent addInsulinIntent = new Intent();
				addInsulinIntent.putExtra("type", 4);
				addInsulinIntent.setClass(context, AddInsulinActivity.class);
				startActivityForResult(addInsulinIntent, 103);
				break;
			}
			case R.id.back : {
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				// With prescriptions, leaving waits for the upload reply 1102. With none, an empty
				// insulins list is returned and the page closes at once.
				if (prescriptions.size() > 0) {
					LoadingDialog.showLoading(MyInsulinPrescriptionActivity.this,
							"Updating", false);
					cloudConfig.updatePrescription(prescriptions, handler);
				} else {
					ArrayList<Data_TB_RecordMeds> mRecordMedsBeans = new ArrayList<Data_TB_RecordMeds>();

					Intent mIntent = new Intent();
					mIntent.putExtra("type", 1);
					mIntent.putExtra("insulins", mRecordMedsBeans);
					setResult(RESULT_OK, mIntent);
					finish();

				}

				break;
			}

			default :
				break;
		}

	}

	/**
	 * The back key runs the same save-then-leave path as the back button. super.onKeyDown is not
	 * called for it, so closing is left to finish here or to the upload reply.
	 */
	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		if (KeyCode == KeyEvent.KEYCODE_BACK) {
			View view = getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			if (prescriptions.size() > 0) {
				LoadingDialog.showLoading(MyInsulinPrescriptionActivity.this,
						"Updating", false);
				cloudConfig.updatePrescription(prescriptions, handler);
			} else {
				ArrayList<Data_TB_RecordMeds> mRecordMedsBeans = new ArrayList<Data_TB_RecordMeds>();

				Intent mIntent = new Intent();
				mIntent.putExtra("type", 1);
				mIntent.putExtra("insulins", mRecordMedsBeans);
				setResult(RESULT_OK, mIntent);
				finish();

			}

			return false;
		} else {
			return super.onKeyDown(KeyCode, event);
		}

	}

	@Override
	protected void handleMessage(int what, int orig, int sub, Object obj,
			Message msg) {

	}

}
