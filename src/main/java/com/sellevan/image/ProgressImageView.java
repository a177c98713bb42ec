/*
 * Draws a progress overlay on top of the view's image, then a centered percent label whenever text
 * is enabled and progress is below 100. Type 4 covers the view with a translucent mask with a
 * circular hole, and a pie in that hole shrinks as progress grows. Types 0–3 split the view into
 * an unfinished and a finished rectangle along one direction. The circle geometry is worked out
 * lazily during drawing, because the size is known only after layout, and setters null the oval to
 * force a rebuild. Passing exactly 100 to setProgress starts an animator that widens the hole
 * until, in circle mode, the whole image shows.
 */
package com.sellevan.image;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import java.text.DecimalFormat;

/**
 * 图片上显示百分比
 */

public class ProgressImageView extends ImageView {

    // 未完成区域的颜色
    private int mStartColor;
    // 已完成区域的颜色
    private int mEndColor;

    /**
     * Text size in pixels; the default is 16sp converted with the display metrics.
     */
    private int mTextSize;
    private int mTextColor;

    // 遮罩层动画时长
    private long mMediumAnimTime = 1000;
    /**
     * How far the pie's oval is inset on each side from the cleared circle, leaving a transparent
     * ring of this width around the pie.
     */
    private int mStrokeWidth;
    private int mWidth;
    private int mHeight;
    /**
     * Radius of the cleared circle; 0 means derive it as a third of the smaller side on the next
     * draw.
     */
    private float mRadius;
    private Paint mPaint;
    // 0~3 为矩形方向, 4 为圆形
    private int mType;
    private int mMaskColor;
    /**
     * Extra radius added to mRadius while the reveal animation runs, animated from 0 to
     * mMaxMaskRadius.
     */
    private float mMaskAnimDelta;
    private boolean mMaskAnimRunning;
    /**
     * Distance from the centre to a corner, half the diagonal: a 300x400 view gives
     * sqrt(90000+160000)/2 = 250.
     */
    private float mMaxMaskRadius;

    /**
     * Bounding square for the pie; null means rebuild it on the next draw.
     */
    private RectF mProgressOval;
    // 进度百分比 默认0%
    private float mProgress = 0;

    // 默认显示当前进度的百分比 isShowTextProgress = default true
    private boolean isShowTextProgress = true;
    private Paint progressTextPaint;
    /**
     * Prints up to two decimals and drops trailing zeros: 42.5 gives "42.5" and 50 gives "50".
     */
    private DecimalFormat df = new DecimalFormat("##.##");
    /**
     * Bounds of "100%", measured once; the label is shifted left by half this width whatever its
     * actual text.
     */
    private Rect progressTextRect;

    public ProgressImageView(final Context context) {
        this(context, null);
    }

    public ProgressImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressImageView(final Context context, final AttributeSet attrs,
                             final int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ProgressImageView);

        try {
            // Defaults to type 3, the bottom-to-top fill.
            mType = typedArray.getInt(
                    R.styleable.ProgressImageView_pivType,
                    3);

            // Both defaults are raw pixels, not dp.
            mStrokeWidth = typedArray
                    .getDimensionPixelOffset(
                            R.styleable.ProgressImageView_pivStroke,
                            8);

            mRadius = typedArray
                    .getDimensionPixelOffset(
                            R.styleable.ProgressImageView_pivRadius,
                            0);

            // Defaults to white at alpha 0xB4.
            mMaskColor = typedArray.getColor(
                    R.styleable.ProgressImageView_pivMaskColor,
                    Color.argb(0xB4, 0xFF, 0xFF, 0xFF));

            mTextSize = typedArray.getDimensionPixelSize(
                    R.styleable.ProgressImageView_pivTextSize,
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics())
            );
            // 默认白色
            mTextColor = typedArray.getColor(
                    R.styleable.ProgressImageView_pivTextColor,
                    Color.WHITE);

            mStartColor = typedArray.getColor(
                    R.styleable.ProgressImageView_pivStartColor,
                    Color.parseColor("#70000000"));

            mEndColor = typedArray.getColor(
                    R.styleable.ProgressImageView_pivEndColor,
                    Color.TRANSPARENT);

            mProgress = typedArray.getFloat(
                    R.styleable.ProgressImageView_pivProgress,
                    0);

            isShowTextProgress = typedArray.getBoolean(
                    R.styleable.ProgressImageView_pivShowTextProgress,
                    true);

