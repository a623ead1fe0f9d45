/*
 * Shows downloaded articles in a two-page ViewPager, with the full list on page 0 and the
 * bookmarked subset on page 1, and keeps two tab buttons and the static MyApplication.counter in
 * step with the current page. onCreateView starts a background download through DownloadDiscover.
 * Its callback appends results to the articles and bookmarkedArticles lists, saves the full list
 * as JSON through SPManager, and hands both lists to the child fragments on the UI thread. Later
 * resumes, or becoming unhidden, rebuild both lists from that saved JSON instead of downloading.
 * Download errors lead to a login prompt, a token refresh and retry, or a blank page whose refresh
 * area starts the download again.
 */
package com.ellelor.iglucopro.fragment;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.discover.AllDiscoverFragment;
import com.ellelor.iglucopro.activity.discover.BookMarkedDiscoverFragment;
import com.ellelor.iglucopro.activity.discover.DiscoverPagerAdapter;
import com.ellelor.iglucopro.activity.discover.data.Data_Discover;
import com.ellelor.iglucopro.activity.discover.data.DownloadDiscover;
import com.ellelor.iglucopro.activity.signin.UserLoginActivity;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.customview.LoadingDialog;
import com.ellelor.iglucopro.customview.MessageDialog;
import com.ellelor.iglucopro.net.AccessTokenData;
import com.ellelor.iglucopro.net.CommCloudUser;
import com.ellelor.iglucopro.sharedpreferences.UserSPUtil;
import com.ellelor.iglucopro.util.Method;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DiscoverFragment extends Fragment implements View.OnClickListener{

    private TextView allTabText;
    private TextView bookmarkTabText;

    private RelativeLayout allBtn;
    private RelativeLayout bookmarkedBtn;
    
    private ImageView bookmarkedLine;
    private ImageView allLine;

    /**
     * Page order is fixed here: index 0 is allFragment and index 1 is bookmarkedFragment, and
     * selectTab, onClick and TabPageChangeListener all assume that order.
     */
    private ArrayList<Fragment> fragments;

    /**
     * Built with the field so the callback and loadArticles update the same instances that the
     * pager adapter displays.
     */
    private AllDiscoverFragment allFragment = new AllDiscoverFragment();
    private BookMarkedDiscoverFragment bookmarkedFragment = new BookMarkedDiscoverFragment();
    /**
     * Reassigned by the 1401 retry path, so later calls go through the newest downloader.
     */
    DownloadDiscover downloader;
    
    private ViewPager viewPager;
    /**
     * Skips the first onResume, which follows onCreateView whose download fills the lists; every
     * later resume reloads from storage.
     */
    boolean resumed = false;
    
    /**
     * Null until onCreateView creates it, and loadArticles clears it first, so loadArticles needs
     * onCreateView to have run.
     */
    private ArrayList<Data_Discover> articles = null;
    private ArrayList<Data_Discover> bookmarkedArticles = null;
    
    private RelativeLayout blankLayout;
    private RelativeLayout refreshLayout;
    private MessageDialog dialog;
    
    /**
     * Must run before selectTab, which colors the tab views bound here.
     */
    private void initViews(View view) {
        
        viewPager = (ViewPager) view.findViewById(R.id.vPager);
        
        allTabText = (TextView) view.findViewById(R.id.txt_all);
        bookmarkTabText = (TextView) view.findViewById(R.id.bookmark_txt);
        
        bookmarkedLine = (ImageView)view.findViewById(R.id.bookmarked_line);
        allLine = (ImageView)view.findViewById(R.id.all_line);
        
        allBtn = (RelativeLayout)view.findViewById(R.id.all_btn);
        bookmarkedBtn = (RelativeLayout)view.findViewById(R.id.bookmarked_btn);
        allBtn.setOnClickListener(this);
        bookmarkedBtn.setOnClickListener(this);
        
        blankLayout = (RelativeLayout)view.findViewById(R.id.rel_blank);
        refreshLayout = (RelativeLayout)view.findViewById(R.id.rel_refresh);
    }
    
	/**
	 * The OK button closes the dialog, starts the login screen and finishes the hosting activity,
	 * which removes it from the back stack.
	 */
	private void showLoginDialog(final String strMessage)
	{
		dialog = new MessageDialog(getActivity());
		dialog.setMessage(strMessage);
		dialog.setButton("OK", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(getActivity(), UserLoginActivity.class);
		    	startActivity(intent);
		    	getActivity().finish();
			}
		});
		dialog.show();
	}
	
	
	/**
	 * Rebuilds both lists from the saved JSON; a null read becomes an empty list. Only items whose
	 * getBookMarked() is 1 join the bookmarks: three stored items flagged 1, 0, 1 give the all
	 * page 3 items and the bookmarked page 2. When storage is empty nothing on screen changes.
	 */
	private void loadArticles() {
	    
	    articles.clear();
	    // Needed because this list is refilled by appending; without clearing, each resume would
	    // add the bookmarks again.
	    bookmarkedArticles.clear();
	    articles = SPManager.getArticles();
	    if(articles == null) {
	        articles = new ArrayList<Data_Discover>();
	    }
        if(articles != null && articles.size() > 0) {
            //get the bookmarked
            for(Data_Discover data : articles) {
                if(data.getBookMarked() == 1) {
                    bookmarkedArticles.add(data);
                }
            }
            
            Log.e("hss", "mArticlesBookBuffArray.size()==" + bookmarkedArticles.size());
            
            if (articles.size() > 0) {
                
                blankLayout.setVisibility(View.GONE);
                viewPager.setVisibility(View.VISIBLE);
                
                allFragment.showArticles(articles);
                bookmarkedFragment.showBookmarks(bookmarkedArticles);
                
            }
        }
	}
	
	/**
	 * Hides the pager and shows the blank layout. A tap on the refresh area shows the loading
	 * dialog and, with a network connection, downloads again so onNewData can hide the blank page;
	 * without a connection the dialog is closed at once.
	 */
	public void showBlankPage() {
	    blankLayout.setVisibility(View.VISIBLE);
        
        viewPager.setVisibility(View.GONE);
        // Setting the listener again on each call replaces the previous one.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LoadingDialog.show(getActivity(), getString(R.string.loading), false);
                if (Method.isNetworkConnected(getActivity()))
                {
                    new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            downloader.downloadArticles();          
                        }
                    }).start();
                    
                }
                else
                {
                    LoadingDialog.dismiss();
                }
                
            }
        });
	}
	
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover, container, false);
        
        initViews(view);
        
        fragments = new ArrayList<Fragment>();
        fragments.clear();
        fragments.add(allFragment);
        fragments.add(bookmarkedFragment);
        
        // getChildFragmentManager is used because the pages are nested inside this fragment.
        viewPager.setAdapter(new DiscoverPagerAdapter(getChildFragmentManager(), fragments));
        
        // Restores the tab last chosen, kept in the static MyApplication.counter across fragment
        // instances.
        selectTab(MyApplication.counter);
        
        // Registered after selectTab, so that first setCurrentItem is colored by selectTab itself.
        viewPager.setOnPageChangeListener(new TabPageChangeListener());
        
        downloader = new DownloadDiscover(getActivity());

        downloader.setCallback(callback);
        // This loading dialog is closed by onNewData, by the 1400/1403 path, by the generic error
        // path, or by onDestroy. Code 1401 leaves it open while the download is retried.
        LoadingDialog.show(getActivity(), getString(R.string.loading), false);

        // Both lists must exist before the download starts, because onNewData appends to them.
        articles = new ArrayList<Data_Discover>();
        bookmarkedArticles = new ArrayList<Data_Discover>();
        
        // Runs off the main thread; results arrive through callback, which posts its screen
        // updates with runOnUiThread.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                downloader.downloadArticles();          
            }
        }).start();
		
		return view;
	}
    
	@Override
	public void onDestroy() {
		// Closes a loading dialog that is still showing, such as during a 1401 retry, when the
		// fragment goes away.
		LoadingDialog.dismiss();
		super.onDestroy();
	}

    /**
     * 0 highlights the all tab; any other value highlights the bookmarked tab. With i = 1 the
     * pager moves to page 1, the bookmarked text takes the selected color and its underline shows.
     */
    public void selectTab(int i){
		viewPager.setCurrentItem(i);
		if(i==0){
		    allTabText.setTextColor(Color.parseColor("#22A0F9"));
			allLine.setVisibility(View.VISIBLE);
			bookmarkTabText.setTextColor(Color.parseColor("#999999"));
			bookmarkedLine.setVisibility(View.GONE);
		}else{
		    allTabText.setTextColor(Color.parseColor("#999999"));
			allLine.setVisibility(View.GONE);
			bookmarkTabText.setTextColor(Color.parseColor("#22A0F9"));
			bookmarkedLine.setVisibility(View.VISIBLE);
		}
	}
    
	@Override
	public void onClick(View v) {
		// Tab buttons only move the pager and store the index; colors change in onPageSelected
		// when the page changes.
		switch (v.getId()) {
		case R.id.all_btn:
		    MyApplication.counter = 0;
			viewPager.setCurrentItem(MyApplication.counter);
			break;

		case R.id.bookmarked_btn:
		    MyApplication.counter = 1;
			viewPager.setCurrentItem(MyApplication.counter);
			break;
		}
	}

	@Override
	public void onHiddenChanged(boolean isHidden) {
	    Log.e("DiscoverFragment", "onHiddenChanged " + isHidden);
		super.onHiddenChanged(isHidden);
		if(!isHidden) {
		    // Becoming visible again reloads from storage rather than downloading.
		    loadArticles();
		}

	}

	@Override
	public void onResume() {
        Log.e("DiscoverFragment", "onResume()");
	    // Reattached on every resume so results from the current downloader reach this fragment.
	    downloader.setCallback(callback);
		if(resumed) {
	          loadArticles();
		}else {
		    resumed = true;
		}

		super.onResume();
	}
	
	/**
	 * Repeats selectTab's coloring, locks the activity to portrait, and writes the page to
	 * MyApplication.counter so the next onCreateView restores it.
	 */
	public class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int index) {
			switch (index) {
				case 0:
				    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				    allTabText.setTextColor(Color.parseColor("#22A0F9"));
					allLine.setVisibility(View.VISIBLE);
					bookmarkTabText.setTextColor(Color.parseColor("#999999"));
					bookmarkedLine.setVisibility(View.GONE);
					MyApplication.counter = 0;
					break;

				case 1:
				    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				    allTabText.setTextColor(Color.parseColor("#999999"));
					allLine.setVisibility(View.GONE);
					bookmarkTabText.setTextColor(Color.parseColor("#22A0F9"));
					bookmarkedLine.setVisibility(View.VISIBLE);
					MyApplication.counter = 1;
					break;

				default:
					break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

	}
	
	DownloadDiscover.CallBack callback = new DownloadDiscover.CallBack() {
        
        @Override
        public void onNewData(List<Data_Discover> contents) {
            // A null list returns before the loading dialog is dismissed.
            if(contents == null) {
                return;
            }
            
            // Appends rather than replaces: two calls of 5 items leave 10 in articles, and all 10
            // are saved.
            for(Data_Discover value : contents) {
                articles.add(value);
                if(value.getBookMarked() == 1) {
                    bookmarkedArticles.add(value);
                }
            }
            
            
            // A detached fragment skips saving and the screen update; the items are still
            // appended.
            final FragmentActivity activity = getActivity();
            if(activity == null) {
                return;
            }
            Type listType = new TypeToken<ArrayList<Data_Discover>>(){}.getType();
            Gson gson = new Gson();
            // Saved under "discover" and the user ID; loadArticles reads it back through
            // SPManager.getArticles.
            SPManager.setValue("discover", UserSPUtil.getUserID(activity), gson.toJson(articles, listType));

            activity.runOnUiThread(new Runnable() {  
                @Override  
                public void run() {  
                    
                    LoadingDialog.dismiss();
                    
                    blankLayout.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    
                    allFragment.showArticles(articles);
                    bookmarkedFragment.showBookmarks(bookmarkedArticles);
                    
                }  
            });
        }
        
        @Override
        public void onError(final int code, String note) {
            Log.e("hss", "Download articles error: " + code + " " + note);
            final FragmentActivity activity = getActivity();
            if(activity == null) {
                return;
            }
            // Codes 1403 and 1400 force a new login. Code 1401 requests an access token in the
            // background and then retries the download.
            // Every other code shows the blank page with its refresh action.
            if(code == 1403 || code == 1400) {
                activity.runOnUiThread(new Runnable() {  
                    @Override  
                    public void run() {  
                        LoadingDialog.dismiss();
                        showLoginDialog(getResources().getString(R.string.log_in_again));
                    }  
                });
                
            }else if(code == 1401) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a new thread, and the retried download reports back to this same
                        // callback.
                        CommCloudUser CCTemp= new CommCloudUser(activity);
                        AccessTokenData token = CCTemp.getAccessToken();
                        if (token.getErrno() != 0 || token.getData() == null) {
                            // A refused or failed refresh is reported instead of retried.
                            onError(token.getErrno() != 0 ? token.getErrno() : -1, token.getErrmsg());
                            return;
                        }
                        // The downloader keeps the headers it was built with, so the retry
                        // goes through a new one that sends the new token.
                        downloader = new DownloadDiscover(activity);
                        downloader.setCallback(callback);
                        downloader.downloadArticles();
                    }
                }).start();
            }else{
                activity.runOnUiThread(new Runnable() {  
                    @Override  
                    public void run() {  
                        LoadingDialog.dismiss();
                        showBlankPage();
                    }  
                });
            }
        }
    };
}
