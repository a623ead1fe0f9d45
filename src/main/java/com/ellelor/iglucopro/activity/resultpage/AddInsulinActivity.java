/*
 * Shows a searchable picker of insulin medicines in three lists: inhaled and injectable entries
 * from the shared medicine query, and user-created entries from its type 2 custom list. It
 * forwards a chosen or newly added entry to a follow-up screen. initLayout binds the views and the
 * back button. logic reads the launch extras, loads and binds the three lists, and wires item
 * clicks, the add-custom row, the search box and the clear button. Every child screen is started
 * with request code 102. An OK result is handed back to the caller with the edit type added,
 * unless it reports an existing custom name, in which case the lists are re-filtered by that name.
 * Each ListView is stretched to its full content height by a fit helper, so a list is re-measured
 * whenever its adapter is replaced.
 */
package com.ellelor.iglucopro.activity.resultpage;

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

public class AddInsulinActivity extends BasicActivity {

	// UI控件
	private EditText searchEdit;
	private RelativeLayout backRel,cancelRel;
	private RelativeLayout addCustomRel;
	private TextView addCustomTitle;
	private TextView customTitle,inhaledTitle,injectableTitle;
	private ListView customListView,inhaledListView,injectableListView;

	// 数据
	private ArrayList<Data_TB_BasicMed> basicMeds = new ArrayList<>();//吸入型药
	/**
	 * Unfiltered source list, loaded once in logic and only read afterwards; search filters copy
	 * matches out of it and never change it.
	 */
	private ArrayList<Data_TB_BasicMed> injectableMeds = new ArrayList<>();//注射型药
	/**
	 * Unfiltered custom entries, loaded once in logic; they are matched by brand name only,
	 * because custom rows have no generic name.
	 */
	private ArrayList<Data_TB_CustomMed> customMeds=new ArrayList<>();//自建药

	/**
	 * Rebuilt on every search; when the search text is empty the field is replaced with a fresh
	 * query result, so it is not always the same list object.
	 */
	private ArrayList<Data_TB_BasicMed> filteredBasicMeds = new ArrayList<>();
	private ArrayList<Data_TB_BasicMed> filteredInjectableMeds = new ArrayList<>();
	private ArrayList<Data_TB_CustomMed> filteredCustomMeds = new ArrayList<>();

	/**
	 * Shared by the inhaled and injectable lists and overwritten on each rebind, so it only refers
	 * to the adapter created last, not to a particular list.
	 */
	private BasicMedListAdapter medAdapter = null;
	private CustomMedListAdapter customAdapter = null;
	/**
	 * Read from the "type" launch extra (default 0) and only echoed back as "edittype" in the
	 * result handed to the caller.
	 */
	private int insulinType=0;
	/**
	 * Passed unchanged to every child screen this activity starts.
	 */
	private boolean fromResultPage=false;
	
