/*
 * Holds the SensorManager and a "SensorHandler" thread on which every sensor event is delivered.
 * getSensor keeps one wrapper per sensor type, or null when the device lacks that type. Each
 * wrapper keeps a smoothed copy of its latest values and their rate of change per nanosecond. It
 * stays registered with SensorManager only while it has at least one IProcessor, sampling at the
 * smallest interval among them. pause and resume apply to every cached wrapper.
 */
package com.talritia.nativejs.module.sensor.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SensorSystem {

	public static interface Listener {
		void onUpdate(double values[]);
	}

	public static interface IProcessor {
		float getInterval();
		void setListener(Listener listener);
	}

	/**
	 * data is written on the handler thread and read through calcValues from other threads.
	 */
	class SensorWrapper implements SensorEventListener {
		int sensorType;
		Sensor target;
		int numOfValues;

		float[] data = null;
		float[] speed = null;

		long prevTimestamp = -1;
		/**
		 * This is the weight given to each new reading. With data 1.0 and an event of 2.0, the
		 * result is 0.7 + 0.6 = 1.3.
		 */
		float alpha = 0.3f;

		public int getSensorType() { return sensorType; }
		public Sensor getTarget() { return target; }

		boolean isWorking = false;
		List<IProcessor> listeners = new ArrayList<IProcessor>();

		public SensorWrapper(int sensorType_) {
			this.sensorType = sensorType_;
			this.numOfValues = -1;
			List<Sensor> list = sensorManager.getSensorList(sensorType_);
			if(list.size() <= 0) {
				Log.e("DeviceMotion", "not found sensor. type:" + sensorType_);
			} else {
				this.target = list.get(0);
			}
		}

		private float calcInterval() {
			// The result is the smallest interval among the listeners: 33 and 20 give 20. With no
			// listeners it stays Float.MAX_VALUE, but resume calls this only when the list isn't
			// empty.
			float interval = Float.MAX_VALUE;
			float tmp;
			for(int i = 0, len = this.listeners.size(); i < len; ++i) {
				tmp = this.listeners.get(i).getInterval();
				interval = Math.min(interval, tmp);
			}
			return interval;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent event) {

			if(this.data != null) {
				float[] prev = this.data.clone();
				
				int i;
				for(i = 0; i < this.numOfValues; ++i) {
					this.data[i] = this.data[i] * (1.0f - alpha) + event.values[i] * alpha; 
				}

				// Event timestamps are in nanoseconds, so speed is per nanosecond. A change of 0.3
				// over 20,000,000 ns gives 1.5e-8.
				long realInterval = event.timestamp - prevTimestamp;
				for(i = 0; i < this.numOfValues; ++i) {
					this.speed[i] = (this.data[i] - prev[i]) / realInterval;
				}

				this.prevTimestamp = event.timestamp;
			} else {
				// The first event's values are cloned, not kept, because the framework may reuse
				// the event. That event also fixes numOfValues.
				this.data = event.values.clone();
				this.prevTimestamp = event.timestamp;
				this.numOfValues = this.data.length;
				this.speed = new float[this.numOfValues];
			}
		}

		public void addListener(IProcessor listener) {
			this.listeners.add(listener);
			// Pausing and then resuming re-registers the wrapper, so the sampling period now
			// includes the new listener's interval.
			this.pause();
			this.resume();
		}

		public void removeListener(IProcessor listener) {
			// This removes one occurrence only. The sampling rate is left as it is unless no
			// listeners remain.
			this.listeners.remove(listener);
			if(this.listeners.size() <= 0) {
				this.pause();
			}
		}

		public void resume() {
			if(!this.isWorking && this.listeners.size() > 0) {
				this.isWorking = true;
				// The interval is converted from milliseconds to microseconds, and events are
				// delivered on handler's thread.
				sensorManager.registerListener(this, this.getTarget(), (int)(this.calcInterval() * 1000), handler);
			}
		}

		public void pause() {
			if(this.isWorking) {
				this.isWorking = false;
				sensorManager.unregisterListener(this);
			}
		}
		
		public float[] calcValues(long timestamp_ns) {
			// Returns a copy, or null before the first event. The timestamp argument isn't used.
			return this.data == null ?
					null : this.data.clone();
		}
	}

	private SensorManager sensorManager;
	private HandlerThread handlerThread;
	private Handler handler;
	private HashMap<Integer, SensorWrapper> sensors = new HashMap<Integer, SensorWrapper>();

	public SensorSystem(Context ctx) {
		this.sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		this.handlerThread = new HandlerThread("SensorHandler");
		this.handlerThread.start();
		this.handler = new Handler(this.handlerThread.getLooper());
	}

	public SensorWrapper getSensor(int sensorType) {
		
		// sensorTypeのセンサをリストアップ(いまんとこ一つしかいらんから.get(0)取るだけ)
		if(!sensors.containsKey(sensorType)) {
			List<Sensor> list = sensorManager.getSensorList(sensorType);
			if(list.size() <= 0) {
				sensors.put(sensorType, null);
			} else {
				sensors.put(sensorType, new SensorWrapper(sensorType));
			}
		}

		return sensors.get(sensorType);
	}
	
	public void pause() {
		// The keys are copied to an array before the loop walks them.
		Integer[] keys = this.sensors.keySet().toArray(new Integer[0]);
		for(int i = 0, len = keys.length; i < len; ++i) {
			if(this.sensors.get(keys[i]) != null) {
				this.sensors.get(keys[i]).pause();
			}
		}
	}
	
	public void resume() {
		Integer[] keys = this.sensors.keySet().toArray(new Integer[0]);
		for(int i = 0, len = keys.length; i < len; ++i) {
			if(this.sensors.get(keys[i]) != null) {
				// Only wrappers that still have listeners register again.
				this.sensors.get(keys[i]).resume();
			}
		}
	}
}
