/*
 * Wraps Object wait and notify on this instance and counts calls to the untimed waitDebug and to
 * the notify methods. It logs when waits outnumber notifies by more than one, or are still ahead
 * after a notify.
 */
package com.talritia.util;

import android.util.Log;

public class Mutex
{
	private int waitCount;
	private int notifyCount;
	private String name = "";
	
	private int count()
	{
		return waitCount - notifyCount;
	}
	
	public Mutex()
	{
	}
	
	public Mutex(String name)
	{
		this.name = name;
	}
	
	/**
	 * No method here synchronizes, so callers must hold this object's monitor, e.g. inside
	 * synchronized (mutex); otherwise wait throws and the catch only logs.
	 */
	public void waitDebug()
	{
		waitCount++;
		if (count() > 1) {
			Log.e("mutex", name + " wait count = " + count());
		}
		try {
			wait();
		}
		catch (Exception e) {
			Log.e("mutex", name + " wait count = " + count());
		}
	}
	
	public void waitDebug(long val)
	{
		try {
			wait(val);
		}
		catch (Exception e) {
		}
	}
	
	public void waitDebug(long val, int nano)
	{
		try {
			wait(val, nano);
		}
		catch (Exception e) {
		}
	}
	
	public void resetCount()
	{
		waitCount = 0;
		notifyCount = 0;
	}
	
	public void notifyAllDebug()
	{
		notifyCount++;
		if (count() < 0) {
			// A notify with no pending wait is clamped so count() stays at zero: with 1 wait and 2
			// notifies, notifies reset to 1.
			notifyCount = waitCount;
		}
		else if (count() > 0) {
			Log.e("mutex", name + " notify count = " + count());
		}
		notifyAll();
	}
	
	public void notifyDebug()
	{
		notifyCount++;
		if (count() < 0) {
			notifyCount = waitCount;
		}
		else if (count() > 0) {
			Log.e("mutex", name + " notify count = " + count());
		}
		notify();
	}
}
