/*
 * Keeps one process-wide engine that finds installed dictionaries, opens them and answers URL
 * requests. load scans the shipped and copied folders on the content thread and fills the
 * id-to-folder map that open relies on. It then sets the dictionary list and current dictionary on
 * the main thread, so it must finish before URLs can be resolved. submit queues a ContentRequest
 * on the same thread; process runs its load, by default loadUrl, and posts progress, then the
 * result hooks, to the main thread, dropping them once the request is cancelled. The property
 * getters read the current dictionary and give null, zero or a default while there is none.
 */
package com.fenlerel.msdict.viewer.content;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.fenlerel.html.HtmlNode;
import com.fenlerel.msdict.dictionary.core.DictionaryLoadException;
import com.fenlerel.msdict.dictionary.core.search.Book;
import com.fenlerel.msdict.dictionary.core.search.SearchQuery;
import com.fenlerel.msdict.engine.format.Dictionary;
import com.fenlerel.msdict.errors.DictionaryException;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.content.license.LicensePeriod;
import com.fenlerel.msdict.viewer.content.product.ProductInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The content engine. Dictionaries are folders under the assets folder named by
 * R.string.assets_cache_folder, or under the data folder once copied or downloaded there; a file
 * in the data folder wins over the asset. Requests run one at a time on the content thread and
 * their callbacks are delivered on the main thread. The current dictionary is the one whose word
 * list (the "query") the results list shows.
 */
public class ContentManager {

    /** Told when the content has changed; onContentChanged reloads what the listener shows. */
    public interface ContentListener {
        void refreshWotd();

        /**
         * Implementers need only refreshWotd unless they must reload more than the word of the
         * day.
         */
        default void onContentChanged() {
            refreshWotd();
        }
    }

    /**
     * A request for a URL (see SearchQuery): a bare dictionary id makes that dictionary current,
     * a word or entry index loads the entry's article, a "data" file its audio. The hooks do
     * nothing by default.
     */
    public static class ContentRequest {
        private final String url;
        /**
         * Set by submit, so it is null until the request has been submitted.
         */
        private ContentManager contentManager;
        /**
         * Volatile because cancel sets it on one thread while process reads it on the content
         * thread and deliver on the main thread.
         */
        private volatile boolean cancelled;

        public ContentRequest(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public ContentManager getContentManager() {
            return contentManager;
        }

        /** Runs on the content thread; returns what is then delivered on the main thread. */
        protected Runnable load(ContentManager cm) throws IOException {
            // Subclasses may override this to do their own work on the content thread instead of
            // resolving the URL.
            return cm.loadUrl(this);
        }

        /** The URL that the request was resolved to. */
        public void setUrl(String url) {
        }

        public void onProgress(String url) {
        }

        public void onStateChanged() {
        }

        public void onContentLoaded() {
        }

        public void onDataChanged() {
        }

        /** The entry's headword as plain text, its article, and its title as written, with markup. */
        public void onWordLoaded(String word, HtmlNode mainNode, String title) {
        }

        public void onAudioLoaded(String url, int contentType, InputStream inputStream) {
        }

        public void onSuccess() {
        }

        public void onFailure(Throwable error) {
        }

        public void onError(Throwable error) {
        }

        public void onFinished() {
        }

        public void onLoaded() {
        }

        public void onFailed(Throwable error) {
        }

        public void onReady() {
        }
    }

    /**
     * Created lazily under the class lock in from and dropped by reset.
     */
    private static ContentManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single looper thread, so queued loads, installs and cache builds run strictly in posting
     * order.
     */
    private final HandlerThread thread = new HandlerThread("ContentManager");
    private final Handler worker;
    /**
     * Dictionary id to folder name, filled by load; open refuses any id missing here.
     */
    private final Map<String, String> folders = new HashMap<String, String>();
    /**
     * Opened dictionaries by id, so each is read once until install removes its entry.
     */
    private final Map<String, Dictionary> opened = new HashMap<String, Dictionary>();
    /**
     * Empty rather than null before the first load, so callers can always iterate it.
     */
    private DictionaryInfo[] dictionaries = new DictionaryInfo[0];
    /**
     * Assigned only on the main thread, from load, loadUrl and install.
     */
    private Dictionary current;
    private boolean loaded;
    private MSDictApp.RefreshListener refreshListener;

