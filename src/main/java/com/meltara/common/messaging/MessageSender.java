/*
 * Builds, sends and records one message per addMessage call. The subclass supplies the type, picks
 * the recipient from the data and does the delivery. This class reads the template JSON from the
 * classpath and fills ${key} placeholders through fill. It then inserts a MessageData row through
 * GenericDAO on its own JDBC connection. The row is written whether delivery worked or not, and no
 * exception leaves addMessage.
 */
package com.meltara.common.messaging;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.meltara.common.messaging.bean.MessageDataBean;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.GenericDAO;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

/**
 * What EmailSender and SMSSender share: the text from classpath template templates/&lt;name&gt; (JSON with subject and
 * body, ${key} replaced from the data), delivery by the subclass, and a MessageData row with status sent or failed.
 */
abstract class MessageSender
{
	private static final Logger logger = LoggerFactory.getLogger(MessageSender.class);
	/**
	 * Placeholder names are word characters only, so ${first-name} is left as text.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(\\w+)\\}");

//*************************************************************************************************************************************************************************

	protected abstract String getType();

//*************************************************************************************************************************************************************************

	protected abstract String getRecipient(Map<String, Object> pData);

//*************************************************************************************************************************************************************************

	protected abstract void deliver(String pRecipient, String pSubject, String pBody) throws Exception;

//*************************************************************************************************************************************************************************

	/**
	 * Sends the message built from template pTemplateName and records it; errors are logged, never thrown.
	 */
	public void addMessage(String pTemplateName, Map<String, Object> pData)
	{
		MessageDataBean lMessageDataBean = new MessageDataBean();
		lMessageDataBean.setType(getType());
		lMessageDataBean.setTemplate(pTemplateName);
		// Starting as failed with count 0 means any exception below leaves a failed record.
		lMessageDataBean.setStatus(MessageDataBean.STATUS_FAILED);
		lMessageDataBean.setCount(0L);
		try
		{
			lMessageDataBean.setData(new JsonBuilder(pData).toString());
			String lRecipient = getRecipient(pData);
			lMessageDataBean.setReferenceKey(lRecipient);
			Map<String, Object> lTemplate;
			try(InputStream lStream = MessageSender.class.getClassLoader().getResourceAsStream("templates/" + pTemplateName))
			{
				lTemplate = (Map<String, Object>) new JsonSlurper().parse(lStream, "UTF-8");
			}
			// The recipient is used as getRecipient returned it; placeholders in the subject and
			// body are filled from the same data.
			deliver(lRecipient, fill((String) lTemplate.get("subject"), pData), fill((String) lTemplate.get("body"), pData));
			// Only reached when deliver returned normally.
			lMessageDataBean.setStatus(MessageDataBean.STATUS_SENT);
			lMessageDataBean.setCount(1L);
		}
		catch(Exception lException)
		{
			logger.error("Unable to send message " + pTemplateName, lException);
		}
		lMessageDataBean.setRecordTime(new Timestamp(System.currentTimeMillis()));
		lMessageDataBean.setRecordCreator(0L);
		// A separate try, so a database failure is logged without affecting a message already
		// delivered; try-with-resources closes the connection.
		try(Connection lConnection = DBHelper.getInstance().getConnection())
		{
			new GenericDAO<MessageDataBean>(MessageDataBean.class).insert(lConnection, lMessageDataBean);
		}
		catch(Exception lException)
		{
			logger.error("Unable to record message " + pTemplateName, lException);
		}
	}

//*************************************************************************************************************************************************************************

	protected static String join(Object pValue)
	{
		// A list of addresses becomes one comma-separated string; a null value stays null.
		if(pValue instanceof List) return String.join(",", (List<String>) pValue);
		return pValue == null ? null : pValue.toString();
	}

//*************************************************************************************************************************************************************************

	private static String fill(String pText, Map<String, Object> pData)
	{
		// A template without a subject or body gives empty text instead of failing.
		if(pText == null) return "";
		Matcher lMatcher = PLACEHOLDER.matcher(pText);
		StringBuilder lResult = new StringBuilder();
		while(lMatcher.find())
		{
			// Unknown keys give empty text: with name=Ann, "Hi ${name}${x}" becomes "Hi Ann".
			Object lValue = pData.get(lMatcher.group(1));
			// quoteReplacement keeps $ and \ in values literal instead of letting them be read as
			// group references.
			lMatcher.appendReplacement(lResult, Matcher.quoteReplacement(lValue == null ? "" : lValue.toString()));
		}
		lMatcher.appendTail(lResult);
		return lResult.toString();
	}
}
