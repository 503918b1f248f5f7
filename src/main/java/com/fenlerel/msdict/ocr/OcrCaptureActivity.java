/*
 * Takes one camera frame while the screen is created, releases the camera, and lists the words
 * that TextRecognizer found in that frame. Tapping a word sends MainActivity an ACTION_SEARCH
 * intent with that word as the query and finishes this screen.
 */
package com.fenlerel.msdict.ocr;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.MainActivity;

import java.util.List;

/**
 * Camera search: reads a frame of the camera, offers the words recognized in it, and has
 * MainActivity search the word picked.
 */
public class OcrCaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The width extra is 0 when the starting intent carries none, and CameraSource receives it
		// as it is.
		CameraSource camera = new CameraSource(this, getIntent().getIntExtra("width", 0));
		final List<String> words = new TextRecognizer().detect(camera.takeFrame());
		camera.release();

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, words));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent search = new Intent(Intent.ACTION_SEARCH, null, OcrCaptureActivity.this, MainActivity.class);
				search.putExtra(SearchManager.QUERY, words.get(position));
				// With SINGLE_TOP, a MainActivity already at the top of its task receives the
				// search through onNewIntent, and no second copy is started.
				search.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(search);
				finish();
			}
		});
		setContentView(list);
	}
}
