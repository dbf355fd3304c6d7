/*
 * Drives MainActivity under Robolectric on a device that has an accelerometer and a magnetometer,
 * feeding it sensor events and GPS fixes through the shadowed system services. Each test then
 * checks the texts, dial image, window flags and listener registrations the activity shows in
 * return. addSensors runs before each test, so both sensors are present before any activity is
 * built. Tests that change the device, by removing the magnetometer or turning GPS off, do so
 * before building. Location work posted to the main looper is seen only after the looper is idled,
 * which fix does for every fix.
 */
package com.galravex.thebestcompassen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app
			.getSystemService(Context.SENSOR_SERVICE);
	private final LocationManager gps = (LocationManager) app
			.getSystemService(Context.LOCATION_SERVICE);
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	@Before
	public void addSensors() {
		shadowOf(sensors).addSensor(accelerometer);
		shadowOf(sensors).addSensor(magnetometer);
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Every event carries the same timestamp of 1, and the values are passed to listeners in the
	 * order given, for example x, y, z.
	 */
	private void send(Sensor sensor, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(values).setTimestamp(1).build());
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Negative latitude and longitude stand for south and west, which the position test reads back
	 * as the S and W prefixes.
	 */
	private void fix(double lat, double lng, double alt) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAltitude(alt);
		// Stamps the fix with the shadowed clock's present time, so each fix is as new as the
		// moment it is sent.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps).simulateLocation(location);
		// simulateLocation alone leaves the delivery queued on the main looper, and idling runs it
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsDialAndBannerFullScreenInPortrait() {
		MainActivity activity = start();
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		RelativeLayout compassView = activity.findViewById(R.id.compassView);
		// The dial image must be the first child of compassView.
		assertSame(activity.myView, compassView.getChildAt(0));
		assertEquals(R.drawable.compass, shadowOf(activity.myView.getDrawable()).getCreatedFromResId());
		LinearLayout layout = activity.findViewById(R.id.Layout1);
		// The banner is expected as the last child of Layout1, and isLoading is true only once
		// loadAd has been called on it.
		AdView banner = (AdView) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals(activity.getString(R.string.ad_unit_id), banner.getAdUnitId());
		assertSame(AdSize.BANNER, banner.getAdSize());
		assertTrue(banner.isLoading());
	}

	@Test
	public void headingShowsCompassPointAndTurnsDialBack() {
		MainActivity activity = start();
		send(accelerometer, 0, 0, 9.8f);
		send(magnetometer, -15, 15, -40);
		assertEquals("Northeast:45°", text(activity, R.id.textDirection));
		final float[] turned = new float[1];
		// The canvas overrides rotate to capture the angle the dial is drawn at; the small bitmap
		// is only a drawing target.
		activity.myView.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
			@Override
			public void rotate(float degrees) {
				turned[0] = degrees;
			}
		});
		// The dial turns against the heading, so a 45° heading draws at -45°.
		assertEquals(-45, turned[0], 0.01);
		send(magnetometer, 0, 22, -40);
		assertEquals("North:360°", text(activity, R.id.textDirection));
	}

	@Test
	public void everyHeadingFallsIntoItsSector() throws Exception {
		MainActivity activity = start();
		// Looked up by reflection with setAccessible, so the method need not be public; the second
		// argument is passed as 0 in every case.
		Method updatedirection = MainActivity.class.getDeclaredMethod("updatedirection",
				float.class, float.class);
		updatedirection.setAccessible(true);
		// The cases pin the sector edges: 22.4 is North and 22.5 is Northeast, while 67.5 stays
		// Northeast and 67.6 is East. Degrees are shown cut down, so 67.6 shows 67. 0 shows as
		// 360, and -22.5 wraps to 337.5 and shows Northwest:337.
		Object[][] cases = { { 0f, "North:360°" }, { 22.4f, "North:22°" },
				{ 22.5f, "Northeast:22°" }, { 67.5f, "Northeast:67°" }, { 67.6f, "East:67°" },
				{ 112.5f, "East:112°" }, { 157.5f, "Southeast:157°" }, { 202.5f, "South:202°" },
				{ 247.5f, "Southwest:247°" }, { 292.5f, "West:292°" },
				{ -22.5f, "Northwest:337°" }, { 337.6f, "North:337°" } };
		for (Object[] c : cases) {
			updatedirection.invoke(activity, c[0], 0f);
			assertEquals("heading " + c[0], c[1], text(activity, R.id.textDirection));
		}
	}

	@Test
	public void tiltShowsAbsolutePitchRounded() {
		MainActivity activity = start();
		send(magnetometer, 0, 22, -40);
		// pitch -12.6 degrees
		send(accelerometer, 0, 2.1378f, 9.564f);
		// Tilt is the size of the pitch, rounded to the nearest degree, so -12.6 shows 13 and 12.4
		// shows 12.
		assertEquals("Tilt: 13°", text(activity, R.id.textHorizon));
		// pitch 12.4 degrees
		send(accelerometer, 0, -2.1046f, 9.5714f);
		assertEquals("Tilt: 12°", text(activity, R.id.textHorizon));
	}

	@Test
	public void missingMagnetometerSaysNoCompass() {
		// Removed before start so the activity finds only the accelerometer.
		shadowOf(sensors).removeSensor(magnetometer);
		MainActivity activity = start();
		String nocompass = app.getString(R.string.nocompass);
		assertEquals(nocompass, ShadowToast.getTextOfLatestToast());
		send(accelerometer, 0, 0, 9.8f);
		assertEquals(nocompass, text(activity, R.id.textHorizon));
		assertEquals("", text(activity, R.id.textDirection));
	}

	@Test
	public void positionShowsEachFixInDegreesMinutesSeconds() {
		MainActivity activity = start();
		assertEquals(app.getString(R.string.gpsconnecting), text(activity, R.id.myLocationText));
		fix(31.2345, -121.5, 12.9);
		// 31.2345° gives 0.2345 × 60 = 14.07 minutes, so 14', and 0.07 × 60 = 4.2 seconds, so 4".
		assertEquals("N 31°14'4\", W 121°30'0\"", text(activity, R.id.myLocationText));
		// Altitude is cut toward zero, so 12.9 shows 12 and -3.7 shows -3.
		assertEquals("Altitude:12 m", text(activity, R.id.textAltitude));
		// Advances the shadowed clock two seconds, so the second fix is stamped later than the
		// first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		fix(-33.5, 151.25, -3.7);
		assertEquals("S 33°30'0\", E 151°15'0\"", text(activity, R.id.myLocationText));
		assertEquals("Altitude:-3 m", text(activity, R.id.textAltitude));
	}

	@Test
	public void gpsOffShowsLatUntilTurnedOnWhileAway() {
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.setup();
		MainActivity activity = controller.get();
		assertEquals(app.getString(R.string.lat), text(activity, R.id.myLocationText));
		// With GPS off, no location listener is registered at all.
		assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
		controller.pause();
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		controller.resume();
		assertEquals(app.getString(R.string.gpsconnecting), text(activity, R.id.myLocationText));
		// Turning GPS on while paused must lead to exactly one GPS listener after resume, not to a
		// second one.
		assertEquals(1, shadowOf(gps).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		fix(31.2345, -121.5, 12.9);
		assertEquals("N 31°14'4\", W 121°30'0\"", text(activity, R.id.myLocationText));
	}

	@Test
	public void watchdogReportsNoFixWithinTenSecondsOnly() throws Exception {
		MainActivity silent = start();
		// Sleeps on the wall clock, not the looper's clock, then runs whatever the main looper has
		// queued.
		Thread.sleep(10500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.signalfault), text(silent, R.id.myLocationText));
		assertEquals("", text(silent, R.id.textAltitude));

		MainActivity fixed = start();
		// A single fix before the wait must keep the signalfault text away, so the altitude from
		// that fix is still shown.
		fix(1, 1, 1);
		Thread.sleep(10500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Altitude:1 m", text(fixed, R.id.textAltitude));
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleShowsItsOwnDial() {
		MainActivity activity = start();
		assertEquals(R.drawable.compass_n, shadowOf(activity.myView.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void pauseStopsListeningAndResumeListensAgain() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
				.setup();
		MainActivity activity = controller.get();
		controller.pause();
		assertFalse(shadowOf(sensors).hasListener(activity));
		assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
		controller.resume();
		// The activity itself is the sensor listener and must be registered again for both
		// sensors.
		assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
		assertTrue(shadowOf(sensors).hasListener(activity, magnetometer));
		assertEquals(1, shadowOf(gps).getLocationUpdateListeners().size());
	}
}
