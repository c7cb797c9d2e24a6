/*
 * Loads images from the app's assets into bitmaps and image views, and turns drawables and bitmaps
 * into PNG bytes. The view setters find an ImageView by id and pass it to setAssetImage, which
 * decodes the asset through loadAssetBitmap. The PNG path goes from resource to Drawable, then to
 * Bitmap, then to bytes.
 */
package com.android.quavarel.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BitmapUtils {

    private BitmapUtils() {
    }

    public static Bitmap toBitmap(Drawable drawable) {
        // Any Drawable that is not a BitmapDrawable throws ClassCastException here.
        return ((BitmapDrawable) drawable).getBitmap();
    }

    public static Bitmap loadAssetBitmap(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            // decodeStream returns null for undecodable data, so a null bitmap can come back
            // without an exception.
            return BitmapFactory.decodeStream(in);
        } catch (Exception ex) {
            // A missing asset or other failure is rethrown unchecked, with the original as cause.
            throw new RuntimeException(ex);
        }
    }

    public static void setActivityAssetImage(Activity activity, int viewId, String assetFile) {
        ImageView view;
        view = (ImageView) activity.findViewById(viewId);
        setAssetImage(activity, view, assetFile);
    }

    public static void setViewAssetImage(Context context, View parent,
                                         int viewId, String assetFile) {
        ImageView view;
        view = (ImageView) parent.findViewById(viewId);
        setAssetImage(context, view, assetFile);
    }

    public static void setAssetImage(Context context, ImageView view, String assetFile) {
        Bitmap b;
        b = loadAssetBitmap(context, assetFile);
        view.setImageBitmap(b);
    }

    public static byte[] resourcePngBytes(Context context, int resourceId) {
        return drawablePngBytes(context.getResources().getDrawable(resourceId));
    }

    public static byte[] toPngBytes(Bitmap b) {
        ByteArrayOutputStream o;
        o = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
    }

    public static byte[] drawablePngBytes(Drawable d) {
        Bitmap b;
        b = toBitmap(d);
        return toPngBytes(b);
    }
}
