package com.garbevik.acdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

	/** The base as a screen uses it, with the hooks every screen returns. */
	public static class Screen extends AndromoActivity {
		private static final ActivityHelper helper = new ActivityHelper();

		protected String getActivityTitleForAnalytics() { return getString(R.string.Audio233264_activity_title); }
		protected String getActivityTypeForAnalytics() { return "Audio"; }
		protected boolean getHandleCustomWindowColor() { return false; }
		public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
		protected boolean isDetailActivity() { return false; }
		protected boolean isParentReachable() { return helper.isReachable(this, "material"); }
		protected boolean isToolbarEnabled() { return true; }
		protected void setContentView() { setContentView(R.layout.audio_main); }

		@Override
		public void onCreate(android.os.Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setToolbarTitle(R.string.Audio233264_activity_title);
		}
	}

	@Test
	public void toolbarShowsTheTitleAndUpLeadsBackToTheLauncher() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		assertEquals(screen.getString(R.string.Audio233264_activity_title), screen.getSupportActionBar().getTitle());
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);

		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
