/*
 * Country picker shown during sign-up. Three tappable rows act as a single-choice group whose
 * state lives in selectedCountry, and a Next button proceeds only once a row is chosen. initLayout
 * looks up the views, hides every check mark and wires all five clickable views to this activity,
 * so every tap arrives in onClick. A row click either selects that row, restyling all three rows
 * and enabling Next, or, if that row was already selected, clears the choice and greys Next again.
 * Next starts UserSignUpActivity with the chosen code as the "country" extra, and the back icon
 * finishes the activity.
 */
package com.ellelor.iglucopro.activity.signin;

import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.common.BasicActivity;

/**
 * @ClassName: WhereFromActicity
 * @Description: select country
 */
public class WhereFromActicity extends BasicActivity{

	/**
	 * Row containers; they receive the clicks and switch between the selected and unselected
	 * background drawables.
	 */
	private RelativeLayout usaLayout = null, canadaLayout = null, othersLayout = null;
	
	/**
	 * Row labels; the selected label is coloured bg_white and the others light_gray.
	 */
	private TextView usaText = null, canadaText = null, othersText = null;
	
	/**
	 * Check-mark icons; at most one is VISIBLE at a time, and it matches selectedCountry.
	 */
	private ImageView usaSelected = null, canadaSelected = null, othersSelected = null;
	
	/**
	 * Next button container; its background is shape_button_blue when a country is chosen and
	 * shape_button_gray when none is.
	 */
	private RelativeLayout nextLayout = null;
	
	private TextView nextText = null;
	
	private ImageView backIcon = null;
	
	/* country USA: 1  Canada: 2 Other: 3 unselected: 0*/
	private int selectedCountry = 0;
	
