/*
 * These tests cover the about screen, the trial licence and registration as a user in the trial
 * meets them. DeviceSerial keeps its state in the encrypted file .mssnDatabase2. writeState builds
 * that file in the same field order up to a given version, readState decrypts what the app wrote
 * back, and restart clears the singleton by reflection and starts it again, so the file is read as
 * it would be at the next app start. Paths that ask the licence server are polled with settle, up
 * to 200 times, until the refusal shows.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.billing.BillingHelper;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.device.DeviceSerial;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.content.TrialLicense;
import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The about screen, the trial, registration and redeeming, as a user in the trial meets them. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Thirteen digits, the one length isValidKey accepts.
     */
    static final String KEY = "1234567890123";
    /**
     * The day number comes from DeviceSerial's own clock, so start and check days written relative
     * to it match what the app computes.
     */
    final int today = DeviceSerial.currentDay();

    @Test
    public void aboutItemShowsTheDictionaryItsTrialInfoVersionAndSite() {
        MainActivity activity = Device.home();
        ArticleView about = openAbout(activity);
        Spanned text = (Spanned) about.getText();
        String shown = text.toString();
        assertTrue(shown.startsWith("English - Spanish") && shown.contains("Trial version: 30 days left.")
                && shown.contains("78 entries in eight categories."));
        assertTrue(Device.texts().containsAll(Arrays.asList("Version 1.0", "http://www.dictvendor.example", "support@dictvendor.example")));

        int link = shown.indexOf("www.dictvendor.example");
        // The link colour is the theme's link colour with its alpha byte forced to 0xff, since the
        // span stores an opaque colour.
        assertEquals(AboutDictionaryFragment.resolveColor(activity, android.R.attr.textColorLink) | 0xff000000,
                text.getSpans(link, link + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        // Clicking the span, and the separate site view below, each open the site URL.
        text.getSpans(link, link + 1, ClickableSpan.class)[0].onClick(about);
        assertEquals("http://www.dictvendor.example", shadowOf(activity).getNextStartedActivity().getDataString());

        TextView site = (TextView) ((ViewGroup) about.getParent()).findViewById(R.id.fenlerel_site);
        ((Spanned) site.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(site);
        assertEquals("http://www.dictvendor.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutAnotherDictionaryLoadsItFirst() throws Exception {
        // A fifth dictionary with properties and one entry but no info document.
        Device.writeData("5-noinfo/dictionary.properties", "id=noinfo\ntitle=No info\nlanguage=en\n");
        Device.writeData("5-noinfo/entries.txt", "cat\tgato\n");
        MainActivity activity = Device.home();
        // This dictionary is not loaded yet, so the dialog shows Loading… until idle lets the load
        // finish.
        AboutDictionaryFragment.newInstance("esen", false).show(activity.getSupportFragmentManager(), "AboutDictionaryFragment");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(Device.texts().contains("Loading…"));
        Device.idle();
        assertFalse(Device.texts().contains("Loading…"));
        assertTrue(Device.texts().toString().contains("74 entries"));
        Device.dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        AboutDictionaryFragment embedded = AboutDictionaryFragment.newInstance("enes", false);
        // Turning off showsDialog embeds the fragment in the details pane instead of opening a
        // dialog.
        embedded.setShowsDialog(false);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.details_pane, embedded).commit();
        Device.idle();
        String text = ((ArticleView) embedded.getView().findViewById(R.id.about_dict)).getText().toString();
        assertTrue(text.startsWith("English - Spanish") && text.contains("78 entries"));

        // a dictionary without its info document offers only Close
        AboutDictionaryFragment.newInstance("noinfo", false).show(activity.getSupportFragmentManager(), "AboutDictionaryFragment");
        Device.idle();
        assertFalse(Device.texts().contains("Loading…"));
        assertTrue(Device.dialog().isShowing() && Device.texts().contains("Close"));
    }

    @Test
    public void premiumWithoutLicenceAsksForRegistrationThatTheServerRefuses() throws Exception {
        MainActivity activity = Device.home();
        BillingManager.addPurchase("premium");
        // Even with a purchase on record, looking up a word without a licence opens the about
        // dialog with the trial state and the Register, Buy and Close buttons.
        lookUp(activity, "cat");
        AlertDialog about = Device.dialog();
        assertTrue(Device.texts().toString().contains("Trial version: 30 days left."));
        assertTrue(Device.texts().containsAll(Arrays.asList("Register", "Buy", "Close")));

        about.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The neutral Buy button opens a URL that carries PID 30 and Version 7 in its query.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("?PID=30&Version=7&SiteID=4&"));

        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle();
        AlertDialog serial = Device.dialog();
        EditText code = (EditText) serial.findViewById(R.id.text_input_field);
        code.setText("12345");
        serial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A wrong length is refused in the field itself, before any server call.
        assertEquals("A registration code has 13 digits.", code.getError().toString());
        code.setText(KEY);
        serial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Each round sleeps briefly so the server thread can answer, then runs the posted work on
        // the main thread.
        for (int i = 0; i < 200 && !Device.texts().contains("The code was not accepted."); i++) {
            settle();
        }
        assertTrue(Device.texts().contains("The code was not accepted."));
        assertFalse(DeviceSerial.getInstance().isRegistered());
        // A refused code leaves the registration closed and the about dialog open.
        assertTrue(about.isShowing());
    }

    @Test
    public void trialStateIsKeptInInternalAndExternalStorage() throws Exception {
        // Mounting external storage lets the state be written there as well.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The trial started 10 days ago with 30 days left, which leaves 20.
        writeState(3, today - 10, today, 30, null);
        Device.home();
        assertEquals(20, DeviceSerial.getInstance().getRemainingDays());
        assertFalse(DeviceSerial.getInstance().isRegistered() || DeviceSerial.getInstance().isTrialExpired());

        // With the internal file deleted, the restart reads the external copy, then writes the
        // internal file again with the same serial.
        assertTrue(RuntimeEnvironment.getApplication().deleteFile(".mssnDatabase2"));
        DeviceSerial licence = restart(true);
        assertEquals("serial-1", licence.getActiveSerial());
        assertEquals(20, licence.getRemainingDays());
        assertEquals("serial-1", readState().readUTF());
    }

    @Test
    public void predefinedKeyIsTriedOnceAndItsRefusalClosesAnExpiredTrial() throws Exception {
        writeState(3, today - 40, today, 0, null);
        // The key file goes into a Resources directory beside the test resources and is removed in
        // finally, so no other test sees it.
        File key = new File(new File(getClass().getResource("/robolectric.properties").toURI()).getParentFile(), "Resources/key");
        key.getParentFile().mkdirs();
        Files.write(key.toPath(), KEY.getBytes());
        try {
            MainActivity activity = Device.home();
            // The server refuses the key, and an expired trial with no licence finishes the
            // activity.
            for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
                settle();
            }
            assertTrue(activity.isFinishing());
            assertFalse(DeviceSerial.getInstance().isRegistered());
            // The flag records that the predefined key was tried, so it is not sent again.
            assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("predefined-key-checked", false));
            assertFalse(activity.ensureLicense(ContentManager.from(activity)));
        } finally {
            key.delete();
            key.getParentFile().delete();
        }
    }

    @Test
    public void expiredTrialMakesThePurchaseScreenMandatoryAtEachWord() throws Exception {
        writeState(3, today - 40, today, 0, null);
        MainActivity activity = Device.home();
        // With the trial over, every word brings the mandatory purchase screen, and declining it
        // does not close the app.
        assertFalse(TrialLicense.getInstance(activity).isValid(0, 0));
        assertEquals(0, TrialLicense.getInstance(activity).getRemainingDays());
        for (String word : new String[]{"cat", "dog"}) {
            lookUp(activity, word);
            assertTrue(Device.texts().contains("Premium opens every dictionary, with no ads."));
            Device.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Device.idle();
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void refusedRedeemCodeKeepsTheTrialAndLeavingItClosesAnExpiredTrial() throws Exception {
        writeState(3, today - 40, today, 0, null);
        MainActivity activity = Device.home();
        // Passing true makes the dialog mandatory, so its text warns that the app closes without a
        // code.
        activity.showRedeemDialog(true);
        Device.idle();
        AlertDialog redeem = Device.dialog();
        assertTrue(Device.texts().contains("The trial is over. Without a code the app closes."));

        ((EditText) ((ViewGroup) redeem.findViewById(android.R.id.custom)).getChildAt(0)).setText("4711");
        redeem.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A refused code shows as a toast and leaves the dialog open, so the user can try again.
        assertEquals("The code was not accepted.", ShadowToast.getTextOfLatestToast());
        assertTrue(redeem.isShowing());
        assertFalse(activity.isFinishing() || DeviceSerial.getInstance().isRegistered());

        // Leaving the mandatory dialog with the negative button finishes the activity.
        redeem.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keysAreThirteenDigits() {
        assertTrue(DeviceSerial.isValidKey(KEY));
        // Twelve and fourteen digits, and any non-digit, are refused.
        assertFalse(DeviceSerial.isValidKey("123456789012") || DeviceSerial.isValidKey("12345678901234")
                || DeviceSerial.isValidKey("123456789012a"));
    }

    @Test
    public void stateFileRoundTripsOlderVersionsAreReadAndSyncKeysSynced() throws Exception {
        for (int version = 0; version <= 3; version++) {
            // Files of versions 0 to 2 have no trial block, so the stored 25 days apply only to
            // version 3; each version still gives 20, the 30-day trial less the 10 days since the
            // start day.
            writeState(version, today - 10, today, 25, null);
            DeviceSerial licence = restart(true);
            assertEquals(20, licence.getRemainingDays());
            // a file before version 1 has the device's serial made again
            assertEquals(version > 0, "serial-1".equals(licence.getActiveSerial()));
            DataInputStream state = readState();
            // The file is written back in version 3 layout whatever version was read: serial,
            // start day, no sync key, a zero count, one int skipped and version 3.
            assertEquals(licence.getActiveSerial(), state.readUTF());
            assertEquals(today - 10, state.readInt());
            assertFalse(state.readBoolean());
            assertEquals(0, state.readInt());
            state.readInt();
            assertEquals(3, state.readInt());
        }
        // a registered sync key is synced, and the licence server's refusal drops it
        writeState(3, today - 10, today, 20, KEY);
        DeviceSerial licence = restart(true);
        for (int i = 0; i < 200 && licence.isRegistered(); i++) {
            Thread.sleep(10);
        }
        assertFalse(licence.isRegistered());
        DataInputStream state = readState();
        // After the refusal the file is rewritten without the sync key and keeps the serial and
        // start day.
        assertEquals("serial-1", state.readUTF());
        assertEquals(today - 10, state.readInt());
        assertFalse(state.readBoolean());
    }

    @Test
    public void trialDaysCountFromTheStartDayAndNeverGrowBack() throws Exception {
        // Ten days into a 30-day trial leaves 20, and a stored 5 is lower, so 5 is kept: the
        // smaller of the two wins.
        assertEquals(20, trial(today - 10, today, 30));
        assertEquals(5, trial(today - 10, today, 5));
        // the date set back since the last check costs a day
        assertEquals(4, trial(today - 10, today + 2, 5));
        // a date before the start day ends the trial, for good
        assertEquals(0, trial(today + 3, today, 30));
        // A second restart reads the file the first restart wrote back, so the zero has been
        // saved.
        assertEquals(0, restart(true).getRemainingDays());
        assertTrue(DeviceSerial.getInstance().isTrialExpired());
    }

    @Test
    public void aboutTextTellsTheTrialDaysItsEndOrTheRegistration() throws Exception {
        MainActivity activity = Device.home();
        openAbout(activity);
        AboutDictionaryFragment about = (AboutDictionaryFragment) Device.details();
        // getAboutText is read from the current licence each time, so the same fragment shows the
        // new state after each restart or purchase.
        assertEquals("Trial version: 30 days left.", about.getAboutText());
        writeState(3, today - 40, today, 0, null);
        restart(true);
        assertEquals("The trial period is over.", about.getAboutText());
        BillingManager.addPurchase("premium");
        // Checking purchases finds the premium purchase and registers the licence.
        BillingHelper.checkPurchases(activity, activity);
        Device.idle();
        assertEquals("Registered version.", about.getAboutText());
    }

    static ArticleView openAbout(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        // Passes the last drawer row with id 503, the about item.
        activity.onItemClick(drawer, null, drawer.getCount() - 1, 503);
        Device.idle();
        return (ArticleView) ((AboutDictionaryFragment) Device.details()).getView().findViewById(R.id.about_dict);
    }

    static void lookUp(MainActivity activity, String word) {
        // Calls onNewIntent directly rather than through the activity controller, then runs the
        // work it posts.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:?w=" + word)));
        Device.idle();
    }

    /** Lets the licence server's threads answer. */
    static void settle() throws InterruptedException {
        // The sleep gives background threads time to answer, and the idle then runs what they
        // posted to the main thread.
        Thread.sleep(10);
        Device.idle();
    }

    int trial(int startDay, int lastCheckDay, int daysLeft) throws Exception {
        writeState(3, startDay, lastCheckDay, daysLeft, null);
        return restart(true).getRemainingDays();
    }

    /** Drops the licence; with start, reads it again as the app does at its next start. */
    static DeviceSerial restart(boolean start) throws Exception {
        // The static singleton field is cleared by reflection, so the next init builds the licence
        // again from the files.
        Field instance = DeviceSerial.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        if (start) {
            DeviceSerial.init(RuntimeEnvironment.getApplication(), 30, (short) 0, (short) 0, (short) 7);
        }
        return DeviceSerial.getInstance();
    }

    static Cipher cipher(int mode) throws Exception {
        // The MD5 digest of the passphrase gives a 16-byte key, so this is AES-128; the files are
        // read and written with the same key and transformation, which must match DeviceSerial's
        // for the tests to pass.
        byte[] key = MessageDigest.getInstance("MD5").digest("YOUR_STATE_FILE_PASSPHRASE".getBytes());
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    static DataInputStream readState() throws Exception {
        return new DataInputStream(new CipherInputStream(
                RuntimeEnvironment.getApplication().openFileInput(".mssnDatabase2"), cipher(Cipher.DECRYPT_MODE)));
    }

    /** A state file in DeviceSerial's format up to the given version; a sync key is registered. */
    void writeState(int version, int startDay, int lastCheckDay, int daysLeft, String syncKey) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file.
        DataOutputStream out = new DataOutputStream(new CipherOutputStream(RuntimeEnvironment.getApplication()
                .openFileOutput(".mssnDatabase2", 0), cipher(Cipher.ENCRYPT_MODE)));
        out.writeUTF("serial-1");
        out.writeInt(startDay);
        // The sync flag, the int after it and the key make up the whole of a version 0 file.
        out.writeBoolean(syncKey != null);
        out.writeInt(syncKey != null ? 2 : 0);
        if (syncKey != null) {
            out.writeUTF(syncKey);
        }
        // Version 1 and later add a block that holds the version number.
        if (version > 0) {
            out.writeInt(1);
            out.writeInt(version);
            out.writeBoolean(false);
            out.writeLong(0);
        }
        if (version > 1) {
            out.writeUTF("device-1");
        }
        // Version 3 adds the trial block: the start day again, the day of the last check and the
        // days left.
        if (version > 2) {
            out.writeBoolean(false);
            out.writeInt(0);
            out.writeInt(startDay);
            out.writeInt(lastCheckDay);
            out.writeInt(daysLeft);
        }
        // Closing the cipher stream writes the final padded block; without it the file could not
        // be decrypted.
        out.close();
    }
}
