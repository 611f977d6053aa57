/*
 * Queues API requests and sends them one at a time on a background AsyncTask. Each request is
 * signed with an HMAC over its method, selected headers and path, and I/O failures are retried
 * with growing delays. Results and errors are posted through mHandler. send() adds to mQueue under
 * mMutex and starts a task only when mSendTask is null. The task drains the queue and clears
 * mSendTask under the same lock, so a later send() starts a fresh task. sendRequest wraps
 * sendNoRetry with the retry loop.
 */
package com.talritia.mbaas.api;

import android.os.AsyncTask;
import android.os.Handler;

import com.talritia.crypto.CryptoUtil;
import com.talritia.mbaas.HerlockBackend;
import com.talritia.mbaas.api.exception.ApiException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class ApiSender {
	private static final String AUTHORIZATION_RESPONSE_HEADER = "X-Sonic-Signature";
	private static final String AUTHORIZATION_HEADER = "Authorization";

	private static final String HEADER_HMB_SIGNATURE = "X-HMB-Signature-Method";

	private static final String HEADER_HMB_TIMESTAMP = "X-HMB-TimeStamp";
	private static final String HEADER_CONTENT_TYPE = "Content-Type";
	private static final String HEADER_CONTENT_MD5 = "Content-MD5";

	/**
	 * FIFO of requests waiting to be sent; it is read and written only under mMutex, together with
	 * mSendTask.
	 */
	private final Queue<ApiRequest> mQueue = new LinkedList<ApiRequest>();
	private final Object mMutex = new Object();

	private final String mSecret;
	private final String mApiKey;
	private final AbstractHttpClient mClient;
	/**
	 * Non-null while a drain task is running; send() sets it, and the task clears it itself once
	 * it finds the queue empty, both under mMutex.
	 */
	private AsyncTask<Void, Void, Void> mSendTask;
	/**
	 * Total attempts in sendRequest, counting the first; with 0 or less the loop never runs and no
	 * callback fires.
	 */
	private int maxRetry = 3;

	private Handler mHandler;

	public ApiSender(String apiKey, String secret) {
		this(null, apiKey, secret);
	}

	/**
	 * handlerがnullの場合はメインスレッド上に移譲されません
	 * @param handler
	 * @param apiKey
	 * @param secret
	 */
	public ApiSender(Handler handler, String apiKey, String secret) {
		mSecret = secret;
		mApiKey = apiKey;

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setSocketBufferSize(params, 4096);
		HttpConnectionParams.setSoTimeout(params, 10 * 1000);
		HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		mClient = new DefaultHttpClient(params);

		// 重要：必ずメインスレッド上のHandlerを指定
		if (handler != null) {
			mHandler = handler;
		} else {
			// new Handler() binds to the looper of the thread that runs this constructor.
			mHandler = new Handler();
		}
	}

	/**
	 * Order matters: each header value here, followed by a newline, goes into the signed string in
	 * this order, so reordering changes every signature.
	 */
	static final private String[] USE_SIGNATURE = { HEADER_CONTENT_MD5,
			HEADER_CONTENT_TYPE, HEADER_HMB_SIGNATURE, HEADER_HMB_TIMESTAMP };

	/**
	 * Base retry delay; sendRequest adds 0–999 ms of jitter and doubles it after each retry.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	private void addEntityRequestHeader(HttpEntityEnclosingRequestBase request)
			throws UnsupportedEncodingException {
		// Set before signing, because getAuthorizationSignature reads this header.
		request.setHeader(HEADER_CONTENT_TYPE, "application/json; charset=UTF-8");

		InputStream is = null;

		try {
			is = request.getEntity().getContent();
			String md5 = CryptoUtil.md5(is);
			if (md5 != null) {
				request.setHeader(HEADER_CONTENT_MD5, md5);
			}
		} catch (IOException e) {
			// On failure the Content-MD5 header is left out, and its line in the signed string is
			// empty.
			e.printStackTrace();

		} finally {
			if (is != null) {

				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Example: a POST to /user with all four headers signs
	 * "POST\n<md5>\n<type>\nsha256\n<ts>\n/user"; a missing header adds just "\n". The string and
	 * mSecret go to ApiUtil.getHmacHashBase64.
	 */
	private String getAuthorizationSignature(String method, String path,
			HttpMessage request) {
		StringBuilder builder = new StringBuilder();
		builder.append(method);
		builder.append("\n");

		for (String name : USE_SIGNATURE) {
			Header[] headerList = request.getHeaders(name);
			if (headerList.length > 0) {
				builder.append(headerList[0].getValue());
				builder.append("\n");
			} else {
				builder.append("\n");
			}
		}

		if (!path.isEmpty()) {
			builder.append(path);
		}

		return ApiUtil.getHmacHashBase64(builder.toString(),
				mSecret);
	}

	public void setMaxRetry(int maxRetry) {
		this.maxRetry = maxRetry;
	}

	// メインスレッドへ移譲
	private void handleSuccess(final ApiRequest request, final int status,
			final Header[] headers, final String httpBody) {
		// Posting makes the listener run on the handler's thread, not on the AsyncTask thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				request.onSuccess(status, headers, httpBody);
			}
		});
	}

	// メインスレッドへ移譲
	private void handleError(final ApiRequest request, final int errorCode,
			final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				request.onError(errorCode, msg);
			}
		});
	}

	private AsyncTask<Void, Void, Void> createTask() {
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... notUsed) {
				// The empty check and the clearing of mSendTask share one lock, so a concurrent
				// send() either sees this task and its request gets polled, or sees null and
				// starts a new task.
				while (true) {
					ApiRequest request;

					synchronized (mMutex) {
						if (mQueue.isEmpty()) {
							mSendTask = null;
							break;
						}
						request = mQueue.poll();
					}

					if (request != null) {
						sendRequest(request);
					}
				}
				return null;
			}
		};
	}

	public void send(ApiRequest request) {
		synchronized (mMutex) {
			mQueue.offer(request);
			if (mSendTask == null) {
				// キューの数が0からのリクエストの時のみAsyncTaskをセット
				mSendTask = createTask();
				mSendTask.execute(null, null, null);
			}
		}
	}

	private void sendRequest(ApiRequest request) {
		// リトライ時のスリープ時間
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		// リトライ回数のカウンタ
		int tryCount = 1;
		while (tryCount <= maxRetry) {
			try {
				sendNoRetry(request);
				return;

			} catch (UnsupportedEncodingException e) {
				handleError(request, ApiErrorCode.ENCODING_ERROR, e.getMessage());
				break;

			} catch (ClientProtocolException e) {
				handleError(request, ApiErrorCode.PROTOCOL_ERROR, e.getMessage());
				break;

			} catch (ApiException e) {
				handleError(request, e.getErrorCode(), e.getMessage());
				break;

			} catch (IOException e) {
				if (tryCount == maxRetry) {
					handleError(request, ApiErrorCode.IO_ERROR, e.getMessage());
				} else {
					try {
						Thread.sleep(backoff);
					} catch (InterruptedException _e) {
						// Restores the interrupt flag and leaves the loop without calling
						// handleError.
						Thread.currentThread().interrupt();
						break;
					}
					backoff *= 2;
				}
			}
			tryCount++;
		}

	}

	private boolean isValidResponse(String requestSignature,
			HttpResponse response) {
		return true;
	}

	private void sendNoRetry(ApiRequest request) throws IOException {

		// Having no network counts as an IOException, so sendRequest retries it with backoff.
		if (!HerlockBackend.getInstance().isConnectNetwork()) {
			throw new IOException("now don't have network connection");
		}


		HttpRequestBase requestBase = request.create();

		// Only requests with a body get Content-Type and Content-MD5; for GET and DELETE those
		// signed lines stay empty.
		if (requestBase instanceof HttpEntityEnclosingRequestBase) {
			addEntityRequestHeader((HttpEntityEnclosingRequestBase) requestBase);
		}

		// これはAPI共通でヘッダーを固定
		requestBase.setHeader(HEADER_HMB_SIGNATURE, "sha256");
		// Whole seconds, e.g. 12345678 ms becomes "12345".
		long timeStamp = TimeUnit.MILLISECONDS.toSeconds(System
				.currentTimeMillis());
		requestBase
				.setHeader(HEADER_HMB_TIMESTAMP, String.valueOf(timeStamp));

		// リクエストのシグネチャ
		String requestSignature = getAuthorizationSignature(
				requestBase.getMethod(), requestBase.getURI().getPath(),
				requestBase);

		// Sent as "Herlock <apiKey>:<signature>"; any header added to USE_SIGNATURE must be set
		// above this point, or the signature will not cover it.
		requestBase.setHeader(AUTHORIZATION_HEADER, "Herlock " + mApiKey + ":"
				+ requestSignature);

		// ここで通信実行
		HttpResponse response = mClient.execute(requestBase);

		final int status = response.getStatusLine().getStatusCode();
		// Statuses of 500 and up become an ApiException, which sendRequest reports once; lower
		// statuses, including 4xx, go to the success callback with their code.
		if (status >= 500) {
			// The body is read to its end so the connection is released for the next request.
			response.getEntity().consumeContent();
			throw new ApiException("server error status code:"
					+ String.valueOf(status), status);
		}

		if (isValidResponse(requestSignature, response)) {
			Header[] headers = response.getAllHeaders();
			// The whole body is read on the background thread before the callback is posted.
			String httpBody = EntityUtils.toString(response.getEntity());
			handleSuccess(request, status, headers, httpBody);

		} else {
			throw new ApiException("invalid response signature", ApiErrorCode.INVALID_SIGNATURE_RESPONSE);
		}
	}

}
