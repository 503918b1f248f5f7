/*
 * Renders an article node as HTML in a TextView. setDocument stores the node and defers the render
 * to the view's message queue. refresh converts the node's HTML, fetching images through the
 * loader and the drawer, then swaps every URL span for a clickable span that sorts the link when
 * tapped. The drawer and loader are read while refresh runs and the link listener only at tap
 * time, so all three may be set before or after setDocument.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.document.Node;
import com.fenlerel.msdict.dictionary.core.search.SearchQuery;
import com.fenlerel.msdict.viewer.ArticleImageLoader;

import java.io.InputStream;

/**
 * Shows an article document. A tap on a link goes to the OnLinkListener: web addresses as
 * external links, the others as internal links with their protocol as the type.
 */
public class ArticleView extends TextView {
    private Node document;
    private OnLinkListener onLinkListener;
    private ArticleImageLoader imageLoader;
    /**
     * Second stage of image loading: it turns the stream that imageLoader opened into a drawable;
     * without either one the getter returns null for that image.
     */
    private ArticleImageLoader imageDrawer;

    public interface OnLinkListener {
        void onExternalLink(String url);

        void onInternalLink(String type, String url);
    }

    public ArticleView(Context context) {
        super(context);
    }

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnLinkListener(OnLinkListener listener) {
        onLinkListener = listener;
    }

    public void setImageLoader(ArticleImageLoader loader) {
        imageLoader = loader;
    }

    public void setImageDrawer(ArticleImageLoader drawer) {
        imageDrawer = drawer;
    }

    public void setSelectable(boolean selectable) {
        setTextIsSelectable(selectable);
    }

    /** Shows the document after the caller's turn, with the styles the caller has set by then. */
    public void setDocument(Node document) {
        this.document = document;
        // Posting delays the render until the current message ends, so styles set right after this
        // call are in place. Each posted run reads the field anew, so two quick calls both render
        // the latest document.
        post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /** Shows the document again, with the changes made to its nodes. */
    public void refresh() {
        if (document == null) {
            setText(null);
            return;
        }
        Html.ImageGetter images = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                // The getter is called by Html.fromHtml once for each img source; a missing
                // loader, or a stream that cannot be opened, yields null.
                InputStream in = imageLoader == null ? null : imageLoader.open(source);
                return in == null || imageDrawer == null ? null : imageDrawer.draw(in);
            }
        };
        Spannable text = new SpannableStringBuilder(Html.fromHtml(document.toHtml(), images, null));
        // A URLSpan would open its address itself. Each one is replaced by a ClickableSpan with
        // the same start, end and flags, so that taps reach the listener. Removing the old span
        // after adding its replacement leaves one clickable span per link.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL();
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (onLinkListener == null) {
                        return;
                    }
                    String protocol = SearchQuery.parse(url).getProtocol();
                    if (url.startsWith("www.") || "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) {
                        onLinkListener.onExternalLink(url);
                    } else {
                        onLinkListener.onInternalLink(protocol, url);
                    }
                }
            }, text.getSpanStart(span), text.getSpanEnd(span), text.getSpanFlags(span));
            text.removeSpan(span);
        }
        setText(text);
        // LinkMovementMethod routes taps on the text to the clickable spans; without it, onClick
        // would never fire.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
