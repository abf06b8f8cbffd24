/*
 * Opens the launcher and checks that its list holds 23 entries, with Audio233264's title first and
 * Audio233288's last. It also checks that tapping row 12 starts the Audio233277 activity.
 */
package com.garbevik.acdc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void listsTheScreensAndOpensTheOneTapped() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ListView list = home.findViewById(android.R.id.list);
		assertEquals(23, list.getAdapter().getCount());
		assertEquals(home.getString(R.string.Audio233264_activity_title), list.getAdapter().getItem(0));
		assertEquals(home.getString(R.string.Audio233288_activity_title), list.getAdapter().getItem(22));

		// Position and id are both 12; the view argument is null because the click listener only
		// needs the position.
		list.performItemClick(null, 12, 12);
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals("com.garbevik.acdc.Audio233277", started.getComponent().getClassName());
	}
}
