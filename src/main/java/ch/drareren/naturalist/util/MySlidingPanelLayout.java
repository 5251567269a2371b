/*
 * A SlidingPaneLayout whose touch handling can be switched off: while swipeEnabled is false, touch
 * events skip the pane and are reported as not consumed.
 */
package ch.drareren.naturalist.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

public class MySlidingPanelLayout extends SlidingPaneLayout {
	public boolean swipeEnabled = true;
	
	public MySlidingPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (swipeEnabled) {
            super.onTouchEvent(event);
        }
        // Touches are only consumed while swiping is enabled
        return swipeEnabled;
    }
}
