/*
 * Shows a three-tab history screen whose tabs switch among summary, trends and logbook child
 * fragments inside R.id.history_content. switchFragment adds a child the first time it is picked
 * and afterwards only hides and shows it, so each child is added once and keeps its state while
 * hidden. onCreateView first restores children left by the child manager, then lets initViews pick
 * the first tab, then fetches the analytics tracker that the click handlers use. The public
 * refresh methods forward to a child only while that child is added.
 */
package com.ellelor.iglucopro.activity.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;

public class HistoryFragment extends Fragment {

    private View rootView;
    private RelativeLayout summaryRel, trendsRel, logbookRel;
    private TextView summaryTxt, trendsTxt, logbookTxt;

    private Tracker tracker;

    private HistorySummaryFragment summaryFragment = new HistorySummaryFragment();
    private HistoryTrendsFragment trendsFragment = new HistoryTrendsFragment();
    private HistoryLogbookFragment logbookFragment = new HistoryLogbookFragment();
    /**
     * Kept in step with the highlighted tab, so clicking the tab that is already selected only
     * logs the event and builds no transaction.
     */
    private int selectedTab = 1;                //1--summary；2--trends；3--logbook；

    /**
     * Starts as a bare Fragment that is never added. switchFragment replaces it, and afterwards it
     * names the child most recently switched to.
     */
    private Fragment currentFragment = new Fragment();

