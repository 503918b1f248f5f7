package com.fenlerel.msdict.ocr;

import android.content.Context;

/** Stand-in for the device's camera: its frames show the printed line set as the scene. */
public class CameraSource {
	/** What the camera is pointed at. */
	public static String scene = "The cat sleeps on the house";

	public CameraSource(Context context, int width) {
	}

	public Frame takeFrame() {
		return new Frame(scene);
	}

	public void release() {
	}
}
