/*
 * Delivers a message as one SMS through an HTTP gateway by filling in the type, recipient and
 * delivery steps of MessageSender. getInstance hands out one shared instance, and every send
 * reuses its single HttpClient. deliver builds a GET URL from the configured base address plus the
 * URL-encoded recipient and body, then waits for the answer. Any status other than 200 becomes an
 * exception that carries the status and the response text.
 */
package com.meltara.common.messaging;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.meltara.common.messaging.bean.MessageDataBean;
import com.meltara.common.utilities.DBHelper;

/**
 * Sends an SMS to the number under "mobileNumber" in the data by an HTTP GET to sms.url with parameters to and text.
 */
public class SMSSender extends MessageSender
{
	/**
	 * Created on the first getInstance call and kept for the life of the class.
	 */
	private static SMSSender theInstance;
	/**
	 * Shared by every send. The 10 second limit here covers only opening the connection; the
	 * request timeout in deliver bounds the wait for the answer.
	 */
	private HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

//*************************************************************************************************************************************************************************

	private SMSSender()
	{
	}

//*************************************************************************************************************************************************************************

	public static synchronized SMSSender getInstance()
	{
		// The method is synchronized, so two first callers racing here still create only one
		// instance.
		if(theInstance == null) theInstance = new SMSSender();
		return theInstance;
	}

//*************************************************************************************************************************************************************************

	@Override
	protected String getType()
	{
		return MessageDataBean.TYPE_SMS;
	}

//*************************************************************************************************************************************************************************

	@Override
	protected String getRecipient(Map<String, Object> pData)
	{
		// The recipient is whatever join makes of the value under mobileNumber.
		return join(pData.get("mobileNumber"));
	}

//*************************************************************************************************************************************************************************

	@Override
	protected void deliver(String pRecipient, String pSubject, String pBody) throws Exception
	{
		// Both values are encoded as UTF-8 form data, so characters such as &, = or spaces cannot
		// break the query. For example, a recipient of "+41 79" becomes "%2B41+79". The property
		// value is used as it stands, with "?to=" appended directly to it.
		String lUrl = DBHelper.getInstance().getProperty("sms.url") + "?to=" + URLEncoder.encode(pRecipient, StandardCharsets.UTF_8) + "&text=" + URLEncoder.encode(pBody, StandardCharsets.UTF_8);
		// Blocks the calling thread until the answer arrives or a timeout fires. A timeout or
		// connection failure surfaces as an exception from send and passes to the caller.
		HttpResponse<String> lResponse = httpClient.send(HttpRequest.newBuilder(URI.create(lUrl)).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
		// Every status other than 200 counts as a failed delivery, including 204 and 302.
		if(lResponse.statusCode() != 200) throw new Exception("SMS gateway answered " + lResponse.statusCode() + ": " + lResponse.body());
	}
}
