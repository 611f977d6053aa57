/*
 * Implements IProcessor with a zero interval and ignores any listener it is given.
 */
package com.talritia.nativejs.module.sensor.android;

public class Geolocation implements SensorSystem.IProcessor {

	@Override
	public float getInterval() {
		return 0;
	}

	@Override
	public void setListener(SensorSystem.Listener listener) {
		
	}

}
