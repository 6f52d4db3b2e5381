/*
 * A ViewPager whose swiping can be switched off and whose next and back moves follow fixed rules
 * based on the adapter's current position. With paging disabled both touch handlers return false,
 * so the pager neither intercepts nor consumes touches. next() finishes the activity from the
 * first page and does nothing on the second. back() finishes the activity from the first page and
 * returns to the first page from the second.
 */
package com.fenroro.myivsion.setupwizard;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WizardViewPager extends ViewPager {

    private boolean isPagingEnabled = true;
    private Context context;
    
    public WizardViewPager(Context context) {
        super(context);
        // next() and back() cast this context to Activity, so both constructors store it.
        this.context = context;
    }
    
    public WizardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return this.isPagingEnabled && super.onInterceptTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }
    
    public void next() {
    	// The adapter must be a WizardViewPagerAdapter; its recorded position, not the pager's
    	// current item, decides the move.
    	WizardViewPagerAdapter wizardViewPagerAdapter = (WizardViewPagerAdapter) getAdapter();
    	int position = wizardViewPagerAdapter.getCurrentPosition();
    	switch (position) {
    	case WizardViewPagerAdapter.USERNAME_PASSWORD_VIEW:
    		((Activity) context).finish();
    		break;
    	default:
    		break;
    	}    	
    }
    
    public void back() {
    	WizardViewPagerAdapter wizardViewPagerAdapter = (WizardViewPagerAdapter) getAdapter();
    	int position = wizardViewPagerAdapter.getCurrentPosition();
    	switch (position) {
    	case WizardViewPagerAdapter.USERNAME_PASSWORD_VIEW:
    		((Activity) context).finish();
    		break;
    	case WizardViewPagerAdapter.ASK_FOR_WIFI_VIEW:
    		// setCurrentItem fires the page-change listener, which updates the adapter's position
    		// and the activity's labels.
    		this.setCurrentItem(WizardViewPagerAdapter.USERNAME_PASSWORD_VIEW);
    		break;
    	default:
    		break;
    	}    	
    }
}
