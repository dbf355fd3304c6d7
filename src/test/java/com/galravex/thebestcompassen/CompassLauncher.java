package com.galravex.thebestcompassen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

// Starts the app in Robolectric, its host here, on a device with an accelerometer and a
// magnetometer, and prints what the screen's texts show: mvn -q test -Dtest=CompassLauncher
@RunWith(RobolectricTestRunner.class)
public class CompassLauncher {

	@Test
	public void start() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment
				.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric starts with no sensors; both must be added before setup(), or the activity
		// shows its no-compass text instead of a heading.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// No sensor event or GPS fix is sent, so this prints the texts as they are first shown.
		for (TextView text : new TextView[] { activity.findViewById(R.id.textDirection),
				activity.findViewById(R.id.textHorizon), activity.myLocationText,
				activity.findViewById(R.id.textAltitude) })
			System.out.println(activity.getResources().getResourceEntryName(text.getId())
					+ ": " + text.getText());
	}
}
