/*
 * Runs a full-screen portrait compass screen. It turns a compass image to the device heading and
 * shows the heading, tilt, coordinates and altitude, with a banner ad added to a layout. onCreate
 * builds the views and looks up the sensors and the location provider. onResume registers the
 * accelerometer and magnetic sensors and, when GPS is enabled, requests location updates and
 * starts a ten-second timer thread; onPause removes these registrations. Each sensor event goes to
 * onSensorChanged, which stores the azimuth in rotationAngle for MyView to draw, while location
 * fixes go through updateLocation.
 */
package com.galravex.thebestcompassen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

/**
 * Serves as its own sensor listener and as the Runnable for the GPS timeout thread started in
 * onResume.
 */
public class MainActivity extends Activity implements SensorEventListener,
		Runnable {

	private TextView textDirection;

	private SensorManager mSensorManager;
	private Sensor mSensor, aSensor;
	private DisplayMetrics dm;

	TextView myLocationText;
	MyView myView;
	/**
	 * Heading in degrees, written by onSensorChanged and read by MyView.onDraw on each redraw.
	 */
	float rotationAngle;
	FrameLayout frame;
	Handler handler;

	int altint;

	LocationManager locationManager;
	LocationListener locationListener;

	float[] accelerometerValues = new float[3];
	float[] magneticFieldValues = new float[3];
	String provider = null;
	Criteria criteria;
	/**
	 * Filled in by MyView on its first draw, with its bounds fixed to the view size at that
	 * moment.
	 */
	private Drawable draw = null;
	private AdView mAdView;
	private TextView textHorizon, textAltitude;
	int i = 0;
	boolean oldSensor = false;
	/**
	 * Set by the location listener on the first fix, and read by the timer thread to decide
	 * whether to report a fault.
	 */
	boolean connectGPS = false;
	/**
	 * Set by the timer thread only when it has reported a missing fix.
	 */
	boolean timeUp = false;
	Thread th;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The framework requires window features to be requested before setContentView, so this
		// call must stay above it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); // No Title
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// updatedirection repeats this same check on every sensor event.
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		LinearLayout layout = (LinearLayout) findViewById(R.id.Layout1);

		// Create the adView
		mAdView = new AdView(this);
		mAdView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
		mAdView.setAdSize(AdSize.BANNER);

		// Add the AdView to the view hierarchy.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(mAdView, params);

		// Start loading the ad in the background.
		AdRequest adRequest = new AdRequest.Builder().build();

		mAdView.loadAd(adRequest);

		textDirection = (TextView) findViewById(R.id.textDirection);
		myLocationText = (TextView) findViewById(R.id.myLocationText);
		textHorizon = (TextView) findViewById(R.id.textHorizon);
		textAltitude = (TextView) findViewById(R.id.textAltitude);

		frame = (FrameLayout) findViewById(R.id.frame);
		RelativeLayout compassView = (RelativeLayout) findViewById(R.id.compassView);

		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		myView = new MyView(this);

		Locale locale = Locale.getDefault();
		// Only a "zh" language code selects the compass_n image; every other locale gets the
		// default compass image.
		boolean mChinese = TextUtils.equals(locale.getLanguage(), "zh");
		myView.setImageResource(mChinese ? R.drawable.compass_n : R.drawable.compass);

		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		compassView.addView(myView, param);

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		aSensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Only a toast is shown and the activity keeps running; onSensorChanged then writes the
		// same message into the horizon label.
		if (aSensor == null || mSensor == null) {
			Toast.makeText(MainActivity.this, R.string.nocompass,
					Toast.LENGTH_SHORT).show();
		}

		locationManager = (LocationManager) this
				.getSystemService(Context.LOCATION_SERVICE);

		criteria = new Criteria();
		// get the optimal Location Provider
		criteria.setAccuracy(Criteria.ACCURACY_FINE);// fine accuracy
		criteria.setAltitudeRequired(true);
		// Passing true limits the choice to enabled providers; the same criteria are used again in
		// onResume.
		provider = locationManager.getBestProvider(criteria, true);

		if (locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

			// show the last known location until a fresh fix arrives
			Location l = locationManager.getLastKnownLocation(provider);

			updateLocation(l);

		} else {
			myLocationText.setText(getString(R.string.lat));
		}

		// define a listener to used for the updates
		locationListener = new LocationListener() {

			// called when the listener is notified with a location update
			@Override
			public void onLocationChanged(Location location) {
				// The fix is shown first; setting connectGPS then makes a pending timer thread
				// skip its fault message.
				updateLocation(location);
				connectGPS = true;
				if (timeUp && th != null) {
					th = null;
				}
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}
		};

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both sensors feed the same onSensorChanged, which tells them apart by sensor type.
		mSensorManager.registerListener(this, aSensor,
				SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mSensor,
				SensorManager.SENSOR_DELAY_NORMAL);

		if (locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			myLocationText.setText(R.string.gpsconnecting);
			// pick the provider again, as GPS may have been off when the activity was created
			provider = locationManager.getBestProvider(criteria, true);
			// updates at most once per second, with no minimum distance
			locationManager.requestLocationUpdates(provider, 1000, 0,
					locationListener);
			// The handler is created here on the main thread, so handleMessage runs on the UI
			// thread and can change views, which the timer thread must not do directly.
			handler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 257) {
						myLocationText.setText(R.string.signalfault);
						textAltitude.setText("");
					}

					super.handleMessage(msg);
				}

			};

			// A new timer thread is started on each resume while GPS is enabled.
			th = new Thread(this);
			th.start();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregistering this listener without naming a sensor removes both sensor registrations at
		// once.
		mSensorManager.unregisterListener(this);
		// removed whether or not GPS is still on, as it may have been switched off since resume
		locationManager.removeUpdates(locationListener);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			// The event's values array is copied, as the framework may reuse it for the next event.
			magneticFieldValues = event.values.clone();
		}
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerometerValues = event.values.clone();
		}

		// getOrientation fills azimuth, pitch and roll in radians; only the first two are
		// converted and used.
		final float[] values = new float[3];
		final float[] r = new float[9];
		// The newest reading of each sensor is combined, so an event from either sensor recomputes
		// the orientation with the latest value kept from the other.
		SensorManager.getRotationMatrix(r, null, accelerometerValues,
				magneticFieldValues);
		SensorManager.getOrientation(r, values);
		// After conversion the azimuth lies between -180 and 180 degrees; updatedirection maps it
		// into the range 0 to 360.
		values[0] = (float) Math.toDegrees(values[0]);
		values[1] = (float) Math.toDegrees(values[1]);

		rotationAngle = values[0];

		if (aSensor == null || mSensor == null) {
			textHorizon.setText(R.string.nocompass);
		} else {
			updatedirection(values[0], values[1]);
		}

		// Requests a redraw, so MyView.onDraw picks up the new rotationAngle.
		myView.invalidate();
	}

	// we update the location here based on location changes
	private void updateLocation(Location location) {
		if (location != null) {
			
			double lat = location.getLatitude();

			double lng = location.getLongitude();
			final double alt = location.getAltitude();
			
			// the hemisphere label carries the sign
			String labelLati = getLocationString(Math.abs(lat));
			// A latitude of exactly 0 gets the north label, and the same holds for a longitude of
			// 0 with east.
			if(lat >= 0.0d){
				labelLati = getString(R.string.location_north) + labelLati;  
		    }else{  
		    	labelLati = getString(R.string.location_south) + labelLati;  
		    }  
			
			String labelLongt = getLocationString(Math.abs(lng));
			if(lng >= 0.0d){
				labelLongt = getString(R.string.location_east) + labelLongt;  
		    }else{  
		    	labelLongt = getString(R.string.location_west) + labelLongt;  
		    }  


			myLocationText.setText(labelLati + labelLongt);
			// The cast truncates toward zero, so 12.9 m is shown as 12 and -3.7 m as -3.
			altint = (int) alt;
			textAltitude.setText(getString(R.string.altitude) + ":" + altint
					+ getString(R.string.meter));

		} else {
			myLocationText.setText(R.string.gpsconnecting);
		}
	}

	/**
	 * Converts non-negative decimal degrees to whole degrees, minutes and seconds, truncating the
	 * seconds; for 45.75, du is 45 and 0.75*3600 gives 2700, so fen is 45, miao is 0 and the
	 * result is 45°45'0".
	 */
	private String getLocationString(double input) {

		int du = (int) input;
		int fen = (int) ((input - du) * 3600) / 60;
		int miao = (int) ((input - du) * 3600) % 60;
		return String.valueOf(du) + "°" + String.valueOf(fen) + "'"
				+ String.valueOf(miao) + "\"";
	}

	private void updatedirection(float directionAngle, float horizonAngle) {

		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Moves the azimuth into (0, 360]; for example -90 becomes 270, which falls in the west
		// sector, and 0 becomes 360, which reads as north.
		if (directionAngle <= 0)
			directionAngle += 360;
		int intAngle = (int) directionAngle;

		// Each sector is 45 degrees wide and centred on a compass point, and every heading
		// matches one of them: 22.5 degrees counts as northeast, and every other boundary belongs
		// to the sector below it.
		if (directionAngle > 0 && directionAngle < 22.5
				|| (directionAngle > 337.5 && directionAngle <= 360)) {
			textDirection.setText(R.string.north);
			textDirection.append(":" + intAngle + "°");
		} else if (directionAngle >= 22.5 && directionAngle <= 67.5) {
			textDirection.setText(R.string.eastnorth);
			textDirection.append(":" + intAngle + "°");
		} else if (directionAngle > 67.5 && directionAngle <= 112.5) {
			textDirection.setText(R.string.east);
			textDirection.append(":" + intAngle + "°");
		} else if (directionAngle > 112.5 && directionAngle <= 157.5) {
			textDirection.setText(R.string.eastsouth);
			textDirection.append(":" + intAngle + "°");
		} else if (directionAngle > 157.5 && directionAngle <= 202.5) {
			textDirection.setText(R.string.south);
			textDirection.append(":" + intAngle + "°");
		} else if (directionAngle > 202.5 && directionAngle <= 247.5) {
			textDirection.setText(R.string.westsouth);
			textDirection.append(":" + intAngle + "°");
		} else if (directionAngle > 247.5 && directionAngle <= 292.5) {
			textDirection.setText(R.string.west);
			textDirection.append(":" + intAngle + "°");
		} else if (directionAngle > 292.5 && directionAngle <= 337.5) {
			textDirection.setText(R.string.westnorth);
			textDirection.append(":" + intAngle + "°");
		}

		// the horizon tilt is shown as a rounded absolute angle
		if (horizonAngle < 0)
			horizonAngle = -horizonAngle;

		// The angle is made non-negative first, so adding 0.5 before truncating rounds half up;
		// for example 12.6 gives 13 and 12.4 gives 12.
		int horizonAngleint = (int) (horizonAngle + 0.5);
		textHorizon.setText(getString(R.string.horizon) + horizonAngleint
				+ "°");

	}

	// Compass image rotated against the current heading
	public class MyView extends ImageView {
		// Constructor
		public MyView(Context context) {
			super(context);
		}

		// Method that rotates the compass graphic
		@Override
		protected void onDraw(Canvas canvas) {
			// The cached drawable keeps the bounds from the first draw, so a later size change of
			// the view does not resize it.
			if (draw == null) {
				draw = this.getDrawable();
				draw.setBounds(0, 0, getWidth(), getHeight());

			}

			// save and restore keep the rotation from affecting anything drawn on the canvas
			// afterwards.
			canvas.save();
			// The image is turned by minus the heading around its centre, so at a heading of 90 it
			// is rotated 90 degrees counterclockwise and its north mark stays pointing north.
			canvas.rotate(-rotationAngle, getWidth() / 2, getHeight() / 2);
			draw.draw(canvas);

			canvas.restore();
		}
	}

	// reports a signal fault if no GPS fix arrives within ten seconds
	@Override
	public void run() {
		try {
			// This sleep blocks only the background thread, never the UI.
			Thread.sleep(10000);

			if (!connectGPS) {
				timeUp = true;
				// The fault is reported through the handler, whose handleMessage clears the
				// altitude and shows the signal-fault text.
				Message m = handler.obtainMessage();
				m.what = 257;
				handler.sendMessage(m);

			}
		} catch (Exception e) {

			e.printStackTrace();

		}

	}

}
