/*
 * Serves load requests from native code by fetching asset, file, data and HTTP(S) URLs on a fixed
 * pool of worker threads, and hands each result back through a UI Handler. Native code registers
 * loaders by id with createLoader_native and starts them with request_native. Loaders placed with
 * addQueue are taken in FIFO order by whichever idle LoadingThread tryExecute wakes. A worker
 * resolves the URL against assets, the HTTP cache or the network, then posts Runnables that call
 * the loader's callbacks on the handler thread, and it blocks on its responseMutex until one of
 * them notifies it.
 */
package com.talritia.net.http.loader;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.talritia.net.http.cache.HttpCache;
import com.talritia.net.http.cache.HttpCacheManager;
import com.talritia.util.DataUtil;
import com.talritia.util.DateUtil;
import com.talritia.util.DebugUtil;
import com.talritia.util.Mutex;
import com.talritia.util.NativeBufferUtil;
import com.talritia.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Manager to handle loaders for native app.
 */
public class HttpLoaderManager {

    /**
     * Single stopwatch shared by all workers, so log() and logStart() entries from concurrent
     * loads interleave in it.
     */
    static DebugUtil.StopWatch sw = new DebugUtil.StopWatch("LoaderManager", true);

    private static  void log(String text) {
        sw.push(text);
    }

    /**
     * Starts a named timing phase, "check cache" or "load" in load(), by refreshing the shared
     * stopwatch; log() then records steps within it.
     */
    private static void logStart(String text){
        sw.refresh(text);
    }

    /** Shared instance */
    private static HttpLoaderManager singleton;
    /** For dynamic id when it creates object */
    private final HashMap<Integer, HttpNativeLoader> objectList = new HashMap<Integer, HttpNativeLoader>();
    /** Request queue */
    private final LinkedList<HttpNativeLoader> queue = new LinkedList<HttpNativeLoader>();
    /** UI Thread */
    private Handler uiHandler;
    /** Worker threads, one per connection */
    private final LoadingThread[] loadingThreads = new LoadingThread[MAX_CONNECTION];

    /** Assets Manager */
    private AssetManager assetManager;
    /** cookie manager */
    private CookieManager cookieManager;

    /** HTTP Cache manager */
    private HttpCacheManager cacheManager;

    /** directories for assets */
    public static final String DIRECTORY_ASSETS_DYNAMIC = "nativejs/dynamic";
    /**
     * Asset folder that loadStaticFile, loadDynamicFile and UseStaticFile put in front of the
     * URL's path; the result is either opened with AssetManager or handed to the loader as a local
     * file path.
     */
    public static final String DIRECTORY_ASSETS_STATIC = "njs";
    /**
     * Suffix for worker names, read and incremented in each LoadingThread constructor, so the
     * first manager's workers end in 0 to 3; run() compares names to skip itself.
     */
    private static int nextThreadId = 0;
    /**
     * Worker that takes loaders from the shared queue and loads them one at a time. Runnables on
     * the UI handler read its per-request fields (request, cache, bodyEntity, errorMessage) later,
     * so run() waits on responseMutex until one of them notifies before it takes the next loader.
     */
    private class LoadingThread extends Thread {
        /**
         * True only while the worker is idle, or about to wait, on requestMutex. tryExecute()
         * clears it before notifying, so repeated calls send only one wake-up. run() sets it under
         * the queue's lock, so a request queued after the worker found the queue empty is followed
         * by a tryExecute() that sees it true.
         */
        private volatile boolean isReady = true;
        /**
         * Idle monitor: run() holds it for its whole life except while inside wait(). So
         * tryExecute() can only enter it and notify once this worker is really waiting, and no
         * wake-up is lost.
         */
        protected final Mutex requestMutex = new Mutex("request");
        /**
         * Held by run() around load(). Each UI Runnable that finishes a request synchronizes on it
         * before notifying, and it can only get in after run() has released it by calling wait().
         */
        final Mutex responseMutex = new Mutex("response");
        /**
         * One HTTP client per worker, so timeouts and connections are not shared between
         * concurrent loads; execute() blocks this thread until handleResponse returns.
         */
        DefaultHttpClient client = new DefaultHttpClient();
        /**
         * Body of the current response. The data: branch or handleResponse sets it on this thread,
         * and Response and its buffer callback read it on the UI thread.
         */
        byte[] bodyEntity;
        /**
         * Cache entry for the current http(s) URL, looked up in load() and reused by
         * handleResponse, UseCache and UseNotExpiredCache for the same request.
         */
        HttpCache cache;
        /**
         * Message for the final failure of the current request, stored before posting so the UI
         * Runnable in onError can read it.
         */
        String errorMessage;
        /**
         * HTTP request built for the current loader, replaced on each network load.
         */
        HttpRequestBase request;
        /**
         * Each worker applies 15000 ms to both timeouts on its own client; priority 4 is one below
         * Thread.NORM_PRIORITY.
         */
        public LoadingThread() {
            super("LoaderManager.LoadingThread " + nextThreadId++);
            // タイムアウト値を明示的に設定する
            final HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
            
            // スレッドの優先度を少し下げる
            setPriority(4);
        }

