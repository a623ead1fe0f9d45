/*
 * Builds a settings menu whose rows mostly send an analytics click event and open another
 * activity. Two sections, prescriptions and settings and privacy, expand and collapse through
 * HiddenAnimUtils, using heights measured once in onCreateView and later re-read when a section
 * collapses. onResume refreshes the user's name, profile completion text, avatar, active
 * prescription counts and the meal-times red dots every time the screen returns. The static
 * headImage lets loadHeadImage change the avatar without a reference to the fragment.
 */
package com.ellelor.iglucopro.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.more.DailyRemindersActivity;
import com.ellelor.iglucopro.activity.more.HealthProfileActivity;
import com.ellelor.iglucopro.activity.more.MyInsulinPrescriptionActivity;
import com.ellelor.iglucopro.activity.more.MyMedicinePrescriptionActivity;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.activity.more.account.AccountActivity;
import com.ellelor.iglucopro.activity.more.bgrange.TargetRangeActivity;
import com.ellelor.iglucopro.activity.more.contactus.ContactUsActivity;
import com.ellelor.iglucopro.activity.more.control_solution_testing.CSTAddDeviceActivity;
import com.ellelor.iglucopro.activity.more.control_solution_testing.StartCSTTestingActivity;
import com.ellelor.iglucopro.activity.more.device_manager.GlucometersActivity;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.faq.FAQActivity;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.AboutUsActivity;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.MealTimesActivity;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.Terms_And_Conditions;
import com.ellelor.iglucopro.activity.more.settingsandprivacy.unit.UnitsActivty;
import com.ellelor.iglucopro.activity.more.sharereport.ShareReportExcelActivity;
import com.ellelor.iglucopro.activity.resultpage.medicine.MedicineQuery;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.util.HiddenAnimUtils;
import com.ellelor.iglucopro.util.Method;

import java.io.File;

public class SettingsFragment extends Fragment implements View.OnClickListener{
	private RelativeLayout prescriptionsBtn;
	private RelativeLayout settingsPrivacyBtn;
	private LinearLayout medicineLayout;
	private LinearLayout insulinLayout;
	private LinearLayout mealTimesLayout;
	private LinearLayout settingsPart2;
	private LinearLayout prescriptionPart1;
	private ImageView prescriptionArrow;
	private ImageView settingsRedDot;
	private ImageView mealTimeRedDot;
	
	private ImageView privacyArrow;
	private View part1View;
	private View part2View;
	private TextView progressText;
	
	/**
	 * Counts of active type 1 and type 2 prescriptions, recomputed in each onResume.
	 */
	private int medicineCount = 0;
	private int insulinCount = 0;
	
	/**
	 * 0 means collapsed and 1 expanded; onClick reads it to pick the animation direction and flips
	 * it.
	 */
	private int prescriptionsExpanded = 0;
	private int settingsExpanded = 0;
	/**
	 * Static so loadHeadImage can reach it; each onCreateView overwrites it with the newest view.
	 */
	private static ImageView headImage;
	private TextView nameText;
	
	private TextView medicineKindsText;
	private TextView insulinKindsText;

	/**
	 * Pixel heights from measurement, converted to dip before they go to HiddenAnimUtils.
	 */
	private int part1Height;
	private int part2Height;
	
	private CommCloudDevice cloudDevice;

