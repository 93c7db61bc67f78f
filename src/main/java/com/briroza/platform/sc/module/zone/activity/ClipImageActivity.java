/*
 * The activity has no layout. onCreate reads the extras, crops synchronously and finishes at once
 * with the result.
 */
package com.briroza.platform.sc.module.zone.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the picture in "takePicturePath" to the height/width ratio "scale", centred, and returns
 * the path of the cropped JPEG (saved beside the source) in "takePicturePath". An unreadable
 * picture returns an empty path.
 */
public class ClipImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("takePicturePath");
        float scale = getIntent().getFloatExtra("scale", 1.0f);
        // The result code is RESULT_OK even when cropping fails; the empty path is the only
        // failure signal.
        setResult(RESULT_OK, new Intent().putExtra("takePicturePath", clip(path, scale)));
        finish();
    }

    private String clip(String path, float scale) {
        Bitmap source = path == null ? null : BitmapFactory.decodeFile(path);
        if (source == null) {
            return "";
        }
        int width = source.getWidth();
        // Fits the target ratio inside the source. Width 1000 and scale 1.5 give height 1500; with
        // a source height of 1200 this becomes height 1200 and width 800. The offsets are then
        // (1000-800)/2 = 100 and 0.
        int height = Math.round(width * scale);
        if (height > source.getHeight()) {
            height = source.getHeight();
            width = Math.round(height / scale);
        }
        Bitmap clipped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
                (source.getHeight() - height) / 2, width, height);
        File src = new File(path);
        String name = src.getName();
        int dot = name.lastIndexOf('.');
        // "photo.png" becomes "photo_clip.jpg"; a name without a dot, or one that starts with its
        // only dot, keeps its whole name before the suffix.
        File out = new File(src.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_clip.jpg");
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            clipped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