	@Override
	protected void initLayout() {
		// Every view looked up below is used by logic and the search watcher, so they must all
		// exist in this layout.
		setContentView(R.layout.activity_addinsulin);
		
		searchEdit=(EditText)findViewById(R.id.search_edit);
		addCustomRel=(RelativeLayout)findViewById(R.id.addinsulin_rel);
		customListView=(ListView)findViewById(R.id.custominsulin_list);
		customTitle=(TextView)findViewById(R.id.custominsulin_txt);
		inhaledListView= (ListView) findViewById(R.id.inhaledinsulin_list);
		injectableListView= (ListView) findViewById(R.id.injectableinsulin_list);
		cancelRel=(RelativeLayout)findViewById(R.id.cancel_rel);
		// The clear-search button stays hidden until the search box holds text; the search watcher
		// toggles it afterwards.
		cancelRel.setVisibility(View.GONE);
		backRel=(RelativeLayout)findViewById(R.id.back_rel);
		inhaledTitle=(TextView)findViewById(R.id.inhaledinsulin_txt);
		injectableTitle=(TextView)findViewById(R.id.injectableinsulin_txt);
		addCustomTitle=(TextView)findViewById(R.id.addcustominsulin_txt);
		inhaledTitle.setTypeface(MyApplication.typefaceMedium);
		injectableTitle.setTypeface(MyApplication.typefaceMedium);
		addCustomTitle.setTypeface(MyApplication.typefaceMedium);
		
		backRel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {
	}

	@Override
	protected void logic() {
		Intent intent=getIntent();
		// The result-page flag is read next to the type extra so the click handlers below can pass
		// it on.
		insulinType=intent.getIntExtra("type", 0);
		fromResultPage=intent.getBooleanExtra("isFromResultPage", false);
		
		// The result is kept in basicMeds as the search source, and the same list object is also
		// bound to the inhaled list.
		basicMeds = MedicineQuery.getInstance(this).getInhaledInsulin();
		medAdapter = new BasicMedListAdapter(basicMeds);
		inhaledListView.setAdapter(medAdapter);
		// Must run after setAdapter, because the helper reads the adapter back from the ListView
		// and does nothing if none is set.
		fitBasicListHeight(inhaledListView);
		
		injectableMeds = MedicineQuery.getInstance(this).getInjectableInsulin();
		medAdapter = new BasicMedListAdapter(injectableMeds);
		injectableListView.setAdapter(medAdapter);
		fitBasicListHeight(injectableListView);

		customMeds=MedicineQuery.getInstance(this).getCustomMedicinesType2();
		// With no custom entries the section is hidden and customAdapter stays null; the search
		// watcher shows the section again once a filter finds matches.
		if(customMeds.size()==0){
			customListView.setVisibility(View.GONE);
			customTitle.setVisibility(View.GONE);
		}else{
			customAdapter=new CustomMedListAdapter(customMeds);
			customListView.setAdapter(customAdapter);
			fitCustomListHeight(customListView);
		}

		// Custom rows go to the same selection screen as built-in ones, but with Group 2 and an
		// empty generic name, because a custom entry only carries a brand name.
		customListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent();
				intent.setClass(AddInsulinActivity.this, SelectInsulinActivity.class);
				// The item is read through the list's current adapter, so after a search the
				// position maps into the filtered list rather than into customMeds.
				intent.putExtra("BrandName", ((Data_TB_CustomMed)customListView.getAdapter().getItem(position)).getBrandName());
				intent.putExtra("GenericName", "");
				intent.putExtra("type", 2);
				intent.putExtra("Group", 2);
				intent.putExtra("isFromResultPage", fromResultPage);
				startActivityForResult(intent, 102);
			}
		});

		inhaledListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent();
				intent.setClass(AddInsulinActivity.this, SelectInsulinActivity.class);
				intent.putExtra("BrandName", ((Data_TB_BasicMed)(inhaledListView.getAdapter().getItem(position))).getBrandName());
				intent.putExtra("GenericName", ((Data_TB_BasicMed)(inhaledListView.getAdapter().getItem(position))).getGenericName());
				intent.putExtra("type", 2);
				// Built-in entries, inhaled or injectable, are sent as Group 1 with both brand and
				// generic names.
				intent.putExtra("Group", 1);
				intent.putExtra("isFromResultPage", fromResultPage);
				startActivityForResult(intent,102);
			}
		});
		injectableListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent=new Intent();
				intent.setClass(AddInsulinActivity.this,SelectInsulinActivity.class);
				intent.putExtra("BrandName", ((Data_TB_BasicMed)(injectableListView.getAdapter().getItem(position))).getBrandName());
				intent.putExtra("GenericName", ((Data_TB_BasicMed)(injectableListView.getAdapter().getItem(position))).getGenericName());
				intent.putExtra("type", 2);
				intent.putExtra("Group", 1);
				intent.putExtra("isFromResultPage", fromResultPage);
				startActivityForResult(intent,102);
			}
		});

		// Opens the custom-insulin form with the current search text as the proposed name, so a
		// search that found nothing can become a new entry.
		addCustomRel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(AddInsulinActivity.this,AddCustomInsulinActivity.class);
				intent.putExtra("isFromResultPage", fromResultPage);
				// Passed as Name; the form may later return this name with isSameCustom set, which
				// onActivityResult handles by re-filtering.
				intent.putExtra("Name", searchEdit.getText().toString());
				startActivityForResult(intent, 102);
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The three filtered lists are cleared first, so each keystroke builds its matches
				// from the unfiltered sources rather than narrowing the previous result.
				filteredBasicMeds.clear();
				filteredInjectableMeds.clear();
				filteredCustomMeds.clear();
				for (int i = 0; i < basicMeds.size(); ++i) {
					Data_TB_BasicMed med = basicMeds.get(i);
					if (med.getBrandName().toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())
							|| med.getGenericName().toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())) {
						filteredBasicMeds.add(med);
					}
				}
				for (int i = 0; i < injectableMeds.size(); ++i) {
					Data_TB_BasicMed med = injectableMeds.get(i);
					if (med.getBrandName().toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())
							|| med.getGenericName().toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())) {
						filteredInjectableMeds.add(med);
					}
				}
				for(int i=0;i<customMeds.size();++i){
					Data_TB_CustomMed med = customMeds.get(i);
					if(med.getBrandName().toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())){
						filteredCustomMeds.add(med);
					}
				}

				// 如果搜索栏为空，则显示全部药
				if (searchEdit.getText().toString().equals("")) {
					filteredBasicMeds=MedicineQuery.getInstance(AddInsulinActivity.this).getInhaledInsulin();
					filteredInjectableMeds=MedicineQuery.getInstance(AddInsulinActivity.this).getInjectableInsulin();
					filteredCustomMeds=MedicineQuery.getInstance(AddInsulinActivity.this).getCustomMedicinesType2();
					cancelRel.setVisibility(View.GONE);
				}else{
					cancelRel.setVisibility(View.VISIBLE);
				}
				// A section with no matches hides both its list and its title. Otherwise a new
				// adapter is bound, and the section is made visible and re-measured, because the
				// fixed height from the last fit would not match the new row count.
				if(filteredBasicMeds.size()==0) {
					inhaledListView.setVisibility(View.GONE);
					inhaledTitle.setVisibility(View.GONE);
				}
				else {
					medAdapter = new BasicMedListAdapter(filteredBasicMeds);
					inhaledListView.setVisibility(View.VISIBLE);
					inhaledListView.setAdapter(medAdapter);
					inhaledTitle.setVisibility(View.VISIBLE);
					fitBasicListHeight(inhaledListView);
				}
				if(filteredInjectableMeds.size()==0){
					injectableListView.setVisibility(View.GONE);
					injectableTitle.setVisibility(View.GONE);
				}else{
					medAdapter = new BasicMedListAdapter(filteredInjectableMeds);
					injectableListView.setVisibility(View.VISIBLE);
					injectableListView.setAdapter(medAdapter);
					injectableTitle.setVisibility(View.VISIBLE);
					fitBasicListHeight(injectableListView);
				}
				if(filteredCustomMeds.size()==0){
					customListView.setVisibility(View.GONE);
					customTitle.setVisibility(View.GONE);
				}else{
					customAdapter=new CustomMedListAdapter(filteredCustomMeds);
					customListView.setVisibility(View.VISIBLE);
					customListView.setAdapter(customAdapter);
					customTitle.setVisibility(View.VISIBLE);
					fitCustomListHeight(customListView);
				}

			}

		});
		// Clearing the text fires the watcher above, which restores the full lists and hides this
		// button.
		cancelRel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				searchEdit.setText("");
			}
		});
	}
	//选择或添加胰岛素完成后的回调函数
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 如果有回传结果
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// 添加新药
				case 102:
					// A normal result is forwarded as is, with the original type added as
					// "edittype", and this picker closes, so the caller gets the child's extras
					// directly.
					if(!data.getBooleanExtra("isSameCustom", false)){
						data.putExtra("edittype", insulinType);
						setResult(RESULT_OK, data);
						finish();
					}else{//如果输入的是一个已经存在的自建药，则按该名称重新筛选
						// The returned name is put in the search box and the lists are re-filtered
						// by it, using the same rules and visibility handling as the search
						// watcher, so the existing custom entry with that name is shown.
						String name=data.getStringExtra("Name");
						searchEdit.setText(name);
						filteredBasicMeds.clear();
						filteredInjectableMeds.clear();
						filteredCustomMeds.clear();
						for (int i = 0; i < basicMeds.size(); ++i) {
							Data_TB_BasicMed med = basicMeds.get(i);
							if (med.getBrandName().toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())
									|| med.getGenericName().toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())) {
								filteredBasicMeds.add(med);
							}
						}
						for (int i = 0; i < injectableMeds.size(); ++i) {
							Data_TB_BasicMed med = injectableMeds.get(i);
							if (med.getBrandName().toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())
									|| med.getGenericName().toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())) {
								filteredInjectableMeds.add(med);
							}
						}
						for(int i=0;i<customMeds.size();++i){
							Data_TB_CustomMed med = customMeds.get(i);
							if(med.getBrandName().toUpperCase().startsWith(searchEdit.getText().toString().toUpperCase())){
								filteredCustomMeds.add(med);
							}
						}

						// 如果搜索栏为空，则显示全部药
						if (searchEdit.getText().toString().equals("")) {
							filteredBasicMeds=MedicineQuery.getInstance(AddInsulinActivity.this).getInhaledInsulin();
							filteredInjectableMeds=MedicineQuery.getInstance(AddInsulinActivity.this).getInjectableInsulin();
							filteredCustomMeds=MedicineQuery.getInstance(AddInsulinActivity.this).getCustomMedicinesType2();
							cancelRel.setVisibility(View.GONE);
						}else{
							cancelRel.setVisibility(View.VISIBLE);
						}
						if(filteredBasicMeds.size()==0) {
							inhaledListView.setVisibility(View.GONE);
							inhaledTitle.setVisibility(View.GONE);
						}
						else {
							medAdapter = new BasicMedListAdapter(filteredBasicMeds);
							inhaledListView.setVisibility(View.VISIBLE);
							inhaledListView.setAdapter(medAdapter);
							inhaledTitle.setVisibility(View.VISIBLE);
							fitBasicListHeight(inhaledListView);
						}
						if(filteredInjectableMeds.size()==0){
							injectableListView.setVisibility(View.GONE);
							injectableTitle.setVisibility(View.GONE);
						}else{
							medAdapter = new BasicMedListAdapter(filteredInjectableMeds);
							injectableListView.setVisibility(View.VISIBLE);
							injectableListView.setAdapter(medAdapter);
							injectableTitle.setVisibility(View.VISIBLE);
							fitBasicListHeight(injectableListView);
						}
						if(filteredCustomMeds.size()==0){
							customListView.setVisibility(View.GONE);
							customTitle.setVisibility(View.GONE);
						}else{
							customAdapter=new CustomMedListAdapter(filteredCustomMeds);
							customListView.setVisibility(View.VISIBLE);
							customListView.setAdapter(customAdapter);
							customTitle.setVisibility(View.VISIBLE);
							fitCustomListHeight(customListView);
						}
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Binds a list of built-in entries to two-line rows showing brand and generic name; it keeps
	 * the list it was given and does not copy it.
	 */
	class BasicMedListAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(AddInsulinActivity.this);
		private ArrayList<Data_TB_BasicMed> meds;

		public BasicMedListAdapter(ArrayList<Data_TB_BasicMed> meds) {
			this.meds = meds;
		}

		@Override
		public int getCount() {
			return meds.size();
		}

		@Override
		public Object getItem(int position) {
			return meds.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are row positions, so an id is only meaningful for the current adapter instance.
			return position;
		}

		public class BasicMedViewHolder {
			TextView brandNameView;
			TextView genericNameView;
		}

		/**
		 * Recycles rows through a holder stored in the view tag, so findViewById runs only when a
		 * row is first inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BasicMedViewHolder holder;
			if (convertView == null) {
				// Inflated with the parent but not attached (false), so the row keeps its layout
				// params while the ListView attaches it itself.
				convertView = inflater.inflate(R.layout.item_meds, parent, false);
				holder = new BasicMedViewHolder();
				holder.brandNameView = (TextView) convertView.findViewById(R.id.brandname_txt);
				holder.genericNameView = (TextView) convertView.findViewById(R.id.genericname_txt);
				convertView.setTag(holder);
			} else {
				holder = (BasicMedViewHolder) convertView.getTag();
			}
			holder.brandNameView.setText(meds.get(position).getBrandName());
			holder.genericNameView.setText(meds.get(position).getGenericName());
			holder.brandNameView.setTypeface(MyApplication.typefaceLight);
			holder.genericNameView.setTypeface(MyApplication.typefaceLight);

			return convertView;
		}
	}
	/**
	 * Same recycling pattern as the built-in adapter, but with a one-line row that shows only the
	 * brand name.
	 */
	class CustomMedListAdapter extends BaseAdapter{
		private LayoutInflater inflater=LayoutInflater.from(AddInsulinActivity.this);
		private ArrayList<Data_TB_CustomMed> customMeds;
		public CustomMedListAdapter(ArrayList<Data_TB_CustomMed> customMeds) {
			this.customMeds=customMeds;
		}

		@Override
		public int getCount() {
			return customMeds.size();
		}

		@Override
		public Object getItem(int position) {
			return customMeds.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class CustomMedViewHolder {
			TextView brandNameView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomMedViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_custommeds, parent, false);
				holder = new CustomMedViewHolder();
				holder.brandNameView = (TextView) convertView.findViewById(R.id.brandname_txt);
				convertView.setTag(holder);
			} else {
				holder = (CustomMedViewHolder) convertView.getTag();
			}
			holder.brandNameView.setText(customMeds.get(position).getBrandName());
			holder.brandNameView.setTypeface(MyApplication.typefaceLight);
			return convertView;
		}
	}

	/**
	 * Sizes the list to show every row without scrolling. Each row is built fresh through getView
	 * with no recycled view and measured with both specs at 0 (unspecified), and the row heights
	 * are summed. Dividers between rows are added: three rows of 120 px with a 2 px divider give
	 * 360 + 2 × 2 = 364. The cast requires the list's adapter to be a BasicMedListAdapter.
	 */
	public static void fitBasicListHeight(ListView listView) {

		BasicMedListAdapter listAdapter = (BasicMedListAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
	}
	/**
	 * Same height calculation as fitBasicListHeight, for lists whose adapter is a
	 * CustomMedListAdapter; any other adapter type fails the cast.
	 */
	public static void fitCustomListHeight(ListView listView){
		CustomMedListAdapter listAdapter=(CustomMedListAdapter)listView.getAdapter();
		if(listAdapter==null){
			return;
		}
		int totalHeight=0;
		for(int i=0,len=listAdapter.getCount();i<len;i++){
			View listItem=listAdapter.getView(i,null,listView);
			listItem.measure(0,0);
			totalHeight+=listItem.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params=listView.getLayoutParams();
		params.height=totalHeight+(listView.getDividerHeight()*(listAdapter.getCount()-1));
		listView.setLayoutParams(params);
	}
}
