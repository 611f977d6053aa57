/*
 * HTTP methods that ApiRequestFactory maps to request subclasses.
 */
package com.talritia.mbaas.api;

/**
 * APIのリクエストメソッド.
 */
public enum ApiRequestMethod {
	GET, POST, PUT, DELETE;
}
