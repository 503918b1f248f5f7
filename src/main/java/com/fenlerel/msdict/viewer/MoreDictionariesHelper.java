/*
 * Builds a list dialog of every dictionary except the default one for the fragment's MainActivity.
 * A pick either hands a locked dictionary to the activity, or saves it as LastOpenDict, switches
 * the search language and language bar, and submits a load of it. The fragment must implement
 * MoreDictionariesListener, which is told after each pick so it can rebuild the list.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fenlerel.msdict.viewer.content.ContentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog of the other dictionaries; picking one makes it the dictionary searched, a locked one
 * opens the purchase screen instead.
 */
public class MoreDictionariesHelper {
    private final Fragment fragment;
    private final View view;
    /**
     * Null until a refresh finds at least one other dictionary; each refresh replaces it.
     */
    private AlertDialog dialog;

    public interface MoreDictionariesListener {
        void refreshMoreDictionaries();
    }

    public MoreDictionariesHelper(Fragment fragment, View view) {
        this.fragment = fragment;
        this.view = view;
    }

    /** The dialog of the last refresh; made now if that found no dictionaries yet. */
    public AlertDialog getDialog() {
        if (dialog == null) {
            refresh();
        }
        return dialog;
    }

    /** Lists the dictionaries other than the one searched; none leaves no dialog. */
    public void refresh() {
        final MainActivity activity = (MainActivity) fragment.getActivity();
        // getDefaultDictionary falls back to the first dictionary, so with no saved choice that
        // one is left out of the list.
        String current = MSDictApp.getDefaultDictionary(activity);
        final List<DictionaryInfo> others = new ArrayList<DictionaryInfo>();
        List<String> titles = new ArrayList<String>();
        for (DictionaryInfo dictionary : ContentManager.from(activity).getDictionaries()) {
            if (!dictionary.getId().equals(current)) {
                others.add(dictionary);
                titles.add(dictionary.title);
            }
        }
        // With a single dictionary installed nothing is listed, and getDialog returns null.
        if (others.isEmpty()) {
            dialog = null;
            return;
        }
        dialog = new AlertDialog.Builder(view.getContext())
                .setTitle(R.string.menu_more_dictionaries)
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // others and titles were filled in the same order, so which indexes both.
                        DictionaryInfo picked = others.get(which);
                        // A true result means the activity has dealt with the locked dictionary,
                        // and nothing is switched.
                        if (activity.handleLockedDictionary(picked.getId())) {
                            return;
                        }
                        // Saving LastOpenDict makes getDefaultDictionary return the pick, so a
                        // later refresh leaves it out of the list.
                        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                                .putString("LastOpenDict", picked.getId()).apply();
                        activity.setSearchLanguage(picked.getLanguage());
                        activity.updateLanguageBar();
                        ContentManager.from(activity).submit(new ContentManager.ContentRequest(picked.getId()));
                        ((MoreDictionariesListener) fragment).refreshMoreDictionaries();
                    }
                })
                .create();
    }
}
