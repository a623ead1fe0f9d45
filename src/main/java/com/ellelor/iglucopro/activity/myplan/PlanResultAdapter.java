/*
 * Renders read-only rows of 8 cells showing plan completion and the status of measured values. For
 * each cell, getView checks whether the entry is planned and whether it has measurement data.
 * Measured cells are colored by colorCell from their last reading, compared against ranges read
 * from SPManager. Planned cells get a carry_out or carry_out_gray mark, and the rest stay white.
 * The ranges are reread on every colorCell call, so a change to them shows on the next redraw.
 */
package com.ellelor.iglucopro.activity.myplan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_MyPlan_Eidt;

import java.util.ArrayList;
import java.util.List;

public class PlanResultAdapter extends BaseAdapter {
    private Context context;
    private List<ArrayList<Data_TB_MyPlan_Eidt>> data = new ArrayList<>();
    /**
     * Reused across getView calls: index i holds cell i+1 of the row being built and is
     * overwritten on each call.
     */
    private RelativeLayout[] cellLayouts;
    private ImageView[] cellImages;
    private RelativeLayout cellLayout1, cellLayout2, cellLayout3, cellLayout4, cellLayout5, cellLayout6, cellLayout7, cellLayout8;
    private ImageView cellImage1, cellImage2, cellImage3, cellImage4, cellImage5, cellImage6, cellImage7, cellImage8;
    private float preMax, preMin, postMax, postMin;
    private int selectedIndex = 1;
    private LayoutInflater inflater;
    /**
     * Fixed low threshold checked before the range minimum, so values under it get their own color
     * whatever the configured minimum is.
     */
    private float warningFloat = 54f;

    public PlanResultAdapter(Activity activity, List<ArrayList<Data_TB_MyPlan_Eidt>> data) {
        this.context = activity;
        inflater = activity.getLayoutInflater();
        this.data = data;
        cellLayouts = new RelativeLayout[8];
        cellImages = new ImageView[8];
    }

    @Override
    public int getCount() {
        // One row per inner list. A null list yields 0 rows, and getItem returns null for it.
        return (data != null ? data.size() : 0);
    }

    @Override
    public Object getItem(int position) {

        return (data != null ? data.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = inflater.inflate(R.layout.item_myplan_white, null);
        cellLayout1 = (RelativeLayout) convertView.findViewById(R.id.rel_1);
        cellLayout2 = (RelativeLayout) convertView.findViewById(R.id.rel_2);
        cellLayout3 = (RelativeLayout) convertView.findViewById(R.id.rel_3);
        cellLayout4 = (RelativeLayout) convertView.findViewById(R.id.rel_4);
        cellLayout5 = (RelativeLayout) convertView.findViewById(R.id.rel_5);
        cellLayout6 = (RelativeLayout) convertView.findViewById(R.id.rel_6);
        cellLayout7 = (RelativeLayout) convertView.findViewById(R.id.rel_7);
        cellLayout8 = (RelativeLayout) convertView.findViewById(R.id.rel_8);
        cellImage1 = (ImageView) convertView.findViewById(R.id.image_1);
        cellImage2 = (ImageView) convertView.findViewById(R.id.image_2);
        cellImage3 = (ImageView) convertView.findViewById(R.id.image_3);
        cellImage4 = (ImageView) convertView.findViewById(R.id.image_4);
        cellImage5 = (ImageView) convertView.findViewById(R.id.image_5);
        cellImage6 = (ImageView) convertView.findViewById(R.id.image_6);
        cellImage7 = (ImageView) convertView.findViewById(R.id.image_7);
        cellImage8 = (ImageView) convertView.findViewById(R.id.image_8);
        cellLayouts[0] = cellLayout1;
        cellLayouts[1] = cellLayout2;
        cellLayouts[2] = cellLayout3;
        cellLayouts[3] = cellLayout4;
        cellLayouts[4] = cellLayout5;
        cellLayouts[5] = cellLayout6;
        cellLayouts[6] = cellLayout7;
        cellLayouts[7] = cellLayout8;
        cellImages[0] = cellImage1;
        cellImages[1] = cellImage2;
        cellImages[2] = cellImage3;
        cellImages[3] = cellImage4;
        cellImages[4] = cellImage5;
        cellImages[5] = cellImage6;
        cellImages[6] = cellImage7;
        cellImages[7] = cellImage8;

        // Every cell takes its entry at index i of the first inner list, data.get(0), so that list
        // needs at least 8 entries. There are four cases. Planned and measured gets the range
        // color and carry_out. Planned without data gets carry_out_gray on white. Unplanned but
        // measured gets the color and no image. Neither stays white with no image.
        for (int i = 0; i < 8; i++) {
            if (data.get(0).get(i).isPlaned() == 1) {
                if (data.get(0).get(i).isHasMeasureData()) {
                    colorCell(i, cellLayouts[i]);
                    cellImages[i].setImageResource(R.drawable.carry_out);
                } else {
                    cellImages[i].setImageResource(R.drawable.carry_out_gray);
                    cellLayouts[i].setBackgroundColor(Color.parseColor("#ffffff"));
                }
            } else {
                if (data.get(0).get(i).isHasMeasureData()) {
                    colorCell(i, cellLayouts[i]);
                } else {
                    cellLayouts[i].setBackgroundColor(Color.parseColor("#ffffff"));
                }
                cellImages[i].setImageResource(0);
            }
        }
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }


    // Colors the cell by the last measured value against the pre- or post-meal range of its time tag.
    private void colorCell(int position, RelativeLayout rela) {
        // Uses the last item of getDataList, so that list must be non-empty; size 0 gives index -1
        // and throws. The cast truncates the value, so 130.9 becomes 130 and counts as in range
        // when preMax is 130.
        int bgLevel_int = (int) data.get(0).get(position).getDataList().get(data.get(0).get(position).getDataList().size() - 1).getMeasureValue();
        int timeTag_int = data.get(0).get(position).getDataList().get(data.get(0).get(position).getDataList().size() - 1).getMeasureTimeTag();
        String colorStr = "#";
        preMin = SPManager.getBgRange().getPreMin();
        preMax = SPManager.getBgRange().getPreMax();
        postMin = SPManager.getBgRange().getPostMin();
        postMax = SPManager.getBgRange().getPostMax();

        Log.e("hss", "warning_float==" + warningFloat);

        // Time tags 1, 3, 5, 7, 10 and 11 are compared against the pre range, and every other tag
        // against the post range. The order of checks decides overlaps: above max comes first,
        // then below warningFloat, then below min. With preMin 70 and preMax 130: 140 gives
        // FB980A, 50 gives AD2121, 60 gives ED6555, and 100 gives 39C5A2.
        if (timeTag_int == 1 || timeTag_int == 3 || timeTag_int == 5 || timeTag_int == 7 || timeTag_int == 10 || timeTag_int == 11) {
            if (bgLevel_int > preMax) {
                colorStr += "FB980A";
            } else if (bgLevel_int < warningFloat) {
                colorStr += "AD2121";
            } else if (bgLevel_int < preMin) {
                colorStr += "ED6555";
            } else {
                colorStr += "39C5A2";
            }
        } else {
            if (bgLevel_int > postMax) {
                colorStr += "FB980A";
            } else if (bgLevel_int < warningFloat) {
                colorStr += "AD2121";
            } else if (bgLevel_int < postMin) {
                colorStr += "ED6555";
            } else {
                colorStr += "39C5A2";
            }
        }
        rela.setBackgroundColor(Color.parseColor(colorStr));
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

}
