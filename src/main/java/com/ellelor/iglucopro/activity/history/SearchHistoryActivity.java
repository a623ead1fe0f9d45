/*
 * Runs a keyword search over the glucose history and shows a row of recent-search labels.
 * initLayout wires up the views, raises the keyboard, and builds labels from a comma-joined string
 * kept in the "input" preferences under a key made per user. A search from the search button saves
 * the keyword and then queries HistoryDataQuery.getHistoryByKeyword; a tapped label runs the same
 * query without saving. Each query replaces the results field and shows either a new
 * HistoryAdapter over it or the no-result view. Tapping a row with status 2 opens
 * ResultPageActivity, passing that row's record id as "BGID".
 */
package com.ellelor.iglucopro.activity.history;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.history.dao.HistoryDataQuery;
import com.ellelor.iglucopro.activity.history.model.History_Data;
import com.ellelor.iglucopro.activity.resultpage.ResultPageActivity;
import com.ellelor.iglucopro.common.BasicActivity;
import com.ellelor.iglucopro.customview.FlowLayout;
import com.ellelor.iglucopro.customview.RefreshListView;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchHistoryActivity extends BasicActivity {
	private EditText searchInput;
	/**
	 * Each query's result replaces this list. The item click listener reads this field, so it
	 * indexes the list from the latest search.
	 */
	private ArrayList<History_Data> results = new ArrayList<History_Data>();
	private RefreshListView listView;
	private HistoryAdapter adapter;
	private RelativeLayout cancelLayout;
	private RelativeLayout resultLayout;
	private LinearLayout historyLayout;
	private RelativeLayout backLayout;
	private RelativeLayout noResultLayout;
	private RelativeLayout searchLayout;
	private LayoutInflater inflater;
	private TextView historyLabel;
	private FlowLayout flowLayout;
	/**
	 * Starts empty, and getHistoryKeywords returns it when nothing is stored.
	 */
	private String[] keywords = {};

	private SharedPreferences preferences;

	@Override
	protected void initLayout() {
		// Opened before any view work because loadHistoryLabels, reached through bindListeners
		// later in this method, reads it.
		preferences = getSharedPreferences("input", MODE_PRIVATE);
		setContentView(R.layout.activity_searchhistory);
		searchInput = (EditText) findViewById(R.id.et_input);
		listView = (RefreshListView) findViewById(R.id.list);
		historyLabel = (TextView) findViewById(R.id.history_txt);
		resultLayout = (RelativeLayout) findViewById(R.id.view_2);
		historyLayout = (LinearLayout) findViewById(R.id.view_1);
		searchLayout = (RelativeLayout) findViewById(R.id.search_rel);
		searchLayout.setOnClickListener(this);
		inflater = LayoutInflater.from(this);
		flowLayout = (FlowLayout) findViewById(R.id.flowlayout);
		noResultLayout = (RelativeLayout) findViewById(R.id.noresult_rel);
		backLayout = (RelativeLayout) findViewById(R.id.back_rel);
		cancelLayout = (RelativeLayout) findViewById(R.id.cancel_rel);
		// Initial state: the history panel shows, while the results panel, the cancel button and
		// the no-result view are hidden.
		cancelLayout.setVisibility(View.GONE);
		resultLayout.setVisibility(View.GONE);
		historyLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		noResultLayout.setVisibility(View.GONE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Only status 2 rows open the detail screen. Other rows, such as the status 1 date
				// headers, do nothing when tapped.
				if(results.get(position).getStatus() == 2) {
				String BGID = results.get(position).getRecordId();
				Intent intent = new Intent(SearchHistoryActivity.this, ResultPageActivity.class);
				intent.putExtra("BGID", BGID);
				startActivity(intent);
			}
			}
		});

		bindListeners();

		// 搜索框弹出输入法
		searchInput.setFocusable(true);
		searchInput.setFocusableInTouchMode(true);
		searchInput.requestFocus();
		// The keyboard request runs 200 ms later on the Timer's own thread, not at once during
		// setup.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) SearchHistoryActivity.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(searchInput, 0);
			}

		}, 200);

	}

	@Override
	protected void logic() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_rel:

			// peekDecorView can return null when the window has no decor yet, so it is checked
			// before its window token is taken.
			View view = getWindow().peekDecorView();
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}

			String keyword = searchInput.getText().toString();
			// An empty keyword only hides the keyboard; the panels, the saved keywords and the
			// results stay as they were.
			if (TextUtils.isEmpty(keyword)) {

			} else {
				resultLayout.setVisibility(View.VISIBLE);
				historyLayout.setVisibility(View.GONE);
				// Saves before querying. saveSearchKeyword reads the input field itself, so it
				// stores the same text searched here.
				saveSearchKeyword();

				// 根据关键词搜索数据库
				results = HistoryDataQuery.getInstance(this)
						.getHistoryByKeyword(this, keyword);

				if (results.size() > 0) {
					listView.setVisibility(View.VISIBLE);
					noResultLayout.setVisibility(View.GONE);
					adapter = new HistoryAdapter(this, results);
					listView.setAdapter(adapter);
				} else {
					listView.setVisibility(View.GONE);
					noResultLayout.setVisibility(View.VISIBLE);
					// no data find

				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Attaches the cancel, back and text-change listeners, then builds the history labels. It is
	 * called only from initLayout.
	 */
	private void bindListeners() {

		cancelLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchInput.setText("");
				resultLayout.setVisibility(View.GONE);
				historyLayout.setVisibility(View.VISIBLE);
				// After a search with hits, the adapter holds this same list, so clearing it and
				// notifying the adapter empties the shown rows.
				results.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});

		backLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 关闭软键盘
				View view = getWindow().peekDecorView();

				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(
							view.getWindowToken(), 0);
				}

				finish();
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The cancel button is visible exactly when the input has text.
				if (searchInput.getText().toString().equals("")) {
					cancelLayout.setVisibility(View.GONE);
				} else {
					cancelLayout.setVisibility(View.VISIBLE);
				}
			}
		});

		loadHistoryLabels();
	}

	/**
	 * Labels are built only here, so keywords saved during this visit appear only when this runs
	 * again. Tapping a label puts its text in the input, moves the cursor to the end, and runs the
	 * same query as the search button.
	 */
	private void loadHistoryLabels() {

		keywords = getHistoryKeywords();

		if (keywords.length == 0) {
			historyLabel.setVisibility(View.GONE);
		} else {
			historyLabel.setVisibility(View.VISIBLE);
		}

		for (int i = 0; i < keywords.length; i++) {
			View view = inflater.inflate(R.layout.search_label_tv, flowLayout,
					false);
			TextView labelTV = (TextView) view;
			labelTV.setText(keywords[i]);
			// Captured in a final local so that each listener keeps its own label's text.
			final String keyword = labelTV.getText().toString();
			labelTV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					searchInput.setText(keyword);
					searchInput.setSelection(keyword.length());
					resultLayout.setVisibility(View.VISIBLE);
					historyLayout.setVisibility(View.GONE);

					results = HistoryDataQuery.getInstance(
							SearchHistoryActivity.this).getHistoryByKeyword(
							SearchHistoryActivity.this, keyword);

					if (results.size() > 0) {
						listView.setVisibility(View.VISIBLE);
						noResultLayout.setVisibility(View.GONE);
						adapter = new HistoryAdapter(SearchHistoryActivity.this,
								results);
						listView.setAdapter(adapter);
					} else {
						listView.setVisibility(View.GONE);
						noResultLayout.setVisibility(View.VISIBLE);
						// no data find
					}

				}
			});

			flowLayout.addView(labelTV);

		}

	}

	/**
	 * Splitting on commas drops trailing empty strings, so a stored "b,a," yields two words.
	 */
	public String[] getHistoryKeywords() {
		String strKeywords = preferences.getString(
				"key_search_history_keyword" + UserSPUtil.getUserID(this), "");

		if (!strKeywords.equals("")) {
			String[] words = strKeywords.split(",");
			return words;
		} else {
			return keywords;
		}
	}

	/**
	 * Grows the history to ten keywords, newest first, then holds it at ten. With fewer than ten,
	 * the keyword is prepended: "b,a," splits into 2 words and becomes "c,b,a,". At exactly ten,
	 * words[0] to words[8] are kept and words[9], the oldest, is dropped. An empty keyword leaves
	 * the store unchanged. So does one found anywhere in the stored string by substring match,
	 * such as "12" when "123" is saved.
	 */
	public void saveSearchKeyword() {
		String keyword = searchInput.getText().toString();
		String strKeywords = preferences.getString(
				"key_search_history_keyword" + UserSPUtil.getUserID(this), "");
		// An empty store splits into one empty string, so the first save takes the under-ten
		// branch and writes the keyword followed by a comma.
		String[] words = strKeywords.split(",");

		if (words.length < 10) {
			if (TextUtils.isEmpty(keyword)) {

			} else {

				if (strKeywords.contains(keyword)) {

				} else {
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("key_search_history_keyword" + UserSPUtil.getUserID(this), keyword + ","
							+ strKeywords);
					editor.commit();
				}
			}
		} else if (words.length == 10) {
			if (TextUtils.isEmpty(keyword)) {

			} else {

				if (strKeywords.contains(keyword)) {

				} else {
					String strTemp = words[0] + "," + words[1] + ","
							+ words[2] + "," + words[3] + "," + words[4] + ","
							+ words[5] + "," + words[6] + "," + words[7] + ","
							+ words[8];
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("key_search_history_keyword" + UserSPUtil.getUserID(this), keyword + ","
							+ strTemp);
					editor.commit();
				}

			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the keyboard when the screen is destroyed, using the same null-checked decor view
		// as the other exits.
		View view = getWindow().peekDecorView();

		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	protected void handleMessage(int what, int arg1, int arg2, Object obj,
			Message msg) {

	}

}
