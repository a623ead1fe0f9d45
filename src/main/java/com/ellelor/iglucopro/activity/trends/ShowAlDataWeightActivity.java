/*
 * Shows stored weight records in a list grouped under month-and-year headings, or a blank layout
 * when none exist. Records come from TrendsDataManager.loadWeightRecords and go to WeightAdapter
 * along with this activity's handler. On a type 1100 message, obj holds a list position: that
 * record is deleted from TABLE_TB_WEIGHT by server UUID, and the list is reloaded, re-headed and
 * reset to that position. Type 1101 shows a network error dialog.
 */
package com.ellelor.iglucopro.activity.trends;

import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.Weight;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;

import java.util.ArrayList;
import java.util.Calendar;

public class ShowAlDataWeightActivity extends BasicActivity {

	private RelativeLayout blankLayout;
	private ListView listView;
	private ArrayList<Weight> weights;
	private DataBaseTools dataBaseTools;

	private WeightAdapter adapter;

	/**
	 * Timestamps are in seconds, hence the multiplication by 1000; Calendar.MONTH counts from 0,
	 * so adding 1 passes 1 to 12 to monthName, with MONTH 0 becoming 1, and the year follows after
	 * a space.
	 */
	private String formatMonthYear(long timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(timestamp*1000);
		return TrendsDataManager.monthName(cal.get(Calendar.MONTH) + 1) + " "
				+ cal.get(Calendar.YEAR);
	}

	private MessageDialog messageDialog;
	/**
	 * Builds a fresh dialog with no title set each time; the field holds the latest one for its OK
	 * button.
	 */
	private void showMessage(String msg) {
		messageDialog = new MessageDialog(this);
		messageDialog.setMessageText(msg);
		messageDialog.setPositiveButton("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageDialog.dismissDialog();
			}
		});
		messageDialog.showDialog();
	}

	/**
	 * Only the first record of each run with the same month label gets a heading, so equal months
	 * must be adjacent in the list; flags are set here but never cleared.
	 */
	private void markTitles(ArrayList<Weight> datas) {
		String lastMonth = "";
		for (Weight data : datas) {
			String month = formatMonthYear(data.getMeasureDateTime());
			if (lastMonth.equals(month) == false) {
				data.setShowTitle(true);
				data.setTitleValue(month);
				lastMonth = month;
			}
		}
	}

	@Override
	protected void handleMessage(int type, int arg1, int arg2, Object obj, Message msg) {

		switch (type) {
			case 1101:
				LoadingDialog.dismissDialog();
				showMessage(getString(R.string.Network_error));
				break;
			case 1100:
				LoadingDialog.dismissDialog();
				// obj must be the int index of a row in the current weights list, or the lookup
				// below throws.
				int position = Integer.parseInt(obj.toString());
				// quotes in the id are doubled so the where clause stays intact
				dataBaseTools.deleteData("TABLE_TB_WEIGHT","WEIGHT_SERVER_UUID='" + String.valueOf(weights.get(position).getServer_UUID()).replace("'", "''")+"'");
				// Reloading and building a new adapter recomputes headings on fresh records;
				// setSelection then returns the list to the removed row's index.
				weights = TrendsDataManager.loadWeightRecords();
				if (weights.size()>0) {
					markTitles(weights);
					adapter = new WeightAdapter(ShowAlDataWeightActivity.this,weights,handler);
					listView.setAdapter(adapter);
					listView.setSelection(position);
				}else{
					// Deleting the last record replaces the list with the blank layout.
					blankLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_showalldata_weight);
		blankLayout = (RelativeLayout)findViewById(R.id.rel_blank);
		findViewById(R.id.rel_back).setOnClickListener(this);
		dataBaseTools = new DataBaseTools(this);
		listView = (ListView) findViewById(R.id.list);
		weights = TrendsDataManager.loadWeightRecords();
		if (weights.size()>0) {
			blankLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			markTitles(weights);
			adapter = new WeightAdapter(ShowAlDataWeightActivity.this,weights,handler);
			listView.setAdapter(adapter);
		}else{
			blankLayout.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	@Override
	protected void logic() {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.rel_back:
				ShowAlDataWeightActivity.this.finish();
				break;
		}
		super.onClick(view);
	}

}
