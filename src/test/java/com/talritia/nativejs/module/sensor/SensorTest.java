/*
 * Checks the sensor module's two kinds of listening. For motion, it adds shadow accelerometer,
 * magnetic, rotation vector and gravity sensors, feeds one sample each, and expects one combined
 * nativeNotifyChange of fifteen numbers, with none after stopListening_native. For geolocation, it
 * feeds a fix and expects one eight-number call, with none for a fix sent after stopping.
 */
package com.talritia.nativejs.module.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class SensorTest {
	@Test
	public void motionReachesTheEngineWithAndWithoutGravityAndRotationUntilStopped() throws Exception {
		RunningApp app = RunningApp.start();
		MainActivity activity = app.activity;
		ShadowSensorManager device = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
		// The phone has no gyroscope: the rotation's change between samples stands for it.
		int[] types = { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY };
		float[][] values = { { 1, 2, 12 }, { 30, 0, 0 }, { 0.1f, 0.2f, 0.3f }, { 0, 0, 9.8f } };
		Sensor[] sensors = new Sensor[types.length];
		for (int i = 0; i < types.length; i++) {
			// The sensors are added before listening starts, so they exist when the module
			// registers.
			device.addSensor(sensors[i] = ShadowSensor.newInstance(types[i]));
		}
		NJSensor module = app.module(NJSensor.class);
		int mark = NativeCalls.lines().size();
		module.startListening_native("motion", 77, 10);
		for (int i = 0; i < types.length; i++) {
			// Each sample goes only to listeners of its own sensor. The shared timestamp 1000
			// leaves no time between samples.
			device.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors[i]).setValues(values[i]).setTimestamp(1000).build(), sensors[i]);
		}
		// Waits for the first combined call. Repeats may follow before the stop, so the set below
		// folds duplicates into one.
		RunningApp.awaitLine(mark, "NJSensor.nativeNotifyChange(", "");
		module.stopListening_native("motion", 77);
		// Stopping must unregister every listener from the manager, not just silence them.
		assertTrue(device.getListeners().isEmpty());
		// The pause and idle let any call already queued land before the set is taken.
		Thread.sleep(50);
		RunningApp.idle();
		Set<String> lines = new HashSet<String>(RunningApp.since(mark));
		// Acceleration without gravity, with gravity, rotation rate, gravity, rotation vector; signs as the engine wants them.
		assertEquals(Set.of("[native] NJSensor.nativeNotifyChange(77, [-1, -2, -2.2, -1, -2, -12, 0, 0, 0, -0, -0, -9.8, 0.1, 0.2, 0.3])"), lines);
		// A second quiet window after the stop must add no calls at all.
		mark = NativeCalls.lines().size();
		Thread.sleep(50);
		RunningApp.idle();
		assertEquals(List.of(), RunningApp.since(mark));
	}

	@Test
	public void geolocationFixesReachTheEngineUntilStopped() throws Exception {
		RunningApp app = RunningApp.start();
		LocationManager locations = (LocationManager) app.activity.getSystemService(Context.LOCATION_SERVICE);
		NJSensor module = app.module(NJSensor.class);
		int mark = NativeCalls.lines().size();
		module.startListening_native("geolocation", 78, 1000);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setTime(12345);
		fix.setAccuracy(5);
		fix.setAltitude(40);
		fix.setLatitude(35.5);
		fix.setLongitude(139.75);
		fix.setSpeed(2);
		shadowOf(locations).simulateLocation(fix);
		RunningApp.idle();
		module.stopListening_native("geolocation", 78);
		// This second fix comes after stopping and must produce nothing, so the list holds exactly
		// one call.
		shadowOf(locations).simulateLocation(fix);
		RunningApp.idle();
		// Time, accuracy, altitude, altitude accuracy (the accuracy), heading (-1), latitude, longitude, speed.
		assertEquals(List.of("[native] NJSensor.nativeNotifyChange(78, [12345, 5, 40, 5, -1, 35.5, 139.75, 2])"), RunningApp.since(mark));
	}
}
