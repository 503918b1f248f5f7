package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.RemoveAdsDialog;

public class AdsHelper {
    private static final AdsHelper instance = new AdsHelper();

    /** Shows the go-premium promotion where an ad would stand. */
    public interface PromoController {
        void refreshPromo();
    }

    /** The screen that holds a promotion. */
    public interface PromoHost {
        void setPromoController(PromoController promoController);
    }

    public static AdsHelper getInstance() {
        return instance;
    }

    /** No ads for a premium user or after removing ads. */
    public static boolean isAdsEnabled(Context context) {
        // Both checks run on every call, so a purchase or removing ads counts at once.
        return !MSDictApp.isPremium(context) && !RemoveAdsDialog.isAdsRemoved(context);
    }

    /** Loads the list's ads again. */
    public void update(Context context) {
        // Goes through AdProvider, so every registered listener reloads.
        AdProvider.getInstance().refresh(context);
    }
}
