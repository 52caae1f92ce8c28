// Stand-in for SlideToActView: a rounded track with a thumb that the user drags to the end; reaching it calls the listener once.
package com.ncorti.slidetoact;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** Reads android:text (the label), android:textColor (thumb and label) and android:colorAccent (track; the theme's by default). */
public class SlideToActView extends View {
    public interface OnSlideCompleteListener {
        void onSlideComplete(SlideToActView view);
    }

    /**
     * This stub reads Android attributes, whereas the library's view reads its own, such as
     * outer_color, inner_color and text.
     */
    private static final int[] ATTRS = {android.R.attr.textColor, android.R.attr.text, android.R.attr.colorAccent};

    private final Paint mOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final Path mArrow = new Path();
    private final float mDensity;
    private final CharSequence mText;
    private OnSlideCompleteListener mListener;
    /** Thumb offset from its start, 0..maxOffset() pixels. */
    private float mOffset;
    private float mGrabX;
    private boolean mDragging;
    private boolean mCompleted;

    public SlideToActView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        int inner = a.getColor(0, Color.WHITE);
        mText = a.getText(1);
        int outer = a.getColor(2, 0xFF4F6EFF);
        a.recycle();
        mOuterPaint.setColor(outer);
        mInnerPaint.setColor(inner);
        mTextPaint.setColor(inner);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
        mArrowPaint.setColor(outer);
        mArrowPaint.setStyle(Paint.Style.STROKE);
        mArrowPaint.setStrokeWidth(2.5f * mDensity);
        mArrowPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        mListener = listener;
    }

    /** Brings a completed thumb back to its start, ready to slide again. */
    public void resetSlider() {
        mCompleted = false;
        slideBack();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (72 * mDensity), heightMeasureSpec));
    }

    private float thumbSize() {
        return getHeight() - 2 * margin();
    }

    private float margin() {
        return 8 * mDensity;
    }

    private float maxOffset() {
        return Math.max(0, getWidth() - 2 * margin() - thumbSize());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        mRect.set(0, 0, getWidth(), h);
        canvas.drawRoundRect(mRect, h / 2, h / 2, mOuterPaint);
        if (mText != null && !mCompleted) {
            float y = h / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
            mTextPaint.setAlpha((int) (255 * (1 - mOffset / Math.max(1, maxOffset()))));
            canvas.drawText(mText.toString(), getWidth() / 2f, y, mTextPaint);
        }
        float size = thumbSize(), left = margin() + mOffset, top = margin();
        mRect.set(left, top, left + size, top + size);
        canvas.drawRoundRect(mRect, size / 2, size / 2, mInnerPaint);
        float cx = mRect.centerX(), cy = mRect.centerY(), d = size / 8;
        mArrow.reset();
        mArrow.moveTo(cx - d / 2, cy - d);
        mArrow.lineTo(cx + d / 2, cy);
        mArrow.lineTo(cx - d / 2, cy + d);
        canvas.drawPath(mArrow, mArrowPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mCompleted) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float left = margin() + mOffset;
                if (event.getX() < left || event.getX() > left + thumbSize()) return false;
                mDragging = true;
                mGrabX = event.getX() - mOffset;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) return false;
                mOffset = Math.max(0, Math.min(maxOffset(), event.getX() - mGrabX));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) return false;
                mDragging = false;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && maxOffset() > 0 && mOffset >= maxOffset()) {
                    // Completion here only hides the label and leaves the thumb at the end,
                    // whereas the library animates the track into a circle with a tick when
                    // animate_completion is on.
                    mCompleted = true;
                    invalidate();
                    if (mListener != null) mListener.onSlideComplete(this);
                } else {
                    slideBack();
                }
                return true;
            default:
                return false;
        }
    }

    private void slideBack() {
        ValueAnimator back = ValueAnimator.ofFloat(mOffset, 0);
        back.setDuration(200);
        back.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        back.start();
    }
}
