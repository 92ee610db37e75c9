package com.norlavan.chinesemusicinstrumental;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * This frame layout implementation allows a custom Drawable to be specified which will be drawn
 * over the system window decor insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insetsRect;
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the inset foreground drawable from the provided attributes.
     *
     * @param context  All information about the environment in which this view is running
     * @param attrs    The attributes of the XML tag that is inflating this view
     * @param defStyle The default style attribute to apply to this view
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        // Index 0 is the first attribute in the ScrimInsetsFrameLayout styleable, read as the
        // scrim drawable.
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until fitSystemWindows supplies insets, so no draw pass runs before
        // there is anything to paint.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawing happens after super.draw, so the scrim covers the children.
        int width = getWidth();
        int height = getHeight();
        if (insetsRect != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the scrim fixed to the window edges while the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insetsRect.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insetsRect.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds
                    .set(0, insetsRect.top, insetsRect.left, height - insetsRect.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insetsRect.right, insetsRect.top, width, height
                    - insetsRect.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        insetsRect = new Rect(insets);
        // Drawing is enabled only when a scrim drawable exists.
        setWillNotDraw(scrimDrawable == null);
        // Requests a redraw so the new insets take effect.
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets, so child views do not apply them again.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets an animated drawable invalidate this view; it is cleared on detach
            // so the drawable does not keep the view.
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

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback for system insets.
     */
    public interface InsetsCallback {
    }
}
