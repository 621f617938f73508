/*
 * Draws nine circles from the current path string alone and handles no touches; setPath
 * invalidates, so the next draw shows the new path.
 */
package com.star.fund.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A small 3x3 copy of the gesture pad that shows the gesture drawn first: its points filled, the
 * others as rings.
 */
public class LockIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty, so all nine points draw as rings until setPath is called.
     */
    private String path = "";

    public LockIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Highlights the points (digits 1-9) of the path; "" clears. */
    public void setPath(String digits) {
        path = digits;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        float radius = Math.min(cellWidth, cellHeight) / 3;
        for (int i = 0; i < 9; i++) {
            // '1' + i is the char code of the digit i+1, so i 0 looks for '1' and i 8 for '9'; the
            // order of digits in the path does not matter here.
            boolean on = path.indexOf('1' + i) >= 0;
            paint.setColor(on ? GestureView.COLOR_SELECTED : GestureView.COLOR_NORMAL);
            paint.setStyle(on ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle((i % 3 + 0.5f) * cellWidth, (i / 3 + 0.5f) * cellHeight, radius, paint);
        }
    }
}
