/*
 * Exposes analytics reporting to the JS runtime: the constructor creates the native half of the
 * module, installTo and initJs hand that native object to a JS context, and the Java methods below
 * send hits through one Google Analytics tracker. That tracker is created only by init, and every
 * reporting method returns without sending while it is still null, so init must run first. The
 * lifecycle overrides only defer to the base module.
 */
package com.talritia.nativejs.module.google_analytics;

import android.app.Activity;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;

import java.util.HashMap;
import java.util.Map;

public class NJGoogleAnalytics extends NJModule{
    
    public static final String NAME = "GoogleAnalytics";
    
    /**
     * The native object is addressed by an int handle, which the constructor stores with
     * setNativePtr and each later native call receives back.
     */
    private native int nativeConstructor();
    private native void nativeInstallTo(int p,int ctx);
    private native void nativeInitJs(int p, int ctx);
    private native void nativeReset(int p);
    
    Activity activity; 
	/**
	 * Null until init; shared by all reporting methods, which check it before each send.
	 */
	Tracker tracker;
    
    public NJGoogleAnalytics(Activity activity){
        this.activity = activity;
        setNativePtr(nativeConstructor());
    }
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public void installTo(NativeJS.JSContext ctx) {
        nativeInstallTo(getNativePtr(),ctx.getNativePtr());
    }
    
    @Override
    public void initJs(NativeJS.JSContext ctx) {
        nativeInitJs(getNativePtr(), ctx.getNativePtr());
    }
    
    @Override
    public void start(){
        super.start();
    }
    
    @Override
    public void pause() {
        super.pause();
    }
    
    @Override
    public void resume(){
        super.resume();
    }
    
    @Override
    public void reset() {
    	nativeReset(getNativePtr());
    }
    
    /**
     * The tracker is kept under the fixed name "njs"; a repeated call closes the one held under
     * that name before fetching a tracker for the new id, so the field only ever holds the latest
     * one.
     */
    public void init(String trackingId){
    	if( tracker != null ){
    		GoogleAnalytics.getInstance(activity).closeTracker( "njs" );
    		tracker = null;
    	}
    	tracker = GoogleAnalytics.getInstance(activity).getTracker( "njs", trackingId );
    }
    /**
     * Builds the hit by hand with the Measurement Protocol keys for hit type, category, action,
     * label and value; the value goes as decimal text, so 42 becomes "42".
     */
    public void event(String category, String action, String label, long value){
    	if( tracker == null ) return;
    	Map<String,String> m = new HashMap<String, String>();
    	m.put( "&t", "event" );
    	m.put( "&ec", category );
    	m.put( "&ea", action );
    	m.put( "&el", label );
    	m.put( "&ev", Long.toString( value ) );
    	tracker.send( m );
    }
    /**
     * The shorter overloads let MapBuilder build the hit and pass null for each field they lack.
     */
    public void event(String category, String action, String label){
    	if( tracker == null ) return;
    	tracker.send( MapBuilder.createEvent(category, action, label, null).build() );
    }
    public void event(String category, String action){
    	if( tracker == null ) return;
    	tracker.send( MapBuilder.createEvent(category, action, null, null).build() );
    }
    public void event(String category){
    	if( tracker == null ) return;
    	tracker.send( MapBuilder.createEvent(category, null, null, null).build() );
    }
    public void exception(String exceptionDescription, boolean fatal){
    	if( tracker == null ) return;
    	tracker.send(MapBuilder.createException(exceptionDescription, fatal).build() );
    }
    public void timing(String category, long intervalInMilliseconds, String name, String label){
    	if( tracker == null ) return;
    	tracker.send(MapBuilder.createTiming(category, intervalInMilliseconds, name, label).build());
    }
    public void social(String network, String action, String target){
    	if( tracker == null ) return;
    	tracker.send(MapBuilder.createSocial(network, action, target).build());
    }
    public void screen(String screenName){
    	if( tracker == null ) return;
    	// Setting the screen name on the tracker, not just on this hit, makes it carry over to
    	// later hits too until another screen call replaces it.
    	tracker.set("&cd", screenName);
		tracker.send(MapBuilder.createAppView().build());
    }
    
    public void transaction(
    	    String id,
    	    String affiliation,
    	    float revenue,
    	    float tax,
    	    float shipping,
    	    String currencyCode){
    	if( tracker == null ) return;
    	// Floats widen to double exactly, so float rounding shows in the report: 19.99f arrives as
    	// 19.989999771118164.
    	tracker.send( MapBuilder.createTransaction(id, affiliation, (double)revenue, (double)tax, (double)shipping, currencyCode ).build() );
    }
    
    public void item(
    	    String transactionId,
    	    String name,
    	    String sku,
    	    String category,
    	    float price,
    	    int quantity,
    	    String currencyCode){
    	if( tracker == null ) return;
    	// The int quantity widens to long without loss, so 3 arrives as 3.
    	tracker.send( MapBuilder.createItem(transactionId, name, sku, category, (double)price, (long)quantity, currencyCode).build() );
    }
    
    public void setCustomDimension(int index, String value){
    	if( tracker == null ) return;
    	// Like the screen name, this is stored on the tracker and goes out with later hits rather
    	// than on its own; index 1 maps to the key "&cd1".
    	tracker.set( Fields.customDimension(index), value );
    }
    
    public void setCustomMetric(int index, int value){
    	if( tracker == null ) return;
    	// Metric values go as text, so 5 is stored as "5".
    	tracker.set( Fields.customMetric(index), String.valueOf(value) );
    }
    
}