	/**
	 * No messages are handled on this page; the override is empty.
	 */
	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj,
			Message msg) {
		
	}

	@Override
	protected void initLayout() {
		
		this.setContentView(R.layout.activity_wherefrom);
		
		backIcon = (ImageView) findViewById(R.id.back);
		
		usaLayout = (RelativeLayout) findViewById(R.id.USA_rel);
		canadaLayout = (RelativeLayout) findViewById(R.id.canada_rel);
		othersLayout = (RelativeLayout) findViewById(R.id.others_rel);
		
		usaText = (TextView) findViewById(R.id.usa_txt);
		canadaText = (TextView) findViewById(R.id.canada_txt);
		othersText = (TextView) findViewById(R.id.others_txt);
		
		usaSelected = (ImageView) findViewById(R.id.usa_selected);
		canadaSelected = (ImageView) findViewById(R.id.canada_selected);
		othersSelected = (ImageView) findViewById(R.id.others_selected);
		
		nextLayout = (RelativeLayout) findViewById(R.id.next_rel);
		
		nextText = (TextView) findViewById(R.id.next_txt);
		
		// Starts with no row marked, which matches the initial selectedCountry of 0.
		usaSelected.setVisibility(View.GONE);
		canadaSelected.setVisibility(View.GONE);
		othersSelected.setVisibility(View.GONE);
		
		// This activity is the listener for every clickable view, so onClick dispatches each tap
		// by view id.
		usaLayout.setOnClickListener(this);
		canadaLayout.setOnClickListener(this);
		othersLayout.setOnClickListener(this);
		nextLayout.setOnClickListener(this);
		backIcon.setOnClickListener(this);
	}

	@Override
	protected void logic() {
		
	}

	public void onClick(View v) 
	{
		super.onClick(v);
		switch (v.getId()) {
		case R.id.USA_rel:

			// Tapping an unselected row selects it, and tapping the selected row again falls to
			// the else branch and clears the choice. Example: with selectedCountry at 2, a USA tap
			// gives 1, and a second USA tap gives 0.
			if (selectedCountry != 1) {
				selectedCountry = 1;

				// All three rows are restyled on each change, so the previously selected row is
				// reset without tracking which one it was.
				usaLayout
						.setBackground(getDrawable(R.drawable.country_bg_selected));
				canadaLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));
				othersLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));

				nextLayout.setBackground(getDrawable(R.drawable.shape_button_blue));

				usaSelected.setVisibility(View.VISIBLE);
				canadaSelected.setVisibility(View.GONE);
				othersSelected.setVisibility(View.GONE);

				usaText.setTextColor(getResources().getColor(R.color.bg_white));
				canadaText
						.setTextColor(getResources().getColor(R.color.light_gray));
				othersText
						.setTextColor(getResources().getColor(R.color.light_gray));

				nextText.setTextColor(getResources().getColor(R.color.bg_white));

			} else {
				// Deselect: every row, check mark and label returns to the unselected look and
				// Next is greyed, so Next taps are ignored until a row is picked again.
				selectedCountry = 0;
				
				usaLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));
				canadaLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));
				othersLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));

				nextLayout.setBackground(getDrawable(R.drawable.shape_button_gray));

				usaSelected.setVisibility(View.GONE);
				canadaSelected.setVisibility(View.GONE);
				othersSelected.setVisibility(View.GONE);

				usaText.setTextColor(getResources().getColor(R.color.light_gray));
				canadaText
						.setTextColor(getResources().getColor(R.color.light_gray));
				othersText
						.setTextColor(getResources().getColor(R.color.light_gray));

				// The disabled Next text colour is a hex literal rather than a colour resource;
				// all three deselect branches use the same value.
				nextText.setTextColor(Color.parseColor("#969aa2"));

			}
			break;
		case R.id.canada_rel:

			// Same toggle as the USA row, using code 2.
			if (selectedCountry != 2) {

				selectedCountry = 2;

				usaLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));
				canadaLayout
						.setBackground(getDrawable(R.drawable.country_bg_selected));
				othersLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));

				nextLayout.setBackground(getDrawable(R.drawable.shape_button_blue));

				usaSelected.setVisibility(View.GONE);
				canadaSelected.setVisibility(View.VISIBLE);
				othersSelected.setVisibility(View.GONE);

				usaText.setTextColor(getResources().getColor(R.color.light_gray));
				canadaText.setTextColor(getResources().getColor(R.color.bg_white));
				othersText
						.setTextColor(getResources().getColor(R.color.light_gray));

				nextText.setTextColor(getResources().getColor(R.color.bg_white));

			} else {
				selectedCountry = 0;

				usaLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));
				canadaLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));
				othersLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));

				nextLayout.setBackground(getDrawable(R.drawable.shape_button_gray));

				usaSelected.setVisibility(View.GONE);
				canadaSelected.setVisibility(View.GONE);
				othersSelected.setVisibility(View.GONE);

				usaText.setTextColor(getResources().getColor(R.color.light_gray));
				canadaText
						.setTextColor(getResources().getColor(R.color.light_gray));
				othersText
						.setTextColor(getResources().getColor(R.color.light_gray));

				nextText.setTextColor(Color.parseColor("#969aa2"));

			}
			break;
		case R.id.others_rel:

			// Same toggle, using code 3 for any other country.
			if (selectedCountry != 3) {
				selectedCountry = 3;

				usaLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));
				canadaLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));
				othersLayout
						.setBackground(getDrawable(R.drawable.country_bg_selected));

				nextLayout.setBackground(getDrawable(R.drawable.shape_button_blue));

				usaSelected.setVisibility(View.GONE);
				canadaSelected.setVisibility(View.GONE);
				othersSelected.setVisibility(View.VISIBLE);

				usaText.setTextColor(getResources().getColor(R.color.light_gray));
				canadaText
						.setTextColor(getResources().getColor(R.color.light_gray));
				othersText.setTextColor(getResources().getColor(R.color.bg_white));

				nextText.setTextColor(getResources().getColor(R.color.bg_white));

			} else {
				selectedCountry = 0;

				usaLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));
				canadaLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));
				othersLayout
						.setBackground(getDrawable(R.drawable.country_bg_unselect));

				nextLayout.setBackground(getDrawable(R.drawable.shape_button_gray));

				usaSelected.setVisibility(View.GONE);
				canadaSelected.setVisibility(View.GONE);
				othersSelected.setVisibility(View.GONE);

				usaText.setTextColor(getResources().getColor(R.color.light_gray));
				canadaText
						.setTextColor(getResources().getColor(R.color.light_gray));
				othersText
						.setTextColor(getResources().getColor(R.color.light_gray));

				nextText.setTextColor(Color.parseColor("#969aa2"));

			}

			break;
		case R.id.next_rel:

			// A selection of 0 means nothing is picked, so the tap does nothing; otherwise the
			// code 1, 2 or 3 is passed on as the int extra "country".
			if (selectedCountry != 0) {
				Intent signIntent = new Intent(WhereFromActicity.this,
						UserSignUpActivity.class);
				signIntent.putExtra("country", selectedCountry);
				startActivity(signIntent);
			}

			break;
		case R.id.back:

			// Leaves the picker without starting sign-up.
			finish();

			break;

		}
	}
	
}
