package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/** Shows a short message; the error behind it, if any, goes to the log. */
public class Toaster {

    /**
     * When an error is given, the message must not be null, since its text goes to the log.
     */
    public static void show(Context context, CharSequence message, Throwable error) {
        if (error != null) {
            Log.w("MSDict", message.toString(), error);
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
