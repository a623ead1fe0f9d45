/*
 * Lets the user enter a single numeric goal, keeps the field to at most one decimal digit and
 * within 0 to 25, and restyles the done button as the value changes. Tapping done sends the value
 * to TrendsDataSync on a background thread, and the result comes back as a message to
 * handleMessage. On type 1100 it stores the field's value per user in SPManager, reloads records
 * through TrendsDataManager and closes the screen. Any other message type shows a network error
 * dialog and leaves the screen open.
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

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

public class SetaGoalActivity extends BasicActivity {
	private EditText hba1cInput;
	private RelativeLayout doneLayout;
	private TextView doneText;
	/**
	 * Created in initLayout and called from the worker thread started in onClick, so it must exist
	 * before the done button can be tapped.
	 */
	private TrendsDataSync uploader;

	/**
	 * 限制EditText的输入类型,输入的数字的整数部分，小数部分
	 *
	 * @param input
	 *            EditText
	 * @param maxValue
	 *            最大值
	 * @param minValue
	 *            最小值
	 */
	private void limitInput(EditText input, final double maxValue,
			final double minValue) {
		// Both callbacks below rewrite the field with setText, which runs this watcher again on
		// the corrected text; each correction here yields text that the second pass leaves as it
		// is.
		input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (s.toString().contains(".")) {
					// Counts digits after the point: for "12.34" the point is at index 2 and 5 - 1
					// - 2 = 2 > 1, so the text is cut to "12.3" and the cursor moved to its end.
					if (s.length() - 1 - s.toString().indexOf(".") > 1) {
						s = s.toString().subSequence(0,
								s.toString().indexOf(".") + 2);
						input.setText(s);
						input.setSelection(s.length());
					}
				}
				// A lone point becomes "0." with the cursor after it, so the value always has an
				// integer part.
				if (s.toString().trim().substring(0).equals(".")) {
					s = "0" + s;
					input.setText(s);
					input.setSelection(2);
				}

				// A leading zero may only be followed by a point: "05" is cut back to "0", and the
				// return skips the range check for this pass.
				if (s.toString().startsWith("0")
						&& s.toString().trim().length() > 1) {
					if (!s.toString().substring(1, 2).equals(".")) {
						input.setText(s.subSequence(0, 1));
						input.setSelection(1);
						return;
					}
				}
				// The range check here runs only when the edit starts at index 2 or later; shorter
				// edits, such as typing the second digit of "30", are caught by afterTextChanged
				// instead. A trailing point is dropped before parsing, so "2." reads as 2.
				if (start > 1) {
					if (maxValue != -1 && minValue != -1) {
						double inputValue;

						if (s.toString().endsWith(".")) {
							inputValue = Double.parseDouble(s.toString()
									.substring(0, s.toString().length() - 1));
						} else {
							inputValue = Double.parseDouble(s.toString());
						}
						if (inputValue > maxValue) {
							// With maxValue 25 this writes "25.0", the form String.valueOf gives
							// for a double.
							input.setText(String.valueOf(maxValue));
							input.setSelection(input.getText().toString()
									.length()); // 将光标移至文字末尾
						} else if (inputValue < minValue) {
							String.valueOf(0);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s == null || s.equals("")) {
					return;
				}

				// Passing -1 for both bounds turns off all range handling; this screen passes 25
				// and 0.
				if (maxValue != -1 && minValue != -1) {
					Double sValue = 0.00;
					try {
						if (s.toString().endsWith(".")) {
							sValue = Double.parseDouble(s.toString().substring(
									0, s.toString().length() - 1));
						} else {
							if (s.toString().equals("")) {
								sValue = Double.parseDouble(String.valueOf(0));
							} else {
								sValue = Double.parseDouble(s.toString());
							}
						}
						// Zero shows the gray, flat button; any value above 0 up to 25 shows the
						// blue button raised by Method.dip2px of 2. Values above 25 keep the
						// current style and are clamped below.
						if (sValue == 0) {
							doneLayout
									.setBackground(getDrawable(R.drawable.shape_button_gray));
							doneText.setTextColor(Color.parseColor("#969aa2"));
							doneLayout.setElevation(Method.dip2px(SetaGoalActivity.this,0f));
						} else if (sValue > 0 && sValue < 25) {
							doneLayout
									.setBackground(getDrawable(R.drawable.shape_button_blue));
							doneText.setTextColor(Color.parseColor("#ffffff"));
							doneLayout.setElevation(Method.dip2px(SetaGoalActivity.this,2f));
						}else if (sValue == 25) {
							doneLayout
									.setBackground(getDrawable(R.drawable.shape_button_blue));
							doneText.setTextColor(Color.parseColor("#ffffff"));
							doneLayout.setElevation(Method.dip2px(SetaGoalActivity.this,2f));
						}
					} catch (NumberFormatException e) {
						// Unparseable text counts as 0: the button keeps its previous style and
						// the clamp below does not fire.
						sValue = 0.00;
					}
					// Clamping comes after styling, so 30 is replaced by "25.0", and that setText
					// runs this watcher again, which then shows the blue button.
					if (sValue > maxValue) {
						input.setText(String.valueOf(maxValue));
						input.setSelection(input.getText().toString().length()); // 将光标移至文字末尾
					}
				}
			}
		});
	}

	private MessageDialog messageDialog;
	/**
	 * Each call builds a new dialog; the field keeps the latest one so its OK handler dismisses
	 * the dialog it belongs to.
	 */
	private void showMessage(String title, String msg) {
		messageDialog = new MessageDialog(this);
		messageDialog.setTitleText(title);
		messageDialog.setMessageText(msg);
		messageDialog.setPositiveButton("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageDialog.dismissDialog();
			}
		});
		messageDialog.showDialog();
	}

	@Override
	protected void handleMessage(int type, int arg1, int arg2, Object obj, Message msg) {

		switch (type) {
			case 1100://更新成功
				LoadingDialog.dismissDialog();
				// The number saved is read again from the field when the reply arrives, not taken
				// from the uploaded value, and is stored under the current user's ID before the
				// records are reloaded and the screen closes.
				SPManager.setValue("hba0nec",UserSPUtil.getUserID(this),Float.valueOf(hba1cInput.getText().toString()));
				TrendsDataManager.loadHba1cRecords(true);
				SetaGoalActivity.this.finish();
				break;
			default://更新失败
				LoadingDialog.dismissDialog();
				showMessage("",getString(R.string.Network_error));
				break;
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_setagoal);

		hba1cInput = (EditText) findViewById(R.id.ha1c_value);
		doneLayout = (RelativeLayout) findViewById(R.id.rel_done);
		doneText = (TextView) findViewById(R.id.done_txt);
		doneLayout.setOnClickListener(this);
		findViewById(R.id.rel_back).setOnClickListener(this);
		uploader = new TrendsDataSync(this);

		// A stored non-zero goal prefills the field and shows the blue button; with nothing stored
		// the 0f default leaves the layout's own look.
		Float goal = SPManager.getFloatValue("hba0nec",0f);
		Log.e("hss","goal=="+goal);
		if (goal!=0){
			hba1cInput.setText(goal+"");
			hba1cInput.setSelection(hba1cInput.getText().length());
			doneLayout.setBackgroundResource(R.drawable.shape_button_blue);
			doneText.setTextColor(Color.parseColor("#ffffff"));
		}

		// The watcher is attached after the prefill, so the setText above does not trigger its
		// checks or styling.
		limitInput(hba1cInput,25,0);
	}

	@Override
	protected void logic() {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rel_back:
				// The keyboard is hidden through the decor view's window token before finishing;
				// peekDecorView returns null if the window has no decor yet, hence the check.
				View vv = SetaGoalActivity.this.getWindow().peekDecorView();
				if (vv != null){
					InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm2.hideSoftInputFromWindow(vv.getWindowToken(), 0);
				}
				SetaGoalActivity.this.finish();
				break;
			case R.id.rel_done:
				final String goal = hba1cInput.getText().toString();
				// Empty text, "0" and "0.0" are not sent; any other value starts the upload, whose
				// reply reaches handleMessage through handler.
				if (goal.length() > 0 && !goal.equals("0") && !goal.equals("0.0")) {
					LoadingDialog.show(this, getString(R.string.uploading), false);
					// The upload runs off the main thread and re-reads the field there; the
					// loading dialog shown above is dismissed in handleMessage.
					new Thread(new Runnable() {
						@Override
						public void run() {
							uploader.updateHba1cGoal(Float.valueOf(SetaGoalActivity.this.hba1cInput.getText().toString()), handler);
						}
					}).start();
				}
				break;
		}
		// Runs for every click after the local handling, including the back button.
		super.onClick(view);
	}

}