    private ContentManager(Context context) {
        this.context = context;
        thread.start();
        // getLooper waits until the started thread has its looper, so the handler is ready at
        // once.
        worker = new Handler(thread.getLooper());
    }

    public static synchronized ContentManager from(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to an activity.
            instance = new ContentManager(context.getApplicationContext());
        }
        return instance;
    }

    public static ContentManager getInstance(Context context) {
        return from(context);
    }

    /**
     * Drops the engine with what it has loaded; the next from() starts afresh. Given a context,
     * the new engine knows the installed dictionaries at once, for the screens that a restarted
     * activity brings back before its load.
     */
    public static synchronized void reset(Context context) {
        if (instance != null) {
            // Quitting the looper discards requests still queued on the old engine.
            instance.thread.quit();
            ContentManager old = instance;
            instance = null;
            if (context != null) {
                // from builds the new engine here; it copies the list and folder map, while
                // opened, current and loaded start empty, so dictionaries are reopened on demand.
                from(context).dictionaries = old.dictionaries;
                instance.folders.putAll(old.folders);
            }
        }
    }

    /** The listener is told to refresh when installed content replaces what is loaded. */
    public void register(MSDictApp.RefreshListener listener) {
        refreshListener = listener;
    }

    /** Reads the dictionary list and opens the callback's dictionary, or the first one. */
    public void load(final ContentRequest callback) {
        worker.post(new Runnable() {
            @Override
            public void run() {
                final List<DictionaryInfo> found = new ArrayList<DictionaryInfo>();
                try {
                    // Sorted, duplicate-free names, so the first dictionary is the alphabetically
                    // first folder.
                    for (String folder : listFolders()) {
                        Dictionary info = Dictionary.readInfo(files(folder));
                        // A later folder declaring an id already seen replaces that id's folder.
                        folders.put(info.getId(), folder);
                        Book.add(info.getId(), info.getInt("type"), info.getInt("format"));
                        found.add(new DictionaryInfo(info.getId(), info.getProperty("title"),
                                info.getProperty("language"), info.getBoolean("locked", false)));
                    }
                    if (found.isEmpty()) {
                        // Caught below and reported through onFailed, like any other scan or open
                        // error.
                        throw new DictionaryLoadException("No dictionaries installed", null);
                    }
                    // The callback's URL is used only when it is exactly a known id: "en" opens
                    // "en", while null or an unknown value opens the first found.
                    String id = folders.containsKey(callback.getUrl()) ? callback.getUrl() : found.get(0).getId();
                    final Dictionary dictionary = open(id);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // All shared state is set on the main thread before the callbacks, so
                            // onLoaded and onReady see the new list and dictionary.
                            dictionaries = found.toArray(new DictionaryInfo[0]);
                            current = dictionary;
                            loaded = true;
                            callback.onLoaded();
                            callback.onReady();
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps the dictionaries read before the error; loaded stays false and
                            // onReady is not called.
                            dictionaries = found.toArray(new DictionaryInfo[0]);
                            // A DictionaryException is passed on as is, anything else wrapped with
                            // its message.
                            callback.onFailed(e instanceof DictionaryException ? e : new DictionaryLoadException(e.getMessage(), e));
                            callback.onLoaded();
                        }
                    });
                }
            }
        });
    }

    public void submit(final ContentRequest request) {
        if (request == null) {
            return;
        }
        // Cancelled is cleared so a request cancelled earlier can be submitted again.
        request.contentManager = this;
        request.cancelled = false;
        worker.post(new Runnable() {
            @Override
            public void run() {
                process(request);
            }
        });
    }

    /** The request's callbacks that have not been delivered yet are dropped. */
    public void cancel(ContentRequest request) {
        if (request != null) {
            // Only a flag: a load already running still finishes, but none of its later deliveries
            // run.
            request.cancelled = true;
        }
    }

    private void process(final ContentRequest request) {
        // A request cancelled while still queued does no work at all.
        if (request.cancelled) {
            return;
        }
        // The first delivery tells the request it has started, before load runs.
        deliver(request, new Runnable() {
            @Override
            public void run() {
                request.onStateChanged();
                request.onProgress(request.getUrl());
            }
        });

        Runnable result = null;
        Throwable error = null;
        try {
            result = request.load(this);
        } catch (Throwable t) {
            error = t;
        }
        final Runnable loaded = result;
        final Throwable failure = error;
        // On success the load's result runs before onSuccess; on failure onError comes before
        // onFailure; onFinished follows in both cases.
        deliver(request, new Runnable() {
            @Override
            public void run() {
                if (failure == null) {
                    if (loaded != null) {
                        loaded.run();
                    }
                    request.onSuccess();
                } else {
                    request.onError(failure);
                    request.onFailure(failure);
                }
                request.onFinished();
            }
        });
    }

    private void deliver(final ContentRequest request, final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the callback runs on the main thread, so a cancel made after
                // posting still drops it.
                if (!request.cancelled) {
                    callback.run();
                }
            }
        });
    }

    Runnable loadUrl(final ContentRequest request) throws IOException {
        final String url = request.getUrl();
        // A request without a URL loads nothing and simply succeeds.
        if (url == null) {
            return null;
        }
        SearchQuery query = SearchQuery.parse(url);
        final String id = query.getDictionaryId();
        // Throws DictionaryLoadException for an id that load did not find.
        final Dictionary dictionary = open(id);

        if (query.getParameter("data") != null) {
            // The stream goes to onAudioLoaded without being closed here.
            final InputStream stream = dictionary.open(query.getPath());
            // 2 is Speex, the one audio format the dictionaries carry
            final int contentType = query.getPath().endsWith(".spx") ? 2 : 0;
            return new Runnable() {
                @Override
                public void run() {
                    request.onAudioLoaded(url, contentType, stream);
                }
            };
        }

        // A bare dictionary id: the dictionary becomes current on the main thread.
        if (query.getWord() == null && query.getIndex() < 0) {
            return new Runnable() {
                @Override
                public void run() {
                    current = dictionary;
                    request.onContentLoaded();
                }
            };
        }

        // A word in the query takes priority over an index.
        int index = query.getWord() != null ? dictionary.indexOf(query.getWord()) : query.getIndex();
        final String word = dictionary.getWord(index);
        if (word == null) {
            // Reported through onError and onFailure by process.
            throw new DictionaryException("No entry for " + url);
        }
        final String title = dictionary.getTitle(index);
        final HtmlNode node = HtmlNode.parse(dictionary.getArticle(index));
        // The canonical entry URL: id "en" and word "ice cream" give "en?w=ice%20cream".
        final String wordUrl = id + "?w=" + Uri.encode(word);
        return new Runnable() {
            @Override
            public void run() {
                // The request learns its canonical URL before it receives the entry.
                request.setUrl(wordUrl);
                request.onWordLoaded(word, node, title);
            }
        };
    }

    /** Opens a dictionary by id on the content thread, reading it once. */
    public Dictionary open(String id) throws IOException {
        Dictionary dictionary = opened.get(id);
        if (dictionary == null) {
            if (!folders.containsKey(id)) {
                throw new DictionaryLoadException("Unknown dictionary " + id, null);
            }
            dictionary = Dictionary.open(files(folders.get(id)));
            // Cached only after a successful open, so a failed open is retried on the next call.
            opened.put(id, dictionary);
        }
        return dictionary;
    }

    private String getAssetsFolder() {
        return context.getString(R.string.assets_cache_folder);
    }

    private List<String> listFolders() throws IOException {
        TreeSet<String> names = new TreeSet<String>(Arrays.asList(context.getAssets().list(getAssetsFolder())));
        // Null when the data folder does not exist, leaving only the shipped folders.
        String[] copied = new File(getDataDir()).list();
        if (copied != null) {
            names.addAll(Arrays.asList(copied));
        }
        return new ArrayList<String>(names);
    }

    private Dictionary.Files files(final String folder) {
        return new Dictionary.Files() {
            @Override
            public InputStream open(String name) throws IOException {
                // Decided file by file: with only index.cache copied, that file comes from the
                // data folder and the rest from the assets.
                File file = new File(getDataDir(), folder + "/" + name);
                if (file.exists()) {
                    return new FileInputStream(file);
                }
                return context.getAssets().open(getAssetsFolder() + "/" + folder + "/" + name);
            }
        };
    }

    public String getDataDir() {
        return new File(Environment.getExternalStorageDirectory(), "MSDict").getPath();
    }

    /** True once every dictionary folder of the assets has been copied to the data folder. */
    public boolean isAssetsCopied() {
        try {
            for (String folder : context.getAssets().list(getAssetsFolder())) {
                // A directory of that name counts whatever it holds; a listing error gives false.
                if (!new File(getDataDir(), folder).isDirectory()) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /** True when the current dictionary's folder holds its index cache. */
    public boolean isCacheReady() {
        // Needs load to have mapped the current id to its folder.
        return current != null && new File(getDataDir(), folders.get(current.getId()) + "/index.cache").exists();
    }

    /** Writes the current dictionary's index cache into its data folder, then runs done. */
    public void buildIndexCache(final Runnable done) {
        // Captured now, so a later switch of dictionary does not change which index is written;
        // needs a current dictionary.
        final Dictionary dictionary = current;
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File folder = new File(getDataDir(), folders.get(dictionary.getId()));
                    folder.mkdirs();
                    dictionary.writeIndex(new FileOutputStream(new File(folder, "index.cache")));
                } catch (IOException e) {
                    // A failure is only printed; done is still posted to the main thread.
                    e.printStackTrace();
                }
                mainHandler.post(done);
            }
        });
    }

    /**
     * Unpacks a dictionary's files from a zip into its data folder, where they replace the
     * shipped ones, and opens it again; the registered listener then refreshes.
     */
    public void install(final String id, InputStream zip) throws IOException {
        // Runs on the caller's thread and needs an id that load has mapped to a folder.
        File folder = new File(getDataDir(), folders.get(id));
        folder.mkdirs();
        ZipInputStream entries = new ZipInputStream(zip);
        for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
            // Only the last path segment is kept, so every entry lands directly in the folder and
            // same-named entries overwrite each other.
            FileOutputStream out = new FileOutputStream(new File(folder, new File(entry.getName()).getName()));
            try {
                byte[] buffer = new byte[65536];
                // read gives -1 at the end of each entry, ending the copy of that entry.
                for (int read = entries.read(buffer); read > 0; read = entries.read(buffer)) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        }
        // Queued after pending requests; removing the cached dictionary makes open read the new
        // files.
        worker.post(new Runnable() {
            @Override
            public void run() {
                opened.remove(id);
                try {
                    final Dictionary dictionary = open(id);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The current dictionary is swapped only when it is the one just
                            // installed.
                            if (current != null && current.getId().equals(id)) {
                                current = dictionary;
                            }
                            if (refreshListener != null) {
                                refreshListener.refreshFragment();
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** 0 when the shared storage is mounted, 1 when there is none. */
    public int getStorageState() {
        // Any state other than MEDIA_MOUNTED, read-only mounting included, gives 1.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? 0 : 1;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public DictionaryInfo[] getDictionaries() {
        return dictionaries;
    }

    public boolean isAvailable(String id) {
        // Linear scan of the ids from the last load.
        for (DictionaryInfo dictionary : dictionaries) {
            if (dictionary.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    public Dictionary getDictionary() {
        return current;
    }

    public String getCurrentDictionaryId() {
        return current == null ? null : current.getId();
    }

    /** The query of the word list that is loaded: the current dictionary's id. */
    public String getQuery() {
        // SearchResultsFragment compares its adapter's query with this before scrolling.
        return getCurrentDictionaryId();
    }

    public int getTotalCount() {
        return current == null ? 0 : current.size();
    }

    public String getWord(int index) {
        return current == null ? null : current.getWord(index);
    }

    public String getWordAt(int index) {
        // The entry's title at that index, not its plain headword.
        return current == null ? null : current.getTitle(index);
    }

    private String property(String name) {
        return current == null ? null : current.getProperty(name);
    }

    private int intProperty(String name) {
        return current == null ? 0 : current.getInt(name);
    }

    private boolean booleanProperty(String name, boolean defaultValue) {
        return current == null ? defaultValue : current.getBoolean(name, defaultValue);
    }

    public String getDictionaryName() {
        return property("title");
    }

    public String getLanguage() {
        return property("language");
    }

    public String getBrand() {
        String brand = property("brand");
        // Never null: a missing brand gives "".
        return brand == null ? "" : brand;
    }

    public String getEdition() {
        return property("edition");
    }

    public int getCategoryCount() {
        return current == null ? 0 : current.getCategories().size();
    }

    public String getCategoryName(int index) {
        // Unchecked: needs a current dictionary and an index below getCategoryCount.
        return current.getCategories().get(index);
    }

    public boolean hasCategories() {
        return getCategoryCount() > 0;
    }

    public String[] getScopes() {
        String scopes = property("scopes");
        // "a,b" gives two scopes; a missing property gives an empty array.
        return scopes == null ? new String[0] : scopes.split(",");
    }

    public String getInterstitialId() {
        return property("interstitialId");
    }

    public String getNativeAdId() {
        return property("nativeAdId");
    }

    public String getAdUnitId() {
        return property("adUnitId");
    }

    public int getProductId() {
        return intProperty("productId");
    }

    public int getVersionId() {
        return intProperty("versionId");
    }

    public int getSiteId() {
        return intProperty("siteId");
    }

    public int getLanguageId() {
        return intProperty("languageId");
    }

    public int getLicenseYear() {
        return intProperty("licenseYear");
    }

    public int getLicenseDay() {
        return intProperty("licenseDay");
    }

    public int getLicenseStart() {
        return intProperty("licenseStart");
    }

    public LicensePeriod getLicensePeriod() {
        String period = property("licensePeriod");
        if (period == null) {
            return null;
        }
        String[] days = period.split(",");
        // "30, 365" gives LicensePeriod(30, 365); both parts are trimmed before parsing.
        return new LicensePeriod(Integer.parseInt(days[0].trim()), Integer.parseInt(days[1].trim()));
    }

    public ProductInfo getProductInfo() {
        String product = property("productInfo");
        if (product == null) {
            return null;
        }
        String[] ids = product.split(",");
        // Parsed like the license period: "12, 7" gives ProductInfo(12, 7).
        return new ProductInfo(Integer.parseInt(ids[0].trim()), Integer.parseInt(ids[1].trim()));
    }

    public String getRedeemCode() {
        return property("redeemCode");
    }

    public String getRedeemKey() {
        return property("redeemKey");
    }

    /** True when the content carries its own registration. */
    public boolean isRegistered() {
        return booleanProperty("registered", false);
    }

    public boolean isFreemium() {
        return booleanProperty("freemium", false);
    }

    /** True when only a part of the dictionary is installed. */
    public boolean isLimitedMode() {
        return booleanProperty("limited", false);
    }

    /** Limited content is reloaded whole after a purchase. */
    public boolean needsReset() {
        return isLimitedMode();
    }

    public boolean isWordDayEnabled() {
        // On by default: with no current dictionary or no "wordDay" property it is true.
        return booleanProperty("wordDay", true);
    }

    /** The dictionary's info document, read afresh at each call. */
    public HtmlNode getRootNode() {
        try {
            // Needs a current dictionary.
            InputStream in = current.open("info.html");
            try {
                // The "\A" delimiter makes the whole stream one token; an empty file yields " "
                // instead.
                java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
                return HtmlNode.parse(scanner.hasNext() ? scanner.next() : " ");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new DictionaryException("No info for " + getCurrentDictionaryId(), e);
        }
    }

    /** The line under the dictionary's name in its info: its style. */
    public HtmlNode getStyleNode() {
        String style = property("style");
        // A missing or empty style is parsed as a single space.
        return HtmlNode.parse(style == null || style.length() == 0 ? " " : style);
    }
}
