package com.talritia.mbaas.api.method;

import com.talritia.mbaas.api.ApiRequest;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;

public class ApiPut extends ApiRequest {
        @Override
        protected HttpRequestBase createRequestBase()
                        throws UnsupportedEncodingException {
                HttpPut request = new HttpPut(getApiUrl(null));
                request.setEntity(createRequestEntity());
                return request;
        }
}
