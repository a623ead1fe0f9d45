/*
 * Builds the rows of a logbook grid in which each row is one day with seven reading cells:
 * breakfast, lunch and dinner before and after, plus bedtime. Each cell shows the first reading of
 * its group with a range colour, a carb amount, medicine and insulin icons, and a count badge when
 * the group holds two or more readings. getView inflates or recycles a row through ViewHolder,
 * fills every cell, and hands each value to applyRangeColor. applyRangeColor picks the text and
 * the background from the unit setting and from the thresholds copied from SPManager in the
 * constructor. Tapping a cell opens ResultPageActivity for a single reading or LogbookListActivity
 * for several. Each newly inflated row registers a ScrollSyncListener on the header scroll view in
 * container, so header scrolling is mirrored into the rows, and the first scroll event saves a
 * scroll state once through the shared scrollCount field.
 */
package com.ellelor.iglucopro.activity.history;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.resultpage.ResultPageActivity;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.customview.CustomHScrollView;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult_Grid;
import com.ellelor.iglucopro.util.Method;

import java.util.ArrayList;

/**
 * One grid row per Data_TB_BGResult_Grid element in data. The row's position doubles as its item
 * id, so ids are not stable when entries are inserted or removed.
 */
public class LogbookGridAdapter extends BaseAdapter {

    /**
     * Once the constructor runs this holds the caller's own list, and the empty list assigned here
     * is replaced. getCount, getView and the click handlers all read whatever the caller's list
     * contains at that moment.
     */
    private ArrayList<Data_TB_BGResult_Grid> data = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Counts scroll callbacks across all ScrollSyncListener instances of this adapter. The scroll
     * state is saved only while the count is still 1, so the save happens at most once per adapter
     * instance.
     */
    private int scrollCount = 1;
    /**
     * Pre-meal thresholds, compared directly against the integer reading in the mg/dL branch of
     * applyRangeColor. They are read once in the constructor, so range changes made later are not
     * seen by this adapter instance.
     */
    private int preMin, preMax, preLow;
    /**
     * Post-meal counterparts, used for measureTimeTag values 2, 4, 6 and 8. They follow the same
     * snapshot rule as the pre-meal thresholds.
     */
    private int postMin, postMax, postLow;
    /**
     * Blood sugar unit string. Unlike the thresholds, it is reloaded from SPManager on every
     * applyRangeColor call.
     */
    private String unit;
    /**
     * Layout outside the list that holds the header CustomHScrollView with id h_scrollView. Each
     * row looks it up on first inflation to register its scroll sync.
     */
    private RelativeLayout container;
    /**
     * Used only as the source of the scene transition when a cell with several readings opens the
     * list screen. Inflation, drawable lookups and activity starts all go through context.
     */
    private Activity activity;
    /**
     * Scratch counts for the row being bound, overwritten at the start of every getView. Their
     * values only mean something within that call, and the click handlers re-read the list sizes
     * instead of using them.
     */
    int breakfastPreCount, breakfastPostCount, lunchPreCount, lunchPostCount, dinnerPreCount, dinnerPostCount, bedtimeCount;

    /**
     * Stores the collaborators and snapshots the six range thresholds. SPManager.getBgRange() is
     * called once for each value.
     */
    public LogbookGridAdapter(ArrayList<Data_TB_BGResult_Grid> data, Context context, RelativeLayout container, Activity activity) {
        this.data = data;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.container = container;
        this.activity = activity;

        this.preMin = SPManager.getBgRange().getPreMin();
        this.preMax = SPManager.getBgRange().getPreMax();
        this.preLow = SPManager.getBgRange().getPreLow();
        this.postMin = SPManager.getBgRange().getPostMin();
        this.postMax = SPManager.getBgRange().getPostMax();
        this.postLow = SPManager.getBgRange().getPostLow();
    }