    /**
     * Returns an uncommitted transaction, so each caller must call commit(). Children are tagged
     * with their class name, which restoreChildren uses to find them again. For example, going
     * from summary to trends the first time hides summary and adds trends; going back hides trends
     * and shows the already added summary.
     */
    private FragmentTransaction switchFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (!fragment.isAdded()) {    // 先判断是否被add过
            if (currentFragment != null) {
                transaction.hide(currentFragment); // 隐藏当前的fragment，add下一个到Activity中
            }
            transaction.add(R.id.history_content, fragment, fragment.getClass().getName());
        }
        else {
            transaction.hide(currentFragment).show(fragment); // 隐藏当前的fragment，显示下一个
        }
        // Set before the caller commits, so it names the target even while the transaction is
        // still pending.
        currentFragment = fragment;
        return transaction;
    }

    /**
     * Reuses children that the child manager restored and hides them, so initViews shows exactly one.
     */
    private void restoreChildren() {
        // Without this, the fields would hold fresh instances that are not added, and
        // switchFragment would add a second child under the same tag.
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment restored = manager.findFragmentByTag(HistorySummaryFragment.class.getName());
        if (restored != null) {
            summaryFragment = (HistorySummaryFragment) restored;
            transaction.hide(restored);
        }
        restored = manager.findFragmentByTag(HistoryTrendsFragment.class.getName());
        if (restored != null) {
            trendsFragment = (HistoryTrendsFragment) restored;
            transaction.hide(restored);
        }
        restored = manager.findFragmentByTag(HistoryLogbookFragment.class.getName());
        if (restored != null) {
            logbookFragment = (HistoryLogbookFragment) restored;
            transaction.hide(restored);
        }
        // currentFragment is not set here. After a restore it is still the unadded placeholder, so
        // the first switchFragment hides that placeholder and shows the chosen restored child.
        transaction.commit();
    }

    private void initViews() {
        summaryRel = (RelativeLayout) rootView.findViewById(R.id.summary_rel);
        trendsRel = (RelativeLayout) rootView.findViewById(R.id.trends_rel);
        logbookRel = (RelativeLayout) rootView.findViewById(R.id.logbook_rel);
        summaryTxt = (TextView) rootView.findViewById(R.id.summary_txt);
        trendsTxt = (TextView) rootView.findViewById(R.id.trends_txt);
        logbookTxt = (TextView) rootView.findViewById(R.id.logbook_txt);

        // Summary styling is applied first as the default, and the logged-in branch below
        // overwrites it.
        summaryRel.setBackground(getActivity().getDrawable(R.drawable.history_blue_left));
        trendsRel.setBackground(null);
        logbookRel.setBackground(null);
        summaryTxt.setTextColor(getActivity().getResources().getColor(R.color.bg_white));
        trendsTxt.setTextColor(getActivity().getResources().getColor(R.color.igluco_blue));
        logbookTxt.setTextColor(getActivity().getResources().getColor(R.color.igluco_blue));

        Fragment fragment;
        // When MyApplication.loggedIn is set, logbook opens first with the right-hand highlight.
        // Otherwise summary opens and selectedTab keeps its current value.
        if (MyApplication.loggedIn) {
            fragment = logbookFragment;
            selectedTab = 3;

            summaryRel.setBackground(null);
            trendsRel.setBackground(null);
            logbookRel.setBackground(getActivity().getDrawable(R.drawable.history_blue_right));
            summaryTxt.setTextColor(getActivity().getResources().getColor(R.color.igluco_blue));
            trendsTxt.setTextColor(getActivity().getResources().getColor(R.color.igluco_blue));
            logbookTxt.setTextColor(getActivity().getResources().getColor(R.color.bg_white));
        } else {
            fragment = summaryFragment;
        }
        switchFragment(fragment).commit();

        summaryRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is sent on every click, even on the tab already selected. tracker is
                // set in onCreateView after initViews, which is in time because clicks arrive only
                // after the view is returned.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("click_event")
                        .setAction("History_Summary")
                        .build());
                if (selectedTab != 1) {
                    selectedTab = 1;

                    summaryRel.setBackground(getActivity().getDrawable(R.drawable.history_blue_left));
                    trendsRel.setBackground(null);
                    logbookRel.setBackground(null);

                    summaryTxt.setTextColor(getActivity().getResources().getColor(R.color.bg_white));
                    trendsTxt.setTextColor(getActivity().getResources().getColor(R.color.igluco_blue));
                    logbookTxt.setTextColor(getActivity().getResources().getColor(R.color.igluco_blue));

                    switchFragment(summaryFragment).commit();
                }

            }
        });
        trendsRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("click_event")
                            .setAction("History_Trend")
                            .build());
                if (selectedTab != 2) {
                    selectedTab = 2;

                    // Each tab has its own selected drawable (left, middle or right). The selected
                    // label turns white while the others go blue.
                    summaryRel.setBackground(null);
                    trendsRel.setBackground(getActivity().getDrawable(R.drawable.history_blue_middle));
                    logbookRel.setBackground(null);

                    summaryTxt.setTextColor(getActivity().getResources().getColor(R.color.igluco_blue));
                    trendsTxt.setTextColor(getActivity().getResources().getColor(R.color.bg_white));
                    logbookTxt.setTextColor(getActivity().getResources().getColor(R.color.igluco_blue));

                    switchFragment(trendsFragment).commit();
                }

            }
        });
        logbookRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("click_event")
                        .setAction("History_Logbook")
                        .build());
                if (selectedTab != 3) {
                    selectedTab = 3;

                    summaryRel.setBackground(null);
                    trendsRel.setBackground(null);
                    logbookRel.setBackground(getActivity().getDrawable(R.drawable.history_blue_right));

                    summaryTxt.setTextColor(getActivity().getResources().getColor(R.color.igluco_blue));
                    trendsTxt.setTextColor(getActivity().getResources().getColor(R.color.igluco_blue));
                    logbookTxt.setTextColor(getActivity().getResources().getColor(R.color.bg_white));

                    switchFragment(logbookFragment).commit();
                }

            }
        });

    }

    /**
     * Forwards to both logbook children, and each of those refreshes only its own child if it is
     * added. Calling this before any logbook view exists therefore does nothing.
     */
    public void refreshLogbook() {
        if (logbookFragment.isAdded()) {
            logbookFragment.refreshList();
            logbookFragment.refreshGrid();

        }
    }

    public void updateSummary() {
        if (summaryFragment.isAdded()) {
            summaryFragment.reloadData();
        }
    }

    /**
     * Calls only hideSyncLayout on the summary child; reloading data is done by updateSummary.
     */
    public void reloadSummary() {
        if (summaryFragment.isAdded()) {
            summaryFragment.hideSyncLayout();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history, container, false);
        // restoreChildren must run before initViews, so that tab switching works on the restored
        // children instead of the field defaults.
        restoreChildren();
        initViews();

        //Google Analytics
        MyApplication application = (MyApplication) getActivity().getApplication();
        tracker = application.getTracker();

        return rootView;
    }
}
