/*
 * Turns any Throwable that reaches JAX-RS into a JSON error body holding a code and a list of
 * messages, with the HTTP status chosen by exception type. The instanceof checks run in order, and
 * the first match decides status, messages and headers. Validation and business errors give 400. A
 * WebApplicationException keeps its own status. OTP and warning exceptions get 418/419 or 420 plus
 * an extra header. SQL and all other errors give 500 with a fixed text, so their details stay in
 * the log.
 */
package com.meltara.commonn.rest;

import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.CommonValidationException;
import com.meltara.commonn.CommonWarningException;
import com.meltara.commonn.OtpRequiredException;
import com.meltara.commonn.bean.BeanFieldMeta;

import groovy.json.JsonBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class CommonExceptionMapper implements ExceptionMapper<Throwable>
{
	public static final Logger logger = LoggerFactory.getLogger(CommonExceptionMapper.class);

	/**
	 * Key names are shared with CommonRequestFilter so both build error bodies of the same shape.
	 */
	public static final String KEY_CODE = "code";

	public static final String KEY_MESSAGES = "messages";

	@Override
	public Response toResponse(Throwable pThrowable)
	{
		int lStatus = 0;
		
		List<String> lMessages = new ArrayList<>();

        // Writes the stack trace to standard error, in addition to the logger calls in each
        // branch.
        pThrowable.printStackTrace();
        
		Response.ResponseBuilder lResponseBuilder = null;
		
		if (pThrowable instanceof CommonValidationException)
		{
			CommonValidationException lCommonValidationException = (CommonValidationException) pThrowable;
			logger.error(lCommonValidationException.getMessage(), lCommonValidationException);

			List<BeanFieldMeta.ValidationFailBean> lValidationFailBeans = lCommonValidationException.getValidationFailBeans();

			lStatus = 400;

			// A null fail list is allowed and falls through to the single-message fallback below.
			if (lValidationFailBeans != null)
			{
				for (BeanFieldMeta.ValidationFailBean lValidationFailBean : lValidationFailBeans)
				{
					lMessages.add(lValidationFailBean.getName() + ": " + lValidationFailBean.getMessage());
				}
			}

			// Example: no fail beans and a null message give messages ["Validation Error"].
			if (lMessages.size() == 0)
			{
				lMessages.add(lCommonValidationException.getMessage() == null ? "Validation Error" : lCommonValidationException.getMessage());
			}

		}
		else if (pThrowable instanceof CommonBusinessException)
		{
			CommonBusinessException lCommonBusinessException = (CommonBusinessException) pThrowable;
			logger.error(lCommonBusinessException.getMessage(), lCommonBusinessException);

			lStatus = 400;
			lMessages.add(lCommonBusinessException.getMessage() == null ? "Business Error" : lCommonBusinessException.getMessage());
		}
		else if (pThrowable instanceof WebApplicationException)
		{
			logger.error(pThrowable.getMessage(), pThrowable);

			WebApplicationException lWebApplicationException = (WebApplicationException) pThrowable;

			// A WebApplicationException is answered with the status it carries itself.
			lStatus = lWebApplicationException.getResponse().getStatus();
			lMessages.add(lWebApplicationException.getMessage());
		}
		else if (pThrowable instanceof OtpRequiredException)
		{
			OtpRequiredException lException = (OtpRequiredException) pThrowable;

			// A retry gives 419 and a first request gives 418, the same codes CommonRequestFilter
			// uses.
			lStatus = lException.isRetry() ? 419 : 418;
			
			lMessages.add(pThrowable.getMessage());
			
			// The builder is created here so the header can be attached; the null check further
			// down then reuses it instead of making a new one.
			lResponseBuilder = Response.status(lStatus);
			lResponseBuilder.header("req-otp-id", lException.getOtpReqId());
		}
		else if (pThrowable instanceof CommonWarningException)
		{
			CommonWarningException lException = (CommonWarningException) pThrowable;

			lStatus = 420;
			
			lMessages.add(pThrowable.getMessage());
			
			lResponseBuilder = Response.status(lStatus);
			lResponseBuilder.header("warn-list", lException.getWarnList());
		}
		else if (pThrowable instanceof SQLException)
		{
			SQLException lSQLException = (SQLException) pThrowable;

			logger.error(lSQLException.getErrorCode() + " : " + lSQLException.getMessage(), lSQLException);

			lStatus = 500;

			// Only the fixed text reaches the client; code:1 marks SQL failures and code:2 marks
			// all others.
			lMessages.add("Internal Server Error (code:1)");
		}
		else
		{
			logger.error(pThrowable.getMessage(), pThrowable);

			lStatus = 500;

			lMessages.add("Internal Server Error (code:2)");
		}

		Map<String, Object> lErrorResponse = new HashMap<>();

		// The body code repeats the HTTP status, e.g. 420 for a warning.
		lErrorResponse.put(KEY_CODE, lStatus);
		lErrorResponse.put(KEY_MESSAGES, lMessages);
		
		// Branches that added no header get a plain builder for the chosen status.
		if (lResponseBuilder == null)
		{
			lResponseBuilder = Response.status(lStatus);
		}

		return lResponseBuilder
				.entity(new JsonBuilder(lErrorResponse).toString())
				.type(MediaType.APPLICATION_JSON)
				.build();
	}
}
