/*
 * ViewPager whose swiping can be switched off. While scrollable is false, both touch hooks return
 * false without calling the parent, so a swipe neither moves the pager nor is taken from the
 * pages, while setCurrentItem still changes pages.
 */
package com.melveren.jrttouchtest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class MyViewPager extends ViewPager {
	public boolean scrollable;
	
	public MyViewPager(final Context context, final AttributeSet attributeSet) {
		super(context, attributeSet);
		this.scrollable = true;
	}
	
	@Override
	public final boolean onInterceptTouchEvent(final MotionEvent ev) {
		if (!this.scrollable) {
			return this.scrollable;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public final boolean onTouchEvent(final MotionEvent ev) {
		if (!this.scrollable) {
			return this.scrollable;
		}
		return super.onTouchEvent(ev);
	}
	
	public void setScrollable(final boolean scrollable) {
		this.scrollable = scrollable;
	}
}
