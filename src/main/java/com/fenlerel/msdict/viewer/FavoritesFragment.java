/*
 * Keeps all bookmarks in one shared-preferences string, "bookmarks", with one line per bookmark
 * holding the folder path, title and URL separated by tabs. addBookmark appends a line unless the
 * identical line is already present. onCreateView splits the string back into lines, keeps those
 * of its folder, and lists their titles. A tap hands the folder's URLs and the tapped position to
 * the activity, which must implement Listener.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The bookmarks of one folder; a tap opens the entry among the others. A folder is addressed as
 * "//bookmarks/<path>"; the entries bookmarked from an article go to the top folder, "".
 */
public class FavoritesFragment extends BaseFragment {
    static final String PREFIX = "//bookmarks/";

    public interface Listener {
        void showArticleGroup(ArrayList<String> titles, int positionToShow);
    }

    public static FavoritesFragment newInstance(String path) {
        FavoritesFragment fragment = new FavoritesFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        fragment.setArguments(args);
        return fragment;
    }

    /** The folder path of a "//bookmarks/<path>" link. */
    public static String parseBookmarkPath(String url) {
        // A URL without the prefix maps to the top folder: "//bookmarks/work" gives "work", and
        // "other" gives "".
        return url.startsWith(PREFIX) ? url.substring(PREFIX.length()) : "";
    }

    public static void addBookmark(Context context, String path, String title, String url) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The format needs a path, title and URL free of tabs and newlines, because onCreateView
        // reads only lines of exactly three tab-separated fields.
        String line = path + "\t" + title + "\t" + url + "\n";
        String bookmarks = preferences.getString("bookmarks", "");
        // The check covers the whole line, so the same path, title and URL together are stored
        // once, while the same URL under another title or folder is stored as a new line.
        if (!bookmarks.contains(line)) {
            preferences.edit().putString("bookmarks", bookmarks + line).apply();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, the top folder is shown.
        String path = getArguments() == null ? "" : getArguments().getString("path");
        ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
        final ArrayList<String> urls = new ArrayList<String>();
        String bookmarks = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("bookmarks", "");
        // An empty store splits into one empty line, which has a single field and is skipped, so
        // no bookmarks gives an empty list.
        for (String line : bookmarks.split("\n")) {
            String[] fields = line.split("\t");
            if (fields.length == 3 && fields[0].equals(path)) {
                // Titles are parsed as HTML, so markup in a stored title is shown styled; urls is
                // filled in the same order, so one position indexes both lists.
                titles.add(Html.fromHtml(fields[1]));
                urls.add(fields[2]);
            }
        }

        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, titles));
        // The activity receives every URL of the folder along with the tapped position, so it can
        // show the tapped entry among the others.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Listener) getActivity()).showArticleGroup(urls, position);
            }
        });
        return list;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.drawer_favorites);
    }
}
