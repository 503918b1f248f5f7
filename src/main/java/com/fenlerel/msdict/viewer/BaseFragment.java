package com.fenlerel.msdict.viewer;

import android.support.v4.app.Fragment;

import com.fenlerel.msdict.viewer.content.TrialLicense;

/**
 * A screen of the details pane. Each resume sets the toolbar it asks for; a change of content,
 * purchase or remote config refreshes it.
 */
public class BaseFragment extends Fragment implements MSDictApp.RefreshListener, TrialLicense.PurchaseListener {

    /**
     * The activity must be MainActivity. Home mode is off and search is on unless a subclass does
     * otherwise.
     */
    protected void updateActionBar() {
        MainActivity activity = (MainActivity) getActivity();
        activity.resetToolbar();
        activity.setHomeMode(false);
        activity.setSearchEnabled(true);
        activity.setTitle(getScreenTitle());
    }

    public String getScreenTitle() {
        return getString(R.string.app_name);
    }

    public void refreshPremium() {
    }

    public void refreshRateButton() {
    }

    public void refreshWotd() {
    }

    public void openMenu() {
    }

    /**
     * The word of the day is not refreshed here; onContentChanged does that.
     */
    public void refresh() {
        refreshPremium();
        refreshRateButton();
    }

    /** The content has loaded: the toolbar and the word of the day follow it. */
    public void onContentChanged() {
        // The toolbar is set only while the fragment is attached. The word of the day refreshes
        // either way.
        if (isAdded()) {
            updateActionBar();
        }
        refreshWotd();
    }

    @Override
    public void refreshFragment() {
        refresh();
    }

    @Override
    public void onPurchaseStateChanged() {
        // A purchase changes only what the premium state shows.
        refreshPremium();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
    }

    /** Home mode ends with the screen that set it: the next screen finds the toolbar's title. */
    @Override
    public void onPause() {
        ((MainActivity) getActivity()).setHomeMode(false);
        super.onPause();
    }
}
