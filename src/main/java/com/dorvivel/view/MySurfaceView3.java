/*
 * Keeps the newest frame and, while a surface exists, paints it onto that surface stretched over
 * the whole canvas. Drawing and the surface callbacks all synchronize on the view, so they run one
 * at a time.
 */
package com.dorvivel.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

/**
 * Video surface: keeps the last frame it was given and draws it, scaled to the view, whenever the
 * surface exists.
 */
public class MySurfaceView3 extends MySurfaceView {

	private Bitmap bitmap;
	private boolean surfaceExists = false;

	public MySurfaceView3(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public synchronized void setBitmap(Bitmap b) {
		bitmap = b;
		if (surfaceExists) {
			SurfaceHolder holder = getHolder();
			Canvas canvas = holder.lockCanvas();
			// With a null source rect the whole bitmap is drawn scaled to the canvas size, without
			// keeping its aspect ratio.
			canvas.drawBitmap(b, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	public synchronized Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public synchronized void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);
		surfaceExists = true;
	}

	@Override
	public synchronized void surfaceDestroyed(SurfaceHolder holder) {
		// The flag is cleared before the superclass handles destruction, so a later setBitmap
		// stores the frame without locking a canvas.
		surfaceExists = false;
		super.surfaceDestroyed(holder);
	}
}
