/*
 * Stand-in for MikeOrtiz's TouchImageView (com.ortiz.touchview), which Maven Central does not serve:
 * an ImageView that shows its picture fitted in the view and lets the user zoom it (pinch, double
 * tap), pan it (drag) and fling it, never leaving an empty border where the image can cover the
 * view. Its touch handling is done by the app's ZoomTouchListener and TouchImageGestureListener
 * (mode 1), which hold copies of the library's own listeners; the members below carry the short
 * names those listeners use (o matrix, v state, q zoom enabled, x/A minimum and maximum zoom, T/U
 * the scale and gesture detectors, V/W the outer double-tap and touch listeners, L/M the view size,
 * F the running fling, a/b the shown image height/width, c set state, f keep the image in bounds).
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
    public Matrix o = new Matrix();
    public TouchState v = TouchState.NONE;
    public boolean q = true;
    public float x = 1f;
    public float A = 3f;
    public float L;
    public float M;
    public FlingTask F;
    public ScaleGestureDetector T;
    public GestureDetector U;
    public GestureDetector.OnDoubleTapListener V;
    public OnTouchListener W;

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
        setScaleType(ScaleType.MATRIX);
        T = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                c(TouchImageView.this, TouchState.ZOOM);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scaleImage(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), false);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                c(TouchImageView.this, TouchState.NONE);
            }
        });
        U = new GestureDetector(context, new TouchImageGestureListener(this, 1));
        super.setOnTouchListener(new ZoomTouchListener(this));
        fitImage();
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        W = listener;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    public float getDoubleTapScale() {
        return doubleTapScale;
    }

    public static void c(TouchImageView view, TouchState state) {
        view.v = state;
    }

    /** Height of the image as shown. */
    public static float a(TouchImageView view) {
        return view.fittedHeight * view.currentZoom;
    }

    /** Width of the image as shown. */
    public static float b(TouchImageView view) {
        return view.fittedWidth * view.currentZoom;
    }

    /** Zooms by factor around the focus point, within the minimum and maximum zoom unless beyondBounds. */
    public void scaleImage(float factor, float focusX, float focusY, boolean beyondBounds) {
        float zoom = currentZoom * factor;
        if (!beyondBounds) {
            zoom = Math.max(x, Math.min(A, zoom));
        }
        factor = zoom / currentZoom;
        currentZoom = zoom;
        o.postScale(factor, factor, focusX, focusY);
        f();
    }

    /** Centres an image smaller than the view and keeps a larger one from uncovering the view. */
    public void f() {
        float[] m = new float[9];
        o.getValues(m);
        o.postTranslate(fixTrans(m[Matrix.MTRANS_X], L, b(this)), fixTrans(m[Matrix.MTRANS_Y], M, a(this)));
    }

    private static float fixTrans(float trans, float viewSize, float imageSize) {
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
        if (o == null || drawable == null || L == 0 || M == 0 || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float scale = Math.min(L / drawable.getIntrinsicWidth(), M / drawable.getIntrinsicHeight());
        fittedWidth = drawable.getIntrinsicWidth() * scale;
        fittedHeight = drawable.getIntrinsicHeight() * scale;
        currentZoom = 1f;
        o.setScale(scale, scale);
        o.postTranslate((L - fittedWidth) / 2, (M - fittedHeight) / 2);
        c(this, TouchState.NONE);
        setImageMatrix(o);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        L = w;
        M = h;
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }
}
