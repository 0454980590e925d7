/*
 * Sends templated mail through EmailSender, then reads back the MessageDataBean row recorded for
 * it, found by the recipient address used as its reference key. Each test sets the mail.smtp.port
 * system property, either to the GreenMail SMTP server or to a port with no listener, and
 * clearSettings removes it after each test. The rows are read as soon as addMessage returns, so
 * the tests rely on sending and recording being finished by then.
 */
package com.meltara.common.messaging;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.meltara.common.messaging.bean.MessageDataBean;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.TestDatabase;

import groovy.json.JsonSlurper;

public class MessageSenderTest
{
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@BeforeAll
	static void init() throws Exception
	{
		TestDatabase.init();
		// GenericDAO in findRow needs the bean meta factory created before the first lookup.
		BeanMetaFactory.createInstance(null);
	}

	@AfterEach
	void clearSettings()
	{
		System.clearProperty("mail.smtp.port");
	}

	private static MessageDataBean findRow(String pReferenceKey) throws Exception
	{
		MessageDataBean lFilterBean = new MessageDataBean();
		lFilterBean.setReferenceKey(pReferenceKey);
		try(Connection lConnection = DBHelper.getInstance().getConnection())
		{
			List<MessageDataBean> lList = new GenericDAO<MessageDataBean>(MessageDataBean.class).findList(lConnection, lFilterBean);
			// Exactly one row must match, so every test needs its own recipient address.
			assertEquals(1, lList.size());
			return lList.get(0);
		}
	}

	@Test
	void sentMailIsRecordedWithItsLongDataSplitOverTheDataColumns() throws Exception
	{
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		Map<String, Object> lData = new HashMap<>();
		lData.put("to", "ann@example.com");
		lData.put("name", "Ann Lee");
		lData.put("secretKey", "5ec7e7");
		// The 5000-character value is what pushes the data past one column. It must still come
		// back whole when getData's JSON is parsed.
		lData.put("note", "x".repeat(5000));
		EmailSender.getInstance().addMessage("ForgotPassword.json", lData);

		MessageDataBean lRow = findRow("ann@example.com");
		assertEquals(MessageDataBean.STATUS_SENT, lRow.getStatus());
		assertEquals(MessageDataBean.TYPE_EMAIL, lRow.getType());
		assertEquals("ForgotPassword.json", lRow.getTemplate());
		assertEquals(1L, lRow.getCount());
		assertEquals(lData, new JsonSlurper().parseText(lRow.getData()));
	}

	@Test
	void mailServerDownLeavesAFailedRow() throws Exception
	{
		int lClosedPort;
		// Binding to port 0 picks a free port. Closing the socket right away leaves nothing
		// listening there, so the send fails.
		try(ServerSocket lSocket = new ServerSocket(0))
		{
			lClosedPort = lSocket.getLocalPort();
		}
		System.setProperty("mail.smtp.port", String.valueOf(lClosedPort));
		Map<String, Object> lData = new HashMap<>();
		// Here "to" is a list, and the row is still keyed by the address inside it.
		lData.put("to", List.of("bob@example.com"));
		lData.put("otp", "1234");
		EmailSender.getInstance().addMessage("2FALoginOTPEmail.json", lData);

		MessageDataBean lRow = findRow("bob@example.com");
		assertEquals(MessageDataBean.STATUS_FAILED, lRow.getStatus());
		assertEquals(0L, lRow.getCount());
	}
}
