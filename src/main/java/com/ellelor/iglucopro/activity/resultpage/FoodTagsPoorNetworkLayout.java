/*
 * Shows the fixed layout layout_foodtags_poor_network inside a RelativeLayout and has no behaviour
 * of its own.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;

public class FoodTagsPoorNetworkLayout extends RelativeLayout {
	private Context context;

	public FoodTagsPoorNetworkLayout(Context context) {
		super(context);
		if(!isInEditMode()) {
			this.context = context;
		}
		
	}

	public FoodTagsPoorNetworkLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only this constructor, the one used when the view is built from XML, inflates and adds the
	 * layout, without a parent. The other two leave the view empty.
	 */
	public FoodTagsPoorNetworkLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.layout_foodtags_poor_network, null);
		addView(view);
		if(!isInEditMode()) {
			this.context = context;
		}
	}

}
