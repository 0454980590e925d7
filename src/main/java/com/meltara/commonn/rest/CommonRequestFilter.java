/*
 * Runs at authentication priority before each matched resource method. It answers CORS preflight
 * requests at once and stores any acknowledged warnings as a request property. For methods marked
 * Secured it checks the session, idle expiry, a restricted group and the security keys. A failure
 * there is kept as a message instead of ending the request, so the OTP check for OtpRequired
 * methods still runs. A pending message finally aborts with 401 and a JSON body in the same shape
 * CommonExceptionMapper builds.
 */
package com.meltara.commonn.rest;

import com.meltara.commonn.AuthenticationHandler;
import com.meltara.commonn.OtpRequired;
import com.meltara.commonn.OtpRequiredException;
import com.meltara.commonn.RestrictedLoginRequired;
import com.meltara.commonn.Secured;
import com.meltara.commonn.bean.LoginSessionBean;
import com.meltara.commonn.bean.VerificationOtpBean;
import com.meltara.commonn.bean.WarningAcknowledgeBean;
import com.meltara.commonn.user.AccessControlHelper;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonBuilder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.server.internal.routing.UriRoutingContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
@Priority(Priorities.AUTHENTICATION)
public class CommonRequestFilter implements ContainerRequestFilter
{
	private static final Logger logger = LoggerFactory.getLogger(CommonRequestFilter.class);

