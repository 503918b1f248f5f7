package com.fenlerel.msdict.dictionary.core.search;

import java.util.HashMap;
import java.util.Map;

/** The kind of a dictionary by id: its type (0 a dictionary, 1 a topics book) and its format. */
public class Book {
    /**
     * One registry for the process. add replaces an earlier book with the same id, and fromId
     * gives null for an unknown one.
     */
    private static final Map<String, Book> books = new HashMap<String, Book>();

    private final int type;
    private final int format;

    private Book(int type, int format) {
        this.type = type;
        this.format = format;
    }

    public static synchronized void add(String id, int type, int format) {
        books.put(id, new Book(type, format));
    }

    public static synchronized Book fromId(String id) {
        return books.get(id);
    }

    public int getType() {
        return type;
    }

    public int getFormat() {
        return format;
    }
}
