/*
 * decodeByteArray decodes the bytes as one still bitmap and stores it in the shadow of a new
 * Movie. width, height and draw all read that single frame, so every time value shows the same
 * image.
 */
package com.syvonix.lib.applet.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Decodes a GIF's first frame for Movie, whose native decoder Robolectric lacks, so a GIF view
 * gets frames as on a device.
 */
@Implements(Movie.class)
public class ShadowGifMovie {

    /**
     * Set only by decodeByteArray; the methods below read it.
     */
    private Bitmap frame;

    @Implementation
    protected static Movie decodeByteArray(byte[] data, int offset, int length) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        // Bytes that BitmapFactory can't decode give null, not a Movie.
        if (bitmap == null) {
            return null;
        }
        // The shadow of the freshly built Movie is where the frame is kept.
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        ((ShadowGifMovie) Shadow.extract(movie)).frame = bitmap;
        return movie;
    }

    @Implementation
    protected int width() {
        return frame.getWidth();
    }

    @Implementation
    protected int height() {
        return frame.getHeight();
    }

    @Implementation
    protected int duration() {
        // A fixed length, whatever the GIF holds.
        return 100;
    }

    @Implementation
    protected boolean setTime(int time) {
        // The time is ignored, since there is only the one frame.
        return true;
    }

    @Implementation
    protected void draw(Canvas canvas, float x, float y, Paint paint) {
        canvas.drawBitmap(frame, x, y, paint);
    }
}
