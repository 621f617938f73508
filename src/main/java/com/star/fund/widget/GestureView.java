/*
 * Lays out no children and draws itself. onTouchEvent builds the path string and invalidates, and
 * onDraw renders lines and circles from that string using the same 3x3 geometry as pointAt. The
 * clear runnable is the single reset: it runs at once on each new touch and is posted later by
 * resetAfter. Touches, drawing and the posted reset all run on the UI thread, so path and error
 * are shared without locking.
 */
package com.star.fund.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * The gesture pad: a 3x3 grid of points numbered 1-9 row by row. A touch stroke records each point
 * it passes, once; when the finger lifts, edit mode reports the path and verify mode compares it
 * with the password. The path stays drawn until resetAfter or the next stroke clears it.
 */
public class GestureView extends ViewGroup {

    /**
     * Package-visible so that LockIndicator draws with the same normal and selected colours.
     */
    static final int COLOR_NORMAL = 0xFF9E9E9E;
    static final int COLOR_SELECTED = 0xFF1E88E5;
    static final int COLOR_ERROR = 0xFFE53935;

    private final boolean isVerify;
    private final String password;
    private final GestureEvents.GestureListener listener;
    /**
     * Holds the digits '1' to '9' in the order touched; each appears at most once, which the
     * indexOf check in onTouchEvent keeps.
     */
    private final StringBuilder path = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set only by a failed verify; it switches the drawn path to the error colour until the next
     * clear.
     */
    private boolean error;

    private final Runnable clear = new Runnable() {
        @Override
        public void run() {
            path.setLength(0);
            error = false;
            invalidate();
        }
    };

    public GestureView(Context context, boolean isVerify, String password,
            GestureEvents.GestureListener listener) {
        super(context);
        this.isVerify = isVerify;
        this.password = password;
        this.listener = listener;
        // ViewGroup skips onDraw by default, and this turns drawing on.
        setWillNotDraw(false);
    }

    /** Puts the pad into the parent, filling it. */
    public void setParentView(ViewGroup parent) {
        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Clears the drawn path after delayMillis. */
    public void resetAfter(long delayMillis) {
        // Removing the pending clear first leaves a single one, so repeated calls restart the
        // delay.
        removeCallbacks(clear);
        postDelayed(clear, delayMillis);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new stroke cancels any pending delayed clear and clears at once, so the previous
            // path and error colour go.
            removeCallbacks(clear);
            clear.run();
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int point = pointAt(event.getX(), event.getY());
            // Revisiting a point adds nothing, so a finger passing 1, 2, 1, 5 leaves the path
            // "125".
            if (point > 0 && path.indexOf(String.valueOf(point)) < 0) {
                path.append(point);
                invalidate();
            }
        } else if (action == MotionEvent.ACTION_UP && path.length() > 0) {
            String drawn = path.toString();
            if (!isVerify) {
                listener.onGestureComplete(drawn);
            } else if (drawn.equals(password)) {
                listener.onGestureSuccess();
            } else {
                error = true;
                invalidate();
                listener.onGestureError();
            }
        }
        return true;
    }

    /** The point (1-9) whose circle holds x, y; 0 for none. */
    private int pointAt(float x, float y) {
        float cellWidth = getWidth() / 3f;
        float cellHeight = getHeight() / 3f;
        int col = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        // Negative x or y is checked on its own because the int cast turns -0.5 into column 0.
        if (x < 0 || y < 0 || col > 2 || row > 2) {
            return 0;
        }
        float dx = x - (col + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float radius = radius();
        // Only a touch within the radius of a cell's centre counts, not the whole cell. On a
        // 300x300 view the radius is 30, so x 150, y 170 is point 5, and x 150, y 190 is no point.
        return dx * dx + dy * dy <= radius * radius ? row * 3 + col + 1 : 0;
    }

    private float radius() {
        // A tenth of the shorter side, so the circles stay round when the view is not square.
        return Math.min(getWidth(), getHeight()) / 10f;
    }

    private float centerX(int point) {
        return ((point - 1) % 3 + 0.5f) * getWidth() / 3f;
    }

    private float centerY(int point) {
        return ((point - 1) / 3 + 0.5f) * getHeight() / 3f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int drawnColor = error ? COLOR_ERROR : COLOR_SELECTED;
        paint.setStrokeWidth(radius() / 4);
        paint.setColor(drawnColor);
        // Lines join consecutive digits, so a path of n points draws n-1 lines, and a single point
        // draws none.
        for (int i = 1; i < path.length(); i++) {
            int from = path.charAt(i - 1) - '0';
            int to = path.charAt(i) - '0';
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), paint);
        }
        for (int point = 1; point <= 9; point++) {
            boolean drawn = path.indexOf(String.valueOf(point)) >= 0;
            paint.setColor(drawn ? drawnColor : COLOR_NORMAL);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerX(point), centerY(point), radius(), paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerX(point), centerY(point), radius() / 3, paint);
        }
    }
}
