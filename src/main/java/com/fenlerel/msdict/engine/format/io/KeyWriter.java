package com.fenlerel.msdict.engine.format.io;

/**
 * Writes an item key as URL parameters: a byte as the key type (t), an int as the entry index
 * (idx). toString gives for example "t=1&idx=42".
 */
public class KeyWriter {
    private final StringBuilder key = new StringBuilder();

    public void writeByte(byte value) {
        append("t", value);
    }

    public void writeInt(int value) {
        append("idx", value);
    }

    /**
     * The byte widens to int, so a negative type is written with a minus sign. Writing a field
     * twice repeats its name, and SearchQuery keeps the last one.
     */
    private void append(String name, int value) {
        if (key.length() > 0) {
            key.append('&');
        }
        key.append(name).append('=').append(value);
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
