/*
 * Shows blood-glucose result rows in a list whose header and rows scroll sideways together, adding
 * one placeholder row for each calendar day that has no record. loadData fetches the first page
 * using a seconds-based time cursor (queryTime). It passes that page through insertDayGrids, which
 * adds day rows from today down and between records, then rebuilds the adapter. dismiss, the
 * callback the list is given in initViews, fetches the next page after a delay, joins it to the
 * existing rows with fillDayGrids and appends it. allRecords is the single list every adapter is
 * built on, and savedPosition carries the selected row across pause, resume and paging.
 */
package com.ellelor.iglucopro.activity.history;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.history.dao.HistoryDataQuery;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.Dismissible;
import com.ellelor.iglucopro.customview.RefreshListView;
import com.ellelor.iglucopro.datebase.Data_TB_BGResult_Grid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LogbookGridFragment extends Fragment implements Dismissible{

    /**
     * Paging cursor in seconds: it starts at now, then becomes one millisecond before the last
     * fetched record's time, truncated to seconds, so each query continues from where the previous
     * one stopped.
     */
    private long queryTime=0;
    private View rootView;
    private RefreshListView listView;
    private RelativeLayout headLayout;

    private LogbookGridAdapter adapter;
    private int scrollPosition;
    private int scrollOffset;

    Handler handler = new Handler();

    /**
     * Scratch lists for one paging round in dismiss; both are cleared and replaced each round.
     */
    ArrayList<Data_TB_BGResult_Grid> loadedRecords = new ArrayList<Data_TB_BGResult_Grid>();
    ArrayList<Data_TB_BGResult_Grid> newRecords = new ArrayList<Data_TB_BGResult_Grid>();
    /**
     * Real records from the latest loadData query, without placeholder days.
     */
    ArrayList<Data_TB_BGResult_Grid> records = new ArrayList<Data_TB_BGResult_Grid>();
    /**
     * Every row the adapter shows, real records plus day placeholders, walking backwards in time.
     * When non-empty its last row is a real record, because both fill methods finish by adding the
     * input's last element.
     */
    ArrayList<Data_TB_BGResult_Grid> allRecords = new ArrayList<Data_TB_BGResult_Grid>();
    /**
     * Row to select after a rebuild: the first visible row saved in onPause, or, while paging, the
     * index of the first appended row.
     */
    int savedPosition=0;

    /**
     * Compares only calendar fields and ignores time of day. A day-of-year of 365 in a common year
     * against day 2 of the next year gives 365 + (2 - 365) = 2. If late is earlier in the same
     * year, the result is negative.
     */
    public static int daysBetween(Date early,Date late) {
        Calendar calst=Calendar.getInstance();
        Calendar caled=Calendar.getInstance();
        calst.setTime(early);
        caled.setTime(late);

        int stmp;
        int etmp;
        int days=0;
        stmp = calst.get(Calendar.DAY_OF_YEAR);
        etmp = caled.get(Calendar.DAY_OF_YEAR);
        int startYear = calst.get(Calendar.YEAR);
        int endYear = caled.get(Calendar.YEAR);
        // The full years from startYear up to endYear are counted with the Gregorian leap rule.
        // The day-of-year difference then corrects for where in each year the two dates fall.
        if(startYear != endYear ) {
            for(int i = startYear; i < endYear; i++) {
                if ((i % 4 == 0 && i % 100 != 0) || (i % 400 == 0)) {
                    days+=366;
                }else {
                    days += 365 ;
                }
            }
            days += (etmp - stmp);
        }else {
            days = etmp - stmp;
        }
        return days;
    }



    /**
     * 在2个日期中间补齐天数
     */

    private ArrayList<Data_TB_BGResult_Grid> insertDayGrids(ArrayList<Data_TB_BGResult_Grid> set) {
        // Builds the first page: placeholder rows from today back to the newest record, then each
        // record followed by placeholders for the empty days before the next record.
        ArrayList<Data_TB_BGResult_Grid> list = new ArrayList<Data_TB_BGResult_Grid>();

        if(set.size()>0) {
            // If the newest record is 3 days old, beforeToday is 3. This adds today, then
            // yesterday and two days ago in the loop below (j = 1, 2). A record dated in the
            // future gives a negative count and adds nothing.
            int beforeToday = daysBetween(set.get(0).getMeasureDate(), new Date());
            Date currentDay = new Date();
            if (beforeToday != 0) {
                Data_TB_BGResult_Grid dayGrid = new Data_TB_BGResult_Grid();
                String today_str = formatDate(currentDay);
                String[] values = today_str.split(" ");

                Calendar calst = Calendar.getInstance();
                calst.setTime(currentDay);
                int today = calst.get(Calendar.DAY_OF_WEEK);
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each value
                // picks the matching day string.
                if (today == 2) {
                    dayGrid.setDay(getResources().getString(R.string.Mon));
                } else if (today == 3) {
                    dayGrid.setDay(getResources().getString(R.string.Tues));
                } else if (today == 4) {
                    dayGrid.setDay(getResources().getString(R.string.Wed));
                } else if (today == 5) {
                    dayGrid.setDay(getResources().getString(R.string.Thur));
                } else if (today == 6) {
                    dayGrid.setDay(getResources().getString(R.string.Fri));
                } else if (today == 7) {
                    dayGrid.setDay(getResources().getString(R.string.Sat));
                } else if (today == 1) {
                    dayGrid.setDay(getResources().getString(R.string.Sun));
                }
                // formatDate yields "yyyy MM/dd", so splitting on the space gives the year in
                // values[0] and the month/day text in values[1].
                dayGrid.setDate(values[1]);
                dayGrid.setYear(Integer.parseInt(values[0]));
                list.add(dayGrid);
                for (int j = 1; j < beforeToday; j++) {
                    Data_TB_BGResult_Grid dayGrid1 = new Data_TB_BGResult_Grid();
                    currentDay = previousDay(currentDay);
                    String str = formatDate(currentDay);
                    String[] dates = str.split(" ");

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(currentDay);
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    if (day == 2) {
                        dayGrid1.setDay(getResources().getString(R.string.Mon));
                    } else if (day == 3) {
                        dayGrid1.setDay(getResources().getString(R.string.Tues));
                    } else if (day == 4) {
                        dayGrid1.setDay(getResources().getString(R.string.Wed));
                    } else if (day == 5) {
                        dayGrid1.setDay(getResources().getString(R.string.Thur));
                    } else if (day == 6) {
                        dayGrid1.setDay(getResources().getString(R.string.Fri));
                    } else if (day == 7) {
                        dayGrid1.setDay(getResources().getString(R.string.Sat));
                    } else if (day == 1) {
                        dayGrid1.setDay(getResources().getString(R.string.Sun));
                    }
                    dayGrid1.setDate(dates[1]);
                    dayGrid1.setYear(Integer.parseInt(dates[0]));
                    list.add(dayGrid1);
                }
            }
        }
        // Records on day-of-year 10 and 7 give diff 3, so placeholders for days 9 and 8 follow the
        // first record. A diff of 0 (same day) or 1 (adjacent days) adds none.
        for(int i=0;i<set.size();i++){
            if(i!=set.size()-1){
                int diff = daysBetween(set.get(i+1).getMeasureDate(),set.get(i).getMeasureDate());
                list.add(set.get(i));
                Date date = records.get(i).getMeasureDate();

                for(int j=1;j<diff;j++){
                    Data_TB_BGResult_Grid dayGrid = new Data_TB_BGResult_Grid();
                    date = previousDay(date);
                    String str = formatDate(date);
                    String[] dates = str.split(" ");

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    if(day==2){
                        dayGrid.setDay(getResources().getString(R.string.Mon));
                    }
                    else if(day==3){
                        dayGrid.setDay(getResources().getString(R.string.Tues));
                    }
                    else if(day==4){
                        dayGrid.setDay(getResources().getString(R.string.Wed));
                    }
                    else if(day==5){
                        dayGrid.setDay(getResources().getString(R.string.Thur));
                    }
                    else if(day==6){
                        dayGrid.setDay(getResources().getString(R.string.Fri));
                    }
                    else if(day==7){
                        dayGrid.setDay(getResources().getString(R.string.Sat));
                    }
                    else if(day==1){
                        dayGrid.setDay(getResources().getString(R.string.Sun));
                    }
                    dayGrid.setDate(dates[1]);
                    dayGrid.setYear(Integer.parseInt(dates[0]));
                    list.add(dayGrid);
                }
            }
            else{
                list.add(set.get(i));
            }
        }
        return list;
    }

    /**
     * Calendar.add carries across month and year boundaries, so stepping back from the first of a
     * month lands on the previous month's last day.
     */
    private Date previousDay(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return cal.getTime();

    }


    private String formatDate(Date date){
        SimpleDateFormat year_dateformat  =new SimpleDateFormat("yyyy MM/dd");
        String todate = year_dateformat.format(date);
        return todate;
    }

    /**
     * Same gap filling as insertDayGrids but without the rows leading up to today. It serves later
     * pages, whose newest record is not measured against today.
     */
    private ArrayList<Data_TB_BGResult_Grid> fillDayGrids(ArrayList<Data_TB_BGResult_Grid> set){

        ArrayList<Data_TB_BGResult_Grid> list = new ArrayList<Data_TB_BGResult_Grid>();

        for(int i=0;i<set.size();i++){
            if(i!=set.size()-1){
                int diff = daysBetween(set.get(i+1).getMeasureDate(),set.get(i).getMeasureDate());
                list.add(set.get(i));
                Date date = set.get(i).getMeasureDate();

                for(int j=1;j<diff;j++){
                    Data_TB_BGResult_Grid dayGrid = new Data_TB_BGResult_Grid();
                    date = previousDay(date);
                    String str = formatDate(date);
                    String[] dates = str.split(" ");

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    if(day==2){
                        dayGrid.setDay(getResources().getString(R.string.Mon));
                    }
                    else if(day==3){
                        dayGrid.setDay(getResources().getString(R.string.Tues));
                    }
                    else if(day==4){
                        dayGrid.setDay(getResources().getString(R.string.Wed));
                    }
                    else if(day==5){
                        dayGrid.setDay(getResources().getString(R.string.Thur));
                    }
                    else if(day==6){
                        dayGrid.setDay(getResources().getString(R.string.Fri));
                    }
                    else if(day==7){
                        dayGrid.setDay(getResources().getString(R.string.Sat));
                    }
                    else if(day==1){
                        dayGrid.setDay(getResources().getString(R.string.Sun));
                    }
                    dayGrid.setDate(dates[1]);
                    dayGrid.setYear(Integer.parseInt(dates[0]));
                    list.add(dayGrid);
                }
            }
            else{
                list.add(set.get(i));
            }
        }
        return list;
    }

    /**
     * Both the header and the list get the touch listener, so a horizontal drag on either moves
     * the header's scroll view. Making the header clickable lets it receive the whole touch
     * sequence.
     */
    private void initViews() {

        listView = (RefreshListView) rootView.findViewById(R.id.list_view);
        headLayout = (RelativeLayout)rootView.findViewById(R.id.head_layout);
        headLayout.setFocusable(true);
        headLayout.setClickable(true);
        headLayout.setOnTouchListener(new HorizontalScrollTouchListener());
        listView.setOnTouchListener(new HorizontalScrollTouchListener());

        // Hands this fragment to the list as its Dismissible, which is how dismiss gets called.
        listView.setOnRefreshListViewListener(this);

    }

    private void loadData() {
        Date date = new Date();
        // The first query starts from the current time in seconds.
        queryTime = date.getTime()/1000;

        //从数据库得到数据
        this.records = HistoryDataQuery.getInstance(this.getActivity())
                .getBgResultGrids(this.getActivity(),queryTime);
        if(this.records.size()>0){
            // Moves the cursor just below the last record's time, so the next page starts at the
            // following older record.
            queryTime = (this.records.get(this.records.size()-1).getMeasureDate().getTime() -1)/1000;
        }

        allRecords = insertDayGrids(this.records);
        // The count includes placeholder rows. With fewer than 9 rows, loading more is turned off.
        if(allRecords.size() < 9){
            listView.setLoadMoreEnable(false);
        }
        setupAdapter();

    }



    /**
     * A new adapter is made on each call; it gets headLayout, presumably so rows can line up with
     * the header's columns.
     */
    private void setupAdapter() {
        adapter = new LogbookGridAdapter(allRecords, getActivity(),headLayout,getActivity());
        listView.setAdapter(adapter);
    }


    class HorizontalScrollTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          HorizontalScrollView h = (HorizontalScrollView) headLayout.findViewById(R.id.h_scrollView);
         h.onTouchEvent(event);
            // Returning false tells Android the listener did not consume the event, so the touched
            // view still handles it (for example, vertical list scrolling).
            return false;
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initViews reads rootView, so it must run after the inflate.
        rootView = inflater.inflate(R.layout.fragment_logbook_grid2, container, false);
        initViews();
        return rootView;
    }

    public void reloadData() {
        loadData();
    }

    public void saveScrollState(int position, int offset){
        this.scrollPosition = position;
        this.scrollOffset = offset;
    }

    @Override
    public void dismiss() {
        // The page is fetched one second after the callback.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the delay; without an activity there
                // is no context to query with.
                if (getActivity() == null) {
                    return;
                }
                loadedRecords.clear();
                newRecords.clear();
                // The old size is the index the first appended row will have; setSelection uses it
                // below.
                savedPosition = allRecords.size();
                loadedRecords = HistoryDataQuery.getInstance
                        (getActivity()).getBgResultGrids(getActivity(), queryTime);
                if (loadedRecords.size() > 0) {
                    queryTime = (loadedRecords.get(loadedRecords.size() - 1).getMeasureDate().getTime() - 1) / 1000;
                    ArrayList<Data_TB_BGResult_Grid> page = new ArrayList<Data_TB_BGResult_Grid>(loadedRecords);
                    // Prepending the current last row lets fillDayGrids compute the gap across the
                    // page boundary. If the last shown row is day 20 and the page starts on day
                    // 17, the result is [20, 19, 18, 17, ...].
                    boolean joined = !allRecords.isEmpty();
                    if (joined) {
                        page.add(0, allRecords.get(allRecords.size() - 1));
                    }
                    newRecords = fillDayGrids(page);
                    if (joined) {
                        // Drops the prepended row again, because allRecords already holds it,
                        // leaving only the new placeholders and records.
                        newRecords.remove(0);
                    }
                    allRecords.addAll(newRecords);
                    // The adapter is rebuilt over the whole combined list rather than just the new
                    // page.
                    adapter = new LogbookGridAdapter(allRecords, getActivity(), headLayout, getActivity());
                    listView.setAdapter(adapter);
                    listView.setSelection(savedPosition);

                    // Ends the load-more state on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.stopLoadMore();
                        }
                    });

                } else {
                    // With no older records, the end-of-data notice appears after another second,
                    // with the same detach check.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listView.showNoMoreData();
                                }
                            });
                        }
                    }, 1000);
                }
            }
            //刷新结束
        }, 1000);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The reload happens only while the shared connected flag is set, and clearing it
            // afterwards means the next show does not reload again.
            if(MyApplication.connected){
                loadData();
                listView.setSelection(savedPosition);
                MyApplication.connected = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Remembers the top row so onResume can scroll back to it after reloading.
        savedPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume re-queries from the current time, replacing allRecords and resetting the
        // paging cursor.
        loadData();
        listView.setSelection(savedPosition);
    }
}
