/*
 * Part of the TouchImageView stand-in (com.ortiz.touchview.TouchImageView): moves the image on after
 * a fling, slowing down, within the bounds in which the image still covers the view. Posted on the
 * view's animation frames until the scroller finishes or is stopped.
 */
package imagetouch;

import android.graphics.Matrix;
import android.widget.OverScroller;

import com.ortiz.touchview.TouchImageView;

public final class FlingTask implements Runnable {
    /** Holds the scroller that computes the positions. */
    public static final class Scroller {
        public final OverScroller overScroller;

        Scroller(OverScroller overScroller) {
            this.overScroller = overScroller;
        }
    }

    public final TouchImageView imageView;
    public final Scroller scroller;
    private int currX;
    private int currY;

    public FlingTask(TouchImageView imageView, int velocityX, int velocityY) {
        this.imageView = imageView;
        imageView.setState(TouchState.FLING);
        scroller = new Scroller(new OverScroller(imageView.getContext()));
        float[] m = new float[9];
        imageView.matrix.getValues(m);
        int startX = (int) m[Matrix.MTRANS_X];
        int startY = (int) m[Matrix.MTRANS_Y];
        int minX = startX, maxX = startX, minY = startY, maxY = startY;
        if (imageView.getImageWidth() > imageView.viewWidth) {
            minX = (int) (imageView.viewWidth - imageView.getImageWidth());
            maxX = 0;
        }
        if (imageView.getImageHeight() > imageView.viewHeight) {
            minY = (int) (imageView.viewHeight - imageView.getImageHeight());
            maxY = 0;
        }
        scroller.overScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
        currX = startX;
        currY = startY;
    }

    @Override
    public void run() {
        OverScroller overScroller = scroller.overScroller;
        if (overScroller.isFinished()) {
            return;
        }
        if (overScroller.computeScrollOffset()) {
            int newX = overScroller.getCurrX();
            int newY = overScroller.getCurrY();
            imageView.matrix.postTranslate(newX - currX, newY - currY);
            currX = newX;
            currY = newY;
            imageView.fixTrans();
            imageView.setImageMatrix(imageView.matrix);
            imageView.postOnAnimation(this);
        } else {
            imageView.setState(TouchState.NONE);
        }
    }
}
