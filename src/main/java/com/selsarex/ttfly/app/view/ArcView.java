/*
 * Paints a filled shape: a rectangle across the top, closed at the bottom by a downward quadratic
 * curve that takes up the last arcHeight pixels, both filled with a horizontal gradient from
 * startColor to endColor. The constructor reads the colors and depth, onSizeChanged builds the
 * gradient for the final width, onMeasure stores the size, and onDraw reuses those stored sizes.
 */
package com.selsarex.ttfly.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.selsarex.ttfly.R;

public class ArcView extends View {

    private Rect rect = new Rect(0, 0, 0, 0);
    private Path path = new Path();
    private int arcHeight;
    private int startColor, endColor;
    private Paint paint;
    private int viewWidth, viewHeight;
    private LinearGradient gradient;

    public ArcView(Context context) {
        this(context, null);
    }

    public ArcView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray mType = context.obtainStyledAttributes(attrs, R.styleable.ArcView);
        //默认的图形高度=178px
        arcHeight = mType.getDimensionPixelSize(R.styleable.ArcView_arc_height, 178);
        startColor = mType.getColor(R.styleable.ArcView_arc_startColor, Color.parseColor("#232B4B"));
        // Falling back to startColor makes the gradient a solid color when no stop color is given.
        endColor = mType.getColor(R.styleable.ArcView_arc_stopColor, startColor);
        paint = new Paint();
        paint.setAntiAlias(true); //抗锯齿
        mType.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Built here because the width is only known after layout; CLAMP keeps the end colors
        // beyond that span.
        gradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, startColor, endColor, Shader.TileMode.CLAMP);
        paint.setShader(gradient);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        //测量宽度，如果不是EXACTLY模式，则保留原值
        if (widthMode == MeasureSpec.EXACTLY) {
            viewWidth = widthSize;
        }
        //测量高度，如果不是EXACTLY模式，则保留原值
        if (heightMode == MeasureSpec.EXACTLY) {
            viewHeight = heightSize;
        }
        // Outside EXACTLY mode the stored size is whatever an earlier pass left, 0 at first, so
        // wrap_content measures as zero on that axis.
        setMeasuredDimension(viewWidth, viewHeight);//保存
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(startColor);
        rect.set(0, 0, viewWidth, viewHeight - arcHeight);
        canvas.drawRect(rect, paint);

        //确定三个点，两个端点在矩形的底部，开始点在左侧，中间控制点刚好选取在底部中点
        path.reset();
        path.moveTo(0, viewHeight - arcHeight);
        // Example: width 1080, height 400 and arcHeight 178 give a rectangle down to y=222 and a
        // curve from (0,222) with control (540,400) to (1080,222); a quadratic curve reaches only
        // halfway to its control point, so its lowest point is y=311.
        path.quadTo(viewWidth >> 1, viewHeight, viewWidth, viewHeight - arcHeight);
        canvas.drawPath(path, paint);
    }

}