	private Tracker analyticsTracker;
	private Data_TB_UserInfo userInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings, container, false);
		
		prescriptionsBtn = (RelativeLayout)view.findViewById(R.id.rel_prescriptions);
		settingsPrivacyBtn = (RelativeLayout)view.findViewById(R.id.rel_settings_and_privacy);
		medicineLayout = (LinearLayout)view.findViewById(R.id.lin_medicine);
		insulinLayout = (LinearLayout)view.findViewById(R.id.lin_insulin);
		mealTimesLayout = (LinearLayout)view.findViewById(R.id.lin_meal_times);
		settingsPart2 = (LinearLayout)view.findViewById(R.id.lin_part2);
		prescriptionPart1 = (LinearLayout)view.findViewById(R.id.lin_part1);
		prescriptionArrow = (ImageView)view.findViewById(R.id.image_prescription_on);
		settingsRedDot = (ImageView)view.findViewById(R.id.image_setandp_red);
		mealTimeRedDot = (ImageView)view.findViewById(R.id.image_mealtime_red);
		
		privacyArrow = (ImageView)view.findViewById(R.id.image_privacy_on);
		part1View = view.findViewById(R.id.view_part1);
		part2View = view.findViewById(R.id.view_part2);
		
		progressText = (TextView)view.findViewById(R.id.txt_progress);
		
		// part2View starts hidden while part1View starts visible; part1View is later shown only
		// while prescriptions are collapsed.
		part2View.setVisibility(View.GONE);

		nameText = (TextView)view.findViewById(R.id.txt_name);
	    headImage = (ImageView)view.findViewById(R.id.image_head);
		
		medicineKindsText = (TextView)view.findViewById(R.id.txt_medicine_kinds);
		insulinKindsText = (TextView)view.findViewById(R.id.txt_insulin_kinds);
		
		prescriptionsBtn.setOnClickListener(this);
		settingsPrivacyBtn.setOnClickListener(this);

		view.findViewById(R.id.target_range).setOnClickListener(this);
		view.findViewById(R.id.rel_prescriptions).setOnClickListener(this);
		view.findViewById(R.id.share_report).setOnClickListener(this);
		view.findViewById(R.id.daily_reminders).setOnClickListener(this);
		view.findViewById(R.id.account).setOnClickListener(this);
		view.findViewById(R.id.contact_us).setOnClickListener(this);
		view.findViewById(R.id.rel_settings_and_privacy).setOnClickListener(this);
		view.findViewById(R.id.lin_medicine).setOnClickListener(this);
		view.findViewById(R.id.lin_insulin).setOnClickListener(this);
		view.findViewById(R.id.lin_meal_times).setOnClickListener(this);
		
		view.findViewById(R.id.units_of_measurement).setOnClickListener(this);
		view.findViewById(R.id.terms_and_conditions).setOnClickListener(this);
		view.findViewById(R.id.personal_health_data_guide).setOnClickListener(this);
		view.findViewById(R.id.about_us).setOnClickListener(this);
		view.findViewById(R.id.rel_head).setOnClickListener(this);
		view.findViewById(R.id.how_to_use).setOnClickListener(this);
		view.findViewById(R.id.my_glucometers).setOnClickListener(this);

		view.findViewById(R.id.cst_test).setOnClickListener(this);

        // measure the collapsible sections while visible to get their full heights
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        
        prescriptionPart1.setVisibility(View.VISIBLE);
        settingsPart2.setVisibility(View.VISIBLE);
        prescriptionPart1.measure(w, h);
        part1Height = prescriptionPart1.getMeasuredHeight();   
        settingsPart2.measure(w, h);
        part2Height = settingsPart2.getMeasuredHeight();
        // Hidden again after measuring, so both sections start collapsed, matching the expanded
        // flags of 0.
        prescriptionPart1.setVisibility(View.GONE);
        settingsPart2.setVisibility(View.GONE);
		// The tracker must be set here because most onClick branches send events through it.
		analyticsTracker = ((MyApplication) getActivity().getApplication()).getTracker();
        return view;
	}
	/**
	 * Loads the path with a circle crop through the application context. headImage is set only by
	 * onCreateView, so that must have run first.
	 */
	public static void loadHeadImage(String ImagePath)
	{
		Glide.with(MyApplication.getContext()).load(ImagePath).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(SettingsFragment.headImage);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A newly constructed object is never null, so this block always runs, and loadUserInfo
		// replaces the placeholder.
		userInfo = new Data_TB_UserInfo();
		if (userInfo != null)
		{
			userInfo = UserInfoHelper.getInstance(getActivity()).loadUserInfo(getActivity());
			nameText.setText(userInfo.getNickName());
			// Smoking set (not -1) and complications not "[]" gives 100%. Exactly one of the two
			// gives 85%, and neither gives 70%. For example, smoking 0 with complications "[]"
			// shows 85%.
			if ((userInfo.getSmoking() != -1) && (!userInfo.getComplicationStr().equals("[]")) )
			{
				progressText.setText("Complete your profile (100% done)");
			}
			else if ((userInfo.getSmoking() != -1) && userInfo.getComplicationStr().equals("[]") ||
					(userInfo.getSmoking() == -1) && !userInfo.getComplicationStr().equals("[]"))
			{
				progressText.setText("Complete your profile (85% done)");
			}
			else
			{
				progressText.setText("Complete your profile (70% done)");
			}
		}

		// An empty logo URL leaves the avatar as it is. Otherwise a non-empty local path that
		// exists on disk is preferred, and the URL is the fallback.
		if (!userInfo.getLogoUrl().equals(""))
		{

			if (!userInfo.getLogoPath().equals(""))
			{
				File temp = new File(userInfo.getLogoPath());
				if (temp.exists())
					Glide.with(this).load(userInfo.getLogoPath()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(headImage);
				else
					Glide.with(this).load(userInfo.getLogoUrl()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(headImage);
			}
			else
			{
				Glide.with(this).load(userInfo.getLogoUrl()).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(headImage);
			}
        }

        // Shown in brackets, so 2 active medicines display as "(2)".
        medicineCount = MedicineQuery.getInstance(getActivity()).getActivePrescriptionsType1().size();
        insulinCount = MedicineQuery.getInstance(getActivity()).getActivePrescriptionsType2().size();
        medicineKindsText.setText("(" + medicineCount + ")");
        insulinKindsText.setText("(" + insulinCount + ")");
        
        // The dots show only while the meal-times change flag is 1 and the dot has not been
        // clicked. Tapping meal times sets the clicked flag, so the dots disappear on the next
        // onResume.
        if (SPManager.getIsChangeMealTime() == 1 && SPManager.getIsfristclickReddot() == 0)
        {
        	mealTimeRedDot.setVisibility(View.VISIBLE);
        	settingsRedDot.setVisibility(View.VISIBLE);
        }
        else
        {
        	mealTimeRedDot.setVisibility(View.GONE);
        	settingsRedDot.setVisibility(View.GONE);
        }
	}

	@Override
	public void onClick(View v) {

		Intent intent;
		Bundle bundle = new Bundle();
		
		switch(v.getId()){
		case R.id.lin_meal_times:    //meal times
            // Set before leaving, so the onResume on return hides both red dots.
            SPManager.setIsfristclickReddot(1);
            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("More_MealTimes").build());
			intent = new Intent(getActivity(), MealTimesActivity.class);
			startActivity(intent);
			break;
			
		case R.id.target_range:
            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("More_TargetRange").build());
			intent = new Intent(getActivity(),  TargetRangeActivity.class);
			startActivity(intent);
			break;
			
		case R.id.rel_prescriptions:
			if(prescriptionsExpanded == 0){
				prescriptionArrow.setImageResource(R.drawable.collapse);
				// Expands by the measured height in dip and hides the divider, which shows only
				// while collapsed.
				HiddenAnimUtils.newInstance(getActivity(), prescriptionPart1, Method.px2dip(getActivity(), part1Height)).toggle();
				part1View.setVisibility(View.GONE);
				prescriptionsExpanded = 1;
			} else {
				// A negative height collapses the section. part1Height is then re-read from the
				// section's laid-out height so the next expand uses it.
				HiddenAnimUtils.newInstance(getActivity(), prescriptionPart1, -Method.px2dip(getActivity(), part1Height)).toggle();
				part1Height = prescriptionPart1.getHeight();
				prescriptionArrow.setImageResource(R.drawable.expand);	
				part1View.setVisibility(View.VISIBLE);
				prescriptionsExpanded = 0;
			}
			break;
			
			case R.id.lin_medicine:
				analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Prescription_Medicine").build());
				intent = new Intent(getActivity(),  MyMedicinePrescriptionActivity.class);
				startActivity(intent);
				break;
			case R.id.lin_insulin:
				analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Prescription_Insulin").build());
				intent = new Intent(getActivity(),  MyInsulinPrescriptionActivity.class);
				startActivity(intent);
				break;

			case R.id.rel_settings_and_privacy:
					if(settingsExpanded == 0){
						privacyArrow.setImageResource(R.drawable.collapse);
						// Same expand and collapse handling as prescriptions, but no divider is
						// toggled and the height is re-read after the arrow changes.
						HiddenAnimUtils.newInstance(getActivity(), settingsPart2, 
								Method.px2dip(getActivity(), part2Height)).toggle();
						settingsExpanded = 1;
					} else {
						HiddenAnimUtils.newInstance(getActivity(), settingsPart2, 
								-Method.px2dip(getActivity(), part2Height)).toggle();
						privacyArrow.setImageResource(R.drawable.expand);	
						part2Height = settingsPart2.getHeight();
						settingsExpanded = 0;
					}
				break;

			case R.id.share_report:
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("shareReport").build());
				intent = new Intent(getActivity(),  ShareReportExcelActivity.class);
				startActivity(intent);
				break;

			case R.id.daily_reminders:
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("DailyReminders").build());
				intent = new Intent(getActivity(),  DailyRemindersActivity.class);
				startActivity(intent);
				break;



			case R.id.contact_us:
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("contactUs").build());
				intent = new Intent(getActivity(), ContactUsActivity.class);
				startActivity(intent);
				break;
				
			case R.id.units_of_measurement:
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("More_Units").build());
				intent = new Intent(getActivity(), UnitsActivty.class);
				startActivity(intent);
				break;
				
			case R.id.terms_and_conditions:
				intent = new Intent(getActivity(), Terms_And_Conditions.class);
				startActivity(intent);
				break;
				
			case R.id.about_us:
				intent = new Intent(getActivity(), AboutUsActivity.class);
				startActivity(intent);
				break;
			case R.id.rel_head:
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("More_HealthProfile").build());
				intent = new Intent(getActivity(), HealthProfileActivity.class);
				startActivity(intent);
				break;
			case R.id.account:
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Account").build());
				intent = new Intent(getActivity(), AccountActivity.class);
				startActivity(intent);
				break;
			case R.id.how_to_use:
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("FAQ").build());
				intent = new Intent(getActivity(), FAQActivity.class);
				startActivity(intent);
				break;
			case R.id.cst_test:
				analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("CST").build());
				cloudDevice = new CommCloudDevice(getActivity());
				Log.d("zw", "最后设备 = " + CommCloudDevice.getLastDeviceType());
				// An empty last device type opens the add-device screen. Any other value opens the
				// testing screen and passes the type as the "deviceType" extra.
				String deviceType = CommCloudDevice.getLastDeviceType();
				if(deviceType.equals("")){
					intent = new Intent(getActivity(), CSTAddDeviceActivity.class);
				}else{
					intent = new Intent(getActivity(), StartCSTTestingActivity.class);
					intent.putExtra("deviceType", deviceType);
				}
				startActivity(intent);
				break;
			case R.id.my_glucometers:
				analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("MyMeters").build());
				// Like most rows, this one logs its click event before starting the activity;
				// terms and conditions and about us send no event.
				intent = new Intent(getActivity(), GlucometersActivity.class);
				startActivity(intent);
				break;
		}
		
	}

	
}
