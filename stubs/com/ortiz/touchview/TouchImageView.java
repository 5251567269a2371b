/*
 * Stand-in for MikeOrtiz's TouchImageView (com.ortiz.touchview), which Maven Central does not serve:
 * an ImageView that shows its picture fitted in the view and lets the user zoom it (pinch, double
 * tap), pan it (drag) and fling it, never leaving an empty border where the image can cover the
 * view. Its touch handling is done by the app's ZoomTouchListener and TouchImageGestureListener
 * (mode 1), which hold copies of the library's own listeners and reach the members below.
 */
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import ch.drareren.naturalist.ui.addobservation.TouchImageGestureListener;
import ch.drareren.naturalist.ui.addobservation.ZoomTouchListener;

import imagetouch.FlingTask;
import imagetouch.TouchState;

public class TouchImageView extends ImageView {
    public Matrix matrix = new Matrix();
    public TouchState state = TouchState.NONE;
    public boolean zoomEnabled = true;
    public float minScale = 1f;
    public float maxScale = 3f;
    public float viewWidth;
    public float viewHeight;
    public FlingTask fling;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public GestureDetector.OnDoubleTapListener doubleTapListener;
    public OnTouchListener userTouchListener;

    private float currentZoom = 1f;
    private float doubleTapScale = 0f;
    private float fittedWidth;
    private float fittedHeight;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // The library overrides setScaleType to keep MATRIX and only record another type for its
        // fitting; with no override here, a later setScaleType call takes ImageView off the
        // matrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                setState(TouchState.ZOOM);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                setState(TouchState.NONE);
            }
        });
        gestureDetector = new GestureDetector(context, new TouchImageGestureListener(this, 1));
        super.setOnTouchListener(new ZoomTouchListener(this));
        fitImage();
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public float getDoubleTapScale() {
        // No setter exists here, so this stays 0; the library lets callers set it.
        return doubleTapScale;
    }

    public void setState(TouchState state) {
        this.state = state;
    }

    /** Height of the image as shown. */
    public float getImageHeight() {
        return fittedHeight * currentZoom;
    }

    /** Width of the image as shown. */
    public float getImageWidth() {
        return fittedWidth * currentZoom;
    }

    /** Zooms by factor around the focus point, within the minimum and maximum zoom unless beyondBounds. */
    public void scaleImage(float factor, float focusX, float focusY, boolean beyondBounds) {
        float zoom = currentZoom * factor;
        // With beyondBounds the stub sets no limit at all, unlike the library, which still keeps
        // the zoom between 0.75 × minScale and 1.25 × maxScale.
        if (!beyondBounds) {
            zoom = Math.max(minScale, Math.min(maxScale, zoom));
        }
        factor = zoom / currentZoom;
        currentZoom = zoom;
        matrix.postScale(factor, factor, focusX, focusY);
        fixTrans();
    }

    /** Centres an image smaller than the view and keeps a larger one from uncovering the view. */
    public void fixTrans() {
        float[] m = new float[9];
        matrix.getValues(m);
        matrix.postTranslate(getFixTrans(m[Matrix.MTRANS_X], viewWidth, getImageWidth()), getFixTrans(m[Matrix.MTRANS_Y], viewHeight, getImageHeight()));
    }

    private static float getFixTrans(float trans, float viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2 - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        return trans < viewSize - imageSize ? viewSize - imageSize - trans : 0;
    }

    /** Shows the whole image, centred, at the minimum zoom. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        if (matrix == null || drawable == null || viewWidth == 0 || viewHeight == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // This always fits the whole image, centred, where the library follows the requested scale
        // type, such as CENTER_CROP.
        float scale = Math.min(viewWidth / drawable.getIntrinsicWidth(), viewHeight / drawable.getIntrinsicHeight());
        fittedWidth = drawable.getIntrinsicWidth() * scale;
        fittedHeight = drawable.getIntrinsicHeight() * scale;
        currentZoom = 1f;
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - fittedWidth) / 2, (viewHeight - fittedHeight) / 2);
        setState(TouchState.NONE);
        setImageMatrix(matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }
}
