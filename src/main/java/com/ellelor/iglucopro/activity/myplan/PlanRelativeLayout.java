/*
 * A compound view that inflates the view_plan layout into itself and exposes setters for its
 * children: a status image, a measure-point image, two text views, and the root layout's
 * background. Each setter forwards one value to its bound child, so callers can configure a plan
 * cell without using its layout ids.
 */
package com.ellelor.iglucopro.activity.myplan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;

public class PlanRelativeLayout extends RelativeLayout {
    private RelativeLayout rootRel;
    private ImageView planStatusImage;
    private ImageView planIsMeasurePointImage;
    private TextView planMeasureTimesTxt, planBgResultTxt;

    public PlanRelativeLayout(Context context) {
        // Chains to the three-argument constructor with null attributes and style 0, so inflation
        // and binding happen on every construction path.
        this(context, null);
    }

    public PlanRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlanRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Passing this as root attaches the inflated children to this layout, and the returned
        // view is this layout. bindViews must run before any setter is used.
        View v = LayoutInflater.from(context).inflate(R.layout.view_plan, this);
        bindViews(v);
    }

    private void bindViews(View v) {
        rootRel = (RelativeLayout) v.findViewById(R.id.plan_root_rel);
        planStatusImage = (ImageView) v.findViewById(R.id.plan_status_image);
        planIsMeasurePointImage = (ImageView) v.findViewById(R.id.plan_is_measure_point_image);
        planMeasureTimesTxt = (TextView) v.findViewById(R.id.plan_measure_times_txt);
        planBgResultTxt = (TextView) v.findViewById(R.id.plan_bg_result_txt);
    }

    public void setIsMeasurePointImageResource(int resId) {
        planIsMeasurePointImage.setImageResource(resId);
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE, as do the other visibility setters here.
     */
    public void setIsMeasurePointImageVisibility(int visibility) {
        planIsMeasurePointImage.setVisibility(visibility);
    }

    public void setPlanBgResultText(String value) {
        planBgResultTxt.setText(value);
    }

    public void setPlanBgResultTextVisibility(int visibility) {
        planBgResultTxt.setVisibility(visibility);
    }

    public void setPlanMeasureTimesText(String value) {
        planMeasureTimesTxt.setText(value);
    }

    public void setPlanMeasureTimesTextVisibility(int visibility) {
        planMeasureTimesTxt.setVisibility(visibility);
    }

    public void setPlanStatusImageResource(int resId) {
        planStatusImage.setImageResource(resId);
    }

    public void setPlanStatusImageVisibility(int visibility) {
        planStatusImage.setVisibility(visibility);
    }

    /**
     * Takes a color value, while setRootRelBackgroundResource takes a resource id. Passing one
     * where the other is expected shows a different background.
     */
    public void setRootRelBackground(int color) {
        rootRel.setBackgroundColor(color);
    }

    public void setRootRelBackgroundResource(int resId) {
        rootRel.setBackgroundResource(resId);
    }

}
