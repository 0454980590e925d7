/*
 * Tests RestClient against servers started in-process on free ports: an echo server that returns
 * each request's method, URI, selected headers, body and TLS client as JSON; a forwarding proxy
 * that logs what it sees and asks for credentials on /private; and an HTTPS echo server using key
 * pairs generated by keytool. Every server started is recorded and stopped after all tests. The
 * cases cover verbs, query parameters, headers, basic auth, read time-outs, proxying by address
 * and by ProxyConfiguration, and client certificates from PKCS12 and JKS stores checked against a
 * JKS trust store.
 */
package com.meltara.commonn.http.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.core.MediaType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.meltara.commonn.http.ProxyConfiguration;
import com.meltara.commonn.http.SSLConfigurationProvider;
import com.meltara.commonn.http.bean.ApiRequestBean;
import com.meltara.commonn.http.bean.ApiResponseBean;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import groovy.json.JsonBuilder;

public class RestClientTest
{
	/**
	 * Every server started by start(server, handler), stopped together in stop().
	 */
	private static final List<HttpServer> servers = new ArrayList<>();
	/** What the test proxy saw: absolute URI and Proxy-Authorization of each request. */
	private static final List<String> proxyLog = new ArrayList<>();
	/**
	 * Base URI of the plain echo server, ending in /api.
	 */
	private static String target;

	/**
	 * JUnit's shared temporary directory, holding the key stores of the TLS test.
	 */
	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws IOException
	{
		// The echo server is also the target the proxy forwards to in the proxy test.
		target = "http://127.0.0.1:" + start(HttpServer.create(), RestClientTest::echo) + "/api";
	}

	@AfterAll
	static void stop()
	{
		servers.forEach(pServer -> pServer.stop(0));
	}

	@Test
	void sendsVerbsHeadersQueryBodyAndAuthWithinTimeouts()
	{
		// Connect time-out 1000 ms and read time-out 500 ms; the /slow case relies on the latter.
		RestClient lClient = RestClientBuilder.newBuilder().setBaseUri(target).setConnectTimeout(1000).setReadTimeout(500).build();

		ApiRequestBean lGet = request("GET");
		lGet.addParam("a", "1");
		lGet.addParam("b", "two");
		lGet.setHeaders("X-Test", "yes");
		// Adds an Authorization header for user and passwd; the echo must return exactly the Basic
		// value asserted below.
		RestClient.addBasicAuthentication(lGet, "user", "passwd");
		ApiResponseBean lResponse = lClient.sendRequest("items", lGet, MediaType.APPLICATION_JSON);
		assertEquals(200L, lResponse.getStatusCode());
		assertFalse(lResponse.getError());
		assertEquals("echo", lResponse.getHeader("X-Echo"));
		Map<?, ?> lJson = (Map<?, ?>) lResponse.getResponseJson();
		// GET params become the query string in the order they were added.
		assertEquals("/api/items?a=1&b=two", lJson.get("uri"));
		assertEquals("yes", lJson.get("test"));
		assertEquals("Basic dXNlcjpwYXNzd2Q=", lJson.get("auth"));

		ApiRequestBean lPost = request("POST");
		// A POST body goes out as set, typed application/json.
		lPost.setBody("{\"k\":1}");
		lJson = (Map<?, ?>) lClient.sendRequest("items", lPost, MediaType.APPLICATION_JSON).getResponseJson();
		assertEquals("POST {\"k\":1} application/json", lJson.get("method") + " " + lJson.get("body") + " " + lJson.get("type"));

		ApiRequestBean lPut = request("PUT");
		// For PUT the param goes into a form-encoded body rather than the query string.
		lPut.addParam("a", "1");
		lJson = (Map<?, ?>) lClient.sendRequest("items/7", lPut, MediaType.APPLICATION_JSON).getResponseJson();
		assertEquals("PUT /api/items/7 a=1 application/x-www-form-urlencoded",
			lJson.get("method") + " " + lJson.get("uri") + " " + lJson.get("body") + " " + lJson.get("type"));

		lJson = (Map<?, ?>) lClient.sendRequest("items/7", request("DELETE"), MediaType.APPLICATION_JSON).getResponseJson();
		assertEquals("DELETE /api/items/7", lJson.get("method") + " " + lJson.get("uri"));

		// the server answers /slow after 2 seconds, past the 500 ms read time-out
		lResponse = lClient.sendRequest("slow", request("GET"), MediaType.APPLICATION_JSON);
		// On a read time-out no status is set and the error flag is true.
		assertNull(lResponse.getStatusCode());
		assertEquals(Boolean.TRUE, lResponse.getError());
	}