        /**
         * Wakes this worker only if it is idle. Because isReady is cleared first, a second call
         * before the worker polls again skips the notify.
         */
        public void tryExecute(){
            if(isReady == true){
                isReady = false;
                // Blocks until run() is inside requestMutex.wait(), because run() owns this
                // monitor at all other times, so the notify cannot arrive before the wait.
                synchronized (requestMutex){
                    requestMutex.notifyAll();
                }
            }
        }

        /**
         * Loops forever: poll the queue and wait on requestMutex if it is empty; otherwise load
         * the loader and, unless it is already completed, wait on responseMutex until a UI
         * Runnable reports the outcome. An exception from either wait breaks the loop and ends
         * this worker for good.
         */
        public void run() {
            synchronized (requestMutex) {
                while (true) {
                    HttpNativeLoader request;
                    synchronized (queue) {
                        request = HttpLoaderManager.this.getQueue();
                        isReady = request == null;
                    }
                    // After wait() returns, request is still null, so the loop polls again; a
                    // spurious wake-up with an empty queue just waits again.
                    if (request == null) {
                        try {
                            // remove Queueが空になったらそこで実行をストップ
                            requestMutex.wait();
                        } catch (Exception e) {
                            DebugUtil.error("requestMutex.wait:" + e.getMessage());
                            break;
                        }
                    }

                    if(request != null){
                        // requestMutexでロックをかけて、他のスレッドからのrun発火を止める
                        synchronized (responseMutex){
                            // 処理開始
                            load(request);
                            // When isCompleted() is already true the wait is skipped. Otherwise
                            // run() stays here, with responseMutex released, until a posted
                            // Runnable notifies it, so the next load cannot overwrite bodyEntity,
                            // cache or request first.
                            if (request.isCompleted() == false) {
                                // HTTPコールバックが完了するまで待つ -> HTTPコールバックから呼び出し元UI ThreadのloadComplete実行
                                try {
                                    // ネイティブスレッドが完了通知が来るのを待つ
                                    responseMutex.wait();
                                } catch (Exception e) {
                                    DebugUtil.error("  " + e.getMessage());
                                    break;
                                }
                            }
                        }
                        // 実行待ちのスレッドがいる場合は処理してあげる
                        for (int i = 0; i < MAX_CONNECTION; i++) {
                            // Wakes each other idle worker so loaders still queued are shared out
                            // instead of being taken one by one by this worker; workers busy with
                            // a load have isReady false and tryExecute() skips them.
                            LoadingThread thread = HttpLoaderManager.this.loadingThreads[i];
                            if (thread.getName().equals(getName()) == false) {
                                thread.tryExecute();
                            }
                        }
                    }

                }
            }
        }


        /**
         * assetsの埋め込みファイルを使用
         * @param object
         */
        private void loadStaticFile(final HttpNativeLoader object){
            // Both branches post to the UI handler. With a local file path the loader gets the
            // asset path under DIRECTORY_ASSETS_STATIC; otherwise UseStaticFile reads the bytes
            // there.
            DebugUtil.log("埋め込みファイルの利用:" + object.url);
            if (object.isUseLocalFilePath()) {
                String filePath = DIRECTORY_ASSETS_STATIC +"/"+  StringUtil.getFilePathFromUri(object.url);
                getUIHandler().post(new UseLocalFilePath(object, filePath));
            } else {
                getUIHandler().post(new UseStaticFile(object));
            }
        }

