/*
 * Fills the activity with a WebView and loads the address stored under "user_guide_url" in the
 * default shared preferences, or the user_guide_url string resource when that key is unset.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

/** The user guide, read from the address in the "user_guide_url" setting. */
public class UserGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("user_guide_url", getString(R.string.user_guide_url)));
    }
}
