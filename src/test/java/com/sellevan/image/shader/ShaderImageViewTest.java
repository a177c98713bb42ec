/*
 * Robolectric tests that draw a 100 x 100 ShaderImageView filled red from android:src and read
 * pixels back. Red means inside the bubble or its arrow, transparent means clipped away. They
 * cover arrow direction and position attributes, a change made through getShader that needs a new
 * image to show, and how the arrow points and triangle height are adjusted from their attributes.
 */
package com.sellevan.image.shader;

import static com.sellevan.image.TestViews.draw;
import static com.sellevan.image.TestViews.layOut;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sellevan.image.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShaderImageViewTest {
    private static final int SIZE = 100;
    private static final int RED = Color.RED;
    /**
     * TestViews.draw starts from a new ARGB_8888 bitmap, which is all transparent, so clipped
     * pixels keep this value.
     */
    private static final int NONE = Color.TRANSPARENT;

    // A 100 x 100 view as a layout gives it, with a red picture from android:src, the arrow's
    // direction (null for the default) and dimension attributes in pixels.
    private static ShaderImageView view(String direction, int... dimensions) {
        // A colour string as android:src gives a colour drawable, which has no size of its own.
        AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "#ffff0000");
        if (direction != null) {
            builder.addAttribute(R.attr.sivArrowDirection, direction);
        }
        for (int i = 0; i < dimensions.length; i += 2) {
            // dimensions holds attribute id and value pairs; the px unit keeps the values
            // independent of screen density.
            builder.addAttribute(dimensions[i], dimensions[i + 1] + "px");
        }
        return layOut(new ShaderImageView(RuntimeEnvironment.getApplication(), builder.build()), SIZE);
    }

    @Test
    public void pictureIsClippedToTheBubbleAndItsArrow() {
        // Arrow 10 wide from y 20 over y 30 to y 40.
        Bitmap left = draw(view("left", R.attr.sivArrowWidth, 10, R.attr.sivArrowHeight, 10,
                R.attr.sivArrowTop, 20));
        assertEquals(RED, left.getPixel(50, 50));
        assertEquals(RED, left.getPixel(5, 30));
        // The arrow's tip is at x 0 and its base at x 10, so at x 5 it spans only y 25 to 35: y 30
        // is red, while y 22 and y 60 fall outside.
        assertEquals(NONE, left.getPixel(5, 22));
        assertEquals(NONE, left.getPixel(5, 60));

        Bitmap right = draw(view("right", R.attr.sivArrowWidth, 10, R.attr.sivArrowPointY0, 50,
                R.attr.sivArrowPointY1, 70, R.attr.sivArrowPointY2, 90));
        assertEquals(RED, right.getPixel(95, 70));
        // The tip is at x 100 and y 70, so at x 95 the arrow spans y 60 to 80 and y 55 is clipped;
        // the left edge has no arrow and stays red.
        assertEquals(NONE, right.getPixel(95, 55));
        assertEquals(RED, right.getPixel(5, 70));

        // Centred: 10 above and below the middle, by default 10dp, 10 pixels here.
        Bitmap centred = draw(view("center_right"));
        assertEquals(RED, centred.getPixel(95, 50));
        // Here the arrow spans y 40 to 60, so at x 95 it covers 45 to 55 and y 42 is clipped.
        assertEquals(NONE, centred.getPixel(95, 42));
    }

    @Test
    public void arrowChangedThroughTheShaderShowsOnceTheImageIsSetAgain() {
        ShaderImageView view = view(null);
        Bitmap before = draw(view);
        // With no direction set, the arrow is on the left: x 4 at y 30 is clipped while the right
        // edge is body.
        assertEquals(NONE, before.getPixel(4, 30));
        assertEquals(RED, before.getPixel(96, 30));

        view.getShader().setArrowDirection(BubbleShader.ArrowDirection.CENTER_RIGHT);
        Bitmap image = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        image.eraseColor(RED);
        // Changing the direction alone draws the old shape; setting an image passes through
        // setImageDrawable, which hands the new drawable to the shader.
        view.setImageBitmap(image);
        Bitmap after = draw(view);
        assertEquals(RED, after.getPixel(4, 30));
        assertEquals(NONE, after.getPixel(96, 30));
        assertEquals(RED, after.getPixel(96, 50));
    }

    @Test
    public void arrowPointsFollowTheRulesOfInit() {
        // Y1 below 1 follows Y0 by the arrow height, to 30; Y2 not below Y0 moves to 30 too.
        Bitmap bitmap = draw(view("left", R.attr.sivArrowWidth, 10, R.attr.sivArrowHeight, 10,
                R.attr.sivArrowPointY0, 20, R.attr.sivArrowPointY1, 0, R.attr.sivArrowPointY2, 15));
        // Inside the arrow's span at x 7, y 27 is red and y 17 is clipped, so the arrow does not
        // start above y 20.
        assertEquals(RED, bitmap.getPixel(7, 27));
        assertEquals(NONE, bitmap.getPixel(7, 17));

        // A zero triangle height is not kept: the shader reports 10 pixels instead.
        assertEquals(10, view(null, R.attr.sivTriangleHeight, 0).getShader().getTriangleHeightPx());
    }
}
