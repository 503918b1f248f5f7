/*
 * Turns an HTML string into a Node tree in one pass, using a stack of open nodes. Text between
 * tags becomes a TEXT child of the node on top of the stack. An opening tag adds a child and is
 * pushed unless it is empty, and a closing tag pops. Tag names map to types through the TAGS table
 * inherited from Node; img becomes a link with no children, so Node writes it back as an image.
 */
package com.fenlerel.html;

import android.text.Html;

import com.fenlerel.document.Node;
import com.fenlerel.document.StyleInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A document node read from an article's HTML. parse gives the first top-level node; the others
 * follow it through getNext.
 */
public class HtmlNode extends Node {

    protected HtmlNode(int type) {
        super(type);
    }

    @Override
    protected Node create(int type) {
        return new HtmlNode(type);
    }

    /** The next node of the same HTML; null at a node another document appended after it. */
    @Override
    public HtmlNode getNext() {
        Node next = super.getNext();
        return next instanceof HtmlNode ? (HtmlNode) next : null;
    }

    @Override
    public HtmlNode getFirstChild() {
        return (HtmlNode) super.getFirstChild();
    }

    /** The node's first content: its first child. */
    public HtmlNode getContent() {
        return getFirstChild();
    }

    public static HtmlNode parse(String html) {
        // The root only holds the result: parse returns its first child, so empty HTML gives null
        // and the top-level nodes come back as siblings.
        HtmlNode root = new HtmlNode(ROOT);
        java.util.ArrayDeque<Node> open = new java.util.ArrayDeque<Node>();
        open.push(root);
        int pos = 0;
        while (pos < html.length()) {
            int lt = html.indexOf('<', pos);
            if (lt != pos) {
                int end = lt < 0 ? html.length() : lt;
                open.peek().addChild(TEXT).setText(decode(html.substring(pos, end)));
                pos = end;
                continue;
            }
            int gt = html.indexOf('>', lt);
            // A '<' with no '>' after it ends parsing, and the text from there on is dropped.
            if (gt < 0) {
                break;
            }
            String tag = html.substring(lt + 1, gt).trim();
            pos = gt + 1;
            // A closing tag pops whatever is on top, regardless of its name, but never the root,
            // so a stray closing tag leaves later content at top level.
            if (tag.startsWith("/")) {
                if (open.size() > 1) {
                    open.pop();
                }
                continue;
            }
            boolean empty = tag.endsWith("/");
            if (empty) {
                tag = tag.substring(0, tag.length() - 1).trim();
            }
            int space = tag.indexOf(' ');
            String name = (space < 0 ? tag : tag.substring(0, space)).toLowerCase();
            int type = SPAN;
            // The last TAGS entry equal to the name wins; a name matching no entry stays a SPAN.
            for (int i = 0; i < TAGS.length; i++) {
                if (name.equals(TAGS[i])) {
                    type = i;
                }
            }
            if (name.equals("img")) {
                type = LINK;
                empty = true;
            } else if (name.equals("br")) {
                empty = true;
            }
            Node node = open.peek().addChild(type);
            // An img takes its URL from src and any other tag from href, so an href on a tag that
            // is not a link is kept as well.
            String url = attribute(tag, type == LINK && name.equals("img") ? "src" : "href");
            if (url != null) {
                node.setAttribute(URL, url);
            }
            if (type == LINK) {
                // links carry a style, so that the view can give them its link colour
                node.setStyle(StyleInfo.create());
            }
            if (!empty) {
                open.push(node);
            }
        }
        return root.getFirstChild();
    }

    private static String attribute(String tag, String name) {
        // With the tag a href="x?w=cat", the value runs from just after the opening quote to the
        // next quote, giving x?w=cat, and its references are then decoded.
        int at = tag.indexOf(name + "=\"");
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 2;
        return decode(tag.substring(start, tag.indexOf('"', start)));
    }

    /** Replaces the character references; the spaces stay as written. */
    private static String decode(String text) {
        // Each reference is decoded on its own through Html.fromHtml; quoteReplacement keeps any $
        // or backslash in the result literal for appendReplacement.
        Matcher reference = Pattern.compile("&(#?\\w+);").matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (reference.find()) {
            reference.appendReplacement(decoded, Matcher.quoteReplacement(Html.fromHtml(reference.group()).toString()));
        }
        reference.appendTail(decoded);
        return decoded.toString();
    }
}
