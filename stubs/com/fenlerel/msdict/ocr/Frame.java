package com.fenlerel.msdict.ocr;

/** Stand-in for a camera frame: the text printed on what the camera sees. */
public class Frame {
	final String text;

	Frame(String text) {
		this.text = text;
	}
}
