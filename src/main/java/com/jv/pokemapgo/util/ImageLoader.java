/*
 * Wraps Picasso loading of species icons resized to an AppCache.ICON_SIZE square, gated by
 * AppCache's icon setting. load fills a view, fetch warms Picasso's cache without a target, and
 * get returns the bitmap itself.
 */
package com.jv.pokemapgo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.jv.pokemapgo.AppCache;
import com.jv.pokemapgo.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class ImageLoader {

    public static void load(Context context, ImageView imageView, String url) {
        if (AppCache.get().withIcons()) {
            Picasso.with(context)
                    .load(url)
                    .resize(AppCache.ICON_SIZE, AppCache.ICON_SIZE)
                    .into(imageView);
        }else{
            // With icons off, the view gets a colored-circle background instead of an image.
            imageView.setBackgroundResource(R.drawable.color_circle);
        }
    }

    public static void fetch(Context context, String url) {
        if (AppCache.get().withIcons()) {
            Picasso.with(context)
                    .load(url)
                    .resize(AppCache.ICON_SIZE, AppCache.ICON_SIZE)
                    .fetch();
        }
    }

    /**
     * Blocks the calling thread while Picasso loads the image; returns null when icons are off.
     */
    public static Bitmap get(Context context, String url) throws IOException {
        if (AppCache.get().withIcons()) {
            return Picasso.with(context)
                    .load(url)
                    .resize(AppCache.ICON_SIZE, AppCache.ICON_SIZE)
                    .get();
        }
        return null;
    }
}
