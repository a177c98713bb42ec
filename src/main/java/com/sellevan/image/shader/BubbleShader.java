/*
 * Clips an image to a speech-bubble shape: a rounded rectangle with a triangular arrow on its left
 * or right side. init sets dp-based sizes and then overrides them from styled attributes when
 * present. calculate rebuilds the path in bitmap pixel units, using only the bitmap size, and draw
 * concatenates the inherited matrix before filling that path with imagePaint. draw never uses
 * borderPaint.
 */
package com.sellevan.image.shader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.sellevan.image.R;

public class BubbleShader extends ShaderHelper {
    /**
     * Fallback for triangleHeightPx when the attribute is absent or 0.
     */
    private static final int DEFAULT_HEIGHT_DP = 10;

    public enum ArrowDirection {
        @SuppressLint("RtlHardcoded")
        LEFT,
        RIGHT,
        CENTER_LEFT,
        CENTER_RIGHT;
    }

    private int arrowWidth = 20;
    private int arrowPointTop = 0;
    private int arrowPointHeight = 15;
    private int arrowPointY0 = 40;
    /**
     * Field initializers run in order, so these start at 55 and 70 before init replaces them.
     */
    private int arrowPointY1 = arrowPointY0 + arrowPointHeight;
    private int arrowPointY2 = arrowPointY1 + arrowPointHeight;
    private int radius = 15;

