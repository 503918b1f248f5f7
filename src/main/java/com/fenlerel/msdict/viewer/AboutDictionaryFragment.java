/*
 * Shows information about a dictionary, either as an alert dialog or embedded in the main
 * activity's layout. Both paths read ids, style and info nodes from ContentManager through
 * loadDictionaryInfo, then buildDocument assembles a Node tree for the ArticleView. If the
 * requested dictionary is not the current one, a DictionaryInfoLoader is submitted first and
 * rebuilds the content when loading ends. In prompt mode the dialog offers Register and Buy:
 * Register runs a serial-entry dialog and a SerialValidationCall, whose result returns through
 * onLicenseChanged to update the text and notify the host activity.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenlerel.document.Node;
import com.fenlerel.document.StyleInfo;
import com.fenlerel.msdict.device.DeviceSerial;
import com.fenlerel.msdict.device.DialogHelper;
import com.fenlerel.msdict.device.SerialInputDialog;
import com.fenlerel.msdict.device.SerialValidationCall;
import com.fenlerel.msdict.device.TextInputDialog;
import com.fenlerel.msdict.errors.DictionaryException;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.content.RegistrationInfo;
import com.fenlerel.msdict.viewer.content.product.ProductInfo;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.lang.reflect.Field;
import java.util.Locale;

public class AboutDictionaryFragment extends DialogFragment implements SerialValidationCall.Callback {

	/**
	 * Cached copy of the "dictionaryId" argument; getDictionaryId refreshes it from the arguments
	 * whenever they exist.
	 */
	private String dictionaryId;
	/**
	 * Filled by loadDictionaryInfo from ContentManager; siteId and versionId also drive the
	 * registration check in getAboutText.
	 */
	int productId, versionId, siteId, languageId;
	/**
	 * First node of the dictionary's info chain; buildDocument appends it, and setLinkColor walks
	 * it through getNext.
	 */
	Node rootNode;
	String dictionaryName;
	/**
	 * Read from the DeviceSerial singleton in onCreate; showRegistrationDialog asks it whether the
	 * product is already registered.
	 */
	DeviceSerial licenseManager;
	Node styleNode;
	ArticleView articleView;

	/**
	 * The host activity must implement this, because onLicenseChanged casts getActivity() to it
	 * without a check.
	 */
	public interface RegistrationCallback {
		public void onRegistered();
	}

	/** The registration dialog. */
	SerialInputDialog registrationDialog = null;

	DialogHelper dialogHelper = null;

	ProgressDialog loadingDialog = null;

	/**
	 * Reads one color attribute from the context's theme. The 0xff0000 default is returned when
	 * the attribute cannot be read as a color. The TypedArray is recycled in finally, so it is
	 * released even if getColor throws.
	 */
	static int resolveColor(Context context, int attribute) {
		final int[] attrs = new int[] { attribute };
		final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
		int color = 0xff0000;
		try {
			final int index = ta.getIndex(0);
			color = ta.getColor(index, color);
		} finally {
			ta.recycle();
		}
		return color;
	}

	/**
	 * Stores the id and the prompt flag in the arguments Bundle, so they survive re-creation of
	 * the fragment, which plain constructor fields would not.
	 */
	static AboutDictionaryFragment newInstance(String dictionaryId, boolean registrationPrompt) {
		AboutDictionaryFragment f = new AboutDictionaryFragment();

		Bundle args = new Bundle();
		args.putString("dictionaryId", dictionaryId);
		args.putBoolean("registrationPrompt", registrationPrompt);
		f.setArguments(args);
		return f;
	}

	/**
	 * Without arguments the last cached value is returned, which may be null.
	 */
	private String getDictionaryId() {
		if (getArguments() != null) {
			dictionaryId = getArguments().getString("dictionaryId");
		}
		return dictionaryId;
	}

	/**
	 * Returns false when the fragment is detached, so callers treat that case as single-pane.
	 */
	private boolean isMultiPane() {
		if (getActivity() != null) {
			return getActivity().getResources().getBoolean(R.bool.multi_pane_layout);
		}
		return false;
	}

	/**
	 * Inflates the layout that both the dialog and the embedded view use. A package-name check
	 * picks an alternate layout. One ArticleImageLoader serves as both the image loader and the
	 * image drawer of the article view.
	 */
	View buildAboutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = MSDictApp.getDialogContext(getActivity());
		View rootView;
		if (context.getPackageName().contains("oxford.minibulgarian")) {
			rootView = inflater.inflate(R.layout.about_oxford_minibg_dict, container, false);
		} else {
			rootView = inflater.inflate(R.layout.about_dict, container, false);
		}

		ArticleView articleView = (ArticleView) rootView.findViewById(R.id.about_dict);
		articleView.setSelectable(false);

		ArticleImageLoader imageLoader = new ArticleImageLoader(getActivity(), getActivity().getWindowManager().getDefaultDisplay());
		articleView.setImageLoader(imageLoader);
		articleView.setImageDrawer(imageLoader);

		articleView.setOnLinkListener(new ArticleView.OnLinkListener() {

			@Override
			public void onExternalLink(String url) {
				String urlString;
				if (url != null && url.startsWith("www.")) {
					urlString = "http://" + url;
				} else {
					urlString = url;
				}

				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
				startActivity(i);
			}

			// Internal links are ignored inside this view.
			@Override
			public void onInternalLink(String type, String url) {}
		});

		return rootView;
	}

	// Applies the given color to the link nodes of the dictionary info.
	void setLinkColor(int color) {
		// Only rootNode and its getNext successors are visited. A link node is recolored only if
		// it has a URL attribute and already carries a StyleInfo.
		for (Node node = rootNode; node != null; node = node.getNext()) {
			if (node.getType() == Node.LINK) {
				if (node.getAttribute(Node.URL) != null) {
					StyleInfo style = node.getStyle();
					if (style != null) {
						style.color = color;
					}
				}
			}
		}
	}

	// Text node holding the registration state, updated when the license changes.
	Node contentNode = null;

	/**
	 * Builds, in order: a block with the dictionary name as title, the styled styleNode, a break,
	 * a heading whose text node holds the registration text, a break, the margined rootNode and a
	 * final break. articleView must already be assigned, because the finished tree is handed to it
	 * at the end.
	 */
	void buildDocument(Context context) {
		Node root = Node.createRoot(Node.ROOT);
		StyleInfo style;
		Node node;
		Node textNode;

		node = root.addChild(Node.BLOCK);
		style = StyleInfo.create();
		style.alignment = 2;
		style.definedFields = StyleInfo.ALIGNMENT;
		node.setStyle(style);

		textNode = node.addChild(Node.TITLE);
		textNode.setAttribute(Node.TITLE_TEXT, dictionaryName);

		style = StyleInfo.create();
		style.fontStyle = 2;
		style.alignment = 2;
		style.marginLeft = 2;
		style.marginTop = 2;
		style.marginRight = 2;
		style.marginBottom = 2;
		style.definedFields = StyleInfo.FONT_STYLE | StyleInfo.ALIGNMENT | StyleInfo.MARGINS;
		root.appendChild(styleNode).setStyle(style);

		root.addChild(Node.BREAK);

		style = StyleInfo.create();
		style.alignment = 2;
		style.definedFields = StyleInfo.ALIGNMENT;
		Node h3 = root.addChild(Node.HEADING);
		h3.setStyle(style);
		Node aboutTextNode = h3.addChild(Node.TEXT);
		aboutTextNode.setText(getAboutText());
		// Kept so that onLicenseChanged can replace this text in place without rebuilding the
		// tree.
		contentNode = aboutTextNode;

		root.addChild(Node.BREAK);

		style = StyleInfo.create();
		style.marginLeft = 2;
		style.marginTop = 2;
		style.marginBottom = 2;
		style.marginRight = 2;
		style.definedFields = StyleInfo.MARGINS;
		root.appendChild(rootNode).setStyle(style);

		root.addChild(Node.BREAK);

		style = StyleInfo.create();
		style.color = 16777215L;
		style.definedFields = StyleInfo.COLOR;
		root.setStyle(style);

		// Overwrites the color just set on the root style with the theme's secondary text color,
		// while the COLOR flag in definedFields stays set.
		root.getStyle().color = resolveColor(context, android.R.attr.textColorSecondary);

		articleView.setDocument(root);
		setLinkColor(resolveColor(context, android.R.attr.textColorLink));
	}

	/**
	 * Called by SerialValidationCall once a serial has been checked. On success the about text is
	 * recomputed, the article is refreshed, and Register and Buy are disabled. The host is then
	 * notified through RegistrationCallback. A false result changes nothing.
	 */
	@Override
	public void onLicenseChanged(boolean registered) {
		if (registered) {
			contentNode.setText(getAboutText());
			articleView.refresh();

			AlertDialog alertDialog = (AlertDialog) getDialog();
			if (alertDialog != null) {
				Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (button != null)
					button.setEnabled(false);

				button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				if (button != null)
					button.setEnabled(false);
			}

			((RegistrationCallback) getActivity()).onRegistered();
		}
	}

	/**
	 * Assumes arguments exist, as they do when the fragment is made through newInstance.
	 */
	boolean getRegistrationPrompt() {
		return getArguments().getBoolean("registrationPrompt");
	}

	/**
	 * Only in single-pane layout and when embedded rather than shown as a dialog: it switches
	 * MainActivity to detail mode, hides the language bar and the search view, sets a 72 dp
	 * toolbar height and shows the About title.
	 */
	protected void configureActivity() {
		if (!isMultiPane() && getDialog() == null) {
			((MainActivity) getActivity()).setDetailMode(true);
			((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);

			((MainActivity) getActivity()).setToolbarHeight((int) DisplayUtils.toPx(72f));

			((MainActivity) getActivity()).setHomeEnabled(true);

			((MainActivity) getActivity()).setTitle(R.string.drawer_about);

			((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
			((MainActivity) getActivity()).getToolbarShadow().setVisibility(View.VISIBLE);
		}
	}

	@Override
	public Activity getHostActivity() {
		return getActivity();
	}

	/**
	 * Product and site ids come from the fields unless ContentManager has a ProductInfo, which
	 * then overrides both. The %6$s and %7$s specifiers take the sixth and seventh arguments
	 * explicitly: the device name and the manufacturer. The byte 7 is formatted by %d as the
	 * Version value.
	 */
	protected String buildProductUrl() {
		int productId, siteId;
		productId = this.productId;
		siteId = this.siteId;

		ProductInfo productInfo = ContentManager.getInstance(getActivity()).getProductInfo();
		if (productInfo != null) {
			productId = productInfo.getProductId();
			siteId = productInfo.getSiteId();
		}

		String url = "http://www.dictvendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s";
		return String.format(
				Locale.US,
				url,
				productId,
				(byte) 7,
				siteId,
				"Android",
				RegistrationInfo.getDeviceId(getActivity()),
				getDeviceName(),
				getManufacturer());
	}

	/**
	 * Reads Build.DEVICE by reflection; any Throwable, including a missing field, yields
	 * "Unknown".
	 */
	String getDeviceName() {
		String device = "Unknown";
		try {
			Field f = Build.class.getField("DEVICE");
			device = (String) f.get(null);
		} catch (Throwable e) {
			device = "Unknown";
		}
		return device;
	}

	/**
	 * Same pattern as getDeviceName, for Build.MANUFACTURER.
	 */
	String getManufacturer() {
		String manufacturer = "Unknown";
		try {
			Field f = Build.class.getField("MANUFACTURER");
			manufacturer = (String) f.get(null);
		} catch (Throwable e) {
			manufacturer = "Unknown";
		}
		return manufacturer;
	}

	void openProductPage() {
		String url = buildProductUrl();

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}

	/**
	 * Does nothing if already registered. DeviceSerial.isValidKey checks the entered code before
	 * it is accepted; only accepted codes reach onTextEntered, which starts the
	 * SerialValidationCall.
	 */
	void showRegistrationDialog() {
		if (!licenseManager.isRegistered()) {
			TextInputDialog.Listener myListener = new TextInputDialog.Listener() {

				@Override
				public void onTextEntered(int id, String code) {
					// Hides the soft keyboard through the label view's window token before the
					// dialog reference is cleared, since the view is reached through
					// registrationDialog.
					View v = registrationDialog.findViewById(R.id.text_input_label);
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// Cleared on every exit path (entered, cancelled, dismissed).
					registrationDialog = null;

					SerialValidationCall serialValidationCall = new SerialValidationCall(
							AboutDictionaryFragment.this);
					serialValidationCall.validate(code);
				}

				@Override
				public void onCancelled(int id) {
					View v = registrationDialog.findViewById(R.id.text_input_label);
					InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					registrationDialog = null;
				}

				@Override
				public void onDismissed(int id) {
					registrationDialog = null;
				}
			};

			TextInputDialog.Validator myValidator = new TextInputDialog.Validator() {

					@Override
					public String getErrorMessage() {
						return getActivity().getString(R.string.reg_code_not_valid);
					}

					@Override
					public boolean isValid(int id, String code) {
						return DeviceSerial.isValidKey(code);
					}
				};
			registrationDialog = new SerialInputDialog(getActivity(), 0, myListener, myValidator);
			registrationDialog.show();
		}
	}

	/**
	 * Three cases: if ContentManager reports registration, the text is empty; if the product is
	 * registered for versionId and siteId, a fixed label is used; otherwise the trial label
	 * applies. For example, 5 days left gives the trial label formatted with 5, while 0 or fewer
	 * gives the no-trial label.
	 */
	String getAboutText() {
		RegistrationInfo info = RegistrationInfo.getInstance(getActivity());
		String aboutText = null;
		ContentManager contentManager = ContentManager.getInstance(getActivity());
		if (contentManager.isRegistered()) {
			aboutText = "";
		} else if (info.isProductRegistered(versionId, siteId)) {
			aboutText = getString(R.string.label_about_registered_product);
		} else {
			int days = info.getTrialDaysLeft();
			if (days <= 0) {
				aboutText = getString(R.string.label_about_no_trial);
			} else {
				aboutText = String.format(getString(R.string.label_about_trial_period), days);
			}
		}
		return aboutText;
	}

	/**
	 * Copies the current dictionary's ids, nodes and name from ContentManager. The DeviceSerial
	 * singleton is initialised only once, when it does not exist yet. Its product argument starts
	 * from versionId and is replaced by ProductInfo's product id when ProductInfo is present; all
	 * values are narrowed to short.
	 */
	void loadDictionaryInfo() throws DictionaryException {
		ContentManager contentManager = ContentManager.getInstance(getActivity());
		productId = contentManager.getProductId();
		versionId = contentManager.getVersionId();
		siteId = contentManager.getSiteId();
		languageId = contentManager.getLanguageId();
		styleNode = contentManager.getStyleNode();
		rootNode = contentManager.getRootNode();

		dictionaryName = contentManager.getDictionaryName();

		if (DeviceSerial.getInstance() == null) {
			int product = versionId;
			int site = siteId;
			short appVersionToSave = 7;

			ProductInfo productInfo = contentManager.getProductInfo();
			if (productInfo != null) {
				product = productInfo.getProductId();
				site = productInfo.getSiteId();
			}

			DeviceSerial.init(getActivity(), (short) languageId, (short) product,
				(short) site, appVersionToSave);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		licenseManager = DeviceSerial.getInstance();
	}

	/**
	 * When the requested dictionary is not current, the dialog is only a loading placeholder with
	 * Close. DictionaryInfoLoader later dismisses and re-shows the fragment, so this method runs
	 * again with matching ids and builds the full view.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = MSDictApp.getDialogContext(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		AlertDialog alertDialog;
		Dialog dialog;
		ContentManager contentManager = ContentManager.getInstance(getActivity());

		if (!getDictionaryId().equals(contentManager.getCurrentDictionaryId())) {
			contentManager.submit(new DictionaryInfoLoader(getDictionaryId()));

			builder.setTitle(R.string.label_loading);
			builder.setNeutralButton(R.string.btn_close, null);
			dialog = builder.create();
		} else {
			try {
				loadDictionaryInfo();
			} catch (DictionaryException e) {
				e.printStackTrace();
				// Without the dictionary's info the dialog offers only Close.
				builder.setNeutralButton(R.string.btn_close, null);
				return builder.create();
			}

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rootView = buildAboutView(inflater, null, savedInstanceState);

			articleView = (ArticleView) rootView.findViewById(R.id.about_dict);
			articleView.setSelectable(false);

			String versionName = "";
			try {
				versionName = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			TextView versionText = (TextView) rootView.findViewById(R.id.version);
			if (!context.getPackageName().contains("oxford.minibulgarian"))
				versionText.setText(getString(R.string.label_version) + " " + versionName);

			TextView siteTextView = (TextView) rootView.findViewById(R.id.fenlerel_site);
			TextView supportTextView = (TextView) rootView.findViewById(R.id.fenlerel_support);
			// With no site URL configured, both the site and the support lines are hidden.
			if (AppConfig.siteUrl == null) {
				siteTextView.setVisibility(View.GONE);
				supportTextView.setVisibility(View.GONE);
			}

			if (context.getPackageName().contains("oxford.minibulgarian")) {
				supportTextView.setVisibility(View.GONE);
			}

			builder.setView(rootView);

			try {
				buildDocument(context);
			} catch (DictionaryException e) {
				e.printStackTrace();
				return null;
			}

			// Without the prompt flag only Close is offered. With it, Register and Buy are added
			// with null builder listeners.
			if (!getRegistrationPrompt()) {
				builder.setNeutralButton(R.string.btn_close, null);
				dialog = builder.create();
			} else {
				builder.setPositiveButton(R.string.btn_register, null);
				builder.setNeutralButton(R.string.btn_buy, null);
				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.cancel();
						}
					};
				builder.setNegativeButton(R.string.btn_close, cancelListener);

				alertDialog = builder.create();
				dialog = alertDialog;
				// Click handlers are installed in onShow directly on the Button views. This
				// replaces the builder's default handling, which would dismiss the dialog on every
				// click, so the dialog stays open while the product page or the registration
				// dialog is used.
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

						@Override
						public void onShow(DialogInterface dialogInterface) {
							View.OnClickListener buyListener = new View.OnClickListener() {


									@Override
									public void onClick(View v) {
										openProductPage();
									}
								};
							AlertDialog alertDialog = (AlertDialog) dialogInterface;
							Button button = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
							if (button != null) {
								button.setOnClickListener(buyListener);
							}

							View.OnClickListener registerListener = new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										showRegistrationDialog();
									}
								};
							button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
							if (button != null) {
								button.setOnClickListener(registerListener);
							}
						}
					});
			}
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		View rootView;
		// In dialog mode the content comes from onCreateDialog, so the base implementation is used
		// here.
		if (getShowsDialog()) {
			rootView = super.onCreateView(inflater, container, savedInstanceState);
		} else {
			// Embedded mode: the container is emptied, and the activity's menu and, in multi-pane
			// layout, its search view are cleared before the about view is inflated.
			container.removeAllViews();

			View searchView;
			searchView = getActivity().findViewById(R.id.search_view);

			if (searchView != null && isMultiPane())
				searchView.setVisibility(View.GONE);
			setHasOptionsMenu(false);

			((MainActivity) getActivity()).clearMenu();

			rootView = buildAboutView(inflater, null, savedInstanceState);
			articleView = (ArticleView) rootView.findViewById(R.id.about_dict);
			articleView.setSelectable(false);

			ContentManager contentManager = ContentManager.getInstance(getActivity());
			// A null id skips the loader and uses whatever dictionary is current. Otherwise, a
			// mismatched id submits a DictionaryInfoLoader, whose callback builds the document
			// again once loading ends.
			if (getDictionaryId() != null && !getDictionaryId().equals(contentManager.getCurrentDictionaryId())) {
				contentManager.submit(new DictionaryInfoLoader(getDictionaryId()));
			} else {
				try {
					loadDictionaryInfo();
				} catch (DictionaryException e) {
					e.printStackTrace();
				}
			}
			// buildDocument runs even while loading is pending; any exception is only printed.
			try {
				buildDocument(getActivity());
			} catch (Exception e) {
				e.printStackTrace();
			}

			Context context = MSDictApp.getDialogContext(getActivity());
			String versionName = "";
			try {
				versionName = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			TextView versionText = (TextView) rootView.findViewById(R.id.version);
			if (!context.getPackageName().contains("oxford.minibulgarian"))
				versionText.setText(getString(R.string.label_version) + " " + versionName);

			TextView siteTextView = (TextView) rootView.findViewById(R.id.fenlerel_site);
			TextView supportTextView = (TextView) rootView.findViewById(R.id.fenlerel_support);
			if (AppConfig.siteUrl == null) {
				siteTextView.setVisibility(View.GONE);
				supportTextView.setVisibility(View.GONE);
			}
			if (context.getPackageName().contains("oxford.minibulgarian")) {
				supportTextView.setVisibility(View.GONE);
			}
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		configureActivity();
	}

	@Override
	public void onStart() {
		super.onStart();

		// In single-pane layout the search view is hidden and the ad hidden while this fragment is
		// started; onStop restores the ad banner.
		View searchView = getActivity().findViewById(R.id.search_view);
		if (searchView != null && !isMultiPane()) {
			searchView.setVisibility(View.GONE);
		}

		if (!isMultiPane()) {
			((MainActivity) getActivity()).hideAd();
		}
	}

	@Override
	public void onStop() {
		if (!isMultiPane()) {
			((MainActivity) getActivity()).refreshAdBanner();
		}

		super.onStop();
	}

	/**
	 * Content request that finishes a load started by onCreateDialog or onCreateView.
	 */
	class DictionaryInfoLoader extends ContentManager.ContentRequest {

		DictionaryInfoLoader(String newId) {
			super(newId);
		}

		@Override
		public void onContentLoaded() {
			// Acts only if the loaded dictionary is still the one this fragment asked for and the
			// fragment is still attached.
			if (getDictionaryId().equals(getContentManager().getCurrentDictionaryId()) && isAdded()) {
				try {
					loadDictionaryInfo();
				} catch (DictionaryException e) {
					onError(e);
				}
				// A dialog is dismissed and shown again under the same tag, so onCreateDialog
				// rebuilds it from the loaded data. An embedded view instead gets its document
				// rebuilt and refreshed in place, on a white background.
				if (getDialog() != null) {
					dismiss();
					show(getFragmentManager(), "AboutDictionaryFragment");
				} else {
					try {
						buildDocument(getActivity());
						articleView.refresh();
						articleView.setBackgroundColor(Color.WHITE);
					} catch (DictionaryException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

}