            // Must run after mType and mMaskColor are read, since it copies the mask colour into
            // the paint.
            initCirclePaint();

        } finally {
            typedArray.recycle();
        }

        progressTextPaint = new Paint();
        progressTextPaint.setTextSize(mTextSize);
        progressTextPaint.setColor(mTextColor);
        progressTextPaint.setStrokeWidth(2f);

        progressTextRect = new Rect();
        progressTextPaint.getTextBounds("100%", 0, "100%".length(), progressTextRect);
    }

    /**
     * Only circle mode keeps a fixed paint colour; rectangle mode sets its colours on every draw.
     */
    private void initCirclePaint() {
        if (mType == 4) {
            mPaint.setColor(mMaskColor);
        }
    }

    private void initParams() {
        if (mWidth != this.getWidth() || mHeight != this.getHeight()) {
            // A new size clears the values below so they are worked out again; a radius left to
            // its default follows the size.
            if (mRadius == Math.min(mWidth, mHeight) / 3f) {
                mRadius = 0f;
            }
            mWidth = this.getWidth();
            mHeight = this.getHeight();
            mMaxMaskRadius = 0f;
            mProgressOval = null;
        }

        // this应该在layout完成后再调用
        if (mWidth != 0 && mHeight != 0) {

            if (mRadius == 0f) {
                mRadius = Math.min(mWidth, mHeight) / 3f;
            }

            if (mMaxMaskRadius == 0f) {
                // Multiplies int sizes before taking the square root.
                mMaxMaskRadius = (float) (0.5 * Math.sqrt((mWidth * mWidth)
                        + (mHeight * mHeight)));
            }

            if (mProgressOval == null) {
                // A square centred in the view with half-side mRadius - mStrokeWidth: 300x300,
                // radius 100 and stroke 8 give (58, 58, 242, 242).
                mProgressOval = new RectF(mWidth / 2f - mRadius
                        + mStrokeWidth, mHeight / 2f - mRadius
                        + mStrokeWidth, mWidth / 2f + mRadius
                        - mStrokeWidth, mHeight / 2f + mRadius
                        - mStrokeWidth);
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(final Canvas canvas) {
        // The image is drawn first, so the overlay and then the label land on top of it.
        super.onDraw(canvas);
        if (mType == 4) {
            drawProgressCircle(canvas);
        } else {
            drawProgressRect(canvas);
        }
        drawProgressText(canvas);
    }

    private void drawProgressCircle(final Canvas canvas) {
        // The offscreen layer lets the DST_OUT draws below cut only into the mask, not into the
        // image already drawn by super; restoreToCount composites the layer back.
        final int sc = canvas.saveLayer(0, 0, this.getWidth(),
                this.getHeight(), null, Canvas.ALL_SAVE_FLAG);

        // Runs on every draw but fills each value only while it is still zero or null, and only
        // once the view has a size. A new size, setRadius and setStrokeWidth null the oval so it
        // is rebuilt here.
        this.initParams();

        // At 100 neither mask nor pie is drawn; only the reveal animation, if running, adds
        // anything.
        if (mProgress < 100f) {
            this.drawMask(canvas);
            if (mProgress == 0f) {
                // At 0 the circle is cut out and then painted again with the same paint.
                updateInterAnim(canvas);
            } else {
                this.drawProgress(canvas);
            }
        }

        // After progress reaches 100 the reveal draws its own full mask with a hole of radius
        // mRadius + mMaskAnimDelta.
        if (mMaskAnimRunning) {
            updateMaskAnim(canvas);
        }

        canvas.restoreToCount(sc);
    }

    private void drawMask(final Canvas canvas) {
        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);
    }

    /**
     * Cuts the hole, then fills the unfinished share of it as a pie. Angles run clockwise from 3
     * o'clock: at 25 the start is -90 + 90 = 0 and the sweep is 270, so the quarter from 12 to 3
     * stays open.
     */
    private void drawProgress(final Canvas canvas) {
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawCircle(mWidth / 2f, mHeight / 2f, mRadius, mPaint);
        // mPaint is shared with the mask and pie draws, so the transfer mode must be cleared
        // before the next fill.
        mPaint.setXfermode(null);

        canvas.drawArc(mProgressOval, -90 + mProgress * 3.6f, 360 - mProgress
                * 3.6f, true, mPaint);
    }

    private void updateInterAnim(final Canvas canvas) {
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawCircle(mWidth / 2f, mHeight / 2f, mRadius, mPaint);
        mPaint.setXfermode(null);
        canvas.drawCircle(mWidth / 2f, mHeight / 2f, mRadius, mPaint);
    }

    private void updateMaskAnim(final Canvas canvas) {

        canvas.drawRect(0, 0, mWidth, mHeight, mPaint);

        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // When mMaskAnimDelta reaches half the diagonal, the circle passes every corner and the
        // whole layer is cleared.
        canvas.drawCircle(mWidth / 2f, mHeight / 2f, mRadius + mMaskAnimDelta,
                mPaint);
        mPaint.setXfermode(null);
    }

    private void startMaskAnim() {
        // Posting to the main looper creates and starts the animator on the main thread, so
        // setProgress can be called from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ValueAnimator animator = ValueAnimator.ofFloat(0f,
                        mMaxMaskRadius);
                animator.setInterpolator(new DecelerateInterpolator());
                animator.setDuration(mMediumAnimTime);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mMaskAnimRunning = true;
                        mMaskAnimDelta = (Float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mMaskAnimRunning = true;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        mMaskAnimRunning = false;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Once the flag is false the circle branch draws nothing at 100, leaving
                        // the image fully shown.
                        mMaskAnimRunning = false;
                    }
                });
                animator.start();
            }
        });
    }

    // 根据不同的方向画不同的矩形
    private void drawProgressRect(final Canvas canvas) {
        // The first rectangle is the unfinished part in mStartColor; the second, below, is the
        // finished part in mEndColor.
        mPaint.setColor(mStartColor);

        float l = 0;
        float t = 0;
        float r = getWidth();
        // These defaults equal case 3, so any type the switch does not match gets the
        // bottom-to-top layout.
        float b = getHeight() - getHeight() * mProgress / 100f;

        switch (mType) {
            // 从左往右
            case 0:
                // Example: width 200 and progress 30 leave the unfinished part from x = 60 to 200.
                l = getWidth() * mProgress / 100f;
                t = 0;
                r = getWidth();
                b = getHeight();
                break;
            // 从上往下
            case 1:
                l = 0;
                t = getHeight() * mProgress / 100f;
                r = getWidth();
                b = getHeight();
                break;
            // 从右往左
            case 2:
                l = 0;
                t = 0;
                r = getWidth() - getWidth() * mProgress / 100f;
                b = getHeight();
                break;
            // 从下往上
            case 3:
                l = 0;
                t = 0;
                r = getWidth();
                // Example: height 200 and progress 30 give an unfinished part from 0 to 140; the
                // finished part below runs from 140 to 200.
                b = getHeight() - getHeight() * mProgress / 100f;
                break;
            default:
                break;
        }

        canvas.drawRect(l, t, r, b, mPaint);

        mPaint.setColor(mEndColor);
        l = 0;
        t = getHeight() - getHeight() * mProgress / 100f;
        r = getWidth();
        b = getHeight();
        switch (mType) {
            // 从左往右
            case 0:
                l = 0;
                t = 0;
                r = getWidth() * mProgress / 100f;
                b = getHeight();
                break;
            // 从上往下
            case 1:
                l = 0;
                t = 0;
                r = getWidth();
                b = getHeight() * mProgress / 100f;
                break;
            // 从右往左
            case 2:
                l = getWidth() - getWidth() * mProgress / 100f;
                t = 0;
                r = getWidth();
                b = getHeight();
                break;
            // 从下往上
            case 3:
                l = 0;
                t = getHeight() - getHeight() * mProgress / 100f;
                r = getWidth();
                b = getHeight();
                break;
            default:
                break;
        }
        canvas.drawRect(l, t, r, b, mPaint);
    }

    /**
     * 在view中央绘制进度的百分比
     */
    private void drawProgressText(Canvas canvas) {
        // 在进度为 100% 的时候不需要显示
        if (isShowTextProgress && mProgress < 100f) {
            // Integer division centres x on the width of "100%", and y is the view's middle used
            // as the text baseline.
            canvas.drawText(df.format(mProgress) + "%", getWidth() / 2 - progressTextRect.width() / 2, getHeight() / 2, progressTextPaint);
        }
    }


    /*===============================API=============================== */
    public void setProgress(final float progress) {
        // Values outside 0–100 are ignored; postInvalidate allows the call from a non-UI thread.
        if (progress >= 0 && progress <= 100) {
            this.mProgress = progress;
            postInvalidate();
        }
        if (progress == 100) {
            // Exactly 100 also starts the reveal, and each such call starts another animator.
            startMaskAnim();
        }
    }

    /**
     * 设置是否显示百分比
     */
    public void setShowTextProgress(boolean showTextProgress) {
        this.isShowTextProgress = showTextProgress;
        postInvalidate();
    }

    public void setMaskColor(final int maskColor) {
        this.mMaskColor = maskColor;
        // Sets the paint colour at once, whatever the current type.
        mPaint.setColor(this.mMaskColor);
        postInvalidate();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        // Nulling the oval makes initParams rebuild it on the next draw; a radius of 0 falls back
        // to a third of the smaller side.
        mProgressOval = null;
        postInvalidate();
    }

    public void setStrokeWidth(final int strokeWidth) {
        this.mStrokeWidth = strokeWidth;
        mProgressOval = null;
        postInvalidate();
    }

    public void setType(final int type) {
        this.mType = type;
        // Switching to type 4 restores the mask colour that rectangle drawing replaced.
        initCirclePaint();
        postInvalidate();
    }

}
