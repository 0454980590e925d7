/*
 * Collects client settings through chained setters, each returning this, and build passes them all
 * to RestClient's eight-argument constructor. Setting a proxy configuration copies its ip and port
 * into the separate fields, and setting an SSL configuration provider copies its context when it
 * has one. Later setter calls overwrite earlier values, so the last call wins.
 */
package com.meltara.commonn.http.client;

import com.meltara.commonn.http.ProxyConfiguration;
import com.meltara.commonn.http.SSLConfigurationProvider;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public class RestClientBuilder {

	private String baseUri;

	private ProxyConfiguration proxyConfiguration;

	private SSLConfigurationProvider sslConfigurationProvider;

	private HostnameVerifier hostnameVerifier;

	private SSLContext sslContext;

	private String proxyIp;

	private Long proxyPort;

	private Integer connectTimeout;

	private Integer readTimeout;

	/**
	 * Instances come only from newBuilder.
	 */
	private RestClientBuilder() {

	}

	/**
	 * baseUri must be set, or client construction fails. Each call builds a new client, and a
	 * non-null proxy configuration overrides proxyIp and proxyPort inside the constructor.
	 */
	public RestClient build() {

		return new RestClient(baseUri, proxyConfiguration, hostnameVerifier, sslContext, proxyIp,
				proxyPort, connectTimeout, readTimeout);
	}

	public RestClientBuilder setBaseUri(String pBaseUri) {
		this.baseUri = pBaseUri;
		return this;
	}

	/**
	 * The copied ip and port can be changed afterwards, but build still uses the configuration's
	 * values while it is non-null.
	 */
	public RestClientBuilder setProxyConfiguration(ProxyConfiguration pProxyConfiguration) {
		this.proxyConfiguration = pProxyConfiguration;
		if (proxyConfiguration != null) {
			setProxyIp(proxyConfiguration.getIp());
			setProxyPort(proxyConfiguration.getPort());
		}
		return this;
	}

	/**
	 * A provider with a null context leaves any earlier sslContext in place, and a later
	 * setSslContext replaces the provider's context.
	 */
	public RestClientBuilder setSslConfigurationProvider(SSLConfigurationProvider pSslConfigurationProvider) {
		this.sslConfigurationProvider = pSslConfigurationProvider;
		if (this.sslConfigurationProvider != null) {
			SSLContext lContext = sslConfigurationProvider.getSslContext();
			if (lContext != null) {
				setSslContext(lContext);
			}
		}
		return this;
	}

	public RestClientBuilder setHostnameVerifier(HostnameVerifier pHostnameVerifier) {
		this.hostnameVerifier = pHostnameVerifier;
		return this;
	}

	public RestClientBuilder setSslContext(SSLContext pSslContext) {
		this.sslContext = pSslContext;
		return this;
	}

	public RestClientBuilder setProxyIp(String pProxyIp) {
		this.proxyIp = pProxyIp;
		return this;
	}

	public RestClientBuilder setProxyPort(Long pProxyPort) {
		this.proxyPort = pProxyPort;
		return this;
	}

	public RestClientBuilder setConnectTimeout(Integer pConnectTimeout) {
		this.connectTimeout = pConnectTimeout;
		return this;
	}

	public RestClientBuilder setReadTimeout(Integer pReadTimeout) {
		this.readTimeout = pReadTimeout;
		return this;
	}

	public static RestClientBuilder newBuilder() {
		return new RestClientBuilder();
	}

}
