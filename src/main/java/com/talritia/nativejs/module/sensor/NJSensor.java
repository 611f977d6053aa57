/*
 * Carries device motion and GPS updates to native code. Native code calls startListening_native or
 * stopListening_native with a type string and a native listener pointer. "motion" builds a
 * DeviceMotion on the shared SensorSystem. Its timer-thread updates are merged onto uiHandler and
 * then sent through nativeNotifyChange. "geolocation" registers a GeolocationListener with the GPS
 * provider, and that listener sends each location straight to native code. pause and resume reach
 * the motion sensors only. reset detaches both sources and then resets the native side.
 */
package com.talritia.nativejs.module.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.sensor.android.DeviceMotion;
import com.talritia.nativejs.module.sensor.android.SensorSystem;

import java.util.List;

public class NJSensor extends NJModule {

	public static final String NAME = "Sensor";

	private LocationListener geoListener;
	private LocationManager locationManager;

	/**
	 * Receives updates from DeviceMotion's timer thread and queues itself on uiHandler. Subclasses
	 * override the no-argument onUpdate, which runs on that handler's thread.
	 */
	class NativeListener implements SensorSystem.Listener, Runnable {

		protected double[] values;
		boolean waitingForExec = false;

		private int nativeListenerPtr;
		public int getNativeListenerPtr() {
			return this.nativeListenerPtr;
		}

		public NativeListener(int nativeListenerPtr_) {
			this.nativeListenerPtr = nativeListenerPtr_;
		}

		@Override
		public void onUpdate(double[] values_) {
			this.values = values_;

			// Only one run is queued at a time. Updates that arrive before it executes only
			// overwrite values, so a burst of three updates gives one callback.
			if(!waitingForExec) {
				waitingForExec = true;
				uiHandler.post(this);
			}
		}

		@Override
		public void run() {
			this.onUpdate();
			// The flag is cleared only after the hook returns, so updates that arrive while the
			// hook runs don't queue another run.
			waitingForExec = false;
		}

		public void onUpdate() { }
	}
	
	class GeolocationListener implements LocationListener {
		
		int nativeListenerPtr;

		public GeolocationListener(int nativeListenerPtr_) {
			this.nativeListenerPtr = nativeListenerPtr_;
		}

		@Override
		public void onLocationChanged(Location location) {
			// After stopListening_native or reset clears geoListener, later callbacks from this
			// instance send nothing.
			if(geoListener != null) {
				// valuesに格納するのはjsCoordinatesを構成する値
				double[] values = { 
						location.getTime(),
						location.getAccuracy(),
						location.getAltitude(),
						location.getAccuracy(),
						-1,
						location.getLatitude(),
						location.getLongitude(),
						location.getSpeed()
				};
				// The eight entries reach native code by position, so reordering them changes what
				// each index means there.
				nativeNotifyChange(getNativePtr(), this.nativeListenerPtr, values);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	}

	private Handler uiHandler;
	private DeviceMotion deviceMotion;
	private SensorSystem sensorSystem;
	private Context ctx;


	public NJSensor(Context ctx_) {
		// A Handler made without a Looper binds to the calling thread's Looper, so this
		// constructor must run on a thread that has one.
		this(ctx_, new Handler());
	}

	public NJSensor(Context ctx_, Handler uiHandler_) {
		this.ctx = ctx_;
		this.uiHandler = uiHandler_;
		this.setNativePtr( nativeConstructor() );
		this.sensorSystem = new SensorSystem(this.ctx);
		this.locationManager = (LocationManager) this.ctx.getSystemService(Context.LOCATION_SERVICE);

        SensorManager sensorManager = (SensorManager)this.ctx.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ALL);
        for(int i = 0, len = list.size(); i < len; ++i ) {
        	// Logs each sensor's name, for diagnosis only.
        	Log.e("Sensors", list.get(i).getName());
        }
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void installTo(NativeJS.JSContext ctx) {
		nativeInstallTo(getNativePtr(), ctx.getNativePtr());
	}
	
	@Override
	public void initJs(NativeJS.JSContext ctx) {
		nativeInitJs(getNativePtr(), ctx.getNativePtr());
	}

	@Override
	public void start() { }

	@Override
	public void pause() {
		// Only the motion sensors pause. A registered GPS listener keeps receiving updates.
		this.sensorSystem.pause();
	}

	@Override
	public void resume() {
		this.sensorSystem.resume();
	}

	/**
	 * Both sources are stopped and cleared before nativeReset, so neither keeps delivering after
	 * the native side resets.
	 */
	@Override
	public void reset() {
		if(this.deviceMotion != null) {
			this.deviceMotion.stop();
		}
		this.deviceMotion = null;
		
		if(this.geoListener != null) {
			this.locationManager.removeUpdates(this.geoListener);
		}
		this.geoListener = null;
		
		nativeReset(getNativePtr());
	}

	// funcs for C++

	public void startListening_native(String type, int listenerPtr, float interval) {
		if(type.equals("motion")) {
			// Any earlier DeviceMotion is disposed, which also ends its timer, so only one timer
			// feeds native code.
			if (this.deviceMotion != null) {
				this.deviceMotion.dispose();
				this.deviceMotion = null;
			}
			this.deviceMotion = new DeviceMotion(this.sensorSystem);
			// The interval is set before start, so the first schedule already uses it.
			this.deviceMotion.setInterval(interval);
			this.deviceMotion.setListener(new NativeListener(listenerPtr) {
				@Override
				public void onUpdate() {
					// Reads the newest values from deviceMotion rather than the array passed in.
					// If motion was stopped after this run was posted, it sends nothing.
					if(NJSensor.this.deviceMotion != null) {
						nativeNotifyChange(getNativePtr(), this.getNativeListenerPtr(), NJSensor.this.deviceMotion.getValues());
					}
				}
			});
			this.deviceMotion.start();

		} else if(type.equals("geolocation")) {
			// An existing listener is reused, so a different listenerPtr passed while one is
			// registered is ignored.
			if(geoListener == null) {
				geoListener = new GeolocationListener(listenerPtr);
			}
			// Asks for updates at least 1000 ms and 3 m apart. A repeat call with the same
			// listener replaces the earlier request.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 3, geoListener);

		} else if(type.equals("orientation")) {
			
		}
	}

	public void stopListening_native(String type, int listenerPtr) {
		if(type.equals("motion")) {
			if (this.deviceMotion != null) {
				this.deviceMotion.dispose();
				this.deviceMotion = null;
			}

		} else if(type.equals("geolocation")) {
			if(geoListener != null) {
				locationManager.removeUpdates(geoListener);
				geoListener = null;
			}

		} else if(type.equals("orientation")) {
			
		}
	}

	private native int  nativeConstructor();
	private native void nativeInstallTo(int nativePtr, int jsContextPtr);
	private native void nativeInitJs(int nativePtr, int jsContextPtr);
	private native void nativeNotifyChange(int nativePtr, int nativeListenerPtr, double[] values);
	private native void nativeReset(int nativePtr);
}
