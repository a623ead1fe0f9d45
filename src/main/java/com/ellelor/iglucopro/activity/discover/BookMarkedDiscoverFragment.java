/*
 * Shows the bookmarked articles, or a blank placeholder when there are none. onCreateView looks up
 * the list, the header row and the blank layout. showBookmarks switches between the two states and
 * must be called only after the view exists.
 */
package com.ellelor.iglucopro.activity.discover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.discover.data.Data_Discover;

import java.util.ArrayList;

public class BookMarkedDiscoverFragment extends Fragment {


    private RecyclerView recyclerView;
    private RelativeLayout blankLayout;
    private DiscoverAdapter adapter;
    private LinearLayout topLayout;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Logs at error level each time the view is created.
        Log.e("rml","onCreateView----");
        View rootView = inflater.inflate(R.layout.fragment_bookmarked,container,false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        blankLayout = rootView.findViewById(R.id.rel_blank);
        topLayout = rootView.findViewById(R.id.lin_top);
        return rootView;
    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 显示收藏的文章
     */
    public void showBookmarks(ArrayList<Data_Discover> articles){

        // A non-empty list shows the list and header and replaces the adapter. An empty list hides
        // both and shows the blank layout. Every view's visibility is set in both branches, so
        // switching in either direction leaves no stale state.
        if(articles.size() > 0){
            blankLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            adapter = new DiscoverAdapter(articles,getActivity());
            recyclerView.setAdapter(adapter);
        }else{
            recyclerView.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            blankLayout.setVisibility(View.VISIBLE);
        }
    }
}
