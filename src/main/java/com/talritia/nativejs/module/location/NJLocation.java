/*
 * Implements page navigation for the JS runtime. assign_native queues a Starter on the runtime's
 * handler. Starter resets and restarts the runtime, queues a native call that records the new url,
 * and runs a bootstrap script that loads the url and reloads the page two seconds after a load
 * error. escapeJsString makes the url fit inside that script's single-quoted string literal.
 */
package com.talritia.nativejs.module.location;

import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.script.NJScript;
import com.talritia.util.DebugUtil;

public class NJLocation extends NJModule{
    
    public static final String NAME = "Location";
    
    private native int nativeConstructor();
    private native void nativeInstallTo(int p,int ctx);
    private native void nativeInitJs(int p, int ctx);
    private native void nativeReset(int p);
    
    private native void nativeSetURLInternal(int p,String url);
    private NativeJS njs;
    private NJScript script;
    public NJLocation(NativeJS njs,NJScript script) {
        setNativePtr(nativeConstructor());
        this.njs = njs;
        this.script = script;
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
    public void reset() {
    	nativeReset(getNativePtr());
    }
    
    private static String escapeJsString(String s){
    	if( s == null ) return "null";
    	StringBuilder sb = new StringBuilder( s.length() + 16 );
    	for( int i = 0; i < s.length(); i++ ){
    		char c = s.charAt( i );
    		if( c == '\\' || c == '\'' || c == '"' ){
    			sb.append( '\\' ).append( c );
    		}else if( c < 0x20 || c == 0x2028 || c == 0x2029 ){
    			String h = Integer.toHexString( c );
    			sb.append( "\\u" );
    			for( int k = h.length(); k < 4; k++ ) sb.append( '0' );
    			sb.append( h );
    		}else{
    			sb.append( c );
    		}
    	}
    	return sb.toString();
    }
    
    public void assign_native(String url){
		DebugUtil.log( "NJLocation::assign_native" );
		// Navigation is not done on the caller's thread but handed to the runtime's handler, which
		// runs Starter later.
		njs.getHandler().post( new Starter( njs, url ) );
    }
	
	private class Starter implements Runnable{
		NativeJS njs;
		String url;
		public Starter(NativeJS njs, String url) {
			this.njs = njs;
			this.url = url;
		}
		@Override
		public void run() {
			DebugUtil.log( "NJLocation::Starter::run" );
			njs.reset();
			njs.start();
			// Queued instead of called inline, so the url is recorded in a later handler task,
			// after reset and start have run.
			njs.getHandler().post( new Runnable() {
				@Override
				public void run() {
					nativeSetURLInternal( getNativePtr(), url );
				}
			} );
			// bootstrap script that loads the new url and reloads on error
			njs.executeScript( "(function(){\n\tvar bootstrap = new Script();\n\tbootstrap.onerror = function(e){   app.nativeLog(\"\"+e); app.sendMessage(\"\"+e);   setTimeout( function(){ location.reload(); }, 2000 );}\n\tbootstrap.onabort = function(){}\n\tbootstrap.onload = function(){}\n\tbootstrap.src = '"
					+ escapeJsString( url ) + "';})();" );
		}
	}
    
}
