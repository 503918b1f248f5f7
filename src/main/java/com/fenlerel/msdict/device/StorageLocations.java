package com.fenlerel.msdict.device;

import android.content.Context;
import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

public class StorageLocations {

	/** The shared storage's root when it is mounted; a read-only one counts unless writableOnly. */
	public static List<String> getDirs(Context context, boolean writableOnly) {
		// Holds at most one entry. It is empty when storage is unmounted, or mounted read-only
		// while writableOnly is set.
		List<String> dirs = new ArrayList<String>();
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)
				|| (!writableOnly && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
			dirs.add(Environment.getExternalStorageDirectory().getPath());
		}
		return dirs;
	}
}
