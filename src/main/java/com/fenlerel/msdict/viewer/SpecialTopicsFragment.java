/*
 * Works in one of two modes, chosen by whether arguments exist. With them it hosts a
 * DefinitionFragment for the given URL in a child container. Without them it lists every word of
 * the first dictionary whose Book has type 1 and format 0. A ContentRequest fills the list: its
 * load reads the words on the content thread, and its onSuccess sets the adapter on the main
 * thread. A tap builds that book's word URL and passes it to MainActivity.onLinkClicked.
 */
package com.fenlerel.msdict.viewer;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.fenlerel.msdict.dictionary.core.search.Book;
import com.fenlerel.msdict.engine.format.Dictionary;
import com.fenlerel.msdict.viewer.content.ContentManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The topics of the topics book (a Book of type 1, format 0); a tap opens one. With a URL it shows
 * that topic.
 */
public class SpecialTopicsFragment extends BaseFragment {

    public static SpecialTopicsFragment newInstance(String url) {
        SpecialTopicsFragment fragment = new SpecialTopicsFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // newInstance always sets arguments, so the list mode is reached only when the fragment is
        // created without it.
        if (getArguments() != null) {
            FrameLayout topic = new FrameLayout(getActivity());
            // The id lets the child transaction below put the definition into this container.
            topic.setId(R.id.topic);
            // On recreation the child fragment manager restores the definition itself; adding it
            // again would stack a second copy.
            if (savedInstanceState == null) {
                getChildFragmentManager().beginTransaction()
                        .add(R.id.topic, DefinitionFragment.newInstance(getArguments().getString("url")))
                        .commit();
            }
            return topic;
        }

        final ListView list = new ListView(getActivity());
        final String bookId = findTopicsBook();
        // With no matching book no request is made and the list stays empty.
        if (bookId != null) {
            ContentManager.from(getActivity()).submit(new ContentManager.ContentRequest(null) {
                // Filled on the content thread and read only in onSuccess, after load has
                // finished.
                final List<String> topics = new ArrayList<String>();

                @Override
                protected Runnable load(ContentManager cm) throws IOException {
                    Dictionary book = cm.open(bookId);
                    for (int i = 0; i < book.size(); i++) {
                        topics.add(book.getWord(i));
                    }
                    // Null means there is no extra result to run before onSuccess.
                    return null;
                }

                @Override
                public void onSuccess() {
                    list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_1, topics));
                }
            });
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same "id?w=word" form that ContentManager.loadUrl produces for entries.
                String url = bookId + "?w=" + Uri.encode((String) parent.getItemAtPosition(position));
                ((MainActivity) getActivity()).onLinkClicked(SpecialTopicsFragment.this, url);
            }
        });
        return list;
    }

    private String findTopicsBook() {
        for (DictionaryInfo dictionary : ContentManager.from(getActivity()).getDictionaries()) {
            Book book = Book.fromId(dictionary.getId());
            // Ids for which Book.fromId gives null are skipped; the first match in list order
            // wins.
            if (book != null && book.getType() == 1 && book.getFormat() == 0) {
                return dictionary.getId();
            }
        }
        return null;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.drawer_special_topics);
    }
}
