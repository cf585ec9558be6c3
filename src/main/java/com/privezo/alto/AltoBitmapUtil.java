/*
 * Static helpers that produce new bitmaps from a source bitmap. They scale to a longest side or to
 * an exact size, rotate, and apply a contrast/brightness colour matrix. They also crop by pixel
 * rectangle or by four corner points given in scaled coordinates. The scaled-to-exact-size,
 * contrast and corner-crop helpers draw or copy into a new bitmap. The other helpers rely on
 * Bitmap.createBitmap or createScaledBitmap, and resizeBitmap by longest side can return the
 * source itself.
 */
package com.privezo.alto;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

public class AltoBitmapUtil {

    /**
     * Keeps the aspect ratio and scales only when the longest side exceeds maxSide. For 4000x3000
     * with maxSide 1000, ratio is 1.333, giving 1000x750. For 3000x4000, ratio 0.75 is below 1, so
     * the height is set to 1000 and the width to 750. A square image takes the width branch.
     */
    public static Bitmap resizeBitmap(Bitmap sourceBitmap, int maxSide) {
        int originalWidth = sourceBitmap.getWidth();
        int originalHeight = sourceBitmap.getHeight();

        // A zero height would make the ratio a division by zero, so the bitmap is returned
        // unscaled.
        if (originalHeight == 0) return sourceBitmap;

        float ratio = originalWidth / (float) originalHeight;

        int maxValue = Math.max(originalWidth, originalHeight);

        if (maxValue <= maxSide) {
            return sourceBitmap;
        } else {
            int newWidth = maxSide;
            int newHeight = (int) (newWidth / ratio);

            if (ratio < 1) {
                newHeight = maxSide;
                newWidth = (int) (newHeight * ratio);
            }
            return Bitmap.createScaledBitmap(sourceBitmap, newWidth, newHeight, true);
        }
    }

    /**
     * Stretches the source to exactly newWidth x newHeight, ignoring aspect ratio. The result is
     * always ARGB_8888, whatever the source config is.
     */
    public static Bitmap resizeBitmap(Bitmap sourceBitmap, int newWidth, int newHeight) {
        Bitmap returnedBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        float scaleX = newWidth / (float) sourceBitmap.getWidth();
        float scaleY = newHeight / (float) sourceBitmap.getHeight();

        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, 0, 0);

        Canvas canvas = new Canvas(returnedBitmap);
        canvas.setMatrix(scaleMatrix);

        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);

        return returnedBitmap;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();

        matrix.postRotate(angle);

        // The output is sized to the rotated bounds. For example, a 90-degree turn of 400x300
        // yields 300x400, and other angles give a larger bitmap with empty corners.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap adjustBitmapContrastBrightness(Bitmap bitmap, float contrast, float brightness) {
        // A contrast of 0 gives a factor of 1, so colours are unchanged, and 0.4 gives 1.2. A
        // brightness of 1 adds 255 to each RGB channel. Alpha keeps a factor of 1 with no offset.
        float contrastFactor = 1 + (contrast * 0.5f);
        float brightFactor   = brightness * 255f;
        Log.i("IZY", "CONTRAST = " + contrastFactor + " BRIGHT = " + brightFactor);
        ColorMatrix cm = new ColorMatrix(new float[] {
                contrastFactor, 0, 0, 0, brightFactor,
                0, contrastFactor, 0, 0, brightFactor,
                0, 0, contrastFactor, 0, brightFactor,
                0, 0, 0, 1, 0
        });
        // The output copies the source's size and config, and the colour filter is applied while
        // drawing into it.
        Bitmap ret = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(ret);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return ret;
    }

    public static Bitmap cropBitmap(Bitmap sourceBitmap, int x, int y, int width, int height) {
        return Bitmap.createBitmap(sourceBitmap, x, y, width, height);
    }

    /**
     * The points are expected in the order top-left, top-right, bottom-right, bottom-left, scaled
     * by scaleFactor. Dividing by the factor maps them back to bitmap pixels. For example, with
     * 0.5, a top-left of (50,40) becomes (100,80). The width comes from the bottom corners' x
     * values and the height from the right corners' y values, so the corners are treated as an
     * axis-aligned rectangle.
     */
    public static Bitmap cropBitmap(Bitmap sourceBitmap, double scaleFactor, PointF points[]) {
        float scale = (float) scaleFactor;
        PointF topLeftCorner = coordinateForPoint(points[0], scale);
        PointF topRightCorner = coordinateForPoint(points[1], scale);
        PointF bottomRightCorner = coordinateForPoint(points[2], scale);
        PointF bottomLeftCorner = coordinateForPoint(points[3], scale);

        int width = (int) bottomRightCorner.x - (int) bottomLeftCorner.x;
        int height = (int) bottomRightCorner.y - (int) topRightCorner.y;

        return Bitmap.createBitmap(sourceBitmap, (int) topLeftCorner.x, (int) topLeftCorner.y, width, height);
    }

    private static PointF coordinateForPoint(PointF point, float scaleFactor) {
        return new PointF(point.x / scaleFactor, point.y / scaleFactor);
    }

}
