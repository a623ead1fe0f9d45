/*
 * Binds a list of ComplicationBean items to list rows, each showing a title, an optional short
 * title and a box image that shows whether the item is checked. getView inflates the row layout
 * only when no recycled view is passed in, keeps the row's child views in a holder stored as the
 * view's tag, and then fills them from the item at that position. The constructor stores the
 * caller's list itself, not a copy, so the count and rows follow whatever that list holds.
 */
package com.ellelor.iglucopro.activity.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.datebase.ComplicationBean;

import java.util.List;

public class ComplicationAdapter extends BaseAdapter{
	
	private List<ComplicationBean> complications;
	private LayoutInflater inflater;
	
	public ComplicationAdapter(Context context, List<ComplicationBean> complications){
		this.inflater = LayoutInflater.from(context);
		this.complications = complications;
	}
	
	@Override
	public int getCount() {
		return complications.size();
	}

	@Override
	public Object getItem(int position) {
		return complications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the position itself, so an id names a slot in the list rather than a
		// particular item.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ComplicationViewHolder holder;
		// A null convertView means there is no row to reuse, so one is inflated and its views are
		// looked up once.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_complication, parent, false);
			holder = new ComplicationViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.txt_top);
			holder.shortTitle = (TextView) convertView.findViewById(R.id.txt_below);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.image_check);
			// Storing the holder as the tag lets a recycled row skip the findViewById lookups on
			// later calls.
			convertView.setTag(holder);
		}else{
			holder = (ComplicationViewHolder)convertView.getTag();
		}

		ComplicationBean complication = complications.get(position);
		holder.title.setText(complication.getTitle());
		holder.shortTitle.setText(complication.getShort_title());
		// hide the second line when there is no short title
		if(complication.getShort_title().equals("")){
			holder.shortTitle.setVisibility(View.GONE);
		}else{
			// Both branches set visibility because a recycled row may still be hidden from an
			// earlier item with an empty short title.
			holder.shortTitle.setVisibility(View.VISIBLE);
		}
		// Only the value 1 counts as checked; any other value draws the empty box.
		if(complication.getIsChecked() == 1){
			holder.checkIcon.setImageResource(R.drawable.check_box);
		}else{
			holder.checkIcon.setImageResource(R.drawable.default_box);
		}
		return convertView;
	}
	
	private class ComplicationViewHolder{
		TextView title;
		TextView shortTitle;
		ImageView checkIcon;
	}
}
