/*
 * Builds an article as a tree linked two ways: each node has a firstChild and a next, so a node's
 * children form a chain of siblings. Callers grow the tree with addChild or appendChild and read
 * it through getFirstChild and getNext. Subclasses override create so that addChild makes nodes of
 * their own class. write renders a node recursively: style wrappers first, then the element that
 * TAGS gives for its type, then its text, then its children in sibling order, then the closing
 * tags in reverse order.
 */
package com.fenlerel.document;

import android.text.TextUtils;
import android.util.SparseArray;

/**
 * A node of an article document: a type, attributes, a style, a text, its first child and its
 * next sibling. toString gives the node as HTML.
 */
public class Node {
    /**
     * Type numbers are also indexes into TAGS, so a new type needs its tag, or null, at the same
     * position there.
     */
    public static final int ROOT = 0;
    public static final int TEXT = 1;
    public static final int HEADING = 2;
    public static final int BOLD = 3;
    public static final int ITALIC = 4;
    public static final int PARAGRAPH = 5;
    public static final int SPAN = 6;
    /** A link, or an image when it has no children; its URL is attribute URL. */
    public static final int LINK = 7;
    public static final int BREAK = 10;
    public static final int BLOCK = 12;
    /** A title whose text is attribute TITLE_TEXT. */
    public static final int TITLE = 13;

    /**
     * Attribute ids are keys of the attributes SparseArray and are separate from the type numbers.
     */
    public static final int URL = 1;
    public static final int TITLE_TEXT = 4;

    /** Tag names by type, for HTML in and out. */
    protected static final String[] TAGS = {null, null, "h3", "b", "i", "p", "span", "a", null, null, "br", null, "div", null};

    private final int type;
    /**
     * Keyed by attribute ids such as URL and TITLE_TEXT; get returns null for an id never set.
     */
    private final SparseArray<String> attributes = new SparseArray<String>();
    private StyleInfo style;
    private String text;
    private Node firstChild;
    private Node next;

    protected Node(int type) {
        this.type = type;
    }

    public static Node createRoot(int type) {
        return new Node(type);
    }

    /**
     * addChild builds children through this method, so an HtmlNode tree stays made of HtmlNodes.
     */
    protected Node create(int type) {
        return new Node(type);
    }

    public int getType() {
        return type;
    }

    public Node getNext() {
        return next;
    }

    public Node getFirstChild() {
        return firstChild;
    }

    public String getAttribute(int id) {
        return attributes.get(id);
    }

    public void setAttribute(int id, String value) {
        attributes.put(id, value);
    }

    public StyleInfo getStyle() {
        return style;
    }

    public void setStyle(StyleInfo style) {
        this.style = style;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Node addChild(int type) {
        return appendChild(create(type));
    }

    /** Appends the node, with the siblings that follow it, after the last child. */
    public Node appendChild(Node child) {
        // Reaching the last child takes one step per existing child. Only last.next is set, so a
        // node passed in with siblings already linked brings them all along.
        if (firstChild == null) {
            firstChild = child;
        } else {
            Node last = firstChild;
            while (last.next != null) {
                last = last.next;
            }
            last.next = child;
        }
        return child;
    }

    @Override
    public String toString() {
        // Renders only this node and its subtree; toHtml also renders the siblings after it.
        StringBuilder html = new StringBuilder();
        write(html);
        return html.toString();
    }

    /** The node and the siblings after it, as HTML. */
    public String toHtml() {
        StringBuilder html = new StringBuilder();
        for (Node node = this; node != null; node = node.next) {
            node.write(html);
        }
        return html.toString();
    }

    void write(StringBuilder html) {
        // close gathers the closing tags of the style wrappers, each new one put in front, so
        // wrappers opened as div, font, b are closed as b, font, div.
        String close = "";
        if (style != null) {
            // Applies only when the ALIGNMENT bit of definedFields is set; alignment 2 gives
            // center and any other non-zero value gives right.
            if ((style.definedFields & StyleInfo.ALIGNMENT) != 0 && style.alignment != 0) {
                html.append("<div style=\"text-align:").append(style.alignment == 2 ? "center" : "right").append("\">");
                close = "</div>";
            }
            // The colour is written whenever it is non-zero, with no definedFields bit checked;
            // masking with 0xffffff keeps the low 24 bits, so 0xff336699 is written as #336699.
            if (style.color != 0) {
                html.append(String.format("<font color=\"#%06x\">", style.color & 0xffffff));
                close = "</font>" + close;
            }
            // Font style 1 gives bold and any other non-zero value gives italic.
            if ((style.definedFields & StyleInfo.FONT_STYLE) != 0 && style.fontStyle != 0) {
                String tag = style.fontStyle == 1 ? "b" : "i";
                html.append('<').append(tag).append('>');
                close = "</" + tag + ">" + close;
            }
        }

        // A type past the end of TAGS is written as a span; a type whose entry is null, such as
        // ROOT, writes its text and children with no element of its own.
        String tag = type < TAGS.length ? TAGS[type] : "span";
        if (type == TEXT) {
            html.append(TextUtils.htmlEncode(text == null ? "" : text));
        } else if (type == BREAK) {
            html.append("<br>");
        } else if (type == TITLE) {
            html.append("<h2>").append(TextUtils.htmlEncode(String.valueOf(getAttribute(TITLE_TEXT)))).append("</h2>");
        } else if (type == LINK && firstChild == null) {
            html.append("<img src=\"").append(TextUtils.htmlEncode(String.valueOf(getAttribute(URL)))).append("\">");
        } else {
            if (tag != null) {
                html.append('<').append(tag);
                if (type == LINK) {
                    html.append(" href=\"").append(TextUtils.htmlEncode(String.valueOf(getAttribute(URL)))).append('"');
                }
                html.append('>');
            }
            if (text != null) {
                html.append(TextUtils.htmlEncode(text));
            }
            // Children are written recursively in sibling order, each with its own style wrappers.
            for (Node child = firstChild; child != null; child = child.next) {
                child.write(html);
            }
            if (tag != null) {
                html.append("</").append(tag).append('>');
            }
        }
        html.append(close);
    }
}
