/*
 * Bitmap helpers that return a decoded file or a newly drawn ARGB_8888 bitmap, leaving their
 * inputs untouched.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

public class BitmapUtils {

    public static Bitmap decodeBitmap(String path) {
        // BitmapFactory returns null when the file is missing or cannot be decoded, so callers
        // must handle null.
        return BitmapFactory.decodeFile(path);
    }

    /** A copy of the bitmap with its corners rounded by radius pixels. */
    public static Bitmap toRoundedBitmap(Bitmap bitmap, float radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The shader paints the source through the rounded rectangle, and corners outside it stay
        // transparent; for a 100 by 60 bitmap and radius 8, each corner loses an 8-pixel quarter
        // circle.
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    /** The text drawn in one line, sized to fit, for widgets that cannot set a typeface. */
    public static Bitmap textToBitmap(Context context, String text, Typeface typeface, int textSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setColor(color);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int width = (int) Math.ceil(paint.measureText(text));
        int height = (int) Math.ceil(metrics.descent - metrics.ascent);
        // Empty text measures zero wide and createBitmap throws on a zero size, so each side is at
        // least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        // Ascent is negative, so drawing at y = -ascent puts the tallest glyph at the top edge.
        new Canvas(bitmap).drawText(text, 0, -metrics.ascent, paint);
        return bitmap;
    }
}
