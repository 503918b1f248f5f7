package com.fenlerel.msdict.viewer;

/** The pages that openUrlsInBrowser tries, in order. */
public class BrowserLinks {
    /**
     * A single page, the site from AppConfig, read once when this class loads.
     */
    public static String[] urls = {AppConfig.siteUrl};
}
