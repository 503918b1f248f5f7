/*
 * Runs MainActivity under Robolectric through the storage permission flow, the one-time copy of
 * the bundled dictionaries, downloads started from Settings and from a word selection, and the
 * camera search. A permission answer is simulated by pausing the activity and returning a result
 * to the activity it last started for a result. Downloads go to a local DownloadServer whose URL
 * is stored in the download_server preference, and DownloadService is built by hand from the last
 * started service intent. The polling loops bridge the service's own thread and the main looper.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.server.DownloadServer;
import com.fenlerel.msdict.viewer.content.ContentManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage permission, the asset copy, the dictionary download and the camera search. */
@RunWith(RobolectricTestRunner.class)
public class StorageDownloadTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String RATIONALE = "The dictionaries are kept in the shared storage. Allow the app to use it.";
    private static final String PROMPT = "Download the whole dictionary?";
    private static final String DOWNLOAD = "Download the dictionary";
    /**
     * Must equal the shown text exactly, size included, because waitFor compares whole strings.
     */
    private static final String WARNING = "The dictionary takes 0.00 MB. Download it now?";
    /**
     * Set by download() and stopped after each test by stopServer; it stays null in tests that
     * never download.
     */
    private DownloadServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void theFirstStartAsksForStorageAndAGrantLoadsTheDictionaries() throws Exception {
        MainActivity activity = start();
        assertTrue(Device.texts().contains(RATIONALE));
        // The first launch asks for storage with request code 1, and nothing is loaded before an
        // answer arrives.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(ContentManager.from(activity).isLoaded());

        // The shadow grant is made as well as the answer, so a permission check the app makes
        // after the result also sees the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        answer(PERMISSION_GRANTED, 0);
        assertTrue(Device.texts().contains("License agreement"));
        assertEquals(4, ContentManager.from(activity).getDictionaries().length);
    }

    @Test
    public void aFirstDenialExplainsAndAsksAgainASecondClosesTheApp() throws Exception {
        MainActivity activity = start();
        // A denial after 700 ms brings back the rationale. Contrast aQuickDenial, where a 0 ms
        // denial after the rationale leads to the settings prompt instead.
        answer(PERMISSION_DENIED, 700);
        assertTrue(Device.texts().contains(RATIONALE));
        click(AlertDialog.BUTTON_POSITIVE); // asks again: the answer below needs a new request

        answer(PERMISSION_DENIED, 700);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aQuickDenialLeadsToSettingsAndAGrantThereIsPickedUpOnResume() throws Exception {
        MainActivity activity = start();
        answer(PERMISSION_DENIED, 700);
        click(AlertDialog.BUTTON_POSITIVE);
        answer(PERMISSION_DENIED, 0);
        assertTrue(Device.texts().contains("The app cannot work without the shared storage. Allow it in the app's settings."));
        // Clearing the earlier started activities makes getNextStartedActivity return the one the
        // positive button starts, not the permission request.
        shadowOf(activity).clearNextStartedActivities();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Pausing and then resuming stands in for the return from the system settings, where the
        // grant has to be picked up.
        Device.controller.pause().resume();
        Device.idle();
        assertTrue(Device.texts().contains("License agreement"));
    }

    @Test
    public void theAssetDictionariesAreCopiedOnce() throws Exception {
        MainActivity activity = Device.home();
        assertTrue(ContentManager.from(activity).isAssetsCopied());
        // A copied file is deleted and the app relaunched. The file must stay absent while the
        // dictionaries still load, which shows the copy is not redone.
        File entries = new File(ContentManager.from(activity).getDataDir(), "2-esen/entries.txt");
        assertTrue(entries.delete());

        Device.launch(Device.launcherIntent());
        assertTrue(ContentManager.from(activity).isLoaded());
        assertFalse(entries.exists());
    }

    @Test
    public void theWholeDictionaryIsDownloadedFromSettings() throws Exception {
        MainActivity activity = download("/downloads");
        waitFor(WARNING);
        assertTrue(DownloadService.isRunning());
        // The first size warning is refused. Running the queued service intent must then leave the
        // service stopped.
        click(AlertDialog.BUTTON_NEGATIVE);
        runService();
        assertFalse(DownloadService.isRunning());

        // A second tap queues a new service intent. The warning shows again, and this time the
        // positive button starts the download, which must end with neither flag set.
        tap(R.id.details_pane, DOWNLOAD);
        runService();
        waitFor(WARNING);
        click(AlertDialog.BUTTON_POSITIVE);
        runService();
        waitFor("The whole dictionary is installed.");
        assertFalse(DownloadService.isRunning() || DownloadService.isDownloading());

        // After the install, selecting owl must show búho.
        tap(R.id.left_drawer, "Dictionary");
        selectWord(activity, "owl");
        assertTrue(Device.texts().toString().contains("búho"));
    }

    @Test
    public void aDictionaryTheServerDoesNotHoldFailsWithNoSizeWarning() throws Exception {
        download("/downloads/enes");
        // The server does not hold this dictionary, so the loop waits up to 10 s for the service
        // to stop. The failure toast must appear and no size warning with MB.
        for (int i = 0; i < 500 && DownloadService.isRunning(); i++) {
            Thread.sleep(20);
            Device.idle();
        }
        assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());
        assertFalse(Device.texts().toString().contains("MB"));
    }

    @Test
    public void aDownloadNeedsStorageALicenceAndANetwork() throws Exception {
        MainActivity activity = Device.home();
        tap(R.id.left_drawer, "Settings");
        // Each step changes one condition: storage removed first, then mounted storage in the
        // trial, then no active network. None of them may start DownloadService.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(R.id.details_pane, DOWNLOAD);
        assertTrue(Device.texts().contains("The shared storage is missing, so the dictionary cannot be downloaded."));
        // The neutral button closes the storage message. In the trial message it opens the premium
        // offer, which the negative button then closes.
        click(AlertDialog.BUTTON_NEUTRAL);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(R.id.details_pane, DOWNLOAD);
        assertTrue(Device.texts().contains("The trial version cannot download the dictionary."));
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(Device.texts().contains("Premium opens every dictionary, with no ads."));
        click(AlertDialog.BUTTON_NEGATIVE);

        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(R.id.details_pane, DOWNLOAD);
        assertTrue(Device.texts().contains("This needs a network connection."));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aWordSelectionOffersTheDownloadUntilTickedNotToAsk() throws Exception {
        MainActivity activity = buyPremium();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        selectWord(activity, "cat");
        assertTrue(Device.texts().contains(PROMPT));
        ((CheckBox) Device.dialog().findViewById(R.id.check_box)).setChecked(true);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("com.fenlerel.msdict.START",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("suppres-download-prompt", false));

        // After the relaunch the stored flag applies: selecting dog shows perro with no download
        // prompt.
        activity = Device.launch(Device.launcherIntent());
        selectWord(activity, "dog");
        assertTrue(Device.texts().toString().contains("perro"));
        assertFalse(Device.texts().contains(PROMPT));
    }

    @Test
    public void theCameraSearchesAWordOfTheFrame() throws Exception {
        MainActivity activity = Device.home();
        // The Camera item is found inside the search view by its text. The capture intent it
        // starts carries the screen width as its width extra.
        find(activity.getSearchView(), "Camera").performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, capture.getIntExtra("width", 0));

        // The camera activity is built from that intent. Tapping cat starts an intent back to
        // MainActivity, delivered with newIntent, so the query becomes cat and the search results
        // are shown.
        OcrCaptureActivity camera = Robolectric.buildActivity(OcrCaptureActivity.class, capture).setup().get();
        tap(camera.getWindow().getDecorView(), "cat");
        Device.controller.newIntent(shadowOf(camera).getNextStartedActivity());
        Device.idle();
        assertEquals("cat", activity.getSearchView().getQuery().toString());
        assertTrue(Device.details() instanceof SearchResultsFragment);
    }

    /** Starts the app from the launcher, before the user answers the permission request. */
    private static MainActivity start() {
        Device.freshProcess();
        Device.controller = Robolectric.buildActivity(MainActivity.class, Device.launcherIntent()).setup();
        Device.idle();
        return Device.controller.get();
    }

    /** The user answers the permission screen, which covers the activity, after the delay. */
    private static void answer(int result, long delay) throws InterruptedException {
        // The sleep sets how long the user seems to take before answering.
        Thread.sleep(delay);
        // Pausing first matches the permission screen covering the activity.
        MainActivity activity = Device.controller.pause().get();
        // The extras carry the names and results under the platform's request-permissions keys,
        // returned to the request the activity last started for a result.
        String extra = "android.content.pm.extra.REQUEST_PERMISSIONS_";
        Intent answer = new Intent().putExtra(extra + "NAMES", new String[]{STORAGE}).putExtra(extra + "RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        Device.controller.resume();
        Device.idle();
    }

    /** The home screen of a user who has bought premium in the store. */
    private static MainActivity buyPremium() {
        Device.home();
        // The purchase must be added before the tap, since the store only completes a purchase it
        // already holds. The positive button confirms the purchase.
        BillingManager.addPurchase("premium");
        tap(R.id.left_drawer, "Get the full version");
        click(AlertDialog.BUTTON_POSITIVE);
        return Device.controller.get();
    }

    /** A premium user downloads from Settings, with the download server serving the folder. */
    private MainActivity download(String folder) throws Exception {
        MainActivity activity = buyPremium();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder is a test resource turned into a File. The server URL is put into
        // download_server so the service contacts this server.
        server = new DownloadServer(new File(getClass().getResource(folder).toURI()));
        server.start();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("download_server", server.getUrl()).commit();
        tap(R.id.left_drawer, "Settings");
        tap(R.id.details_pane, DOWNLOAD);
        // The tap only queues a service start, so runService runs it.
        runService();
        return activity;
    }

    private static void selectWord(MainActivity activity, String word) {
        // Passing false sets the query without submitting it; the word is then tapped in the list
        // of the details pane.
        activity.getSearchView().setQuery(word, false);
        Device.idle();
        tap(R.id.details_pane, word);
    }

    /** The system runs the service intent that the app started last. */
    private static void runService() {
        // Each call takes the next started service intent from Robolectric's queue. startCommand
        // passes flags 0 and start id 1.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** Waits up to 10 s for the text: the service works on a thread of its own. */
    private static void waitFor(String text) throws InterruptedException {
        // 500 tries at 20 ms make the 10 s. Idling runs the main-thread work the service thread
        // posts.
        for (int i = 0; i < 500 && !Device.texts().contains(text); i++) {
            Thread.sleep(20);
            Device.idle();
        }
        assertTrue(Device.texts().contains(text));
    }

    private static void click(int button) {
        // Device.dialog() is the dialog shown last.
        Device.dialog().getButton(button).performClick();
        Device.idle();
    }

    private static void tap(int id, String text) {
        tap(Device.controller.get().findViewById(id), text);
    }

    /** Taps the row that shows the text in the first list of the view. */
    private static void tap(View view, String text) {
        // A null text makes find return the first ListView, searching depth first.
        ListView list = (ListView) find(view, null);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built from the adapter rather than taken from the list's children, so rows
            // off screen are found too. Only the first matching row is clicked.
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, text) != null) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                Device.idle();
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /** The view that shows the text, or with no text the first list. */
    private static View find(View view, String text) {
        // Searches depth first with children in order, so the first match in layout order wins. A
        // null text matches any ListView; otherwise the whole shown text must equal text.
        if (text == null ? view instanceof ListView
                : view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
