package com.fenlerel.msdict.viewer;

/** A dictionary as the screens list it: its id, title, language and whether it is locked. */
public class DictionaryInfo {
    /**
     * The title is read as a field and the other values through getters. None of them changes
     * after construction.
     */
    public final String title;
    private final String id;
    private final String language;
    private final boolean locked;

    public DictionaryInfo(String id, String title, String language, boolean locked) {
        this.id = id;
        this.title = title;
        this.language = language;
        this.locked = locked;
    }

    public String getId() {
        return id;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isLocked() {
        return locked;
    }
}
