/*
 * Maps each backend operation to a path template and an HTTP method; some paths contain
 * colon-prefixed segments such as :userId.
 */
package com.talritia.mbaas.api;

public enum ApiType {
	PING("/ping", ApiRequestMethod.GET),

	RELOAD("/reload", ApiRequestMethod.PUT),

	DATE("/date", ApiRequestMethod.GET),

	INSTALLATION_CREATE("/installation", ApiRequestMethod.POST),

	/**
	 * Shares its path with INSTALLATION_DELETE, and USER_ADD shares "/user" with USER_SEARCH, so
	 * only the method tells these pairs apart.
	 */
	INSTALLATION_UPDATE("/installation/:installationId",
			ApiRequestMethod.PUT),

	INSTALLATION_DELETE("/installation/:installationId", ApiRequestMethod.DELETE),

	PUSH_OPEN("/push/:pushId/open", ApiRequestMethod.POST),

	RANKING_ALL("/ranking/:rankingId",
			ApiRequestMethod.GET),

	RANKING_ONE("/ranking/:rankingId/:memberId",
			ApiRequestMethod.GET),

	RANKING_ADD("/ranking/:rankingId", ApiRequestMethod.POST),

	USER_ADD("/user", ApiRequestMethod.POST),

	USER_GET("/user/:userId", ApiRequestMethod.GET),

	USER_UPDATE("/user/:userId", ApiRequestMethod.PUT),

	USER_DELETE("/user/:userId", ApiRequestMethod.DELETE),

	USER_SEARCH("/user", ApiRequestMethod.GET),
	;

	private final String path;
	private final ApiRequestMethod method;

	ApiType(String path, ApiRequestMethod method) {
		this.path = path;
		this.method = method;
	}

	public String path() {
		return path;
	}
	
	public ApiRequestMethod method() {
		return method;
	}
}
