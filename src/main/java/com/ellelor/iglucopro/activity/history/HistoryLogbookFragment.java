/*
 * Shows a logbook as either a grid or a list child fragment inside R.id.logbook_content, switched
 * by two toggle buttons, and opens SearchHistoryActivity from a search button. Switching works as
 * in HistoryFragment: a child is added once, then only hidden and shown, and viewMode stops a
 * switch to the mode already shown. onCreateView reuses restored children and records the visible
 * one before initViews picks the first mode from MyApplication.initialized.
 */
package com.ellelor.iglucopro.activity.history;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.application.MyApplication;

public class HistoryLogbookFragment extends Fragment {

    private View rootView;
    private ImageView gridImg, listImg;
    private RelativeLayout searchRel, gridRel, listRel;

    private Tracker tracker;

    private LogbookListFragment listFragment = new LogbookListFragment();
    private LogbookGridFragment gridFragment = new LogbookGridFragment();
    /**
     * Tracks the shown mode, so a click on the active mode only logs the event. The else branch of
     * initViews leaves it unchanged.
     */
    private int viewMode = 1;       //1--grid；2--list；

    /**
     * Remains a never-added placeholder until the first switch, unless onCreateView finds a
     * restored child that is not hidden.
     */
    private Fragment currentFragment = new Fragment();

    /**
     * Works like the switchFragment in HistoryFragment: the caller must commit, and onCreateView
     * searches for the class-name tag set here.
     */
    private FragmentTransaction switchFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        if (!fragment.isAdded()) {    // 先判断是否被add过
            if (currentFragment != null) {
                transaction.hide(currentFragment); // 隐藏当前的fragment，add下一个到Activity中
            }
            transaction.add(R.id.logbook_content, fragment, fragment.getClass().getName());
        }
        else {
            transaction.hide(currentFragment).show(fragment); // 隐藏当前的fragment，显示下一个
        }
        currentFragment = fragment;
        return transaction;
    }

    private void initViews() {
        gridRel = (RelativeLayout) rootView.findViewById(R.id.grid_rel);
        listRel = (RelativeLayout) rootView.findViewById(R.id.list_rel);
        gridImg = (ImageView) rootView.findViewById(R.id.grid_img);
        listImg = (ImageView) rootView.findViewById(R.id.list_img);
        searchRel = (RelativeLayout) rootView.findViewById(R.id.search_rel);

        Fragment fragment;
        // With MyApplication.initialized set, the list opens first with the grid icon grey and the
        // list icon blue. Otherwise the grid opens with its icon blue.
        if (MyApplication.initialized) {
            fragment = listFragment;
            viewMode = 2;
            gridImg.setImageDrawable(getResources().getDrawable(R.drawable.grid1_gray));
            listImg.setImageDrawable(getResources().getDrawable(R.drawable.list2_blue));
            // If the restored visible child is this same list, isAdded is true, and the
            // transaction hides and then shows that child, so it stays visible.
            switchFragment(fragment).commit();
        }
        else {
            switchFragment(gridFragment).commit();
            gridImg.setImageDrawable(getResources().getDrawable(R.drawable.grid1_blue));
        }

        searchRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("click_event")
                        .setAction("logbook_search")
                        .build());
                // The search screen runs as a separate activity started from this fragment's host.
                Intent i = new Intent(getActivity(), SearchHistoryActivity.class);
                startActivity(i);
            }
        });


        gridRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("click_event")
                        .setAction("logbook_table")
                        .build());
                // The click is logged even when the grid is already shown. Only a change of mode
                // switches children and swaps the icons.
                if (viewMode != 1) {
                    viewMode = 1;

                    gridImg.setImageDrawable(getResources().getDrawable(R.drawable.grid1_blue));
                    listImg.setImageDrawable(getResources().getDrawable(R.drawable.list2_gray));

                    switchFragment(gridFragment).commit();                    
                }
            }
        });

        listRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("click_event")
                        .setAction("logbook_list")
                        .build());
                if (viewMode != 2) {
                    viewMode = 2;

                    gridImg.setImageDrawable(getResources().getDrawable(R.drawable.grid1_gray));
                    listImg.setImageDrawable(getResources().getDrawable(R.drawable.list2_blue));

                    switchFragment(listFragment).commit();
                }
            }
        });

    }

    /**
     * Does nothing until the list child has been added, so a session that only ever shows the grid
     * never reloads list data.
     */
    public void refreshList() {
        if (listFragment.isAdded()) {
            listFragment.reloadData();
        }
    }

    public void refreshGrid() {
        if (gridFragment.isAdded()) {
            gridFragment.reloadData();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_history_logbook, container, false);

        // Reuse children the child manager has restored, so they are not added a second time.
        Fragment restoredList = getChildFragmentManager().findFragmentByTag(LogbookListFragment.class.getName());
        // instanceof also rejects null, so nothing is reused when no child was restored.
        if (restoredList instanceof LogbookListFragment) {
            listFragment = (LogbookListFragment) restoredList;
            // Only a visible child becomes currentFragment, so the next switch hides the one on
            // screen.
            if (!restoredList.isHidden()) {
                currentFragment = restoredList;
            }
        }
        Fragment restoredGrid = getChildFragmentManager().findFragmentByTag(LogbookGridFragment.class.getName());
        if (restoredGrid instanceof LogbookGridFragment) {
            gridFragment = (LogbookGridFragment) restoredGrid;
            if (!restoredGrid.isHidden()) {
                currentFragment = restoredGrid;
            }
        }

        initViews();

        //Google Analytics
        MyApplication application = (MyApplication) getActivity().getApplication();
        // tracker is read only inside click handlers, which cannot fire before this view is
        // returned, so setting it after initViews is in time.
        tracker = application.getTracker();

        return rootView;
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the base implementation.
        super.onResume();
    }
}
