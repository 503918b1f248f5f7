package com.fenlerel.msdict.ocr;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the text recognizer: the words of a frame's text, each once, in order. */
public class TextRecognizer {

	public List<String> detect(Frame frame) {
		List<String> words = new ArrayList<String>();
		for (String word : frame.text.split("[^\\p{L}'-]+")) {
			if (word.length() > 0 && !words.contains(word)) {
				words.add(word);
			}
		}
		return words;
	}
}