    /**
     * Writes the display text for one reading into tv and its carb text into carbTV, then colours
     * relativeLayout by range band. bgvalue must parse as a float, or parseFloat throws
     * NumberFormatException; getView always passes the integer part of the reading as a string.
     * aCase values 2, 4, 6 and 8 select the post-meal thresholds, and every other value selects
     * the pre-meal thresholds.
     */
    public void applyRangeColor(String bgvalue, TextView tv, String carb, TextView carbTV, int aCase, RelativeLayout relativeLayout) {
        Drawable back;

        // Read on every call, so a unit switch shows on the next bind. Any value other than
        // exactly "mg/dL" takes the mmol/L branch.
        unit = SPManager.getUnit().getBloodSugar();

        // carb must be non-null; getView's string concatenation guarantees that. An empty string
        // stays empty, and any other value gets a gram suffix, so "15" becomes "15 g". The check
        // below then blanks the exact string "0".
        String c = carb.equals("") ? "" : carb + " g";
        if (carb.equals("0")) {
            c = "";
        }
        // Set before any colour decision, so the carb text updates even when the method returns
        // early below.
        carbTV.setText(c);
        if (unit.equals("mg/dL")) {
            // Readings under 20, after truncation to int, show the word "Low" instead of a number.
            // They still go through the band checks below, so the cell is coloured like any other
            // reading.
            if ((int) Float.parseFloat(bgvalue) < 20) {
                tv.setText("Low");
            } else {
                // The parsed float is truncated to int for display. getView already passes a whole
                // number, so "105" shows as 105.
                tv.setText(((int) Float.parseFloat(bgvalue)) + "");
            }
            // Tag values 2, 4, 6 and 8 take the post-meal bands. Every other tag, including 0 or a
            // value not listed, falls to default and uses the pre-meal bands.
            switch (aCase) {
                case 2:
                case 4:
                case 6:
                case 8:
                    //post
                    if ((int) Float.parseFloat(bgvalue) > postMax) {
                        // Bands are checked top to bottom: above postMax is yellow, postMin to
                        // postMax inclusive is green, postLow up to just below postMin is red, and
                        // below postLow is dark red. With postMin 70, postMax 180 and postLow 54,
                        // a reading of 200 is yellow, 180 is green, 60 is red and 40 is dark red.
                        back = context.getDrawable(R.color.igluco_yellow);
                    } else if ((int) Float.parseFloat(bgvalue) <= postMax && (int) Float.parseFloat(bgvalue) >= postMin) {
                        back = context.getDrawable(R.color.igluco_green);
                    } else if ((int) Float.parseFloat(bgvalue) < postMin && (int) Float.parseFloat(bgvalue) >= postLow) {
                        back = context.getDrawable(R.color.igluco_red);
                    } else if ((int) Float.parseFloat(bgvalue) < postLow) {
                        back = context.getDrawable(R.color.igluco_darkred);
                    } else {
                        // Reached only if none of the four bands matched. The background is then
                        // left as it was, while tv and carbTV have already been updated.
                        return;
                    }
                    break;
                // Pre-meal bands use the same order with preMin, preMax and preLow. With preMin
                // 70, preMax 130 and preLow 54, a reading of 140 is yellow, 100 is green, 60 is
                // red and 50 is dark red.
                default:
                    //pre
                    if ((int) Float.parseFloat(bgvalue) > preMax) {
                        back = context.getDrawable(R.color.igluco_yellow);
                    } else if ((int) Float.parseFloat(bgvalue) <= preMax && (int) Float.parseFloat(bgvalue) >= preMin) {
                        back = context.getDrawable(R.color.igluco_green);
                    } else if ((int) Float.parseFloat(bgvalue) < preMin && (int) Float.parseFloat(bgvalue) >= preLow) {
                        back = context.getDrawable(R.color.igluco_red);
                    } else if ((int) Float.parseFloat(bgvalue) < preLow) {
                        back = context.getDrawable(R.color.igluco_darkred);
                    } else {
                        return;
                    }
                    break;
            }
        } else {//mmol/L
            // The "Low" cut-off still tests the unconverted bgvalue against 20; only the displayed
            // number below passes through Method.getBgmgTommlo.
            if ((int) Float.parseFloat(bgvalue) < 20) {
                tv.setText("Low");
            } else {
                // The displayed value is whatever Method.getBgmgTommlo returns for the reading,
                // turned into text by concatenation with an empty string.
                tv.setText(Method.getBgmgTommlo(Float.parseFloat(bgvalue)) + "");
            }
            // Same tag split as in the mg/dL branch: 2, 4, 6 and 8 use the post bands, and
            // everything else uses the pre bands.
            switch (aCase) {
                case 2:
                case 4:
                case 6:
                case 8:
                    //post
                    if (Method.getBgmgTommlo(Float.parseFloat(bgvalue)) > Method.getBgmgTommlo(postMax)) {
                        // The reading and every threshold both pass through Method.getBgmgTommlo,
                        // so they are compared on that function's output scale. The band order
                        // matches the mg/dL branch. The function is called again for each
                        // comparison rather than once per value.
                        back = context.getDrawable(R.color.igluco_yellow);
                    } else if (Method.getBgmgTommlo(Float.parseFloat(bgvalue)) <= Method.getBgmgTommlo(postMax) && Method.getBgmgTommlo(Float.parseFloat(bgvalue)) >= Method.getBgmgTommlo(postMin)) {
                        back = context.getDrawable(R.color.igluco_green);
                    } else if (Method.getBgmgTommlo(Float.parseFloat(bgvalue)) < Method.getBgmgTommlo(postMin) && Method.getBgmgTommlo(Float.parseFloat(bgvalue)) >= Method.getBgmgTommlo(postLow)) {
                        back = context.getDrawable(R.color.igluco_red);
                    } else if (Method.getBgmgTommlo(Float.parseFloat(bgvalue)) < Method.getBgmgTommlo(postLow)) {
                        back = context.getDrawable(R.color.igluco_darkred);
                    } else {
                        // As in the mg/dL branch, no band match leaves the background untouched.
                        return;
                    }
                    break;
                default:
                    //pre
                    if (Method.getBgmgTommlo(Float.parseFloat(bgvalue)) > Method.getBgmgTommlo(preMax)) {
                        // Pre-meal bands on the converted scale, in the same top-to-bottom order
                        // as the post-meal bands above.
                        back = context.getDrawable(R.color.igluco_yellow);
                    } else if (Method.getBgmgTommlo(Float.parseFloat(bgvalue)) <= Method.getBgmgTommlo(preMax) && Method.getBgmgTommlo(Float.parseFloat(bgvalue)) >= Method.getBgmgTommlo(preMin)) {
                        back = context.getDrawable(R.color.igluco_green);
                    } else if (Method.getBgmgTommlo(Float.parseFloat(bgvalue)) < Method.getBgmgTommlo(preMin) && Method.getBgmgTommlo(Float.parseFloat(bgvalue)) >= Method.getBgmgTommlo(preLow)) {
                        back = context.getDrawable(R.color.igluco_red);
                    } else if (Method.getBgmgTommlo(Float.parseFloat(bgvalue)) < Method.getBgmgTommlo(preLow)) {
                        back = context.getDrawable(R.color.igluco_darkred);
                    } else {
                        return;
                    }
                    break;
            }
        }
        // back is always assigned here, because every path that does not set it returns first.
        relativeLayout.setBackground(back);
    }

