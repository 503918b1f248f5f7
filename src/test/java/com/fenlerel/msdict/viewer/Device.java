package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.device.DeviceSerial;
import com.fenlerel.msdict.device.DeviceSettings;
import com.fenlerel.msdict.viewer.content.ContentManager;
import com.fenlerel.msdict.viewer.content.RedeemManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device's part: starts MainActivity, grants what the user allows, runs the loopers. */
public class Device {
    /**
     * The controller of the last launch. details(), windows() and screenshot() read it, so each
     * needs a launch first, and a new launch replaces it.
     */
    static ActivityController<MainActivity> controller;

    /** Starts the activity from the intent and grants the storage permission when it is asked for. */
    public static MainActivity launch(Intent intent) {
        // Reset before the activity is built: tests share one class loader, so statics left by an
        // earlier test would otherwise reach this start.
        freshProcess();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Work posted during setup runs first, so a permission request made from it is seen by the
        // check below.
        idle();
        MainActivity activity = controller.get();
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            // the permission screen covers the activity while the user allows it
            controller.pause();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Robolectric shows no permission screen, so the granted result is handed to the
            // activity directly, between pause and resume as on a device.
            activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            controller.resume();
        }
        idle();
        return activity;
    }

    /** Starts the app from the launcher and accepts the licence agreement: the home screen. */
    public static MainActivity home() {
        MainActivity activity = launch(launcherIntent());
        // The licence dialog must be the latest dialog after launch; if no dialog was shown,
        // dialog() gives null and this throws.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return activity;
    }

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        // Null before any dialog is shown; a ClassCastException if the latest dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The screen in the details pane. */
    public static Fragment details() {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /**
     * A new process: the app's static state as at its start (tests share one class loader), with
     * the shared storage mounted as on a device.
     */
    static void freshProcess() {
        ContentManager.reset(null);
        RecentWords.release();
        MSDictApp.debugMode = MSDictApp.remoteConfigFetched = MSDictApp.purchasesChecked = false;
        MSDictApp.buyScreenShown = MSDictApp.premium = false;
        MSDictApp.articleCounter = MSDictApp.interstitialCounter = MSDictApp.WotdRequest.retryCount = 0;
        DeviceSerial.listener = null;
        SmartAdBanner.facebookAds.clear();
        set(MSDictApp.class, "remoteConfigTime", System.currentTimeMillis());
        set(MSDictApp.class, "visibleActivities", 0);
        set(MainActivity.class, "_instance", null);
        set(DeviceSerial.class, "instance", null);
        set(DeviceSettings.class, "instance", null);
        set(SearchResultsView.class, "searchAdapter", new SearchResultsAdapter());
        set(RateHelper.class, "shown", false);
        set(DownloadService.class, "running", false);
        set(DownloadService.class, "downloading", false);
        set(RedeemManager.class, "instance", null);
        set(AppDataManager.class, "instance", null);
        set(AppStateManager.class, "instance", null);
        set(BillingManager.class, "setupDone", false);
        try {
            // The set is cleared in place, not replaced through set(), so the object the class
            // holds stays the same.
            Field purchases = BillingManager.class.getDeclaredField("purchases");
            purchases.setAccessible(true);
            ((Set<?>) purchases.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Static fields only, as the receiver is null. A renamed or missing field ends in an
     * AssertionError, so every test fails at once rather than keeping stale state.
     */
    private static void set(Class<?> owner, String name, Object value) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a file of the data folder, which wins over the shipped asset (before the start). */
    public static void writeData(String path, String content) throws IOException {
        // The data folder is read at start, so a file written after launch counts only from the
        // next launch. mkdirs makes nested folders such as "1-enes".
        File file = new File(ContentManager.from(RuntimeEnvironment.getApplication()).getDataDir(), path);
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(content);
        writer.close();
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs every looper until none has work left; a looper that has quit runs nothing. */
    public static void idle() {
        boolean busy = true;
        while (busy) {
            busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // A quit looper is left out: a message still in its queue never runs, and counting
                // it as busy would never end the loop.
                if (!quit(looper)) {
                    // A background looper runs on its own thread: its idle() also waits for the
                    // message it is running, which its isIdle() does not count.
                    busy |= !shadowOf(looper).isIdle();
                    shadowOf(looper).idle();
                }
            }
            // Loopers later in the pass can post to the main looper after its turn, so it is
            // checked again. The pass repeats until nothing is pending anywhere.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
        }
    }

    private static boolean quit(Looper looper) {
        try {
            // Reads a private field of the framework class; the AssertionError shows when the
            // Android version in use lacks it.
            Field quitting = MessageQueue.class.getDeclaredField("mQuitting");
            quitting.setAccessible(true);
            return (Boolean) quitting.get(looper.getQueue());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The windows on show: the activity's, then each dialog's that shows. */
    public static List<View> windows() {
        List<View> windows = new ArrayList<View>();
        // The activity comes first, so screenshot() draws it beneath the dialogs.
        windows.add(controller.get().getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // getShownDialogs() keeps dialogs that were dismissed later; only those still showing
            // count.
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        return windows;
    }

    /** The texts on show in all windows. */
    public static List<String> texts() {
        List<String> texts = new ArrayList<String>();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown() also checks the ancestors, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out. The order is depth first, window by window.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the windows, dialogs centred over the activity, into a PNG file. */
    public static void screenshot(File file) throws IOException {
        View screen = controller.get().getWindow().getDecorView();
        // The activity's window must already be laid out: createBitmap throws on a width or height
        // of 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows()) {
            // save/restore keeps one dialog's translation from moving the next window.
            canvas.save();
            if (window != screen) {
                // A half-dark veil of 128 out of 255 goes under each dialog; two dialogs darken
                // the activity twice.
                canvas.drawARGB(128, 0, 0, 0);
                // Centres the dialog. For example, a screen 480 wide and a dialog 400 wide give an
                // x offset of 40.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            }
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
