/*
 * Lets the user search for a medicine and pick it from three sections (oral, injectable and
 * custom) loaded through MedicineQuery. It then hands the pick on to SelectMedicineActivity, or
 * opens AddCustomMedicineActivity, and relays that screen's result back to its own caller.
 * initLayout finds the views and wires the search box and the clear button; logic reads the intent
 * extras, fills the lists and sets the click handlers, and it uses views found in initLayout, so
 * initLayout has to run first. Each search edit filters the all* lists into the filtered* lists,
 * rebuilds the adapters and resizes each ListView to its full content height.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.resultpage.medicine.MedicineQuery;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.datebase.Data_TB_BasicMed;
import com.ellelor.iglucopro.datebase.Data_TB_CustomMed;

import java.util.ArrayList;

public class AddMedicineActivity extends BasicActivity {
	private EditText searchEdit;
	private ImageView cancelSearchIcon;

	/**
	 * Full lists as loaded in logic; every filter pass reads from these and never changes them.
	 */
	private ArrayList<Data_TB_BasicMed> allOralMeds = new ArrayList<Data_TB_BasicMed>();
	private ArrayList<Data_TB_BasicMed> allInjectableMeds = new ArrayList<Data_TB_BasicMed>();
	private ArrayList<Data_TB_CustomMed> allCustomMeds = new ArrayList<Data_TB_CustomMed>();
	/**
	 * Cleared and refilled on each filter pass; when the search text is empty they are replaced by
	 * fresh lists from MedicineQuery instead.
	 */
	private ArrayList<Data_TB_BasicMed> filteredOralMeds = new ArrayList<Data_TB_BasicMed>();
	private ArrayList<Data_TB_BasicMed> filteredInjectableMeds = new ArrayList<Data_TB_BasicMed>();
	private ArrayList<Data_TB_CustomMed> filteredCustomMeds = new ArrayList<Data_TB_CustomMed>();

	private ListView oralMedicineList, injectableMedicineList, customMedicineList;

	private RelativeLayout backLayout, clearSearchLayout;

	private TextView oralMedicineTxt, injectableMedicineTxt, addCustomMedicineTxt,customMedicineTxt;

	/**
	 * Reassigned for whichever list was set up last; each ListView keeps its own adapter, so this
	 * field is only a scratch reference.
	 */
	private BasicMedAdapter basicMedAdapter = null;
	private CustomMedAdapter customMedAdapter = null;

	private RelativeLayout addCustomMedicineLayout = null;
	
	/**
	 * Read from the "type" extra (default 0) and returned to the caller as "edittype" once a
	 * medicine is chosen.
	 */
	private int medicineType = 0;
	/**
	 * Read from the "isFromResultPage" extra and forwarded unchanged to every screen this one
	 * opens.
	 */
	private boolean fromResultPage = false;
	

	

	/**
	 * Sets the ListView's height to the sum of all row heights plus the dividers between them, so
	 * every row is laid out at once instead of scrolling inside the list. Example: 3 rows of 60 px
	 * with a 2 px divider give 180 + 2 * 2 = 184 px.
	 */
	public static void fitBasicListHeight(ListView listView) {
		// The list must hold a BasicMedAdapter, otherwise the cast throws ClassCastException.
		BasicMedAdapter listAdapter = (BasicMedAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// A spec of 0 is MeasureSpec.UNSPECIFIED, so each row reports its natural height with
			// no width or height limit.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit only between rows, hence count - 1 of them.
		params.height = totalHeight + listView.getDividerHeight()
				* (listAdapter.getCount() - 1);

		listView.setLayoutParams(params);
	}
	
	/**
	 * Same height calculation as fitBasicListHeight, for a list that holds a CustomMedAdapter.
	 */
	public static void fitCustomListHeight(ListView listView) {
		CustomMedAdapter listAdapter = (CustomMedAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight()
				* (listAdapter.getCount() - 1);

		listView.setLayoutParams(params);
	}

	/**
	 * This screen ignores every message passed to it.
	 */
	@Override
	protected void handleMessage(int nReturnType, int nAciton, int summeryID, Object obj, Message msg) {
		
	}

	@Override
	protected void initLayout() {
		this.setContentView(R.layout.activity_addmedicine);

		searchEdit = (EditText) findViewById(R.id.search_edit);
		cancelSearchIcon = (ImageView) findViewById(R.id.cancelsearch);
		oralMedicineList = (ListView) findViewById(R.id.oralmedicine_list);
		injectableMedicineList = (ListView) findViewById(R.id.injectablemedicine_list);
		oralMedicineTxt = (TextView) findViewById(R.id.oralmedicine_txt);
		injectableMedicineTxt = (TextView) findViewById(R.id.injectablemedicine_txt);
		addCustomMedicineTxt = (TextView) findViewById(R.id.addcustommedicine_txt);
		customMedicineList = (ListView) findViewById(R.id.custommedicine_list);
		customMedicineTxt = (TextView) findViewById(R.id.custommedicine_txt);
		addCustomMedicineLayout = (RelativeLayout) findViewById(R.id.add_custom_medicine);
		clearSearchLayout = (RelativeLayout) findViewById(R.id.cancel_rel);
		// The clear button stays hidden until the search box has text; afterTextChanged toggles it
		// from then on.
		clearSearchLayout.setVisibility(View.GONE);

		backLayout = (RelativeLayout) findViewById(R.id.back_rel);

		// The three section headers use the app-wide medium typeface; the rows use the light one.
		oralMedicineTxt.setTypeface(MyApplication.typefaceMedium);
		injectableMedicineTxt.setTypeface(MyApplication.typefaceMedium);
		addCustomMedicineTxt.setTypeface(MyApplication.typefaceMedium);

		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Runs after every edit, including the setText calls made by the clear button and by
			// onActivityResult, so all three sections always reflect the current search text.
			@Override
			public void afterTextChanged(Editable s) {
				

				filteredOralMeds.clear();
				filteredInjectableMeds.clear();
				filteredCustomMeds.clear();

				// Case-insensitive prefix match on brand or generic name. Example: "met" becomes
				// "MET", and a brand "Metformin" becomes "METFORMIN", which starts with it, so
				// that medicine is kept.
				for (int i = 0; i < allOralMeds.size(); i++) {

					if (allOralMeds.get(i).getBrandName().toUpperCase()
							.startsWith(searchEdit.getText().toString().toUpperCase())
							|| allOralMeds.get(i).getGenericName().toUpperCase()
									.startsWith(searchEdit.getText().toString().toUpperCase())) {
						filteredOralMeds.add(allOralMeds.get(i));
					}
				}

				for (int i = 0; i < allInjectableMeds.size(); i++) {
					if (allInjectableMeds.get(i).getBrandName().toUpperCase()
							.startsWith(
									searchEdit.getText().toString().toUpperCase())
							|| allInjectableMeds.get(i).getGenericName()
									.toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())) {
						filteredInjectableMeds.add(allInjectableMeds.get(i));
					}
				}

				// Custom medicines are matched on brand name only, since the custom rows show no
				// generic name.
				for (int i = 0; i < allCustomMeds.size(); i++) {
					if (allCustomMeds.get(i).getBrandName().toUpperCase()
							.startsWith(
									searchEdit.getText().toString().toUpperCase())) {
						filteredCustomMeds.add(allCustomMeds.get(i));
					}
				}
				
				// With empty text every name starts with "", so the loops above keep everything.
				// The lists are then replaced by fresh query results and the clear button is
				// hidden.
				if (searchEdit.getText().toString().equals(""))
				{
					filteredOralMeds = MedicineQuery.getInstance(AddMedicineActivity.this).getOralMedicines();
					filteredInjectableMeds = MedicineQuery.getInstance(AddMedicineActivity.this).getInjectableMedicines();
					filteredCustomMeds = MedicineQuery.getInstance(AddMedicineActivity.this).getCustomMedicinesType1();
					
					clearSearchLayout.setVisibility(View.GONE);

				}
				else 
				{
					clearSearchLayout.setVisibility(View.VISIBLE);
				}

				// An empty section hides both its list and its header. A non-empty one gets a new
				// adapter over the filtered list and is resized, so the resize only ever sees a
				// list with at least one row.
				if (filteredOralMeds.size() == 0) {
					oralMedicineList.setVisibility(View.GONE);
					oralMedicineTxt.setVisibility(View.GONE);
				} else {
					basicMedAdapter = new BasicMedAdapter(filteredOralMeds);
					oralMedicineList.setVisibility(View.VISIBLE);
					oralMedicineList.setAdapter(basicMedAdapter);
					oralMedicineTxt.setVisibility(View.VISIBLE);
					fitBasicListHeight(oralMedicineList);
				}
				if (filteredInjectableMeds.size() == 0) {
					injectableMedicineList.setVisibility(View.GONE);
					injectableMedicineTxt.setVisibility(View.GONE);
				} else {
					basicMedAdapter = new BasicMedAdapter(filteredInjectableMeds);
					injectableMedicineList.setVisibility(View.VISIBLE);
					injectableMedicineList.setAdapter(basicMedAdapter);
					injectableMedicineTxt.setVisibility(View.VISIBLE);
					fitBasicListHeight(injectableMedicineList);
				}
				if (filteredCustomMeds.size() == 0) {
					customMedicineList.setVisibility(View.GONE);
					customMedicineTxt.setVisibility(View.GONE);
				} else {
					customMedAdapter = new CustomMedAdapter(filteredCustomMeds);
					customMedicineList.setVisibility(View.VISIBLE);
					customMedicineList.setAdapter(customMedAdapter);
					customMedicineTxt.setVisibility(View.VISIBLE);
					fitCustomListHeight(customMedicineList);

				}
			}
		});

		clearSearchLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which restores the full lists and
				// hides this button again.
				searchEdit.setText("");

			}
		});
		
	
	}

	@Override
	protected void logic() {
		
		medicineType = getIntent().getIntExtra("type", 0);

		fromResultPage = getIntent().getBooleanExtra("isFromResultPage", false);

		// The oral and injectable lists are attached and sized with no empty check; only the
		// custom section is hidden here when it has no entries.
		allOralMeds = MedicineQuery.getInstance(this).getOralMedicines();
		basicMedAdapter = new BasicMedAdapter(allOralMeds);
		oralMedicineList.setAdapter(basicMedAdapter);
		fitBasicListHeight(oralMedicineList);

		allInjectableMeds = MedicineQuery.getInstance(this)
				.getInjectableMedicines();
		basicMedAdapter = new BasicMedAdapter(allInjectableMeds);
		injectableMedicineList.setAdapter(basicMedAdapter);
		fitBasicListHeight(injectableMedicineList);

		allCustomMeds = MedicineQuery.getInstance(this)
				.getCustomMedicinesType1();
		
		if (allCustomMeds.size() == 0) {
			customMedicineList.setVisibility(View.GONE);
			customMedicineTxt.setVisibility(View.GONE);
		} else {
			customMedAdapter = new CustomMedAdapter(allCustomMeds);
			customMedicineList.setAdapter(customMedAdapter);
			fitCustomListHeight(customMedicineList);
		}
		
		// Items are read from the list's current adapter, so a position in a filtered list maps to
		// the filtered item and not to the full list.
		customMedicineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				intent.setClass(AddMedicineActivity.this,
						SelectMedicineActivity.class);

				intent.putExtra(
						"BrandName",
						((Data_TB_CustomMed) customMedicineList.getAdapter()
								.getItem(arg2)).getBrandName());
				// Custom entries have no generic name, so an empty string is sent. Group 2 marks
				// the pick as custom, while both built-in sections send Group 1.
				intent.putExtra("GenericName","");
				intent.putExtra("type", 1);
				intent.putExtra("Group", 2);
				intent.putExtra("isFromResultPage", fromResultPage);
				startActivityForResult(intent, 100);
			}
		});

		oralMedicineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				Intent intent = new Intent();
				intent.setClass(AddMedicineActivity.this,
						SelectMedicineActivity.class);

				// Brand and generic name are read from the same adapter position, so they always
				// describe one medicine.
				intent.putExtra(
						"BrandName",
						((Data_TB_BasicMed) oralMedicineList.getAdapter()
								.getItem(arg2)).getBrandName());
				intent.putExtra(
						"GenericName",
						((Data_TB_BasicMed) oralMedicineList.getAdapter()
								.getItem(arg2)).getGenericName());
				intent.putExtra("type", 1);
				intent.putExtra("Group", 1);
				intent.putExtra("isFromResultPage",fromResultPage);
				startActivityForResult(intent, 100);
			}
		});

		injectableMedicineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent();
				intent.setClass(AddMedicineActivity.this,
						SelectMedicineActivity.class);

				intent.putExtra(
						"BrandName",
						((Data_TB_BasicMed) injectableMedicineList.getAdapter()
								.getItem(arg2)).getBrandName());
				intent.putExtra(
						"GenericName",
						((Data_TB_BasicMed) injectableMedicineList.getAdapter()
								.getItem(arg2)).getGenericName());
				intent.putExtra("type", 1);
				// Injectable picks send the same type and Group as oral picks, so the next screen
				// cannot tell the two apart from these extras.
				intent.putExtra("Group", 1);
				intent.putExtra("isFromResultPage",fromResultPage);
				startActivityForResult(intent, 100);
			}
		});

		addCustomMedicineLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AddMedicineActivity.this,
						AddCustomMedicineActivity.class);
				intent.putExtra("isFromResultPage",fromResultPage);
				// The current search text is passed as "Name", which prefills the new custom
				// medicine with what the user typed.
				intent.putExtra("Name",searchEdit.getText().toString());
				startActivityForResult(intent, 100);
			}
		});
	
	}
	
	/**
	 * Handles results only for request code 100 with RESULT_OK; results from
	 * SelectMedicineActivity and AddCustomMedicineActivity both arrive here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (resultCode == RESULT_OK && requestCode == 100)
		{
			// When "isSameCustom" is set, the returned name becomes the search term and the three
			// sections are rebuilt to match it. This uses the same prefix rules as the text
			// watcher, and the screen stays open.
			if (intent.getBooleanExtra("isSameCustom", false))
			{
				String Name = intent.getStringExtra("Name");
				// setText also fires afterTextChanged, so the watcher filters on this name before
				// the block below runs.
				searchEdit.setText(Name);
				filteredOralMeds.clear();
				filteredInjectableMeds.clear();
				filteredCustomMeds.clear();

				for (int i = 0; i < allOralMeds.size(); i++) {

					if (allOralMeds.get(i).getBrandName().toUpperCase()
							.startsWith(searchEdit.getText().toString().toUpperCase())
							|| allOralMeds.get(i).getGenericName().toUpperCase()
									.startsWith(searchEdit.getText().toString().toUpperCase())) {
						filteredOralMeds.add(allOralMeds.get(i));
					}
				}

				for (int i = 0; i < allInjectableMeds.size(); i++) {
					if (allInjectableMeds.get(i).getBrandName().toUpperCase()
							.startsWith(
									searchEdit.getText().toString().toUpperCase())
							|| allInjectableMeds.get(i).getGenericName()
									.toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())) {
						filteredInjectableMeds.add(allInjectableMeds.get(i));
					}
				}

				for (int i = 0; i < allCustomMeds.size(); i++) {
					if (allCustomMeds.get(i).getBrandName().toUpperCase()
							.startsWith(
									searchEdit.getText().toString().toUpperCase())) {
						filteredCustomMeds.add(allCustomMeds.get(i));
					}
				}
				
				// An empty returned name follows the same path as clearing the search: full lists,
				// with the clear button hidden.
				if (searchEdit.getText().toString().equals(""))
				{
					filteredOralMeds = MedicineQuery.getInstance(AddMedicineActivity.this).getOralMedicines();
					filteredInjectableMeds = MedicineQuery.getInstance(AddMedicineActivity.this).getInjectableMedicines();
					filteredCustomMeds = MedicineQuery.getInstance(AddMedicineActivity.this).getCustomMedicinesType1();
					
					clearSearchLayout.setVisibility(View.GONE);

				}
				else 
				{
					clearSearchLayout.setVisibility(View.VISIBLE);
				}

				if (filteredOralMeds.size() == 0) {
					oralMedicineList.setVisibility(View.GONE);
					oralMedicineTxt.setVisibility(View.GONE);
				} else {
					basicMedAdapter = new BasicMedAdapter(filteredOralMeds);
					oralMedicineList.setVisibility(View.VISIBLE);
					oralMedicineList.setAdapter(basicMedAdapter);
					oralMedicineTxt.setVisibility(View.VISIBLE);
					fitBasicListHeight(oralMedicineList);
				}
				if (filteredInjectableMeds.size() == 0) {
					injectableMedicineList.setVisibility(View.GONE);
					injectableMedicineTxt.setVisibility(View.GONE);
				} else {
					basicMedAdapter = new BasicMedAdapter(filteredInjectableMeds);
					injectableMedicineList.setVisibility(View.VISIBLE);
					injectableMedicineList.setAdapter(basicMedAdapter);
					injectableMedicineTxt.setVisibility(View.VISIBLE);
					fitBasicListHeight(injectableMedicineList);
				}
				if (filteredCustomMeds.size() == 0) {
					customMedicineList.setVisibility(View.GONE);
					customMedicineTxt.setVisibility(View.GONE);
				} else {
					customMedAdapter = new CustomMedAdapter(filteredCustomMeds);
					customMedicineList.setVisibility(View.VISIBLE);
					customMedicineList.setAdapter(customMedAdapter);
					customMedicineTxt.setVisibility(View.VISIBLE);
					fitCustomListHeight(customMedicineList);

				}
			
			}
			else 
			{
				// Any other successful result is passed straight up to this screen's caller, with
				// the entry type added, and the screen closes. The child's choice therefore
				// reaches the caller in one step.
				intent.putExtra("edittype", medicineType);
				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		}
	}

	/**
	 * Shows brand and generic name for each built-in medicine. It keeps a reference to the list it
	 * was given, so later changes to that list show up without a new adapter.
	 */
	class BasicMedAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater
				.from(AddMedicineActivity.this);
		private ArrayList<Data_TB_BasicMed> meds;

		public BasicMedAdapter(ArrayList<Data_TB_BasicMed> meds) {
			this.meds = meds;
		}

		@Override
		public int getCount() {
			return meds.size();
		}

		@Override
		public Object getItem(int arg0) {
			return meds.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The position doubles as the row id; no database id is exposed.
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder;

			// Inflates item_meds only when no recycled view is given, and stores the looked-up
			// TextViews in the view's tag. Recycled rows then skip findViewById.
			if (arg1 == null) {
				arg1 = inflater.inflate(R.layout.item_meds, arg2, false);

				holder = new ViewHolder();
				holder.brandNameText = (TextView) arg1
						.findViewById(R.id.brandname_txt);

				holder.genericNameText = (TextView) arg1
						.findViewById(R.id.genericname_txt);

				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			holder.brandNameText.setText(meds.get(arg0).getBrandName());
			holder.genericNameText.setText(meds.get(arg0).getGenericName());
			// The typeface is set on each bind as well as the text, so a recycled row always uses
			// the light typeface.
			holder.brandNameText.setTypeface(MyApplication.typefaceLight);
			holder.genericNameText.setTypeface(MyApplication.typefaceLight);

			return arg1;
		}

		public class ViewHolder {
			TextView brandNameText;
			TextView genericNameText;
		}

	}
	
	/**
	 * Same recycling pattern as BasicMedAdapter, but with item_custommeds and only the brand name.
	 */
	class CustomMedAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater
				.from(AddMedicineActivity.this);
		private ArrayList<Data_TB_CustomMed> meds;

		public CustomMedAdapter(ArrayList<Data_TB_CustomMed> meds) {
			this.meds = meds;
		}

		@Override
		public int getCount() {
			return meds.size();
		}

		@Override
		public Object getItem(int arg0) {
			return meds.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			ViewHolder holder;

			if (arg1 == null) {
				// Unlike BasicMedAdapter, custom rows have no generic name field in their view
				// holder.
				arg1 = inflater.inflate(R.layout.item_custommeds, arg2, false);

				holder = new ViewHolder();
				holder.brandNameText = (TextView) arg1
						.findViewById(R.id.brandname_txt);

				arg1.setTag(holder);
			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			holder.brandNameText.setText(meds.get(arg0).getBrandName());
			holder.brandNameText.setTypeface(MyApplication.typefaceLight);

			return arg1;
		}

		public class ViewHolder {
			TextView brandNameText;
		}

	}
}
