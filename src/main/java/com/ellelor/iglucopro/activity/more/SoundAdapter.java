/*
 * Binds ComplicationBean items to single-line rows for a sound list, showing a selection mark on
 * checked items and a divider under every row except the last. Rows are recycled the same way as
 * in the other list adapter: the layout is inflated only when no view is passed in, and its child
 * views are cached in a holder kept as the view's tag.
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

public class SoundAdapter extends BaseAdapter{
	
	private List<ComplicationBean> complications;
	private LayoutInflater inflater;
	
	public SoundAdapter(Context context, List<ComplicationBean> complications){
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SoundViewHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.item_sound, parent, false);
			holder = new SoundViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.txt_top);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.image_check);
			// The divider is a plain View, so only its visibility is changed.
			holder.divider = convertView.findViewById(R.id.view);
			convertView.setTag(holder);
		}else{
			holder = (SoundViewHolder)convertView.getTag();
		}

		ComplicationBean complication = complications.get(position);
		holder.title.setText(complication.getTitle());
		// A checked item gets the selected_sound image; resource 0 clears the image, so a recycled
		// row cannot keep a stale mark.
		if(complication.getIsChecked() == 1){
			holder.checkIcon.setImageResource(R.drawable.selected_sound);
		}else{
			holder.checkIcon.setImageResource(0);
		}
		// no divider below the last row
		if(position == complications.size() - 1){
			holder.divider.setVisibility(View.GONE);
		}else{
			// Set explicitly, because a recycled view may last have been the final row; with 3
			// items, only position 2 hides its divider.
			holder.divider.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	private class SoundViewHolder{
		TextView title;
		ImageView checkIcon;
		View divider;
	}
}
