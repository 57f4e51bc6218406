package io.apptik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the MultiSlider widget: the served version has another listener form than the app
 * calls, so this is a small working slider with the members the app uses. It has three thumbs
 * (CutFile's start, position and end), each with a value from 0 to its max; they are drawn on a
 * track, dragged by touch, and every value change is passed to the listener.
 */
public class MultiSlider extends View {

    public interface OnThumbValueChangeListener {
        void onValueChanged(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value, boolean fromUser);

        void onStartTrackingTouch(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);

        void onStopTrackingTouch(MultiSlider multiSlider, Thumb thumb, int thumbIndex, int value);
    }

    public class Thumb {
        private int value = 0;
        private int max = 100;
        private Drawable drawable;
        private boolean invisible = false;

        public Thumb setThumb(Drawable drawable) {
            this.drawable = drawable;
            invalidate();
            return this;
        }

        public int getValue() {
            return value;
        }

        public Thumb setValue(int value) {
            setValue(value, false);
            return this;
        }

        private void setValue(int value, boolean fromUser) {
            value = Math.max(0, Math.min(value, max));
            if (value != this.value) {
                this.value = value;
                if (listener != null) {
                    listener.onValueChanged(MultiSlider.this, this, indexOf(this), value, fromUser);
                }
                invalidate();
            }
        }

        public int getMax() {
            return max;
        }

        public Thumb setMax(int max) {
            this.max = max;
            setValue(value);
            return this;
        }

        public Thumb setInvisibleThumb(boolean invisible) {
            this.invisible = invisible;
            invalidate();
            return this;
        }
    }

    private final Thumb[] thumbs = {new Thumb(), new Thumb(), new Thumb()};
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnThumbValueChangeListener listener;
    private int max = 100;
    private boolean drawThumbsApart = false;
    private Thumb dragged;

    public MultiSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Thumb getThumb(int index) {
        return thumbs[index];
    }

    private int indexOf(Thumb thumb) {
        for (int i = 0; i < thumbs.length; i++) {
            if (thumbs[i] == thumb) return i;
        }
        return -1;
    }

    public void setOnThumbValueChangeListener(OnThumbValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The track's scale; a thumb's own max never goes past it.
     */
    public void setMax(int max) {
        this.max = max;
        for (Thumb thumb : thumbs) {
            if (thumb.max > max) thumb.setMax(max);
        }
        invalidate();
    }

    /**
     * Draws the first thumb left of its value and the last one right of it, so thumbs on the same
     * value stay apart.
     */
    public void setDrawThumbsApart(boolean apart) {
        drawThumbsApart = apart;
        invalidate();
    }

    private float xOf(int value) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + (max > 0 ? width * (float) value / max : 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setColor(isEnabled() ? 0xFF757575 : 0xFFBDBDBD);
        paint.setStrokeWidth(4);
        canvas.drawLine(xOf(0), y, xOf(max), y, paint);
        for (int i = 0; i < thumbs.length; i++) {
            Thumb thumb = thumbs[i];
            if (thumb.invisible || thumb.drawable == null) continue;
            int w = thumb.drawable.getIntrinsicWidth(), h = Math.min(thumb.drawable.getIntrinsicHeight(), getHeight());
            int left = (int) xOf(thumb.value) - w / 2;
            if (drawThumbsApart && i == 0) left -= w / 2;
            if (drawThumbsApart && i == thumbs.length - 1) left += w / 2;
            thumb.drawable.setBounds(left, (int) y - h / 2, left + w, (int) y + h / 2);
            thumb.drawable.draw(canvas);
        }
    }

    /**
     * A touch takes the nearest visible thumb and moves it with the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        int value = width > 0 ? Math.round((event.getX() - getPaddingLeft()) / width * max) : 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (Thumb thumb : thumbs) {
                    if (!thumb.invisible && (dragged == null || Math.abs(thumb.value - value) < Math.abs(dragged.value - value))) {
                        dragged = thumb;
                    }
                }
                if (dragged == null) return false;
                if (listener != null) listener.onStartTrackingTouch(this, dragged, indexOf(dragged), dragged.value);
                dragged.setValue(value, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragged != null) dragged.setValue(value, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragged != null) {
                    dragged.setValue(value, true);
                    if (listener != null) listener.onStopTrackingTouch(this, dragged, indexOf(dragged), dragged.value);
                    dragged = null;
                }
                return true;
        }
        return false;
    }
}
