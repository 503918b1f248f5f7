package com.google.android.gms.ads.formats;

/** Stand-in for Google Mobile Ads' native app-install ad. */
public abstract class NativeAppInstallAd {
}