    @Override
    public int getCount() {
        // One row per element of data; an empty list gives an empty grid.
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the Data_TB_BGResult_Grid for the row. position must be below getCount, or
        // ArrayList throws IndexOutOfBoundsException.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids shift when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up, and the scroll sync registered, only on first inflation. A recycled
        // row reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_grid_logbook2, parent, false);
            holder = new ViewHolder();
            holder.hScrollView = (CustomHScrollView) convertView.findViewById(R.id.h_scrollView);
            holder.dateText = (TextView) convertView.findViewById(R.id.date_txt);
            holder.dayText = (TextView) convertView.findViewById(R.id.day_txt);
            // The same view that is stored in holder.hScrollView; this local is the one the scroll
            // listener below drives.
            CustomHScrollView mHScrollView = (CustomHScrollView) convertView.findViewById(R.id.h_scrollView);
            holder.breakfastPreLayout = (RelativeLayout) convertView.findViewById(R.id.breakfast_pre);
            holder.breakfastPreMedicineImg = (ImageView) convertView.findViewById(R.id.breakfast_pre_medicine_img);
            holder.breakfastPreInsulinImg = (ImageView) convertView.findViewById(R.id.breakfast_pre_insulin_img);
            holder.breakfastPreCountText = (TextView) convertView.findViewById(R.id.breakfast_pre_count_num_txt);
            holder.breakfastPreBgValue = (TextView) convertView.findViewById(R.id.breakfast_pre_bg_value);
            holder.breakfastPreCarb = (TextView) convertView.findViewById(R.id.breakfast_pre_carb);
            holder.breakfastPreCountLayout = (RelativeLayout) convertView.findViewById(R.id.breakfast_pre_count_num_rel);
            holder.breakfastPostLayout = (RelativeLayout) convertView.findViewById(R.id.breakfast_post);
            holder.breakfastPostMedicineImg = (ImageView) convertView.findViewById(R.id.breakfast_post_medicine_img);
            holder.breakfastPostInsulinImg = (ImageView) convertView.findViewById(R.id.breakfast_post_insulin_img);
            holder.breakfastPostCountText = (TextView) convertView.findViewById(R.id.breakfast_post_count_num_txt);
            holder.breakfastPostBgValue = (TextView) convertView.findViewById(R.id.breakfast_post_bg_value);
            holder.breakfastPostCarb = (TextView) convertView.findViewById(R.id.breakfast_post_carb);
            holder.breakfastPostCountLayout = (RelativeLayout) convertView.findViewById(R.id.breakfast_post_count_num_rel);
            holder.lunchPreLayout = (RelativeLayout) convertView.findViewById(R.id.lunch_pre);
            holder.lunchPreMedicineImg = (ImageView) convertView.findViewById(R.id.lunch_pre_medicine_img);
            holder.lunchPreInsulinImg = (ImageView) convertView.findViewById(R.id.lunch_pre_insulin_img);
            holder.lunchPreCountText = (TextView) convertView.findViewById(R.id.lunch_pre_count_num_txt);
            holder.lunchPreBgValue = (TextView) convertView.findViewById(R.id.lunch_pre_bg_value);
            holder.lunchPreCarb = (TextView) convertView.findViewById(R.id.lunch_pre_carb);
            holder.lunchPreCountLayout = (RelativeLayout) convertView.findViewById(R.id.lunch_pre_count_num_rel);
            holder.lunchPostLayout = (RelativeLayout) convertView.findViewById(R.id.lunch_post);
            holder.lunchPostMedicineImg = (ImageView) convertView.findViewById(R.id.lunch_post_medicine_img);
            holder.lunchPostInsulinImg = (ImageView) convertView.findViewById(R.id.lunch_post_insulin_img);
            holder.lunchPostCountText = (TextView) convertView.findViewById(R.id.lunch_post_count_num_txt);
            holder.lunchPostBgValue = (TextView) convertView.findViewById(R.id.lunch_post_bg_value);
            holder.lunchPostCarb = (TextView) convertView.findViewById(R.id.lunch_post_carb);
            holder.lunchPostCountLayout = (RelativeLayout) convertView.findViewById(R.id.lunch_post_count_num_rel);
            holder.dinnerPreLayout = (RelativeLayout) convertView.findViewById(R.id.dinner_pre);
            holder.dinnerPreMedicineImg = (ImageView) convertView.findViewById(R.id.dinner_pre_medicine_img);
            holder.dinnerPreInsulinImg = (ImageView) convertView.findViewById(R.id.dinner_pre_insulin_img);
            holder.dinnerPreCountText = (TextView) convertView.findViewById(R.id.dinner_pre_count_num_txt);
            holder.dinnerPreBgValue = (TextView) convertView.findViewById(R.id.dinner_pre_bg_value);
            holder.dinnerPreCarb = (TextView) convertView.findViewById(R.id.dinner_pre_carb);
            holder.dinnerPreCountLayout = (RelativeLayout) convertView.findViewById(R.id.dinner_pre_count_num_rel);
            holder.dinnerPostLayout = (RelativeLayout) convertView.findViewById(R.id.dinner_post);
            holder.dinnerPostMedicineImg = (ImageView) convertView.findViewById(R.id.dinner_post_medicine_img);
            holder.dinnerPostInsulinImg = (ImageView) convertView.findViewById(R.id.dinner_post_insulin_img);
            holder.dinnerPostCountText = (TextView) convertView.findViewById(R.id.dinner_post_count_num_txt);
            holder.dinnerPostBgValue = (TextView) convertView.findViewById(R.id.dinner_post_bg_value);
            holder.dinnerPostCarb = (TextView) convertView.findViewById(R.id.dinner_post_carb);
            holder.dinnerPostCountLayout = (RelativeLayout) convertView.findViewById(R.id.dinner_post_count_num_rel);
            holder.bedtimeLayout = (RelativeLayout) convertView.findViewById(R.id.bedtime);
            holder.bedtimeMedicineImg = (ImageView) convertView.findViewById(R.id.bedtime_medicine_img);
            holder.bedtimeInsulinImg = (ImageView) convertView.findViewById(R.id.bedtime_insulin_img);
            holder.bedtimeCountText = (TextView) convertView.findViewById(R.id.bedtime_count_num_txt);
            holder.bedtimeBgValue = (TextView) convertView.findViewById(R.id.bedtime_bg_value);
            holder.bedtimeCarb = (TextView) convertView.findViewById(R.id.bedtime_carb);
            holder.bedtimeCountLayout = (RelativeLayout) convertView.findViewById(R.id.bedtime_count_num_rel);
            // keep this row's scroll position in sync with the header scroll view
            CustomHScrollView headerScrollView = (CustomHScrollView) container.findViewById(R.id.h_scrollView);
            // The header view is found inside container, not inside the row, although both use id
            // h_scrollView. Every inflated row adds its own listener, so one header scroll is
            // forwarded to every row created so far.
            headerScrollView.addOnScrollChangedListener(new ScrollSyncListener(mHScrollView));
            // Stores the holder so the else branch can retrieve it when this view comes back as
            // convertView.
            convertView.setTag(holder);

        } else {
            // The cast relies on the tag having been set by the inflation branch above.
            holder = (ViewHolder) convertView.getTag();
        }

