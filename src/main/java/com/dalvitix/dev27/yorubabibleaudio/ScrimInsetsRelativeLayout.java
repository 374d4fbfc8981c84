/*
 * A RelativeLayout that paints a scrim drawable over the system-window inset strips, working like
 * the frame and linear variants and reading the same styleable array. readAttributes takes the
 * drawable from index 0 and disables drawing; fitSystemWindows keeps a copy of the insets,
 * consumes them and re-enables drawing if a drawable exists; draw paints the top, bottom, left and
 * right strips over the children after the normal pass.
 */
package com.dalvitix.dev27.yorubabibleaudio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

    private Drawable scrimDrawable;
    private Rect insets;
    /**
     * Reused across draw passes so painting the four strips allocates nothing.
     */
    private Rect bounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    private void readAttributes(
            Context context,
            AttributeSet attrs,
            int defStyleAttr) {
        TypedArray attributesArray = context.obtainStyledAttributes(attrs,
                AppStyles.ScrimStyleables.ScrimInsetsFrameLayout, defStyleAttr, 0);
        // If no attribute array is returned the drawable stays null, and draw skips the scrim.
        if (attributesArray == null) {
            return;
        }
        scrimDrawable = attributesArray
                .getDrawable(0);
        attributesArray.recycle();
        // No drawing until insets are known; fitSystemWindows turns it back on.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy of the insets; returning true consumes them, so they are not passed on for
        // further fitting.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        // Requests a redraw on the next animation frame so the new strips appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            final int savedCount = canvas.save();
            // Offsetting by scroll keeps the strips fixed at the visible edges of the layout.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            bounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Bottom
            bounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Left
            bounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            // Right
            bounds.set(width - insets.right, insets.top, width, height
                    - insets.bottom);
            scrimDrawable.setBounds(bounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(savedCount);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The drawable reports invalidations to this view only while attached; detaching
            // clears the link.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public interface InsetsCallback {
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

}
