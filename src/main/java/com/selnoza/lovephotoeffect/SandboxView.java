/*
 * Draws the bitmap through transform, which onSizeChanged sets to fit the whole bitmap centred in
 * the view. Each change in the number of fingers records a snapshot of transform and a start
 * point, and each move rebuilds transform from that snapshot, so moves do not pile up on one
 * another. transform and bitmap are package-visible and the tests read them.
 */
package com.selnoza.lovephotoeffect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a photo fitted into the view; one finger moves it, two fingers scale and turn it.
 */
public class SandboxView extends View {

	final Bitmap bitmap;
	final Matrix transform = new Matrix();
	private final Matrix startTransform = new Matrix();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private float startX, startY, startDistance, startAngle;
	private int fingers;

	public SandboxView(Context context, Bitmap bitmap) {
		super(context);
		this.bitmap = bitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (bitmap == null) {
			return; // an edit that could not be read leaves no photo to show
		}
		// Fits the longer side: a 400 x 300 bitmap in a 320 x 320 view gets 0.8, is drawn 320 x
		// 240 and moves down 40.
		float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
		transform.setScale(scale, scale);
		transform.postTranslate((w - bitmap.getWidth() * scale) / 2,
				(h - bitmap.getHeight() * scale) / 2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, transform, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// Every change in the number of fingers starts the gesture again from where it stands.
			boolean lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
			// The finger being lifted is still counted in a POINTER_UP event, hence the minus one.
			fingers = event.getPointerCount() - (lifted ? 1 : 0);
			// When finger 0 lifts, finger 1 stays; it becomes index 0 in later events, so
			// anchoring on it keeps the next move free of a jump.
			int first = lifted && event.getActionIndex() == 0 ? 1 : 0;
			startTransform.set(transform);
			startX = event.getX(first);
			startY = event.getY(first);
			if (fingers > 1) {
				// With two or more fingers the anchor is the midpoint of the first two; further
				// fingers are ignored.
				startX = (event.getX(0) + event.getX(1)) / 2;
				startY = (event.getY(0) + event.getY(1)) / 2;
				startDistance = distance(event);
				startAngle = angle(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			transform.set(startTransform);
			// Also checks the event itself, since distance and angle read index 1.
			if (fingers > 1 && event.getPointerCount() > 1) {
				float midX = (event.getX(0) + event.getX(1)) / 2;
				float midY = (event.getY(0) + event.getY(1)) / 2;
				// Relative to the start: fingers 100 apart that end 200 apart give 2.
				float scale = distance(event) / startDistance;
				transform.postScale(scale, scale, startX, startY);
				// Scale and turn are about the start midpoint; the translate then follows the
				// midpoint's own motion.
				transform.postRotate(angle(event) - startAngle, startX, startY);
				transform.postTranslate(midX - startX, midY - startY);
			} else {
				transform.postTranslate(event.getX(0) - startX, event.getY(0) - startY);
			}
			invalidate();
			break;
		}
		// Returning true on ACTION_DOWN is what keeps the later events of the gesture coming to
		// this view.
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
	}

	private static float angle(MotionEvent event) {
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
				event.getX(1) - event.getX(0)));
	}
}
