/*
 * Screen for adding a custom insulin by name and dose: it checks the name against the local custom
 * and basic insulin tables, uploads it, and then stores it locally. initLayout finds the views,
 * and logic then reads the intent extras and wires up the dose filter and the save button. Save
 * hands a Data_TB_CustomMed to CommCloudConfig with InsulinUploadHandler as the callback. The
 * handler stores the record on reply code 100, then either returns it to the caller at once or
 * uploads a Data_TB_Prescription and returns after reply code 200. The click path and the handler
 * share customMed, prescription and the two edit fields.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.customview.SameMedicineDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_CustomMed;
import com.ellelor.iglucopro.datebase.Data_TB_Prescription;
import com.ellelor.iglucopro.net.CommCloudConfig;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.lang.ref.WeakReference;

public class AddCustomInsulinActivity extends BasicActivity {
	private RelativeLayout backLayout;
	private RelativeLayout saveLayout;
	
	private EditText medicineNameEdit;
	private EditText doseEdit;
	
	private DataBaseTools dataBaseTools;
	private InsulinUploadHandler uploadHandler;
	/**
	 * Created once in logic and filled in step by step across the upload replies, so a second save
	 * tap reuses the same object.
	 */
	private Data_TB_CustomMed customMed;
	/**
	 * Filled in only when the screen was not opened from the result page, first before its upload
	 * and then with the server reply.
	 */
	private Data_TB_Prescription prescription;
	
	/**
	 * Prefill for the name field, taken from the Name extra; getStringExtra gives null when the
	 * extra is missing.
	 */
	private String medicineName = "";
	/**
	 * True when the caller passed isFromResultPage; the handler then returns as soon as the custom
	 * insulin is stored and never uploads a prescription.
	 */
	private boolean fromResultPage = false;

    private CommCloudConfig cloudConfig = null;
    private MessageDialog messageDialog;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_addcustominsulin);
		medicineNameEdit = (EditText) findViewById(R.id.medicinename_edit);
		doseEdit = (EditText) findViewById(R.id.medicine_edit);
		saveLayout = (RelativeLayout) findViewById(R.id.save_rel);
        backLayout = (RelativeLayout) findViewById(R.id.back_rel);
        backLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}

	/**
	 * Writes into medicineNameEdit and doseEdit, so it depends on the views that initLayout has
	 * already looked up.
	 */
	@Override
	protected void logic() {
		medicineName = getIntent().getStringExtra("Name");
		fromResultPage = getIntent().getBooleanExtra("isFromResultPage", false);
		customMed = new Data_TB_CustomMed();
		prescription = new Data_TB_Prescription();
		uploadHandler = new InsulinUploadHandler(this);
		dataBaseTools = new DataBaseTools(this);
        cloudConfig = new CommCloudConfig(this);

		medicineNameEdit.setText(medicineName);
		
		doseEdit.addTextChangedListener(new TextWatcher() {
			
			// Keeps one decimal digit, drops leading zeros and caps the dose at 200
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
                  // Example: "12.34" has 5 - 1 - 2 = 2 digits after the point, so it is cut to
                  // "12.3" and the cursor moves to the end. Each setText here runs this watcher
                  // again on the new text.
                  if (s.toString().contains(".")) {  
                      if (s.length() - 1 - s.toString().indexOf(".") > 1) {  
                          s = s.toString().subSequence(0, s.toString().indexOf(".") + 2);  
                          doseEdit.setText(s);  
                          doseEdit.setSelection(s.length());  
                      }  
                  }  
                  // A lone "." becomes "0.", with the cursor placed after the point.
                  if (s.toString().trim().substring(0).equals(".")) {  
                	  s = "0" + s;  
                      doseEdit.setText(s);  
                      doseEdit.setSelection(2);  
                  }  
                  // A leading zero that is not followed by a point is kept on its own, so "05"
                  // becomes "0", and the return skips the cap check below.
                  if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {  
                      if (!s.toString().substring(1, 2).equals(".")) {  
                    	  doseEdit.setText(s.subSequence(0, 1));  
                          doseEdit.setSelection(1);  
                          return;  
                      }  
                  }  
                  // The cap is applied only when the edit starts at the third character or later.
                  // Typing the last 0 of "250" (start 2) gives 250 > 200, and the field is set to
                  // "200.0", because String.valueOf of a double keeps the ".0". A trailing point
                  // is stripped first, so "12." parses as 12.
                  if (start > 1) {  
                      String text = s.toString();  
                      if (text.endsWith(".")) {  
                          text = text.substring(0, text.length() - 1);  
                      }  
                      double count1 = Float.parseFloat(text);  
                      if (count1 > 200) {  
                          text = String.valueOf((double) 200);  
                          doseEdit.setText(text);  
                          doseEdit.setSelection(doseEdit.getText().toString()  
                                  .length());  
                      } else if (count1 < 0) {  
                          text = String.valueOf(0);  
                      }  
                  }  
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {

				// Second cap check on the whole text, for edits the start > 1 test lets through,
				// such as pasting "500" at position 0. Text that does not parse counts as 0 and is
				// left unchanged.
				if (s == null || s.equals("")) {  
                    return;  
                } else {  
                    String text = s.toString();  
                    if (text.endsWith(".")) {  
                        text = text.substring(0, text.length() - 1);  
                    }  
                    double count;  
                    try {  
                        count = Float.parseFloat(text);  
                    } catch (NumberFormatException e) {  
                        count = 0;  
                    }  
                    if (count > 200) {  
                        doseEdit.setText(String.valueOf((double) 200));  
                        doseEdit.setSelection(doseEdit.getText().toString()  
                                .length());  
                    }  
                }  
				
			}
		});
		
		saveLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
                // Hides the soft keyboard before any check runs, but only when the window already
                // has a decor view.
                View view = getWindow().peekDecorView();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                }
				
				// The name and dose must be non-empty and the device must be online before
				// anything is queried or uploaded. Each failed check shows a message and stops the
				// save.
				if (medicineNameEdit.getText().toString().equals("")) {
					Toast.makeText(AddCustomInsulinActivity.this,
							"Please enter the name of medicine",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
				if (doseEdit.getText().toString().equals("")) {
					Toast.makeText(AddCustomInsulinActivity.this,
							"Please enter the amount of medicine",
							Toast.LENGTH_SHORT).show();
					return;
				}
				
                if (!Method.isNetworkConnected(AddCustomInsulinActivity.this)) {
                    showMessageDialog(getResources().getString(R.string.no_connect_network));
                    return;
                }
				
				// The name is taken if a custom or a basic insulin already has it
				boolean isCustommedicineExisted = false;
				// Single quotes are doubled so the name stays inside the SQL string literal; a'b
				// becomes 'a''b'. Only rows of type 2 count as a match.
				Cursor custommedCursor = dataBaseTools.selectData(
						"TABLE_TB_CUSTOMMEDICINE", null,
						"CUSTOMMEDICINE_BRANDNAME"
								+ " = '"
								+ medicineNameEdit.getText().toString().replace("'", "''")
                                + "'" + " AND "
                                + "CUSTOMMEDICINE_TYPE"
                                + " = "
                                + 2, true);
				// The basic table is queried only when no custom row matched. An exception in
				// either query leaves the flag false, so the save goes ahead. Each cursor is
				// closed in its own finally block.
				try {
					if (custommedCursor.getCount() != 0) {
						isCustommedicineExisted = true;
					} else {
						Cursor basicmedCursor = null;
						try {
							basicmedCursor = dataBaseTools.selectData(
									"TABLE_TB_BASICMEDICINE", null,
									"BASICMEDICINE_BRANDNAME"
											+ " = '"
											+ medicineNameEdit.getText()
													.toString().replace("'", "''")
                                            + "'" + " AND "
                                            + "BASICMEDICINE_TYPE"
                                            + " = "
                                            + 2, true);
							if (basicmedCursor.getCount() != 0) {
								isCustommedicineExisted = true;
							} else {
								isCustommedicineExisted = false;
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (basicmedCursor != null)
								basicmedCursor.close();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (custommedCursor != null)
						custommedCursor.close();
				}
				
                // The loading dialog stays up until the handler dismisses it on a final reply.
                if (!isCustommedicineExisted) {
                    LoadingDialog.show(AddCustomInsulinActivity.this, "Saving", false);

                    customMed.setType(2);
                    customMed.setBrandName(medicineNameEdit.getText().toString());
					cloudConfig.uploadCustomMed(customMed, uploadHandler);
                } else {
                    String content = getResources().getString(R.string.same__insulin);
                    String back = getResources().getString(R.string.back_to_insulin);
                    // A taken name opens SameMedicineDialog instead of uploading, and nothing is
                    // stored.
                    new SameMedicineDialog(medicineNameEdit.getText().toString(), AddCustomInsulinActivity.this, 2,
                            content, back, AddCustomInsulinActivity.this).show();
                }
				
			}
			
		});
	}
	
	/**
	 * Holds the activity only through a weak reference, so a pending reply does not keep a closed
	 * screen alive; a reply that arrives after the activity has been collected is dropped.
	 */
	private static class InsulinUploadHandler extends Handler {

        private final WeakReference<AddCustomInsulinActivity> activityRef;

        public InsulinUploadHandler(AddCustomInsulinActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

		@Override
		public void handleMessage(Message msg) {

            super.handleMessage(msg);

            final AddCustomInsulinActivity activity = activityRef.get();

            if (activity == null) return;

			// Code 100 answers the custom insulin upload and code 200 the prescription upload; any
			// other code is treated as a failed upload.
			switch (msg.what) {
			case 100:
				
				// The server id from the reply bundle and the saved user id are set before the
				// local insert.
				String customMed_ServiceUUID = msg.getData().getString("Med_ServiceUUID");
				activity.customMed.setServiceUUID(customMed_ServiceUUID);
				activity.customMed.setUserId(UserSPUtil.getUserID(activity));
				boolean isCustommed_DBSuccess = activity.dataBaseTools.addData(
						"TABLE_TB_CUSTOMMEDICINE", activity.customMed);
				if (isCustommed_DBSuccess) {
					// Opened from the result page, the insulin goes straight back as type 2, group
					// 2, with the dose text as typed, and no prescription is created.
					if (activity.fromResultPage) {
                        LoadingDialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("BrandName", activity.medicineNameEdit
								.getText().toString());
						intent.putExtra("GenericName", "");
                        intent.putExtra("type", 2);
						intent.putExtra("Dose", activity.doseEdit.getText()
								.toString());
                        intent.putExtra("Group", 2);
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
					} else {
						// Otherwise a prescription with the same name is built and uploaded, and
						// the loading dialog stays shown until its reply. The dose is read from
						// the field at this point, so a value edited during the first upload is
						// the one that is used; Float.parseFloat accepts "12." as 12.
						activity.prescription.setBrandName(activity.customMed
								.getBrandName());
                        activity.prescription.setType(2);
                        activity.prescription.setGroup(2);
						activity.prescription.setNumber(Float
                                .parseFloat(activity.doseEdit.getText()
										.toString()));
						activity.prescription.setGenericName("");
                        activity.cloudConfig.uploadPrescription(activity.prescription, activity.uploadHandler);
					}
				} else {
					// A failed local insert only dismisses the dialog; the activity stays open and
					// shows no message.
					LoadingDialog.dismiss();
					return;
				}
				break;
			case 200:
				// Marks the prescription active, blanks the client id and attaches the user before
				// storing it. On success it returns the same extras as the result-page path.
				String Prescription_ServiceUUID = msg.getData().getString("Prescription_ServiceUUID");
				activity.prescription.setServiceUUID(Prescription_ServiceUUID);
				activity.prescription.setIsActive(1);
				activity.prescription.setClient_UUID("");
				activity.prescription.setUserID(UserSPUtil.getUserID(activity));
				activity.prescription.setGenericName("");
				boolean isPrescription_DBSuccess = activity.dataBaseTools.addData(
						"TABLE_TB_PRESCRIPTION", activity.prescription);
                if (isPrescription_DBSuccess) {
                    LoadingDialog.dismiss();
                    Intent intent = new Intent();
                    intent.putExtra("BrandName", activity.medicineNameEdit
                            .getText().toString());
                    intent.putExtra("GenericName", "");
                    intent.putExtra("type", 2);
                    intent.putExtra("Dose", activity.doseEdit.getText()
                            .toString());
                    intent.putExtra("Group", 2);
                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                } else {
                    LoadingDialog.dismiss();
                    return;
                }
				break;

			default:
                // Any code other than 100 or 200 ends the save here, and the screen stays open so
                // the user can tap save again.
                Toast.makeText(activity, "upload failed",
                        Toast.LENGTH_SHORT).show();
                LoadingDialog.dismiss();
				break;
				
			}
		}
		   
	}

    /**
     * Hook required by BasicActivity; this screen routes its upload replies through
     * InsulinUploadHandler, so nothing is handled here.
     */
    @Override
    protected void handleMessage(int whats, int arg1, int arg2, Object obj, Message msg) {

    }

    /**
     * Each call builds a new dialog and keeps it in messageDialog, so the OK button dismisses that
     * same dialog.
     */
    public void showMessageDialog(String message) {
        messageDialog = new MessageDialog(this);
        messageDialog.setMessage(message);
        messageDialog.setPositiveButton(getResources().getString(R.string.OK), new OnClickListener() {

            @Override
            public void onClick(View v) {
                messageDialog.dismiss();
            }
        });
        messageDialog.show();
    }
}
