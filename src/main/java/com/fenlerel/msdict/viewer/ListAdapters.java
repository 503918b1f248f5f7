/*
 * Holds a base adapter that list screens extend: subclasses supply getCount and getItem, while the
 * base gives position-based ids, inflates list_item rows and marks the one selected row activated.
 */
package com.fenlerel.msdict.viewer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class ListAdapters {

    /** A list whose rows show an icon and a text; the selected row is shown activated. */
    public abstract static class ListAdapterBase extends BaseAdapter {
        /**
         * -1 matches no position, so no row is activated.
         */
        private int selectedPosition = -1;

        public void setSelectedPosition(int position) {
            selectedPosition = position;
            // Redrawing lets the old row lose and the new row gain the activated state.
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = View.inflate(parent.getContext(), R.layout.list_item, null);
            }
            view.setActivated(position == selectedPosition);
            return view;
        }
    }
}
