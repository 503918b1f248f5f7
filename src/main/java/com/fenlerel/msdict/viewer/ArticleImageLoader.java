package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;

import com.fenlerel.msdict.dictionary.core.search.SearchQuery;
import com.fenlerel.msdict.viewer.content.ContentManager;

import java.io.IOException;
import java.io.InputStream;

/** Reads an article's images from the current dictionary and draws them no wider than the display. */
public class ArticleImageLoader {
    private final Activity activity;
    private final Display display;

    public ArticleImageLoader(Activity activity, Display display) {
        this.activity = activity;
        this.display = display;
    }

    /** The image file that source names beside the dictionary's entries, or null. */
    public InputStream open(String source) {
        try {
            // The source is parsed as a search query, and only its path is opened in the
            // dictionary.
            return ContentManager.from(activity).getDictionary().open(SearchQuery.parse(source).getPath());
        } catch (IOException e) {
            // An unreadable image gives null instead of an exception.
            return null;
        }
    }

    /** The image, scaled down to the display's width, or null when it is not an image. */
    public Drawable draw(InputStream in) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) {
            return null;
        }
        Point size = new Point();
        display.getSize(size);
        // Capped at 1, so images only shrink. A 2000 px bitmap on a 1080 px display scales by
        // 0.54; a 500 px one stays at 500.
        float scale = Math.min(1f, (float) size.x / bitmap.getWidth());
        Drawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        // The bounds carry the scale. The bitmap itself keeps its full size.
        drawable.setBounds(0, 0, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
        return drawable;
    }
}
