/*
 * Draws a touch-driven compass inside the view and turns the last drag position into a direction
 * value that other screens read. Each drag updates the touch point and invalidates the view, and
 * onDraw then both draws and classifies that point: the inner zone gives 360, the ring gives an
 * angle, and outside the circle gives 1000. Every redraw pushes the current value to the
 * registered listener, and lifting the finger makes a second callback that toggles other buttons.
 * The shared state is the touch point and the direction field.
 */
package ch.drareren.naturalist.ui.addobservation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import ch.drareren.naturalist.R;
import ch.drareren.naturalist.util.Marker;

import java.util.ArrayList;

import app.version.ServiceCallbacks;
import logging.AppLog;

public class DirectionView extends AppCompatImageView {

    /**
     * Canvas of the latest onDraw call, replaced on every redraw.
     */
    public Canvas canvas;
    public Marker directionListener;
    /**
     * Last drag position in view pixels; it starts at 0,0, the top-left corner, which always lies
     * outside the circle.
     */
    public float touchX = 0;
    public float touchY = 0;
    /**
     * 1000 is the "no direction" value; this view and DetailShortcutFragment compare against it.
     */
    public Integer direction = 1000;

    /**
     * Path and paint are reused across draws; onDraw resets the path and sets every paint property
     * it needs on each call.
     */
    public final Path path = new Path();
    public final Paint paint = new Paint();

    public DirectionView(Activity context) {
        super(context);

    }

