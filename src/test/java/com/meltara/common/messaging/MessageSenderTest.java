package com.meltara.common.messaging;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.meltara.common.messaging.bean.MessageDataBean;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.TestDatabase;
import com.sun.net.httpserver.HttpServer;

import groovy.json.JsonSlurper;

public class MessageSenderTest
{
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@BeforeAll
	static void init() throws Exception
	{
		TestDatabase.init();
		BeanMetaFactory.createInstance(null);
	}

	@AfterEach
	void clearSettings()
	{
		System.clearProperty("mail.smtp.port");
		System.clearProperty("sms.url");
	}

	private static MessageDataBean findRow(String pReferenceKey) throws Exception
	{
		MessageDataBean lFilterBean = new MessageDataBean();
		lFilterBean.setReferenceKey(pReferenceKey);
		try(Connection lConnection = DBHelper.getInstance().getConnection())
		{
			List<MessageDataBean> lList = new GenericDAO<MessageDataBean>(MessageDataBean.class).findList(lConnection, lFilterBean);
			assertEquals(1, lList.size());
			return lList.get(0);
		}
	}

	@Test
	void forgotPasswordMailReachesTheServerAndIsRecordedAsSent() throws Exception
	{
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		Map<String, Object> lData = new HashMap<>();
		lData.put("to", "ann@example.com");
		lData.put("name", "Ann Lee");
		lData.put("secretKey", "5ec7e7");
		lData.put("note", "x".repeat(5000));
		EmailSender.getInstance().addMessage("ForgotPassword.json", lData);

		MimeMessage[] lMessages = greenMail.getReceivedMessages();
		assertEquals(1, lMessages.length);
		assertEquals("ann@example.com", lMessages[0].getAllRecipients()[0].toString());
		assertEquals("Reset your password", lMessages[0].getSubject());
		String lBody = GreenMailUtil.getBody(lMessages[0]);
		assertTrue(lBody.contains("Dear Ann Lee") && lBody.contains("resetpassword?details=5ec7e7"), lBody);

		MessageDataBean lRow = findRow("ann@example.com");
		assertEquals(MessageDataBean.STATUS_SENT, lRow.getStatus());
		assertEquals(MessageDataBean.TYPE_EMAIL, lRow.getType());
		assertEquals("ForgotPassword.json", lRow.getTemplate());
		assertEquals(1L, lRow.getCount());
		assertEquals(lData, new JsonSlurper().parseText(lRow.getData()));
	}

	@Test
	void smsReachesTheGateway() throws Exception
	{
		String[] lQuery = new String[1];
		HttpServer lServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		lServer.createContext("/send", lExchange -> {
			lQuery[0] = URLDecoder.decode(lExchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			lExchange.sendResponseHeaders(200, -1);
			lExchange.close();
		});
		lServer.start();
		try
		{
			System.setProperty("sms.url", "http://localhost:" + lServer.getAddress().getPort() + "/send");
			Map<String, Object> lData = new HashMap<>();
			lData.put("mobileNumber", "+4915100001");
			lData.put("otp", "4711");
			lData.put("validity", 5);
			SMSSender.getInstance().addMessage("2FALoginOTPSMS.json", lData);
			assertEquals("to=+4915100001&text=Your login OTP is 4711. It is valid for 5 minutes.", lQuery[0]);
			assertEquals(MessageDataBean.STATUS_SENT, findRow("+4915100001").getStatus());
		}
		finally
		{
			lServer.stop(0);
		}
	}

	@Test
	void mailServerDownLeavesAFailedRow() throws Exception
	{
		int lClosedPort;
		try(ServerSocket lSocket = new ServerSocket(0))
		{
			lClosedPort = lSocket.getLocalPort();
		}
		System.setProperty("mail.smtp.port", String.valueOf(lClosedPort));
		Map<String, Object> lData = new HashMap<>();
		lData.put("to", List.of("bob@example.com"));
		lData.put("otp", "1234");
		EmailSender.getInstance().addMessage("2FALoginOTPEmail.json", lData);

		MessageDataBean lRow = findRow("bob@example.com");
		assertEquals(MessageDataBean.STATUS_FAILED, lRow.getStatus());
		assertEquals(0L, lRow.getCount());
	}
}