    private final Path path = new Path();
    private int triangleHeightPx;
    private ArrowDirection arrowDirection = ArrowDirection.CENTER_LEFT;

    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);

        // The bubble has no border; draw ignores borderPaint.
        borderWidth = 0;

        arrowWidth = dp2px(context, 10);
        // Distance from the arrow's top to its tip and from the tip to its bottom, so the arrow is
        // twice this tall.
        arrowPointHeight = dp2px(context, 10);

        arrowPointTop = dp2px(context, 10);
        arrowPointY0 = arrowPointTop;
        arrowPointY1 = arrowPointY0 + arrowPointHeight;
        arrowPointY2 = arrowPointY1 + arrowPointHeight;

        radius = dp2px(context, 5);

        // Without attributes the dp defaults above stay.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShaderImageView, defStyle, 0
            );

            triangleHeightPx = typedArray.getDimensionPixelSize(R.styleable.ShaderImageView_sivTriangleHeight, 0
            );

            // setting the gravity of the triangle
            int arrowPositionInt = typedArray.getInt(R.styleable.ShaderImageView_sivArrowDirection,
                    ArrowDirection.CENTER_LEFT.ordinal()
            );

            // The attribute integer is used as an index into the enum: 0 LEFT, 1 RIGHT, 2
            // CENTER_LEFT, 3 CENTER_RIGHT.
            arrowDirection = ArrowDirection.values()[arrowPositionInt];

            radius = typedArray.getDimensionPixelSize(R.styleable.ShaderImageView_sivRadius, radius);
            arrowWidth = typedArray.getDimensionPixelSize(R.styleable.ShaderImageView_sivArrowWidth,
                    arrowWidth
            );
            arrowPointHeight = typedArray.getDimensionPixelSize(R.styleable.ShaderImageView_sivArrowHeight,
                    arrowPointHeight
            );
            arrowPointTop = typedArray.getDimensionPixelSize(R.styleable.ShaderImageView_sivArrowTop,
                    arrowPointTop
            );
            // Falls back to arrowPointTop, so sivArrowTop sets the arrow's top when Y0 is not
            // given.
            arrowPointY0 = typedArray.getDimensionPixelSize(R.styleable.ShaderImageView_sivArrowPointY0,
                    arrowPointTop
            );
            arrowPointY1 = typedArray.getDimensionPixelSize(R.styleable.ShaderImageView_sivArrowPointY1, 0
            );
            arrowPointY2 = typedArray.getDimensionPixelSize(R.styleable.ShaderImageView_sivArrowPointY2, 0
            );
            // Y1 and Y2 default to 0, and any value below 1 is derived: a top of 10 with a height
            // of 10 gives 10, 20 and 30.
            if (arrowPointY1 < 1) {
                arrowPointY1 = arrowPointY0 + arrowPointHeight;
            }
            if (arrowPointY2 < 1) {
                arrowPointY2 = arrowPointY1 + arrowPointHeight;
            }
            // Keeps the arrow's bottom below its top by pushing Y2 one arrow height past Y0.
            if (arrowPointY2 <= arrowPointY0) {
                arrowPointY2 = arrowPointY0 + arrowPointHeight;
            }

            typedArray.recycle();
        }

        if (triangleHeightPx == 0) {
            // dpToPx is called as it stands, with the display metrics and the 10dp default.
            triangleHeightPx = dpToPx(context.getResources().getDisplayMetrics(), DEFAULT_HEIGHT_DP);
        }
    }

    @Override
    public void draw(Canvas canvas, Paint imagePaint, Paint borderPaint) {
        canvas.save();
        canvas.concat(matrix);
        canvas.drawPath(path, imagePaint);
        canvas.restore();
    }

    @Override
    public void calculate(int bitmapWidth, int bitmapHeight, float width, float height, float scale,
                          float translateX, float translateY) {

        // The path is rebuilt from scratch on each call, so stale shapes never accumulate.
        path.reset();

        RectF rectF;

        // The triangle and the rectangle touch only along the rectangle's edge, so even-odd
        // filling leaves both filled.
        path.setFillType(Path.FillType.EVEN_ODD);
        switch (arrowDirection) {
            case LEFT:
                // The rectangle leaves an arrowWidth strip for the arrow, whose base lies on the
                // rectangle's edge from Y0 to Y2 and whose tip is at x = 0, height Y1.
                rectF = new RectF(arrowWidth, 0, bitmapWidth, bitmapHeight);
                path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
                path.moveTo(arrowWidth, arrowPointY0);
                path.lineTo(0, arrowPointY1);
                path.lineTo(arrowWidth, arrowPointY2);
                path.lineTo(arrowWidth, arrowPointY0);
                break;
            case RIGHT:
                rectF = new RectF(0, 0, bitmapWidth - arrowWidth, bitmapHeight);
                path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
                path.moveTo(bitmapWidth - arrowWidth, arrowPointY0);
                path.lineTo(bitmapWidth, arrowPointY1);
                path.lineTo(bitmapWidth - arrowWidth, arrowPointY2);
                path.lineTo(bitmapWidth - arrowWidth, arrowPointY0);
                break;
            case CENTER_LEFT:
                // Centres the arrow vertically and overwrites the fields: a bitmap height of 200
                // and an arrow height of 10 give 90, 100 and 110. These values persist if the
                // direction later changes to LEFT or RIGHT.
                arrowPointY1 = bitmapHeight / 2;
                arrowPointY0 = arrowPointY1 - arrowPointHeight;
                arrowPointY2 = arrowPointY1 + arrowPointHeight;
                rectF = new RectF(arrowWidth, 0, bitmapWidth, bitmapHeight);
                path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
                path.moveTo(arrowWidth, arrowPointY0);
                path.lineTo(0, arrowPointY1);
                path.lineTo(arrowWidth, arrowPointY2);
                path.lineTo(arrowWidth, arrowPointY0);
                break;
            case CENTER_RIGHT:
                // Same centring as CENTER_LEFT, with the arrow's tip at the right edge.
                arrowPointY1 = bitmapHeight / 2;
                arrowPointY0 = arrowPointY1 - arrowPointHeight;
                arrowPointY2 = arrowPointY1 + arrowPointHeight;
                rectF = new RectF(0, 0, bitmapWidth - arrowWidth, bitmapHeight);
                path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
                path.moveTo(bitmapWidth - arrowWidth, arrowPointY0);
                path.lineTo(bitmapWidth, arrowPointY1);
                path.lineTo(bitmapWidth - arrowWidth, arrowPointY2);
                path.lineTo(bitmapWidth - arrowWidth, arrowPointY0);
                break;
            default:
                break;
        }
    }

    @Override
    public void reset() {
        // Empties the path, so draw fills nothing until calculate runs again.
        path.reset();
    }

    /*=========== Getters and Setters ===========*/

    public int getTriangleHeightPx() {
        return triangleHeightPx;
    }

    public void setTriangleHeightPx(int triangleHeightPx) {
        this.triangleHeightPx = triangleHeightPx;
    }

    public ArrowDirection getArrowDirection() {
        return arrowDirection;
    }

    /**
     * Takes effect only at the next calculate, where the path is built.
     */
    public void setArrowDirection(ArrowDirection arrowDirection) {
        this.arrowDirection = arrowDirection;
    }

    private int dp2px(Context context, int dp) {
        // The result is truncated: 10dp at density 2.625 gives 26.25, stored as 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
