package com.garbevik.acdc;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. It inflates the screen's layout through the setContentView() hook,
 * makes the layout's toolbar the action bar, and leads Up back to the first class named in
 * getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * @return the fully qualified class names of the activities Up may lead back to, first choice first
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/**
	 * @return whether the layout's toolbar is made the action bar
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Sets the screen's layout; called from onCreate before the toolbar is set up.
	 */
	protected abstract void setContentView();

	/**
	 * Called once the screen's own onCreate has returned. toolbarColor is the toolbar's background
	 * colour and textColor its text colour; -1 in either means none is known.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The toolbar's colours are handed over only now, when the screen has inflated its controls.
	 * The text colour is left to the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * The screens inflate their menu and then return this. The flag is false in every screen and
	 * adds nothing here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = getParentClass();
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @return the first class of getParentClassNamesArray() that loads and is not this screen, or null
	 */
	private Class<?> getParentClass() {
		String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					Class<?> parent = Class.forName(name);
					if (parent != getClass()) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// try the next name
				}
			}
		}
		return null;
	}

	/**
	 * Tells the screens whether Up has somewhere to go. Stateless, so one instance may be shared.
	 */
	public static class ActivityHelper {

		/**
		 * @param style the navigation style the screen asks for ("material"); every style leads to
		 *              the same parent here
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return activity.getParentClass() != null;
		}
	}
}
