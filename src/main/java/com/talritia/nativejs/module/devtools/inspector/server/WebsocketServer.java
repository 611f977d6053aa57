/*
 * Runs a WebSocket server for DevTools on a local port and connects it to a native peer. Native
 * code creates each server through create_native with its own pointer, which also keys the static
 * objectList. dispose removes that entry and sets nativePtr to -1, after which sending, starting
 * and the connection callbacks do nothing. Starting and stopping are queued on the handler given
 * to initialize, so initialize must run before either. Each incoming text goes to native code on
 * the socket thread, followed by a notification posted to the handler thread.
 */
package com.talritia.nativejs.module.devtools.inspector.server;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * WebsocketServerクラス for DevTools
 */
public class WebsocketServer extends WebSocketServer {

    // UIスレッドで実行されるハンドラ
    static Handler uiHandler;
    /**
     * Makes initialize a one-time setup; later calls are ignored even when they pass a different
     * handler.
     */
    static boolean initialized = false;

    static public void initialize() {
        // new Handler() binds to the calling thread's Looper, so this overload must be called from
        // a thread that has one, such as the UI thread.
        initialize( new Handler());
    }
    static public void initialize(Handler uiHandler_) {
        if( !initialized ) {
            initialized = true;

            uiHandler = uiHandler_;

            // NativeCallbackメソッドの登録
            nativeShareClass();
        }
    }

    // オブジェクトハッシュ
    private static final HashMap<Integer, WebsocketServer> objectList = new HashMap<Integer, WebsocketServer>();

    //--------------------------------------------------------------------------------
    public static WebsocketServer create_native(int nativePtr, int port) {
        return new WebsocketServer(nativePtr, port);
    }

    //--------------------------------------------------------------------------------
    public boolean isDead() {
        return nativePtr == -1;
    }


    private String hostname;

    /**
     * volatile because dispose writes it while the socket thread and the handler thread read it.
     */
    private volatile int nativePtr = -1;

    private int port;

    public WebsocketServer(int nativePtr_, int port_) {
        // Listens on this device alone: a desktop reaches it through a forwarded port.
        super(new InetSocketAddress("127.0.0.1", port_));
        nativePtr = nativePtr_;
        port = port_;
        // Keyed by the native pointer, so a second server built with the same pointer replaces the
        // first entry.
        objectList.put(nativePtr, this );
    }

    public void send(String message) {
        if( !isDead() ) {
            for( WebSocket client : connections() ) {
                client.send(message);
            }
        }
    }

    //--------------------------------------------------------------------------------
    // 破棄
    public void dispose() {
        try {
            // stop only queues the shutdown; the queued _stop does not check isDead, so it still
            // runs after nativePtr becomes -1 below.
            stop();
        } catch ( Exception e) {
            Log.e("WebsocketServer", "dispose error");
        }
        // Removed before the reset below, because the pointer is the map key.
        objectList.remove(nativePtr);
        nativePtr = -1;
    }

    private boolean started = false;
    public void start() {
        if( !isDead() ) {
            uiHandler.post(new Runnable() { 
                    @Override 
                    public void run() {
                        try {
                            _start();
                        } catch (Exception e) {
                            Log.e("WebsocketServer", "WebSocketサーバーの起動に失敗しました. ");
                            e.printStackTrace();
                        }
                    }
            });
        }
    }
    private void _start() {
        if( !started ) {
            // The library's start launches the server thread and may be called only once per
            // instance, hence the started guard.
            super.start();
            started = true;
        }
    }

    public void stop() {
        if( !isDead() ) {
            uiHandler.post(new Runnable() { 
                    @Override 
                    public void run() {
                        try {
                            _stop();
                        } catch (Exception e) {
                            Log.e("WebsocketServer", "error dispose");
                            e.printStackTrace();
                        }
                    }
            });
        }
    }
    private void _stop() throws IOException, InterruptedException {
        if( started ) {
            // super.stop closes the connections and can block while it waits for the server thread
            // to end.
            super.stop();
            started = false;
        }
    }


    //--------------------------------------------------------------------------------
    // WebSocket Callbacks
    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake ) {
        if( !isDead() ) {
            Log.e("Server","onOpen" + conn.toString());
        }
    }

    @Override
    public void onClose( WebSocket conn, int code, String reason, boolean remote ) {
        if( !isDead() ) {
            Log.e("Server","onClose" + conn.toString());
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message ) {
        // Read once: dispose may set -1 on another thread meanwhile.
        int ptr = nativePtr;
        if( ptr != -1 ) {
            // Native code takes the message at once, on the library's socket thread.
            nativeWebsocketServer_onMessage(ptr, message);
            uiHandler.post(new Runnable() { 
                    @Override 
                    public void run(){
                        // Checked again because dispose may run between posting and running this
                        // task.
                        if( !isDead() ) {
                            nativeNotifyRecieveMessage(nativePtr);
                        }
                    }
            });
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex ) {
        if( !isDead() ) {
            // conn is null when the error is not tied to one connection.
            if(conn != null) {
                Log.e("Server","onError" + conn.toString());
            } else {
                Log.e("Server","onError conn=null");
            }
            ex.printStackTrace();
        }
    }

    private static native void nativeShareClass();

    //--------------------------------------------------------------------------------
    // native methods
    private native void nativeNotifyRecieveMessage(int ptr);

    private native void nativeWebsocketServer_onOpen(int ptr);
    private native void nativeWebsocketServer_onClose(int ptr);
    private native void nativeWebsocketServer_onError(int ptr, String message);
    private native void nativeWebsocketServer_onMessage(int ptr, String message);
}
