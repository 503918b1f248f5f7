/*
 * Shows a list of entry URLs in a ViewPager, one DefinitionFragment per page, which a
 * FragmentStatePagerAdapter on the child fragment manager creates on demand. The arguments carry
 * the URLs and the starting index. The page change listener writes the selected page back into the
 * same arguments, so a view that is created again opens on the page last shown.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/** Entries side by side: a swipe shows the neighbouring entry, each a DefinitionFragment. */
public class ArticlePagerFragment extends BaseFragment {

    public static ArticlePagerFragment newInstance(ArrayList<String> urls, int index) {
        ArticlePagerFragment fragment = new ArticlePagerFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("urls", urls);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ArrayList<String> urls = getArguments().getStringArrayList("urls");
        ViewPager pager = new ViewPager(getActivity());
        // The adapter puts its page fragments into the container by the container's id, so the
        // pager needs an id before the adapter is set.
        pager.setId(R.id.pager);
        pager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public Fragment getItem(int position) {
                return DefinitionFragment.newInstance(urls.get(position));
            }
        });
        // Set after the adapter, so the pager has pages to move to; the index comes from the
        // arguments, as stored initially or by the listener below.
        pager.setCurrentItem(getArguments().getInt("index"));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getArguments().putInt("index", position);
            }
        });
        return pager;
    }
}
