/*
 * Part of the TouchImageView stand-in (com.ortiz.touchview.TouchImageView): zooms the image to a
 * target zoom around a focus point in small steps over a short time, on the view's animation frames.
 */
package imagetouch;

import com.ortiz.touchview.TouchImageView;

public final class DoubleTapZoom implements Runnable {
    private static final float DURATION_MS = 300f;

    private final TouchImageView imageView;
    private final float startZoom;
    private final float targetZoom;
    private final float focusX;
    private final float focusY;
    /** When false, the target is kept between the view's minimum and maximum zoom. */
    private final boolean beyondBounds;
    private final long startTime;

    public DoubleTapZoom(TouchImageView imageView, float targetZoom, float focusX, float focusY, boolean beyondBounds) {
        imageView.setState(TouchState.ANIMATE_ZOOM);
        this.imageView = imageView;
        this.startZoom = imageView.getCurrentZoom();
        this.targetZoom = targetZoom;
        this.focusX = focusX;
        this.focusY = focusY;
        this.beyondBounds = beyondBounds;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void run() {
        float t = Math.min(1f, (System.currentTimeMillis() - startTime) / DURATION_MS);
        // The zoom moves in linear steps here. The library's DoubleTapZoom eases them with an
        // accelerate-decelerate interpolator and also moves the touched point toward the view's
        // center.
        float zoom = startZoom + t * (targetZoom - startZoom);
        imageView.scaleImage(zoom / imageView.getCurrentZoom(), focusX, focusY, beyondBounds);
        imageView.setImageMatrix(imageView.matrix);
        if (t < 1f) {
            imageView.postOnAnimation(this);
        } else {
            imageView.setState(TouchState.NONE);
        }
    }
}
