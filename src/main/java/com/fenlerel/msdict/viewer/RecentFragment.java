/*
 * Lists the RecentWords titles, rendered from HTML, in a ListView. A tap passes every recent URL
 * and the tapped index to the activity, which must implement Listener. With a valid "position"
 * argument, the fragment opens that entry right after the list is laid out and clears the argument
 * so this happens once.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The recent words; a tap opens the entry among the others. A "position" argument opens that one at once. */
public class RecentFragment extends BaseFragment {

    public interface Listener {
        void showArticles(ArrayList<String> titles, int idx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final RecentWords recentWords = RecentWords.getInstance(getActivity());
        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (int i = 0; i < recentWords.size(); i++) {
            // Titles are stored as HTML, so fromHtml turns markup into styled text and entities
            // into characters.
            titles.add(Html.fromHtml(recentWords.get(i).getTitle()));
        }
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((Listener) getActivity()).showArticles(recentWords.getUrls(), position);
            }
        });

        // A missing bundle or key gives -1, which the range check rejects; so does an index past
        // the end of the list.
        final int position = getArguments() == null ? -1 : getArguments().getInt("position", -1);
        if (position >= 0 && position < recentWords.size()) {
            // once: back from the entry shows the list
            getArguments().putInt("position", -1);
            // Posting defers the call until the list is attached, so showArticles runs after
            // onCreateView has returned.
            list.post(new Runnable() {
                @Override
                public void run() {
                    ((Listener) getActivity()).showArticles(recentWords.getUrls(), position);
                }
            });
        }
        return list;
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.drawer_recent);
    }
}
