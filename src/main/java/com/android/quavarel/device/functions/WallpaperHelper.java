package com.android.quavarel.device.functions;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import com.android.quavarel.marker.Tag;
import com.android.quavarel.util.Logger2;

public class WallpaperHelper implements Tag {
    private WallpaperManager wallpaperManager;
    private Context context;

    public WallpaperHelper(Context context) {
        this.context = context.getApplicationContext();
        wallpaperManager = WallpaperManager.getInstance(context.getApplicationContext());
    }

    public Drawable getWallpaper() {
        return WallpaperManager.getInstance(context).getDrawable();
    }

    /**
     * Returns the given file on success and null on any failure, including a wallpaper drawable
     * that is not a BitmapDrawable and so fails the cast.
     */
    public File saveWallpaper(File imageFile) {
        try {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) wallpaperManager.getDrawable();
            Bitmap bitmap = bitmapDrawable.getBitmap();
            FileOutputStream outStream = new FileOutputStream(imageFile);
            // PNG is lossless, so the quality argument 0 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, outStream);
            outStream.flush();
            outStream.close();
            return imageFile;
        } catch (Exception ex) {
            Logger2.h(ex);
        }
        return null;
    }

    public boolean setWallpaperBitmap(Bitmap bitmap) {
        try {
            wallpaperManager.setBitmap(bitmap);
            return true;
        } catch (IOException e) {
            Logger2.h(e);
            return false;
        }
    }

    public boolean setWallpaperFromDrawable(BitmapDrawable drawable) {
        return setWallpaperBitmap(drawable.getBitmap());
    }

    /**
     * A missing file raises FileNotFoundException, an IOException, so this returns false instead
     * of throwing.
     */
    public boolean setWallpaperStream(File image) {
        try {
            // From API 24 the image goes to both home and lock screens; older releases only accept
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= 24) {
                wallpaperManager.setStream(new FileInputStream(image),
                        null, true, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
            } else {
                wallpaperManager.setStream(new FileInputStream(image));
            }
            return true;
        } catch (IOException e) {
            Logger2.h(e);
            return false;
        }
    }
}
