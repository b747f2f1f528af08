package com.tallavik.android.fitness.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Disk cache of avatar images, one PNG per URL in the app's cache directory, so an avatar can be
 * shown offline.
 */
public class ProfileImageCache {

    private static File fileFor(String url, Context context) {
        File dir = new File(context.getCacheDir(), "avatars");
        dir.mkdirs();
        return new File(dir, Integer.toHexString(url.hashCode()) + ".png");
    }

    public static void saveBitmap(String url, Bitmap bitmap, Context context) {
        try (FileOutputStream out = new FileOutputStream(fileFor(url, context))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The saved image scaled to width x height, or null when none is saved for the URL.
     */
    public static Bitmap getBitmap(String url, int width, int height, Context context) {
        File f = fileFor(url, context);
        Bitmap b = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
        return b == null ? null : Bitmap.createScaledBitmap(b, width, height, true);
    }
}
