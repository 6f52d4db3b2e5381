/*
 * A SurfaceView that registers itself as its own holder callback and paints a gray background when
 * its surface is created. On request it resizes to fill the screen width in portrait or the screen
 * height in landscape, keeping a height-to-width ratio. The last computed size stays in
 * mSurfaceWidth and mSurfaceHeight.
 */
package com.dorvivel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.dorvivel.log.MyLog;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback  {
	String TAG = "MySurfaceView------------>";
	public final static int PORT_LAYOUT = 0;
	public final static int LAND_LAYOUT = 1;
	
	public float mVideoAspectRatio;
	public int mSurfaceWidth;
	public int mSurfaceHeight;
	
	public MySurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initVideoView(context);
		
		MyLog.p(TAG + "MySurfaceView");
	}

	public MySurfaceView(Context context, AttributeSet attrs) {
		// Passes defStyle 0, so both XML-style constructors end in initVideoView.
		this(context, attrs, 0);
	}

	public MySurfaceView(Context context) {
		super(context);
		initVideoView(context);
	}
	
	private void initVideoView(Context context) {

		mSurfaceWidth = 0;
		mSurfaceHeight = 0;

		// This registration is what makes surfaceCreated run and paint the background.
		getHolder().addCallback(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}
	
	// aspectRatio is height / width; non-positive values fall back to the default
	public void setVideoLayout(int layout, float aspectRatio){
		final double defaultAspectRatio = 0.75;
		MyLog.p(TAG + "aspectRatio=" + aspectRatio);
		if(aspectRatio > 0){
			MyLog.p(TAG + "> 0" + aspectRatio);
		}else {
			MyLog.p(TAG + "aspectRatio <0");
		}
		DisplayMetrics disp = getResources().getDisplayMetrics();
		MyLog.p(TAG + "disp=" + disp);
		// This is null until the view has layout params, for example before it is added to a
		// parent, so call this method only after that.
		ViewGroup.LayoutParams lp = getLayoutParams();
		
		// Any other layout value leaves both sizes unchanged but still reapplies the current
		// params.
		switch (layout) {
		case PORT_LAYOUT:
			mSurfaceWidth = disp.widthPixels;
			lp.width = mSurfaceWidth;
			// Example: a 1080-pixel-wide screen with ratio 0.5625 gives height 607, the int cast
			// dropping .5; ratio 0 falls back to 0.75, giving 810.
			mSurfaceHeight = (int)((aspectRatio > 0 ? aspectRatio : defaultAspectRatio) * mSurfaceWidth);
			lp.height = mSurfaceHeight;
			break;
		case LAND_LAYOUT:
			mSurfaceHeight = disp.heightPixels;
			lp.height = mSurfaceHeight;
			// Landscape divides instead: height 1080 with the 0.75 default gives width 1440.
			mSurfaceWidth = (int)(mSurfaceHeight / (aspectRatio > 0 ? aspectRatio : defaultAspectRatio));
			lp.width = mSurfaceWidth;
			break;
		}
		MyLog.p(TAG + "lp.height=" + lp.height + "\tlp.width=" + lp.width);
		setLayoutParams(lp);
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		MyLog.p(TAG + "surfaceCreated");
		Canvas canvas = holder.lockCanvas();
		
		// Fills the new surface once with the system dark gray; no video is drawn here.
		canvas.drawColor(getResources().getColor(android.R.color.darker_gray));
		holder.unlockCanvasAndPost(canvas);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		MyLog.p(TAG + "surfaceChanged mSurfaceWidth=" + width + "mSurfaceHeight=" + height);
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

}