        /**
         * assetの埋め込みファイルを使用
         * @param object
         */
        private void loadDynamicFile(final HttpNativeLoader object){
            // Builds the same path under DIRECTORY_ASSETS_STATIC as loadStaticFile and posts the
            // same Runnables.
            DebugUtil.log("埋め込みファイルの利用:" + object.url);
            if (object.isUseLocalFilePath()) {
                String filePath = DIRECTORY_ASSETS_STATIC +"/"+  StringUtil.getFilePathFromUri(object.url);
                getUIHandler().post(new UseLocalFilePath(object, filePath));
            } else {
                getUIHandler().post(new UseStaticFile(object));
            }
        }

        /**
         * load
         * @param object
         */
        private void load(final HttpNativeLoader object) {

            // Runs on the worker thread. Every failure, including unsupported schemes and methods,
            // lands in one of the catches below and goes to onError; the subclasses must come
            // before IOException and Exception in Java, and all five take the same path.
            try {

                logStart("check cache");

                // 1.スキームの書式確認を行う
                String scheme = StringUtil.getScheme(object.getUrl());
                // Picks the source by scheme; anything other than asset, file, data, http and
                // https throws and is reported through onError.
                if (scheme.equals("asset")) {
                    // assetのバンドルファイルを利用
                    loadStaticFile(object);
                } else if (scheme.equals("file")) {
                    // file スキームも埋め込みファイルとして扱う
                    loadDynamicFile(object);
                } else if (scheme.equals("data")) {
                    // Dataスキーム(Base64)
                    //data:text/javascript,{base64}
                    //「,」の後ろをBase64デコードする
                    bodyEntity = Base64.decodeBase64(object.getUrl().substring(object.getUrl().indexOf(",")));
                    // Response reads bodyEntity, decoded just above from the text starting at the
                    // first comma; a URL with no comma makes substring(-1) throw before this post,
                    // which also ends in onError.
                    getUIHandler().post(new Response(object));
                } else if (scheme.equals("http") || scheme.equals("https")) {
                    // httpまたはhttps リモートのファイルを利用

                    cache = cacheManager.getCache(object.url);  // キャッシュの情報取得
                    log("get cache");
                    DebugUtil.log("▼" + object.url + "  cacheKey = " + cache.getKey());
                    DebugUtil.log(object.url + " " + cache.getExpires() + " expires");
                    DebugUtil.log(object.url + " " + System.currentTimeMillis() + " currentMillTime");
                    // An entry that is not expired is served with no network request at all; the
                    // posted Runnable is what later notifies run().
                    if (cache.isExpired() == false) {
                        if (object.isUseLocalFilePath()) {
                            // キャッシュが存在する。取得。有効期限内の場合はそのまま利用
                            getUIHandler().post(new UseLocalFilePath(object, cacheManager.getCacheFilePath(cache)));
                        } else {
                            // キャッシュが存在する。取得。有効期限内の場合はそのまま利用
                            getUIHandler().post(new UseNotExpiredCache(object));
                        }
                    } else {
                        // 2. 読み込み準備
                        log("読み込み準備:" + object.url);
                        // Only these four method strings are built, and the comparison is
                        // case-sensitive, so "get" reaches the throw and then onError.
                        if (object.method.equals("GET")) {
                            // GET
                            request = new HttpGet();
                        } else if (object.method.equals("POST")) {
                            // request = POST
                            request = new HttpPost();
                        } else if (object.method.equals("PUT")) {
                            // request = PUT
                            request = new HttpPut();
                        } else if (object.method.equals("DELETE")) {
                            request = new HttpDelete();
                        } else {
                            // Methodが対応してない
                            throw new Exception("非対応Method " + object.method + "が指定されました。");
                        }
                        request.setURI(URI.create(object.url.replaceFirst("#.*$", "")));

                        // A body is attached only to POST and PUT; for GET and DELETE it is
                        // ignored.
                        if (object.body != null) {
                            if (object.method.equals("POST")) {
                                ((HttpPost) request).setEntity(new ByteArrayEntity(object.body));
                            } else if (object.method.equals("PUT")) {
                                ((HttpPut) request).setEntity(new ByteArrayEntity(object.body));
                            }
                        }

                        // 各種ヘッダーを設定する
                        // ・Connection
                        request.setHeader("Connection", "keep-alive");
                        // ・Cookie
                        String cookie = cookieManager.getCookie(object.url);
                        // Cookies come from the WebView CookieManager, so these requests share the
                        // WebView's cookie store.
                        request.setHeader("Cookie", cookie);
                        // ・If-Modified-Since
                        if (cache.getLastModified() != 0) {
                            // A stored Last-Modified of 0 means none is known; otherwise this
                            // conditional header lets the server answer 304, which handleResponse
                            // serves from the cache.
                            request.setHeader("If-Modified-Since", DateUtil.longToRFC1123(cache.getLastModified()));
                        }
                        // ・User Agent
                        if (getUserAgentString() != null) {
                            // Sent only after setUserAgentString() has given a value; otherwise
                            // the client's default stays.
                            request.setHeader("User-Agent", getUserAgentString());
                        }

                        // Javascriptで指定したヘッダーを設定
                        if(object.headerKeyValues.length > 0){
                            // Caller headers arrive as alternating names and values: {"Accept",
                            // "text/plain", "X-Id", "7"} sets two headers. Each step reads i + 1,
                            // so the array needs an even length, and setHeader replaces any header
                            // of the same name set above, such as User-Agent.
                            String[] keyValues = object.getHeaderKeyValues();
                            int numStr = keyValues.length;
                            for (int i = 0; i < numStr; i += 2) {
                                request.setHeader(keyValues[i], keyValues[i + 1]);
                            }
                        }

                        // 3. 読み込み

                        // Executeが終わるとResponseHandler#handlerResponseが実行される（★ハンドラはメインスレッドに対して呼び出されない）
                        log("--");
                        logStart("load");
                        // Blocks this worker until handleResponse has finished; its returned
                        // string is not used here.
                        client.execute(request, new MyResponseHandler(object));

                    }
                } else {
                    throw new Exception("非対応scheme " + scheme + "が指定されました。");
                }
            } catch (ClientProtocolException e) {
                // HTTPエラー発生
                onError(object, e);
            } catch (SocketTimeoutException e) {
                // タイムアウト
                onError(object, e);
            } catch(SocketException e) {
                onError(object, e);
            } catch(IOException e){
                onError(object, e);
            } catch (Exception e) {
                onError(object, e);
            }
        }

