/*
 * Runs the app's main screen: a bottom tab bar of radio buttons switches among four fragments,
 * each added once and then hidden or shown, and an extra button opens a popup for adding a record.
 * On start, logic builds the fragments, checks the opening tab and starts background threads: an
 * HbA1c download, plus either a transfer-status request or, when a usable status is already
 * stored, the glucose and weight syncs and the token, device and config fetches. Replies from
 * those jobs arrive on a static handler that refreshes the history fragment. The activity also
 * uploads unsynced glucose records and stores the server IDs returned for them and their
 * medication and exercise entries. The lifecycle hooks start the notification service, toggle a
 * badge, and ask for confirmation on the back key.
 */
package com.ellelor.iglucopro;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.ellelor.iglucopro.activity.history.HistoryFragment;
import com.ellelor.iglucopro.activity.history.dao.HistoryDataQuery;
import com.ellelor.iglucopro.activity.more.device_manager.data.CommCloudDevice;
import com.ellelor.iglucopro.activity.more.util.NotificationService;
import com.ellelor.iglucopro.activity.signin.GuideActivity;
import com.ellelor.iglucopro.activity.trends.TrendsDataSync;
import com.ellelor.iglucopro.activity.trends.WeightSyncTask;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.customview.AddRecordPopup;
import com.ellelor.iglucopro.datebase.DataBaseTools;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult;
import com.ellelor.iglucopro.datebase.Data_TB_Exercised;
import com.ellelor.iglucopro.datebase.Data_TB_RecordMeds;
import com.ellelor.iglucopro.fragment.DiscoverFragment;
import com.ellelor.iglucopro.fragment.MyPlanFragment;
import com.ellelor.iglucopro.fragment.SettingsFragment;
import com.ellelor.iglucopro.net.CommCloudConfig;
import com.ellelor.iglucopro.net.CommCloudUser;
import com.ellelor.iglucopro.net.NetManager;
import com.ellelor.iglucopro.net.RequestApi;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.sync.BgDataSyncer;
import com.ellelor.iglucopro.util.Method;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.json.JSONTokener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BasicActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

	private RadioGroup tabGroup;
	private RadioButton tabMyPlan;
	private RadioButton tabHistory;
	private RadioButton tabDiscover;
	private RadioButton tabSettings;
	private RadioButton addButton;

	AddRecordPopup popup;

	private MyPlanFragment myPlanFragment = null;
	private HistoryFragment historyFragment = null;
	private DiscoverFragment discoverFragment = null;
	private SettingsFragment settingsFragment = null;

	private MessageHandler transferHandler;
	private MessageDialog exitDialog;
	private CommCloudUser cloudUser;
	private DataBaseTools dataBaseTools;

	/**
	 * Badge whose visibility is set on every onResume from the meal-time flags kept in SPManager.
	 */
	private ImageView redDot = null;

	/**
	 * Copy of SPManager.getIsChangeMealTime() taken in onResume; the value 1 is what can make the
	 * badge appear.
	 */
	private int changeMealTime;

	/**
	 * Set to 1 to 4 by onCheckedChanged, matching My Plan, History, Discover and Settings.
	 */
	private int currentTab = 1;
	private boolean isFromSetup = false;
	/**
	 * Starts as a blank Fragment that is never added, so the first switch hides a fragment the
	 * manager does not hold.
	 */
	private Fragment currentFragment = new Fragment();

	/**
	 * Builds, but does not commit, the transaction that makes targetFragment the only visible tab;
	 * the caller must commit it. The first visit adds the fragment under its class name as tag,
	 * which is the key restoreTabs searches for after the activity is recreated; later visits only
	 * hide the current fragment and show the target.
	 */
	private FragmentTransaction switchFragment(Fragment targetFragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (!targetFragment.isAdded()) {
			if (currentFragment != null) {
				transaction.hide(currentFragment);
			}
			transaction.add(R.id.main_content, targetFragment, targetFragment.getClass().getName());
		} else {
			transaction.hide(currentFragment)
					.show(targetFragment);
		}
		currentFragment = targetFragment;
		return transaction;
	}

	/**
	 * Reuses tab fragments that the fragment manager restored and hides them, so logic shows
	 * exactly one.
	 */
	private void restoreTabs() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		Fragment restored = manager.findFragmentByTag(MyPlanFragment.class.getName());
		if (restored != null) {
			myPlanFragment = (MyPlanFragment) restored;
			transaction.hide(restored);
		}
		restored = manager.findFragmentByTag(HistoryFragment.class.getName());
		if (restored != null) {
			historyFragment = (HistoryFragment) restored;
			transaction.hide(restored);
		}
		restored = manager.findFragmentByTag(DiscoverFragment.class.getName());
		if (restored != null) {
			discoverFragment = (DiscoverFragment) restored;
			transaction.hide(restored);
		}
		restored = manager.findFragmentByTag(SettingsFragment.class.getName());
		if (restored != null) {
			settingsFragment = (SettingsFragment) restored;
			transaction.hide(restored);
		}
		transaction.commit();
	}

	@SuppressWarnings({ "deprecation" })
	private void initViews() {
		tabGroup = (RadioGroup) findViewById(R.id.rg_tab_bar);
		tabMyPlan = (RadioButton) findViewById(R.id.rb_myplay);
		tabHistory = (RadioButton) findViewById(R.id.rb_history);
		tabDiscover = (RadioButton) findViewById(R.id.rb_discover);
		tabSettings = (RadioButton) findViewById(R.id.rb_settings);
		redDot = (ImageView) findViewById(R.id.image_red_setting);
		addButton = (RadioButton) findViewById(R.id.rb_add);

		tabGroup.setOnCheckedChangeListener(this);
		tabMyPlan.setTypeface(MyApplication.typefaceMedium);
		tabHistory.setTypeface(MyApplication.typefaceMedium);
		tabDiscover.setTypeface(MyApplication.typefaceMedium);
		tabSettings.setTypeface(MyApplication.typefaceMedium);
		addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(addButton);
                mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event")
                        .setAction("Add").build());
            }
        });
	}

    /**
     * Builds the popup and its window on the first tap only, then reuses the same instance
     * anchored to the given view.
     */
    private void showPopup(View parent) {
        if (popup == null) {
            popup = new AddRecordPopup(this);
            popup.initWindow();
        }
        popup.showPopup(parent);
    }

	private RequestApi requestApi = null;
	ArrayList<Data_TB_BGResult> bgResults = new ArrayList<>();
	/**
	 * Sends every unsynced glucose record in one request and, on success, replaces each local row
	 * with a copy that carries the server's ID. The query runs on the calling thread, while
	 * enqueue runs the network call asynchronously; Retrofit on Android delivers the callback on
	 * the main thread, so the database writes below also run there. When the query returns no
	 * records, nothing is sent.
	 */
	private void uploadBloodGlucoseData(){
		dataBaseTools = new DataBaseTools(this);
		requestApi = NetManager.getInstance().getRequestApi();
		Map<String,String> params = new HashMap<>();
		bgResults = HistoryDataQuery.getInstance(this).getUnsyncedBgResults(MainActivity.this);
		if (bgResults.size()>0){
			params.put("UserName", UserSPUtil.getUserName(MainActivity.this));
			params.put("AccessToken", UserSPUtil.getAccesstoken(MainActivity.this));
			params.put("AppVersion", MyApplication.appVersionTag);
			params.put("PhoneOS", Build.VERSION.RELEASE);
			params.put("PhoneModel", Build.MODEL);
			params.put("PhoneID", Method.getDeviceID(context));
			params.put("PhoneLanguage", Locale.getDefault().getLanguage());
			String s = new Gson().toJson(bgResults);
			// The record list is serialized to JSON by Gson but sent with an octet-stream content
			// type; the session and device details travel in params.
			RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), s);
			Call<ResponseBody> call = requestApi.uploadBloodGlucoseData(params, body);
			call.enqueue(new Callback<ResponseBody>() {
				@Override
				public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
					try {
						// The reply is expected to hold an errno and a data string; data in turn
						// holds JSON objects that map each client UUID to the UUID the server
						// assigned.
						String responseBody = new String(response.body().bytes());
						JSONObject jsonObject = (JSONObject) new JSONTokener(responseBody).nextValue();
						int errno = jsonObject.getInt("errno");
						String datas = jsonObject.getString("data");
						if (errno==0){
							JSONObject datajson = (JSONObject) new JSONTokener(datas).nextValue();
							String BgMaps = datajson.getString("BgMaps");
							JSONObject BgMapsdata = (JSONObject) new JSONTokener(BgMaps).nextValue();
							boolean bgIsSuccess = false;
							// For each record, the server UUID is looked up by its client UUID and
							// a new row is written with it; the old row with the same client ID
							// and an empty BGRESULT_UUID is deleted only after that write
							// succeeds. For example, client ID c1 mapped to s9 gives a new row
							// with s9, and the c1 row with an empty UUID is removed. A missing key
							// makes getString throw, which ends all processing in the catch block
							// and keeps the writes already done.
							for (int i = 0; i < bgResults.size(); i++) {
								String realBgResultUUID = BgMapsdata.getString(bgResults.get(i).getClientBgDataUUID());
								bgResults.get(i).setServiceBgDataUUID(realBgResultUUID);
								bgIsSuccess =dataBaseTools.addData("TABLE_TB_BGRESULT",bgResults.get(i));
								if (!bgIsSuccess){
									break;
								}else{
									bgIsSuccess = dataBaseTools.deleteData("TABLE_TB_BGRESULT","BGRESULT_CLIENTID = '"+bgResults.get(i).getClientBgDataUUID()+"' "+"AND BGRESULT_UUID = ''");
									if (!bgIsSuccess){
										break;
									}
								}
							}

							//MedMaps
							boolean medIsSuccess = true;
							boolean exercisedsIsSuccess = true;
							// Every record's medication and exercise entries are mapped and
							// stored, until the first failed write.
							for (int j = 0; j < bgResults.size() && medIsSuccess && exercisedsIsSuccess; j++) {
							// This loop does not check bgIsSuccess, so medication and exercise
							// rows are still written after a glucose write fails; only the final
							// check requires all three flags.
							if (bgResults.get(j).getMedMaps().size()>0){
								String MedMaps = datajson.getString("MedMaps_Maps");
								JSONObject MedMapsdata = (JSONObject) new JSONTokener(MedMaps).nextValue();
								medIsSuccess=false;
								for (int i = 0; i < bgResults.get(j).getMedMaps().size(); i++) {
									// The server ID is looked up with the original client med UUID
									// before that UUID is rewritten to medicine or insulin plus
									// the entry index plus the record's client UUID; for example,
									// type 1 at index 0 of record c1 becomes medicine0c1.
									String MedDataUUID = MedMapsdata.getString(bgResults.get(j).getMedMaps().get(i).getClientMedMapUUID());
									if (bgResults.get(j).getMedMaps().get(i).getType() == 1){
										bgResults.get(j).getMedMaps().get(i).setClientMedMapUUID("medicine"+i+bgResults.get(j).getClientBgDataUUID());
									}else{
										bgResults.get(j).getMedMaps().get(i).setClientMedMapUUID("insulin"+i+bgResults.get(j).getClientBgDataUUID());
									}
									bgResults.get(j).getMedMaps().get(i).setServiceMedMapUUID(MedDataUUID);
									// The entry is linked to its record's server UUID and given
									// the record's measure time before it is stored.
									bgResults.get(j).getMedMaps().get(i).setBgDateUUID(bgResults.get(j).getServiceBgDataUUID());
									bgResults.get(j).getMedMaps().get(i).setTs(bgResults.get(j).getMeasureTime());
									medIsSuccess =dataBaseTools.addData("TABLE_TB_RECORDMEDS",bgResults.get(j).getMedMaps().get(i));
									if (!medIsSuccess){
										break;
									}
								}
							}

							//ExercisedsMaps
							if (bgResults.get(j).getExerciseds().size()>0) {
								String Exercisedss = datajson.getString("ExercisedsMaps");
								JSONObject Exercisedssdata = (JSONObject) new JSONTokener(Exercisedss).nextValue();
								exercisedsIsSuccess=false;
								for (int i = 0; i < bgResults.get(j).getExerciseds().size(); i++) {
									String ExercisedsUUID = Exercisedssdata.getString(bgResults.get(j).getExerciseds().get(i).getClientExercisedDataUUID());
									// Exercise IDs follow the same pattern with the prefix sport,
									// such as sport0c1, and each entry is linked to the record's
									// server UUID.
									bgResults.get(j).getExerciseds().get(i).setClientExercisedDataUUID("sport" + i + bgResults.get(j).getClientBgDataUUID());
									bgResults.get(j).getExerciseds().get(i).setServiceExercisedDataUUID(ExercisedsUUID);
									bgResults.get(j).getExerciseds().get(i).setBGDataID(bgResults.get(j).getServiceBgDataUUID());
									exercisedsIsSuccess = dataBaseTools.addData("TABLE_TB_EXERCISED", bgResults.get(j).getExerciseds().get(i));
									if (!exercisedsIsSuccess) {
										break;
									}
								}
							}
							}
							// The application-wide initialized flag is cleared only when the
							// glucose, medication and exercise writes all succeed.
							if (bgIsSuccess&&medIsSuccess&&exercisedsIsSuccess){
								MyApplication.initialized = false;
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Call<ResponseBody> call, Throwable t) {

				}
			});
		}
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_main);

		Method.fullScreen(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}
		initViews();
	}

	@Override
	protected void logic() {
		// Creates the four tab fragments and the handler before any tab is checked, because
		// checking a tab runs onCheckedChanged, which reads these fields. restoreTabs then swaps
		// in any fragments the manager already holds.
		cloudUser = new CommCloudUser(this);

		transferHandler = new MessageHandler(this);

		myPlanFragment = new MyPlanFragment();
		historyFragment = new HistoryFragment();
		discoverFragment = new DiscoverFragment();
		settingsFragment = new SettingsFragment();
		restoreTabs();

		// The two setChecked calls below each fire onCheckedChanged only when they change the
		// checked button, and the second call decides the tab that stays visible: Settings when
		// the intent carries isFromSetup, otherwise My Plan.
		isFromSetup = getIntent().getBooleanExtra("isFromSetup", false);
		(MyApplication.loggedIn ? tabHistory : tabMyPlan).setChecked(true);
		(isFromSetup ? tabSettings : tabMyPlan).setChecked(true);

		new Thread(new Runnable() {

			@Override
			public void run() {
				new TrendsDataSync(MainActivity.this).downloadHba1c(handler);
			}
		}).start();

		// For any stored transfer status other than 2 or 4, the status is requested again, and the
		// 1134 reply in MessageHandler starts the sync jobs. Otherwise the jobs start here at
		// once, each on its own thread, with no order among them.
		if (UserSPUtil.getTransferStatus(this) != 2 && UserSPUtil.getTransferStatus(this) != 4) {
			cloudUser.getTransferStatus(transferHandler);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					new BgDataSyncer(MainActivity.this).syncData(transferHandler);
				}
			}).start();
			new Thread(new Runnable() {
				@Override
				public void run() {
					new WeightSyncTask(MainActivity.this).syncWeights();
				}
			}).start();

			new Thread(new Runnable() {
				@Override
				public void run() {
					new CommCloudUser(MainActivity.this).getAccessToken();
				}
			}).start();
			new Thread(new Runnable() {

				@Override
				public void run() {
					new CommCloudDevice(MainActivity.this).getDevices();
				}
			}).start();
			new Thread(new Runnable() {

				@Override
				public void run() {
					new CommCloudConfig(MainActivity.this).getConfig();
				}
			}).start();

		}
		// A stored guide status of 1 opens GuideActivity on top of this screen.
		if (UserSPUtil.getGuideStatus(MainActivity.this)==1){
			startActivity(new Intent(MainActivity.this,GuideActivity.class));
		}

		uploadBloodGlucoseData();


	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}

	@Override
	protected void handleMessage(int what, int result, int status, Object data, Message msg) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings({ "deprecation" })
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Each tab sets currentTab and MyApplication.unitType to the same number from 1 to 4,
		// commits the switch right away and sends a click event; any other ID, such as one not
		// matched here, does nothing.
		switch (checkedId) {

			case R.id.rb_myplay:
			currentTab = 1;
			MyApplication.unitType = 1;
			switchFragment(myPlanFragment).commit();
			mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event")
					.setAction("MyPlan").build());
			break;
			case R.id.rb_history:
			currentTab = 2;
			MyApplication.unitType = 2;
			switchFragment(historyFragment).commit();
			mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event")
					.setAction("History").build());
			break;
			case R.id.rb_discover:
			currentTab = 3;
			MyApplication.unitType = 3;
			switchFragment(discoverFragment).commit();
			mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event")
					.setAction("Discover").build());
			break;
			case R.id.rb_settings:
			currentTab = 4;
			MyApplication.unitType = 4;
			switchFragment(settingsFragment).commit();
			mTracker.send(new HitBuilders.EventBuilder().setCategory("click_event")
					.setAction("More").build());
			break;
			default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Every back press builds a new confirmation dialog; confirming clears the initialized
		// flag, resets the stored progress dates to empty with date type 1, and finishes the
		// activity. The method returns false for every key, including back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			exitDialog = new MessageDialog(this);
			exitDialog.setMessage(getResources().getString(R.string.menu_ask));
			exitDialog.setPositiveButton(getResources().getString(R.string.yes), new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					MyApplication.initialized = false;

					UserSPUtil.setProgressEnddate(MainActivity.this, "");
					UserSPUtil.setProgressStartdate(MainActivity.this, "");
					UserSPUtil.setProgressDateType(MainActivity.this, 1);

					finish();

					exitDialog.dismiss();
				}
			});

			exitDialog.setNegativeButton(getResources().getString(R.string.no), new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					exitDialog.dismiss();
				}
			});

			exitDialog.show();
		}

		return false;
	}


	/**
	 * Static, and holding the activity only through a WeakReference, so queued messages do not
	 * keep a finished activity alive; a message that arrives after the activity has been collected
	 * is dropped.
	 */
	private static class MessageHandler extends Handler {
		private final WeakReference<MainActivity> activityRef;

		public MessageHandler(MainActivity activity) {
			activityRef = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			MainActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case 1120:
					// Message 1120 refreshes the logbook and summary only if the history fragment
					// is attached, since it may never have been shown.
					if (activity.historyFragment.isAdded()) {
						activity.historyFragment.refreshLogbook();
						activity.historyFragment.updateSummary();
					}
					break;
				case 1134:
					// Message 1134 carries the transfer status, which is stored so the next logic
					// call can take the direct sync path when it is 2 or 4.
					int status = msg.getData().getInt("status");

					UserSPUtil.setTransferStatus(activity, status);

					if (status == 2 || status == 4) {
						// For status 2 or 4, one outer thread starts the glucose sync and the
						// other sync and fetch threads; none of them is awaited.
						new Thread(new Runnable() {
							@Override
							public void run() {
								new BgDataSyncer(activity).syncData(activity.transferHandler);
								new Thread(new Runnable() {
									@Override
									public void run() {
										new BgDataSyncer(activity).syncData(activity.transferHandler);
									}
								}).start();
								new Thread(new Runnable() {
									@Override
									public void run() {
										new WeightSyncTask(activity).syncWeights();
									}
								}).start();

								new Thread(new Runnable() {
									@Override
									public void run() {
										new CommCloudUser(activity).getAccessToken();
									}
								}).start();
								new Thread(new Runnable() {

									@Override
									public void run() {
										new CommCloudDevice(activity).getDevices();
									}
								}).start();
								new Thread(new Runnable() {

									@Override
									public void run() {
										new CommCloudConfig(activity).getConfig();
									}
								}).start();

							}
						}).start();

						// This runs on the handler's thread right after the threads start, so the
						// summary reloads before any sync can finish.
						if (activity.historyFragment.isAdded()) {
							activity.historyFragment.reloadSummary();
						}
					}
					break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The notification service is started on every resume. The toast appears only when the
		// meal-time change flag is 1, the first-click flag is 0 and fromActivity is 1, and
		// fromActivity is then reset to 0 so the toast is not shown again; the badge shows
		// whenever the first two conditions hold.
		changeMealTime = SPManager.getIsChangeMealTime();
		Log.e("hss", "onResume");
		startService(new Intent(MainActivity.this, NotificationService.class));
		int fromActivity = SPManager.getFromActivity();
		if (changeMealTime == 1 && SPManager.getIsfristclickReddot() == 0 && fromActivity == 1) {
			Toast.makeText(MainActivity.this, getString(R.string.time_tag), Toast.LENGTH_LONG).show();
			SPManager.setFromActivity(0);
			redDot.setVisibility(View.VISIBLE);
		}
		if (changeMealTime == 1 && SPManager.getIsfristclickReddot() == 0) {
			redDot.setVisibility(View.VISIBLE);

		} else {

			redDot.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("hss", "onPause");
		// On API 26 and above, when the app is no longer in the foreground, the service has to be
		// started through startForegroundService, because plain background starts are restricted
		// there.
		if (!Method.isRunningForeground(getApplicationContext())&&Build.VERSION.SDK_INT >=Build.VERSION_CODES.O) {
			Intent service = new Intent(MainActivity.this, NotificationService.class);
			getApplicationContext().startForegroundService(service);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent re-checks the opening tab, History when logged in and My Plan otherwise,
		// which fires onCheckedChanged only if that tab is not already checked.
		super.onNewIntent(intent);
		(MyApplication.loggedIn ? tabHistory : tabMyPlan).setChecked(true);
	}
}
