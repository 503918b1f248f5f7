package com.fenlerel.msdict.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fenlerel.msdict.viewer.content.ContentManager;

import java.util.ArrayList;
import java.util.List;

/** Makes the ad rows of the word list and tells its listeners when their ads change. */
public class AdProvider {
    /**
     * One provider for the whole app, so every listener hears about the ads of every view.
     */
    private static final AdProvider instance = new AdProvider();

    private final List<AdListener> listeners = new ArrayList<AdListener>();

    public interface AdListener {
        /** The ads are to be loaded again. */
        void onDataRefresh(Context context);

        /** An ad of the given type and unit has loaded. */
        void onAdUpdate(Context context, String type, String url, Bitmap bitmap, int width);
    }

    public static AdProvider getInstance() {
        return instance;
    }

    public void addListener(AdListener listener) {
        listeners.add(listener);
    }

    /** The ad unit of the list's ads: the dictionary's native ad id. */
    public String getAdUnit(Context context) {
        return ContentManager.from(context).getNativeAdId();
    }

    /**
     * Width and height are in dp, as AdSize takes them.
     */
    public View createAdView(final Context context, final int width, int height) {
        final String adUnit = getAdUnit(context);
        AdView adView = new AdView(context);
        adView.setAdSize(new AdSize(width, height));
        adView.setAdUnitId(adUnit);
        // Each loaded ad is reported to every listener with type "native", the unit id, no bitmap
        // and the width this view was asked for.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                for (AdListener listener : listeners) {
                    listener.onAdUpdate(context, "native", adUnit, null, width);
                }
            }
        });
        // Loading starts at once. The view is returned before any ad arrives.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    /**
     * This only tells the listeners. Each one reloads its own ads.
     */
    public void refresh(Context context) {
        for (AdListener listener : listeners) {
            listener.onDataRefresh(context);
        }
    }
}
