package com.meltara.commonn.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.glassfish.jersey.client.HttpUrlConnectorProvider;

/**
 * Opens every connection through one HTTP proxy; proxy credentials come from the default
 * Authenticator that ProxyManager installs.
 */
public class ProxyConnectionFactory implements HttpUrlConnectorProvider.ConnectionFactory
{
	private final Proxy proxy;

	public ProxyConnectionFactory(String pProxyIp, int pProxyPort)
	{
		// The address is resolved once, here, so a change in the proxy's host address needs a new
		// factory; a port outside 0 to 65535 throws.
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(pProxyIp, pProxyPort));
	}

	@Override
	public HttpURLConnection getConnection(URL pUrl) throws IOException
	{
		// Every URL goes through the same proxy; none is opened directly.
		return (HttpURLConnection) pUrl.openConnection(proxy);
	}
}
