package com.fenlerel.msdict.viewer;

/** Build settings: the publisher's site, or null for an edition without one. */
public class AppConfig {
    /**
     * BrowserLinks copies this value once, when its class loads, so later changes do not reach it.
     */
    public static String siteUrl = "http://www.dictvendor.example";
}
