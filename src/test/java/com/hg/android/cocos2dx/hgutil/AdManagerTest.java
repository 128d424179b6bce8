/*
 * Drives AdManager's module "banner" through the AdBackendAdMob backend inside a Robolectric
 * activity. The tests check which views land in the activity's layout and which messages reach
 * Unity through UnityHost. Each test starts a fresh Application, configures the Unity object and
 * callback names, and creates the module with init; once the module is disposed, requests for that
 * id send nothing. Every step that changes views is followed by idling the main looper, so that
 * posted work has run before the layout is read.
 */
package com.hg.android.cocos2dx.hgutil;

import static com.hg.android.cocos2dx.hgutil.UnityHost.settings;
import static com.hg.android.cocos2dx.hgutil.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.hg.android.cocos2dx.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

	/**
	 * Backend class given to init by its full name as a string.
	 */
	private static final String BACKEND = "com.hg.android.cocos2dx.hgutil.AdBackendAdMob";
	private Application app;

	@Before
	public void launch() {
		// setup takes the activity through create, start and resume, so its layout exists before
		// init adds the banner's border to it.
		app = Robolectric.buildActivity(Application.class).setup().get();
		// With these names the messages read as "ads.onReceived(banner)": the module id is the
		// argument, and any code follows a "#".
		AdManager.configure("ads", "onReceived", "onFailed", "onPresent", "onDismissed", "onLeave", "onRemoveAd");
	}

	@After
	public void disposeBanner() {
		// Disposing here means no module with id "banner" carries over into the next test. Idling
		// afterwards runs the view removal that dispose leaves on the main looper.
		AdManager.dispose("banner");
		ShadowLooper.idleMainLooper();
	}

	/** The banner's border: what init added last to Application's layout. */
	private RelativeLayout init(HashMap<String, String> settings) {
		// Counting the children first lets the helper check that init added exactly one view. That
		// view then sits at index before, right after the old last child.
		int before = app.getLayout().getChildCount();
		assertTrue(AdManager.init("banner", BACKEND, settings));
		ShadowLooper.idleMainLooper();
		assertEquals(before + 1, app.getLayout().getChildCount());
		return (RelativeLayout) app.getLayout().getChildAt(before);
	}

	private static int imageOf(View view) {
		// Compares by resource id, so tests can check against R.drawable constants instead of
		// bitmaps.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static void tap(View view) {
		// A down and an up at the same point, 10 ms apart, make a click for the view's listeners.
		// Idling afterwards runs anything the click posted.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void initAddsHiddenBorderWithRemoveAdButtonWhenBorderIsOn() {
		// Without border settings the border has two children: the offline image at index 0 and
		// the AdView at index 1. The border stays GONE until an ad is requested.
		RelativeLayout plain = init(settings("admob.banner.id", "unit"));
		assertEquals(View.GONE, plain.getVisibility());
		assertEquals(2, plain.getChildCount());
		assertEquals(R.drawable.offline_banner_320x50, imageOf(plain.getChildAt(0)));
		assertTrue(plain.getChildAt(1) instanceof AdView);
		AdManager.dispose("banner");
		ShadowLooper.idleMainLooper();

		// Turning the border on adds a third child, and index 0 then holds the remove-ad button
		// image.
		RelativeLayout border = init(settings("admob.banner.id", "unit", "admob.border.enabled", "true", "admob.border.size", "10"));
		assertEquals(View.GONE, border.getVisibility());
		assertEquals(3, border.getChildCount());
		assertEquals(R.drawable.remove_ads_button, imageOf(border.getChildAt(0)));
	}

	@Test
	public void requestAdShowsBannerAndAnswersReceivedOrFailedWithOfflineBanner() {
		RelativeLayout border = init(settings("admob.banner.id", "unit"));
		// The answer is already there right after the call. The border becomes visible, and the
		// offline image at index 0 is hidden because an ad arrived.
		AdManager.requestAd("banner");
		assertEquals(List.of("ads.onReceived(banner)"), messages());
		assertEquals(View.VISIBLE, border.getVisibility());
		assertEquals(View.GONE, border.getChildAt(0).getVisibility());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Once the active network reports disconnected Wi-Fi, the next request fails with code 2
		// and the offline image is shown in place of the ad.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		AdManager.requestAd("banner");
		assertEquals("ads.onFailed(banner#2)", messages().get(1));
		assertEquals(View.VISIBLE, border.getChildAt(0).getVisibility());
	}

	@Test
	public void setupWithoutUsableAdUnitIdFailsAsInvalidRequest() {
		// Only a tablet id is set, so there is no banner id here. The second setup gives an empty
		// banner id instead, and both requests fail with the same code 4.
		init(settings("admob.tablet.id", "unit"));
		AdManager.requestAd("banner");
		AdManager.dispose("banner");
		ShadowLooper.idleMainLooper();
		init(settings("admob.banner.id", ""));
		AdManager.requestAd("banner");
		assertEquals(List.of("ads.onFailed(banner#4)", "ads.onFailed(banner#4)"), messages());
	}

	@Test
	public void setAdVisibilityHidesAndShowsAgainAndSizesArePixels() {
		RelativeLayout border = init(settings("admob.banner.id", "unit"));
		float density = app.getResources().getDisplayMetrics().density;
		// Sizes are in pixels: (int)(dp * density). At density 2, for example, this would be 640
		// by 100.
		assertEquals((int) (320 * density), AdManager.getAdWidth("banner"));
		assertEquals((int) (50 * density), AdManager.getAdHeight("banner"));
		// An unknown id gives 0 and does not fail.
		assertEquals(0, AdManager.getAdWidth("unknown"));
		assertEquals(0, AdManager.getAdHeight("unknown"));

		AdManager.requestAd("banner");
		// Hiding and showing again send no message, so the received callback stays the only entry.
		AdManager.setAdVisibility("banner", false);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, border.getVisibility());
		AdManager.setAdVisibility("banner", true);
		assertEquals(View.VISIBLE, border.getVisibility());
		assertEquals(List.of("ads.onReceived(banner)"), messages());
	}

	@Test
	public void removeAdButtonClicksSpinsAndIsReenabledOrRemoved() {
		RelativeLayout border = init(settings("admob.banner.id", "unit", "admob.border.enabled", "true", "admob.border.size", "10"));
		AdManager.requestAd("banner");
		View button = border.getChildAt(0);
		// The tap goes out as onRemoveAd, the second message after the received callback.
		tap(button);
		assertEquals("ads.onRemoveAd(banner)", messages().get(1));

		// While the animation runs, the button shows the spinner drawable and taps are ignored, so
		// the count stays at 2.
		AdManager.startRemoveAdButtonAnimation("banner");
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.remove_ads_spinner, imageOf(button));
		tap(button);
		assertEquals(2, messages().size());

		// Stopping with true restores the button image and makes taps count again, which adds the
		// third message.
		AdManager.stopRemoveAdButtonAnimation("banner", true);
		ShadowLooper.idleMainLooper();
		assertEquals(R.drawable.remove_ads_button, imageOf(button));
		tap(button);
		assertEquals(3, messages().size());

		AdManager.startRemoveAdButtonAnimation("banner");
		// Stopping with false hides the button instead.
		AdManager.stopRemoveAdButtonAnimation("banner", false);
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, button.getVisibility());
	}

	@Test
	public void disposeRemovesBannerView() {
		RelativeLayout border = init(settings("admob.banner.id", "unit"));
		// After dispose the border is detached from the layout, and requestAd for the same id
		// sends no message.
		AdManager.dispose("banner");
		ShadowLooper.idleMainLooper();
		assertNull(border.getParent());
		AdManager.requestAd("banner");
		assertTrue(messages().isEmpty());
	}

	@Test
	@Config(qualifiers = "w800dp-h1280dp-xhdpi")
	public void wideScreenPicksLeaderboardThroughPublisherView() {
		// The configured screen of 800 dp at xhdpi (density 2) picks the leaderboard size: 728 dp
		// becomes 1456 pixels and 90 dp becomes 180. admob.use.dfp makes the ad view a
		// PublisherAdView.
		RelativeLayout border = init(settings("admob.banner.id", "phone", "admob.leaderboard.id", "wide", "admob.use.dfp", "true"));
		assertEquals(728 * 2, AdManager.getAdWidth("banner"));
		assertEquals(90 * 2, AdManager.getAdHeight("banner"));
		assertEquals(R.drawable.offline_banner_728x90, imageOf(border.getChildAt(0)));
		assertTrue(border.getChildAt(1) instanceof PublisherAdView);
		AdManager.requestAd("banner");
		assertEquals(List.of("ads.onReceived(banner)"), messages());
	}
}
