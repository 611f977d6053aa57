/*
 * Combines five sensor streams into one 15-value motion sample, built on a timer. start adds this
 * processor to each sensor wrapper, which begins sampling, and schedules update every
 * ceil(interval) ms. update copies each wrapper's smoothed values and builds gyro values from the
 * change in rotation vector when there is no gyroscope. It then fills values and calls the
 * listener. stop undoes start, and dispose also cancels the Timer, so a disposed object can't be
 * started again.
 */
package com.talritia.nativejs.module.sensor.android;

import android.hardware.Sensor;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceMotion implements SensorSystem.IProcessor {

	private SensorSystem.SensorWrapper accelerometer;
	private SensorSystem.SensorWrapper magneticfield;
	private SensorSystem.SensorWrapper gyroscope;
	private SensorSystem.SensorWrapper vectorRotation;
	private SensorSystem.SensorWrapper gravity;

	private boolean isWorking;
	private float[] prevVecRot = null;
	private Timer timer;
	private TimerTask timerTask;
	private SensorSystem.Listener listener;
	/**
	 * The interval is in milliseconds. The wrappers turn it into microseconds for SensorManager,
	 * so 33 becomes 33000.
	 */
	private float interval = 33;

	private double[] values;
	public double[] getValues() { return values; }

	public DeviceMotion(SensorSystem sensorSystem) {
		this.isWorking = false;

		this.accelerometer  = sensorSystem.getSensor(Sensor.TYPE_ACCELEROMETER);
		this.magneticfield  = sensorSystem.getSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// The gyroscope wrapper is null on devices without one. Every use below checks for that.
		this.gyroscope      = sensorSystem.getSensor(Sensor.TYPE_GYROSCOPE);
		this.vectorRotation = sensorSystem.getSensor(Sensor.TYPE_ROTATION_VECTOR);
		this.gravity        = sensorSystem.getSensor(Sensor.TYPE_GRAVITY);
		
		this.timer = new Timer("DeviceMotion Timer");
	}

	@Override
	public void setListener(SensorSystem.Listener listener_) {
		this.listener = listener_;
	}

	public void start() {
		if(!this.isWorking) {
			this.isWorking = true;

			this.accelerometer.addListener(this);
			this.magneticfield.addListener(this);
			if(this.gyroscope != null) {
				this.gyroscope.addListener(this);
			}
			this.vectorRotation.addListener(this);
			this.gravity.addListener(this);
			this.timerTask = new TimerTask() {
				@Override
				public void run() {
					update();
				}
			};
			// The first run and the period are both rounded up: 33.4 gives 34 ms.
			this.timer.schedule(timerTask,
					(long)Math.ceil(this.interval),
					(long)Math.ceil(this.interval));
		}
	}

	public void stop() {
		if(this.isWorking) {
			this.isWorking = false;
			// Only the task is cancelled, so the Timer thread stays alive for a later start.
			this.timerTask.cancel();

			this.accelerometer.removeListener(this);
			this.magneticfield.removeListener(this);
			if(this.gyroscope != null) {
				this.gyroscope.removeListener(this);
			}
			this.vectorRotation.removeListener(this);
			this.gravity.removeListener(this);
		}
	}

	public void dispose() {
		if(this.isWorking) {
			this.stop();
		}
		this.timer.cancel();
	}

	@Override
	public float getInterval() {
		return this.interval;
	}

	public void setInterval(float interval_) {
		this.interval = interval_;

		// A running object restarts so the new period takes effect. Re-adding itself to the
		// wrappers also makes them recompute their sampling rate.
		if(this.isWorking) {
			this.stop();
			this.start();
		}
	}
	
	private void update() {
		// Milliseconds times 10^6 gives nanoseconds. calcValues returns the latest smoothed data
		// whatever timestamp it is given.
		long now = System.currentTimeMillis() * 1000 * 1000;
		
		float[] acc = this.accelerometer.calcValues(now);
		float[] magnet = this.magneticfield.calcValues(now);
		
		float[] gyro = null;
		if(this.gyroscope != null) {
			gyro = this.gyroscope.calcValues(now);
		}
		float[] vecRot = this.vectorRotation.calcValues(now);
		float[] grav   = this.gravity.calcValues(now);
		
		// ジャイロが無い場合はvecRotとprevVecRotとの差分をジャイロ値として使う
		if(gyro == null && vecRot != null) {
			// On the first pass prevVecRot equals vecRot, so the first derived gyro values are
			// zero. After that, x going from 0.10 to 0.12 gives 0.02.
			if(this.prevVecRot == null) {
				this.prevVecRot = vecRot.clone();
			}
			
			gyro = vecRot.clone();
			gyro[0] -= this.prevVecRot[0];
			gyro[1] -= this.prevVecRot[1];
			gyro[2] -= this.prevVecRot[2];
			this.prevVecRot = vecRot.clone();
		}
		
		// Until every wrapper has had its first event, one of these is null. Then values keeps its
		// previous contents and no callback fires.
		if(acc   != null &&
		   gyro  != null &&
		   magnet != null &&
		   grav   != null &&
		   vecRot != null)
		{
			// A new array is built on each pass, so an array already given out is never changed.
			// Layout: 0-2 acceleration without gravity, 3-5 with gravity, 6-8 gyro, 9-11 gravity,
			// 12-14 the first three rotation-vector components.
			this.values = new double[15];
			
			// 重力抜きの加速度
			this.values[0] = -(acc[0] - grav[0]);
			this.values[1] = -(acc[1] - grav[1]);
			this.values[2] = -(acc[2] - grav[2]);
			
			// 重力込みの加速度
			this.values[3] = -acc[0];
			this.values[4] = -acc[1];
			this.values[5] = -acc[2];
			
			this.values[6] = gyro[0];
			this.values[7] = gyro[1];
			this.values[8] = gyro[2];

			this.values[9]  = -grav[0];
			this.values[10] = -grav[1];
			this.values[11] = -grav[2];

			this.values[12] = vecRot[0];
			this.values[13] = vecRot[1];
			this.values[14] = vecRot[2];

			// A timer run already under way can finish after stop, so isWorking is checked again
			// here.
			if(this.isWorking && listener != null) {
				listener.onUpdate(values);
			}
		}
	}
}
