package com.fenlerel;

/** A boolean that an inner class can set. */
public class BooleanHolder {
    /**
     * Public and mutable because a captured local cannot be reassigned from an inner class.
     */
    public boolean value;

    public BooleanHolder(boolean value) {
        this.value = value;
    }
}