	@Test
	void reachesTheTargetThroughAProxyByAddressAndByConfiguration() throws IOException
	{
		// The proxy forwards to the echo server, so responses still echo /api paths.
		long lProxyPort = start(HttpServer.create(), RestClientTest::proxy);

		// Proxy given by address and port without credentials, so the log shows null as its auth.
		RestClient lClient = RestClientBuilder.newBuilder().setBaseUri(target).setProxyIp("127.0.0.1").setProxyPort(lProxyPort).build();
		ApiResponseBean lResponse = lClient.sendRequest("open", request("GET"), MediaType.APPLICATION_JSON);
		assertEquals(200L, lResponse.getStatusCode());
		assertEquals("/api/open", ((Map<?, ?>) lResponse.getResponseJson()).get("uri"));
		// The proxy saw exactly one request, addressed by the absolute target URI, which shows the
		// client went through it.
		assertEquals(List.of(target + "/open null"), proxyLog);

		// this proxy asks for credentials on /private paths; they come from the registered configuration
		lClient = RestClientBuilder.newBuilder().setBaseUri(target)
			.setProxyConfiguration(new ProxyConfiguration("127.0.0.1", lProxyPort, "puser", "ppass")).build();
		lResponse = lClient.sendRequest("private", request("GET"), MediaType.APPLICATION_JSON);
		assertEquals(200L, lResponse.getStatusCode());
		assertEquals("/api/private", ((Map<?, ?>) lResponse.getResponseJson()).get("uri"));
		// The last log entry is the request that carried Basic credentials built from puser:ppass.
		assertEquals(target + "/private Basic " + Base64.getEncoder().encodeToString("puser:ppass".getBytes()), proxyLog.get(proxyLog.size() - 1));
	}

	@Test
	void trustsTheStoreAndPresentsClientCertificatesFromPkcs12AndJks() throws Exception
	{
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=server", "-ext", "SAN=ip:127.0.0.1", "-keystore", path("server.p12"));
		// Its certificate is exported and imported into trust.jks, the store the client cases
		// below use to check the server.
		keytool("-exportcert", "-alias", "server", "-keystore", path("server.p12"), "-file", path("server.cer"));
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", path("server.cer"), "-keystore", path("trust.jks"), "-storetype", "JKS");
		// Two client key pairs, one in PKCS12 and one in JKS with its key password given
		// explicitly; keytool() appends the store password secret to each call.
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "p12client", "-dname", "CN=p12client", "-keystore", path("client.p12"));
		keytool("-genkeypair", "-keyalg", "RSA", "-alias", "jksclient", "-dname", "CN=jksclient", "-keystore", path("client.jks"), "-storetype", "JKS",
			"-keypass", "secret");

