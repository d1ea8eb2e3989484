/*
 * Returning true for every child makes ViewPager treat children as scrollable, so it leaves
 * horizontal drags to them instead of paging.
 */
package com.xu.ydjyapp.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class NoScrollViewPager extends ViewPager {
	public NoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x,
		int y) {
		return true;
	}
}
