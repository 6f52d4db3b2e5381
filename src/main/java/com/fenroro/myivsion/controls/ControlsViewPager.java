package com.fenroro.myivsion.controls;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that holds the control pages. Both constructors start with paging enabled.
 */
public class ControlsViewPager extends ViewPager {
	private boolean isPagingEnabled;
	private Context context;
	   
   /**
     * Creates the pager from code.
     * @param context
     */
    public ControlsViewPager(Context context) {
    	super(context);
        this.isPagingEnabled = true;
        this.context = context;
    }

    /**
     * Creates the pager from a layout.
     * @param context
     * @param aSet
     */
    public ControlsViewPager(Context context, AttributeSet aSet) {
    	super(context, aSet);
    	this.isPagingEnabled = true;
    }

}
