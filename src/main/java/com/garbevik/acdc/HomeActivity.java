/*
 * Shows one row per title read from the TITLES string resources. A tap starts the activity whose
 * class name is built from the SCREENS entry at the same position. The list is created in code
 * instead of from a layout, and the row position is the only link between a title and the screen
 * it opens.
 */
package com.garbevik.acdc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the playlist screens by their titles and opens the one chosen. Every screen's
 * Up leads back here (R.array.activity_000_classes).
 */
public class HomeActivity extends AppCompatActivity {

	/**
	 * Runs parallel to TITLES: the entry at each position is the screen whose title shows at that
	 * position, so both arrays must keep the same length and order. For example, tapping position
	 * 0 opens com.garbevik.acdc.Audio233264.
	 */
	static final int[] SCREENS = { 233264, 233265, 233266, 233267, 233269, 233270, 233271, 233272, 233273, 233274, 233275, 233276, 233277, 233279, 233280, 233281, 233282, 233283, 233284, 233285, 233286, 233287, 233288 };

	private static final int[] TITLES = {
			R.string.Audio233264_activity_title,
			R.string.Audio233265_activity_title,
			R.string.Audio233266_activity_title,
			R.string.Audio233267_activity_title,
			R.string.Audio233269_activity_title,
			R.string.Audio233270_activity_title,
			R.string.Audio233271_activity_title,
			R.string.Audio233272_activity_title,
			R.string.Audio233273_activity_title,
			R.string.Audio233274_activity_title,
			R.string.Audio233275_activity_title,
			R.string.Audio233276_activity_title,
			R.string.Audio233277_activity_title,
			R.string.Audio233279_activity_title,
			R.string.Audio233280_activity_title,
			R.string.Audio233281_activity_title,
			R.string.Audio233282_activity_title,
			R.string.Audio233283_activity_title,
			R.string.Audio233284_activity_title,
			R.string.Audio233285_activity_title,
			R.string.Audio233286_activity_title,
			R.string.Audio233287_activity_title,
			R.string.Audio233288_activity_title };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Titles are resolved once here, so the list shows the strings of the locale that was
		// active when the activity was created.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < TITLES.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The class is named only as text, so a number without a matching activity
				// compiles and fails only when its row is tapped.
				startActivity(new Intent().setClassName(HomeActivity.this,
						"com.garbevik.acdc.Audio" + SCREENS[position]));
			}
		});
		setContentView(list);
	}
}
