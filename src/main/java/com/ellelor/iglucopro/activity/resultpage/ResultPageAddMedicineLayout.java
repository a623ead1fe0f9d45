/*
 * Shows the medicines recorded with a result as a list of selectable rows with editable doses, or
 * an add prompt when there are none, and writes every edit back into the shared medicines list. A
 * host calls bindActivity first to supply the activity, the read-only flag and the analytics
 * tracker. It then fills the view through setMedicines or addMedicine, each of which switches
 * visibility between the prompt and the list and builds a new MedicineListAdapter. Tapping a row
 * toggles its isSelect flag, and typing in a dose field stores the parsed value through setNumber
 * on the same objects. getMedicinesMaps and getMedicinesMaps2 later read that list to pick the
 * entries to keep.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.Data_TB_RecordMeds;

import java.util.ArrayList;

public class ResultPageAddMedicineLayout extends RelativeLayout {
	private TextView medicineText = null;
	private TextView addMedicineText = null;
	private RelativeLayout emptyLayout = null;
	private RelativeLayout editLayout = null;
	private ListView medicineList = null;
	private TextView editLabel = null;
	/**
	 * When true, both the add prompt and the edit bar show a message instead of opening
	 * AddMedicineActivity; only bindActivity sets it.
	 */
	private boolean readOnly = false;

	/**
	 * Public and shared with the adapter: rows read isSelect and number from these objects and
	 * write back into them, so a caller reading this list later sees the user's edits.
	 */
	public ArrayList<Data_TB_RecordMeds> medicines = new ArrayList<>();

	private MedicineListAdapter adapter = null;

	private Context context;
	private Activity activity;

	private MessageDialog dialog;
	private Tracker tracker;

	public ResultPageAddMedicineLayout(final Context context) {
		super(context);
		if (!this.isInEditMode()) {
			this.context = context;
		}
	}

	/**
	 * Inflates layout_addmedicine and wires up the child views; the one- and three-argument
	 * constructors do neither, and in the layout editor only the inflation runs.
	 */
	public ResultPageAddMedicineLayout(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		final View view = LayoutInflater.from(context).inflate(
				R.layout.layout_addmedicine, null);
		this.addView(view);
		if (!this.isInEditMode()) {
			this.context = context;
			this.initViews(view);
		}
	}

	public ResultPageAddMedicineLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initViews(View view) {
		this.medicineText = (TextView) view.findViewById(R.id.medicine_txt);
		this.addMedicineText = (TextView) view
				.findViewById(R.id.addmedicine_txt);
		this.emptyLayout = (RelativeLayout) view.findViewById(R.id.medicine_rel);
		this.medicineList = (ListView) view.findViewById(R.id.medicine_list);
		this.editLayout = (RelativeLayout) view.findViewById(R.id.edit_rel);
		this.editLabel = (TextView) view.findViewById(R.id.edit);

		this.editLabel.setText(this.getResources().getString(R.string.add_food));

		this.medicineList.setDividerHeight(0);

		// Starts in the empty state, where only the add prompt is visible until setMedicines or
		// addMedicine receives entries.
		this.emptyLayout.setVisibility(View.VISIBLE);
		this.medicineList.setVisibility(View.GONE);
		this.editLayout.setVisibility(View.GONE);

		this.medicineText.setTypeface(MyApplication.typefaceMedium);
		this.addMedicineText.setTypeface(MyApplication.typefaceMedium);
		this.editLabel.setTypeface(MyApplication.typefaceLight);

		// Opens AddMedicineActivity with request code 100 and isFromResultPage set, so the result
		// returns to the bound activity; activity is read here, so bindActivity must have run
		// first.
		this.emptyLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ResultPageAddMedicineLayout.this.readOnly) {
					ResultPageAddMedicineLayout.this
							.showMessage(ResultPageAddMedicineLayout.this
									.getResources().getString(
											R.string.cannot_edit_prescription));
				} else {
					final Intent intent = new Intent();
					intent.setClass(ResultPageAddMedicineLayout.this.context,
							AddMedicineActivity.class);
					intent.putExtra("isFromResultPage", true);
					ResultPageAddMedicineLayout.this.activity
							.startActivityForResult(intent, 100);
				}
			}
		});

		// Makes the same launch as the add prompt but logs an analytics event first, so tracker
		// must already be set by bindActivity even when readOnly is true.
		this.editLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ResultPageAddMedicineLayout.this.tracker.send(new HitBuilders.EventBuilder()
						.setCategory("click_event").setAction("Result_EditMedicine").build());
				if (ResultPageAddMedicineLayout.this.readOnly) {
					ResultPageAddMedicineLayout.this
							.showMessage(ResultPageAddMedicineLayout.this
									.getResources().getString(
											R.string.cannot_edit_prescription));
				} else {
					final Intent intent = new Intent();
					intent.setClass(ResultPageAddMedicineLayout.this.context,
							AddMedicineActivity.class);
					intent.putExtra("isFromResultPage", true);
					ResultPageAddMedicineLayout.this.activity
							.startActivityForResult(intent, 100);
				}

			}
		});
	}

	/**
	 * Must be called before any click reaches this view, because the click handlers use activity
	 * and tracker and showMessage builds its dialog on activity. Returns its argument unchanged.
	 */
	public Activity bindActivity(final Activity activity, final boolean readOnly) {
		this.activity = activity;
		this.readOnly = readOnly;
		this.tracker = ((MyApplication) activity.getApplication()).getTracker();

		return activity;
	}

	/**
	 * Appends one entry and builds a new adapter over the whole list, so every row is inflated
	 * again; it always switches to the list state because the list now holds at least one entry.
	 */
	public void addMedicine(Data_TB_RecordMeds medicine) {
		this.emptyLayout.setVisibility(View.GONE);
		this.medicineList.setVisibility(View.VISIBLE);
		this.editLayout.setVisibility(View.VISIBLE);

		this.medicines.add(medicine);

		this.adapter = new MedicineListAdapter(this.medicines);
		this.medicineList.setAdapter(this.adapter);
	}

	/**
	 * Keeps the dialog in a field so the OK handler dismisses the same instance; each call
	 * replaces the previous reference.
	 */
	public void showMessage(final String message) {

		this.dialog = new MessageDialog(this.activity);
		this.dialog.setMessage(message);
		this.dialog.setButton(this.getResources().getString(R.string.OK),
				new OnClickListener() {

					@Override
					public void onClick(final View v) {
						ResultPageAddMedicineLayout.this.dialog.dismiss();
					}
				});
		this.dialog.show();
	}

	/**
	 * Adopts the caller's list itself as medicines, so later row edits change the caller's
	 * objects. An empty list shows the prompt and leaves the previous adapter attached but hidden,
	 * while a non-empty list gets a new adapter.
	 */
	public void setMedicines(ArrayList<Data_TB_RecordMeds> medicines) {
		this.medicines = medicines;
		if (medicines.size() == 0) {
			this.emptyLayout.setVisibility(View.VISIBLE);
			this.medicineList.setVisibility(View.GONE);
			this.editLayout.setVisibility(View.GONE);
		}else{
			this.emptyLayout.setVisibility(View.GONE);
			this.medicineList.setVisibility(View.VISIBLE);
			this.editLayout.setVisibility(View.VISIBLE);
			this.adapter = new MedicineListAdapter(medicines);
			this.medicineList.setAdapter(this.adapter);
		}
	}

	/**
	 * Keeps entries whose service map UUID is non-empty, plus entries without one that the user
	 * has selected (isSelect == 1). For example, with A (UUID set, unselected), B (no UUID,
	 * selected) and C (no UUID, unselected), the result is A, B.
	 */
	public ArrayList<Data_TB_RecordMeds> getMedicinesMaps() {

		ArrayList<Data_TB_RecordMeds> medicineSelected = new ArrayList<>();

		for (int i = 0; i < this.medicines.size(); i++) {
			if (!this.medicines.get(i).getServiceMedMapUUID().equals("")) {
				medicineSelected.add(this.medicines.get(i));
			} else {
				if (this.medicines.get(i).getIsSelect() == 1) {
					medicineSelected.add(this.medicines.get(i));
				}
			}
		}

		return medicineSelected;
	}

	/**
	 * Applies the same filter as getMedicinesMaps but tests the client map UUID instead of the
	 * service one.
	 */
	public ArrayList<Data_TB_RecordMeds> getMedicinesMaps2() {

		ArrayList<Data_TB_RecordMeds> medicineSelected = new ArrayList<>();

		for (int i = 0; i < this.medicines.size(); i++) {

			if (!this.medicines.get(i).getClientMedMapUUID().equals("")) {
				medicineSelected.add(this.medicines.get(i));
			} else {
				if (this.medicines.get(i).getIsSelect() == 1) {
					medicineSelected.add(this.medicines.get(i));
				}
			}
		}

		return medicineSelected;
	}

	/**
	 * Inflates a new row on every getView call and never reuses convertView. Each inflated row's
	 * views are appended to the four lists below and tagged with their position, so the handlers
	 * can find every view ever created for a given position.
	 */
	class MedicineListAdapter extends BaseAdapter {
		private ArrayList<Data_TB_RecordMeds> medicines;
		private LayoutInflater inflater;

		private ArrayList<ImageView> selectImages = new ArrayList<>();
		private ArrayList<RelativeLayout> clickableLayouts = new ArrayList<>();
		private ArrayList<EditText> doseEdits = new ArrayList<>();
		private ArrayList<RelativeLayout> itemLayouts = new ArrayList<>();

		/**
		 * Scratch fields that each getView call overwrites; only the lists above keep views from
		 * earlier rows reachable.
		 */
		private TextView nameText;
		private ImageView selectImage;
		private EditText doseEdit;
		private TextView unitText;
		private RelativeLayout clickableLayout;
		private RelativeLayout itemLayout;

		public MedicineListAdapter(ArrayList<Data_TB_RecordMeds> medicines) {

			this.inflater = LayoutInflater.from(ResultPageAddMedicineLayout.this.context);

			this.medicines = medicines;
		}

		@Override
		public int getCount() {

			return this.medicines.size();
		}

		@Override
		public Object getItem(int position) {
			return this.medicines.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View view, ViewGroup parent) {

			final View resultView = this.inflater.inflate(
					R.layout.item_medicine_selected_2, parent, false);

			this.itemLayout = (RelativeLayout) resultView.findViewById(R.id.item);
			this.nameText = (TextView) resultView.findViewById(R.id.medname);
			this.selectImage = (ImageView) resultView.findViewById(R.id.select_img);
			this.doseEdit = (EditText) resultView.findViewById(R.id.meddose);
			this.unitText = (TextView) resultView.findViewById(R.id.mg);
			this.clickableLayout = (RelativeLayout) resultView
					.findViewById(R.id.clickable_rel);

			// The tag holds the row position, and the click and text handlers compare it with
			// position to find this row's views.
			this.selectImage.setTag(position);
			this.itemLayout.setTag(position);
			this.doseEdit.setTag(position);
			this.clickableLayout.setTag(position);

			this.clickableLayouts.add(this.clickableLayout);
			this.doseEdits.add(this.doseEdit);
			this.selectImages.add(this.selectImage);
			this.itemLayouts.add(this.itemLayout);

			this.nameText.setText(this.medicines.get(position).getBrandName());
			// A whole dose is shown without a decimal, so 2.0 appears as "2" and 2.5 as "2.5".
			this.doseEdit.setText(this.medicines.get(position).getNumber() == (int) this.medicines.get(position).getNumber()
					? String.valueOf((int) this.medicines.get(position).getNumber())
					: String.valueOf(this.medicines.get(position).getNumber()));
			this.doseEdit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ResultPageAddMedicineLayout.this.tracker.send(new HitBuilders.EventBuilder()
							.setCategory("click_event").setAction("ChangeMedicineDose").build());
				}
			});

			// An isSelect of 0 shows a white background and an empty mark; any other value shows
			// the blue background and a filled mark.
			if (this.medicines.get(position).getIsSelect() == 0) {

				this.itemLayout
						.setBackground(ResultPageAddMedicineLayout.this
								.getResources().getDrawable(
										R.drawable.shape_corner_white));
				this.selectImage.setImageDrawable(ResultPageAddMedicineLayout.this
						.getResources().getDrawable(R.drawable.med_select0));

			} else {
				this.itemLayout
						.setBackground(ResultPageAddMedicineLayout.this
								.getResources().getDrawable(
										R.drawable.shape_corner_blue));

				this.selectImage.setImageDrawable(ResultPageAddMedicineLayout.this
						.getResources().getDrawable(R.drawable.med_select1));
			}

			this.nameText.setTypeface(MyApplication.typefaceLight);
			this.doseEdit.setTypeface(MyApplication.typefaceLight);
			this.unitText.setTypeface(MyApplication.typefaceLight);

			// Toggles isSelect between 0 and 1 on the shared entry. It then repaints every stored
			// layout and image tagged with this position, including those left from earlier
			// inflations of the row.
			this.clickableLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ResultPageAddMedicineLayout.this.tracker.send(new HitBuilders.EventBuilder()
							.setCategory("click_event").setAction("Result_medicineName").build());
					if (ResultPageAddMedicineLayout.this.medicines.get(position)
							.getIsSelect() == 0) {

						ResultPageAddMedicineLayout.this.medicines.get(position)
								.setIsSelect(1);

						for (int i = 0; i < MedicineListAdapter.this.itemLayouts
								.size(); i++) {
							if ((int) MedicineListAdapter.this.itemLayouts
									.get(i).getTag() == position) {
								MedicineListAdapter.this.itemLayouts
										.get(i)
										.setBackground(
												ResultPageAddMedicineLayout.this
														.getResources()
														.getDrawable(
																R.drawable.shape_corner_blue));
							}
						}

						for (int i = 0; i < MedicineListAdapter.this.selectImages
								.size(); i++) {
							if ((int) MedicineListAdapter.this.selectImages.get(i)
									.getTag() == position) {
								MedicineListAdapter.this.selectImages.get(i)
										.setImageDrawable(
												ResultPageAddMedicineLayout.this
														.getResources()
														.getDrawable(
																R.drawable.med_select1));
							}
						}

					} else {
						ResultPageAddMedicineLayout.this.medicines.get(position)
								.setIsSelect(0);

						for (int i = 0; i < MedicineListAdapter.this.itemLayouts
								.size(); i++) {
							if ((int) MedicineListAdapter.this.itemLayouts
									.get(i).getTag() == position) {
								MedicineListAdapter.this.itemLayouts
										.get(i)
										.setBackground(
												ResultPageAddMedicineLayout.this
														.getResources()
														.getDrawable(
																R.drawable.shape_corner_white));
							}
						}

						for (int i = 0; i < MedicineListAdapter.this.selectImages
								.size(); i++) {
							if ((int) MedicineListAdapter.this.selectImages.get(i)
									.getTag() == position) {
								MedicineListAdapter.this.selectImages
										.get(i)
										.setImageDrawable(
												ResultPageAddMedicineLayout.this
														.getResources()
														.getDrawable(
																R.drawable.med_select0));
							}
						}

					}
				}
			});

			// Dose input: at most one decimal place, no leading zeros, capped at 3000
			for (int j = 0; j < this.doseEdits.size(); j++) {
				// Matches every recorded dose field tagged with this position, so a field from an
				// earlier inflation of the same row gains another watcher each time getView runs;
				// n fixes which field a given watcher edits.
				if ((int) this.doseEdits.get(j).getTag() == position) {
					final int n = j;
					this.doseEdits.get(j).addTextChangedListener(
							new TextWatcher() {

								@Override
								public void onTextChanged(CharSequence s,
										int start, int before, int count) {
									// Trims the dose to one decimal. For "2.35" the dot is at
									// index 1 and 4 - 1 - 1 = 2 > 1, so the text becomes
									// subSequence(0, 3) = "2.3". The setText call re-enters this
									// watcher with the shorter text, which then passes this check.
									if (s.toString().contains(".")) {
										if (s.length() - 1
												- s.toString().indexOf(".") > 1) {
											s = s.toString().subSequence(0,
													s.toString().indexOf(".") + 2);
											MedicineListAdapter.this.doseEdits
													.get(n).setText(s);
											MedicineListAdapter.this.doseEdits
													.get(n)
													.setSelection(s.length());
										}
									}
									// A lone "." becomes "0." with the cursor placed after the
									// dot.
									if (s.toString().trim()
											.substring(0).equals(".")) {
										s = "0" + s;
										MedicineListAdapter.this.doseEdits.get(n)
												.setText(s);
										MedicineListAdapter.this.doseEdits.get(n)
												.setSelection(2);
									}
									// A leading zero followed by anything but a dot is cut back to
									// "0", so "05" becomes "0"; the return skips the cap check for
									// this pass.
									if (s.toString().startsWith("0")
											&& s.toString().trim().length() > 1) {
										if (!s.toString().substring(1, 2)
												.equals(".")) {
											MedicineListAdapter.this.doseEdits
													.get(n)
													.setText(s.subSequence(0, 1));
											MedicineListAdapter.this.doseEdits
													.get(n).setSelection(1);
											return;
										}
									}
									// Runs only when the change starts past index 1, that is from
									// the third character on. The text is parsed as an int after
									// dropping a trailing dot, so "3500" is clamped to "3000".
									// Text with a decimal part, such as "3500.5", does not parse,
									// so num stays 0 and afterTextChanged applies the cap instead.
									if (start > 1) {

										int num = 0;
										try {
											num = Integer.parseInt(s.toString()
													.endsWith(".") ? s.toString()
													.substring(0, s.toString().length() - 1)
													: s.toString());
										} catch (NumberFormatException e) {
										}
										if (num > 3000) {
											String newStr = String
													.valueOf(3000);
											MedicineListAdapter.this.doseEdits
													.get(n).setText(newStr);
											MedicineListAdapter.this.doseEdits
													.get(n).setSelection(
															MedicineListAdapter.this.doseEdits
																	.get(n)
																	.getText()
																	.toString()
																	.length());
										} else if (num < 0) {
											String newStr = String.valueOf(0);
										}
									}
								}

								@Override
								public void beforeTextChanged(CharSequence s,
										int start, int count, int after) {
								}

								@Override
								public void afterTextChanged(Editable s) {

									// Editable never equals a String, so this test only guards
									// against null. Any unparsable text, including "", stores a
									// dose of 0. Otherwise the dose is kept with its decimal part
									// and capped at 3000.
									if (s != null && !s.equals("")) {
										float num = 0;
										try {
											num = Float.parseFloat(s.toString()
													.endsWith(".") ? s.toString()
													.substring(0, s.toString().length() - 1)
													: s.toString());
										} catch (NumberFormatException e) {
										}
										// Float cap: "3000.5" parses to 3000.5 > 3000, so the
										// field is reset to "3000" and the entry stores 3000.0f.
										// Any other parsed value, such as 12.5, is stored as it
										// is.
										if (num > 3000) {

											MedicineListAdapter.this.doseEdits
													.get(n).setText(
															String.valueOf(3000));
											MedicineListAdapter.this.doseEdits
													.get(n).setSelection(
															MedicineListAdapter.this.doseEdits
																	.get(n)
																	.getText()
																	.toString()
																	.length());

											ResultPageAddMedicineLayout.this.medicines
													.get(position)
													.setNumber(3000.0f);
										} else {
											ResultPageAddMedicineLayout.this.medicines
													.get(position).setNumber(num);
										}
									}
								}
							});
				}
			}

			return resultView;
		}

	}
}