    public DirectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public final void onDraw(Canvas canvas) {
        this.canvas = canvas;
        super.onDraw(canvas);

        // These are integer divisions done before the float conversion, e.g. a width of 301 gives
        // xCenter 150 and radius 100.
        float xCenter = canvas.getWidth() / 2;
        float yCenter = canvas.getHeight() / 2;
        float radius = canvas.getWidth() / 3;

        // The stroke width is set back to 10 here because the previous draw left it at 7.
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        paint.setAntiAlias(true);

        path.reset();
        path.moveTo(xCenter, yCenter);

        // The y offset is flipped so that up is positive, which makes the atan2 angle run
        // counter-clockwise as on a math plane.
        double y = (yCenter - touchY);
        double x = (touchX - xCenter);
        double distance = Math.sqrt((y * y) + (x * x));

        // The inner zone, within a third of the radius, draws a circle of half the radius with two
        // chevrons at its left and right edges, pointing down and up.
        if (distance < radius / 3) {
            canvas.drawCircle(xCenter, yCenter, radius / 2, paint);
            paint.setStrokeWidth(7);
            path.moveTo((xCenter - radius / 2) + radius / 8, yCenter - radius / 16);
            path.lineTo((xCenter - radius / 2), yCenter + radius / 16);
            path.lineTo((xCenter - radius / 2) - radius / 8, yCenter - radius / 16);

            path.moveTo((xCenter + radius / 2) + radius / 8, yCenter + radius / 16);
            path.lineTo((xCenter + radius / 2), yCenter - radius / 16);
            path.lineTo((xCenter + radius / 2) - radius / 8, yCenter + radius / 16);

            canvas.drawPath(path, paint);
            direction = 360;
        } else if (distance < radius) {
            // The angle is measured from the right-hand side: a touch right of the centre gives 0,
            // above gives 90, left gives 180, and below gives -90, which the next step wraps to
            // 270.
            double circleDegrees = Math.atan2(y, x) * 180 / Math.PI;
            if (circleDegrees < 0) {
                circleDegrees = circleDegrees + 360;
            }
            // Math.round returns a long, and it reaches an int here through its decimal string.
            direction = Integer.parseInt(String.valueOf(Math.round(circleDegrees)));

            float arrowEndX;
            float arrowEndY;
            // atan(y/x) only spans the right half-plane, so the else branch negates the cos and
            // sin terms to point the arrow into the left half.
            float teta = (float) Math.atan(y / x);

            float baseCenterX;
            float baseCenterY;
            if (x > 0) {
                arrowEndX = xCenter + ((float) Math.cos(teta) * radius);
                arrowEndY = yCenter - ((float) Math.sin(teta) * radius);
                baseCenterX = xCenter + ((float) Math.cos(teta) * (radius / 3));
                baseCenterY = yCenter - ((float) Math.sin(teta) * (radius / 3));
            } else {
                arrowEndX = xCenter - ((float) Math.cos(teta) * radius);
                arrowEndY = yCenter + ((float) Math.sin(teta) * radius);
                baseCenterX = xCenter - ((float) Math.cos(teta) * (radius / 3));
                baseCenterY = yCenter + ((float) Math.sin(teta) * (radius / 3));
            }

            // The shaft runs from a third of the radius out to the full radius along the chosen
            // angle.
            path.moveTo(baseCenterX, baseCenterY);
            path.lineTo(arrowEndX, arrowEndY);
            canvas.drawPath(path, paint);

            // The unit vector points from the tip back towards the base; the next lines rotate it
            // by +30 and -30 degrees (cos 30 = √3/2, sin 30 = 1/2) to form the two barbs.
            float vectorX = baseCenterX - arrowEndX;
            float vectorY = baseCenterY - arrowEndY;
            float vectorNorm = (float) Math.sqrt((vectorX * vectorX) + (vectorY * vectorY));

            float vectorXn = vectorX / vectorNorm;
            float vectorYn = vectorY / vectorNorm;

            float triangleXr1 = (float) Math.sqrt(3) * vectorXn / 2 - vectorYn * 1 / 2;
            float triangleYr1 = (float) Math.sqrt(3) * vectorYn / 2 + vectorXn * 1 / 2;
            float triangleXr2 = (float) Math.sqrt(3) * vectorXn / 2 + vectorYn * 1 / 2;
            float triangleYr2 = vectorYn * (float) Math.sqrt(3) / 2 + -vectorXn * 1 / 2;

            // The path's current point is the tip after the shaft lineTo, so this adds the first
            // barb of length radius/8 from the tip.
            path.lineTo(triangleXr1 * (radius / 8) + arrowEndX, triangleYr1 * (radius / 8) + arrowEndY);

            path.moveTo(arrowEndX, arrowEndY);
            path.lineTo(triangleXr2 * (radius / 8) + arrowEndX, triangleYr2 * (radius / 8) + arrowEndY);

            paint.setStrokeWidth(7);
            // The path still holds the shaft, so the shaft is stroked again at width 7 together
            // with the barbs.
            canvas.drawPath(path, paint);

        } else {
            // A touch outside the circle clears the choice and draws nothing.
            direction = 1000;
        }

        // The listener runs on every redraw, including the first draw before any touch, when the
        // value is 1000.
        if (directionListener != null) {
            int selectedDirection = direction;
            ServiceCallbacks callbacks = (ServiceCallbacks) directionListener;
            switch (callbacks.kind) {
                // Kind 5 targets a DetailShortcutFragment: it forwards the value and switches the
                // direction button's background to match whether a direction is set.
                case 5: {
                    DetailShortcutFragment panel = (DetailShortcutFragment) callbacks.target;
                    panel.listener.onDirectionChanged(selectedDirection);
                    View directionButton = (ImageView) panel.rootView.findViewWithTag("ic_plus_direction");
                    if (selectedDirection != 1000) {
                        directionButton.setBackground(ContextCompat.getDrawable(panel.activity,
                                R.drawable.btn_default_normal_holo_dark));
                        panel.hasDirection = true;
                        break;
                    }
                    directionButton.setBackgroundResource(R.drawable.ic_button_active_background);
                    panel.hasDirection = false;
                    break;
                }
                default:
                    AppLog.trace("Fieldnotes", "directionView onDirectionChanged " + selectedDirection);
                    break;
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Only moves update the point, so a tap without any movement leaves the previous direction
        // in place.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            touchX = event.getX();
            touchY = event.getY();

            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP && directionListener != null) {
            ServiceCallbacks callbacks = (ServiceCallbacks) directionListener;
            switch (callbacks.kind) {
                case 5: {
                    DetailShortcutFragment panel = (DetailShortcutFragment) callbacks.target;
                    panel.listener.onDirectionTouchUp();
                    ArrayList<String> tags = new ArrayList<>();
                    tags.add("ic_plus_code13");
                    tags.add("ic_plus_code18");
                    tags.add("ic_plus_nest");
                    // Buttons are disabled while a direction is selected
                    for (int i = 0; i < tags.size(); i++) {
                        ImageView button = (ImageView) panel.rootView.findViewWithTag(tags.get(i));
                        if (button != null) {
                            if (panel.directionView.direction.intValue() != 1000) {
                                button.setImageAlpha(100);
                                button.setEnabled(false);
                            } else {
                                button.setImageAlpha(255);
                                button.setEnabled(true);
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // Returning true consumes the down event, which Android needs before it keeps sending this
        // view the move and up events.
        return true;
    }

    /**
     * The compass closed with no direction chosen (a release outside the circle, or no touch).
     */
    public boolean isCancelled() {
        return direction == 1000;
    }

    public void setDirectionListener(Marker directionListener) {
        this.directionListener = directionListener;
    }

}
