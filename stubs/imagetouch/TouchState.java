/*
 * Part of the TouchImageView stand-in (com.ortiz.touchview.TouchImageView): what the view is doing
 * with the user's touch.
 */
package imagetouch;

public enum TouchState {
    NONE, DRAG, ZOOM, FLING, ANIMATE_ZOOM
}
