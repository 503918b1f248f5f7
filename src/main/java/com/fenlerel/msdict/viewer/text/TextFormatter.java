package com.fenlerel.msdict.viewer.text;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;

/** Formats a headword, written with its markup, for the word list. */
public class TextFormatter {

    public static CharSequence format(String word, float textSize) {
        SpannableString text = new SpannableString(Html.fromHtml(word));
        // true makes the size dip, truncated to whole units; inclusive flags let the size cover
        // text added at either end.
        text.setSpan(new AbsoluteSizeSpan((int) textSize, true), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return text;
    }
}
