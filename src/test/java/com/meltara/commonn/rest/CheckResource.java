/*
 * REST endpoints used by tests: one behind `@Secured` and `@OtpRequired`, one that throws a
 * `CommonWarningException` until the warning key is acknowledged, and one that returns the captcha
 * text stored in the caller's HTTP session.
 */
package com.meltara.commonn.rest;

import com.meltara.commonn.AuthenticationHandler;
import com.meltara.commonn.CommonWarningException;
import com.meltara.commonn.OtpRequired;
import com.meltara.commonn.Secured;
import com.meltara.commonn.bean.WarningAcknowledgeBean;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

/**
 * Endpoints only the tests have (the web app scans this package on the test classpath too): an OTP-protected call, a
 * call that wants its warning acknowledged, and the captcha text of the caller's HTTP session.
 */
@Path("/check")
public class CheckResource
{
	/**
	 * The warn key that `warning()` demands; it is passed along with the exception so the caller
	 * knows what to acknowledge.
	 */
	public static final String WARNING = "largeAmount";

//*************************************************************************************************************************************************************************

	@GET
	@Path("/otp")
	@Produces("text/plain")
	@Secured
	@OtpRequired
	public String otp()
	{
		// A fixed reply, so a test can tell that the call got past both annotations.
		return "done";
	}

//*************************************************************************************************************************************************************************

	@GET
	@Path("/warning")
	@Produces("text/plain")
	public String warning(@Context WarningAcknowledgeBean pWarningAcknowledgeBean) throws CommonWarningException
	{
		// A missing bean and a bean without `WARNING` are treated alike; when acknowledged, the
		// reply lists every acknowledged key joined by commas, e.g. "largeAmount".
		if(pWarningAcknowledgeBean == null || !pWarningAcknowledgeBean.getWarnKeys().contains(WARNING)) throw new CommonWarningException("The amount is large.", WARNING);
		return String.join(",", pWarningAcknowledgeBean.getWarnKeys());
	}

//*************************************************************************************************************************************************************************

	@GET
	@Path("/captcha")
	@Produces("text/plain")
	public String captcha(@Context HttpServletRequest pRequest)
	{
		// `getSession()` creates a session if there is none, so a fresh caller gets null rather
		// than an error.
		return (String) pRequest.getSession().getAttribute(AuthenticationHandler.ATTRIB_CAPTCHA);
	}
}
