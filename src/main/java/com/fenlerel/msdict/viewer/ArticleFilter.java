package com.fenlerel.msdict.viewer;

/** A filter over the parts of an article; its listener is told when it changes. */
public class ArticleFilter {

    public interface Listener {
        /** Returns true when the listener has shown the change. */
        boolean onFilterChanged(ArticleFilter filter);
    }
}
