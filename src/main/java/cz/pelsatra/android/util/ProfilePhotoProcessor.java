/*
 * Turns a loaded image into a round one: a filled, anti-aliased white circle is painted onto a new
 * ARGB bitmap of the same size, and the source is then drawn over it with SRC_IN so only pixels
 * inside the circle are kept. The source bitmap is recycled in every case, so callers must not use
 * it afterwards.
 */
package cz.pelsatra.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ProfilePhotoProcessor implements BitmapProcessor {
    private int radiusOffset;
    private final Paint maskPaint;
    private final Paint imgPaint;

    public ProfilePhotoProcessor(Context context, int radiusOffset) {
        this.radiusOffset = radiusOffset;

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.WHITE);
        maskPaint.setStyle(Paint.Style.FILL);

        imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            float cx = w / 2;
            float cy = h / 2;
            // The radius is half the shorter side minus the offset, so a 200x100 image with offset
            // 4 gets centre (100, 50) and radius 46.
            float radius = Math.min(cx, cy) - radiusOffset;

            canvas.drawCircle(cx, cy, radius, maskPaint);
            canvas.drawBitmap(bitmap, 0, 0, imgPaint);
        } catch (OutOfMemoryError e) {
            // out of memory: return whatever was created so far
        } finally {
            // This runs on failure too; if allocation failed, result is still null and null is
            // returned.
            bitmap.recycle();
            Utils.releaseMemory();
        }

        return result;
    }
}
