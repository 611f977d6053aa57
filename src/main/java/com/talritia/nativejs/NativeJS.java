/*
 * Runs JavaScript in a native engine reached through JNI, managing one engine context and a list
 * of modules that extend it. The native libraries load when the class is first used. Lifecycle
 * calls and script evaluation are posted to a Handler on the main looper, so they run one at a
 * time on the main thread. State moves from BUILD to READY to RUNNING, back and forth between
 * RUNNING and PAUSED, and on to DESTROYED. Modules can be added only in BUILD.
 */
package com.talritia.nativejs;

import android.os.Handler;
import android.os.Looper;

import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.common.NJCommon;
import com.talritia.util.DebugUtil;

import java.util.ArrayList;

public class NativeJS
{
	static void load()
	{
		// The static block below loads these in this order, before any native method can be
		// called.
		System.loadLibrary("stlport_shared");
		System.loadLibrary("js");
		System.loadLibrary("nativejs");
		
		"ここでapp_process".charAt(0);
	}
	
	static {
		load();
	}


	
	public enum State { BUILD, READY, RUNNING, PAUSED, DESTROYED }

	public interface EvaluateJSCallback {
		public void onComplete(String result);
	}

	/**
	 * Every posted Runnable runs on the main thread, whichever thread called the public method, so
	 * the state changes and module callbacks made by the lifecycle methods all happen there.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private State state = State.BUILD;
	private ArrayList<NJModule> modules = new ArrayList<NJModule>();
	private Thread thread;



	public State getState()
	{
		return state;
	}
	public Handler getHandler()
	{
		return handler;
	}


	public NativeJS()
	{
		// NJCommon is registered here, so it is always the first module and is installed,
		// initialised and started before any other.
		regigsterModule(new NJCommon());		
	}
	
	private class ScriptExecute implements Runnable {
		private String script;
		private EvaluateJSCallback callback;
		
		public ScriptExecute(String script, EvaluateJSCallback callback){
			this.script = script;
			this.callback = callback;
		}
		
		@Override
		public void run() {
			// A script starts the engine on demand, so evaluateScript works without a prior
			// start(). When the engine is PAUSED or DESTROYED, the script is skipped and the
			// callback is never called.
			if(state == State.BUILD || state == State.READY) {
				start_();
			}
			if( state == State.RUNNING ) {
				String result = nativeExecuteScript(currentContext.getNativePtr(), script);
				if(callback != null){
					callback.onComplete(result);
				}
			}
		}
	}
	
	public void executeScript(String script) {
		evaluateScript(script, null);
	}
	
	public void evaluateScript(String script, EvaluateJSCallback callback) {
		handler.post(new ScriptExecute(script, callback));
	}
	
	// Escapes a value so it can be embedded in a quoted JS string literal
	private static String escapeJsString(String value)
	{
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so that the backslashes added by the later replacements
		// are not doubled again; for example a'b becomes a\'b and a\b becomes a\\b.
		return value.replace("\\", "\\\\")
				.replace("'", "\\'")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
	}
	
	public void loadURL(String url)
	{
		String escapedUrl = escapeJsString(url);
		// The Location module is preferred; when neither Location nor Script is registered, the
		// call does nothing.
		if (getModuleByName("Location") != null) {
			DebugUtil.log("loadURL with NJLocation");
			executeScript("location.href = \"" + escapedUrl + "\";");
		} else if (getModuleByName("Script") != null) {
			DebugUtil.log("loadURL with NJScript");
			executeScript("(function(){\n"
					+"\tvar script = new Script();\n"
					+"\tscript.onerror=function(){ console.log('load error '+script); application.sendMessage('type=error'); }\n"
					+"\tscript.onabort=function(){ console.log('load abort '+script); }\n"
					+"\tscript.onload=function(){\n"
					+"\t\tconsole.log('load complete '+script); \n"
					+"\t}\n"
					+"\tscript.src = '"+escapedUrl+"';"
					+"})();");
		}
	}
	
	public void reload() {
		if (getModuleByName("Location") != null) {
			DebugUtil.log("loadURL with NJLocation");
			executeScript("location.reload();");
		}
	}

	public void regigsterModule(NJModule module)
	{
		// A module added after BUILD is not stored, and its onRegisterTo is not called.
		if(state == State.BUILD) {
			modules.add(module);
			module.onRegisterTo(this);
		}
	}

	public NJModule getModuleByName(String name) {
		NJModule result = null;
		int numOfModules = modules.size();
		for(int i=0; i<numOfModules; i++){
			// Linear search that returns the first module whose name matches, or null when none
			// does.
			if(modules.get(i).getName().equals(name)){
				result = modules.get(i);
				break;
			}
		}
		return result;
	}

	public class JSContext {
		int nativePtr;

		public int getNativePtr() {
			return nativePtr;
		}

		public JSContext(int nativePtr) {
			this.nativePtr = nativePtr;
		}
	}

	private void build()
	{
		if(state == State.BUILD) {
			state = State.READY;
		}
	}

	private JSContext currentContext;

	public void reset()
	{
		handler.post(new Runnable(){
			@Override public void run() { reset_(); }
		});
	}

	private void reset_()
	{
		// From any state but BUILD, the modules are reset and the native context is freed. The
		// state then returns to READY, so the next start or script builds a fresh context.
		if(state != State.BUILD) {
			DebugUtil.log("NativeJS::reset");
			int numOfModules = modules.size();
			for(int i=0; i<numOfModules; i++){
				NJModule module = modules.get(i);
				module.reset();
			}
			if (currentContext != null) {
				nativeDestroyJSContext(currentContext.getNativePtr());
			}
			currentContext = null;
			state = State.READY;
		}
	}

	public void start()
	{
		handler.post(new Runnable(){
			@Override public void run() { start_(); }
		});
	}

	private void start_()
	{
		// When the engine is already running or paused, the existing context is kept.
		if(state == State.RUNNING || state == State.PAUSED) {
			return;
		}
		DebugUtil.log("NativeJS::start");
		if(state == State.BUILD){ build(); }
		DebugUtil.log("NativeJS::build");
		currentContext = new JSContext(nativeCreateJSContext());
		DebugUtil.log("NativeJS::CreateJSContext");

		// install modules
		int numOfModules = modules.size();
		{
			for(int i=0; i<numOfModules; i++){
				NJModule module = modules.get(i);
				// The order is fixed: every module is installed into the context before the native
				// build, each initJs runs after the build, and start runs last, once all modules
				// are set up.
				module.installTo(currentContext);
			}
			DebugUtil.log("NativeJS::install modules");
			nativeBuildJSContext(currentContext.getNativePtr());
			DebugUtil.log("NativeJS::BuildJSContext");

			// init modules
			for(int i=0; i<numOfModules; i++){
				NJModule module = modules.get(i);
				module.initJs(currentContext);
			}
			DebugUtil.log("NativeJS::initJs modules");

			// start modules
			for(int i=0; i<numOfModules; i++){
				NJModule module = modules.get(i);
				module.start();
			}
			DebugUtil.log("NativeJS::start modules");

		}
		state = State.RUNNING;
	}

	public void pause()
	{
		handler.post(new Runnable(){
			@Override public void run() { pause_(); }
		});
	}

	private void pause_()
	{
		// pause modules
		if(state == State.RUNNING) {
			int numOfModules = modules.size();
			for (int i = 0; i < numOfModules; i++) {
				NJModule module = modules.get(i);
				module.pause();
			}

			state = State.PAUSED;
		}
	}



	public void resume()
	{
		handler.post(new Runnable(){
			@Override public void run() { resume_(); }
		});
	}

	private void resume_()
	{
		// resume modules
		if(state == State.PAUSED) {
			int numOfModules = modules.size();
			for (int i = 0; i < numOfModules; i++) {
				NJModule module = modules.get(i);
				module.resume();
			}
			state = State.RUNNING;
		}
	}

	public void destroy()
	{
		handler.post(new Runnable(){
			@Override public void run() { destroy_(); }
		});
	}

	private void destroy_()
	{
		// Repeated destroy calls do nothing; the modules are destroyed before the native context
		// is freed.
		if(state != State.DESTROYED) {
			// destroy modules
			int numOfModules = modules.size();
			for (int i = 0; i < numOfModules; i++) {
				NJModule module = modules.get(i);
				module.destroy();
			}
			if (currentContext != null) {
				nativeDestroyJSContext(currentContext.getNativePtr());
			}
			currentContext = null;
			state = State.DESTROYED;
		}
	}

	private native int nativeCreateJSContext();
	private native void nativeBuildJSContext(int jsContextNativePtr);
	private native void nativeDestroyJSContext(int jsContextNativePtr);
	private native String nativeExecuteScript(int jsContextNativePtr, String script);
}
