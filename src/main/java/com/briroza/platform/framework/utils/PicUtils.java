/*
 * Two image helpers. One turns a drawable resource into a new ARGB_8888 bitmap masked to a rounded
 * rectangle. The other broadcasts a media-scanner request for a file path.
 */
package com.briroza.platform.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import java.io.File;

public class PicUtils {

    /** Size used for drawables without an intrinsic size (e.g. plain shapes). */
    private static final int DEFAULT_SIZE = 100;

    /**
     * The drawable resource as a bitmap with rounded corners.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, int resId, float radius) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        Bitmap src;
        // A bitmap drawable already holds pixels. Any other drawable is rendered onto a fresh
        // bitmap at its intrinsic size.
        if (drawable instanceof BitmapDrawable) {
            src = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // A size of 0 or less falls back to DEFAULT_SIZE, so a shape with no set size becomes
            // a 100×100 bitmap.
            int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_SIZE;
            int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_SIZE;
            src = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(src));
        }
        Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The rounded rectangle is drawn first as a mask. With SRC_IN, the bitmap drawn next keeps
        // only the pixels that fall inside that mask, so the corners outside the radius stay
        // transparent.
        canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(src, 0, 0, paint);
        return output;
    }

    /**
     * Asks the media scanner to add the file to the gallery.
     */
    public static void scanImages(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
    }
}