        // Group sizes for the seven cells of this row. They decide below whether each cell shows a
        // reading and whether its badge appears.
        breakfastPreCount = data.get(position).getBreakfast_pre_datas().size();
        breakfastPostCount = data.get(position).getBreakfast_post_datas().size();
        lunchPreCount = data.get(position).getLunch_pre_datas().size();
        lunchPostCount = data.get(position).getLunch_post_datas().size();
        dinnerPreCount = data.get(position).getDinner_pre_datas().size();
        dinnerPostCount = data.get(position).getDinner_post_datas().size();
        bedtimeCount = data.get(position).getBedtime_datas().size();


//辅助日历数据展示
        holder.dayText.setText(data.get(position).getDay());
        // Day and date come straight from the grid entry. They are set on every bind, so a
        // recycled row never keeps another day's labels.
        holder.dateText.setText(data.get(position).getDate());

        //区分重复组是否存在
        if (breakfastPreCount != 0) {

            // The badge is first shown and given the count, then the check below hides it again
            // for a single reading. For example, 3 readings show "3", while 1 reading hides both
            // the text and its layout with GONE.
            holder.breakfastPreCountLayout.setVisibility(View.VISIBLE);
            holder.breakfastPreCountText.setText(breakfastPreCount + "");

            if (breakfastPreCount != 1) {
                holder.breakfastPreCountText.setVisibility(View.VISIBLE);
                holder.breakfastPreCountLayout.setVisibility(View.VISIBLE);
            } else {
                holder.breakfastPreCountText.setVisibility(View.GONE);
                holder.breakfastPreCountLayout.setVisibility(View.GONE);
            }
            // The value and carb views are made visible again because the empty branch below hides
            // them on rows that get recycled.
            holder.breakfastPreBgValue.setVisibility(View.VISIBLE);
            holder.breakfastPreCarb.setVisibility(View.VISIBLE);

            //药和em
            if (data.get(position).getBreakfast_pre_datas().get(0).getTakeMedsStatus() == 1) {
                // Icons come from the first reading only. A status of exactly 1 shows the icon;
                // any other value hides it with INVISIBLE, so the icon keeps its space in the
                // cell.
                holder.breakfastPreMedicineImg.setVisibility(View.VISIBLE);
            } else {
                holder.breakfastPreMedicineImg.setVisibility(View.INVISIBLE);
            }
            if (data.get(position).getBreakfast_pre_datas().get(0).getTakeInsulinStatus() == 1) {
                holder.breakfastPreInsulinImg.setVisibility(View.VISIBLE);
            } else {
                holder.breakfastPreInsulinImg.setVisibility(View.INVISIBLE);
            }

            // The reading is cast to int before it becomes text, so applyRangeColor always
            // receives a whole number; 112.8 becomes "112".
            String venue1 = ((int) data.get(position).getBreakfast_pre_datas().get(0).getMeasureValue()) + "";
            String carb1 = data.get(position).getBreakfast_pre_datas().get(0).getCarb() + "";
            // The reading's own measureTimeTag, not the cell it sits in, decides whether
            // applyRangeColor uses the pre or the post bands.
            int measureTimeTag1 = data.get(position).getBreakfast_pre_datas().get(0).getMeasureTimeTag();
            // Sets the value text, the carb text and the background for the cell in one call.
            applyRangeColor(venue1, holder.breakfastPreBgValue, carb1, holder.breakfastPreCarb, measureTimeTag1, holder.breakfastPreLayout);
        } else {
            // Every field set in the filled branch has to be reset here as well, otherwise a
            // recycled row shows a stale reading; the medicine and insulin icons are reset too.
            holder.breakfastPreLayout.setBackground(context.getDrawable(R.color.bg_white));
            holder.breakfastPreCountLayout.setVisibility(View.INVISIBLE);
            holder.breakfastPreBgValue.setVisibility(View.INVISIBLE);
            holder.breakfastPreCarb.setVisibility(View.INVISIBLE);
            holder.breakfastPreMedicineImg.setVisibility(View.INVISIBLE);
            holder.breakfastPreInsulinImg.setVisibility(View.INVISIBLE);
        }

