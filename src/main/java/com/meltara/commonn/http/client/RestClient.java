/*
 * Sends HTTP requests through a JAX-RS (Jersey) client that is built once per instance with
 * timeouts, an optional proxy connector and, for https base URIs, an SSL context and hostname
 * verifier. A call to sendRequest with a path picks a builder: for GET the request bean's params
 * go into the query string, otherwise the plain target is used. It then hands off to sendRequest
 * with a builder, which applies headers, chooses a form, body or empty entity, runs the call and
 * copies status, text, headers and parsed JSON into an ApiResponseBean. addBasicAuthentication
 * fills the bean's Authorization header and must run before sending.
 */
package com.meltara.commonn.http.client;

import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.http.DefaultHostnameVerifierImpl;
import com.meltara.commonn.http.ProxyConfiguration;
import com.meltara.commonn.http.ProxyConnectionFactory;
import com.meltara.commonn.http.ProxyManager;
import com.meltara.commonn.http.SSLConfigurationProvider;
import com.meltara.commonn.http.SSLContextFactory;
import com.meltara.commonn.http.bean.ApiRequestBean;
import com.meltara.commonn.http.bean.ApiResponseBean;
import com.meltara.commonn.http.bean.KeyValueBean;

import groovy.json.JsonSlurper;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.HttpMethod;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.HttpUrlConnectorProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestClient {

	public static final Logger logger = LoggerFactory.getLogger(RestClient.class);

	/**
	 * Jersey reads both timeouts in milliseconds, so each default is 15 seconds.
	 */
	protected static final int DEFAULT_CONNECT_TIMEOUT = 15000;

	protected static final int DEFAULT_READ_TIMEOUT = 15000;

	/**
	 * Assigned only by initObject during construction and reused for every request.
	 */
	private Client client;

	private final String proxyIp;

	private final Long proxyPort;

	private final String baseUri;

	/**
	 * Only the eight-argument constructor sets the timeouts; the others leave them null so
	 * initObject applies the defaults.
	 */
	private Integer connectTimeout;

	private Integer readTimeout;

	private static final String AUTHENTICATION_SCHEME = "Basic";

	public RestClient(String pBaseUri, ProxyConfiguration pConfig, SSLConfigurationProvider pProvider,
			HostnameVerifier pHostNameVerifier) {
		String lProxyIp = null;
		Long lProxyPort = null;
		if (pConfig != null) {

			// The configuration returned by ProxyManager.register replaces the given one and
			// supplies the proxy ip and port.
			pConfig = ProxyManager.register(pConfig);

			lProxyIp = pConfig.getIp();
			lProxyPort = pConfig.getPort();
		}

		this.proxyIp = lProxyIp;
		this.proxyPort = lProxyPort;
		this.baseUri = pBaseUri;

		initObject(pProvider == null ? null : pProvider.getSslContext(), pHostNameVerifier);

	}

	/**
	 * pProvider is dereferenced directly here, so it must not be null, unlike the provider
	 * argument of the ProxyConfiguration constructor.
	 */
	public RestClient(String pBaseUri, String pProxyIp, Long pProxyPort, SSLConfigurationProvider pProvider) {
		this(pBaseUri, pProxyIp, pProxyPort, pProvider.getSslContext(), null);
	}

	public RestClient(String pBaseUri, String pProxyIp, Long pProxyPort) {
		this(pBaseUri, pProxyIp, pProxyPort, (SSLContext) null, null);
	}

	public RestClient(String pBaseUri, String pProxyIp, Long pProxyPort, SSLContext pContext,
			HostnameVerifier pHostNameVerifier) {
		this.proxyIp = pProxyIp;
		this.proxyPort = pProxyPort;
		this.baseUri = pBaseUri;

		initObject(pContext, pHostNameVerifier);

	}

	/**
	 * A non-null pConfig takes priority, and pProxyIp and pProxyPort are then ignored; null
	 * timeouts fall back to the defaults.
	 */
	public RestClient(String pBaseUri, ProxyConfiguration pConfig, HostnameVerifier pHostNameVerifier, SSLContext pContext,
			String pProxyIp, Long pProxyPort, Integer pConnectTimeout, Integer pReadTimeout) {
		String lProxyIp = null;
		Long lProxyPort = null;

		if (pConfig != null) {
			pConfig = ProxyManager.register(pConfig);

			lProxyIp = pConfig.getIp();
			lProxyPort = pConfig.getPort();

		} else {
			lProxyIp = pProxyIp;
			lProxyPort = pProxyPort;
		}

		this.proxyIp = lProxyIp;
		this.proxyPort = lProxyPort;
		this.baseUri = pBaseUri;

		this.connectTimeout = pConnectTimeout;
		this.readTimeout = pReadTimeout;

		initObject(pContext, pHostNameVerifier);

	}

	private void initObject(SSLContext pContext, HostnameVerifier pHostNameVerifier) {

		// The defaults must be filled in before the ClientConfig reads the timeouts below.
		if (connectTimeout == null) {
			connectTimeout = DEFAULT_CONNECT_TIMEOUT;
		}

		if (readTimeout == null) {
			readTimeout = DEFAULT_READ_TIMEOUT;
		}

		ClientConfig lClientConfig = new ClientConfig();
		lClientConfig.property(ClientProperties.CONNECT_TIMEOUT, connectTimeout);
		lClientConfig.property(ClientProperties.READ_TIMEOUT, readTimeout);

		ClientBuilder lClientBuilder = null;

		// A proxy is used only when both ip and port are present; otherwise Jersey's default
		// connector connects directly. The Long port is narrowed with intValue.
		if (StringUtils.isNotBlank(this.proxyIp) && this.proxyPort != null) {
			ProxyConnectionFactory lConnectionFactory = new ProxyConnectionFactory(this.proxyIp, this.proxyPort.intValue());
			HttpUrlConnectorProvider lHttpUrlConnectorProvider = new HttpUrlConnectorProvider();
			lHttpUrlConnectorProvider.connectionFactory(lConnectionFactory);
			lClientConfig.connectorProvider(lHttpUrlConnectorProvider);
		}

		if (baseUri.startsWith("https://")) {

			lClientBuilder = ClientBuilder.newBuilder().withConfig(lClientConfig)
					.sslContext(pContext == null ? SSLContextFactory.getSSLContext() : pContext)
					.hostnameVerifier(pHostNameVerifier == null ? new DefaultHostnameVerifierImpl() : pHostNameVerifier);
		} else {
			lClientBuilder = ClientBuilder.newBuilder().withConfig(lClientConfig);
		}
		client = lClientBuilder.build();

	}

	private WebTarget getWebTarget(String pPath) {

		WebTarget lWebTarget = client.target(baseUri);
		if (StringUtils.isNotBlank(pPath)) {
			lWebTarget = lWebTarget.path(new StringBuilder("/").append(pPath).toString());
		}

		return lWebTarget;

	}

	/**
	 * Each param becomes a query parameter using its value's toString, so a null value throws;
	 * repeated names add repeated query parameters.
	 */
	private WebTarget buildTargetWithQueryParams(String pPath, ApiRequestBean pApiRequestBean) {
		WebTarget lWebTarget = getWebTarget(pPath);

		if (Objects.nonNull(pApiRequestBean)) {
			List<KeyValueBean> lParams = pApiRequestBean.getParams();

			if (Objects.nonNull(lParams)) {
				for (KeyValueBean lBean : lParams) {
					lWebTarget = lWebTarget.queryParam(lBean.getName(), lBean.getValue().toString());
				}
			} else {
				return lWebTarget;
			}

		}

		return lWebTarget;

	}

	/**
	 * Both overloads differ only in how the accepted response types are given.
	 */
	private Invocation.Builder getBuilderWithQueryParams(String pPath, ApiRequestBean pApiRequestBean,
			MediaType... pAcceptedResponseTypes) {

		WebTarget lWebTarget = buildTargetWithQueryParams(pPath, pApiRequestBean);

		return lWebTarget.request(pAcceptedResponseTypes);

	}

	private Invocation.Builder getBuilderWithQueryParams(String pPath, ApiRequestBean pApiRequestBean,
			String... pAcceptedResponseTypes) {

		WebTarget lWebTarget = buildTargetWithQueryParams(pPath, pApiRequestBean);

		return lWebTarget.request(pAcceptedResponseTypes);

	}

	public Invocation.Builder getBuilder(String pPath, MediaType... pAcceptedResponseTypes) {
		WebTarget lWebTarget = getWebTarget(pPath);

		return lWebTarget.request(pAcceptedResponseTypes);

	}

	/**
	 * Unlike the MediaType overload, this one logs the full target URL at info level.
	 */
	public Invocation.Builder getBuilder(String pPath, String... pAcceptedResponseTypes) {
		WebTarget lWebTarget = getWebTarget(pPath);
		logger.info(new StringBuilder("url : ").append(lWebTarget.getUri()).toString());
		return lWebTarget.request(pAcceptedResponseTypes);

	}

	/**
	 * Only a GET with a non-null bean puts params in the query string; for any other method, or a
	 * null method, which sendRequest treats as POST, the params are later sent as a form body
	 * instead.
	 */
	public ApiResponseBean sendRequest(String pPath, ApiRequestBean pApiRequestBean, MediaType... pAcceptedResponseTypes) {

		if (Objects.nonNull(pApiRequestBean)) {
			String lMethod = pApiRequestBean.getMethod();
			if (lMethod != null && HttpMethod.GET.equalsIgnoreCase(lMethod)) {
				return sendRequest(getBuilderWithQueryParams(pPath, pApiRequestBean, pAcceptedResponseTypes),
						pApiRequestBean);
			}
		}
		return sendRequest(getBuilder(pPath, pAcceptedResponseTypes), pApiRequestBean);
	}

	public ApiResponseBean sendRequest(String pPath, ApiRequestBean pApiRequestBean, String... pAcceptedResponseTypes) {

		if (Objects.nonNull(pApiRequestBean)) {
			String lMethod = pApiRequestBean.getMethod();
			if (lMethod != null && HttpMethod.GET.equalsIgnoreCase(lMethod)) {
				return sendRequest(getBuilderWithQueryParams(pPath, pApiRequestBean, pAcceptedResponseTypes),
						pApiRequestBean);
			}
		}
		return sendRequest(getBuilder(pPath, pAcceptedResponseTypes), pApiRequestBean);
	}

	/**
	 * Defaults to POST with application/json when the request bean does not set a method or type.
	 * Params take priority over a body, and a body over the empty text entity. Any failure,
	 * including a transport error or malformed JSON, is printed and yields a partly filled bean
	 * with its error flag set, rather than an exception.
	 */
	public ApiResponseBean sendRequest(Invocation.Builder pBuilder, ApiRequestBean pApiRequestBean) {

		// A null builder fails at once, outside the try block, so it throws instead of producing
		// an error bean.
		Objects.requireNonNull(pBuilder, "Request Builder null");

		MultivaluedMap<String, String> lFormData = null;

		String lMessageBody = null;

		String lMethod = HttpMethod.POST;

		String lMediaType = MediaType.APPLICATION_JSON;

		if (Objects.nonNull(pApiRequestBean)) {

			if (StringUtils.isNotBlank(pApiRequestBean.getMethod())) {
				lMethod = pApiRequestBean.getMethod();
			}

			// Headers go straight onto the builder, so they apply to whichever entity is chosen
			// below.
			Map<String, String> lHeaders = pApiRequestBean.getHeaders();
			List<KeyValueBean> lParams = pApiRequestBean.getParams();

			if (Objects.nonNull(lHeaders)) {
				lHeaders.forEach((pKey, pValue) -> {
					pBuilder.header(pKey, pValue);
				});
			}

			if (Objects.nonNull(lParams)) {

				lFormData = new MultivaluedHashMap<>();

				// The lambda needs an effectively final local, and lFormData is reassigned above.
				MultivaluedMap<String, String> lLocFormData = lFormData;

				lParams.stream().forEach((pParamBean) -> {
					lLocFormData.add(pParamBean.getName(), pParamBean.getValue());
				});
			}

			if (StringUtils.isNotBlank(pApiRequestBean.getBody())) {
				lMessageBody = pApiRequestBean.getBody();
			}

			if (StringUtils.isNotBlank(pApiRequestBean.getType())) {
				lMediaType = pApiRequestBean.getType();
			}

		}

		Response lResponse = null;

		ApiResponseBean lApiResponseBean = new ApiResponseBean();

		try {

			if (Objects.nonNull(lFormData)) {
				// for GET the params were already added to the target as query params
				if (HttpMethod.GET.equalsIgnoreCase(lMethod)) {
					lResponse = pBuilder.get();

				} else {
					// Entity.form sends the params as application/x-www-form-urlencoded, ignoring
					// lMediaType and any body string.
					lResponse = pBuilder.method(lMethod, Entity.form(lFormData));
				}

			} else if (Objects.nonNull(lMessageBody)) {

				lResponse = pBuilder.method(lMethod, Entity.entity(lMessageBody, lMediaType));

			} else {
				// With neither params nor a body, a null text/plain entity is passed, and
				// lMediaType is unused.
				lResponse = pBuilder.method(lMethod, Entity.text(null));
			}

			// Thrown inside the try, so a null response ends up as an error bean.
			Objects.requireNonNull(lResponse, "Invalid request");

			String lResponseStr = null;

			// The entity is read fully into a string before the status is recorded; the finally
			// block then closes the response.
			lResponseStr = lResponse.readEntity(String.class);

			lApiResponseBean.setStatusCode((long) lResponse.getStatus());

			lApiResponseBean.setResponseText(lResponseStr);

			// Multiple values of one header are joined with commas, e.g. two values "a" and "b"
			// become "a,b".
			lResponse.getStringHeaders().forEach((pName, pValues) -> lApiResponseBean.setHeaders(pName, String.join(",", pValues)));

			// Media type parameters are ignored by isCompatible, so "application/json;
			// charset=UTF-8" is parsed too; a parse failure is caught below with the text already
			// stored.
			if (MediaType.APPLICATION_JSON_TYPE.isCompatible(lResponse.getMediaType())
					&& StringUtils.isNotBlank(lApiResponseBean.getResponseText())) {

				JsonSlurper lJsonSlurper = new JsonSlurper();

				Object lResponseJson = lJsonSlurper.parseText(lApiResponseBean.getResponseText());

				lApiResponseBean.setResponseJson(lResponseJson);

				lApiResponseBean.setJson(Boolean.TRUE);
			}

			// Any status other than 200, including 201 or 204, marks the bean as an error.
			lApiResponseBean.setError(!Objects.equals(lResponse.getStatus(), Response.Status.OK.getStatusCode()));

		} catch (Exception lEx) {
			// The stack trace goes to standard error rather than the logger; fields set before the
			// failure stay in the bean.
			lEx.printStackTrace();
			lApiResponseBean.setError(Boolean.TRUE);
		} finally {
			if (lResponse != null) {
				lResponse.close();
			}
		}

		return lApiResponseBean;

	}

	/**
	 * Does nothing for a null bean; otherwise it stores the header in the bean, and sendRequest
	 * later copies it onto the builder.
	 */
	public static void addBasicAuthentication(ApiRequestBean pApiRequestBean, final String pUser,
			final String pPassaword) {

		if (Objects.nonNull(pApiRequestBean)) {

			// String.valueOf and StringBuilder.append turn a null user or password into the text
			// "null".
			String lAuthString = new StringBuilder(String.valueOf(pUser)).append(":").append(pPassaword).toString();

			// getBytes uses the platform default charset; e.g. user "u" and password "p" give
			// "u:p", encoded "dTpw", so the header is "Basic dTpw".
			byte[] lAuthEncBytes = Base64.encodeBase64(lAuthString.getBytes());

			String lAuthStringEnc = new String(lAuthEncBytes);

			pApiRequestBean.setHeaders(HttpHeaders.AUTHORIZATION,
					new StringBuilder(AUTHENTICATION_SCHEME).append(" ").append(lAuthStringEnc).toString());

		}

	}

	/**
	 * Manual demo that makes a live GET call to a public test endpoint, or to the URL given as the first
	 * argument, and prints the results.
	 */
	public static void main(final String... args) {

		// The factory instance must be created before getInstance is called on the next line.
		BeanMetaFactory.createInstance(null);
		BeanMeta lBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(ApiRequestBean.class);

		System.out.println(MediaType.APPLICATION_JSON_TYPE.getParameters());

		System.out.println(MediaType.APPLICATION_JSON_TYPE.isCompatible(MediaType.MULTIPART_FORM_DATA_TYPE));

		RestClient lRestClient = new RestClient(args.length > 0 ? args[0] : "https://httpbin.org/basic-auth/user", (String) null, (Long) null);
		ApiRequestBean lApiRequestBean = new ApiRequestBean();
		lApiRequestBean.setMethod("GET");
		ApiResponseBean lApiResponseBean = lRestClient.sendRequest("passwd", lApiRequestBean, MediaType.APPLICATION_JSON);
		System.out.println(lApiResponseBean);

		System.out.println(lBeanMeta.formatAsJson(lApiRequestBean));

	}

}
