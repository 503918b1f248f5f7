package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** Stand-in for the Audience Network banner view, under the name its callers use; b() destroys it. */
public class g extends FrameLayout {

    public g(Context context) {
        super(context);
    }

    public void b() {
        removeAllViews();
    }
}
