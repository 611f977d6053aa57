/*
 * Activity base class that fans out two kinds of callbacks: activity results go to every
 * registered IOnActivityResult, and named events go to the IEventListener list kept for that name.
 * Key events become EVENT_KEY_ACTION events before the default handling runs. Both dispatch loops
 * walk a copy taken at dispatch time, so adds and removes made by a listener take effect from the
 * next dispatch.
 */
package com.talritia.util;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.HashMap;

public class ExActivity extends Activity
{
	//----- activity result
	
	public interface IOnActivityResult {
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}
	
	/**
	 * Listeners run in registration order; adding one twice makes it run twice, and remove drops
	 * only one occurrence.
	 */
	ArrayList<IOnActivityResult> activityResultListeners = new ArrayList<ExActivity.IOnActivityResult>();

	public void addActivityResultListener(IOnActivityResult listener)
	{
		activityResultListeners.add(listener);
	}
	
	public void removeActivityResultListener(IOnActivityResult listener)
	{
		activityResultListeners.remove(listener);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// dispatch event, over a copy so that a listener may remove itself
		ArrayList<IOnActivityResult> listeners = new ArrayList<IOnActivityResult>(activityResultListeners);
		for (int i=0,len=listeners.size();i<len;i++) {
			listeners.get(i).onActivityResult(requestCode, resultCode, data);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	
	//----- event system
	
	public interface IEventListener
	{
		void listen(String eventName, EventValue values);
	}

	/**
	 * A non-static inner class, so each instance belongs to an ExActivity; set returns the map
	 * itself so pairs can be chained.
	 */
	public class EventValue extends HashMap<String, Object>
	{
		public EventValue set(String key, Object value)
		{
			this.put(key, value);
			return this;
		}
	}
	
	// Activityインスタンスで統一して使える簡易イベントシステム
	
	// イベントコンスト
	public static final String EVENT_KEY_ACTION = "ExActivity.keyAction";
	
	
	
	private HashMap<String, ArrayList<IEventListener>> listenersList = new HashMap<String, ArrayList<IEventListener>>();
	
	public synchronized IEventListener addEventListener(String eventName, IEventListener listener)
	{
		if (listenersList.containsKey(eventName) == false) {
			listenersList.put(eventName, new ArrayList<IEventListener>());
		}
		listenersList.get(eventName).add(listener);
		return listener;
	}
	
	/**
	 * Returns null when nothing was ever registered under the name, otherwise the given listener,
	 * whether or not it was in the list.
	 */
	public synchronized IEventListener removeEventListener(String eventName, IEventListener listener)
	{
		if (listenersList.containsKey(eventName) == false) {
			return null;
		}
		listenersList.get(eventName).remove(listener);
		return listener;
	}
	
	/**
	 * Holds this activity's lock while listeners run, so a listener that blocks delays every add,
	 * remove and dispatch; a name with no list is ignored.
	 */
	public synchronized void dispatchEvent(String eventName, EventValue eventValue)
	{
		if (listenersList.containsKey(eventName)) {
			// A copy, so that a listener may remove itself
			ArrayList<IEventListener> listeners = new ArrayList<IEventListener>(listenersList.get(eventName));
			for (int i=0,len=listeners.size();i<len;i++) {
				listeners.get(i).listen(eventName, eventValue);
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The action and key code are boxed as Integers. The default key handling runs afterwards.
		dispatchEvent(EVENT_KEY_ACTION, new EventValue().set("action", event.getAction()).set("code", event.getKeyCode()));
		
		return super.dispatchKeyEvent(event);
	}
}
