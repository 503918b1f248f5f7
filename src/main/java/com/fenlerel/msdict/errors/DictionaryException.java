package com.fenlerel.msdict.errors;

/** A dictionary or one of its entries could not be read. */
public class DictionaryException extends RuntimeException {
    public DictionaryException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure, such as an I/O error, as the cause.
     */
    public DictionaryException(String message, Throwable cause) {
        super(message, cause);
    }
}
