/*
 * Hands all drawing of the image to a BubbleShader and keeps it informed of the view's size and
 * image. The constructor, size changes and both ways of setting an image pass the current drawable
 * or size to the shader. onDraw then lets the shader paint in place of ImageView.
 */
package com.sellevan.image.shader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is clipped to a speech bubble drawn by its BubbleShader.
 */
public class ShaderImageView extends ImageView {
    private BubbleShader shader;

    public ShaderImageView(final Context context) {
        this(context, null);
    }

    public ShaderImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShaderImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        shader = new BubbleShader();
        shader.init(context, attrs, defStyle);
        // android:src was set by ImageView before the shader existed.
        shader.onImageDrawableReset(getDrawable());
    }

    public BubbleShader getShader() {
        return shader;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        shader.onSizeChanged(w, h);
    }

    // setImageBitmap comes through here too.
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's own constructor may set android:src through this method before the shader
        // field is assigned, so the call is skipped until the shader exists.
        if (shader != null) {
            shader.onImageDrawableReset(getDrawable());
        }
    }

    @Override
    public void setImageResource(int resId) {
        // ImageView loads a resource without going through setImageDrawable, so the shader is told
        // here.
        super.setImageResource(resId);
        shader.onImageDrawableReset(getDrawable());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so ImageView never paints the drawable itself and only the
        // shader's output appears.
        shader.onDraw(canvas);
    }
}
