/*
 * Renders blood-glucose history entries as two kinds of rows: date header rows and reading rows.
 * The constructor keeps the caller's list and reads six range bounds from SPManager.getBgRange();
 * getView then picks the row layout from each entry's status and fills it in. A reading row gets a
 * meal label from its index, a time from its seconds timestamp, and a value coloured by comparing
 * it with the before-meal or after-meal bounds. The bounds are read only once, so a range change
 * affects only adapters built afterwards.
 */
package com.ellelor.iglucopro.activity.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.history.model.History_Data;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.util.Method;

import java.util.ArrayList;
import java.util.Date;

public class HistoryAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The field refers to the caller's list itself. A caller can change that list and call
	 * notifyDataSetChanged, as the search screen does when it clears its results.
	 */
	private ArrayList<History_Data> historyList;
	private LayoutInflater inflater;
	private DataBaseTools dataBaseTools;
    /**
     * These bounds are on the same scale as getCount(), and the mmol/L branch converts them along
     * with the reading. The pre bounds apply to every index except 2, 4, 6 and 8, which use the
     * post bounds.
     */
    private int preMin;
    private int preMax;
    private int preLow;
    private int postMin;
    private int postMax;
    private int postLow;
	
	/**
	 * Row widgets are looked up again on every getView call, so these fields only point at the
	 * widgets of the most recently built row.
	 */
	private TextView dayText = null;
	private TextView dateText = null;
	
	private TextView bgValueText = null;
	private TextView unitText = null;
	private TextView mealTypeText = null;
	private TextView noteText = null;
	private TextView measureTimeText = null;
	
	private ImageView medicineImage = null;
	private ImageView insulinImage = null;
	private ImageView networkPoorImage = null;
	
	
	
	public HistoryAdapter(Context context, ArrayList<History_Data> list) {

		this.context = context;
		this.historyList = list;
		inflater = LayoutInflater.from(context);
		dataBaseTools = new DataBaseTools(context);
		preMin = SPManager.getBgRange().getPreMin();
		preMax = SPManager.getBgRange().getPreMax();
		preLow = SPManager.getBgRange().getPreLow();
		postMin = SPManager.getBgRange().getPostMin();
		postMax = SPManager.getBgRange().getPostMax();
		postLow = SPManager.getBgRange().getPostLow();
	}

	@Override
	public int getCount() {
		return historyList.size();
	}

	@Override
	public Object getItem(int position) {
		return historyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		History_Data data = historyList.get(position);
		if (data.getStatus() == 1) {
			View view = inflater.inflate(R.layout.item_list_tag, null);
			dayText = (TextView) view.findViewById(R.id.day_txt);
			dateText = (TextView) view.findViewById(R.id.date_txt);
			// Expects getDate to start with "yyyy-MM-dd " and shows it as MM/dd/yyyy. For
			// example, "2020-03-07 ..." is shown as "03/07/2020".
			String strDate = data.getDate().split(" ")[0];
			String strDay = strDate.split("-")[2];
			String strMonth = strDate.split("-")[1];
			String strYear = strDate.split("-")[0];
			dateText.setText(strMonth + "/" + strDay + "/" + strYear);
			// For header rows, dataType holds the weekday, numbered like Calendar.DAY_OF_WEEK: 1
			// is Sunday through 7 for Saturday. Any other value leaves the day text as the layout
			// sets it.
			if (data.getDataType() == 2) {
				dayText.setText(context.getResources().getString(R.string.Mon));
			} else if (data.getDataType() == 3) {
				dayText.setText(context.getResources().getString(R.string.Tues));
			} else if (data.getDataType() == 4) {
				dayText.setText(context.getResources().getString(R.string.Wed));
			} else if (data.getDataType() == 5) {
				dayText.setText(context.getResources().getString(R.string.Thur));
			} else if (data.getDataType() == 6) {
				dayText.setText(context.getResources().getString(R.string.Fri));
			} else if (data.getDataType() == 7) {
				dayText.setText(context.getResources().getString(R.string.Sat));
			} else if (data.getDataType() == 1) {
				dayText.setText(context.getResources().getString(R.string.Sun));
			}
			return view;
		} else {
			View view = inflater.inflate(R.layout.item_list_data, null);
			bgValueText = (TextView) view.findViewById(R.id.bgvalue_txt);
			unitText = (TextView) view.findViewById(R.id.unit_txt);
			mealTypeText = (TextView) view.findViewById(R.id.mealtype_txt);
			noteText = (TextView) view.findViewById(R.id.note_txt);
			measureTimeText = (TextView) view.findViewById(R.id.measuretime_txt);
			medicineImage = (ImageView) view.findViewById(R.id.medicine_img);
			insulinImage = (ImageView) view.findViewById(R.id.insulin_img);
			networkPoorImage = (ImageView) view.findViewById(R.id.network_poor);
			
			// An empty record id shows the poor-network icon. getRecordId must not return null, or
			// equals throws.
			if (data.getRecordId().equals("")) {
				networkPoorImage.setVisibility(View.VISIBLE);
			} else {
				networkPoorImage.setVisibility(View.GONE);
			}
			
			// getGlucose and getFlag act as on/off switches for the medicine and insulin icons.
			// Only the value 1 selects the _1 drawable, and any other value selects the _0 one.
			if (data.getGlucose() == 1) {
				medicineImage.setImageDrawable(context.getDrawable(R.drawable.list_medicine_1));
			} else {
				medicineImage.setImageDrawable(context.getDrawable(R.drawable.list_medicine_0));
			}
			
			if (data.getFlag() == 1) {
				insulinImage.setImageDrawable(context.getDrawable(R.drawable.list_insulin_1));
			} else {
				insulinImage.setImageDrawable(context.getDrawable(R.drawable.list_insulin_0));
			}
			
			// The timestamp is in seconds. Multiplying by 1000L makes the product a long, so it
			// cannot overflow int range; for example, 1600000000 becomes 1600000000000 ms. The
			// "hh:mm aa" pattern gives a 12-hour time with an AM/PM marker.
			Date date =new Date(data.getTimestamp()* 1000L);
			measureTimeText.setText(Method.getDateString(date, "hh:mm aa"));
			noteText.setText(data.getNote());
			// Indices 1 to 11 map to fixed English labels, and other values keep the layout's
			// text. The even indices 2, 4, 6 and 8 are the after-meal ones that select the post
			// bounds below.
			switch (data.getIndex()) {
			case 1:
				mealTypeText.setText("Before-Breakfast");
			    break;
			case 2:
				mealTypeText.setText("After-Breakfast");
				break;
			case 3:
				mealTypeText.setText("Before-Lunch");
				break;
			case 4:
				mealTypeText.setText("After-Lunch");
				break;
			case 5:
				mealTypeText.setText("Before-Dinner");
				break;
			case 6:
				mealTypeText.setText("After-Dinner");
				break;
			case 7:
				mealTypeText.setText("Bedtime");
				break;
			case 8:
				mealTypeText.setText("After-Snacks");
				break;
			case 9:
				mealTypeText.setText("Random");
				break;
			case 10:
				mealTypeText.setText("Fasting");
				break;
			case 11:
				mealTypeText.setText("NightTime");
				break;
			default:
				break;
			}
			
			// The colour branches below only run for "mg/dL" or "mmol/L".
			unitText.setText(data.getUnit());
			// A count under 20 is shown as "Low", but its colour is still worked out from the raw
			// count. Such a count gets dark red whenever it is also under the matching low bound.
			if (data.getUnit().equals("mg/dL")) {
				if (data.getCount() < 20) {
					bgValueText.setText("Low");
				} else {
					bgValueText.setText(data.getCount() +"");
				}
				// The bands are tested from the top down: above max is yellow, max down to min
				// inclusive is green, below min down to low inclusive is red, and anything lower
				// is dark red. For example, with preLow 50, preMin 70 and preMax 130, a
				// before-meal count of 60 fails the first two tests and passes the third, so it is
				// red.
				if (data.getIndex() == 2 || data.getIndex() == 4 ||data.getIndex() == 6 ||data.getIndex() ==8) {
					if (data.getCount() > postMax) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_yellow));
					} else if (data.getCount() <= postMax && data.getCount() >= postMin) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_green));
					} else if (data.getCount() < postMin && data.getCount() >= postLow) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_red));
					} else {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_darkred));
					}
				} else {
					if (data.getCount() > preMax) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_yellow));
					} else if (data.getCount() <= preMax && data.getCount() >= preMin) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_green));
					} else if (data.getCount() < preMin && data.getCount() >= preLow) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_red));
					} else {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_darkred));
					}
				}
				
			} else if (data.getUnit().equals("mmol/L")) {
				if (data.getCount() < 20) {
					bgValueText.setText("Low");
				} else {
					// The stored count is converted only for display; the record itself keeps its
					// original value.
					bgValueText.setText(Method.getBgmgTommlo(data.getCount()) +"");
				}
				if (data.getIndex() == 2 || data.getIndex() == 4 ||data.getIndex() == 6 ||data.getIndex() ==8) {
					if (Method.getBgmgTommlo(data.getCount()) > Method.getBgmgTommlo(postMax)) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_yellow));
					} else if (Method.getBgmgTommlo(data.getCount()) <= Method.getBgmgTommlo(postMax) && Method.getBgmgTommlo(data.getCount()) >= Method.getBgmgTommlo(postMin)) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_green));
					} else if (Method.getBgmgTommlo(data.getCount()) < Method.getBgmgTommlo(postMin) && Method.getBgmgTommlo(data.getCount()) >= Method.getBgmgTommlo(postLow)) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_red));
					} else {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_darkred));
					}
				} else {
					if (Method.getBgmgTommlo(data.getCount()) > Method.getBgmgTommlo(preMax)) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_yellow));
					} else if (Method.getBgmgTommlo(data.getCount()) <= Method.getBgmgTommlo(preMax) && Method.getBgmgTommlo(data.getCount()) >= Method.getBgmgTommlo(preMin)) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_green));
					} else if (Method.getBgmgTommlo(data.getCount()) < Method.getBgmgTommlo(preMin) && Method.getBgmgTommlo(data.getCount()) >= Method.getBgmgTommlo(preLow)) {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_red));
					} else {
						bgValueText.setTextColor(context.getResources().getColor(R.color.igluco_darkred));
					}
				}
				
			}
			
			return view;
		}
		

	}

}
