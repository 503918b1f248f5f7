/*
 * Keeps the drawer's rows as DrawerItem objects in a list that refresh rebuilds from scratch,
 * including on construction, and serves them to the list view. Each row carries a fixed numeric id
 * that getItemId returns. Code that works by id is therefore unaffected when the premium row is
 * left out and the later rows move up a position.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The drawer's items; Go premium is listed for a user who is not premium. */
public class DrawerAdapter extends ListAdapters.ListAdapterBase {
    private final Context context;
    private final List<DrawerItem> items = new ArrayList<DrawerItem>();

    public DrawerAdapter(Context context) {
        this.context = context;
        refresh();
    }

    /** Lists the items again, after a purchase or a licence change. */
    public void refresh() {
        // Cleared first so that a refresh replaces the rows instead of adding a second set.
        items.clear();
        items.add(new DrawerItem(100, R.string.drawer_home));
        items.add(new DrawerItem(101, R.string.drawer_dictionary));
        items.add(new DrawerItem(102, R.string.drawer_special_topics));
        // The premium row, id 104, is listed only for users who are not premium; without it each
        // later row sits one position earlier, so Recent moves from position 4 to position 3.
        if (!MSDictApp.isPremium(context)) {
            items.add(new DrawerItem(104, R.string.drawer_get_full));
        }
        items.add(new DrawerItem(201, R.string.drawer_recent));
        items.add(new DrawerItem(202, R.string.drawer_favorites));
        items.add(new DrawerItem(301, R.string.drawer_word_of_day));
        items.add(new DrawerItem(401, R.string.drawer_rate));
        items.add(new DrawerItem(402, R.string.drawer_share));
        items.add(new DrawerItem(501, R.string.title_settings));
        items.add(new DrawerItem(502, R.string.drawer_help));
        items.add(new DrawerItem(503, R.string.drawer_about));
        // Makes an attached list redraw with the new rows.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Takes the row view from the base adapter and sets its text view to the item's title
        // resource.
        view = super.getView(position, view, parent);
        ((TextView) view.findViewById(R.id.text)).setText(items.get(position).getTitleId());
        return view;
    }
}