        // Breakfast-post cell: the same steps as breakfast-pre, driven by getBreakfast_post_datas.
        if (breakfastPostCount != 0) {
            holder.breakfastPostCountLayout.setVisibility(View.VISIBLE);
            holder.breakfastPostCountText.setText(breakfastPostCount + "");

            if (breakfastPostCount != 1) {
                holder.breakfastPostCountText.setVisibility(View.VISIBLE);
                holder.breakfastPostCountLayout.setVisibility(View.VISIBLE);
            } else {
                holder.breakfastPostCountText.setVisibility(View.GONE);
                holder.breakfastPostCountLayout.setVisibility(View.GONE);
            }
            holder.breakfastPostBgValue.setVisibility(View.VISIBLE);
            holder.breakfastPostCarb.setVisibility(View.VISIBLE);
            //药和em
            if (data.get(position).getBreakfast_post_datas().get(0).getTakeMedsStatus() == 1) {
                holder.breakfastPostMedicineImg.setVisibility(View.VISIBLE);
            } else {
                holder.breakfastPostMedicineImg.setVisibility(View.INVISIBLE);
            }
            if (data.get(position).getBreakfast_post_datas().get(0).getTakeInsulinStatus() == 1) {
                holder.breakfastPostInsulinImg.setVisibility(View.VISIBLE);
            } else {
                holder.breakfastPostInsulinImg.setVisibility(View.INVISIBLE);
            }

            // Only the first post-breakfast reading supplies the value, carb and tag, whatever the
            // group size.
            String venue1 = ((int) data.get(position).getBreakfast_post_datas().get(0).getMeasureValue()) + "";
            String carb1 = data.get(position).getBreakfast_post_datas().get(0).getCarb() + "";
            int measureTimeTag1 = data.get(position).getBreakfast_post_datas().get(0).getMeasureTimeTag();
            applyRangeColor(venue1, holder.breakfastPostBgValue, carb1, holder.breakfastPostCarb, measureTimeTag1, holder.breakfastPostLayout);
        } else {
            // Blank state for an empty breakfast-post group, matching the breakfast-pre reset.
            holder.breakfastPostLayout.setBackground(context.getDrawable(R.color.bg_white));
            holder.breakfastPostCountLayout.setVisibility(View.INVISIBLE);
            holder.breakfastPostBgValue.setVisibility(View.INVISIBLE);
            holder.breakfastPostCarb.setVisibility(View.INVISIBLE);
            holder.breakfastPostMedicineImg.setVisibility(View.INVISIBLE);
            holder.breakfastPostInsulinImg.setVisibility(View.INVISIBLE);
        }

        // Lunch-pre cell, handled in the same way from getLunch_pre_datas.
        if (lunchPreCount != 0) {
            holder.lunchPreCountLayout.setVisibility(View.VISIBLE);
            holder.lunchPreCountText.setText(lunchPreCount + "");

            if (lunchPreCount != 1) {
                holder.lunchPreCountText.setVisibility(View.VISIBLE);
                holder.lunchPreCountLayout.setVisibility(View.VISIBLE);
            } else {
                holder.lunchPreCountText.setVisibility(View.GONE);
                holder.lunchPreCountLayout.setVisibility(View.GONE);
            }
            holder.lunchPreBgValue.setVisibility(View.VISIBLE);
            holder.lunchPreCarb.setVisibility(View.VISIBLE);

            //药和em
            if (data.get(position).getLunch_pre_datas().get(0).getTakeMedsStatus() == 1) {
                holder.lunchPreMedicineImg.setVisibility(View.VISIBLE);
            } else {
                holder.lunchPreMedicineImg.setVisibility(View.INVISIBLE);
            }
            if (data.get(position).getLunch_pre_datas().get(0).getTakeInsulinStatus() == 1) {
                holder.lunchPreInsulinImg.setVisibility(View.VISIBLE);
            } else {
                holder.lunchPreInsulinImg.setVisibility(View.INVISIBLE);
            }

            String venue1 = ((int) data.get(position).getLunch_pre_datas().get(0).getMeasureValue()) + "";
            String carb1 = data.get(position).getLunch_pre_datas().get(0).getCarb() + "";
            int measureTimeTag1 = data.get(position).getLunch_pre_datas().get(0).getMeasureTimeTag();
            applyRangeColor(venue1, holder.lunchPreBgValue, carb1, holder.lunchPreCarb, measureTimeTag1, holder.lunchPreLayout);
        } else {
            // An empty lunch-pre group gets a white background and hidden views.
            holder.lunchPreLayout.setBackground(context.getDrawable(R.color.bg_white));
            holder.lunchPreCountLayout.setVisibility(View.INVISIBLE);
            holder.lunchPreBgValue.setVisibility(View.INVISIBLE);
            holder.lunchPreCarb.setVisibility(View.INVISIBLE);
            holder.lunchPreMedicineImg.setVisibility(View.INVISIBLE);
            holder.lunchPreInsulinImg.setVisibility(View.INVISIBLE);
        }

