/*
 * A started service that runs two steps on background threads, each posting its outcome to the
 * main thread. START is accepted only when the service is not running; it sends a HEAD request for
 * the current dictionary's archive and passes the size to MainActivity.showDownloadWarning while
 * the service stays running. RESUME is accepted only while running and not downloading; it streams
 * the archive into ContentManager.install and then shows the ready dialog. STOP, a failure in
 * either step, or the end of RESUME clears both flags and stops the service. Screens read the
 * static flags to learn the state.
 */
package com.fenlerel.msdict.viewer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.content.ContentManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the whole current dictionary from the download server (the "download_server"
 * setting): START asks for its size and has MainActivity ask the user, RESUME downloads and
 * installs it, STOP gives up.
 */
public class DownloadService extends Service {
    /**
     * running lasts from START until STOP, a failure or the end of the download; downloading marks
     * the RESUME step within that span.
     */
    private static boolean running;
    private static boolean downloading;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static boolean isRunning() {
        return running;
    }

    public static boolean isDownloading() {
        return downloading;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns.
        String action = intent == null ? null : intent.getAction();
        // Read once on the main thread and captured by the threads, so a step works on the
        // dictionary that was current when its command arrived.
        final String id = ContentManager.from(this).getCurrentDictionaryId();
        if ("com.fenlerel.msdict.START".equals(action) && !running) {
            running = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection connection = open(id);
                        // HEAD fetches only the headers, so the size is known without downloading
                        // the archive.
                        connection.setRequestMethod("HEAD");
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException(connection.getResponseMessage());
                        }
                        // This is -1 when the server sends no length, and the warning receives it
                        // unchanged.
                        final long size = connection.getContentLengthLong();
                        connection.disconnect();
                        finish(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.getInstance().showDownloadWarning(size);
                            }
                        }, false);
                    } catch (IOException e) {
                        fail(e);
                    }
                }
            }.start();
        } else if ("com.fenlerel.msdict.RESUME".equals(action) && running && !downloading) {
            downloading = true;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // There is no status check here, because getInputStream throws an
                        // IOException on an error response, and the catch passes it to fail.
                        HttpURLConnection connection = open(id);
                        InputStream in = connection.getInputStream();
                        // The try ensures the stream is closed even when install throws.
                        try {
                            ContentManager.from(DownloadService.this).install(id, in);
                        } finally {
                            in.close();
                        }
                        finish(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.getInstance().showDownloadReadyDialog();
                            }
                        }, true);
                    } catch (IOException e) {
                        fail(e);
                    }
                }
            }.start();
        } else if ("com.fenlerel.msdict.STOP".equals(action)) {
            // STOP is honoured in any state and clears both flags, so a later START is accepted
            // again.
            running = false;
            downloading = false;
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private HttpURLConnection open(String id) throws IOException {
        String server = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("download_server", getString(R.string.download_server_url));
        // The address is the server setting, or the built-in URL when the setting is absent,
        // followed directly by the id and ".zip"; for example, a server ending in "/dicts/" and
        // the id "en" give ".../dicts/en.zip".
        return (HttpURLConnection) new URL(server + id + ".zip").openConnection();
    }

    /** Runs the step's result on the main thread; the last step ends the service. */
    private void finish(final Runnable result, final boolean last) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Flags are cleared and the service is stopped before the result runs, so a screen
                // that the result opens sees the service as no longer running.
                if (last) {
                    running = false;
                    downloading = false;
                    stopSelf();
                }
                result.run();
            }
        });
    }

    /**
     * A failure in either step, START included, ends the whole run and shows the error in a toast.
     */
    private void fail(final IOException error) {
        finish(new Runnable() {
            @Override
            public void run() {
                Toaster.show(DownloadService.this, getString(R.string.msg_download_failed), error);
            }
        }, true);
    }
}
