package com.fenlerel.monetization;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/** The native ads loaded last, one of each kind, shared by the list's ad rows. */
public class NativeAdCache {
    /**
     * Created when the class loads, so getInstance always returns this one object without locking.
     */
    private static final NativeAdCache instance = new NativeAdCache();

    private NativeAppInstallAd nativeAppInstallAd;
    private NativeContentAd nativeContentAd;

    public static NativeAdCache getInstance() {
        return instance;
    }

    /**
     * Each setter replaces the last ad of its kind.
     */
    public void setNativeAppInstallAd(NativeAppInstallAd ad) {
        nativeAppInstallAd = ad;
    }

    public void setNativeContentAd(NativeContentAd ad) {
        nativeContentAd = ad;
    }
}
