/*
 * A single-line TextView that marquee-scrolls its text without end. Every constructor sets a
 * single line, marquee ellipsizing and a repeat limit of -1, which means repeat indefinitely.
 * isFocused always returns true, so the marquee runs without real focus.
 */
package com.ellelor.iglucopro.activity.more;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressWarnings("ALL")
public class ScrollForeverTextView extends TextView{

	public ScrollForeverTextView(Context context) {
		super(context);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

    public ScrollForeverTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}

 	public ScrollForeverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine();
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
	}
    /**
     *让TextView获取焦点即可使其实现无限循环从左到右滚动
     */
    @Override
    public boolean isFocused() {
		return true;
	} 
}
