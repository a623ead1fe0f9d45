/*
 * Shows the full article list as a vertical RecyclerView. onCreateView inflates the layout and
 * sets up the list, so showArticles can only be called after the view exists, because it uses
 * recyclerView.
 */
package com.ellelor.iglucopro.activity.discover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.discover.data.Data_Discover;

import java.util.ArrayList;

public class AllDiscoverFragment extends Fragment {


    private RecyclerView recyclerView;
    private ArrayList<Data_Discover> discovers;
    private DiscoverAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_alldiscover, container, false);
        recyclerView = mView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        discovers = new ArrayList<>();
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 显示所有文章
     */
    public void showArticles(ArrayList<Data_Discover> articles){

        // An empty list changes nothing, so the previous adapter and visibility stay as they were.
        // A non-empty list replaces the adapter on every call.
        if(articles.size() > 0){
            recyclerView.setVisibility(View.VISIBLE);
            adapter = new DiscoverAdapter(articles,getActivity());
            recyclerView.setAdapter(adapter);
        }


    }
}
