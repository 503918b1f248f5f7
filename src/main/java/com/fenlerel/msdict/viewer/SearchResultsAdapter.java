/*
 * Shows dictionary search results in a list, reading words page by page from the shared
 * ContentManager through the inner DictionaryPager, and mixes in ad rows, section headers and a
 * trailing progress row. setQuery replaces the pager, and setFilterMode then picks at most one
 * filter: a SearchFilter in modes 1 to 3 or a ListFilter in mode 4. Every count and position
 * method branches on that mode. List positions become result indexes by subtracting the ads and
 * header rows before them, so getCount, getItemViewType, getItem and getView must lay out rows the
 * same way. Page loads, filters and ad events call back into the adapter to redraw.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.monetization.NativeAdCache;
import com.fenlerel.msdict.device.VersionInfo;
import com.fenlerel.msdict.engine.format.Dictionary;
import com.fenlerel.msdict.engine.format.io.KeyWriter;
import com.fenlerel.msdict.util.AdProvider;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.text.TextFormatter;

public class SearchResultsAdapter extends ListAdapters.ListAdapterBase implements AdProvider.AdListener
{
	protected Activity activity;
	DictionaryPager results = null;

	/**
	 * Static, so it applies to every instance; when false, isAdPosition is always false and
	 * adCountBefore is 0, so list positions map straight to results.
	 */
	public static boolean showAds = false;

	ListFilter listFilter;

	public SearchResultsAdapter()
	{
		// Registering here lets onDataRefresh and onAdUpdate redraw this list when ads change.
		AdProvider.getInstance().addListener(this);
	}

	/**
	 * The ad callbacks may arrive off the main thread; with no activity set, such a call is
	 * dropped and the list is not redrawn.
	 */
	private void refreshList()
	{
		// notifyDataSetChanged can be called only from the main thread!
		if (VersionInfo.isMainThread())
			notifyDataSetChanged();
		else if (activity != null)
		{
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					notifyDataSetChanged();
				}
			});
		}
	}

	public Activity getActivity()
	{
		return activity;
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onDataRefresh(Context context)
	{
		NativeAdCache.getInstance().setNativeAppInstallAd(null);
		NativeAdCache.getInstance().setNativeContentAd(null);

		refreshList();
	}

	@Override
	public void onAdUpdate(Context context, String type, String url, Bitmap bitmap, int width)
	{
		refreshList();
	}

	public void setQuery(String query)
	{
		// Old results are dropped and any search filter is cancelled before the new pager exists;
		// the pager loads nothing until a count or word is asked for. A null query leaves results
		// null, so getCount returns 0.
		this.results = null;

		if (searchFilter != null)
		{
			searchFilter.cancel();
			searchFilter = null;
		}

		if (query != null)
		{
			this.results = new DictionaryPager(query);
		}

		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled ()
	{
		return false;
	}

	public String getQuery()
	{
		return results == null ? null : results.getQuery();
	}

	SearchFilter searchFilter;

	public void setFilterQuery(String text)
	{
		if (getSearchFilter() != null)
			getSearchFilter().setFilterText(text);
	}

	// An ad takes position 4 and every 30th position
	public boolean isAdPosition(int position)
	{
		if (!showAds)
			return false;

		// Position 0 is excluded because 0 % 30 is 0; with 100 rows the ads sit at 4, 30, 60 and
		// 90.
		if (position == 4 || (position != 0 && position % 30 == 0))
			return true;

		return false;
	}

	/**
	 * Counts the ad positions strictly below position: position / 30 counts the multiples of 30,
	 * the decrement drops position itself when it is one, and the increment adds the ad at 4.
	 * Example: 30 gives 1 - 1 + 1 = 1 (only 4); 61 gives 2 + 1 = 3 (4, 30, 60); 4 gives 0.
	 */
	public int adCountBefore(int position)
	{
		if (!showAds)
			return 0;

		int ret = position / 30;
		if (position != 0 && position % 30 == 0)
			ret--;

		if (position > 4)
			ret++;

		return ret;
	}

	/**
	 * Shared by every SearchFilter this adapter creates; a change makes the current filter
	 * recompute before the list redraws.
	 */
	final SearchFilter.Listener filterListener = new SearchFilter.Listener()
	{
		@Override
		public void onChanged()
		{
			if (searchFilter != null)
				searchFilter.refresh();
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated()
		{
			notifyDataSetChanged();
		}
	};

	public DictionaryPager getResults()
	{
		return results;
	}

	/**
	 * With no filter active the query is ignored and false is returned.
	 */
	public boolean applyListFilter(String query)
	{
		if (searchFilter != null)
		{
			searchFilter.setQuery(query);
			return true;
		}
		else if (listFilter != null)
		{
			listFilter.setQuery(query);
			return true;
		}

		return false;
	}

	protected void clearFilter()
	{
		// The field is cleared before cancel runs, so anything cancel triggers that calls
		// getSearchFilter sees no filter.
		SearchFilter tmpFilter = searchFilter;
		searchFilter = null;
		if (tmpFilter != null)
			tmpFilter.cancel();
	}

	public void setFilterMode(int mode)
	{
		// Because of this early return, asking for mode 4 while a ListFilter exists does not
		// rebuild it.
		if (getFilterMode() == mode)
			return;

		switch (mode)
		{
			case 1:
			case 2:
			case 3:
				if (listFilter != null)
				{
					listFilter.release();
					listFilter = null;
				}
				// Moving among modes 1, 2 and 3 keeps the same SearchFilter and only changes its
				// mode; it is bound to the pager current at creation.
				if (searchFilter == null)
					searchFilter = new SearchFilter(results, filterListener, mode);
				else
					searchFilter.setMode(mode);
				break;

			case 4:
				clearFilter();
				listFilter = new ListFilter(this);
				break;

			case -1:
				if (listFilter != null)
				{
					listFilter.release();
					listFilter = null;
				}
				clearFilter();
				break;

			default:
				throw new RuntimeException("Unknown filtering mode");
		}

		notifyDataSetChanged();
	}

	// 4 stands for the list filter, -1 for no filter
	public int getFilterMode()
	{
		if (listFilter != null)
			return 4;

		return searchFilter != null ? searchFilter.getMode() : -1;
	}

	public String getFilterText()
	{
		return getSearchFilter() != null ? getSearchFilter().getFilterText() : null;
	}

	public String getFilterLabel()
	{
		if (listFilter != null)
			return listFilter.getFilterText();
		else if (getSearchFilter() != null)
			return getSearchFilter().getQuery();

		return null;
	}

	public class DictionaryPager implements SearchFilter.Source
	{
		/**
		 * The request in flight, or null after one succeeds; requestPage uses it to avoid
		 * submitting the same query twice.
		 */
		PageLoadCallback pageLoader;
		String query;
		/**
		 * -1 means unknown; getTotal and onSuccess fill it from the ContentManager.
		 */
		int totalCount = -1;

		boolean loaded = false;

		class PageLoadCallback extends ContentManager.ContentRequest
		{
			boolean failed = false;

			PageLoadCallback(String query)
			{
				super(query);
			}

			@Override
			public void onSuccess()
			{
				// Clearing the pending request first lets the next requestPage submit a new one.
				pageLoader = null;

				if (totalCount < 0)
					totalCount = getContentManager().getTotalCount();

				// A success that follows a failure refreshes the data too, and the flag is reset
				// for the next attempt.
				onDataChanged();

				failed = false;

				super.onSuccess();
			}

			@Override
			public void onFailure(Throwable error)
			{
				failed = true;
				if (getSearchFilter() != null)
					getSearchFilter().markFailed();
				super.onFailure(error);
			}

			@Override
			public void onStateChanged()
			{
				notifyDataSetChanged();
			}

			String getRequestedQuery()
			{
				return getQuery();
			}

			@Override
			public void onDataChanged()
			{
				notifyDataSetChanged();

				SearchFilter filter = getSearchFilter();
				if (filter != null)
					filter.refresh();
				else if (listFilter != null)
					listFilter.refresh();
			}
		}

		public DictionaryPager(String query)
		{
			this.query = query;
		}

		@Override
		public int getTotal()
		{
			// While a load is pending this returns 0 without caching, so the count is read again
			// after the load.
			if (totalCount < 0)
			{
				if (requestPage(false))
					return 0;

				totalCount = ContentManager.getInstance(getActivity()).getTotalCount();
			}

			return totalCount;
		}

		@Override
		public String getWord(int index)
		{
			if (requestPage(false))
				return null;

			// A null word forces a fresh page request for this query; the caller still gets null
			// this time.
			String ret = ContentManager.getInstance(getActivity()).getWord(index);
			if (ret == null)
				requestPage(true);
			
			return ret;
		}

		boolean requestPage(boolean force)
		{
			ContentManager cm = ContentManager.getInstance(getActivity());

			// Returns true when the ContentManager is not serving this query yet, telling callers
			// to return a placeholder. A load is needed when forced or when the ContentManager
			// holds another query; a pending request for the same query is reused, otherwise the
			// old one is cancelled and a new one submitted.
			if (force || SearchResultsAdapter.this.getQuery().equals(cm.getQuery()) == false)
			{
				if (pageLoader != null)
				{
					if (pageLoader.getRequestedQuery().equals(query))
						return true;
					
					cm.cancel(pageLoader);
				}
				
				pageLoader = new PageLoadCallback(query);
				
				cm.submit(pageLoader);
				
				return true;
			}
			
			return false;
		}

		@Override
		public Dictionary getDictionary()
		{
			return ContentManager.getInstance(getActivity()).getDictionary();
		}

		@Override
		public String getWordAt(int index)
		{
			if (requestPage(false))
				return null;

			String ret = ContentManager.getInstance(getActivity()).getWordAt(index);
			if (ret == null)
				requestPage(true);

			return ret;
		}

		@Override
		public String getLanguage()
		{
			return ContentManager.getInstance(getActivity()).getLanguage();
		}

		public String getQuery()
		{
			return this.query;
		}
	}

	public SearchFilter getSearchFilter()
	{
		return searchFilter;
	}

	@Override
	public int getCount()
	{
		if (results == null)
			return 0;
		
		if (getFilterMode() == 4)
		{
			// Mode 4 rows: one top row when there are filtered rows, the filtered rows, a
			// suggestions header when some rows are not matches, a progress row while more may
			// come, plus ads. Example: 10 filtered, 3 matches, more pending gives 10 + 1 + 1 + 1 +
			// 1 ad = 14.
			int ret = listFilter.getFilteredCount();
			if (ret > 0)
				ret++;
			if (listFilter.getMatchCount() > 0 && listFilter.getFilteredCount() > listFilter.getMatchCount())
				ret++;
			if (listFilter.hasMore())
				ret++;
			ret += adCountBefore(listFilter.getFilteredCount());
			return ret;
		}
		
		if (searchFilter != null)
		{
			int ret = searchFilter.getCount();
			// A negative count falls through to the unfiltered total.
			if (ret >= 0)
			{
				if (searchFilter.hasMore())
					ret++;
				ret += adCountBefore(searchFilter.getCount());
				return ret;
			}
		}
	
		// Unfiltered: each result plus the ads among them; 40 results give 40 + 2 = 42 rows.
		int total = results.getTotal();
		total += adCountBefore(total);
		
		return total;
	}
	
	@Override
	public Object getItem(int position)
	{
		int index;
		if (getFilterMode() == 4)
		{
			// Undoes the mode 4 layout: the top row, then the ads before the position, then the
			// suggestions header when the position lies past the matches.
			if (position > 0)
				position--;
			position -= adCountBefore(position);
			if (listFilter.getMatchCount() > 0 && position > listFilter.getMatchCount())
				position--;
			index = listFilter.getIndexAt(position);
		}
		else
		{
			if (getFilterMode() != -1)
			{
				position -= adCountBefore(position);
				index = searchFilter.getIndexAt(position);
			}
			else
			{
				position -= adCountBefore(position);
				index = position;
			}
		}
	
		// The key is a type byte of 1 followed by the result index, appended to the query after a
		// question mark.
		KeyWriter key = new KeyWriter();
		
		key.writeByte((byte) 1);
	
		key.writeInt(index);
	
		return getQuery() + "?" + key.toString();
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Types are 0 for a word, 1 for the progress row, 2 for the matches header, 3 for the
	 * suggestions header and 4 for an ad, matching the layouts getView picks and the five types
	 * getViewTypeCount reports.
	 */
	@Override
	public int getItemViewType(int position)
	{
		int adCount = adCountBefore(position);

		if (listFilter != null)
		{
			if (listFilter.getMatchCount() > 0)
			{
				if (position == 0)
					return 2;

				position--;
			}

			if (listFilter.getFilteredCount() > listFilter.getMatchCount())
			{
				adCount = adCountBefore(position);
				if (!isAdPosition(position) && (listFilter.getMatchCount() + adCount == position))
					return 3;

				if (position > listFilter.getMatchCount() + adCount)
					position--;
			}

			if (listFilter.getFilteredCount() == position)
				return 1;
		}

		if (isAdPosition(position))
			return 4;

		// The progress row follows the last filtered row and its ads; with no search filter this
		// line never gives type 1.
		return searchFilter != null && searchFilter.getCount() + adCountBefore(searchFilter.getCount()) == position ? 1 : 0;
	}
	
	@Override
	public int getViewTypeCount()
	{
		return 5;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
        if (getItemViewType(position) == 1)
        {
        	if (v == null)
        		v = View.inflate(parent.getContext(), R.layout.searching, null);
        }
		else if (getItemViewType(position) == 2)
		{
			if (v == null)
				v = View.inflate(parent.getContext(), R.layout.header_matches, null);
		}
		else if (getItemViewType(position) == 3)
		{
			if (v == null)
				v = View.inflate(parent.getContext(), R.layout.header_suggestions, null);
		}
		else if (getItemViewType(position) == 4)
		{
			String adUnit = AdProvider.getInstance().getAdUnit(parent.getContext());

			// An ad view is reused only when its tag records the current ad unit; otherwise a new
			// one is built at the parent's width and the list ad height, both in dp.
			if (v == null || v.getTag() == null || !v.getTag().equals(adUnit))
			{
				int width = (int) DisplayUtils.toDp(parent.getMeasuredWidth());
				int height = (int) DisplayUtils.toDp(activity.getResources().getDimension(R.dimen.listAdHeight));

				v = AdProvider.getInstance().createAdView(parent.getContext(), width, height);
				v.setTag(adUnit);
			}
		}
		else
		{
			v = super.getView(position, v, parent);

			TextView textView = (TextView)v.findViewById(R.id.text);

			int pos;

			// Maps the row back to a result index: in mode 4 by removing the top row, the
			// suggestions header and the ads, otherwise by removing the ads and, with a search
			// filter, applying its index mapping.
			if (getFilterMode() == 4)
			{
				pos = position - 1;
				int adCount = adCountBefore(pos);
				if (listFilter.getMatchCount() > 0 && pos > (listFilter.getMatchCount() + adCount))
					pos--;
				pos -= adCount;
				pos = listFilter.getIndexAt(pos);
			}
			else
			{
				if (getFilterMode() != -1)
				{
					pos = position - adCountBefore(position);
					pos = searchFilter.getIndexAt(pos);
				}
				else
				{
					pos = position - adCountBefore(position);
				}
			}

			String word = results.getWordAt(pos);
			// Null while its page loads; clearing the text keeps a recycled view from showing an
			// old word.
			if (word != null)
				textView.setText(TextFormatter.format(word, MSDictApp.getTextSize(activity)));
			else
				textView.setText(null);
		}

        return v;
	}
	
	@Override
	public boolean isEmpty()
	{
		return getCount() == 0;
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		switch (getFilterMode())
		{
		case -1:
			return true;

		case 4:
			// Only the last row is disabled, and only while the filter reports more to load, since
			// that row is the progress row.
			return listFilter.hasMore() == false || position + 1 != getCount();

		default:
			return searchFilter.hasMore() == false || position + 1 != getCount();
		}
	}

	/**
	 * Returns total count of results, counting the ads between them
	 * @return Ad adjusted result count
	 */
	public int getAdjustedTotal()
	{
		if (results == null)
			return 0;
		
		if (getFilterMode() == 4)
		{
			int total = listFilter.getFilteredCount();
			total += adCountBefore(total);
			return total;
		}
		else if (searchFilter != null && searchFilter.getCount() >= 0)
		{
			int count = searchFilter.getCount();

			// add count plus number of ads to total count
			return count + adCountBefore(count);
		}
	
		int total = results.getTotal();
		total += adCountBefore(total);
		return total;
	}
}
