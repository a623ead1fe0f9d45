/*
 * Public-field record for one trend chart entry: a label, a measured value and type, a marked flag
 * and its list of BGData readings.
 */
package com.ellelor.iglucopro.customview.TrendsView;

import com.ellelor.iglucopro.activity.trends.data.BGData;

import java.util.List;

public class TrendItem {
    public String label;
    public int measureValue;

    public int measureType;

    public boolean isMarked;

    public List<BGData> bgDataList;
}
