/*
 * ViewPager that swallows exceptions from touch handling. It lets a swipe between profiles start
 * only when allowProfileSwitchFromUI, read through WPhone.getProfile(), is true and more than one
 * profile is loaded.
 */
package com.symbol.pttexpress;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.symbol.channels.TEConfiguration;
import com.symbol.channels.TEConfigurationManager;
import com.symbol.service.WPhone;
import com.symbol.wsm.android.tools.Log;

public class TEViewPager extends ViewPager{

	
	
	public TEViewPager(Context context) {
		super(context);
	}

	public TEViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.view.ViewPager#onTouchEvent(android.view.MotionEvent)
	 */
	
	@Override
	public boolean onTouchEvent(MotionEvent motionevent) {
		
		boolean consume = false;

		try {
			consume = super.onTouchEvent(motionevent);
		}
		catch (Exception e) {
			
			// On any exception the event is logged and reported as not consumed, so false is
			// returned.
			Log.te.err2(Log.Module.ACT.name(), "Exception in Touch Event. Cancelling touch");
			Log.te.pe(e);
		}
		
		return consume;
	}
	
	/**
	 * @brief Only intercepts motion events (swipe between profiles) when the allowProfileSwitchFromUI
	 * option is set and more than one profile exists
	 */
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionevent) {
		
		boolean bIntercept = false;
	
		try {
			// Both checks run on every intercept call, so a config change applies from the next
			// touch. An exception here also leaves false, so the pager then does not intercept.
			if(WPhone.getProfile().getBoolean(TEConfiguration.ApplicationConfigs.allowProfileSwitchFromUI) && TEConfigurationManager.profileList.size() > 1) {
				bIntercept = super.onInterceptTouchEvent(motionevent);
			}
		}
		catch (Exception e) {

			Log.te.err2(Log.Module.ACT.name(), "Exception at OnInterceptTouchEvent " + e);
			e.printStackTrace();
			Log.te.pe(e);
			
		}

		return bIntercept;
	}
}
