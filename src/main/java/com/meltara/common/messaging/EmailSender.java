/*
 * Delivers one message by SMTP for MessageSender.addMessage, which builds the subject and body and
 * records the result. Server, port and sender address come from DBHelper properties read on each
 * delivery, and every call opens its own Session.
 */
package com.meltara.common.messaging;

import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import com.meltara.common.messaging.bean.MessageDataBean;
import com.meltara.common.utilities.DBHelper;

/**
 * Sends e-mail over SMTP to mail.smtp.host/mail.smtp.port from mail.from; the recipients are the address or list under
 * "to" in the data.
 */
public class EmailSender extends MessageSender
{
	/**
	 * Created lazily under the class lock by getInstance.
	 */
	private static EmailSender theInstance;

//*************************************************************************************************************************************************************************

	private EmailSender()
	{
	}

//*************************************************************************************************************************************************************************

	public static synchronized EmailSender getInstance()
	{
		if(theInstance == null) theInstance = new EmailSender();
		return theInstance;
	}

//*************************************************************************************************************************************************************************

	@Override
	protected String getType()
	{
		return MessageDataBean.TYPE_EMAIL;
	}

//*************************************************************************************************************************************************************************

	@Override
	protected String getRecipient(Map<String, Object> pData)
	{
		// A list under "to" becomes one comma-separated string, which InternetAddress.parse later
		// splits into several recipients.
		return join(pData.get("to"));
	}

//*************************************************************************************************************************************************************************

	@Override
	protected void deliver(String pRecipient, String pSubject, String pBody) throws Exception
	{
		DBHelper lHelper = DBHelper.getInstance();
		Properties lProperties = new Properties();
		// Properties is a Hashtable, so if getProperty returns null here, put throws
		// NullPointerException, which addMessage logs and records as failed.
		lProperties.put("mail.smtp.host", lHelper.getProperty("mail.smtp.host"));
		lProperties.put("mail.smtp.port", lHelper.getProperty("mail.smtp.port"));
		// Connect and read timeouts in milliseconds, 10 seconds each, so an unreachable server
		// fails the send instead of blocking the caller.
		lProperties.put("mail.smtp.connectiontimeout", "10000");
		lProperties.put("mail.smtp.timeout", "10000");
		MimeMessage lMessage = new MimeMessage(Session.getInstance(lProperties));
		lMessage.setFrom(new InternetAddress(lHelper.getProperty("mail.from")));
		lMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(pRecipient));
		lMessage.setSubject(pSubject, "UTF-8");
		lMessage.setText(pBody, "UTF-8");
		// Transport.send connects, sends and closes, throwing on failure so addMessage records the
		// message as failed.
		Transport.send(lMessage);
	}
}
