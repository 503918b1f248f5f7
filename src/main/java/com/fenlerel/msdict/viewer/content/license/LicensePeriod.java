package com.fenlerel.msdict.viewer.content.license;

/** The days between which the content's licence runs. */
public class LicensePeriod {
    private final int from;
    private final int to;

    /**
     * Both days are kept as given; nothing here checks that from comes before to.
     */
    public LicensePeriod(int from, int to) {
        this.from = from;
        this.to = to;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }
}
