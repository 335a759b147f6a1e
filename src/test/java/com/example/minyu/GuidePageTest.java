/*
 * Robolectric tests of the launcher screen. launch finds the activity that the manifest marks as
 * launcher and takes it through setup. enterButton digs out the button, and the tests check its
 * text and what a click does with and without an active network.
 */
package com.example.minyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuidePageTest {

	/** Starts the activity that the manifest's launcher intent names. */
	static GuidePage launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// resolveActivity gives null when no launcher activity is declared, so a broken manifest
		// fails the test here with NullPointerException.
		String name = app.getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
		// asSubclass throws ClassCastException if the launcher activity is not a GuidePage.
		return Robolectric.buildActivity(Class.forName(name).asSubclass(GuidePage.class), launcher).setup().get();
	}

	static Button enterButton(GuidePage page) {
		ViewGroup content = page.findViewById(android.R.id.content);
		// Relies on the layout: the button must be the first child of the first view inside the
		// content frame.
		return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void launcherShowsGuidePageWithEnterButton() throws Exception {
		assertEquals("进入", enterButton(launch()).getText().toString());
	}

	@Test
	public void enterWithNetworkOpensMinyuActivity() throws Exception {
		GuidePage page = launch();
		enterButton(page).performClick();
		Intent next = shadowOf(page).getNextStartedActivity();
		// The started intent names MinyuActivity, and the guide page finishes itself so it doesn't
		// stay behind.
		assertEquals(MinyuActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(page.isFinishing());
		// The intent the page started is used to build MinyuActivity, which must then load the
		// app_url string in its WebView.
		MinyuActivity minyu = Robolectric.buildActivity(MinyuActivity.class, next).setup().get();
		assertEquals(page.getString(R.string.app_url),
				shadowOf((WebView) minyu.findViewById(R.id.Toweb)).getLastLoadedUrl());
	}

	@Test
	public void enterWithoutNetworkToasts() throws Exception {
		GuidePage page = launch();
		// With no active network info, the click must only show the toast; this must be set before
		// the click.
		shadowOf((ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		enterButton(page).performClick();
		assertEquals("未开启网络连接，请开启!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
