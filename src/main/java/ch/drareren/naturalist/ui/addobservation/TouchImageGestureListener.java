/*
 * Routes gestures by mode. Mode 0 serves a TwoPanelsActivity, where a quick second tap closes its
 * popup window. Mode 1 drives a TouchImageView's flings and long press, and every mode except 0
 * drives its double-tap zoom and taps. The view is stored as a KeyEvent.Callback and cast in each
 * handler, so the mode must match the object passed in. Handlers with no case for the current mode
 * fall back to the SimpleOnGestureListener defaults, except the double-tap and single-tap
 * handlers, which return true in mode 0.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.OverScroller;

import com.ortiz.touchview.TouchImageView;

import imagetouch.DoubleTapZoom;
import imagetouch.FlingTask;
import imagetouch.TouchState;

public final class TouchImageGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final int mode;
    private final KeyEvent.Callback view;

    public TouchImageGestureListener(KeyEvent.Callback view, int mode) {

        this.mode = mode;
        this.view = view;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        switch (this.mode) {
            case 0:
                TwoPanelsActivity activity = (TwoPanelsActivity) view;
                boolean stop = true;
                // The popup closes only when a down comes within 300 ms of the last one while a
                // tap is pending. Downs at 1000 and 1250 ms close it; a down at 1400 ms instead
                // starts a new pending tap and returns false.
                if (activity.tapPending && System.currentTimeMillis() - activity.lastTapTime <= 300) {
                    // Clearing tapPending means a third quick down starts over rather than closing
                    // the popup again.
                    activity.tapPending = false;
                    activity.popupWindow.dismiss();
                    if (activity.immersiveMode) {
                        // Restore immersive fullscreen
                        activity.getWindow().getDecorView().setSystemUiVisibility(5894);
                    }
                } else {
                    activity.tapPending = true;
                    activity.lastTapTime = System.currentTimeMillis();
                    stop = false;
                }
                return stop;
        }
        // Other modes keep the default, which does not consume the down.
        return super.onDown(e);
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        switch (mode) {
            case 1:
                TouchImageView view = (TouchImageView) this.view;
                FlingTask fling = view.fling;
                // A running fling is stopped first: its image state is reset to NONE and its
                // scroller is forced to finish, so the old and new flings do not both move the
                // image.
                if (fling != null) {
                    TouchState state = TouchState.NONE;
                    fling.imageView.setState(state);
                    ((OverScroller) fling.scroller.overScroller).forceFinished(true);
                }
                // Velocities are truncated to int, and the task runs on the next animation frame.
                FlingTask fling2 = new FlingTask(view, (int) velocityX, (int) velocityY);
                view.postOnAnimation(fling2);
                // fling holds the current fling so the next fling can stop it.
                view.fling = fling2;
                return super.onFling(e1, e2, velocityX, velocityY);
            default:
                break;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        switch (mode) {
            case 1:
                ((TouchImageView) view).performLongClick();
                break;
            default:
                super.onLongPress(e);
        }
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        switch (mode) {
            case 0:
                // Mode 0 consumes double taps without acting on them.
                break;
            default:
                // Zooms to the double-tap scale when at the base zoom, otherwise back to the base zoom.
                TouchImageView view = (TouchImageView) this.view;
                boolean consumed = false;
                // When zoomEnabled is false, double taps are neither forwarded nor consumed.
                if (view.zoomEnabled) {
                    GestureDetector.OnDoubleTapListener doubleTapListener = view.doubleTapListener;
                    if (doubleTapListener != null) {
                        // The outside listener's answer is kept, but the zoom below can still turn
                        // it into true.
                        consumed = doubleTapListener.onDoubleTap(e);
                    }
                    if (view.state == TouchState.NONE) {
                        // With minScale 1 and a double-tap scale of 0, a tap at zoom 1 targets maxScale, and a
                        // tap at zoom 2.5 targets 1.
                        float target = view.getCurrentZoom() == view.minScale ? view.getDoubleTapScale() == 0.0f ? view.maxScale : view.getDoubleTapScale() : view.minScale;
                        // The zoom is posted to the next animation frame, centred on the tap's x
                        // and y.
                        view.postOnAnimation(new DoubleTapZoom(view, target, e.getX(), e.getY(), false));
                        consumed = true;
                    }
                }
                return consumed;
        }
        return true;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent e) {
        switch (mode) {
            case 0:
                break;
            default:
                GestureDetector.OnDoubleTapListener listener = ((TouchImageView) view).doubleTapListener;
                boolean handled = false;
                if (listener != null) {
                    // Without a listener, the event is reported as unhandled.
                    handled = listener.onDoubleTapEvent(e);
                }
                return handled;
        }
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        switch (mode) {
            case 0:
                break;
            default:
                TouchImageView view = (TouchImageView) this.view;
                GestureDetector.OnDoubleTapListener listener = view.doubleTapListener;
                if (listener != null) {
                    // A listener's answer replaces the view's own click, so performClick runs only
                    // when no listener is set.
                    return listener.onSingleTapConfirmed(e);
                }
                return view.performClick();
        }
        return true;
    }
}
