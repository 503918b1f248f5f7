/*
 * Home screen fragment that shows a word-of-the-day card with day-by-day navigation and sound
 * playback, a strip of recently viewed words, a premium upsell card, and invite and rate cards.
 * onCreate restores the shown day and URLs from saved state, and onResume configures the shared
 * toolbar and starts loading the word of the day. Loading is a chain of ContentManager requests:
 * loadWotd submits a day-seeded WotdRequest, its result URL goes to loadWotdUrl and
 * WotdLoadCallback, which fills the card and records soundUrl. A tap on the sound icon then goes
 * through lookupWord to AudioLoadCallback. The fields dateMillis, wotdUrl, soundUrl, wotdTask and
 * lookupTask carry this state between the steps.
 */
package com.fenlerel.msdict.viewer;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.html.HtmlNode;
import com.fenlerel.msdict.SpeexUtils;
import com.fenlerel.msdict.dictionary.core.search.SearchQuery;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Every registered view reports to the single onClick below, which dispatches by comparing view
 * identity against the stored fields.
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, MoreDictionariesHelper.MoreDictionariesListener, ContentManager.ContentListener {
    /**
     * Instant of the day whose word is shown: set to the current time on first creation, moved by
     * whole days in shiftDay, and kept across recreation via the "date-millis" key.
     */
    private long dateMillis;
    /**
     * Read from ContentManager on first creation, otherwise restored from "ad-unit-id", and saved
     * back in onSaveInstanceState.
     */
    private String adUnitId;
    /**
     * soundUrl is the link found in the current entry's HTML. wotdUrl is the entry URL being
     * displayed; it is null while a new day loads and is the base that lookupWord resolves
     * soundUrl against.
     */
    private String soundUrl, wotdUrl;

    private CardView wotdCard;
    private ProgressBar wotdProgress;
    private ImageView wotdIconButton;
    private ImageView wotdSoundButton;
    private TextView wotdLabel;
    private TextView wotdTitle;
    private TextView wotdSubtitle;
    private TextView wotdDate;
    private ImageView wotdLeftButton;
    private ImageView wotdRightButton;

    private MoreDictionariesHelper moreDictionaries;

    private CardView recentCard;
    private ProgressBar recentProgress;
    private ImageView recentIconButton;
    private TextView recentLabel;
    private TextView recentSeeAllButton;
    private LinearLayout recentWordsLayout;

    private CardView goPremiumCard;
    private ImageView goPremiumCrown;
    private TextView goPremiumText;
    private TextView goPremiumOffText;

    private CardView inviteFriendsCard;
    private CardView rateCard;

    /**
     * The current word-of-the-day request; loadWotd cancels it before replacing it, and
     * refreshPremium resubmits it.
     */
    private ContentManager.ContentRequest wotdTask;
    /**
     * The last audio request; lookupWord passes it to cancel before submitting a new one.
     */
    private ContentManager.ContentRequest lookupTask;

    /**
     * Casts the host to MainActivity, so this fragment must live in that activity. In single-pane
     * layouts the toolbar also gets a 16 dp margin.
     */
    @Override
    protected void updateActionBar() {
        ((MainActivity) getActivity()).setHomeMode(true);
        ((MainActivity) getActivity()).resetToolbar();
        ((MainActivity) getActivity()).setSearchEnabled(true);
        getActivity().setTitle(getScreenTitle());

        SearchView searchView = ((MainActivity) getActivity()).getSearchView();
        ((MainActivity) getActivity()).setupSearchView(searchView);
        ((MainActivity) getActivity()).getSearchBar().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.VISIBLE);
        if (!((MainActivity) getActivity()).isMultiPane()) {
            ((MainActivity) getActivity()).setToolbarMargin((int) DisplayUtils.toPx(16));
        }
    }

    /**
     * Besides the premium card, resubmits the existing word-of-the-day request, if any, to
     * ContentManager.
     */
    @Override
    public void refreshPremium() {
        super.refreshPremium();
        updateGoPremium();

        if (wotdTask != null) {
            ContentManager.getInstance(getActivity()).submit(wotdTask);
        }
    }

    /**
     * The remote-config flag "home_rate_enabled" decides the rate card's visibility, the same
     * check onCreateView applies at inflation.
     */
    @Override
    public void refreshRateButton() {
        super.refreshRateButton();
        FirebaseRemoteConfig fbConfig = FirebaseRemoteConfig.getInstance();
        if (fbConfig.getBoolean("home_rate_enabled")) {
            rateCard.setVisibility(View.VISIBLE);
        } else {
            rateCard.setVisibility(View.GONE);
        }
    }

    public void refreshMoreDictionaries() {
        moreDictionaries.refresh();
    }

    @Override
    public void openMenu() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showMenu();
        }
    }

    /**
     * diff is a number of days, passed as -1 or +1 by onClick. The button state set here comes
     * from the old date; loadWotd recomputes it for the new date through updateNextButton.
     */
    private void shiftDay(int diff) {
        Calendar now = Calendar.getInstance();
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(dateMillis);
        nextDay.add(Calendar.DATE, 1);
        if (nextDay.after(now)) {
            wotdRightButton.setEnabled(false);
        } else {
            wotdRightButton.setEnabled(true);
        }

        // Resets the static retry counter shared by WotdRequest so the new day starts from zero.
        MSDictApp.WotdRequest.retryCount = 0;
        // 86,400,000 ms is one day, so diff -1 moves the date back exactly 24 hours; the product
        // is int arithmetic, which is fine for the ±1 values used.
        dateMillis = 86400000 * diff + dateMillis;
        loadWotd(dateMillis);
    }

    /**
     * Compares exact instants: with millis today at 09:00, one day later is tomorrow 09:00, which
     * is after now, so the forward arrow is disabled; for a date two days back it stays enabled.
     */
    private void updateNextButton(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(millis);
        nextDay.add(Calendar.DATE, 1);
        if (nextDay.after(now)) {
            wotdRightButton.setEnabled(false);
        } else {
            wotdRightButton.setEnabled(true);
        }
    }

    /**
     * Shows the spinner and clears wotdUrl and the old title, so nothing from the previous day
     * stays visible or resolvable while the new request runs.
     */
    private void loadWotd(final long millis) {

        wotdProgress.setVisibility(View.VISIBLE);
        wotdUrl = null;
        showDate(millis);
        updateNextButton(millis);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        ContentManager cm = ContentManager.getInstance(getActivity());

        // the day's seed keeps the word of the day stable for a given date
        Random random = new Random(MSDictApp.WotdRequest.getDaySeed(calendar));
        // With two or more dictionaries one value is drawn and discarded, which advances the
        // seeded sequence before the generator is handed to the request; with fewer it is passed
        // untouched.
        if (cm.getDictionaries().length > 1) { // avoid calling nextInt(1)) - throws an exception
            random.nextInt(2);
        }

        // The previous request is cancelled before the field is replaced.
        ContentManager.getInstance(getActivity()).cancel(wotdTask);
        // On finish, an available result URL is loaded; an unavailable one restarts loadWotd for
        // the same day with a freshly seeded generator. A null result leaves the spinner showing.
        wotdTask = new MSDictApp.WotdRequest(getActivity(), cm.getDictionaries(), random) {
            @Override
            public void onFinished() {
                super.onFinished();
                if (resultUrl != null) {
                    if (MSDictApp.WotdRequest.isUrlAvailable(resultUrl, HomeFragment.this.getActivity())) {
                        loadWotdUrl(resultUrl);
                    } else {
                        loadWotd(millis);
                    }
                }
            }
        };
        // Until billing setup is done, submission waits 5 s on the main looper. The runnable reads
        // the wotdTask field when it runs, so it submits whichever request is newest, and only if
        // that request has no result yet.
        if (BillingManager.isSetupDone()) {
            ContentManager.getInstance(getActivity()).submit(wotdTask);
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (wotdTask instanceof MSDictApp.WotdRequest)
                        if (((MSDictApp.WotdRequest) wotdTask).resultUrl == null) {
                            ContentManager.getInstance(getActivity()).submit(wotdTask);
                        }
                }
            }, 5000L);
        }
    }

    /**
     * wotdUrl is set before the content request so a sound tap during or after loading resolves
     * against this entry.
     */
    private void loadWotdUrl(String url) {
        wotdUrl = url;

        ContentManager.getInstance(getActivity()).submit(new WotdLoadCallback(url));

    }

    /**
     * Fills the word-of-the-day card from the loaded entry; setUrl only records the URL and
     * progress updates are ignored.
     */
    private class WotdLoadCallback extends ContentManager.ContentRequest {
        String currentUrl;

        public WotdLoadCallback(String u) {
           super(u);
        }

        @Override
        public void setUrl(String u) {
            currentUrl = u;
        }

        @Override
        public void onProgress(String u) {
        }

        // finds the first image whose query contains a "data" parameter; that image links the sound
        private String findSoundUrl(HtmlNode nd) {
            // Walks only the sibling chain from mainNode via getNext, not children. A link
            // qualifies when a query token equals "data" ignoring case: "x?lang=en&data" matches,
            // "x?data=1" does not. A link with no URL or no "?" ends the search with null, while a
            // link whose query lacks the token lets the walk continue.
            while (nd != null) {
                if (nd.getType() == HtmlNode.LINK) {
                    String src = nd.getAttribute(HtmlNode.URL);
                    if (src != null) {
                        int queryStartIndex = src.indexOf("?");
                        if (queryStartIndex >= 0) {
                            String queryPath = src.substring(queryStartIndex + 1);
                            StringTokenizer st = new StringTokenizer(queryPath, "&");
                            while (st.hasMoreTokens()) {
                                String token = st.nextToken();
                                if ("data".equalsIgnoreCase(token)) {
                                    return src;
                                }
                            }
                            nd = nd.getNext();
                            continue;
                        }
                    }
                    break;
                }

                nd = nd.getNext();
            }
            return null;
        }

        @Override
        public void onWordLoaded(String word, HtmlNode mainNode, String title) {
            // Long words are cut to keep the title short: a 25-character word becomes its first 18
            // characters plus "...", 21 in all.
            if (word.length() > 20) {
                word = word.substring(0, 18) + "...";
            }

            wotdTitle.setText(word);

            // The subtitle is the HTML content of the first child node. When its plain text starts
            // with "Table of contents:", the subtitle keeps the empty text set by showDate.
            HtmlNode divEntryNd = mainNode.getFirstChild();
            if (divEntryNd != null) {
                HtmlNode textNd = divEntryNd.getContent();
                String text = "";
                if (textNd != null) {
                    text = textNd.toString();
                }

                String textStr = Html.fromHtml(text).toString();
                if (!textStr.startsWith("Table of contents:")) {
                    wotdSubtitle.setText(Html.fromHtml(text));
                }
            }

            // The sound icon appears only when findSoundUrl found a link, so onClick never sends
            // an empty URL to lookupWord.
            soundUrl = findSoundUrl(mainNode);
            if (!TextUtils.isEmpty(soundUrl)) {
                wotdSoundButton.setVisibility(View.VISIBLE);
            } else {
                wotdSoundButton.setVisibility(View.GONE);
            }

            // The spinner shown by loadWotd is hidden here once the entry is rendered.
            wotdProgress.setVisibility(View.GONE);
        }

        @Override
        public void onError(Throwable t) {
            super.onError(t);
        }
    }

    /**
     * Uses the default locale's date format and blanks title and subtitle until WotdLoadCallback
     * fills them.
     */
    private void showDate(long millis) {
        final DateFormat df = SimpleDateFormat.getDateInstance();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        wotdDate.setText(df.format(calendar.getTime()));
        wotdTitle.setText("");
        wotdSubtitle.setText("");
    }

    /**
     * Shows at most 10 recent titles joined by ", " and stops once the joined text exceeds 35
     * characters, shortening the last word to fit. Each view's tag holds its list index, which its
     * click handler passes to MainActivity.showRecent.
     */
    private void showRecentWords() {
        recentProgress.setVisibility(View.VISIBLE);

        RecentWords recentWords = RecentWords.getInstance(getActivity());
        int wordCount = recentWords.size();
        int count = Math.min(wordCount, 10);

        String allWords = "";

        recentWordsLayout.removeAllViews();
        if (wordCount > 0) {
            for (int i = 0; i < count; i++) {
                String word = recentWords.get(i).getTitle();

                TextView tv = new TextView(getActivity());
                tv.setTextSize(22);
                tv.setTextColor(getResources().getColor(R.color.color_blue_1));
                tv.setTypeface(null, Typeface.BOLD);
                tv.setMaxLines(1);

                if (i < count - 1) {
                    word += ", ";
                }
                allWords += word;
                tv.setText(Html.fromHtml(word));
                tv.setTag(i);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (int) v.getTag();
                        ((MainActivity) getActivity()).showRecent(null, pos);
                    }
                });

                recentWordsLayout.addView(tv);

                // Example: with 30 characters already joined and "elephant, " (10) added, the
                // total is 40, delta = 5 + 3 = 8, len = 2, and the view shows "el...", bringing
                // the text back to 35. If len is negative the word stays whole, but the loop still
                // stops.
                if (allWords.length() > 35) {
                    String theEnd = "...";
                    int delta = (allWords.length() - 35) + theEnd.length();
                    int len = word.length() - delta;

                    if (len >= 0) {
                        String w = word.substring(0, len) + theEnd;
                        tv.setText(Html.fromHtml(w));
                    }
                    break;
                }
            }
        } else {
            // An empty history shows a placeholder line instead of word views.
            TextView tv = new TextView(getActivity());
            tv.setText("No recent words.");
            recentWordsLayout.addView(tv);
        }

        recentProgress.setVisibility(View.GONE);
    }

    /**
     * A null or empty URL does nothing. Otherwise the link is resolved against the current entry's
     * URL when one is known. In limited mode without premium the premium dialog is shown instead
     * of any audio request.
     */
    public void lookupWord(String finalUrl) {
        if (!TextUtils.isEmpty(finalUrl)) {
            SearchQuery query;

            if (wotdUrl != null) {
                SearchQuery wotdQuery = SearchQuery.parse(wotdUrl);
                query = SearchQuery.resolve(wotdQuery, finalUrl);
            } else {
                query = SearchQuery.resolve(null, finalUrl);
            }

            ContentManager cm = ContentManager.getInstance(getActivity());

            boolean premium = MSDictApp.isPremium(getActivity());
            if (!cm.isLimitedMode() || premium) {
                cm.cancel(lookupTask);
                lookupTask = new AudioLoadCallback(query.toString());
                cm.submit(lookupTask);
            } else {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showPremiumDialog();
                }
            }

        }
    }

    /**
     * Plays loaded audio: only content type 2 goes to SpeexUtils.createAudioTrack, and any other
     * type gets the unsupported-format toast.
     */
    private class AudioLoadCallback extends ContentManager.ContentRequest {
        AudioLoadCallback(String u) {
            super(u);
        }

        @Override
        public void onAudioLoaded(String url, int contentType, InputStream inputStream) {
            if (contentType == 2) {
                SpeexUtils.createAudioTrack(inputStream);
            } else {
                String formattedMsg = getContext().getString(R.string.msg_unsupported_file_format);
                Toaster.show(getActivity(), formattedMsg, null);
            }
        }
    }

    /**
     * In the standard edition the card shows when the user is not premium. In the thesaurus or
     * remove-ads edition it shows only when purchases exist.
     */
    private boolean shouldShowPremium() {
        boolean premium = MSDictApp.isPremium(getActivity());
        boolean purchased = BillingManager.hasPurchases(getActivity());
        boolean thesaurusActive = MSDictApp.isThesaurusEdition(getActivity());
        boolean removeAdsActive = MSDictApp.isRemoveAdsEdition(getActivity());

        if (!thesaurusActive && !removeAdsActive) {
            return !premium;
        } else {
            return purchased;
        }
    }

    /**
     * Does nothing until onCreateView has assigned the card. Edition checks override the defaults
     * in order (remove-ads, then thesaurus, then upgrade), and limited mode picks the "get" label
     * while full mode picks the "go" label.
     */
    private void updateGoPremium() {
        if (goPremiumCard != null) {
            if (!shouldShowPremium()) {
                goPremiumCard.setVisibility(View.GONE);
            } else {
                goPremiumCard.setVisibility(View.VISIBLE);

                String textGoPremium = getString(R.string.drawer_get_full);
                String textGetPremium = getString(R.string.btn_go_premium);
                if (MSDictApp.isRemoveAdsEdition(getActivity())) {
                    textGetPremium = getString(R.string.menu_remove_ads);
                } else if (MSDictApp.isThesaurusEdition(getActivity())) {
                    textGoPremium = getString(R.string.menu_get_thesaurus_ah);
                } else if (MSDictApp.isUpgradeEdition(getActivity())) {
                    textGetPremium = getString(R.string.menu_premium_upgrade);
                }

                // A promo paints the card red and tags it "promo". Afterwards the tag lets the
                // blue background be restored only on a card that had been switched to promo.
                if (Notificator.isPromoActive(getActivity())) {
                    goPremiumCard.setBackgroundResource(R.color.color_red_1);
                    goPremiumCard.setTag("promo");

                    goPremiumOffText.setVisibility(View.VISIBLE);

                    ContentManager cm = ContentManager.getInstance(getActivity());
                    boolean limited = cm.isLimitedMode();
                    String premiumOffTextStr = Notificator.getPromoText(getActivity(), limited);
                    goPremiumOffText.setText(premiumOffTextStr);
                } else {
                    goPremiumOffText.setVisibility(View.GONE);

                    Object tag = goPremiumCard.getTag();
                    if (tag instanceof String && ((String) tag).equals("promo")) {
                        goPremiumCard.setBackgroundResource(R.color.color_blue_2);
                        goPremiumCard.setTag(null);
                    }
                }

                ContentManager cm = ContentManager.getInstance(getActivity());
                boolean limited = cm.isLimitedMode();
                if (limited) {
                    goPremiumText.setText(textGetPremium);
                } else {
                    goPremiumText.setText(textGoPremium);
                }
            }
        }
    }

    /**
     * Word-of-the-day and recent-card children are looked up inside their cards, and listeners are
     * attached only after every lookup, since setClickListeners skips null views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home, container, false);

        wotdCard = (CardView) view.findViewById(R.id.cardWotd);
        wotdProgress = (ProgressBar) wotdCard.findViewById(R.id.progressWotd);
        wotdIconButton = (ImageView) wotdCard.findViewById(R.id.imageWotdIcon);
        wotdSoundButton = (ImageView) wotdCard.findViewById(R.id.imageWotdSound);
        wotdLabel = (TextView) wotdCard.findViewById(R.id.textWotdLabel);
        wotdTitle = (TextView) wotdCard.findViewById(R.id.textWotdTitle);
        wotdSubtitle = (TextView) wotdCard.findViewById(R.id.textWotdSubtitle);
        wotdDate = (TextView) wotdCard.findViewById(R.id.textWotdDate);
        wotdLeftButton = (ImageView) wotdCard.findViewById(R.id.imageWotdLeft);
        wotdRightButton = (ImageView) wotdCard.findViewById(R.id.imageWotdRight);

        recentCard = (CardView) view.findViewById(R.id.cardRecent);
        recentProgress = (ProgressBar) recentCard.findViewById(R.id.progressRecent);
        recentIconButton = (ImageView) recentCard.findViewById(R.id.imageRecentIcon);
        recentLabel = (TextView) recentCard.findViewById(R.id.textRecentLabel);
        recentSeeAllButton = (TextView) recentCard.findViewById(R.id.textRecentSeeAll);
        recentWordsLayout = (LinearLayout) recentCard.findViewById(R.id.linearRecentWords);

        goPremiumCard = (CardView) view.findViewById(R.id.cardGoPremium);
        goPremiumCrown = (ImageView) view.findViewById(R.id.imageGoPremiumCrown);
        goPremiumText = (TextView) view.findViewById(R.id.textGoPremium);
        goPremiumOffText = (TextView) view.findViewById(R.id.textGoPremiumOff);

        inviteFriendsCard = (CardView) view.findViewById(R.id.cardInviteFriends);
        rateCard = (CardView) view.findViewById(R.id.cardRate);
        FirebaseRemoteConfig fbConfig = FirebaseRemoteConfig.getInstance();
        if (!fbConfig.getBoolean("home_rate_enabled")) {
            rateCard.setVisibility(View.GONE);
        }

        moreDictionaries = new MoreDictionariesHelper(this, view);

        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).refreshDrawer();
        setClickListeners();

        return view;
    }

    /**
     * On first creation the shown day is now and the ad unit comes from ContentManager. On restore
     * each key is checked separately, so a missing key leaves the field at its default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            dateMillis = Calendar.getInstance().getTimeInMillis();
            adUnitId = ContentManager.getInstance(getActivity()).getAdUnitId();
        } else {
            if (savedInstanceState.containsKey("date-millis")) {
                dateMillis = savedInstanceState.getLong("date-millis");
            }
            if (savedInstanceState.containsKey("ad-unit-id")) {
                adUnitId = savedInstanceState.getString("ad-unit-id");
            }
            if (savedInstanceState.containsKey("sound-url")) {
                soundUrl = savedInstanceState.getString("sound-url");
            }
            if (savedInstanceState.containsKey("wotd-url")) {
                wotdUrl = savedInstanceState.getString("wotd-url");
            }
        }
    }

    /**
     * Persists the shown day and both URLs so a recreated fragment reopens on the same entry and
     * can still resolve its sound link.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("date-millis", dateMillis);
        outState.putString("ad-unit-id", adUnitId);
        outState.putString("sound-url", soundUrl);
        outState.putString("wotd-url", wotdUrl);
        super.onSaveInstanceState(outState);
    }

    /**
     * The word of the day loads only once ContentManager is loaded; otherwise the fragment
     * registers itself with MainActivity as the UI refresher. Recent words, more-dictionaries and
     * the premium card are refreshed on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();

        ContentManager cm = ContentManager.getInstance(getActivity());
        if (cm.isLoaded()) {
            loadWotd(dateMillis);
        } else {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setUiRefresher(this);
            }
        }

        showRecentWords();
        moreDictionaries.refresh();
        updateGoPremium();
    }

    /**
     * Guarded by isAdded because loadWotd and updateGoPremium both need the host activity.
     */
    @Override
    public void refreshWotd() {

        if (isAdded()) {
            loadWotd(dateMillis);
            updateGoPremium();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.toolbar_home, menu);
    }

    /**
     * The more-dictionaries item counts as handled even when no dialog exists; other items fall
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.menuMoreDictionaries) {
            if (moreDictionaries != null && moreDictionaries.getDialog() != null) {
                moreDictionaries.getDialog().show();
            }
            result = true;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Each view is null-checked, so a layout without one of these ids still gets listeners on the
     * rest.
     */
    private void setClickListeners() {
        if (wotdIconButton != null)
            wotdIconButton.setOnClickListener(this);
        if (wotdSoundButton != null)
            wotdSoundButton.setOnClickListener(this);
        if (wotdLabel != null)
            wotdLabel.setOnClickListener(this);
        if (wotdTitle != null)
            wotdTitle.setOnClickListener(this);
        if (wotdSubtitle != null)
            wotdSubtitle.setOnClickListener(this);
        if (wotdLeftButton != null)
            wotdLeftButton.setOnClickListener(this);
        if (wotdRightButton != null)
            wotdRightButton.setOnClickListener(this);

        if (recentIconButton != null)
            recentIconButton.setOnClickListener(this);
        if (recentLabel != null)
            recentLabel.setOnClickListener(this);
        if (recentSeeAllButton != null)
            recentSeeAllButton.setOnClickListener(this);

        if (goPremiumCard != null)
            goPremiumCard.setOnClickListener(this);

        if (inviteFriendsCard != null)
            inviteFriendsCard.setOnClickListener(this);
        if (rateCard != null)
            rateCard.setOnClickListener(this);
    }

    /**
     * Opens the full word-of-the-day view for the currently shown date.
     */
    private void openDateInMain() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showWotd(dateMillis);
        }
    }

    /**
     * Taps on the title, subtitle, icon and label all open the full entry; the arrows move by one
     * day. The rate card uses the in-app dialog when the remote-config flag "rate_dialog_enabled"
     * is set, and otherwise opens the store page for this package.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        if (view == wotdTitle || view == wotdSubtitle ||
                view == wotdIconButton || view == wotdLabel) {
            openDateInMain();
        } else if (view == wotdSoundButton) {
            if (soundUrl != null) {
                lookupWord(soundUrl);
            }
        } else if (view == wotdLeftButton) {
            shiftDay(-1);
        } else if (view == wotdRightButton) {
            shiftDay(1);
        } else if (view == recentIconButton || view == recentLabel || view == recentSeeAllButton) {
            ((MainActivity) getActivity()).showRecent(this);
        } else if (view == goPremiumCard) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showPurchaseScreen();
            }
        } else if (view == inviteFriendsCard) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showInviteFriends();
            }
        } else if (view == rateCard) {
            FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            boolean rateDialogEnabled = config.getBoolean("rate_dialog_enabled");
            if (rateDialogEnabled && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showRateDialog();
            } else {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                startActivity(i);
            }
        }
    }
}
