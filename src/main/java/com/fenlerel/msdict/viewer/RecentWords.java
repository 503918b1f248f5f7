/*
 * Keeps a process-wide list of opened entries as title/URL pairs, loaded once from the
 * recent-words preference and rewritten there on every add. Each entry is stored as title, tab,
 * URL and newline, so neither field may contain those characters. Lines that do not split into
 * exactly two fields are dropped on load. At most MAX_WORDS entries are kept, and each URL appears
 * once.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/** The entries the user opened, newest first, kept in the preferences. */
public class RecentWords {
    static final int MAX_WORDS = 50;
    private static RecentWords instance;

    private final SharedPreferences preferences;
    private final List<Item> items = new ArrayList<Item>();

    public static class Item {
        private final String title;
        private final String url;

        Item(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }

    private RecentWords(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty preference splits into one empty line, which has a single field and adds
        // nothing.
        for (String line : preferences.getString("recent-words", "").split("\n")) {
            String[] fields = line.split("\t");
            if (fields.length == 2) {
                items.add(new Item(fields[0], fields[1]));
            }
        }
    }

    public static synchronized RecentWords getInstance(Context context) {
        if (instance == null) {
            // The application context is kept because the instance outlives any activity.
            instance = new RecentWords(context.getApplicationContext());
        }
        return instance;
    }

    /** Drops the loaded list; the next getInstance reads it again. */
    static synchronized void release() {
        instance = null;
    }

    public int size() {
        return items.size();
    }

    public Item get(int index) {
        return items.get(index);
    }

    /** Puts the entry first, once. */
    public void add(String title, String url) {
        // Walking backward keeps remove(i) from shifting an unchecked item into a visited index.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).getUrl().equals(url)) {
                items.remove(i);
            }
        }
        items.add(0, new Item(title, url));
        // For example, with 50 items and a new URL, the new entry goes first and the oldest, now
        // the 51st, is removed.
        while (items.size() > MAX_WORDS) {
            items.remove(items.size() - 1);
        }
        StringBuilder saved = new StringBuilder();
        for (Item item : items) {
            saved.append(item.getTitle()).append('\t').append(item.getUrl()).append('\n');
        }
        // The whole list is rewritten on each add, so the preference always mirrors items.
        preferences.edit().putString("recent-words", saved.toString()).apply();
    }

    public ArrayList<String> getUrls() {
        ArrayList<String> urls = new ArrayList<String>();
        for (Item item : items) {
            urls.add(item.getUrl());
        }
        return urls;
    }
}
