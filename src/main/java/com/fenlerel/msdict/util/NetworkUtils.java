/*
 * Answers whether the device is online by asking ConnectivityChecker, adding nothing.
 */
package com.fenlerel.msdict.util;

import android.content.Context;

import com.fenlerel.msdict.device.ConnectivityChecker;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return ConnectivityChecker.isConnected(context);
    }
}
