/*
 * Fills a frame with either a Google Mobile Ads banner or a tappable go-premium text view,
 * clearing the frame at each switch so the two never share it. loadAds registers the banner as the
 * host's promo controller and hides it when ads are off. Otherwise it shows the premium banner
 * when the content names no ad unit or an ad fails to load. pause and destroy pass lifecycle calls
 * on to the ad view. refreshPromo keeps the premium text in step with any running promotion.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.fenlerel.msdict.util.AdsHelper;
import com.fenlerel.msdict.viewer.Notificator;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.content.ContentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner at the foot of the screen: an ad of the dictionary's ad unit, or, where there is no
 * ad, a go-premium banner whose tap asks the listener for the premium screen.
 */
public class SmartAdBanner extends FrameLayout implements AdsHelper.PromoController {
    /** The Audience Network banners that are shown, destroyed with the activity. */
    public static final List<com.facebook.ads.AdView> facebookAds = new ArrayList<com.facebook.ads.AdView>();

    private OnGoPremiumListener listener;
    private AdView adView;
    private TextView premiumBanner;

    public interface OnGoPremiumListener {
        void onPremiumRequested();
    }

    public SmartAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnGoPremiumListener(OnGoPremiumListener listener) {
        this.listener = listener;
    }

    /**
     * May run again later: registration as promo controller comes before the ads check, so a host
     * receives the controller even with ads off.
     */
    public void loadAds(Activity activity) {
        if (activity instanceof AdsHelper.PromoHost) {
            ((AdsHelper.PromoHost) activity).setPromoController(this);
        }
        if (!AdsHelper.isAdsEnabled(activity)) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);

        String adUnit = ContentManager.from(activity).getAdUnitId();
        // With no ad unit, the premium banner replaces any ad view shown earlier.
        if (adUnit == null) {
            showPremiumBanner();
            return;
        }
        // The ad view is built only when none exists. A later call reuses it, keeping the unit it
        // was created with.
        if (adView == null) {
            removeAllViews();
            adView = new AdView(getContext());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnit);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // A failed load destroys the ad view and nulls it, so the next loadAds builds
                    // a fresh one.
                    showPremiumBanner();
                }
            });
            addView(adView);
        }
        // resume undoes any earlier pause of a reused view before the new request is sent.
        adView.resume();
        adView.loadAd(new AdRequest.Builder().build());
    }

    private void showPremiumBanner() {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (premiumBanner == null) {
            premiumBanner = new TextView(getContext());
            premiumBanner.setGravity(Gravity.CENTER);
            premiumBanner.setBackgroundResource(R.color.color_blue_2);
            // Opaque white text on the blue background; the padding is in pixels, not
            // density-independent units.
            premiumBanner.setTextColor(0xffffffff);
            premiumBanner.setPadding(0, 24, 0, 24);
            premiumBanner.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPremiumRequested();
                    }
                }
            });
        }
        // Clearing first removes the destroyed ad view and any earlier copy of this same banner,
        // so it is never added twice.
        removeAllViews();
        addView(premiumBanner);
        refreshPromo();
    }

    /** The go-premium banner carries the promotion's text while one runs. */
    @Override
    public void refreshPromo() {
        if (premiumBanner != null) {
            // The view's context must be an Activity for this cast to hold.
            Activity activity = (Activity) getContext();
            premiumBanner.setText(Notificator.isPromoActive(activity)
                    ? Notificator.getPromoText(activity, ContentManager.from(activity).isLimitedMode())
                    : activity.getString(R.string.btn_go_premium));
        }
    }

    public void pause() {
        // Without an ad view, as while the premium banner shows, this does nothing.
        if (adView != null) {
            adView.pause();
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }
}