        /**
         * エラー処理
         * @param object
         * @param e
         */
        private void onError(final HttpNativeLoader object, Exception e){
            // When the loader's tryNext() allows another attempt, this waits RETRY_WAIT_TIME and
            // calls load() again on this thread, so each retry nests one more call. An interrupt
            // during the sleep is swallowed and the retry starts at once.
            if(object.tryNext() == true){
                // リトライする
                try{
                    DebugUtil.error("retry url " +  object.url);
                    // リトライ前に少し
                    sleep(RETRY_WAIT_TIME);
                }catch (Exception ex){
                }
                load(object);
            }else{
                // エラーを通知
                DebugUtil.error("■ LoaderManager url:" + object.getUrl() + " error:" + e.getMessage());
                // Stored in the worker field before posting, because the anonymous Runnable reads
                // errorMessage only when it runs on the UI thread.
                errorMessage = StringUtil.getSafeString(e.getMessage());
                getUIHandler().post(new Runnable() {
                    public void run() {
                        object.onError(errorMessage);
                        // run()処理を完了させる
                        synchronized (responseMutex) {
                            // Releases run() from its responseMutex wait so the worker can take
                            // the next loader.
                            responseMutex.notify();
                        }
                    }
                });
            }
        }

        /**
         * レスポンスが来た時の処理
         */
        class MyResponseHandler implements ResponseHandler<String> {
            HttpNativeLoader object;

            MyResponseHandler(HttpNativeLoader object) {
                this.object = object;
            }
            /**
             * Called on the worker thread by client.execute. It posts, in order, start, headers,
             * an optional status error, progress, and then the body or a file path; the handler
             * runs posts in the order they were made, so the loader sees headers before the body.
             */
            public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

                // ここのデータがUIスレッド側にいく
                log("ResponseHandler.handleResponse " + object.url);
                StatusLine status = response.getStatusLine();

                // 4. レスポンス通知
                getUIHandler().post(new NotifyStart(object));
                getUIHandler().post(new NotifyRecieveHeaders(object, response.getAllHeaders(), status.getStatusCode()));

