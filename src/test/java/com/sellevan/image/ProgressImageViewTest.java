/*
 * Robolectric tests that build a ProgressImageView from attribute pairs and give it a white 200 x
 * 200 picture. Each test lays the view out, draws it into a bitmap through TestViews and reads
 * single pixels back. They cover the fill direction of each rectangle type, the circle mask with
 * its hole and pie, the animation after reaching 100, and the percentage text.
 */
package com.sellevan.image;

import static com.sellevan.image.TestViews.draw;
import static com.sellevan.image.TestViews.layOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Native graphics mode makes Robolectric really rasterize canvas drawing, so getPixel returns the
 * colours the view painted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressImageViewTest {
    private static final int SIZE = 200;
    /**
     * These equal the colour strings given in rectangle and circle: #ff0000ff is blue, #ff00ff00
     * green and #ffff0000 red, all opaque.
     */
    private static final int START = Color.BLUE;
    private static final int END = Color.GREEN;
    private static final int MASK = Color.RED;

    // A view as a layout gives it, with a white image, laid out at SIZE x SIZE.
    private static ProgressImageView view(String... attrs) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        // attrs holds name and value pairs, so it steps by two, and an odd count throws on attrs[i
        // + 1]; each name is resolved to an attribute id in the library's package.
        for (int i = 0; i < attrs.length; i += 2) {
            builder.addAttribute(RuntimeEnvironment.getApplication().getResources()
                    .getIdentifier(attrs[i], "attr", "com.sellevan.image"), attrs[i + 1]);
        }
        ProgressImageView view = new ProgressImageView(RuntimeEnvironment.getApplication(), builder.build());
        Bitmap image = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // A white picture means any pixel that is not white was painted over by the progress
        // drawing.
        image.eraseColor(Color.WHITE);
        view.setImageBitmap(image);
        return layOut(view, SIZE);
    }

    private static ProgressImageView rectangle(String type, String progress) {
        // With the text switched off, the percentage cannot land on the pixels the tests read.
        return view("pivType", type, "pivProgress", progress, "pivShowTextProgress", "false",
                "pivStartColor", "#ff0000ff", "pivEndColor", "#ff00ff00");
    }

    private static ProgressImageView circle(String progress) {
        return view("pivType", "4", "pivProgress", progress, "pivShowTextProgress", "false",
                "pivMaskColor", "#ffff0000");
    }

    @Test
    public void rectangleProgressDarkensTheUnfinishedTopByDefault() {
        Bitmap bitmap = draw(view("pivProgress", "30", "pivShowTextProgress", "false"));
        assertEquals(Color.WHITE, bitmap.getPixel(100, 190));
        int unfinished = bitmap.getPixel(100, 10);
        assertEquals(0xff, Color.alpha(unfinished));
        // At 30% the bottom stays pure white. The top must stay opaque with its red channel
        // strictly between 0x80 and 0xa0, that is, the white dimmed to roughly half.
        assertTrue(Color.red(unfinished) < 0xa0 && Color.red(unfinished) > 0x80);
    }

    @Test
    public void rectangleProgressGrowsInEachTypesDirection() {
        // 30%: the done part is the first 60 pixels from where the type starts.
        int[][] donePixels = {{10, 100}, {100, 10}, {190, 100}, {100, 190}};
        // Each unfinished pixel lies 10 pixels from the far edge, 130 past the end of the done
        // strip; rows are types 0 to 3, starting from the left, top, right and bottom edges.
        int[][] unfinishedPixels = {{190, 100}, {100, 190}, {10, 100}, {100, 10}};
        for (int type = 0; type < 4; type++) {
            Bitmap bitmap = draw(rectangle(String.valueOf(type), "30"));
            assertEquals("type " + type, END, bitmap.getPixel(donePixels[type][0], donePixels[type][1]));
            assertEquals("type " + type, START,
                    bitmap.getPixel(unfinishedPixels[type][0], unfinishedPixels[type][1]));
        }
        ProgressImageView view = rectangle("3", "0");
        // Setting type and progress after construction must show on the next draw: for type 0 at
        // 30%, x 10 is done.
        view.setType(0);
        view.setProgress(30);
        assertEquals(END, draw(view).getPixel(10, 100));
    }

    @Test
    public void progressOutsideZeroToHundredIsIgnored() {
        ProgressImageView view = rectangle("0", "0");
        view.setProgress(50);
        // 150 and -1 are dropped, so progress stays 50 and type 0's boundary sits at x 100: x 90
        // is done and x 110 is not.
        view.setProgress(150);
        view.setProgress(-1);
        Bitmap bitmap = draw(view);
        assertEquals(END, bitmap.getPixel(90, 100));
        assertEquals(START, bitmap.getPixel(110, 100));
    }

    @Test
    public void circleProgressCutsTheHoleAndCoversTheUnfinishedPart() {
        // 25%: the pie leaves the quarter from 12 to 3 o'clock clear.
        ProgressImageView view = circle("25");
        Bitmap bitmap = draw(view);
        // The corner lies outside the circle and stays masked; (130, 70) is in the clear
        // upper-right quarter; (70, 130), lower left, is still covered.
        assertEquals(MASK, bitmap.getPixel(5, 5));
        assertEquals(Color.WHITE, bitmap.getPixel(130, 70));
        assertEquals(MASK, bitmap.getPixel(70, 130));
        // The ring between the hole (radius 66) and the pie (inset by the stroke, 8) is clear.
        assertEquals(Color.WHITE, bitmap.getPixel(100, 163));

        // Resized to 300: the mask covers it all and the hole (now radius 100) moves to 150,150.
        bitmap = draw(layOut(view, 300));
        // The hole's centre is now 150,150 and (200, 100) is about 71 from it, inside radius 100
        // and in the clear upper-right quarter.
        assertEquals(MASK, bitmap.getPixel(295, 295));
        assertEquals(Color.WHITE, bitmap.getPixel(200, 100));
    }

    @Test
    public void circleSettersChangeMaskRadiusAndStroke() {
        ProgressImageView view = view("pivProgress", "25", "pivShowTextProgress", "false");
        view.setType(4);
        view.setMaskColor(Color.BLUE);
        view.setRadius(50);
        view.setStrokeWidth(20);
        Bitmap bitmap = draw(view);
        // With radius 50 and stroke 20 the pie ends at 30. Straight below the centre, offset 60 is
        // outside the hole, offset 40 is in the clear ring between 30 and 50, and offset 20 is in
        // the pie's uncovered six o'clock side.
        assertEquals(Color.BLUE, bitmap.getPixel(100, 100 + 60));
        assertEquals(Color.WHITE, bitmap.getPixel(100, 100 + 40));
        assertEquals(Color.BLUE, bitmap.getPixel(100, 100 + 20));
    }

    @Test
    public void circleIsFilledAtZero() {
        Bitmap bitmap = draw(circle("0"));
        // At 0 even the ring pixel that 25% leaves clear is covered.
        assertEquals(MASK, bitmap.getPixel(130, 70));
        assertEquals(MASK, bitmap.getPixel(100, 163));
    }

    @Test
    public void finishingOpensTheMaskUntilTheImageIsClear() {
        // Frames then come only as the clock is moved on.
        ShadowChoreographer.setPaused(true);
        ProgressImageView view = circle("50");
        draw(view);
        view.setProgress(100);
        // After 100 ms the lower-left quarter, masked at 50%, is already clear but the corner is
        // still masked. Two more seconds open the mask to the corner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap opening = draw(view);
        assertEquals(MASK, opening.getPixel(1, 1));
        assertEquals(Color.WHITE, opening.getPixel(70, 130));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Color.WHITE, draw(view).getPixel(1, 1));
    }

    @Test
    public void percentageIsDrawnInTheCentre() {
        ProgressImageView view = view("pivProgress", "0", "pivStartColor", "#00000000",
                "pivTextColor", "#ff000000", "pivTextSize", "20px");
        // 100 / 3f is 33.333..., which must be shown with two decimals as 33.33%.
        view.setProgress(100 / 3f);

        Bitmap expected = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        expected.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(20);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2f);
        Rect bounds = new Rect();
        paint.getTextBounds("100%", 0, 4, bounds);
        // The text is centred by the width of "100%", not of the drawn string, with integer
        // halves, on a baseline at y 100. sameAs compares every pixel, so the view may draw
        // nothing else; its transparent start colour leaves the unfinished part white.
        new Canvas(expected).drawText("33.33%", SIZE / 2 - bounds.width() / 2, SIZE / 2, paint);
        assertTrue(expected.sameAs(draw(view)));
    }

    @Test
    public void percentageIsHiddenWhenSwitchedOffOrAtHundred() {
        // At 100 no percentage is drawn. The 50% view with a transparent start colour differs from
        // it only while its text is on, so switching the text off must make the two bitmaps
        // identical.
        Bitmap blank = draw(view("pivProgress", "100", "pivTextColor", "#ff000000"));
        ProgressImageView view = view("pivProgress", "50", "pivStartColor", "#00000000",
                "pivTextColor", "#ff000000");
        assertFalse(blank.sameAs(draw(view)));
        view.setShowTextProgress(false);
        assertTrue(blank.sameAs(draw(view)));
    }
}
