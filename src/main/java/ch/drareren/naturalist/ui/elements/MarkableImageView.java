/*
 * Draws each stored marker as a stroked circle of radius 20 and stroke width 10 on top of the
 * image, after the image itself is drawn. Touch handling goes to a MarkableImageTouchListener
 * built with this view. The markers list and selectedIndex are public, so code outside this class
 * can change them.
 */
package ch.drareren.naturalist.ui.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.adapters.IntPoint;
import app.adapters.MarkableImageTouchListener;

import java.util.ArrayList;

public class MarkableImageView extends AppCompatImageView {

    public final ArrayList<IntPoint> markers = new ArrayList<>();
    public final Paint paint = new Paint();
    public int selectedIndex = 0;

    public MarkableImageView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        setOnTouchListener(new MarkableImageTouchListener(this));
    }

    public IntPoint getMarker() {
        // Returns the first marker, or a new point at (0, 0) when the list is empty.
        return markers.size() > 0?markers.get(0):new IntPoint(0, 0);
    }

    @Override
    public final void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        for(IntPoint marker : markers)
        {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.WHITE);
            paint.setColor(Color.parseColor("#CD5C5C"));
            paint.setStrokeWidth(10);
            canvas.drawCircle((float) marker.pointX,(float)marker.pointY, 20, paint);
        }
    }
}