                // On 304 there is no body, so the cached copy is delivered. Only Cache-Control and
                // Expires are refreshed, each from its first header, and the stored Last-Modified
                // and data are kept.
                if (status.getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
                    // HTTP304の場合、ファイルキャッシュ使うように処理する
                    if (object.isUseLocalFilePath()) {
                        getUIHandler().post(new UseLocalFilePath(object, cacheManager.getCacheFilePath(cache)));
                    } else {
                        getUIHandler().post(new UseCache(object));
                    }

                    // Cache-Control を取り出す
                    Header[] headers;
                    headers = response.getHeaders("Cache-Control");
                    if (headers.length > 0) {
                        cache.setCacheControl(headers[0].getValue());
                    }
                    // Expires を取り出す
                    headers = response.getHeaders("Expires");
                    if (headers.length > 0) {
                        cache.setExpires(headers[0].getValue());
                    }

                    cache.save();
                } else {
                    // body取得する。これも時間かかる
                    if (status.getStatusCode() != HttpStatus.SC_OK) {
                        // Any status other than 200 or 304, such as 404 or 500, is logged and
                        // flagged, yet its body is still delivered and cached below in the same
                        // way as a 200.
                        DebugUtil.error("#####################################################");
                        DebugUtil.error("# LoaderManager HTTP error");
                        DebugUtil.error("#   status : " + status.getStatusCode());
                        DebugUtil.error("#   url    : " + object.url);
                        DebugUtil.error("#####################################################");
                        getUIHandler().post(new NotifyHTTPStatusError(object));
                    }
                    HttpEntity entity = response.getEntity();
                    // The whole body is buffered in memory, so progress is reported once, with
                    // loaded equal to total. An answer without a body (204) is an empty body.
                    bodyEntity = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);

                    // レスポンスデータを通知
                    getUIHandler().post(new NotifyProgress(object, bodyEntity.length, bodyEntity.length));
                    // With a local file path, the body reaches the loader only after it is written
                    // to the cache, through the UseLocalFilePath posted at the end. Otherwise
                    // Response hands over the bytes now and is the Runnable that wakes run().
                    if (object.isUseLocalFilePath() == false) {
                        // WebviewへResponse返す
                        getUIHandler().post(new Response(object));
                    }

                    // Set-Cookie があると、cookie設定
                    Header[] headers;
                    headers = response.getHeaders("Set-Cookie");
                    if (headers.length > 0) {
                        // Every Set-Cookie header is applied. sync() pushes them to persistent
                        // storage.
                        for (Header cookie : headers) {
                            cookieManager.setCookie(object.url, cookie.getValue());
                        }
                        CookieSyncManager.getInstance().sync();
                    }

                    DebugUtil.log("saveCache:" + object.url);

                    // Cache-Control を取り出す
                    headers = response.getHeaders("Cache-Control");
                    // Only the first Cache-Control, Expires and Last-Modified header is stored.
                    // The entry's data is then replaced by this body and saved, and the saved
                    // file's path is what UseLocalFilePath receives below.
                    if (headers.length > 0) {
                        cache.setCacheControl(headers[0].getValue());
                    }
                    // Expires を取り出す
                    headers = response.getHeaders("Expires");
                    if (headers.length > 0) {
                        cache.setExpires(headers[0].getValue());
                    }