		KeyManagerFactory lKeys = KeyManagerFactory.getInstance("SunX509");
		// The server presents the key pair from server.p12.
		lKeys.init(KeyStore.getInstance(new File(path("server.p12")), "secret".toCharArray()), "secret".toCharArray());
		// the server takes any client certificate and answers with its subject
		X509TrustManager lAnyClient = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] pChain, String pAuthType) {}
			public void checkServerTrusted(X509Certificate[] pChain, String pAuthType) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		// A TLS context with the server's key and a trust manager that accepts any client chain.
		SSLContext lContext = SSLContext.getInstance("TLS");
		lContext.init(lKeys.getKeyManagers(), new TrustManager[] {lAnyClient}, null);
		HttpsServer lServer = HttpsServer.create();
		lServer.setHttpsConfigurator(new HttpsConfigurator(lContext)
		{
			@Override
			public void configure(HttpsParameters pParameters)
			{
				SSLParameters lParameters = lContext.getDefaultSSLParameters();
				// Requests but does not require a client certificate, so a client without one
				// still connects and is echoed as none.
				lParameters.setWantClientAuth(true);
				pParameters.setSSLParameters(lParameters);
			}
		});
		String lUri = "https://127.0.0.1:" + start(lServer, RestClientTest::echo) + "/api";

		// Without an SSL configuration the self-signed server certificate is not accepted, and the
		// request ends with no status.
		assertNull(RestClientBuilder.newBuilder().setBaseUri(lUri).build().sendRequest("x", request("GET"), MediaType.APPLICATION_JSON).getStatusCode());

		// Each case gives the client key store file, its alias and the subject the server should
		// echo; the first case has no key store.
		String[][] lCases = {{null, null, "none"}, {"client.p12", "p12client", "CN=p12client"}, {"client.jks", "jksclient", "CN=jksclient"}};
		for (String[] lCase : lCases)
		{
			// Key store path or null, its password, alias, then trust store path and password.
			SSLConfigurationProvider lProvider = new SSLConfigurationProvider(lCase[0] == null ? null : path(lCase[0]), "secret", lCase[1], path("trust.jks"), "secret");
			ApiResponseBean lResponse = RestClientBuilder.newBuilder().setBaseUri(lUri).setSslConfigurationProvider(lProvider).build()
				.sendRequest("x", request("GET"), MediaType.APPLICATION_JSON);
			assertEquals(200L, lResponse.getStatusCode());
			assertEquals(lCase[2], ((Map<?, ?>) lResponse.getResponseJson()).get("client"));
		}
	}

	private static ApiRequestBean request(String pMethod)
	{
		ApiRequestBean lRequest = new ApiRequestBean();
		lRequest.setMethod(pMethod);
		return lRequest;
	}

	private static long start(HttpServer pServer, com.sun.net.httpserver.HttpHandler pHandler) throws IOException
	{
		pServer.bind(new InetSocketAddress("127.0.0.1", 0), 0);
		pServer.createContext("/", pHandler);
		// Handlers run on a cached pool so a sleeping /slow exchange does not hold up later
		// requests on the same server.
		pServer.setExecutor(Executors.newCachedThreadPool());
		pServer.start();
		servers.add(pServer);
		return pServer.getAddress().getPort();
	}

	/** Answers a JSON naming the request's method, URI, some headers, body and TLS client; /slow answers after 2 seconds. */
	private static void echo(HttpExchange pExchange) throws IOException
	{
		// LinkedHashMap keeps the keys in insertion order in the JSON.
		Map<String, Object> lEcho = new LinkedHashMap<>();
		lEcho.put("method", pExchange.getRequestMethod());
		lEcho.put("uri", pExchange.getRequestURI().toString());
		lEcho.put("auth", pExchange.getRequestHeaders().getFirst("Authorization"));
		lEcho.put("test", pExchange.getRequestHeaders().getFirst("X-Test"));
		lEcho.put("type", pExchange.getRequestHeaders().getFirst("Content-Type"));
		lEcho.put("body", new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		// Only HTTPS exchanges report a client; the plain echo leaves the key out.
		if (pExchange instanceof HttpsExchange)
		{
			try
			{
				lEcho.put("client", ((HttpsExchange) pExchange).getSSLSession().getPeerPrincipal().getName());
			}
			catch (IOException lEx)
			{
				// getPeerPrincipal throws when the client sent no certificate, which is echoed as
				// none.
				lEcho.put("client", "none");
			}
		}
		// The 2-second sleep exceeds the 500 ms read time-out set in the first test.
		if (pExchange.getRequestURI().getPath().endsWith("/slow"))
		{
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException lEx)
			{
			}
		}
		pExchange.getResponseHeaders().set("X-Echo", "echo");
		respond(pExchange, 200, "application/json", new JsonBuilder(lEcho).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A plain HTTP proxy: logs each absolute-URI request, asks for credentials on /private paths, and forwards. */
	private static void proxy(HttpExchange pExchange) throws IOException
	{
		String lAuth = pExchange.getRequestHeaders().getFirst("Proxy-Authorization");
		synchronized (proxyLog)
		{
			// Synchronized because handlers run on pool threads.
			proxyLog.add(pExchange.getRequestURI() + " " + lAuth);
		}
		// Without Proxy-Authorization a /private request gets 407 with a Basic challenge; the
		// client is expected to repeat it with credentials.
		if (lAuth == null && pExchange.getRequestURI().getPath().endsWith("/private"))
		{
			pExchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"test\"");
			respond(pExchange, 407, null, new byte[0]);
			return;
		}
		// Forwards to the absolute URI the client sent, directly with NO_PROXY; only the status,
		// content type and body are passed back.
		HttpURLConnection lConnection = (HttpURLConnection) pExchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
		respond(pExchange, lConnection.getResponseCode(), lConnection.getContentType(), lConnection.getInputStream().readAllBytes());
	}

	private static void respond(HttpExchange pExchange, int pStatus, String pType, byte[] pBody) throws IOException
	{
		if (pType != null)
		{
			pExchange.getResponseHeaders().set("Content-Type", pType);
		}
		// Length -1 tells the server there is no body; otherwise the exact length is sent.
		pExchange.sendResponseHeaders(pStatus, pBody.length == 0 ? -1 : pBody.length);
		pExchange.getResponseBody().write(pBody);
		pExchange.close();
	}

	private static String path(String pName)
	{
		return new File(dir, pName).getPath();
	}

	private static void keytool(String... pArgs) throws Exception
	{
		// Runs keytool from the running JDK.
		List<String> lCommand = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath()));
		lCommand.addAll(List.of(pArgs));
		// -storepass secret is appended to every call, so all stores use that password.
		lCommand.addAll(List.of("-storepass", "secret"));
		Process lProcess = new ProcessBuilder(lCommand).redirectErrorStream(true).start();
		String lOutput = new String(lProcess.getInputStream().readAllBytes());
		// A nonzero exit fails the test, with keytool's combined output as the message.
		assertEquals(0, lProcess.waitFor(), lOutput);
	}
}
