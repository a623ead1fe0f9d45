/*
 * Lets the user email a PDF or Excel report of readings for a chosen time span and stores the
 * choices in activity fields. timeType is the span, timeOffset is how far the span has been paged,
 * and reportType is the format. The arrows change the offset through updateTimeRange, and the
 * time-frame dialog resets it. Preview checks the address, builds a DataReport and posts it on a
 * worker thread. The thread passes a result code back through handler, and handleMessage turns
 * that code into a toast or dialog.
 */
package com.ellelor.iglucopro.activity.more.sharereport;

import retrofit2.Response;

import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.util.NumberChooseDialog;
import com.ellelor.iglucopro.activity.trends.TrendsDataManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ShareReportExcelActivity extends BasicActivity {

	/**
	 * time_range_txt shows the label for the current span and offset; txt_pdf and txt_excel are
	 * recoloured to mark the chosen format.
	 */
	private TextView txt_pdf, txt_excel, time_range_txt;
	private EditText edit_send_email;
	private NumberChooseDialog timeTypeDialog;
	private TextView txt_time_type_choose;
	/**
	 * Span choice from 1 to 5: 1 to 4 page 7, 14, 30 or 90 days, and 5 is the unpaged "All"
	 * choice.
	 */
	private int timeType = 1;
	private ArrayList<String> timeTypes;
	/**
	 * Paging offset in seconds, added up by the arrows; it is 0 for the first page, where the
	 * right arrow is disabled.
	 */
	private long timeOffset = 0;
	private ImageView image_right, image_left;
	private TextView txt_right, txt_left;
	/**
	 * 1 means PDF and 2 means Excel; Preview and the time-frame list both check it.
	 */
	private int reportType = 1;
	private MessageDialog messageDialog;

	/**
	 * Called again on each time-frame tap, so the list and the dialog are rebuilt from whichever
	 * array matches the current format.
	 */
	private void loadTimeTypes(int resourceIds) {
		timeTypes = new ArrayList<String>();
		for (int i = 0; i < getResources().getStringArray(resourceIds).length; i++) {
			timeTypes.add(getResources().getStringArray(resourceIds)[i]);
		}
		timeTypeDialog = new NumberChooseDialog(this, timeTypes);
	}

	/**
	 * Adds offset to timeOffset rather than replacing it, so repeated arrow taps build up. For
	 * example, with type 1, two left taps give 1209600 and one right tap brings it back to 604800.
	 * Any type outside 1 to 4 leaves the label unchanged but still updates the right arrow.
	 */
	private void updateTimeRange(int type, long offset) {
		timeOffset += offset;
		switch (type) {
		case 1:
			time_range_txt.setText(TrendsDataManager.dateRangeLabelWithOffset(7, timeOffset));
			break;
		case 2:
			time_range_txt.setText(TrendsDataManager.dateRangeLabelWithOffset(14, timeOffset));
			break;
		case 3:
			time_range_txt.setText(TrendsDataManager.dateRangeLabelWithOffset(30, timeOffset));
			break;
		case 4:
			time_range_txt.setText(TrendsDataManager.dateRangeLabelWithOffset(90, timeOffset));
			break;
		}
		// The right arrow only goes back toward offset 0, so it is disabled on the first page and
		// enabled on every other page.
		if (timeOffset == 0) {
			image_right.setClickable(false);
			image_right.setImageResource(R.drawable.switch_right_2);
		} else {
			image_right.setClickable(true);
			image_right.setImageResource(R.drawable.switch_right);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (v != null && v.getWindowToken() != null && isOutsideEditText(edit_send_email, ev)) {
				hideKeyboard(edit_send_email.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isOutsideEditText(View view, MotionEvent ev) {
		if (view != null && view instanceof EditText) {
			int[] pos = { 0, 0 };
			view.getLocationOnScreen(pos);
			int fx = pos[0];
			int fy = pos[1];
			int x = fx + view.getWidth();
			int y = fy + view.getHeight();
			// The bounds checks are strict, so a touch exactly on the box's edge counts as
			// outside.
			return !(ev.getRawX() > fx && ev.getRawX() < x && ev.getRawY() > fy && ev.getRawY() < y);
		}
		// A null view or a non-EditText is treated as inside, so the keyboard stays up.
		return false;
	}

	private void hideKeyboard(IBinder token) {
		// A view that is not attached has a null token, and in that case there is nothing to hide.
		if (token != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Used after a new span is picked, so the label starts again from the first page instead of
	 * keeping the old offset.
	 */
	private void resetTimeRange(int type) {
		timeOffset = 0;
		updateTimeRange(type, 0);
	}

	private LinearLayout pdf_layout, excel_layout;

	/**
	 * Builds a new dialog on each call and keeps only the latest in messageDialog, which the OK
	 * listener then dismisses.
	 */
	private void showMessage(String message) {
		messageDialog = new MessageDialog(this);
		messageDialog.setMessage(message);
		messageDialog.setButton("OK", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				messageDialog.dismissDialog();
			}
		});
		messageDialog.showDialog();
	}

	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
		switch (what) {
		case 0:
			LoadingDialog.dismissLoading();
			Toast.makeText(this, getString(R.string.Send_successfuly), Toast.LENGTH_LONG).show();
			finish();
			break;
		case 1416:
			LoadingDialog.dismissLoading();
			showMessage(getString(R.string.no_data));
			break;
		case 1501:
			LoadingDialog.dismissLoading();
			showMessage(getString(R.string.Mail_server_error));
			break;
		default:
			LoadingDialog.dismissLoading();
			showMessage(getString(R.string.Network_error));
			break;
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_sharereportexcel);
		findViewById(R.id.rel_back).setOnClickListener(this);
		findViewById(R.id.lin_pdf).setOnClickListener(this);
		findViewById(R.id.lin_excel).setOnClickListener(this);
		findViewById(R.id.rel_Preview).setOnClickListener(this);
		findViewById(R.id.rel_time_frame).setOnClickListener(this);
		findViewById(R.id.image_delete).setOnClickListener(this);
		findViewById(R.id.image_left).setOnClickListener(this);
		findViewById(R.id.image_right).setOnClickListener(this);
		txt_left = (TextView) findViewById(R.id.txt_left);
		txt_right = (TextView) findViewById(R.id.txt_right);
		image_left = (ImageView) findViewById(R.id.image_left);
		image_right = (ImageView) findViewById(R.id.image_right);
		pdf_layout = (LinearLayout) findViewById(R.id.lin_pdf_click);
		edit_send_email = (EditText) findViewById(R.id.edit_send_email);
		txt_time_type_choose = (TextView) findViewById(R.id.txt_time_type_choose);
		excel_layout = (LinearLayout) findViewById(R.id.lin_excel_click);
		txt_pdf = (TextView) findViewById(R.id.txt_pdf);
		txt_excel = (TextView) findViewById(R.id.txt_excel);
		// Fills the address box with the stored user name by default, and the user can edit it.
		edit_send_email.setText(UserSPUtil.getUserName(ShareReportExcelActivity.this));
		time_range_txt = (TextView) findViewById(R.id.time_range_txt);
	}

	@Override
	protected void logic() {
		loadTimeTypes(R.array.choose_time_type_pdf);
		// Starts on the 7-day span at offset 0, which also disables the right arrow.
		updateTimeRange(1, 0);
		TrendsDataManager.loadBgResults();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.lin_pdf:
			// Picking a format only changes reportType and the colours. The span list switches the
			// next time the time-frame row is tapped.
			mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Report_PDF").build());
			reportType = 1;
			pdf_layout.setBackgroundResource(R.drawable.shape_blue_10px);
			txt_pdf.setTextColor(Color.parseColor("#ffffff"));
			excel_layout.setBackgroundResource(R.drawable.shape_gray_10px);
			txt_excel.setTextColor(Color.parseColor("#999999"));
			break;
		case R.id.lin_excel:
			mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Report_Excel").build());
			reportType = 2;
			excel_layout.setBackgroundResource(R.drawable.shape_blue_10px);
			txt_excel.setTextColor(Color.parseColor("#ffffff"));
			pdf_layout.setBackgroundResource(R.drawable.shape_gray_10px);
			txt_pdf.setTextColor(Color.parseColor("#999999"));
			break;
		case R.id.rel_time_frame:
			loadTimeTypes(reportType == 1 ? R.array.choose_time_type_pdf : R.array.choose_time_type);
			timeTypeDialog.show();
			timeTypeDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					timeTypeDialog.cancel();
				}
			});
			timeTypeDialog.getSaveButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					timeTypeDialog.cancel();
					// The dialog index is zero-based, so index 2 becomes timeType 3, the 30-day
					// span.
					timeType = timeTypeDialog.getSelectedIndex() + 1;
					// An empty selection falls back to the first entry and type 1.
					if (timeTypeDialog.selectedValue.equals("")) {
						txt_time_type_choose.setText(timeTypes.get(0));
						timeType = 1;
					} else {
						txt_time_type_choose.setText(timeTypeDialog.selectedValue);
					}
					switch (timeType) {
					case 1:
						mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Report_7days").build());
						break;
					case 2:
						mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Report_14days").build());
						break;
					case 3:
						mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Report_30days").build());
						break;
					case 4:
						mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Report_90days").build());
						break;
					case 5:
						mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Report_All").build());

						break;
					default:
						break;
					}
					// "All" has no paging, so both arrows are disabled
					if (timeType == 5) {
						image_right.setClickable(false);
						image_left.setClickable(false);
						image_left.setImageResource(R.drawable.switch_left_1);
						image_right.setImageResource(R.drawable.switch_right_2);
						// resetTimeRange(1) gives a 7-day label at offset 0, and updateTimeRange
						// then disables only the right arrow; the left arrow stays off from the
						// lines above.
						resetTimeRange(1);
					} else {
						image_right.setClickable(true);
						image_left.setClickable(true);
						image_left.setImageResource(R.drawable.switch_left);
						image_right.setImageResource(R.drawable.switch_right);
						// Turning the right arrow on here is undone at once by resetTimeRange,
						// which disables it because the offset is 0.
						resetTimeRange(timeType);
					}
				}
			});
			break;
		case R.id.image_delete:
			edit_send_email.setText("");
			break;
		case R.id.image_right:
			// Moves one span toward offset 0; for example, type 2 subtracts 14 × 86400 = 1209600
			// seconds. For type 5 no case matches, so nothing changes.
			switch (timeType) {
			case 1:
				updateTimeRange(timeType, -7 * 24 * 3600);
				break;
			case 2:
				updateTimeRange(timeType, -14 * 24 * 3600);
				break;
			case 3:
				updateTimeRange(timeType, -30 * 24 * 3600);
				break;
			case 4:
				updateTimeRange(timeType, -90 * 24 * 3600);
				break;
			}
			break;
		case R.id.image_left:
			// Adds one full span to the offset; for example, type 4 adds 90 × 86400 = 7776000
			// seconds, which still fits in an int.
			switch (timeType) {
			case 1:
				updateTimeRange(timeType, 7 * 24 * 3600);
				break;
			case 2:
				updateTimeRange(timeType, 14 * 24 * 3600);
				break;
			case 3:
				updateTimeRange(timeType, 30 * 24 * 3600);
				break;
			case 4:
				updateTimeRange(timeType, 90 * 24 * 3600);
				break;
			}
			break;
		case R.id.rel_Preview:
			// The Excel and PDF branches are the same except for the format string. An empty or
			// invalid address shows a dialog, and break leaves the switch before any request is
			// made.
			if (reportType == 2) {
				if (edit_send_email.getText().toString().equals("")) {
					showMessage(getString(R.string.enter_email_address));
					break;
				}
				if (!Method.checkEmail(edit_send_email.getText().toString())) {
					showMessage(getString(R.string.enter_valid_email));
					break;
				}
				DataReport dataReport = new DataReport();
				dataReport.setFormat("excel");
				dataReport.setSendTo(edit_send_email.getText().toString().trim());
				dataReport
						.setStartDateTime(TrendsDataManager.rangeStartTimestamp(timeType, timeOffset, timeType == 5));
				// Subtracting 1 makes the end time the last second of the day rather than the
				// start of the next. The true flag passed for type 5 asks for the unbounded "All"
				// span.
				dataReport.setEndDateTime(TrendsDataManager.endOfDayTimestamp(timeOffset, timeType == 5) - 1);
				dataReport.setTimeZoneVal(Method.getTimeZone());

				Gson gson = new Gson();
				String mGson = gson.toJson(dataReport);
				MediaType MEDIA_TYPE_OCTETSTREAM = MediaType.parse("application/octet-stream");
				// The JSON report is sent as the raw request body, and the user, token and device
				// details go in params alongside it.
				final RequestBody requestBody = RequestBody.create(MEDIA_TYPE_OCTETSTREAM, mGson);

				final Map<String, String> params = new HashMap<String, String>();
				params.put("UserName", UserSPUtil.getUserName(ShareReportExcelActivity.this));
				params.put("AccessToken", UserSPUtil.getAccesstoken(ShareReportExcelActivity.this));
				params.put("AppVersion", MyApplication.appVersionTag);
				params.put("PhoneOS", android.os.Build.VERSION.RELEASE);
				params.put("PhoneModel", android.os.Build.MODEL);
				params.put("PhoneID", Method.getDeviceID(context));
				params.put("PhoneLanguage", Locale.getDefault().getLanguage());
				LoadingDialog.showLoading(this, getString(R.string.uploading), false);
				// Retrofit's execute() blocks, and Android does not allow network calls on the
				// main thread, so the call runs here. Results come back only as codes through
				// handler.
				Thread send_data_thread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							String result = "";
							Response<ResponseBody> response = NetManager.getInstance().getRequestApi()
									.reports(params, requestBody).execute();
							if (response.code() == 200) {
								try {
									result = new String(response.body().bytes());
									JSONObject jsonObject = new JSONObject(result);
									// Passes the server's errno as the message code. Any other
									// status code, unreadable body, bad JSON, missing errno or
									// IOException becomes 1999.
									handler.sendEmptyMessage(jsonObject.getInt("errno"));
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(1999);
								}
							} else {
								handler.sendEmptyMessage(1999);
							}
						} catch (IOException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(1999);
						}
					}
				});
				send_data_thread.start();
			} else {
				if (reportType == 1) {
					if (edit_send_email.getText().toString().equals("")) {
						showMessage(getString(R.string.enter_email_address));
						break;
					}
					if (!Method.checkEmail(edit_send_email.getText().toString())) {
						showMessage(getString(R.string.enter_valid_email));
						break;
					}
					DataReport dataReport = new DataReport();
					dataReport.setFormat("pdf");
					dataReport.setSendTo(edit_send_email.getText().toString().trim());
					dataReport
							.setStartDateTime(TrendsDataManager.rangeStartTimestamp(timeType, timeOffset, timeType == 5));
					// Same range rule as Excel: the end stops one second before the boundary that
					// endOfDayTimestamp returns.
					dataReport.setEndDateTime(TrendsDataManager.endOfDayTimestamp(timeOffset, timeType == 5) - 1);
					dataReport.setTimeZoneVal(Method.getTimeZone());

					Gson gson = new Gson();
					String mGson = gson.toJson(dataReport);
					MediaType MEDIA_TYPE_OCTETSTREAM = MediaType.parse("application/octet-stream");
					final RequestBody requestBody = RequestBody.create(MEDIA_TYPE_OCTETSTREAM, mGson);

					final Map<String, String> params = new HashMap<String, String>();
					params.put("UserName", UserSPUtil.getUserName(ShareReportExcelActivity.this));
					params.put("AccessToken", UserSPUtil.getAccesstoken(ShareReportExcelActivity.this));
					params.put("AppVersion", MyApplication.appVersionTag);
					params.put("PhoneOS", android.os.Build.VERSION.RELEASE);
					params.put("PhoneModel", android.os.Build.MODEL);
					params.put("PhoneID", Method.getDeviceID(context));
					params.put("PhoneLanguage", Locale.getDefault().getLanguage());
					LoadingDialog.showLoading(this, getString(R.string.uploading), false);
					Thread send_data_thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String result = "";
								Response<ResponseBody> response = NetManager.getInstance().getRequestApi()
										.reports(params, requestBody).execute();
								if (response.code() == 200) {
									try {
										result = new String(response.body().bytes());
										JSONObject jsonObject = new JSONObject(result);
										handler.sendEmptyMessage(jsonObject.getInt("errno"));
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(1999);
									}
								} else {
									handler.sendEmptyMessage(1999);
								}
							} catch (IOException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(1999);
							}
						}
					});
					send_data_thread.start();
				}
				break;
			}
		}
		// Reached after every click, including after finish() or a validation break, so the base
		// class always sees the event.
		super.onClick(v);
	}
}
