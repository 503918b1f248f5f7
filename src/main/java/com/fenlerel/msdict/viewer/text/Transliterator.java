package com.fenlerel.msdict.viewer.text;

import android.text.Html;

/** Turns a headword as written, with its markup and typographic marks, into the text a user types. */
public class Transliterator {

    public static String transliterate(String title) {
        // Markup goes first, so an entity such as &nbsp; becomes a no-break space that is replaced
        // below.
        return Html.fromHtml(title).toString()
                .replace('\u2019', '\'')
                .replace('\u2013', '-')
                .replace('\u00a0', ' ')
                .trim();
    }
}
