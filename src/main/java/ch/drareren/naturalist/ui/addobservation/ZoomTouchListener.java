/*
 * Routes touch events in one of two ways, fixed by which constructor built the listener. With an
 * activity and a gesture detector, each event goes straight to the detector and its result is
 * returned. With a TouchImageView, it drives panning. It feeds the image's scale and gesture
 * detectors and keeps the last touch point in a PointF. While dragging, it translates the image
 * matrix by the finger's movement and clamps it through fixTrans. It then applies the matrix and
 * forwards the event to the view's user touch listener. The state field's type depends on the
 * mode, so each cast relies on the matching constructor.
 */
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

public final class ZoomTouchListener implements View.OnTouchListener {
    public final int mode;
    /**
     * Holds a GestureDetector in mode 0 and the last touch point in mode 1.
     */
    public final Object state;
    /**
     * Holds the activity in mode 0, where it is never read, and the image view in mode 1.
     */
    public final KeyEvent.Callback target;

    public ZoomTouchListener(TwoPanelsActivity activity, GestureDetector gestureDetector) {
        this.mode = 0;
        this.target = activity;
        this.state = gestureDetector;
    }

    public ZoomTouchListener(TouchImageView touchImageView) {
        this.mode = 1;
        this.target = touchImageView;
        this.state = new PointF();
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (this.mode) {
            case 0:
                return ((GestureDetector) this.state).onTouchEvent(event);
            default:
                TouchImageView touchImageView = (TouchImageView) this.target;
                // Without a drawable, the state resets to NONE and the event is refused, so
                // neither the detectors nor the user listener see it.
                if (touchImageView.getDrawable() == null) {
                    touchImageView.setState(TouchState.NONE);
                    return false;
                }
                // The scale detector runs only when zoom is enabled, and the gesture detector
                // always runs. Both run before the state is read below.
                if (touchImageView.zoomEnabled) {
                    touchImageView.scaleDetector.onTouchEvent(event);
                }
                touchImageView.gestureDetector.onTouchEvent(event);
                PointF current = new PointF(event.getX(), event.getY());
                TouchState mode = touchImageView.state;
                TouchState none = TouchState.NONE;
                TouchState drag = TouchState.DRAG;
                Matrix matrix = touchImageView.matrix;
                // Panning runs only in these states. In any other state the matrix is still
                // applied and the user's touch listener still runs, but no translation is added.
                if (mode == none || mode == drag || mode == TouchState.FLING) {
                    switch (event.getAction()) {
                        // Down: record the start point and stop any running fling so it cannot
                        // move the image under the finger.
                        case MotionEvent.ACTION_DOWN:
                            PointF start = (PointF) this.state;
                            start.set(current);
                            FlingTask fling = touchImageView.fling;
                            if (fling != null) {
                                // Stops the fling by setting its view to NONE and force-finishing
                                // its scroller.
                                fling.imageView.setState(none);
                                ((OverScroller) fling.scroller.overScroller).forceFinished(true);
                            }
                            touchImageView.setState(drag);
                            break;
                        // Up and pointer-up both end the drag.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            touchImageView.setState(none);
                            break;
                        // Move. For example, last (100, 50) and current (130, 40) give dx = 30
                        // and dy = -10.
                        case MotionEvent.ACTION_MOVE:
                            // Only DRAG pans; a move arriving in NONE or FLING changes nothing.
                            if (touchImageView.state == drag) {
                                PointF last = (PointF) this.state;
                                float dx = current.x - last.x;
                                float dy = current.y - last.y;
                                float limitX = touchImageView.viewWidth;
                                // An axis whose shown image size does not exceed the view's is
                                // frozen, so its delta is dropped.
                                if (touchImageView.getImageWidth() <= limitX) {
                                    dx = 0.0f;
                                }
                                float limitY = touchImageView.viewHeight;
                                if (touchImageView.getImageHeight() <= limitY) {
                                    dy = 0.0f;
                                }
                                matrix.postTranslate(dx, dy);
                                // Clamps the translation right after each move, before the last
                                // point is updated.
                                touchImageView.fixTrans();
                                // The last point advances only when a move is applied, so each
                                // delta is measured from the previous applied position.
                                last.set(current.x, current.y);
                                break;
                            }
                            break;
                    }
                }
                // The matrix is applied on every event that reaches here, panned or not.
                touchImageView.setImageMatrix(matrix);
                View.OnTouchListener onTouchListener = touchImageView.userTouchListener;
                if (onTouchListener != null) {
                    onTouchListener.onTouch(v, event);
                }
                // Returns true on every path reaching here, consuming the event even when no
                // panning happened.
                return true;
        }
    }
}
