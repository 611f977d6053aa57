/*
 * Bridges native WebSocket objects to the Java WebSocket client library through one shared manager
 * created by initialize. Native code calls create_native with its handle, which builds a
 * NativeWebSocket, files it in objectList under that handle and connects. The library's callbacks
 * arrive on its own threads, and each is wrapped in a Notify* Runnable posted to uiHandler, so
 * native callbacks run on the handler's thread. Both the callback and the Runnable check
 * nativePtr, because destroy_native may clear it between the post and the run.
 */
package com.talritia.net.websocket;

import android.content.Context;
import android.os.Handler;

import com.talritia.util.DebugUtil;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

/***********************************************
 ** JNI Manager
 ************************************************

 ** 管理クラス自身はあくまでシングルトン（インスタンスは１つのみ）
 ** 楽にするためstaticメソッドを用意
 */


public class WebSocketManager {
	private static WebSocketManager singleton;

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this overload must be
	 * called from a thread that has one, normally the main thread.
	 */
	public static synchronized  WebSocketManager initialize(Context context) {
		return initialize(context, new Handler());
	}

	public static synchronized  WebSocketManager initialize(Context context, Handler handler) {
		if (singleton == null) {
			singleton = new WebSocketManager(context, handler);
		}
		return singleton;
	}

	/**
	 * Returns null until initialize has run.
	 */
	public static  WebSocketManager getInstance() {
		return singleton;
	}

	private Handler				uiHandler;

	/**
	 * The handle doubles as the map key; a second create with the same handle replaces the map
	 * entry but leaves the earlier socket connected.
	 */
	public NativeWebSocket create_native(int nativePtr, String urlString) {
		URI uri = URI.create(urlString);
		NativeWebSocket socket = new  NativeWebSocket(uri);
		socket.nativePtr = nativePtr;
		objectList.put(nativePtr, socket);
		socket.connect();
		return socket;
	}
	/**
	 * Unknown or already removed handles are ignored.
	 */
	public void destroy_native(int nativePtr) {
		NativeWebSocket socket = objectList.remove(nativePtr);
		if (socket != null) {
			socket.destroy();
		}
	}

	protected WebSocketManager(Context context, Handler uiHandler) {
		this.uiHandler = uiHandler;
		native_shareManager();

	}

	Handler getUIHandler() {
		return uiHandler;
	}
	private final HashMap<Integer, NativeWebSocket> objectList = new HashMap<Integer, NativeWebSocket>();

	public class NativeWebSocket extends WebSocketClient {
			private int nativePtr;

		public NativeWebSocket(URI serverUri, Draft draft,
				Map<String, String> httpHeaders, int connecttimeout) {
			super(serverUri, draft, httpHeaders, connecttimeout);
		}

		public NativeWebSocket(URI serverUri, Draft draft) {
			super(serverUri, draft);
		}

		public NativeWebSocket(URI serverURI) {
			super(serverURI);
		}

		/**
		 * Clearing the handle before close() means the onClose triggered by this close posts no
		 * notification.
		 */
		public void destroy() {
			nativePtr = -1;
			close();
		}

		/**
		 * Runs on the library's thread; the work is handed to uiHandler instead of calling native
		 * code here.
		 */
		@Override
		public void onOpen(ServerHandshake handshakedata) {
			if (nativePtr != -1) {
				NotifyOpen r = new NotifyOpen(this, handshakedata);
				WebSocketManager.this.uiHandler.post(r);
			}
		}

		@Override
		public void onMessage(String message) {
			if (nativePtr != -1) {
				NotifyMessage r = new NotifyMessage(this, message);
				WebSocketManager.this.uiHandler.post(r);						
			}
		}

		@Override
		public void onMessage(ByteBuffer bytes) {
			super.onMessage(bytes);
		}

		@Override
		public void onError(Exception ex) {
			if (nativePtr != -1) {
				NotifyError r = new NotifyError(this, ex);
				WebSocketManager.this.uiHandler.post(r);						
			}
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			if (this.getConnection() != null)
				this.getConnection().close(code);
			if (nativePtr != -1) {
				NotifyClose r = new NotifyClose(this);
				WebSocketManager.this.uiHandler.post(r);						
			}
		}

		@Override
		public void onClosing(int code, String reason, boolean remote) {
			DebugUtil.warn("NativeWebSocket.onClosing");
		}

		@Override
		public void onCloseInitiated(int code, String reason) {
			DebugUtil.warn("NativeWebSocket.onCloseInitiated");
		}
	};

	class NotifyOpen implements Runnable {
		private NativeWebSocket object;
		private ServerHandshake	handshake;

		NotifyOpen(NativeWebSocket wsc, ServerHandshake handshakedata) {
			object = wsc;
			handshake = handshakedata;
		}

		/**
		 * Rechecked at run time because the socket may have been destroyed after this Runnable was
		 * posted.
		 */
		public void run() {
			if (object.nativePtr != -1) {
				nativeWebSocket_onOpen(object.nativePtr);
			}
		}
	};

	class NotifyError implements Runnable {
		private NativeWebSocket object;
		private Exception exc;

		NotifyError(NativeWebSocket wsc, Exception ex) {
			object = wsc;
			exc = ex;
		}

		/**
		 * A null exception message is replaced by a fixed text so native code always receives a
		 * string.
		 */
		public void run() {
			String m = exc.getMessage();
			if (m == null) {
				m = "websocket error:02";
			}
			if (object.nativePtr != -1) {
				nativeWebSocket_onError(object.nativePtr, m);
			}
		}
	};

	class NotifyMessage implements Runnable {
		private NativeWebSocket object;
		private String msg;

		NotifyMessage(NativeWebSocket wsc, String message) {
			object = wsc;
			msg = message;
		}

		public void run() {
			if (object.nativePtr != -1) {
				nativeWebSocket_onMessage(object.nativePtr, msg);
			}
		}
	};

	class NotifyClose implements Runnable {
		private NativeWebSocket object;

		NotifyClose(NativeWebSocket wsc) {
			object = wsc;
		}

		public void run() {
			if (object.nativePtr != -1) {
				nativeWebSocket_onClose(object.nativePtr);
			}
		}
	};


	public native void nativeWebSocket_onOpen(int nativePtr);
	public native void nativeWebSocket_onMessage(int nativePtr, String message);
	private native void nativeWebSocket_onError(int nativePtr, String message);
	public native void nativeWebSocket_onClose(int nativePtr);

	private native void native_shareManager();
}
