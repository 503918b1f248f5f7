package com.fenlerel.msdict.dictionary.core;

import com.fenlerel.msdict.errors.DictionaryException;

/** A dictionary could not be read. */
public class DictionaryLoadException extends DictionaryException {
    /**
     * The cause is passed on, so the underlying error stays reachable.
     */
    public DictionaryLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
