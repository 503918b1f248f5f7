package com.fenlerel.msdict.dictionary.core.search;

import android.net.Uri;

import java.util.TreeMap;
import java.util.Map;

/**
 * A content URL: [protocol:][dictionary id][/path][?parameters]. "enes?w=cat" names the word
 * "cat" of dictionary enes, "enes?t=1&idx=4" its fifth entry, "enes/cat.spx?data" a sound file
 * beside its entries. A URL that starts with "?" or "/" is relative to a base query.
 */
public class SearchQuery {
    private final String text;
    private String protocol;
    private String dictionaryId;
    private String path;
    /** Parameter names are matched with case ignored, as "data" is in an article's links. */
    private final Map<String, String> parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    private SearchQuery(String text) {
        this.text = text;
    }

    public static SearchQuery parse(String url) {
        SearchQuery query = new SearchQuery(url);
        String rest = url;
        int colon = url.indexOf(':');
        // Only a scheme-shaped prefix counts as the protocol, so "enes?w=a:b" keeps no protocol
        // and its colon stays in the value.
        if (colon > 0 && url.substring(0, colon).matches("[a-zA-Z][a-zA-Z0-9+.-]*")) {
            query.protocol = url.substring(0, colon);
            rest = url.substring(colon + 1);
        }

        int mark = rest.indexOf('?');
        String location = mark < 0 ? rest : rest.substring(0, mark);
        int slash = location.indexOf('/');
        query.dictionaryId = slash < 0 ? location : location.substring(0, slash);
        // An empty id, as in "?w=cat", becomes null, which resolve checks.
        if (query.dictionaryId.length() == 0) {
            query.dictionaryId = null;
        }
        if (slash >= 0) {
            query.path = location.substring(slash + 1);
        }

        if (mark >= 0) {
            // split drops trailing empty strings. A parameter without '=' maps to "", as "data"
            // does, and a later duplicate replaces an earlier one.
            for (String parameter : rest.substring(mark + 1).split("&")) {
                int equals = parameter.indexOf('=');
                if (equals < 0) {
                    query.parameters.put(Uri.decode(parameter), "");
                } else {
                    // Only the first '=' splits, so "w=a=b" gives w the value "a=b".
                    query.parameters.put(Uri.decode(parameter.substring(0, equals)), Uri.decode(parameter.substring(equals + 1)));
                }
            }
        }
        return query;
    }

    /** Resolves url against base: a relative url takes the base's dictionary. */
    public static SearchQuery resolve(SearchQuery base, String url) {
        // Only a url starting with "?" or "/" is relative: "/cat.spx?data" against base enes gives
        // "enes/cat.spx?data".
        if (base != null && base.dictionaryId != null && (url.startsWith("?") || url.startsWith("/"))) {
            return parse(base.dictionaryId + url);
        }
        return parse(url);
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDictionaryId() {
        return dictionaryId;
    }

    public String getPath() {
        return path;
    }

    public String getParameter(String name) {
        return parameters.get(name);
    }

    /** The word the query names (w), or null. */
    public String getWord() {
        return parameters.get("w");
    }

    /** The entry index the query names (idx), or -1. */
    public int getIndex() {
        try {
            // A missing idx gives parseInt(null), which also throws NumberFormatException, so the
            // result is -1.
            return Integer.parseInt(parameters.get("idx"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @Override
    public String toString() {
        // Returns the text as given, not rebuilt from the parts.
        return text;
    }
}
