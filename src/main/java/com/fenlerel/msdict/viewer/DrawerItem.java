package com.fenlerel.msdict.viewer;

/** A row of the drawer: the id that MainActivity.onItemClick dispatches on, and its title. */
public class DrawerItem {
    private final int id;
    private final int titleId;

    /**
     * titleId is a string resource. id is the dispatch value and is unique among the drawer's
     * items.
     */
    public DrawerItem(int id, int titleId) {
        this.id = id;
        this.titleId = titleId;
    }

    public int getId() {
        return id;
    }

    public int getTitleId() {
        return titleId;
    }
}
