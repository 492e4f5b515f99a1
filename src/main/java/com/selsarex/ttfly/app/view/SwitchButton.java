/*
 * Draws a pill-shaped track and a round thumb from one checked flag and toggles it on click. The
 * view is its own click listener, so taps and outside callers both go through setChecked, the
 * single path that skips repeats, redraws and notifies the listener.
 */
package com.selsarex.ttfly.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a tap flips it, and every change of state (setChecked too) reaches the listener.
 */
public class SwitchButton extends View implements View.OnClickListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private boolean checked;
    private OnCheckedChangeListener onCheckedChangeListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SwitchButton view, boolean isChecked);
    }

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers the toggle; a later setOnClickListener from outside replaces it, and taps then
        // stop flipping the state.
        setOnClickListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 44 by 24 dp unless the parent's spec fixes or caps it; at density 2 that is 88
        // by 48 px.
        setMeasuredDimension(resolveSize((int) (44 * density), widthMeasureSpec),
                resolveSize((int) (24 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight(), w = getWidth(), r = h / 2;
        // track
        paint.setColor(checked ? Color.parseColor("#2F80ED") : Color.LTGRAY);
        // Alpha is set after setColor because setColor resets it; the thumb's setColor(WHITE)
        // restores full opacity, so only the track dims.
        paint.setAlpha(isEnabled() ? 255 : 128);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, r, r, paint);
        // thumb
        paint.setColor(Color.WHITE);
        // The centre sits r in from the chosen edge, and radius r - 2 leaves a 2 px rim, e.g.
        // height 48 gives r 24 and a 22 px thumb.
        canvas.drawCircle(checked ? w - r : r, r, r - 2, paint);
    }

    @Override
    public void onClick(View v) {
        setChecked(!checked);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * A change of state is reported to the listener; setting the same state again is not.
     */
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        invalidate();
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.onCheckedChangeListener = listener;
    }
}
