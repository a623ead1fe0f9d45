/*
 * Shows the user's blood-glucose check plan for yesterday, today and tomorrow, along with a weight
 * value and an HbA1c value. onCreateView binds the views and styles today as the selected day.
 * Each onResume reloads the summary values, the weekly plan from SPManager and the readings from
 * TrendsDataManager. It then rebuilds three lists of eight slot entries, one per day, each entry
 * carrying the planned flag and that day's readings for its tag, and derives the progress rings
 * and a reminder message from them. onClick switches the shown day by reusing those lists and the
 * shared dayIndex, or opens the edit, trends or measurement screens.
 */
package com.ellelor.iglucopro.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.HbA1cActivity;
import com.ellelor.iglucopro.activity.WeightActivity;
import com.ellelor.iglucopro.activity.measure.BG1MeasureActivity;
import com.ellelor.iglucopro.activity.measure.BG5MeasureActivity;
import com.ellelor.iglucopro.activity.measure.BG5SMeasureActivity;
import com.ellelor.iglucopro.activity.more.userinfo.UserInfoHelper;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.device_manager.data.DeviceUpload;
import com.ellelor.iglucopro.activity.myplan.CompletedView;
import com.ellelor.iglucopro.activity.myplan.MyPlanEditActivity;
import com.ellelor.iglucopro.activity.myplan.PlanResultAdapter;
import com.ellelor.iglucopro.activity.resultpage.ManualInputActivity;
import com.ellelor.iglucopro.activity.setup.NoDeviceActicity;
import com.ellelor.iglucopro.activity.trends.Hba1cTrendsActivity;
import com.ellelor.iglucopro.activity.trends.TrendsDataManager;
import com.ellelor.iglucopro.activity.trends.WeightTrendsActivity;
import com.ellelor.iglucopro.activity.trends.data.HBA1CData;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.activity.trends.data.Weight;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_MyPlan_Eidt;
import com.ellelor.iglucopro.datebase.Data_TB_UserInfo;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyPlanFragment extends Fragment implements View.OnClickListener{
	private ImageView yesterdayIndicator,todayIndicator,tomorrowIndicator,addBloodImage;
	private TextView yesterdayLabel,todayLabel,tomorrowLabel,weightValueText,weightUnitText,hba1cValueText;
	private TextView remindTitle,remindContent;
	private ListView planListView;
	private CompletedView yesterdayProgress,todayProgress,tomorrowProgress;
	private PlanResultAdapter planAdapter ;
	/**
	 * Seven day lists indexed 0 to 6 in Calendar order from Sunday; position i in a day list is
	 * the slot whose tag is i+1, and onResume reads positions 0 to 7 of each.
	 */
	private ArrayList<ArrayList<Data_TB_MyPlan_Eidt>> weekPlan =new ArrayList<ArrayList<Data_TB_MyPlan_Eidt>>();
	/**
	 * Always holds the single day list being shown, because each day switch clears it before
	 * adding one list; it is the data handed to PlanResultAdapter.
	 */
	private ArrayList<ArrayList<Data_TB_MyPlan_Eidt>> displayLists = new ArrayList<ArrayList<Data_TB_MyPlan_Eidt>>();
	/**
	 * 0 is yesterday, 1 today and 2 tomorrow; it outlives onResume, so a re-entered screen lists
	 * the day that was last picked.
	 */
	private int dayIndex = 1;
	/**
	 * Rebuilt on every onResume with exactly eight entries (tags 1 to 8); onClick shows these
	 * lists without reloading.
	 */
	private ArrayList<Data_TB_MyPlan_Eidt> yesterdayPlans = new ArrayList<Data_TB_MyPlan_Eidt>();
	private ArrayList<Data_TB_MyPlan_Eidt> todayPlans = new ArrayList<Data_TB_MyPlan_Eidt>();
	private ArrayList<Data_TB_MyPlan_Eidt> tomorrowPlans = new ArrayList<Data_TB_MyPlan_Eidt>();
	/**
	 * Readings from the recent week; filtered per day window and tag to fill each slot's data
	 * list.
	 */
	private ArrayList<Data_TB_BGResult> bgResultList;
	private Data_TB_UserInfo userInfo;
	/**
	 * The whole reading cache; used only to tell how long ago the last reading was when the recent
	 * week has none.
	 */
	List<Data_TB_BGResult> bgResults;
	/**
	 * Filled by loadSummary; onClick uses its size to choose between the trends screen and the
	 * entry screen.
	 */
	private ArrayList<Weight> weights;
	private ArrayList<HBA1CData> hba1cList;
	//google analytics
	private Tracker tracker;
	/**
	 * Kept so showDialog can dismiss a previous dialog before opening a new one.
	 */
	private MessageDialog dialog;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		View myPlan = inflater.inflate(R.layout.activity_myplanblank, container,false);
		todayProgress = (CompletedView)myPlan.findViewById(R.id.tasks_view2);
		yesterdayProgress= (CompletedView)myPlan.findViewById(R.id.tasks_view1);
		tomorrowProgress= (CompletedView)myPlan.findViewById(R.id.tasks_view3);
		remindTitle = (TextView)myPlan.findViewById(R.id.remind_title);
		remindContent = (TextView)myPlan.findViewById(R.id.remind_content);
		yesterdayLabel = (TextView)myPlan.findViewById(R.id.txt_1);
		todayLabel = (TextView)myPlan.findViewById(R.id.txt_2);
		tomorrowLabel = (TextView)myPlan.findViewById(R.id.txt_3);
		yesterdayIndicator = (ImageView)myPlan.findViewById(R.id.image_1);
		todayIndicator = (ImageView)myPlan.findViewById(R.id.image_2);
		tomorrowIndicator = (ImageView)myPlan.findViewById(R.id.image_3);
		weightValueText = (TextView)myPlan.findViewById(R.id.txt_weight_value);
		hba1cValueText = (TextView)myPlan.findViewById(R.id.txt_hba1c_value);
		weightUnitText = (TextView)myPlan.findViewById(R.id.txt_weight_unit);
		addBloodImage = (ImageView)myPlan.findViewById(R.id.addblood_img);
		myPlan.findViewById(R.id.lin_tomorrow).setOnClickListener(this);
		myPlan.findViewById(R.id.lin_today).setOnClickListener(this);
		myPlan.findViewById(R.id.lin_yesterday).setOnClickListener(this);
		yesterdayProgress.setProgress(2);
		todayProgress.setProgress(4);
		tomorrowProgress.setProgress(6);
		// Starts with today styled as selected (dark, larger text, indicator shown) to match the
		// initial dayIndex of 1; the same styling appears in the today branch of onClick.
		todayLabel.setTextColor(Color.parseColor("#333333"));
		todayLabel.setTextSize(16);
		todayIndicator.setVisibility(View.VISIBLE);
		yesterdayLabel.setTextColor(Color.parseColor("#999999"));
		yesterdayLabel.setTextSize(15);
		yesterdayIndicator.setVisibility(View.INVISIBLE);
		tomorrowLabel.setTextColor(Color.parseColor("#999999"));
		tomorrowLabel.setTextSize(15);
		tomorrowIndicator.setVisibility(View.INVISIBLE);
		todayProgress.setmRingColor(Color.parseColor("#22A0F9"));
		todayProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
		yesterdayProgress.setmRingColor(Color.parseColor("#BEBEBE"));
		yesterdayProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
		tomorrowProgress.setmRingColor(Color.parseColor("#BEBEBE"));
		tomorrowProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
		myPlan.findViewById(R.id.rel_edit).setOnClickListener(this);
		planListView = (ListView)myPlan.findViewById(R.id.list_plan);
		myPlan.findViewById(R.id.weight).setOnClickListener(this);
		myPlan.findViewById(R.id.Hba1c).setOnClickListener(this);
		addBloodImage.setOnClickListener(this);
		// The tracker needs the fragment to be attached to its activity; onClick sends one event
		// per tap through it.
		tracker = ((MyApplication)getActivity().getApplication()).getTracker();
		return myPlan;
	}
	
	/**
	 * Weight text changes only when a non-empty unit is stored. Values are shown as stored when
	 * the unit is "lbs" and go through the pound-to-kilogram conversion for any other unit. If
	 * there are no weight records, the user profile weight is used instead. With no unit, the
	 * weight text is left as it was.
	 */
	private void loadSummary(){
		weights = TrendsDataManager.loadWeightRecords();
		if (SPManager.getUnit()!=null&&!SPManager.getUnit().getWeight().equals("")){
			weightUnitText.setText(SPManager.getUnit().getWeight());
			// The first record is the one shown; with none, the code falls back to userInfo, and
			// with neither the text stays unchanged.
			if (weights.size()>0){
				if (SPManager.getUnit().getWeight().equals("lbs")){
					weightValueText.setText(""+weights.get(0).getWeightValue());
				}else{
					weightValueText.setText(""+Method.getWeight_formLbtoKg(weights.get(0).getWeightValue()));
				}
			}else if (userInfo!=null){
				if (SPManager.getUnit().getWeight().equals("lbs")){
					weightValueText.setText(""+userInfo.getWeight());
				}else {
					weightValueText.setText(""+Method.getWeight_formLbtoKg(userInfo.getWeight()));
				}
			}
		}
		
		hba1cList = TrendsDataManager.loadHba1cRecords(false);
		// Shows the first HbA1c record's value, or "--" when the list is empty.
		hba1cValueText.setText(hba1cList.size()>0?""+hba1cList.get(0).getAoneCValue():"--");
	}


	@Override
	public void onResume() {
		Log.e("MyPlanFragment", "onResume-----------");
		// userInfo must be loaded before loadSummary, which falls back to its weight, and before
		// the reminders, which read its nickname.
		userInfo = new Data_TB_UserInfo();
		if (userInfo!=null){
			userInfo = UserInfoHelper.getInstance(getActivity()).loadUserInfo(getActivity());
		}
		//load weight and hba1c
		loadSummary();	
		//load myplan
		weekPlan = SPManager.getPlan();
		TrendsDataManager.loadBgResults();
		bgResults = TrendsDataManager.getBgResults();
		// The cast requires the returned list to be an ArrayList at runtime; otherwise it throws
		// ClassCastException.
		bgResultList = (ArrayList<Data_TB_BGResult>) TrendsDataManager.recentWeekBgResults();
		
		long timeID = System.currentTimeMillis()/1000;
        // The cached reading times are local seconds (UTC plus the zone offset), so the day
        // boundaries are local midnights on that scale, matching the local day of week that
        // Calendar gives below.
        long localNow = timeID + (long) (Method.getTimeZone() * 3600);
        // Example: localNow 100000 gives 100000 % 86400 = 13600, so todayStart is 86400 and
        // todayEnd is 172799, and yesterday spans 0 to 86399.
        long todayStart = localNow-(localNow%(86400));
        long todayEnd = todayStart + 86400 - 1;
        long yesterdayStart = todayStart-(86400);
        long yesterdayEnd = todayStart-1;
        // The loops below append, so without clearing, entries from an earlier resume would pile
        // up and the index 0 to 7 checks would read stale slots.
        yesterdayPlans.clear();
        todayPlans.clear();
        tomorrowPlans.clear();
        if (displayLists!=null){
        	displayLists.clear();
        }else{
        	displayLists = new ArrayList<ArrayList<Data_TB_MyPlan_Eidt>>();
        }
		
		// The plan counts as present when day 0 and its first slot exist; the loop then reads
		// positions 0 to 7 of three day lists, so each of those lists must hold at least eight
		// entries.
		if( weekPlan!=null && weekPlan.get(0)!=null && weekPlan.get(0).get(0) != null) {
			Log.e("hss", "has plan");
			Calendar c = Calendar.getInstance();    
        	// DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives 0 to 6, the weekPlan
        	// index.
        	int dayofWeek = c.get(Calendar.DAY_OF_WEEK)-1;
        	for (int i=0;i<8;i++){
        		int nowInfo = 0;
        		int tag = 0;
        		int yesterdayInfo = 0;
        		int tommorrowInfo = 0;
        		
        		// Wraps Sunday back to Saturday: dayofWeek 0 gives 6.
        		yesterdayInfo = (dayofWeek-1<0)?6:(dayofWeek-1);
        		// A new entry copies only the planned flag, so attaching readings below leaves
        		// weekPlan's stored entries untouched.
        		Data_TB_MyPlan_Eidt yesterdayPlan = new Data_TB_MyPlan_Eidt(weekPlan.get(yesterdayInfo).get(i).isPlaned());
        		yesterdayPlan.setDataList(TrendsDataManager.filterBgResultsByTimeAndTag(bgResultList, yesterdayStart, yesterdayEnd, i+1));
        		// True only for a non-null, non-empty list; updateProgress and the reminder checks
        		// depend on this flag.
        		yesterdayPlan.setHasMeasureData(yesterdayPlan.getDataList()!=null&&yesterdayPlan.getDataList().size()>0);
        		yesterdayPlan.setTag(i+1);
        		yesterdayPlans.add(yesterdayPlan);
        		
        		tag = i + 1;
        		nowInfo = dayofWeek;
        		Data_TB_MyPlan_Eidt todayPlan = new Data_TB_MyPlan_Eidt(weekPlan.get(nowInfo).get(i).isPlaned());
        		todayPlan.setDataList(TrendsDataManager.filterBgResultsByTimeAndTag(bgResultList, todayStart, todayEnd, tag));
        		todayPlan.setHasMeasureData(todayPlan.getDataList()!=null&&todayPlan.getDataList().size()>0);
        		todayPlan.setTag(tag);
        		todayPlans.add(todayPlan);
        		
        		// Wraps Saturday forward to Sunday: dayofWeek 6 gives 0.
        		tommorrowInfo = (dayofWeek+1>6)?0:(dayofWeek+1);
        		Data_TB_MyPlan_Eidt tommorrowPlan = new Data_TB_MyPlan_Eidt(weekPlan.get(tommorrowInfo).get(i).isPlaned());
        		// Tomorrow can have no readings yet, so its ring shows 0 whenever any slot is
        		// planned.
        		tommorrowPlan.setDataList(null);
        		tommorrowPlan.setHasMeasureData(false);
        		tommorrowPlan.setTag(tag);
        		tomorrowPlans.add(tommorrowPlan);
        	}
        	
        	/*
        	 * set progress
        	 */
			todayProgress.setVisibility(View.VISIBLE);
			yesterdayProgress.setVisibility(View.VISIBLE);
			tomorrowProgress.setVisibility(View.VISIBLE);
			// A zero sum of the eight planned flags hides that day's ring; the next two checks do
			// the same for yesterday and tomorrow.
			if ((todayPlans.get(0).isPlaned()+todayPlans.get(1).isPlaned()+todayPlans.get(2).isPlaned()+todayPlans.get(3).isPlaned()+todayPlans.get(4).isPlaned()+todayPlans.get(5).isPlaned()+todayPlans.get(6).isPlaned()+todayPlans.get(7).isPlaned())==0){
				todayProgress.setVisibility(View.INVISIBLE);
			}
			if ((yesterdayPlans.get(0).isPlaned()+yesterdayPlans.get(1).isPlaned()+yesterdayPlans.get(2).isPlaned()+yesterdayPlans.get(3).isPlaned()+yesterdayPlans.get(4).isPlaned()+yesterdayPlans.get(5).isPlaned()+yesterdayPlans.get(6).isPlaned()+yesterdayPlans.get(7).isPlaned())==0){
				yesterdayProgress.setVisibility(View.INVISIBLE);
			}
			if ((tomorrowPlans.get(0).isPlaned()+tomorrowPlans.get(1).isPlaned()+tomorrowPlans.get(2).isPlaned()+tomorrowPlans.get(3).isPlaned()+tomorrowPlans.get(4).isPlaned()+tomorrowPlans.get(5).isPlaned()+tomorrowPlans.get(6).isPlaned()+tomorrowPlans.get(7).isPlaned())==0){
				tomorrowProgress.setVisibility(View.INVISIBLE);
			}
			
			// The reminder checks run in sequence, and a later match overwrites an earlier
			// message. The three checks after this if/else sit outside it, so they can replace
			// even the no-plan message.
			if (!hasAnyPlan()){
				remindTitle.setVisibility(View.VISIBLE);
				remindTitle.setText(getString(R.string.no_plan_set));
				remindContent.setVisibility(View.VISIBLE);
				remindContent.setText(getString(R.string.study_showed));
			}else{
			/*
        	 * when there is no plan today
        	 */
			if ((todayPlans.get(0).isPlaned()+todayPlans.get(1).isPlaned()+todayPlans.get(2).isPlaned()+todayPlans.get(3).isPlaned()+todayPlans.get(4).isPlaned()+todayPlans.get(5).isPlaned()+todayPlans.get(6).isPlaned()+todayPlans.get(7).isPlaned())==0){
				remindTitle.setVisibility(View.VISIBLE);
				remindTitle.setText(getString(R.string.Hello)+" "+userInfo.getNickName());
				remindContent.setVisibility(View.VISIBLE);
				remindContent.setText(getString(R.string.You_donnot_have));
			}
			// Counts today's slots whose flag is exactly 1. Example: slots with tags 1, 2 and 5
			// planned give "3" in the message.
			int PlanNumber = 0;
			for (int i=0;i<todayPlans.size();i++){
				if (todayPlans.get(i).isPlaned()==1){
					PlanNumber++;
				}
			}
			if (PlanNumber>0){
				remindTitle.setVisibility(View.VISIBLE);
				remindTitle.setText(getString(R.string.Hello)+" "+userInfo.getNickName());
				remindContent.setVisibility(View.VISIBLE);
				remindContent.setText(getString(R.string.youhave)+" "+PlanNumber+" "+getString(R.string.planned_checks));
			}
		}
			/*
			 * list plan
			 */
			if (dayIndex==1){
				displayLists.clear();
				displayLists.add(todayPlans);
				planAdapter = new PlanResultAdapter(getActivity(),displayLists);
				planAdapter.setSelectedIndex(4);
				planListView.setAdapter(planAdapter);
			}else if (dayIndex==0){
				displayLists.clear();
				displayLists.add(yesterdayPlans);
				planAdapter = new PlanResultAdapter(getActivity(),displayLists);
				planAdapter.setSelectedIndex(4);
				planListView.setAdapter(planAdapter);
			}else if (dayIndex==2){
				displayLists.clear();
				displayLists.add(tomorrowPlans);
				planAdapter = new PlanResultAdapter(getActivity(),displayLists);
				planAdapter.setSelectedIndex(4);
				planListView.setAdapter(planAdapter);
			}
			// Runs after all three lists are built, since each ring is computed from its list.
			updateProgress(yesterdayProgress,yesterdayPlans);
			updateProgress(todayProgress,todayPlans);
			updateProgress(tomorrowProgress,tomorrowPlans);
			// DAY_OF_WEEK minus 2 is yesterday's weekPlan index. Sunday (1) gives -1, which wraps
			// to 6, the same value as yesterdayInfo in the loop.
			c = Calendar.getInstance();
			dayofWeek = c.get(Calendar.DAY_OF_WEEK);
			dayofWeek -=2;
			int yesterday = (dayofWeek<0)?6:dayofWeek;
			// Fires when yesterday had planned slots, none of them measured, and at least one
			// missed slot is not planned on every other weekday.
			if(hasUnmeasuredPlan(yesterdayPlans) && !isOtherDaysPlanned(yesterdayPlans, weekPlan, yesterday))  {
				remindTitle.setVisibility(View.VISIBLE);
				remindTitle.setText(getString(R.string.dont_worry));
				remindContent.setVisibility(View.VISIBLE);
				remindContent.setText(getString(R.string.whenyoumissed));
			}
			// Fires when a planned pair from yesterday was only half measured; it runs after the
			// missed-plan check, so this message wins when both match.
			if (hasPairedGap(yesterdayPlans)){
				remindTitle.setVisibility(View.VISIBLE);
				remindTitle.setText(getString(R.string.the_importents));
				remindContent.setVisibility(View.VISIBLE);
				remindContent.setText(getString(R.string.Paired_SMBG));
			}
			// Readings exist but none fall in the recent week; the size check on bgResults also
			// guards the read of its last element below.
			if (bgResultList.size()==0&&bgResults.size()>0){
				remindTitle.setVisibility(View.VISIBLE);
				// Whole days since the most recent cached reading (the last element, as the cache is
				// sorted oldest first), counted back from today's start and rounded up. For example,
				// a reading 1.5 days before todayStart gives ceil(1.5) = 2.
				int howDay = (int) Math.ceil(((todayStart-bgResults.get(bgResults.size()-1).getMeasureTime()))/(float)(24*60*60));
				remindTitle.setText(getString(R.string.you_last)+" "+howDay+" "+getString(R.string.days_ago));
				remindContent.setVisibility(View.VISIBLE);
				remindContent.setText(getString(R.string.itis_general));
			}
		}else{
			Log.e("hss", "no plan");
			//没有设置计划，也显示血糖检测数据
			for (int i=0;i<8;i++){
				int tag = 0;
        		
        		// Entries are flagged 0 so readings are still listed per slot, while the rings and
        		// planned counts treat every slot as unplanned.
        		Data_TB_MyPlan_Eidt yesterdayPlan = new Data_TB_MyPlan_Eidt(0);
        		yesterdayPlan.setDataList(TrendsDataManager.filterBgResultsByTimeAndTag(bgResultList, yesterdayStart, yesterdayEnd, i+1));
        		yesterdayPlan.setHasMeasureData(yesterdayPlan.getDataList()!=null&&yesterdayPlan.getDataList().size()>0);
        		yesterdayPlan.setTag(i+1);
        		yesterdayPlans.add(yesterdayPlan);
        		
        		tag = i + 1;
        		Data_TB_MyPlan_Eidt todayPlan = new Data_TB_MyPlan_Eidt(0);
        		todayPlan.setDataList(TrendsDataManager.filterBgResultsByTimeAndTag(bgResultList, todayStart, todayEnd, tag));
        		todayPlan.setHasMeasureData(todayPlan.getDataList()!=null&&todayPlan.getDataList().size()>0);
        		todayPlan.setTag(tag);
        		todayPlans.add(todayPlan);
        		
        		Data_TB_MyPlan_Eidt tommorrowPlan = new Data_TB_MyPlan_Eidt(0);
        		tommorrowPlan.setDataList(null);
        		tommorrowPlan.setHasMeasureData(false);
        		tommorrowPlan.setTag(tag);
        		tomorrowPlans.add(tommorrowPlan);
			}
			if (dayIndex==1){
				displayLists.clear();
				displayLists.add(todayPlans);
				planAdapter = new PlanResultAdapter(getActivity(),displayLists);
				planAdapter.setSelectedIndex(4);
				planListView.setAdapter(planAdapter);
			}else if (dayIndex==0){
				displayLists.clear();
				displayLists.add(yesterdayPlans);
				planAdapter = new PlanResultAdapter(getActivity(),displayLists);
				planAdapter.setSelectedIndex(4);
				planListView.setAdapter(planAdapter);
			}else if (dayIndex==2){
				displayLists.clear();
				displayLists.add(tomorrowPlans);
				planAdapter = new PlanResultAdapter(getActivity(),displayLists);
				planAdapter.setSelectedIndex(4);
				planListView.setAdapter(planAdapter);
			}
			// Without a stored plan, the message is always the no-plan text and all three rings
			// are hidden.
			remindTitle.setVisibility(View.VISIBLE);
			remindTitle.setText(getString(R.string.no_plan_set));
			remindContent.setVisibility(View.VISIBLE);
			remindContent.setText(getString(R.string.study_showed));
			yesterdayProgress.setVisibility(View.INVISIBLE);
			todayProgress.setVisibility(View.INVISIBLE);
			tomorrowProgress.setVisibility(View.INVISIBLE);
		}
		
		// super.onResume runs last, after every view update above.
		super.onResume();
	}
	
	//判断有没有设置过计划
	private boolean hasAnyPlan() {
		// True if any slot on days 0 to 6 has a flag of 1. The break leaves only the inner loop,
		// so scanning goes on, but the result cannot change back.
		boolean hasPlan = false;
    	int plan = 0;
    	for (int i=0;i<7;i++){
    		for (int j=0;j<weekPlan.get(i).size();j++){
    			if (weekPlan.get(i).get(j).isPlaned()==1){
    				plan = 1;
    				hasPlan = true;
    				break;
    			}
    		}
    	}
    	if (plan==1){
    		hasPlan = true;
    	}
		return hasPlan;
	}
	
	
	//昨天有没有计划 并且昨天没有测量血糖
	private boolean hasUnmeasuredPlan(ArrayList<Data_TB_MyPlan_Eidt> yesterdayList) {
		// True only when at least one slot is planned and no planned slot has readings. Example:
		// tags 1 and 3 planned with only 3 measured gives false; neither measured gives true; an
		// empty list gives false.
		boolean result = false;
		for (int i=0;i<yesterdayList.size();i++){
			if (yesterdayList.get(i).isPlaned()==1){
				result = true;
				if (yesterdayList.get(i).isHasMeasureData()){
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	//其余天有没有计划
	//除了过去一天有其他天是没有计划的
	private boolean isOtherDaysPlanned(ArrayList<Data_TB_MyPlan_Eidt> yesterdayList,ArrayList<ArrayList<Data_TB_MyPlan_Eidt>> weekPlan,int todayIndex) {
		// Returns false as soon as any planned but unmeasured slot is unplanned on some other
		// weekday, skipping the index passed in (yesterday's, at the call site). With no missed
		// slots or an empty list it stays true. The tag minus 1 is used as the slot position, so
		// tags must be 1 or more.
		boolean result = true;
		
		for(Data_TB_MyPlan_Eidt plan:yesterdayList) {
			if(plan.isPlaned()==1 && !plan.isHasMeasureData()) {
				for(int i=0; i<7; i++) {
					if(i != todayIndex && weekPlan.get(i).get(plan.getTag()-1).isPlaned()!=1) {
						result = false;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Reads the stored devices and keeps every device whose type is neither BG5 nor BG1, plus only
	 * the first BG5 and the first BG1 in list order. It returns the type of the one with the
	 * latest connect time, or "" when nothing is stored. deviceList cannot be empty there, since
	 * each stored device lands in one of the three groups.
	 */
	private String getLatestDeviceType(){
		ArrayList<DeviceUpload> devices = new ArrayList<DeviceUpload>();
		ArrayList<DeviceUpload> devices5 = new ArrayList<DeviceUpload>();
		ArrayList<DeviceUpload> devices1 = new ArrayList<DeviceUpload>();
		CommCloudDevice commDevice = new CommCloudDevice();
		devices = commDevice.getDevicesListFromDB();
		if (devices.size()>0){
			devices5.clear();
			devices1.clear();
			ArrayList<DeviceUpload> deviceList = new ArrayList<DeviceUpload>();
			for (DeviceUpload upload : devices){
				if (upload.getDeviceType().equals("BG5")){
					devices5.add(upload);
				}else if (upload.getDeviceType().equals("BG1")){
					devices1.add(upload);
				}else{
					deviceList.add(upload);
				}
			}
				if (devices5.size()>0){
					deviceList.add(devices5.get(0));
				}
				if (devices1.size()>0){
					deviceList.add(devices1.get(0));
				}
			// Returning order2 minus order1 sorts newest first. Example: times 100 and 200 compare
			// to 200 - 100 = 100, a positive value, so the 100 entry goes after the 200 entry.
			Collections.sort(deviceList, new Comparator() {
				public int compare(Object o1, Object o2) {
					DeviceUpload order1 = (DeviceUpload) o1;
					DeviceUpload order2 = (DeviceUpload) o2;
					return (int)(order2.getLastConnectTime()-order1.getLastConnectTime());
				}
			});
			return deviceList.get(0).getDeviceType();
		}else{
			return "";
		}
	}
	
	/**
	 * Uses the same selection and sort as getLatestDeviceType, then returns the device id only
	 * when the newest entry is of type "BG5S", and "" otherwise.
	 */
	private String getBg5sDeviceId(){
		ArrayList<DeviceUpload> devices = new ArrayList<DeviceUpload>();
		ArrayList<DeviceUpload> devices5 = new ArrayList<DeviceUpload>();
		ArrayList<DeviceUpload> devices1 = new ArrayList<DeviceUpload>();
		CommCloudDevice commDevice = new CommCloudDevice();
		devices = commDevice.getDevicesListFromDB();
		if (devices.size()>0){
			devices5.clear();
			devices1.clear();
			ArrayList<DeviceUpload> deviceList = new ArrayList<DeviceUpload>();
			for (DeviceUpload upload : devices){
				if (upload.getDeviceType().equals("BG5")){
					devices5.add(upload);
				}else if (upload.getDeviceType().equals("BG1")){
					devices1.add(upload);
				}else{
					deviceList.add(upload);
				}
			}
				if (devices5.size()>0){
					deviceList.add(devices5.get(0));
				}
				if (devices1.size()>0){
					deviceList.add(devices1.get(0));
				}
			Collections.sort(deviceList, new Comparator() {
				public int compare(Object o1, Object o2) {
					DeviceUpload order1 = (DeviceUpload) o1;
					DeviceUpload order2 = (DeviceUpload) o2;
					return (int)(order2.getLastConnectTime()-order1.getLastConnectTime());
				}
			});
			if (deviceList.get(0).getDeviceType().equals("BG5S")){
				return deviceList.get(0).getmDeviceId();
			}else{
				return "";
			}
		}else{
			return "";
		}
	}

	//昨天成对计划的时间点中有没有只测了其中一个（需要配对测量）
	private boolean hasPairedGap(ArrayList<Data_TB_MyPlan_Eidt> yesterdayList) {
		// Checks the slot pairs at positions 0-1, 2-3 and 4-5 (tags 1-2, 3-4, 5-6); positions 6
		// and 7 are never paired. Example: both slots of a pair planned, with only the first
		// measured, returns true.
		boolean pairWrong =false; 
		for (int i=0;i<6;i+=2){
			if (yesterdayList.get(i).isPlaned()==1&&yesterdayList.get(i+1).isPlaned()==1){
				if ((!yesterdayList.get(i).isHasMeasureData()&&yesterdayList.get(i+1).isHasMeasureData())
						||(yesterdayList.get(i).isHasMeasureData()&&!yesterdayList.get(i+1).isHasMeasureData())){
					pairWrong = true;
					break;
				}
			}
		}
		return pairWrong;
	}

	/**
	 * Sets the ring to the share of planned slots that have readings: 4 planned with 3 measured
	 * gives 0.75. With nothing planned it gives 0, which avoids dividing by zero.
	 */
	private void updateProgress(CompletedView progress,ArrayList<Data_TB_MyPlan_Eidt> PlanList){
		int planCount = 0;
		int testNumber = 0;
		for (Data_TB_MyPlan_Eidt eidt :PlanList){
			if (eidt.isPlaned()==1){
				planCount++;
				if (eidt.isHasMeasureData()){
					testNumber++;
				}
			}
		}
		progress.setProgressPercentage(planCount==0?0:(testNumber*1.0f)/planCount);
	}

	/**
	 * Day taps set dayIndex, put that day's list from the last onResume into displayLists, attach
	 * a new adapter, and move the dark label, indicator and blue ring to the chosen day. Other
	 * taps send an analytics event and open a screen.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;
		Bundle b = new Bundle();
		switch (v.getId()){
			case R.id.lin_yesterday:
				tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Plan_yesterday").build());
				dayIndex = 0;
				displayLists.clear();
				displayLists.add(yesterdayPlans);
				planAdapter = new PlanResultAdapter(getActivity(),displayLists);
				// The new adapter is notified before it is attached; setAdapter below is what
				// makes the list show it.
				planAdapter.notifyDataSetChanged();
				planAdapter.setSelectedIndex(4);
				planListView.setAdapter(planAdapter);
				yesterdayLabel.setTextColor(Color.parseColor("#333333"));
				yesterdayLabel.setTextSize(16);
				yesterdayIndicator.setVisibility(View.VISIBLE);
				tomorrowLabel.setTextColor(Color.parseColor("#999999"));
				tomorrowLabel.setTextSize(15);
				tomorrowIndicator.setVisibility(View.INVISIBLE);
				todayLabel.setTextColor(Color.parseColor("#999999"));
				todayLabel.setTextSize(15);
				todayIndicator.setVisibility(View.INVISIBLE);
				yesterdayProgress.setmRingColor(Color.parseColor("#22A0F9"));
				yesterdayProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
				todayProgress.setmRingColor(Color.parseColor("#BEBEBE"));
				todayProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
				tomorrowProgress.setmRingColor(Color.parseColor("#BEBEBE"));
				tomorrowProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
				// Ring colours changed above, so each ring is invalidated to redraw with them.
				yesterdayProgress.invalidate();
				todayProgress.invalidate();
				tomorrowProgress.invalidate();
				break;
			case R.id.lin_tomorrow:
				tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Plan_tomorrow").build());
				dayIndex = 2;
				displayLists.clear();
				displayLists.add(tomorrowPlans);
				planAdapter = new PlanResultAdapter(getActivity(),displayLists);
				planAdapter.setSelectedIndex(4);
				planListView.setAdapter(planAdapter);
				tomorrowLabel.setTextColor(Color.parseColor("#333333"));
				tomorrowLabel.setTextSize(16);
				tomorrowIndicator.setVisibility(View.VISIBLE);
				todayLabel.setTextColor(Color.parseColor("#999999"));
				todayLabel.setTextSize(15);
				todayIndicator.setVisibility(View.INVISIBLE);
				yesterdayLabel.setTextColor(Color.parseColor("#999999"));
				yesterdayLabel.setTextSize(15);
				yesterdayIndicator.setVisibility(View.INVISIBLE);
				tomorrowProgress.setmRingColor(Color.parseColor("#22A0F9"));
				tomorrowProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
				todayProgress.setmRingColor(Color.parseColor("#BEBEBE"));
				todayProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
				yesterdayProgress.setmRingColor(Color.parseColor("#BEBEBE"));
				yesterdayProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
				yesterdayProgress.invalidate();
				todayProgress.invalidate();
				tomorrowProgress.invalidate();
				break;
			case R.id.lin_today:
				tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Plan_today").build());
				dayIndex = 1;
				displayLists.clear();
				displayLists.add(todayPlans);
				planAdapter = new PlanResultAdapter(getActivity(),displayLists);
				planAdapter.setSelectedIndex(4);
				planListView.setAdapter(planAdapter);
				todayLabel.setTextColor(Color.parseColor("#333333"));
				todayLabel.setTextSize(16);
				todayIndicator.setVisibility(View.VISIBLE);
				yesterdayLabel.setTextColor(Color.parseColor("#999999"));
				yesterdayLabel.setTextSize(15);
				yesterdayIndicator.setVisibility(View.INVISIBLE);
				tomorrowLabel.setTextColor(Color.parseColor("#999999"));
				tomorrowLabel.setTextSize(15);
				tomorrowIndicator.setVisibility(View.INVISIBLE);
				todayProgress.setmRingColor(Color.parseColor("#22A0F9"));
				todayProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
				yesterdayProgress.setmRingColor(Color.parseColor("#BEBEBE"));
				yesterdayProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
				tomorrowProgress.setmRingColor(Color.parseColor("#BEBEBE"));
				tomorrowProgress.setmRingBgColor(Color.parseColor("#E8E8E8"));
				yesterdayProgress.invalidate();
				todayProgress.invalidate();
				tomorrowProgress.invalidate();
				break;
			case R.id.rel_edit:
				startActivity(new Intent(getActivity(),MyPlanEditActivity.class));
				tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Plan_editPlan").build());
				break;
			case R.id.weight:
				tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Plan_weight").build());
				// weights comes from the last loadSummary run; with records the trends screen
				// opens, otherwise the entry screen.
				intent = weights.size()>0?new Intent(getActivity(),WeightTrendsActivity.class) :new Intent(getActivity(),WeightActivity.class);
				startActivity(intent);
				break;
			case R.id.Hba1c:
				tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Plan_HbA1C").build());
				intent = hba1cList.size()>0?new Intent(getActivity(),Hba1cTrendsActivity.class) : new Intent(getActivity(),HbA1cActivity.class);
				startActivity(intent);
				break;
			case R.id.addblood_img:
				tracker.send(new HitBuilders.EventBuilder().setCategory("click_event").setAction("Plan_RecordGlucose").build());
	    		// A manual status of 1 opens manual entry and skips the device lookup altogether.
	    		if (UserSPUtil.getManualStatus(getActivity())==1){
	    			intent = new Intent(getActivity(),ManualInputActivity.class);
	    			startActivity(intent);
	    		}else{
	    			// This holds the newest device's type string, or "" when no device is stored.
	    			String deviceId = getLatestDeviceType();
	    			if (deviceId.equals("BG1")){
	    				intent = new Intent(getActivity(),BG1MeasureActivity.class);
						startActivity(intent);
	    			}else if (deviceId.equals("BG5")){
	    				// The BG5 path needs Bluetooth on; otherwise a dialog asks the user to
	    				// turn it on and nothing opens.
	    				if (Method.isBluetoothEnabled()){
	    					intent = new Intent(getActivity(),BG5MeasureActivity.class);
							startActivity(intent);
						}else{
							showDialog(getActivity().getResources().getString(R.string.turn_on_bluetooth), getActivity().getResources().getString(R.string.turn_on_bluetooth_msg));
						}
	    			}else if (deviceId.equals("BG5S")){
	    				// The BG5S screen receives the id under the "DeviceId" extra;
	    				// getBg5sDeviceId repeats the device query to find it.
	    				Intent intentBG5s = new Intent(getActivity(),BG5SMeasureActivity.class);
	    				intentBG5s.putExtra("DeviceId", getBg5sDeviceId());
	    				getActivity().startActivity(intentBG5s);
	    			}else{
	    				// An unrecognised device type and no device at all both lead to
	    				// NoDeviceActicity.
	    				if (!deviceId.equals("")){
	                        intent = new Intent(getActivity(),NoDeviceActicity.class);
	        				startActivity(intent);
	                    }else{
	                        intent = new Intent(getActivity(),NoDeviceActicity.class);
	    					startActivity(intent);
	                    }
	    			}
	    		}
	    		break;
		}
	}

	/**
	 * Dismisses any earlier dialog, then shows a new one. An empty title leaves the dialog's
	 * default title, and the OK button only dismisses the dialog.
	 */
	private void showDialog(String title, String text) {
		if(dialog != null){
			dialog.dismiss();
		}
		dialog = new MessageDialog(getActivity());
		if (!title.equals("")) {
			dialog.setTitle(title);
		}
		dialog.setMessage(text);
		dialog.setPositiveButton(getActivity().getString(R.string.OK), new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
