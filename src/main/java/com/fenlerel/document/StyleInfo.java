package com.fenlerel.document;

/**
 * The style of a document node. definedFields tells which fields are set: MARGINS, ALIGNMENT,
 * FONT_STYLE and COLOR.
 */
public class StyleInfo {
    /**
     * These are bits of definedFields. write checks only ALIGNMENT and FONT_STYLE, and uses color
     * whenever it is nonzero.
     */
    public static final int MARGINS = 2;
    public static final int ALIGNMENT = 4;
    public static final int FONT_STYLE = 64;
    public static final int COLOR = 512;

    /** 0 left, 1 right, 2 centre. */
    public int alignment;
    /** 1 bold, 2 italic. */
    public int fontStyle;
    public long color;
    public int marginLeft, marginTop, marginRight, marginBottom;
    public int definedFields;

    public static StyleInfo create() {
        return new StyleInfo();
    }
}
