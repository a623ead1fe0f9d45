/*
 * Lists the alarm tone names from a string array as checkable rows and marks the one given by the
 * "select_position" extra. Tapping a row checks only that row and plays its tone. Save returns the
 * chosen position with RESULT_OK, while the delete button closes without a result. Closing always
 * plays a slide animation.
 */
package com.ellelor.iglucopro.activity.more;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.ListViewFitter;
import com.ellelor.iglucopro.datebase.ComplicationBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 显示所选的声音风格
 */
public class SoundListActivity extends BasicActivity {
	private ListView listView;
	private List<ComplicationBean> complications = new ArrayList<ComplicationBean>();
	private List<String> toneNames;
	private SoundAdapter adapter;
	/**
	 * Row to return on save. It starts from the extra and is replaced by each tap.
	 */
	private int selectedPosition;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_soundlist);
		findViewById(R.id.rel_save).setOnClickListener(this);
		findViewById(R.id.rel_delete).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listView);
		// Each tone name becomes a bean with an empty second field and a check flag of 0.
		toneNames = Arrays.asList(getResources().getStringArray(R.array.alarm_tones));
		for (int i = 0; i < toneNames.size(); i++) {
			ComplicationBean bean = new ComplicationBean(toneNames.get(i), "", 0);
			complications.add(bean);
		}
		adapter = new SoundAdapter(SoundListActivity.this, complications);
		listView.setAdapter(adapter);
		ListViewFitter.fitHeight(listView);
		// A missing extra gives 0, so the first tone is checked. A value of -1 checks no row, and
		// if nothing is tapped, save returns -1.
		selectedPosition = getIntent().getIntExtra("select_position", 0);
		if (getIntent().getIntExtra("select_position", 0) != -1) {
			complications.get(selectedPosition).setIsChecked(1);
			adapter = new SoundAdapter(SoundListActivity.this, complications);
			listView.setAdapter(adapter);
			ListViewFitter.fitHeight(listView);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				selectedPosition = position;
				// Clears every other row's flag so only one tone is checked at a time.
				for (int i = 0; i < complications.size(); i++) {
					if (i == position) {
						complications.get(position).setIsChecked(1);
					} else {
						complications.get(i).setIsChecked(0);
					}
				}
				// Builds and sets a new adapter and refits the list height so the changed check
				// marks are shown.
				adapter = new SoundAdapter(SoundListActivity.this, complications);
				listView.setAdapter(adapter);
				ListViewFitter.fitHeight(listView);
				// Plays the tapped tone at once through a new MediaPlayer.
				MediaPlayer.create(SoundListActivity.this, getToneResId(position)).start();
			}
		});
	}

	/**
	 * Maps rows 0 to 9 to raw tone resources in the order of the names array; any other position
	 * falls back to bubbles.
	 */
	private int getToneResId(int position) {
		switch (position) {
		case 0:
			return R.raw.bubbles;
		case 1:
			return R.raw.charming_bell;
		case 2:
			return R.raw.dew_drops;
		case 3:
			return R.raw.flowers;
		case 4:
			return R.raw.good_news;
		case 5:
			return R.raw.harmonics;
		case 6:
			return R.raw.on_time;
		case 7:
			return R.raw.pure_bell;
		case 8:
			return R.raw.tickety_tock;
		case 9:
			return R.raw.whistle;
		}

		return R.raw.bubbles;
	}

	@Override
	protected void logic() {

	}

	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj, Message msg) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_delete:
			finish();
			break;
		case R.id.rel_save:
			Intent i = new Intent();
			// -1 is Activity.RESULT_OK; the caller receives the selected row index under the same
			// extra key it sent.
			i.putExtra("select_position", selectedPosition);
			setResult(-1, i);
			finish();
			break;
		}
		super.onClick(v);
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the slide animation on every close, whether from save, delete or system back.
		overridePendingTransition(R.anim.activity_down_to_up, R.anim.activity_up_to_down);
	}

}
