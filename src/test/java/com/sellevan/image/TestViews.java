package com.sellevan.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/** Lays views out and draws them as a window would, for the tests to read the pixels back. */
public final class TestViews {
    private TestViews() {
    }

    public static <T extends View> T layOut(T view, int size) {
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        return view;
    }

    public static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
