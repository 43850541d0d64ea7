/*
 * Reads and writes PNG files under a pwe_images folder in the cache directory. Every method maps a
 * name to the same file through getFile, so a name saved once is found again.
 * saveDefaultIconIntoCache uses that pair to show a cached copy first and fill the cache on a
 * miss.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps downloaded images as PNG files in the app's cache folder, one file per name.
 */
public class PWECacheImageManager {

    private static File getFile(Context context, String fileName) {
        // Names may be resource names such as "pkg:drawable/x", so they are made file-safe.
        return new File(new File(context.getCacheDir(), "pwe_images"), fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    /**
     * Returns null when the image is not cached.
     */
    public static Bitmap getImage(Context context, String fileName) {
        File file = getFile(context, fileName);
        // decodeFile returns null for a file it cannot decode, so callers get null in that case
        // too.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    public static void saveImage(Context context, String fileName, Bitmap bitmap) {
        File file = getFile(context, fileName);
        // The folder is created on first save. An existing file of the same name is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect. A write error is only printed,
            // and the image simply stays uncached.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the cached copy of a default icon when there is one; otherwise shows the drawable and
     * caches it when it is a bitmap.
     */
    public static void saveDefaultIconIntoCache(Context context, String name, int drawableRes, ImageView imageView) {
        Bitmap cached = getImage(context, name);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageResource(drawableRes);
        // decodeResource gives null for drawables that are not bitmaps, such as vector XML, so
        // those are shown but never cached.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        if (bitmap != null) {
            saveImage(context, name, bitmap);
        }
    }
}
