/*
 * Touch handler shared by several screens, where the mode fixes the type the target is cast to: 0
 * is a DetailShortcutFragment and 2 is a FormMenuBuilder, while any value not handled falls
 * through to returning false. Mode 0 opens the direction popup centred over the touched view and
 * forwards the same touch into the popup's view. Mode 2 only paints pressed feedback and swallows
 * releases that follow each other too quickly.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import menus.FormMenuBuilder;
import ch.drareren.naturalist.R;

public final class ViewTouchListener implements View.OnTouchListener {
    public final int mode;
    public final Object target;

    public ViewTouchListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int mode = this.mode;
        Object target = this.target;
        switch (mode) {
            case 0:
                DetailShortcutFragment detailHolder = (DetailShortcutFragment) target;
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                // MeasureSpec mode 0 is UNSPECIFIED, so each view reports its natural size rather
                // than its laid-out size.
                view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                Integer viewHeight = Integer.valueOf(view.getMeasuredHeight());
                Integer viewWidth = Integer.valueOf(view.getMeasuredWidth());
                detailHolder.directionView.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                Integer directionHeight = Integer.valueOf(detailHolder.directionView.getMeasuredHeight());
                Integer directionWidth = Integer.valueOf(detailHolder.directionView.getMeasuredWidth());
                // center the direction popup over the touched view
                detailHolder.popupWindow.showAsDropDown(view, ((-directionWidth.intValue()) / 2) + (viewWidth.intValue() / 2), ((-directionHeight.intValue()) / 2) - (viewHeight.intValue() / 2));
                detailHolder.ignoreShownFlag = Boolean.TRUE;
                detailHolder.listener.onStartShowingDirection();
                // The event is shifted by the same offsets in the opposite direction so that its
                // coordinates are relative to the popup; for example, a view 100 wide, a popup 300
                // wide and x of 40 give 40 + 150 - 50 = 140.
                motionEvent.setLocation((motionEvent.getX() + (directionWidth.intValue() / 2)) - (viewWidth.intValue() / 2), (motionEvent.getY() + (directionHeight.intValue() / 2)) - (viewHeight.intValue() / 2));
                detailHolder.directionView.onTouchEvent(motionEvent);
                // Returning true consumes the touch, so the view's own click handling does not see
                // it.
                return true;
            case 1:
                PlusActivity plusActivity = (PlusActivity) target;
                int[] plusLocation = new int[2];
                view.getLocationOnScreen(plusLocation);
                view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                view.getMeasuredHeight();
                view.getMeasuredWidth();
                View.MeasureSpec.makeMeasureSpec(0, 0);
                View.MeasureSpec.makeMeasureSpec(0, 0);
                throw null;
            case 2:
                FormMenuBuilder formMenuBuilder = (FormMenuBuilder) target;
                int action = motionEvent.getAction();
                Activity activity = formMenuBuilder.activity;
                // The pressed colour is shown only between down and release.
                if (action == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundColor(ContextCompat.getColor(activity, R.color.pressed));
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    view.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
                    // swallow a release within 300 ms of the previous one
                    if (SystemClock.elapsedRealtime() - formMenuBuilder.lastClickTime < 300) {
                        return true;
                    }
                    // Only a release that gets through updates the timestamp, so the 300 ms window
                    // is measured from the last accepted release; returning false lets the view's
                    // normal click handling run.
                    formMenuBuilder.lastClickTime = SystemClock.elapsedRealtime();
                    return false;
                }
                // ACTION_MOVE and other actions leave the colour unchanged and are not consumed.
                return false;
            default:
                return false;
        }
    }
}
