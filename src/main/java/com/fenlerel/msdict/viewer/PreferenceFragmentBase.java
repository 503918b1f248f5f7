/*
 * Lets support-library fragments host android.preference screens. Its own PreferenceManager
 * inflates preference XML into one PreferenceScreen, which onCreateView binds to a plain ListView.
 * addPreferencesFromResource must be called after super.onCreate, where the manager is made, and
 * before onCreateView, which binds the screen.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/** A support-library fragment that shows a screen of android.preference rows in a list. */
public class PreferenceFragmentBase extends Fragment {
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), 100);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        // Passing the current screen as the root merges a second resource into it instead of
        // replacing it.
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // preferenceScreen is only set by addPreferencesFromResource, which must already have run.
        preferenceScreen.bind(list);
        return list;
    }

    /** The screen starts from the default toolbar, as BaseFragment's screens do. */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).resetToolbar();
    }
}
