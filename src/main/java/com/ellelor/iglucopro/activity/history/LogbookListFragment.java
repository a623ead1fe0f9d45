/*
 * The list mixes day rows (status 1) with reading rows (status 2), in the order HistoryDataQuery
 * returns them. reloadData replaces the list with the page before now. dismiss, the Dismissible
 * hook registered with RefreshListView, appends the page before the oldest reading shown. dismiss
 * adds to the same list object the adapter holds, so notifyDataSetChanged shows the new rows;
 * reloadData replaces both the list and the adapter together.
 */
package com.ellelor.iglucopro.activity.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.history.dao.HistoryDataQuery;
import com.ellelor.iglucopro.activity.history.model.History_Data;
import com.ellelor.iglucopro.activity.resultpage.PoorNetworkResultPage;
import com.ellelor.iglucopro.activity.resultpage.ResultPageActivity;
import com.ellelor.iglucopro.customview.Dismissible;
import com.ellelor.iglucopro.customview.RefreshListView;

import java.util.ArrayList;
import java.util.Date;

/**
 * List logbook page: readings newest first under a row for each day, a page of up to 50 readings
 * at a time, the next page loaded at the end of the list (dismiss).
 */
public class LogbookListFragment extends Fragment implements Dismissible {

    private RefreshListView listView;
    private ArrayList<History_Data> histories = new ArrayList<History_Data>();
    private HistoryAdapter adapter;

    /**
     * A reading the server has stored opens the result page by its id; one kept only here (no
     * server id) opens the poor-network page by its client id. Day rows open nothing.
     */
    static void openReading(Context context, History_Data data) {
        // Only status 2 opens anything.
        if (data.getStatus() != 2) {
            return;
        }
        Intent intent;
        // An empty server id marks a reading that exists only locally. getBgDataUUID must not be
        // null here.
        if (data.getBgDataUUID().equals("")) {
            intent = new Intent(context, PoorNetworkResultPage.class);
            intent.putExtra("ClientId", data.getClientBgDataUUID());
        } else {
            intent = new Intent(context, ResultPageActivity.class);
            intent.putExtra("BGID", data.getBgDataUUID());
        }
        context.startActivity(intent);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_logbook_list, container, false);
        listView = (RefreshListView) rootView.findViewById(R.id.logbooklist_list);
        listView.setOnRefreshListViewListener(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openReading(getActivity(), histories.get(position));
            }
        });
        return rootView;
    }

    /**
     * Readings edited or deleted on the result page show changed on the way back.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadData();
    }

    /**
     * Loads the first page again. Before the view exists there is nothing to fill; onResume loads
     * it then.
     */
    public void reloadData() {
        if (listView == null) {
            return;
        }
        // Current milliseconds divided by 1000, the same unit as getMeasureTime, which dismiss
        // passes to this query.
        histories = HistoryDataQuery.getInstance(getActivity())
                .getHistoryListBefore(getActivity(), new Date().getTime() / 1000);
        adapter = new HistoryAdapter(getActivity(), histories);
        // Turns load-more back on in case an earlier page reached the end of the data.
        listView.stopLoadMore();
        listView.setLoadMoreEnable(true);
        listView.setAdapter(adapter);
    }

    /**
     * The next page starts just before the oldest reading shown. Its first row repeats the day row
     * when that day goes on from the page before; then it is left out.
     */
    @Override
    public void dismiss() {
        History_Data last = null;
        // Walks back from the end past any trailing day rows. The loop stops at the first reading
        // row it finds.
        for (int i = histories.size() - 1; i >= 0 && last == null; i--) {
            if (histories.get(i).getStatus() == 2) {
                last = histories.get(i);
            }
        }
        // With no reading row there is nothing to page from, which counts as the end. Starting one
        // below the oldest time keeps that reading out of the next page.
        ArrayList<History_Data> more = last == null ? new ArrayList<History_Data>()
                : HistoryDataQuery.getInstance(getActivity()).getHistoryListBefore(getActivity(), last.getMeasureTime() - 1);
        if (more.isEmpty()) {
            listView.showNoMoreData();
            return;
        }
        // When this runs, last is non-null, because a null last made more empty above. The two
        // rows are compared by the text before the first space of getDate().
        if (more.get(0).getStatus() == 1 && more.get(0).getDate().split(" ")[0].equals(last.getDate().split(" ")[0])) {
            more.remove(0);
        }
        histories.addAll(more);
        // This works only because histories is still the list instance the current adapter was
        // built with.
        adapter.notifyDataSetChanged();
        listView.stopLoadMore();
    }
}
