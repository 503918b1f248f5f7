package com.google.android.gms.ads.formats;

/** Stand-in for Google Mobile Ads' native content ad. */
public abstract class NativeContentAd {
}
