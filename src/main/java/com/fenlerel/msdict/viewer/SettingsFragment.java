/*
 * Shows the settings screen and, on each resume, sets up the main activity's toolbar and
 * recomputes which preferences are enabled, what they say and what a click does. Those choices
 * come from ContentManager state, the download service, installed dictionaries and the trial and
 * redeem status. The host is cast to MainActivity for toolbar and ad calls, while the click
 * handlers check for it first. The fragment is also the dismiss listener for the download dialog
 * it opens, so closing that dialog refreshes the cache entry, and a change listener that copies a
 * list preference's chosen entry into its summary.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.content.RedeemManager;

public class SettingsFragment extends PreferenceFragmentBase implements
		DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener
{
	private ContentManager contentManager;

	/**
	 * Runs on every resume, so coming back to settings restores its look of the shared toolbar.
	 */
	protected void configureToolbar()
	{
		((MainActivity) getActivity()).setHomeAsUpEnabled(true);
		((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
		((MainActivity) getActivity()).setToolbarElevation((int) DisplayUtils.toPx(18 * 4));
		((MainActivity) getActivity()).setDrawerIndicator(true);
		((MainActivity) getActivity()).setTitle(getString(R.string.title_settings));
		((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
		((MainActivity) getActivity()).getToolbarShadow().setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		// Used by the redeem and word-of-the-day checks; updateCachePreference fetches its own
		// instance from the activity.
		contentManager = ContentManager.getInstance(getContext());
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		((MainActivity) getActivity()).clearMenu();
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		configureToolbar();
		updateDownloadPreference();
		updateCachePreference();
		updateWordDayPreference();
		setupSharePreference();
		updateRedeemPreference();
	}

	/**
	 * The banner ad is hidden while settings is started and refreshed again in onStop, before the
	 * fragment stops.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		((MainActivity) getActivity()).hideAd();
	}

	@Override
	public void onStop()
	{
		((MainActivity) getActivity()).refreshAdBanner();
		super.onStop();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		updateCachePreference();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// The summary is read after setValue, so it shows the label of the new choice rather than
		// the old one.
		ListPreference listPreference = (ListPreference) preference;
		listPreference.setValue((String) newValue);
		listPreference.setSummary(listPreference.getEntry());
		return true;
	}

	private void updateCachePreference()
	{
		Preference pref = findPreference("cache_index");
		ContentManager contentManager = ContentManager.getInstance(getActivity());

		// With no content loaded the cache counts as ready, so the entry is enabled only when
		// dictionaries exist, nothing is downloading and a loaded cache is not ready.
		boolean ready = true;
		if (contentManager.isLoaded())
		{
			ready = contentManager.isCacheReady();
		}

		boolean noDicts = MainActivity.noDictionariesInstalled(getActivity());
		boolean downloading = DownloadService.isDownloading();

		if (noDicts || downloading || ready)
		{
			pref.setSummary(getString(R.string.index_cached));
			pref.setEnabled(false);
		}
		else
		{
			pref.setEnabled(true);
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					if (getActivity() instanceof MainActivity)
					{
						MainActivity activity = (MainActivity) getActivity();
						// Passing this fragment makes it the dialog's dismiss listener, which runs
						// this update again.
						activity.showDownloadDialog(SettingsFragment.this);
					}
					return true;
				}
			});
		}
	}

	private void updateDownloadPreference()
	{
		Preference preference = findPreference("download_data");

		if (preference == null)
			return;

		boolean noDicts = MainActivity.noDictionariesInstalled(getActivity());
		boolean downloading = DownloadService.isDownloading();

		// Enabled only when dictionaries are installed and no download is running; otherwise it
		// shows the downloaded summary.
		if (!noDicts && !downloading)
		{
			preference.setEnabled(true);
			preference.setSummary(getString(R.string.settings_download_summary));
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					if (getActivity() instanceof MainActivity)
					{
						MainActivity activity = (MainActivity) getActivity();
						activity.downloadDictionary();
					}
					return true;
				}
			});
		}
		else
		{
			preference.setEnabled(false);
			preference.setSummary(getString(R.string.settings_downloaded_summary));
		}
	}

	private void setupSharePreference()
	{
		Preference pref = findPreference("circle_share");

		pref.setSummary(R.string.summary_circle_share);

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// The listener accepts every change by returning true.
				boolean value = Boolean.valueOf(newValue.toString());

				if (value)
				{

				}
				return true;
			}
		});
	}

	private void updateRedeemPreference()
	{
		Preference pref = findPreference("redeem_code");

		if (pref == null)
			return;

		// valid starts true, so with no content loaded only the trial and redeem status decide.
		boolean valid = true;
		if (contentManager.isLoaded())
		{
			RedeemManager rm = RedeemManager.getInstance(getContext());
			valid = rm.validate(contentManager.getRedeemCode(), contentManager.getRedeemKey());
		}

		// The entry is removed when the code checks out and the app is either not a trial or
		// already redeemed; later resumes then find no preference and return at the null check.
		if (valid && (!MSDictApp.isTrial(getContext()) || MSDictApp.isRedeemed(getActivity())))
		{
			getPreferenceScreen().removePreference(pref);
		}
		else
		{
			pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					if (getActivity() instanceof MainActivity)
					{
						MainActivity activity = (MainActivity) getActivity();
						activity.showRedeemDialog(false);
					}
					return true;
				}
			});
		}
	}

	private void updateWordDayPreference()
	{
		Preference pref = findPreference("word_day");
		pref.setSummary(R.string.summary_word_day);

		// Nothing here enables it again once disabled.
		if (contentManager.isWordDayEnabled() == false)
			pref.setEnabled(false);

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean value = Boolean.valueOf(newValue.toString());

				if (value)
				{

				}
				return true;
			}
		});
	}
}
