/*
 * Builds an HTTP POST to getApiUrl(null) carrying createRequestEntity(); because it has a body,
 * ApiSender adds Content-Type and Content-MD5 and signs them.
 */
package com.talritia.mbaas.api.method;

import com.talritia.mbaas.api.ApiRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class ApiPost extends ApiRequest {
        @Override
        protected HttpRequestBase createRequestBase()
                        throws UnsupportedEncodingException {
                HttpPost request = new HttpPost(getApiUrl(null));
                request.setEntity(createRequestEntity());
                return request;
        }
}
