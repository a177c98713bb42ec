package com.sellevan.image.shader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Paints a view's image through a shape: keeps the view's size and its image as a bitmap, and
 * hands the subclass the scale and translation that show the whole picture centred in the view.
 */
public abstract class ShaderHelper {
    // Set by the shape; the bubble has none.
    protected int borderWidth;
    // Maps bitmap pixel coordinates onto the view.
    protected final Matrix matrix = new Matrix();

    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int viewWidth;
    private int viewHeight;
    private Drawable drawable;
    private Bitmap bitmap;

    public void init(Context context, AttributeSet attrs, int defStyle) {
        // Nothing here is set from attributes; each shape reads its own.
    }

    public abstract void draw(Canvas canvas, Paint imagePaint, Paint borderPaint);

    /**
     * translateX and translateY are in bitmap pixels: the view shows the bitmap from -translateX
     * to bitmapWidth + translateX, and likewise down.
     */
    public abstract void calculate(int bitmapWidth, int bitmapHeight, float width, float height,
                                   float scale, float translateX, float translateY);

    public abstract void reset();

    public void onSizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        setUp();
    }

    public void onImageDrawableReset(Drawable drawable) {
        this.drawable = drawable;
        setUp();
    }

    public void onDraw(Canvas canvas) {
        if (bitmap != null) {
            draw(canvas, imagePaint, borderPaint);
        }
    }

    private void setUp() {
        bitmap = toBitmap(drawable);
        if (bitmap == null) {
            imagePaint.setShader(null);
            reset();
            return;
        }
        if (viewWidth == 0 || viewHeight == 0) {
            return;
        }
        imagePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        // The whole picture, centred, as an ImageView shows it by default.
        float scale = Math.min(viewWidth / (float) bitmapWidth, viewHeight / (float) bitmapHeight);
        float translateX = (viewWidth / scale - bitmapWidth) / 2f;
        float translateY = (viewHeight / scale - bitmapHeight) / 2f;
        matrix.setScale(scale, scale);
        matrix.preTranslate(translateX, translateY);

        calculate(bitmapWidth, bitmapHeight, viewWidth, viewHeight, scale, translateX, translateY);
    }

    private Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable == null) {
            return null;
        }
        // A drawable with no size of its own, such as a colour, fills the view.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : viewWidth;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : viewHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return result;
    }

    protected static int dpToPx(DisplayMetrics displayMetrics, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }
}