	@Override
	public void filter(ContainerRequestContext pRequestCtx) throws IOException
	{
		// Preflight requests are answered with 200 before any security or OTP check.
		if (pRequestCtx.getRequest().getMethod().equals("OPTIONS"))
		{
			pRequestCtx.abortWith(Response.status(Response.Status.OK).build());
			return;
		}

		String lMessage = null;

		// The cast relies on Jersey's routing context to reach the matched Java method and read
		// its annotations.
		Method lMethod = ((UriRoutingContext) pRequestCtx.getUriInfo()).getResourceMethod();
		Secured lSecured = lMethod.getAnnotation(Secured.class);

		IAppUserBean lUserBean = null;

		if (logger.isDebugEnabled())
			logger.debug("REQUEST : " + lMethod.getName() + " " + lMethod + " " + lSecured);

		String lWarnList = pRequestCtx.getHeaderString("warn-accept-list");
		
		if (StringUtils.isNotBlank(lWarnList))
		{
			// Example: "W1^W2" gives ["W1", "W2"]; a max of 0 means no limit, and adjacent
			// separators count as one.
			String [] lList = StringUtils.split(lWarnList, "^", 0);
			
			WarningAcknowledgeBean lBean = new WarningAcknowledgeBean(lList);
					
			pRequestCtx.setProperty(WarningAcknowledgeBean.PROPERTY_WARNINGACKNOWLEDGEBEAN, lBean);
		}
		
		if (lSecured != null)
		{
			// Set only for failures after a valid login, so the catch block knows to end that
			// session.
			boolean lLogout = false;
			LoginSessionBean lLoginSessionBean = null;
			try
			{
				lLoginSessionBean = AuthenticationHandler.getInstance().getLoginSessionBean(pRequestCtx);

				if (lLoginSessionBean != null)
				{
					if (lLoginSessionBean.isSessionExpired())
					{
						// An expired session is logged out here, and lLogout stays false so the
						// catch does not log it out a second time.
						AuthenticationHandler.getInstance().logout(null, lLoginSessionBean.getSessionKey());
						
						throw new Exception("Idle Session Expired");
					}
					
					lUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(lLoginSessionBean);
				}

				if (lUserBean == null)
				{
					throw new Exception("Login Required");
				}
				else
				{
					// A restricted session may call only methods annotated with the same
					// resourceGroup; any other call logs it out.
					if (StringUtils.isNotBlank(lLoginSessionBean.getRestrictedToGroup()))
					{
						RestrictedLoginRequired lRestrictedLoginRequired = lMethod.getAnnotation(RestrictedLoginRequired.class);

						if (lRestrictedLoginRequired == null
								|| !lLoginSessionBean.getRestrictedToGroup().equals(lRestrictedLoginRequired.resourceGroup()))
						{
							lLogout = true;
							throw new Exception("Session is restricted");
						}
					}

					boolean lFound = false;
					// One matching key is enough, and "*" admits any logged-in user.
					for (String lSecKey : lSecured.secKey()) 
					{
						if("*".equals(lSecKey) || AccessControlHelper.getInstance().hasAccess(lSecKey, lUserBean))
						{
							lFound = true;
							break;
						}
					}
					
					if (!lFound)
					{
						logger.info("Access to Security Key denied, " + StringUtils.join(lSecured.secKey(), ",") + ". Method : " + lMethod.getDeclaringClass().getName() + "." + lMethod.getName());
						lLogout = true;
						throw new Exception("Access Denied.");
					}
				}
			}
			catch (Exception lException)
			{
				if (lLogout)
				{
					// probably access violation
					try
					{
						// lLoginSessionBean is not null here, because lLogout is set only after a
						// user was found through it.
						AuthenticationHandler.getInstance().logout(null, lLoginSessionBean.getSessionKey());
					}
					catch (Exception lLogoutException)
					{
						logger.error("Error while logging out user due to access violation.", lLogoutException);
					}
				}

				// The failure is stored, not returned, so a response is chosen only after the OTP
				// check below.
				lMessage = lException.getMessage();
			}
		}

		// validate otp
		OtpRequired lOtpRequired = lMethod.getAnnotation(OtpRequired.class);

		// The OTP check applies to annotated methods whether or not they are Secured, and
		// lUserBean may still be null.
		if (lOtpRequired != null)
		{
			try
			{
				String lRequestId = pRequestCtx.getHeaderString("req-otp-id");
				String lResponseOtp = pRequestCtx.getHeaderString("resp-otp");
				String lURI = pRequestCtx.getUriInfo().getRequestUri().toString();
				String lReqMethod = pRequestCtx.getRequest().getMethod();
				VerificationOtpBean lFilterBean = new VerificationOtpBean();
				
				lFilterBean.setKey(lRequestId);
				lFilterBean.setOtp(lResponseOtp);
				lFilterBean.setUrl(lURI);
				lFilterBean.setMethod(lReqMethod);
						
				AuthenticationHandler.getInstance().verifyOrSendOTP(lFilterBean, lUserBean, null, null, true, true );
			}
			catch (OtpRequiredException pException)
			{
				// An OTP challenge aborts with 418 on a first request or 419 on a retry, with the
				// request id header and no body.
				Response.ResponseBuilder lResponseBuilder = Response.status(pException.isRetry() ? 419 : 418);
				
				lResponseBuilder.header("req-otp-id", pException.getOtpReqId());
				
				pRequestCtx.abortWith(lResponseBuilder.build());
			}
			catch (Exception pException)
			{
				// Any other OTP failure aborts at once with 400 and returns, so the 401 block
				// below is skipped.
				lMessage = pException.getMessage();

				Map<String, Object> lErrorResponse = new HashMap<>();

				lErrorResponse.put(CommonExceptionMapper.KEY_CODE, 400);
				lErrorResponse.put(CommonExceptionMapper.KEY_MESSAGES, new String [] {lMessage});

				pRequestCtx.abortWith(Response.status(400)
						.entity(new JsonBuilder(lErrorResponse).toString())
						.type(MediaType.APPLICATION_JSON)
						.build());
				
				return;
			}
		}

		if (lMessage != null)
		{
			Map<String, Object> lErrorResponse = new HashMap<>();

			lErrorResponse.put(CommonExceptionMapper.KEY_CODE, 400);

			List<String> lMessages = new ArrayList<>();
			lMessages.add(lMessage);

			lErrorResponse.put(CommonExceptionMapper.KEY_MESSAGES, lMessages);

			// The HTTP status is 401, while the code inside the body stays 400.
			pRequestCtx.abortWith(Response.status(Response.Status.UNAUTHORIZED)
					.entity(new JsonBuilder(lErrorResponse).toString())
					.type(MediaType.APPLICATION_JSON)
					.build());
		}
	}
}
