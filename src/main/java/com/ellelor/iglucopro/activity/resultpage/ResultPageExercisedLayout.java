/*
 * Lets the user rate exercise intensity on a seek bar and shows an exercise time supplied by the
 * host. Seek bar progress from 0 to 100 falls into bands, each mapped to a code stored in
 * intensity. setIntensity maps a code back to a progress value, which runs the same listener
 * again. bindActivity must run before the seek bar first changes, because the listener sends an
 * analytics event through tracker.
 */
package com.ellelor.iglucopro.activity.resultpage;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;

public class ResultPageExercisedLayout extends RelativeLayout {
	private SeekBar seekBar = null;
	private TextView intensityText = null;
	private TextView durationText = null;
	private TextView intensityLabel = null;
	private TextView exercisedLabel = null;
	private TextView exercisedTimeText = null;
	private RelativeLayout inputTimeLayout = null;

	/**
	 * Intensity code: 1 light, 2 moderate, 3 hard, 4 none. It starts at 4, which matches a seek
	 * bar at 0.
	 */
	private int intensity = 4;

	private Context context;
	private Activity activity;

	private Tracker tracker;

	public ResultPageExercisedLayout(Context context) {
		super(context);
		if (!this.isInEditMode()) {
			this.context = context;
		}
	}

	public ResultPageExercisedLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		final View view = LayoutInflater.from(context).inflate(
				R.layout.layout_exercised, null);
		this.addView(view);
		if (!this.isInEditMode()) {
			this.context = context;
			this.initViews(view);

		}
	}

	public ResultPageExercisedLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private void initViews(View view) {
		this.seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		this.inputTimeLayout = (RelativeLayout) view
				.findViewById(R.id.inputtime_rel);
		this.intensityText = (TextView) view
				.findViewById(R.id.exercisedintensity_txt);
		this.durationText = (TextView) view.findViewById(R.id.duration);
		this.intensityLabel = (TextView) view.findViewById(R.id.intensity_txt);
		this.exercisedLabel = (TextView) view.findViewById(R.id.exercised_txt);
		this.exercisedTimeText = (TextView) view
				.findViewById(R.id.exercised_time);

		this.exercisedTimeText.setTypeface(MyApplication.typefaceLight);
		this.exercisedLabel.setTypeface(MyApplication.typefaceMedium);
		this.durationText.setTypeface(MyApplication.typefaceLight);
		this.intensityLabel.setTypeface(MyApplication.typefaceLight);
		this.intensityText.setTypeface(MyApplication.typefaceMedium);

		this.seekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Sends an event on every progress change, including changes made through
						// setIntensity, not only when the user drags.
						ResultPageExercisedLayout.this.tracker.send(new HitBuilders.EventBuilder()
								.setCategory("click_event").setAction("Result_ExerciseIntensity")
								.build());
						// Bands: 0 gives 4 with a blank label, 1-33 gives 1, 34-66 gives 2 and
						// 67-100 gives 3. For example, progress 50 falls in 34-66, so intensity
						// becomes 2.
						if (progress == 0) {
							ResultPageExercisedLayout.this.intensity = 4;
							ResultPageExercisedLayout.this.intensityText
									.setText("");
						} else if (progress > 0 && progress <= 33) {
							ResultPageExercisedLayout.this.intensity = 1;
							ResultPageExercisedLayout.this.intensityText
									.setText(ResultPageExercisedLayout.this
											.getResources().getString(
													R.string.exercised_light));
						} else if (progress > 33 && progress <= 66) {
							ResultPageExercisedLayout.this.intensity = 2;
							ResultPageExercisedLayout.this.intensityText
									.setText(ResultPageExercisedLayout.this
											.getResources()
											.getString(
													R.string.exercised_moderate));
						} else if (progress > 66 && progress <= 100) {
							ResultPageExercisedLayout.this.intensity = 3;
							ResultPageExercisedLayout.this.intensityText
									.setText(ResultPageExercisedLayout.this
											.getResources().getString(
													R.string.exercised_hard));
						}
					}
				});
	}

	public Activity bindActivity(final Activity activity) {
		this.activity = activity;
		this.tracker = ((MyApplication) activity.getApplication()).getTracker();

		return activity;
	}

	public void setExercisedTimeText(String time) {
		this.exercisedTimeText.setText(time);
	}

	/**
	 * Returns the container of the time input, not a time value.
	 */
	public RelativeLayout getExercisedTime() {
		return this.inputTimeLayout;
	}

	public int getIntensity() {
		return this.intensity;
	}

	/**
	 * Moves the seek bar to the top of the code's band (0, 33, 66 or 100) and sets the label. The
	 * intensity field itself is updated by the listener, but only when the progress actually
	 * changes. Codes outside 1-4 change nothing.
	 */
	public void setIntensity(int intensity) {

		switch (intensity) {

		case 4:
			this.intensityText.setText("");
			this.seekBar.setProgress(0);
			break;
		case 1:
			this.intensityText.setText(this.getResources().getString(
					R.string.exercised_light));
			this.seekBar.setProgress(33);
			break;
		case 2:
			this.intensityText.setText(this.getResources().getString(
					R.string.exercised_moderate));
			this.seekBar.setProgress(66);
			break;
		case 3:
			this.intensityText.setText(this.getResources().getString(
					R.string.exercised_hard));
			this.seekBar.setProgress(100);
			break;
		}
	}

}
