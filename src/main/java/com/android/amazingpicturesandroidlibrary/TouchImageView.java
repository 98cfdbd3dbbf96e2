/*
 * Pinch zoom works through one Matrix. Every touch event goes to the scale gesture detector, and
 * its onScale callback scales the matrix around the pinch focus while mZoom tracks the total zoom
 * relative to the fitted image. A new drawable or a size change rebuilds the matrix from scratch
 * through resetZoom, so zoom never carries over between images or layouts.
 */
package com.android.amazingpicturesandroidlibrary;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch, from the fitted image up to MAX_ZOOM times, and goes back
 * to the fitted image with resetZoom().
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 4f;
    private final Matrix mMatrix = new Matrix();
    private final ScaleGestureDetector mScaleDetector;
    /**
     * Zoom relative to the fitted image. onScale keeps it between 1 and MAX_ZOOM, and resetZoom
     * sets it back to 1.
     */
    private float mZoom = 1f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the target zoom, then turns it back into a step. At mZoom 3 with a scale
                // factor of 2, the target 6 is clamped to 4, so factor is 4/3 and the new zoom is
                // exactly 4. At a limit the step is 1 and the matrix does not change.
                float factor = Math.max(1f, Math.min(MAX_ZOOM, mZoom * detector.getScaleFactor())) / mZoom;
                mZoom *= factor;
                // Scaling around the focus point keeps the spot under the fingers where it was.
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(mMatrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view; super is not called,
        // so no click handling happens here.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /**
     * Fits the whole image in the view, centred.
     */
    public void resetZoom() {
        mZoom = 1f;
        mMatrix.reset();
        Drawable drawable = getDrawable();
        // Before the first layout the width is 0, and a drawable with no intrinsic size cannot be
        // mapped, so the identity matrix is used. onSizeChanged comes back here once a size
        // exists.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && getWidth() > 0) {
            mMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(mMatrix);
    }
}