        // Lunch-post cell, handled in the same way from getLunch_post_datas.
        if (lunchPostCount != 0) {
            holder.lunchPostCountLayout.setVisibility(View.VISIBLE);
            holder.lunchPostCountText.setText(lunchPostCount + "");

            if (lunchPostCount != 1) {
                holder.lunchPostCountText.setVisibility(View.VISIBLE);
                holder.lunchPostCountLayout.setVisibility(View.VISIBLE);
            } else {
                holder.lunchPostCountText.setVisibility(View.GONE);
                holder.lunchPostCountLayout.setVisibility(View.GONE);
            }
            holder.lunchPostBgValue.setVisibility(View.VISIBLE);
            holder.lunchPostCarb.setVisibility(View.VISIBLE);

            //药和em
            if (data.get(position).getLunch_post_datas().get(0).getTakeMedsStatus() == 1) {
                holder.lunchPostMedicineImg.setVisibility(View.VISIBLE);
            } else {
                holder.lunchPostMedicineImg.setVisibility(View.INVISIBLE);
            }
            if (data.get(position).getLunch_post_datas().get(0).getTakeInsulinStatus() == 1) {
                holder.lunchPostInsulinImg.setVisibility(View.VISIBLE);
            } else {
                holder.lunchPostInsulinImg.setVisibility(View.INVISIBLE);
            }

            String venue1 = ((int) data.get(position).getLunch_post_datas().get(0).getMeasureValue()) + "";
            String carb1 = data.get(position).getLunch_post_datas().get(0).getCarb() + "";
            int measureTimeTag1 = data.get(position).getLunch_post_datas().get(0).getMeasureTimeTag();
            applyRangeColor(venue1, holder.lunchPostBgValue, carb1, holder.lunchPostCarb, measureTimeTag1, holder.lunchPostLayout);
        } else {
            holder.lunchPostLayout.setBackground(context.getDrawable(R.color.bg_white));
            holder.lunchPostCountLayout.setVisibility(View.INVISIBLE);
            holder.lunchPostBgValue.setVisibility(View.INVISIBLE);
            holder.lunchPostCarb.setVisibility(View.INVISIBLE);
            holder.lunchPostMedicineImg.setVisibility(View.INVISIBLE);
            holder.lunchPostInsulinImg.setVisibility(View.INVISIBLE);
        }

        // Dinner-pre cell, handled in the same way from getDinner_pre_datas.
        if (dinnerPreCount != 0) {
            holder.dinnerPreCountLayout.setVisibility(View.VISIBLE);
            holder.dinnerPreCountText.setText(dinnerPreCount + "");

            if (dinnerPreCount != 1) {
                holder.dinnerPreCountText.setVisibility(View.VISIBLE);
                holder.dinnerPreCountLayout.setVisibility(View.VISIBLE);
            } else {
                holder.dinnerPreCountText.setVisibility(View.GONE);
                holder.dinnerPreCountLayout.setVisibility(View.GONE);
            }
            holder.dinnerPreBgValue.setVisibility(View.VISIBLE);
            holder.dinnerPreCarb.setVisibility(View.VISIBLE);

            //药和em
            if (data.get(position).getDinner_pre_datas().get(0).getTakeMedsStatus() == 1) {
                holder.dinnerPreMedicineImg.setVisibility(View.VISIBLE);
            } else {
                holder.dinnerPreMedicineImg.setVisibility(View.INVISIBLE);
            }
            if (data.get(position).getDinner_pre_datas().get(0).getTakeInsulinStatus() == 1) {
                holder.dinnerPreInsulinImg.setVisibility(View.VISIBLE);
            } else {
                holder.dinnerPreInsulinImg.setVisibility(View.INVISIBLE);
            }

            String venue1 = ((int) data.get(position).getDinner_pre_datas().get(0).getMeasureValue()) + "";
            String carb1 = data.get(position).getDinner_pre_datas().get(0).getCarb() + "";
            int measureTimeTag1 = data.get(position).getDinner_pre_datas().get(0).getMeasureTimeTag();
            applyRangeColor(venue1, holder.dinnerPreBgValue, carb1, holder.dinnerPreCarb, measureTimeTag1, holder.dinnerPreLayout);
        } else {
            holder.dinnerPreLayout.setBackground(context.getDrawable(R.color.bg_white));
            holder.dinnerPreCountLayout.setVisibility(View.INVISIBLE);
            holder.dinnerPreBgValue.setVisibility(View.INVISIBLE);
            holder.dinnerPreCarb.setVisibility(View.INVISIBLE);
            holder.dinnerPreMedicineImg.setVisibility(View.INVISIBLE);
            holder.dinnerPreInsulinImg.setVisibility(View.INVISIBLE);
        }

        // Dinner-post cell, handled in the same way from getDinner_post_datas.
        if (dinnerPostCount != 0) {
            holder.dinnerPostCountLayout.setVisibility(View.VISIBLE);
            holder.dinnerPostCountText.setText(dinnerPostCount + "");
            if (dinnerPostCount != 1) {
                holder.dinnerPostCountText.setVisibility(View.VISIBLE);
                holder.dinnerPostCountLayout.setVisibility(View.VISIBLE);
            } else {
                holder.dinnerPostCountText.setVisibility(View.GONE);
                holder.dinnerPostCountLayout.setVisibility(View.GONE);
            }
            holder.dinnerPostBgValue.setVisibility(View.VISIBLE);
            holder.dinnerPostCarb.setVisibility(View.VISIBLE);

            //药和em
            if (data.get(position).getDinner_post_datas().get(0).getTakeMedsStatus() == 1) {
                holder.dinnerPostMedicineImg.setVisibility(View.VISIBLE);
            } else {
                holder.dinnerPostMedicineImg.setVisibility(View.INVISIBLE);
            }
            if (data.get(position).getDinner_post_datas().get(0).getTakeInsulinStatus() == 1) {
                holder.dinnerPostInsulinImg.setVisibility(View.VISIBLE);
            } else {
                holder.dinnerPostInsulinImg.setVisibility(View.INVISIBLE);
            }

            String venue1 = ((int) data.get(position).getDinner_post_datas().get(0).getMeasureValue()) + "";
            String carb1 = data.get(position).getDinner_post_datas().get(0).getCarb() + "";
            int measureTimeTag1 = data.get(position).getDinner_post_datas().get(0).getMeasureTimeTag();
            applyRangeColor(venue1, holder.dinnerPostBgValue, carb1, holder.dinnerPostCarb, measureTimeTag1, holder.dinnerPostLayout);
        } else {
            holder.dinnerPostLayout.setBackground(context.getDrawable(R.color.bg_white));
            holder.dinnerPostCountLayout.setVisibility(View.INVISIBLE);
            holder.dinnerPostBgValue.setVisibility(View.INVISIBLE);
            holder.dinnerPostCarb.setVisibility(View.INVISIBLE);
            holder.dinnerPostMedicineImg.setVisibility(View.INVISIBLE);
            holder.dinnerPostInsulinImg.setVisibility(View.INVISIBLE);
        }

