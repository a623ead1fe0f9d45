/*
 * Keeps a list of listeners and, after the normal scroll handling, calls onScrollChanged2 on each
 * with the new and old offsets.
 */
package com.ellelor.iglucopro.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal scroll view that reports every scroll to its listeners, so the logbook rows can
 * follow the header's offset.
 */
public class CustomHScrollView extends HorizontalScrollView {
    /**
     * There is no remove method, so listeners stay for the life of this view, and a listener added
     * twice is called twice.
     */
    private final List<OnScrollChangedListener> listeners = new ArrayList<>();

    public CustomHScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnScrollChangedListener(OnScrollChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Listeners are called in the order they were added.
        for (OnScrollChangedListener listener : listeners) {
            listener.onScrollChanged2(l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangedListener {
        void onScrollChanged2(int l, int t, int oldl, int oldt);
    }
}