                    // Last-Modified を取り出す
                    headers = response.getHeaders("Last-Modified");
                    if (headers.length > 0) {
                        cache.setLastModified(headers[0].getValue());
                    }
                    cache.setData(bodyEntity);
                    cache.save();
                    if (object.isUseLocalFilePath()) {
                        getUIHandler().post(new UseLocalFilePath(object, cacheManager.getCacheFilePath(cache)));
                    }
                }
                // Returned through client.execute and ignored by load().
                return "";
            }
        }

        /** 非同期リクエスト開始を通知 */
        class NotifyStart implements Runnable {
            HttpNativeLoader object;

            NotifyStart(HttpNativeLoader object) {
                this.object = object;
            }
            @Override
            public void run() {
                // Runs on the UI thread; the first callback for a network response, posted before
                // the headers.
                object.onStart();
            }
        }
        /** 非同期リクエストのレスポンスヘッダーを通知 */
        class NotifyRecieveHeaders implements Runnable {
            HttpNativeLoader object;
            Header[] headers;
            int statusCode;

            NotifyRecieveHeaders(HttpNativeLoader object, Header[] headers, int statusCode) {
                this.object = object;
                this.headers = headers;
                this.statusCode = statusCode;
            }
            @Override
            public void run() {
                // Joins each header as "Name: value\r\n": Content-Type text/html and
                // Content-Length 12 give "Content-Type: text/html\r\nContent-Length: 12\r\n", and
                // no headers give an empty string.
                String headersString = "";
                int numOfHeaders = headers.length;
                for (int i = 0; i < numOfHeaders; i++) {
                    headersString += headers[i].getName() + ": " + headers[i].getValue() + "\r\n";
                }
                object.onRecieveHeaders(headersString, statusCode);
            }
        }
        /** 非同期リクエストのレスポンスボディー進捗を通知 */
        class NotifyProgress implements Runnable {
            HttpNativeLoader object;
            long loaded;
            long total;

            NotifyProgress(HttpNativeLoader object, long loaded, long total) {
                this.object = object;
                this.loaded = loaded;
                this.total = total;
            }
            @Override
            public void run() {
                object.onProgress(loaded, total);
            }
        }
        /** HTTPステータスエラー発生を通知 */
        class NotifyHTTPStatusError implements Runnable {
            private HttpNativeLoader object;
            NotifyHTTPStatusError(HttpNativeLoader object ) {
                this.object = object;
            }
            @Override
            public void run() {
                // The status reached the loader with the headers. Response, posted after this,
                // wakes the worker, so no notify here lets the next request overwrite bodyEntity.
            }
        }
        /**
         * Delivers bodyEntity to the loader on the UI thread and then wakes run(). An empty body
         * gives onResponse(null). Otherwise NativeBufferUtil.call receives the length, and the
         * callback copies bodyEntity into the buffer it is handed, calls onResponse, then resets
         * the buffer's position and limit before notifying.
         */
        class Response implements Runnable {
            HttpNativeLoader object;

            Response(HttpNativeLoader object) {
                this.object = object;
            }
            public void run() {
                if(bodyEntity.length <= 0){
                    object.onResponse(null);
                    synchronized (responseMutex) {
                        responseMutex.notifyAll();
                    }
                }else{
                    NativeBufferUtil.call(bodyEntity.length,
                        new NativeBufferUtil.Callback() {
                            public void callback(ByteBuffer nativeBuffer) {
                                nativeBuffer.put(bodyEntity);
                                object.onResponse(nativeBuffer);
                                nativeBuffer.clear();
                                // The notify sits inside the callback, so run() stays blocked
                                // until the native buffer has been filled and handed over.
                                synchronized (responseMutex) {
                                    responseMutex.notifyAll();
                                }
                            }
                        }
                    );

                }
            }
        }

        /**
         * Serves the cached bytes after a 304, with the same empty and non-empty branches as
         * Response; cache.getData() is read again inside the callback.
         */
        class UseCache implements Runnable {
            private HttpNativeLoader object;

            public UseCache(HttpNativeLoader object) {
                this.object = object;
            }

            @Override
            public void run() {
                log("UIHandler.post " + object.url);
                if(cache.getData().length <= 0){
                    object.onResponse(null);
                    synchronized (responseMutex){
                        responseMutex.notifyAll();
                    }
                }else {
                    NativeBufferUtil.call(cache.getData().length,
                        new NativeBufferUtil.Callback() {
                            public void callback(ByteBuffer nativeBuffer) {
                                log("NativeBufferUtil.Callback " + object.url);
                                nativeBuffer.put(cache.getData());
                                object.onResponse(nativeBuffer);
                                log("object.response " + object.url);
                                nativeBuffer.clear();
                                synchronized (responseMutex){
                                    responseMutex.notifyAll();
                                }
                            }
                        }
                    );
                }
            }
        }

        /**
         * Serves an entry still within its expiry without a request. If the entry has no data, it
         * is deleted and a second Runnable is posted that reports an error and wakes run().
         */
        class UseNotExpiredCache implements Runnable{
            HttpNativeLoader object;

            UseNotExpiredCache(HttpNativeLoader object) {
                this.object = object;
            }

            @Override
            public void run() {
                log("UIHandler.post " + object.url);
                byte[] data = cache.getData();
                if(data != null) {
                    if (data.length <= 0) {

                        object.onResponse(null);
                        synchronized (responseMutex) {
                            responseMutex.notifyAll();
                        }

                    } else {
                        NativeBufferUtil.call(data.length,
                            new NativeBufferUtil.Callback() {
                                public void callback(ByteBuffer nativeBuffer) {
                                    log("NativeBufferUtil.Callback " + object.url);
                                    nativeBuffer.put(cache.getData());
                                    object.onResponse(nativeBuffer);
                                    log("object.response " + object.url);
                                    nativeBuffer.clear();
                                    synchronized (responseMutex) {
                                        responseMutex.notifyAll();
                                    }
                                }
                            }
                        );
                    }
                }else{
                    cacheManager.deleteCache(cache);
                    // Posted rather than run directly, so the error reaches the loader after any
                    // Runnables already queued on the handler.
                    getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            object.onError("HTTP error" + object.url);
                            synchronized (responseMutex) {
                                responseMutex.notifyAll();
                            }
                        }
                    });
                }
            }

        }
        /**
         * static fileを直接使う
         */
        class UseStaticFile implements Runnable{
            private HttpNativeLoader object;
            UseStaticFile(HttpNativeLoader object){
                this.object = object;
            }
            @Override
            public void run() {
                // Reads the whole asset on the UI thread. An IOException, such as a missing asset,
                // leads to a posted error Runnable that also wakes run(), and a zero-length asset
                // gives onResponse(null).
                try {
                    String filePath = DIRECTORY_ASSETS_STATIC +"/"+  StringUtil.getFilePathFromUri(object.url);
                    InputStream is = assetManager.open(filePath);
                    final byte[] data = DataUtil.isToByteArray(is);
                    is.close();
                    if(data.length <= 0){

                        object.onResponse(null);
                        synchronized (responseMutex) {
                            responseMutex.notifyAll();
                        }
                    }else{
                       NativeBufferUtil.call(data.length, new NativeBufferUtil.Callback() {
                           @Override
                           public void callback(ByteBuffer nativeBuffer) {
                               nativeBuffer.put(data);
                               object.onResponse(nativeBuffer);
                               nativeBuffer.clear();
                               synchronized (responseMutex){
                                   responseMutex.notifyAll();
                               }
                           }
                       });
                    }
                }catch (IOException e){
                    getUIHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            object.onError("assetsFile error" + object.url);
                            synchronized (responseMutex) {
                               responseMutex.notifyAll();
                            }
                        }
                    });
                }
            }
        }

        /**
         * 動的に作成したファイルの利用
         */
        class UseLocalFilePath implements  Runnable{
            private HttpNativeLoader object;
            private String path;

            UseLocalFilePath(HttpNativeLoader object, String path){
                this.object = object;
                this.path = path;
            }
            @Override
            public void run() {
                // Hands the loader a path instead of bytes: one under DIRECTORY_ASSETS_STATIC for
                // assets, or the cache file for http(s). Notifying right after frees run() at
                // once.
                object.onReadyToUseLocalFile(path);
                // run()処理を完了させる
                synchronized (responseMutex) {
                    responseMutex.notifyAll();
                }
            }
        }
    }


    /**
     * Exposes the AssetManager taken from the Context in the constructor.
     */
    public AssetManager getAssets(){
        return this.assetManager;
    }
    /**
     * Handler that receives each Runnable the workers post; initialize(Context) creates it with
     * new Handler(), which binds it to the calling thread's Looper.
     */
    Handler getUIHandler(){
        return this.uiHandler;
    }
    /**
     * Cookies, the asset manager and the cache manager are set before the workers start, and
     * Thread.start() makes these assignments visible to them. native_shareManager() runs last,
     * after each worker has started.
     */
    protected HttpLoaderManager(Context context, Handler handler) {
        uiHandler = handler;
        // Initialize CookieSyncManager
        CookieSyncManager.createInstance(context);
        CookieSyncManager.getInstance().startSync();
        // Cookies are enabled and already expired ones dropped before any request reads them.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();

        // Accets Managerを引っ張ってくる
        assetManager = context.getResources().getAssets();

        cookieManager = CookieManager.getInstance();

        // HTTP Cache Managerの初期化
        HttpCacheManager.setContext(context);
        cacheManager = HttpCacheManager.getInstance();

        // Each worker finds the queue empty and waits on its requestMutex until tryExecute().
        for (int i = 0; i < MAX_CONNECTION; i++) {
            LoadingThread thread = new LoadingThread();
            this.loadingThreads[i] = thread;
            thread.start();
        }

        native_shareManager();

    }

    /**
     * 初期化する
     * @param context
     * @return
     */
    public static synchronized HttpLoaderManager initialize(Context context) {
        return initialize(context, new Handler());
    }
    /**
     * Creates the manager on the first call only; later calls return it and ignore both arguments.
     * Because the method is synchronized on the class, two first calls cannot build two managers.
     */
    public static synchronized HttpLoaderManager initialize(Context context, Handler handler) {
        if (singleton == null) {
            singleton = new HttpLoaderManager(context, handler);
        }
        return singleton;
    }
    /**
     * Returns null until initialize() has run.
     */
    public static HttpLoaderManager getInstance() {
        return singleton;
    }

    private String userAgentString = null;
    /**
     * Read at each network load; null leaves the User-Agent header unset.
     */
    public void setUserAgentString(String userAgent) {
        this.userAgentString = userAgent;
    }
    public String getUserAgentString() {
        return this.userAgentString;
    }

    /**
     * Destroys each registered loader and empties the queue, so loaders still queued are never
     * loaded; a loader a worker is already loading is not taken back.
     */
    public void reset() {
        DebugUtil.log("reset:LoaderManager");

        // objectListの中を破棄
        if (objectList != null) {
            // Keys are copied into an array first, so destroy() runs over a fixed snapshot before
            // the map is cleared.
            Integer[] keyList = objectList.keySet().toArray(new Integer[0]);
            int numKeys = objectList.size();
            for (int i = 0; i < numKeys; i++) {
                HttpNativeLoader loader = objectList.get(keyList[i]);
                loader.destroy();
            }
            objectList.clear();
        }

        if (queue != null) {
            queue.clear();
        }

    }

    /**
     * Registers a new loader under the native id; an id already in use has its map entry replaced.
     */
    public HttpNativeLoader createLoader_native(int id) {
        HttpNativeLoader object = new HttpNativeLoader(id);
        objectList.put(Integer.valueOf(id), object);
        return object;
    }

    /**
     * Unregisters first, then destroys with the flag true; an unknown id does nothing.
     */
    public void destroyLoader_native(int id) {
        HttpNativeLoader object = objectList.remove(Integer.valueOf(id));
        if (object != null) {
            object.destroy(true);
        }
    }

    /**
     * Short form with no extra headers and no body.
     */
    public void request_native(int id, String method, String url, boolean async) {
        String[] headerKeyValues = {};
        request_native(id, method, url, async, headerKeyValues, null);
    }

    /**
     *
     * @param id
     * @param method
     * @param url
     * @param async
     * @param headerKeyValues
     * @param body
     */
    public void request_native(int id, String method, String url, boolean async, String[] headerKeyValues, byte[] body) {
        // An id that was never created, or was already destroyed, is ignored. Otherwise the loader
        // stores the request and its load() is called.
        HttpNativeLoader object = objectList.get(Integer.valueOf(id));
        if (object != null) {
            object.setRequest(method, url, async, headerKeyValues, body);
            object.load();
        }
    }


    /**
     * Number of workers, and so the most loads in flight at once.
     */
    static final int MAX_CONNECTION = 4;
    /**
     * Milliseconds allowed to establish a connection.
     */
    static final int CONNECTION_TIMEOUT = 15 * 1000;
    /**
     * Milliseconds a socket read may wait for data.
     */
    static final int SO_TIMEOUT = 15 * 1000;
    static final int MAX_TRY_COUNT = 1;
    /**
     * Pause before each retry in onError, in milliseconds.
     */
    static final long RETRY_WAIT_TIME = 5 * 1000;

    /**
     * Offers work to each worker; only those with isReady true are notified, and busy ones poll
     * again when their current load ends.
     */
    public void tryExecute() {
        for (int i = 0; i < MAX_CONNECTION; i++) {
            LoadingThread thread = loadingThreads[i];
            // 全部に処理開始の声をかける
            thread.tryExecute();
        }
    }
    /**
     * Appends at the tail while workers take from the head, so loaders start in the order they
     * were added. Adding alone wakes no worker; tryExecute() does.
     */
    public void addQueue(HttpNativeLoader object) {
        synchronized (queue) {
            queue.addLast(object);
        }
    }

    /**
     * Removes and returns the oldest loader, or null when empty. Java monitors are reentrant, so
     * run() can call this while already holding the queue lock.
     */
    public HttpNativeLoader getQueue() {
        synchronized (queue) {
            if (queue.size() > 0) {
                return queue.removeFirst();
            } else {
                return null;
            }
        }
    }

    /**
     * Native method, called once at the end of the constructor.
     */
    private native void native_shareManager();

    public static native String native_stringToMD5Value(String string);

}
