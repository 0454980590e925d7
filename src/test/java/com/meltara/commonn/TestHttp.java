package com.meltara.commonn;

import groovy.json.JsonSlurper;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * A client of the test web app with its own cookies (so its own HTTP session).
 */
public class TestHttp
{
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/**
	 * pHeaders are name, value pairs (replacing a header of that name); a non-null pBody is sent as JSON.
	 */
	public HttpResponse<String> send(String pMethod, String pPath, String pBody, String... pHeaders) throws Exception
	{
		// TestServer.start() returns a URL ending in "/", so pPath has no leading slash.
		HttpRequest.Builder lBuilder = HttpRequest.newBuilder(URI.create(TestServer.start() + pPath))
			.method(pMethod, pBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(pBody));
		// Set before the loop so that a Content-Type pair in pHeaders replaces it.
		if(pBody != null) lBuilder.header("Content-Type", "application/json");
		// pHeaders must have an even length; an odd length throws ArrayIndexOutOfBoundsException
		// on the last name.
		for(int lPtr = 0; lPtr < pHeaders.length; lPtr += 2)
		{
			lBuilder.setHeader(pHeaders[lPtr], pHeaders[lPtr + 1]);
		}
		return client.send(lBuilder.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The body must be a JSON object; a JSON array fails the cast.
	 */
	public Map<String, Object> json(String pMethod, String pPath, String pBody, String... pHeaders) throws Exception
	{
		return (Map<String, Object>) new JsonSlurper().parseText(send(pMethod, pPath, pBody, pHeaders).body());
	}
}
