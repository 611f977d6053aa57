/*
 * Builds an HTTP DELETE to getApiUrl() with no body, so ApiSender adds no Content-Type or
 * Content-MD5 and those signed lines stay empty.
 */
package com.talritia.mbaas.api.method;

import com.talritia.mbaas.api.ApiRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;

public class ApiDelete extends ApiRequest {
        @Override
        protected HttpRequestBase createRequestBase()
                        throws UnsupportedEncodingException {
                return new HttpDelete(getApiUrl());
        }
}
