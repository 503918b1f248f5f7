package com.fenlerel.msdict.viewer;

import android.os.Bundle;

import com.fenlerel.msdict.viewer.content.ContentManager;

import java.util.Calendar;
import java.util.Random;

/** The whole entry of the word of the day for a date: the word the home card shows for it. */
public class WordOfDayFragment extends DefinitionFragment {

    public static WordOfDayFragment newInstance(long millis) {
        WordOfDayFragment fragment = new WordOfDayFragment();
        Bundle args = new Bundle();
        args.putLong("millis", millis);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retryCount is static and shared by every WotdRequest; it is zeroed before this screen's
        // first pick.
        MSDictApp.WotdRequest.retryCount = 0;
        pick();
    }

    /** Picks as the home card does: the day's seed, one draw less with a single dictionary. */
    private void pick() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getArguments().getLong("millis"));
        ContentManager cm = ContentManager.from(getActivity());
        // Seeded by the day, so the same date yields the same word as the home card.
        Random random = new Random(MSDictApp.WotdRequest.getDaySeed(calendar));
        if (cm.getDictionaries().length > 1) {
            // The extra draw keeps this sequence in step with the home card's.
            random.nextInt(2);
        }
        cm.submit(new MSDictApp.WotdRequest(getActivity(), cm.getDictionaries(), random) {
            @Override
            public void onFinished() {
                // A null result, or a fragment no longer added, shows nothing.
                if (resultUrl != null && isAdded()) {
                    if (MSDictApp.WotdRequest.isUrlAvailable(resultUrl, getActivity())) {
                        showUrl(resultUrl);
                    } else {
                        // Picks again when the chosen entry is not available.
                        pick();
                    }
                }
            }
        });
    }

    @Override
    public String getScreenTitle() {
        return getString(R.string.drawer_word_of_day);
    }
}