        // Bedtime cell, handled in the same way from getBedtime_datas. It is the last of the seven
        // cells bound for the row.
        if (bedtimeCount != 0) {
            holder.bedtimeCountLayout.setVisibility(View.VISIBLE);
            holder.bedtimeCountText.setText(bedtimeCount + "");

            if (bedtimeCount != 1) {
                holder.bedtimeCountText.setVisibility(View.VISIBLE);
                holder.bedtimeCountLayout.setVisibility(View.VISIBLE);
            } else {
                holder.bedtimeCountText.setVisibility(View.GONE);
                holder.bedtimeCountLayout.setVisibility(View.GONE);
            }
            holder.bedtimeBgValue.setVisibility(View.VISIBLE);
            holder.bedtimeCarb.setVisibility(View.VISIBLE);

            //药和em
            if (data.get(position).getBedtime_datas().get(0).getTakeMedsStatus() == 1) {
                holder.bedtimeMedicineImg.setVisibility(View.VISIBLE);
            } else {
                holder.bedtimeMedicineImg.setVisibility(View.INVISIBLE);
            }
            if (data.get(position).getBedtime_datas().get(0).getTakeInsulinStatus() == 1) {
                holder.bedtimeInsulinImg.setVisibility(View.VISIBLE);
            } else {
                holder.bedtimeInsulinImg.setVisibility(View.INVISIBLE);
            }

            String venue1 = ((int) data.get(position).getBedtime_datas().get(0).getMeasureValue()) + "";
            String carb1 = data.get(position).getBedtime_datas().get(0).getCarb() + "";
            int measureTimeTag1 = data.get(position).getBedtime_datas().get(0).getMeasureTimeTag();
            applyRangeColor(venue1, holder.bedtimeBgValue, carb1, holder.bedtimeCarb, measureTimeTag1, holder.bedtimeLayout);
        } else {
            holder.bedtimeLayout.setBackground(context.getDrawable(R.color.bg_white));
            holder.bedtimeCountLayout.setVisibility(View.INVISIBLE);
            holder.bedtimeBgValue.setVisibility(View.INVISIBLE);
            holder.bedtimeCarb.setVisibility(View.INVISIBLE);
            holder.bedtimeMedicineImg.setVisibility(View.INVISIBLE);
            holder.bedtimeInsulinImg.setVisibility(View.INVISIBLE);
        }


