package ch.drareren.naturalist.ui.addobservation;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.ortiz.touchview.TouchImageView;

import imagetouch.FlingTask;
import imagetouch.TouchState;

/**
 * Handles touches in one of two modes chosen by the constructor: mode 0 forwards every event to a
 * GestureDetector, mode 1 pans a TouchImageView. The meaning of state depends on the mode.
 */
public final class ZoomTouchListener implements View.OnTouchListener {
    public final int mode;
    public final Object state;
    public final KeyEvent.Callback target;

    public ZoomTouchListener(TwoPanelsActivity activity, GestureDetector gestureDetector) {
        this.mode = 0;
        this.target = activity;
        this.state = gestureDetector;
    }

    public ZoomTouchListener(TouchImageView touchImageView) {
        this.mode = 1;
        this.target = touchImageView;
        // In this mode, state holds the previous touch point, so each move is applied as a step
        // from the last event.
        this.state = new PointF();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (this.mode) {
            case 0:
                return ((GestureDetector) this.state).onTouchEvent(event);
            default:
                TouchImageView touchImageView = (TouchImageView) this.target;
                // With no drawable there is nothing to pan, so the state is reset and false is
                // returned to leave the event unconsumed.
                if (touchImageView.getDrawable() == null) {
                    TouchImageView.c(touchImageView, TouchState.NONE);
                    return false;
                }
                if (touchImageView.q) {
                    touchImageView.T.onTouchEvent(event);
                }
                touchImageView.U.onTouchEvent(event);
                PointF current = new PointF(event.getX(), event.getY());
                TouchState mode = touchImageView.v;
                TouchState none = TouchState.NONE;
                TouchState drag = TouchState.DRAG;
                Matrix matrix = touchImageView.o;
                // Panning runs only in these states. In any other state the matrix is still
                // applied and the W listener still runs, but no translation is added here.
                if (mode == none || mode == drag || mode == TouchState.FLING) {
                    switch (event.getAction()) {
                        // Down (0): record the start point and stop any running fling so it cannot
                        // move the image under the finger.
                        case 0:
                            PointF start = (PointF) this.state;
                            start.set(current);
                            FlingTask fling = touchImageView.F;
                            if (fling != null) {
                                TouchImageView.c(fling.imageView, none);
                                ((OverScroller) fling.scroller.overScroller).forceFinished(true);
                            }
                            TouchImageView.c(touchImageView, drag);
                            break;
                        case 1:
                        // Up (1) and pointer-up (6) both end the drag.
                        case 6:
                            TouchImageView.c(touchImageView, none);
                            break;
                        // Move (2). For example, last (100, 50) and current (130, 40) give dx = 30
                        // and dy = -10.
                        case 2:
                            if (touchImageView.v == drag) {
                                PointF last = (PointF) this.state;
                                float dx = current.x - last.x;
                                float dy = current.y - last.y;
                                float limitX = touchImageView.L;
                                // An axis whose value from b or a does not exceed L or M is
                                // frozen, so its delta is dropped.
                                if (TouchImageView.b(touchImageView) <= limitX) {
                                    dx = 0.0f;
                                }
                                float limitY = touchImageView.M;
                                if (TouchImageView.a(touchImageView) <= limitY) {
                                    dy = 0.0f;
                                }
                                matrix.postTranslate(dx, dy);
                                touchImageView.f();
                                // Storing the current point here makes the next move relative to
                                // this event, not to the down point.
                                last.set(current.x, current.y);
                                break;
                            }
                            break;
                    }
                }
                touchImageView.setImageMatrix(matrix);
                View.OnTouchListener onTouchListener = touchImageView.W;
                if (onTouchListener != null) {
                    onTouchListener.onTouch(v, event);
                }
                return true;
        }
    }
}
