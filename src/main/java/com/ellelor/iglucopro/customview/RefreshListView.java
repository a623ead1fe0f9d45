/*
 * Listens to its own scroll state. When the list comes to rest with its last row visible, it adds
 * a non-selectable footer, jumps to it and calls the listener. A loading flag blocks further calls
 * until stopLoadMore or showNoMoreData clears it, and loadMoreEnable switches the whole check off.
 */
package com.ellelor.iglucopro.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellelor.iglucopro.R;

/**
 * List that asks for more rows when it is scrolled to its end: it shows a "loading" footer and
 * calls the listener's dismiss. The owner appends its rows and calls stopLoadMore, or calls
 * showNoMoreData when nothing older is left, which also ends loading for good.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {
    private Dismissible loadMoreListener;
    private TextView footerText;
    private boolean loadMoreEnable = true;
    private boolean loading = false;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        footerText = new TextView(context);
        footerText.setGravity(Gravity.CENTER);
        footerText.setPadding(0, padding, 0, padding);
        // The list registers itself, so a later setOnScrollListener call from outside would
        // replace this listener and stop load-more.
        setOnScrollListener(this);
    }

    public void setOnRefreshListViewListener(Dismissible listener) {
        loadMoreListener = listener;
    }

    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
    }

    public void stopLoadMore() {
        loading = false;
        removeFooterView(footerText);
    }

    public void showNoMoreData() {
        loading = false;
        loadMoreEnable = false;
        footerText.setText(R.string.refresh_no_more);
        // The footer is added only if none is attached, so a loading footer that is still showing
        // is reused with the new text.
        if (getFooterViewsCount() == 0) {
            addFooterView(footerText, null, false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE && loadMoreEnable && !loading && loadMoreListener != null
                && getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
            loading = true;
            footerText.setText(R.string.loading);
            addFooterView(footerText, null, false);
            // getCount now includes the footer, so this scrolls the footer into view.
            setSelection(getCount() - 1);
            loadMoreListener.dismiss();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
