/*
 * Shows the stored HbA1c records in a list grouped under year headings, or a blank layout when
 * there are none. Records come from TrendsDataManager.loadHba1cRecords(false) and are handed to
 * HbA1cAdapter together with this activity's handler. A message of type 1100 carries a list
 * position in obj: the matching row is deleted locally by its server UUID, the records are
 * reloaded and re-headed, and the list is rebuilt at that position. Type 1101 shows a network
 * error dialog.
 */
package com.ellelor.iglucopro.activity.trends;

import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.HBA1CData;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.DataBaseTools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ShowAlDataHba1cActivity extends BasicActivity {

	private RelativeLayout blankLayout;
	private ListView listView;
	private ArrayList<HBA1CData> hba1cDatas;
	private DataBaseTools dataBaseTools;

	private HbA1cAdapter adapter;

	/**
	 * Takes seconds since the epoch, so it multiplies by 1000 before building the Date, and
	 * formats the year in the device's default time zone; "1987" is returned only if formatting
	 * throws.
	 */
	public static String formatYear(long timestamp1) {
		Date date = new Date(timestamp1*1000L);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
		sdf.setTimeZone(TimeZone.getDefault());
		String year = "1987";
		try {
			year = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return year;
	}

	private MessageDialog messageDialog;

	/**
	 * Each call builds a new dialog and keeps it in the field so its OK button closes that same
	 * instance.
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

	/**
	 * Marks the first record of each run of equal years, so headings are right only when records
	 * of the same year are adjacent; with years A, A, B, A the first, third and fourth get a
	 * heading. Flags are only set, never cleared, so callers apply this to a list just loaded.
	 */
	private void markTitles(ArrayList<HBA1CData> datas) {
		String lastYear = "";
		for (HBA1CData data : datas) {
			String year = getYear(data.getMeasureDateTime());
			if (lastYear.equals(year) == false) {
				data.setShowTitle(true);
				data.setTitleValue(year);
				lastYear = year;
			}
		}
	}

	/**
	 * The timestamp is in seconds, as formatYear expects, and the returned year comes from
	 * formatYear alone.
	 */
	private String getYear(long timestamp) {
		Calendar c= Calendar.getInstance();
		c.setTimeInMillis(timestamp*1000);
		return formatYear(timestamp);
	}

	@Override
	protected void handleMessage(int type, int arg1, int arg2, Object obj, Message msg) {

		switch (type) {
			case 1101:
				LoadingDialog.dismissDialog();
				showMessage("",getString(R.string.Network_error));
				break;
			case 1100:
				LoadingDialog.dismissDialog();
				// obj must render as an int index into the current hba1cDatas; an out-of-range
				// value throws when the record is looked up.
				int position = Integer.parseInt(obj.toString());
				Log.e("hss","position="+position);

				// quotes in the id are doubled so the where clause stays intact
				dataBaseTools.deleteData("TABLE_TB_HBA1C","HBA1C_SERVER_UUID='" + String.valueOf(hba1cDatas.get(position).getServer_UUID()).replace("'", "''")+"'");
				// The list is reloaded rather than edited in memory, and a new adapter is made so
				// headings are recomputed on fresh objects.
				hba1cDatas = TrendsDataManager.loadHba1cRecords(false);
				if (hba1cDatas.size()>0) {
					markTitles(hba1cDatas);
					adapter = new HbA1cAdapter(ShowAlDataHba1cActivity.this,hba1cDatas,handler);
					listView.setAdapter(adapter);
					// Scrolls back to the deleted row's index, keeping the view near where the
					// user was.
					listView.setSelection(position);
				}else{
					Log.e("hss","没有数据了");
					// When the last record is deleted, the list is swapped for the blank layout.
					blankLayout.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
				}
				break;
		}
	}

	@Override
	protected void initLayout() {
		// Uses the same layout as the weight list, which supplies rel_blank, rel_back and list.
		setContentView(R.layout.activity_showalldata_weight);
		blankLayout = (RelativeLayout)findViewById(R.id.rel_blank);
		findViewById(R.id.rel_back).setOnClickListener(this);
		dataBaseTools = new DataBaseTools(this);
		listView = (ListView) findViewById(R.id.list);
		hba1cDatas = TrendsDataManager.loadHba1cRecords(false);
		Log.e("hss","hba1cDatas.size()=="+hba1cDatas.size());
		if (hba1cDatas.size()>0) {
			blankLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			markTitles(hba1cDatas);
			adapter = new HbA1cAdapter(ShowAlDataHba1cActivity.this,hba1cDatas,handler);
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
				ShowAlDataHba1cActivity.this.finish();
				break;
		}
		super.onClick(view);
	}

}
