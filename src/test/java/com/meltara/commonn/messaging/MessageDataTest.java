/*
 * Tests the message administration endpoints end to end against a GreenMail SMTP server and a
 * local HTTP server that records SMS requests. The first test points the application at both
 * through system properties, then inserts messages, filters and exports them, edits one, re-sends
 * them, and deletes one. The `finally` block clears the properties and stops the SMS server
 * whatever the outcome. The second test checks that a user without admin rights is refused and
 * that an insert with an over-long type is answered with a validation message.
 */
package com.meltara.commonn.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.TestHttp;
import com.meltara.commonn.TestServer;
import com.sun.net.httpserver.HttpServer;

import groovy.json.JsonOutput;
import groovy.json.JsonSlurper;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Message administration over HTTP: /messagedata lists, edits, deletes and re-sends recorded e-mails and SMS.
 */
public class MessageDataTest
{
	/**
	 * Static, so one SMTP server on a free port serves the class; its port is handed to the
	 * application as `mail.smtp.port` before anything is sent.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@Test
	public void adminListsEditsResendsAndDeletes() throws Exception
	{
		List<String> lSms = new ArrayList<>();
		// Port 0 lets the operating system pick a free port, which is read back when `sms.url` is
		// built.
		HttpServer lGateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		lGateway.createContext("/send", lExchange -> {
			// The raw query is decoded as UTF-8 before it is stored, so the later assertion can
			// compare readable text rather than percent-escapes.
			lSms.add(URLDecoder.decode(lExchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
			// A length of -1 tells `HttpServer` there is no response body, so the exchange is
			// complete once it is closed.
			lExchange.sendResponseHeaders(200, -1);
			lExchange.close();
		});
		lGateway.start();
		// Both properties are set before the first request, so the resend near the end reaches
		// these two servers.
		System.setProperty("sms.url", "http://localhost:" + lGateway.getAddress().getPort() + "/send");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		try
		{
			TestHttp lHttp = new TestHttp();
			// The returned `loginKey` is sent as a header on every later call that needs a
			// logged-in admin.
			String lKey = (String) lHttp.json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"admin\",\"password\":\"Admin@123\"}").get("loginKey");
			// The page request carries no key; the test expects the id from the query string to be
			// embedded in the page script.
			assertTrue(lHttp.send("GET", "messagedata?id=7", null).body().contains("lModify = [7]"));

			// `recordTime` is formatted with the application's own date-time formatter so the
			// server can parse it and the row falls inside today's filter.
			String lNow = BeanMetaFactory.getInstance().getDateTimeFormatter().format(new Date());
			// 204 means the insert was accepted with no body; `message()` gives each row status F
			// and count 0.
			assertEquals(204, lHttp.send("POST", "messagedata", message("E", "eve@example.com", "VerificationOtpEmail.json", "{\"to\":\"eve@example.com\",\"otp\":\"1234\",\"validity\":5}", lNow), "loginKey", lKey).statusCode());
			assertEquals(204, lHttp.send("POST", "messagedata", message("S", "+4917000002", "VerificationOtpSMS.json", "{\"mobileNumber\":\"+4917000002\",\"otp\":\"5678\",\"validity\":5}", lNow), "loginKey", lKey).statusCode());

			String lToday = BeanMetaFactory.getInstance().getDateFormatter().format(new Date());
			// `fromDate` and `toDate` are both today, and `columnNames` fixes each returned row to
			// [id, referenceKey, type, status].
			String lFilter = "{\"type\":\"E\",\"status\":\"F\",\"fromDate\":\"" + lToday + "\",\"toDate\":\"" + lToday + "\",\"columnNames\":[\"id\",\"referenceKey\",\"type\",\"status\"]}";
			List<List<Object>> lRows = (List<List<Object>>) new JsonSlurper().parseText(lHttp.send("POST", "messagedata/all", lFilter, "loginKey", lKey).body());
			// `subList(2, 4)` is [type, status], so every row must be an e-mail with status F; the
			// rows are passed as the failure message for diagnosis.
			assertTrue(lRows.stream().allMatch(pRow -> pRow.subList(2, 4).equals(List.of("E", "F"))), lRows.toString());
			// Index 1 is referenceKey and index 0 is id, following the `columnNames` order.
			Object lEmailId = lRows.stream().filter(pRow -> "eve@example.com".equals(pRow.get(1))).findFirst().get().get(0);
			// The same filter with `Accept: text/csv` comes back as a CSV attachment instead of
			// JSON.
			HttpResponse<String> lCsv = lHttp.send("POST", "messagedata/all", lFilter, "loginKey", lKey, "Accept", "text/csv");
			assertTrue(lCsv.headers().firstValue("content-disposition").get().contains("MessageData.csv"));
			assertTrue(lCsv.body().contains("eve@example.com"), lCsv.body());
			// A GET on the same path returns value/text pairs, where the value is the id and the
			// text is the referenceKey.
			List<Map<String, Object>> lLov = (List<Map<String, Object>>) new JsonSlurper().parseText(lHttp.send("GET", "messagedata/all", null, "loginKey", lKey).body());
			assertTrue(lLov.contains(Map.of("value", lEmailId, "text", "eve@example.com")));
			// The SMS id is taken from this unfiltered list because the e-mail filter above left
			// out SMS rows.
			Object lSmsId = lLov.stream().filter(pItem -> "+4917000002".equals(pItem.get("text"))).findFirst().get().get("value");
			assertEquals("[{\"text\":\"E-mail\",\"value\":\"E\"},{\"text\":\"SMS\",\"value\":\"S\"}]", lHttp.send("GET", "messagedata/allfortype", null, "loginKey", lKey).body());
			assertEquals("[{\"text\":\"Sent\",\"value\":\"S\"},{\"text\":\"Failed\",\"value\":\"F\"}]", lHttp.send("GET", "messagedata/allforstatus", null, "loginKey", lKey).body());

			Map<String, Object> lBean = lHttp.json("GET", "messagedata/" + lEmailId, null, "loginKey", lKey);
			lBean.put("template", "VerificationOtpEmail.json");
			// Count is set to 2 so that the effect of the resend on it can be checked.
			lBean.put("count", 2);
			assertEquals(204, lHttp.send("PUT", "messagedata", JsonOutput.toJson(lBean), "loginKey", lKey).statusCode());

			// Both ids are sent to `sendemail`; each is delivered by its own type, e-mail over
			// SMTP and SMS to the gateway. The response is not checked.
			lHttp.send("POST", "messagedata/sendemail", "{\"mdIds\":[\"" + lEmailId + "\",\"" + lSmsId + "\"]}", "loginKey", lKey);
			MimeMessage[] lMails = greenMail.getReceivedMessages();
			// Exactly one mail arrives, because the SMS id goes to the gateway rather than to
			// SMTP.
			assertEquals(1, lMails.length);
			assertEquals("eve@example.com", lMails[0].getAllRecipients()[0].toString());
			assertTrue(GreenMailUtil.getBody(lMails[0]).contains("Your verification OTP is 1234."));
			assertEquals(List.of("to=+4917000002&text=Your verification OTP is 5678. It is valid for 5 minutes."), lSms);
			lBean = lHttp.json("GET", "messagedata/" + lEmailId, null, "loginKey", lKey);
			// The e-mail's count goes from the 2 set above to 3 after one resend, and its status
			// becomes S.
			assertEquals(List.of("S", 3), List.of(lBean.get("status"), lBean.get("count")));
			assertEquals("S", lHttp.json("GET", "messagedata/" + lSmsId, null, "loginKey", lKey).get("status"));

			assertEquals(204, lHttp.send("DELETE", "messagedata/" + lEmailId, null, "loginKey", lKey).statusCode());
			// After the delete, the GET answers with a `messages` list instead of the bean.
			assertEquals(List.of("Record Not Found."), lHttp.json("GET", "messagedata/" + lEmailId, null, "loginKey", lKey).get("messages"));
		}
		finally
		{
			// Without this cleanup, later tests would be directed to a stopped SMS server and a
			// possibly different SMTP port.
			System.clearProperty("sms.url");
			System.clearProperty("mail.smtp.port");
			lGateway.stop(0);
		}
	}

	@Test
	public void nonAdminIsDeniedAndInvalidInsertAnswersMessages() throws Exception
	{
		// `clerk` is an ordinary user with no admin keys.
		TestServer.addUser(TestServer.newUser("clerk"));
		TestHttp lHttp = new TestHttp();
		// Credentials can be sent as `domain`, `login` and `password` headers instead of a
		// `loginKey`.
		HttpResponse<String> lDenied = lHttp.send("DELETE", "messagedata/1", null, "domain", "GLOBAL", "login", "clerk", "password", "Secret@12");
		assertEquals(400, lDenied.statusCode());
		assertEquals("{\"code\":400,\"messages\":[\"Access Denied.\"]}", lDenied.body());
		// A read is refused with exactly the same body as the delete.
		assertEquals(lDenied.body(), lHttp.send("GET", "messagedata/1", null, "domain", "GLOBAL", "login", "clerk", "password", "Secret@12").body());

		// Type "EMAIL" is five characters long, which breaks the one-character limit; `recordTime`
		// is null and so is left out of the JSON.
		HttpResponse<String> lInvalid = lHttp.send("POST", "messagedata", message("EMAIL", "x@example.com", "t.json", "{}", null), "domain", "GLOBAL", "login", "admin", "password", "Admin@123");
		assertEquals(400, lInvalid.statusCode());
		assertEquals("{\"code\":400,\"messages\":[\"Type: Length of value should be less than or equal to 1\"]}", lInvalid.body());
	}

	private static String message(String pType, String pReferenceKey, String pTemplate, String pData, String pRecordTime)
	{
		// The `Map.of` result is copied into a `HashMap` because `Map.of` maps are immutable and
		// the optional `put` below would throw.
		Map<String, Object> lMessage = new HashMap<>(Map.of("type", pType, "referenceKey", pReferenceKey, "template", pTemplate, "data1", pData, "status", "F", "count", 0));
		if(pRecordTime != null) lMessage.put("recordTime", pRecordTime);
		return JsonOutput.toJson(lMessage);
	}
}