        // Listeners are reattached on every bind so they capture this call's position. They
        // re-read the list when tapped, so the choice between one and several readings follows the
        // data as it is then. A tap on an empty group does nothing.
        holder.breakfastPreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (data.get(position).getBreakfast_pre_datas().size() != 0) {
                    if (data.get(position).getBreakfast_pre_datas().size() == 1) {
                        // A single reading opens its detail page, keyed by the reading's service
                        // UUID under the extra name "BGID".
                        String BGID = data.get(position).getBreakfast_pre_datas().get(0).getServiceBgDataUUID();

                        //跳转到下一页面
                        Intent intent = new Intent(context, ResultPageActivity.class);
                        intent.putExtra("BGID", BGID);
                        context.startActivity(intent);
                    } else {
                        // Two or more readings open the list screen with the whole group under
                        // "bgResults", using a scene transition from activity. The single-reading
                        // path starts without transition options.
                        Intent intent = new Intent(context, LogbookListActivity.class);
                        intent.putExtra("bgResults", data.get(position).getBreakfast_pre_datas());
                        context.startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());

                    }
                }
            }
        });
        // Same tap routing for the breakfast-post group.
        holder.breakfastPostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (data.get(position).getBreakfast_post_datas().size() != 0) {
                    if (data.get(position).getBreakfast_post_datas().size() == 1) {
                        String BGID = data.get(position).getBreakfast_post_datas().get(0).getServiceBgDataUUID();

                        //跳转到下一页面
                        Intent intent = new Intent(context, ResultPageActivity.class);
                        intent.putExtra("BGID", BGID);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, LogbookListActivity.class);
                        intent.putExtra("bgResults", data.get(position).getBreakfast_post_datas());
                        context.startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());

                    }
                }
            }
        });
        // Same tap routing for the lunch-pre group.
        holder.lunchPreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (data.get(position).getLunch_pre_datas().size() != 0) {
                    if (data.get(position).getLunch_pre_datas().size() == 1) {
                        String BGID = data.get(position).getLunch_pre_datas().get(0).getServiceBgDataUUID();

                        //跳转到下一页面
                        Intent intent = new Intent(context, ResultPageActivity.class);
                        intent.putExtra("BGID", BGID);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, LogbookListActivity.class);
                        intent.putExtra("bgResults", data.get(position).getLunch_pre_datas());
                        context.startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());

                    }
                }
            }
        });
        // Same tap routing for the lunch-post group.
        holder.lunchPostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (data.get(position).getLunch_post_datas().size() != 0) {
                    if (data.get(position).getLunch_post_datas().size() == 1) {
                        String BGID = data.get(position).getLunch_post_datas().get(0).getServiceBgDataUUID();

                        //跳转到下一页面
                        Intent intent = new Intent(context, ResultPageActivity.class);
                        intent.putExtra("BGID", BGID);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, LogbookListActivity.class);
                        intent.putExtra("bgResults", data.get(position).getLunch_post_datas());
                        context.startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());

                    }
                }
            }
        });
        // Same tap routing for the dinner-pre group.
        holder.dinnerPreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (data.get(position).getDinner_pre_datas().size() != 0) {
                    if (data.get(position).getDinner_pre_datas().size() == 1) {
                        String BGID = data.get(position).getDinner_pre_datas().get(0).getServiceBgDataUUID();

                        //跳转到下一页面
                        Intent intent = new Intent(context, ResultPageActivity.class);
                        intent.putExtra("BGID", BGID);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, LogbookListActivity.class);
                        intent.putExtra("bgResults", data.get(position).getDinner_pre_datas());
                        context.startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());

                    }
                }
            }
        });
        // Same tap routing for the dinner-post group.
        holder.dinnerPostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (data.get(position).getDinner_post_datas().size() != 0) {
                    if (data.get(position).getDinner_post_datas().size() == 1) {
                        String BGID = data.get(position).getDinner_post_datas().get(0).getServiceBgDataUUID();

                        //跳转到下一页面
                        Intent intent = new Intent(context, ResultPageActivity.class);
                        intent.putExtra("BGID", BGID);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, LogbookListActivity.class);
                        intent.putExtra("bgResults", data.get(position).getDinner_post_datas());
                        context.startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());

                    }
                }
            }
        });
        // Same tap routing for the bedtime group.
        holder.bedtimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (data.get(position).getBedtime_datas().size() != 0) {
                    if (data.get(position).getBedtime_datas().size() == 1) {
                        String BGID = data.get(position).getBedtime_datas().get(0).getServiceBgDataUUID();

                        //跳转到下一页面
                        Intent intent = new Intent(context, ResultPageActivity.class);
                        intent.putExtra("BGID", BGID);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, LogbookListActivity.class);
                        intent.putExtra("bgResults", data.get(position).getBedtime_datas());
                        context.startActivity(intent,
                                ActivityOptions.makeSceneTransitionAnimation(activity).toBundle());

                    }
                }
            }
        });


        // Returns the same view whether it was inflated or recycled, now fully rebound for this
        // position.
        return convertView;
    }

    /**
     * Caches one row's views so that rebinding skips findViewById. Each of the seven cells has a
     * background layout, a badge layout and badge text, a value text, a carb text, and medicine
     * and insulin icons, which gives 14 layouts, 21 cell texts plus day and date, and 14 icons.
     */
    class ViewHolder {
        RelativeLayout breakfastPreLayout, breakfastPreCountLayout, breakfastPostLayout, breakfastPostCountLayout, lunchPreLayout, lunchPreCountLayout, lunchPostLayout, lunchPostCountLayout, dinnerPreLayout, dinnerPreCountLayout, dinnerPostLayout, dinnerPostCountLayout, bedtimeLayout, bedtimeCountLayout;
        HorizontalScrollView hScrollView;
        TextView dayText, dateText, breakfastPreCountText, breakfastPreBgValue, breakfastPreCarb, breakfastPostCountText, breakfastPostBgValue, breakfastPostCarb, lunchPreCountText, lunchPreBgValue, lunchPreCarb, lunchPostCountText, lunchPostBgValue, lunchPostCarb, dinnerPreCountText, dinnerPreBgValue, dinnerPreCarb, dinnerPostCountText, dinnerPostBgValue, dinnerPostCarb, bedtimeCountText, bedtimeBgValue, bedtimeCarb;
        ImageView breakfastPreMedicineImg, breakfastPreInsulinImg, breakfastPostMedicineImg, breakfastPostInsulinImg, lunchPreMedicineImg, lunchPreInsulinImg,
                lunchPostMedicineImg, lunchPostInsulinImg, dinnerPreMedicineImg, dinnerPreInsulinImg, dinnerPostMedicineImg, dinnerPostInsulinImg,
                bedtimeMedicineImg, bedtimeInsulinImg;
    }

    /**
     * Forwards the header's scroll offsets to one row's scroll view. There is one instance per
     * inflated row, and all of them are registered on the same header.
     */
    class ScrollSyncListener implements CustomHScrollView.OnScrollChangedListener {
        /**
         * The row's scroll view that follows the header.
         */
        CustomHScrollView scrollView;//滑动视图

        public ScrollSyncListener(CustomHScrollView scrollView) {
            this.scrollView = scrollView;
        }

        @Override
        public void onScrollChanged2(int l, int t, int oldl, int oldt) {
            // l and t go to smoothScrollTo as the x and y targets, animating the row to the
            // header's position.
            scrollView.smoothScrollTo(l, t);
            // scrollCount is an adapter field shared by every listener. Only the first callback
            // delivered to any listener during the adapter's life saves the state, and the counter
            // keeps rising after that.
            if (scrollCount == 1) {//only one time
                // The previous offsets are handed to a newly created LogbookGridFragment instance
                // rather than to one already on screen. What saveScrollState does with them is
                // decided in that class.
                LogbookGridFragment logbookGridFragment = new LogbookGridFragment();
                logbookGridFragment.saveScrollState(oldl, oldt);
            }
            scrollCount++;

        }
    }

}
