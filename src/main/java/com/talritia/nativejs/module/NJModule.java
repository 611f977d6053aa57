/*
 * Base for modules registered with a NativeJS instance: it holds that instance, an int pointer to
 * a native counterpart and empty lifecycle hooks for subclasses to override. getModuleThread
 * lazily starts a named Looper thread and blocks until that thread has built the Handler that
 * getModuleHandler returns, and destroy quits that looper.
 */
package com.talritia.nativejs.module;

import android.os.Handler;
import android.os.Looper;

import com.talritia.nativejs.NativeJS;
import com.talritia.util.Mutex;

public class NJModule
{
    public static final String NAME = "Abstract";
	protected NativeJS njs;
    private Thread moduleThread = null;
    private Handler moduleHandler = null;
    private int nativePtr = 0;
    
    /**
     * Guards creation of the module thread and is the monitor the caller waits on until the new
     * thread publishes its handler.
     */
    Mutex mutex = new Mutex();
    
    public NJModule()
    {
    	this.nativePtr = 0;
    }
    
    public NJModule(int nativePtr)
    {
    	this.nativePtr = nativePtr;
    }
    
    protected int getNativePtr()
    {
    	return nativePtr;
    }
    
    protected void setNativePtr(int ptr)
    {
    	nativePtr = ptr;
    }
    
    /**
     * Static fields are not overridden, so subclasses such as NJBilling override this method to
     * report their own NAME.
     */
    public String getName()
    {
        return NAME;
    }
    
    public void onRegisterTo( NativeJS a_njs )
    {
        this.njs = a_njs;
    }
    
    public void installTo( NativeJS.JSContext ctx )
    {
    	
    }
    
    public void initJs( NativeJS.JSContext ctx )
    {
    	
    }
    
    public void start()
    {
    	
    }
    
    public void reset()
    {
    	
    }
    
    public void pause()
    {
    	
    }
    
    public void resume()
    {
    	
    }
    
    public void destroy()
    {
    	// A null handler means the thread was never started, so there is no looper to quit.
    	if ( moduleHandler != null )
    	{
    		moduleHandler.getLooper().quit();
    	}
    }
    
    public Thread getModuleThread()
    {
        if ( moduleThread != null ) return moduleThread;

        synchronized( mutex )
        {
	        // The thread is named from getName(), e.g. "BillingThread" for NJBilling.
	        moduleThread = new Thread(
	                new Runnable(){
	                    @Override
	                    public void run()
	                    {
	                        Looper.prepare();
	                        // This lock can only be taken once the starting thread is inside
	                        // mutex.wait(), which releases it, so notify cannot fire before the
	                        // wait has begun.
	                        synchronized( mutex )
	                        {
	                        	moduleHandler = new Handler();
	                        	mutex.notify();
	                        }
	                    	Looper.loop();
	                    }
	                },
	                getName()+"Thread" );
	        
	        moduleThread.start();
	        
	        // wait until the module thread has created its handler
	        try { mutex.wait(); } catch ( Exception e ){  }
        }
        return moduleThread;
    }
    
    public Handler getModuleHandler()
    {
        if ( moduleHandler == null )
        {
            getModuleThread();
        }
        
        return moduleHandler;
    }


}
