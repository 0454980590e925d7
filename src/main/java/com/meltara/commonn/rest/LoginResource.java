/*
 * Serves the login and account-security endpoints. GET routes that produce HTML forward to a JSP
 * page on the server. JSON routes parse the body into a LoginBean through its BeanMeta, pass it to
 * the AuthenticationHandler singleton, which does the work, and serialize the returned map with
 * JsonBuilder. Login, logout and the two reset endpoints turn off auto-commit on the
 * ExecutionContext and call commitAndDispose only after the handler returns, so an exception
 * thrown earlier skips the commit. The security routes also carry @Secured and
 * @RestrictedLoginRequired and get the caller from the request through getLoggedInUserBean.
 */
package com.meltara.commonn.rest;

import com.meltara.commonn.AuthenticationHandler;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.CommonValidationException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.RestrictedLoginRequired;
import com.meltara.commonn.Secured;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.bean.LoginBean;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

@Singleton
@Path("/")
public class LoginResource {

	@GET
	@Produces("text/html")
	@Path("/login")
	public void loginPage(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		// A server-side forward keeps the same request and response objects, so the JSP sees the
		// original request and the browser URL stays /login.
		pRequest.getRequestDispatcher("/WEB-INF/login.jsp").forward(pRequest, pResponse);	
	}

	@GET
	@Produces("text/html")
	@Path("/security")
	public void securityPage(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		pRequest.getRequestDispatcher("/WEB-INF/security.jsp").forward(pRequest, pResponse);
	}
	
	@GET
	@Produces("text/html")
	@Path("/changepassword")
	public void changePasswordPage(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		// The query string on the dispatcher path is merged into the forwarded request's
		// parameters, so login.jsp is reused and can tell this route apart by the CHGPASS
		// parameter.
		pRequest.getRequestDispatcher("/WEB-INF/login.jsp?CHGPASS=Y").forward(pRequest, pResponse);
	}

	@GET
	@Produces("text/html")
	@Path("/forgotpassword")
	public void forgotPasswordPage(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		pRequest.getRequestDispatcher("/WEB-INF/forgotpassword.jsp").forward(pRequest, pResponse);		
	}

	@GET
	@Produces("text/html")
	@Path("/resetpassword")
	public void resetPasswordPage(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		pRequest.getRequestDispatcher("/WEB-INF/resetpassword.jsp").forward(pRequest, pResponse);		
	}

	@GET
	@Produces("text/html")
	@Path("/reset2fa")
	public void reset2fa(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		pRequest.getRequestDispatcher("/WEB-INF/reset2fa.jsp").forward(pRequest, pResponse);		
	}

	@GET
	@Produces("text/html")
	@Path("/home")
	public void homePage(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		pRequest.getRequestDispatcher("/WEB-INF/home.jsp").forward(pRequest, pResponse);	
	}
	
	@GET
	@Produces("text/html")
	@Path("/errorpage")
	public void errorPage(@Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		pRequest.getRequestDispatcher("/WEB-INF/errorpage.jsp").forward(pRequest, pResponse);	
	}
	
	@GET
	@Produces("application/json")
	@Path("/login/{domain}/{login}")
	public String userDetails(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest,  
			@PathParam("domain") String pDomain, @PathParam("login") String pLoginId, @QueryParam("mode") Long pMode) throws Exception {
		// pMode is null when the mode query parameter is absent, and it goes to the handler
		// unchanged along with the raw domain and login path segments.
		Map<String, Object> lResponseMap = AuthenticationHandler.getInstance().getUserLoginDetails(pExecutionContext, pRequest, pDomain, pLoginId, pMode);
		return new JsonBuilder(lResponseMap).toString();		
	}

	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/login")
	public String login(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, 
			@Context HttpServletResponse pResponse, String pMessage) throws Exception {
		// With auto-commit off, the handler's writes are held until commitAndDispose below, which
		// runs only if parsing, login and appendResponse all return normally.
		pExecutionContext.setAutoCommit(false);
		LoginBean lLoginBean = new LoginBean();
		BeanMeta lLoginBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(LoginBean.class);
		// Fills lLoginBean from the JSON body; no insert or update mode string is given, unlike
		// the mode-driven validation used for reference code values.
		lLoginBeanMeta.validateAndParse(lLoginBean, pMessage, null, null);
		// A null session key selects the credential path of loginAndReturnMap; loginDetails calls
		// the same method with a null bean and a session key instead.
		Map<String, Object> lResult = AuthenticationHandler.getInstance().loginAndReturnMap(pExecutionContext, pRequest, lLoginBean, null);
		// Runs before the commit and before serialization, so anything appendResponse adds to
		// lResult appears in the returned JSON, and it can also work on the HTTP response
		// directly.
		AuthenticationHandler.getInstance().appendResponse(lResult, pRequest, pResponse);
		pExecutionContext.commitAndDispose();
		return new JsonBuilder(lResult).toString();		
	}

	@GET
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/logindetails/{sessionkey}")
	public String loginDetails(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest,
			@Context HttpServletResponse pResponse, @PathParam("sessionkey") String pSessionKey) throws Exception {
		// Same handler call as login, but keyed by the session key from the path and without a
		// bean; this route neither turns off auto-commit nor commits.
		Map<String, Object> lResult = AuthenticationHandler.getInstance().loginAndReturnMap(pExecutionContext, pRequest, null, pSessionKey);
		AuthenticationHandler.getInstance().appendResponse(lResult, pRequest, pResponse);
		return new JsonBuilder(lResult).toString();		
	}

	@GET
	@Produces("image/png")
	@Path("/captcha/{force}")
	public Response getCaptcha(@Context HttpServletRequest pRequest, @PathParam("force") String pForce) 
			throws CommonValidationException, IOException {
		// Only a path value of Y, in any case, sets the force flag: /captcha/y gives true, while
		// /captcha/N or any other text gives false.
		final byte[] lCaptcha = AuthenticationHandler.getInstance().getCaptcha(pRequest, "Y".equalsIgnoreCase(pForce));
		// The bytes are fetched before the response is built, so a failure in getCaptcha is thrown
		// here rather than during streaming; the StreamingOutput only writes and flushes the array
		// as the PNG body.
		return Response.ok().entity(new StreamingOutput() {
			public void write(OutputStream output) throws IOException,WebApplicationException {
				output.write(lCaptcha);
				output.flush();
			}
		}).build();
	}
	
	@GET
	@Produces("application/json")
	@Path("/logout")
	public String logout(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, @Context HttpServletResponse pResponse) throws Exception {
		// As in login, anything logout writes is committed only after it returns; it also gets the
		// response object, which login's handler call does not.
		pExecutionContext.setAutoCommit(false);
		Map<String, Object> lResult = AuthenticationHandler.getInstance().logout(pExecutionContext, pRequest, pResponse);
		pExecutionContext.commitAndDispose();
		return new JsonBuilder(lResult).toString();		
	}
	
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/forgotpassword")
	public String forgotPassword(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		LoginBean lLoginBean = new LoginBean();
		BeanMeta lLoginBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(LoginBean.class);
		lLoginBeanMeta.validateAndParse(lLoginBean, pMessage, null, null);
		// The false flag picks the password variant of forgotPassword2fa, and forgot2FA passes
		// true for the second-factor variant; this route does not turn off auto-commit.
		AuthenticationHandler.getInstance().forgotPassword2fa(pExecutionContext, pRequest, lLoginBean, false);
		HashMap<String, String> lResponseMap = new HashMap<>();
		// The reply is a fixed message built here and does not depend on anything the handler
		// returns.
		lResponseMap.put("message", "Email has been sent to your registered email id with instructions to reset your password.");
		return new JsonBuilder(lResponseMap).toString();
		
	}

	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/forgot2fa")
	public String forgot2FA(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		LoginBean lLoginBean = new LoginBean();
		BeanMeta lLoginBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(LoginBean.class);
		lLoginBeanMeta.validateAndParse(lLoginBean, pMessage, null, null);
		AuthenticationHandler.getInstance().forgotPassword2fa(pExecutionContext, pRequest, lLoginBean, true);
		HashMap<String, String> lResponseMap = new HashMap<>();
		lResponseMap.put("message", "Email has been sent to your registered email id with instructions to reset your 2FA Settings.");
		return new JsonBuilder(lResponseMap).toString();
	}

	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/resetpassword")
	public String resetPassword(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		pExecutionContext.setAutoCommit(false);
		LoginBean lLoginBean = new LoginBean();
		BeanMeta lLoginBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(LoginBean.class);
		lLoginBeanMeta.validateAndParse(lLoginBean, pMessage, null, null);
		// false selects the password reset in resetPassword2FA, and reset2FA passes true; if the
		// commit below throws, the success message is never returned.
		AuthenticationHandler.getInstance().resetPassword2FA(pExecutionContext, pRequest, lLoginBean, false);
		HashMap<String, String> lResponseMap = new HashMap<>();
		lResponseMap.put("message", "Password changed successfully.");
		pExecutionContext.commitAndDispose();
		return new JsonBuilder(lResponseMap).toString();		
	}

	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Path("/reset2fa")
	public String reset2FA(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		pExecutionContext.setAutoCommit(false);
		LoginBean lLoginBean = new LoginBean();
		BeanMeta lLoginBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(LoginBean.class);
		lLoginBeanMeta.validateAndParse(lLoginBean, pMessage, null, null);
		AuthenticationHandler.getInstance().resetPassword2FA(pExecutionContext, pRequest, lLoginBean, true);
		HashMap<String, String> lResponseMap = new HashMap<>();
		lResponseMap.put("message", "Second factor settings cleared.");
		pExecutionContext.commitAndDispose();
		return new JsonBuilder(lResponseMap).toString();		
	}
	
	@GET
	@Produces("application/json")
	@Path("/security/{id}")
	@Secured
	@RestrictedLoginRequired(resourceGroup = "SECURITY")
	public String getUserSecurity(@Context HttpServletRequest pRequest) throws Exception {
		// The user whose settings are returned is taken from the request through
		// getLoggedInUserBean, so the {id} path segment plays no part in the lookup.
		IAppUserBean lAppUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		Map<String, Object> lResponseMap = AuthenticationHandler.getInstance().getSecuritySettings(lAppUserBean);
		return new JsonBuilder(lResponseMap).toString();
	}

	@PUT
	@Produces("application/json")
	@Consumes("application/json")
	@Path("/security")
	@Secured
	@RestrictedLoginRequired(resourceGroup = "SECURITY")
	public void updateUserSecurity(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		IAppUserBean lAppUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		JsonSlurper lJsonSlurper = new JsonSlurper();
		// The body becomes a plain map without BeanMeta validation; a body whose top-level JSON is
		// an array makes this cast throw ClassCastException.
		Map<String, Object> lData = (Map<String, Object>)lJsonSlurper.parseText(pMessage);
		// The method returns void, so a successful update replies with no content.
		AuthenticationHandler.getInstance().updateSecuritySettings(pExecutionContext, lAppUserBean, lData, false);
	}
	
	@POST
	@Consumes("application/json")
	@Produces("application/json")
	@Secured
	@RestrictedLoginRequired(resourceGroup = "SECURITY")
	@Path("/security/gentokenuri")
	public String generateTokenUri(@Context ExecutionContext pExecutionContext, @Context HttpServletRequest pRequest, String pMessage) throws Exception {
		IAppUserBean lAppUserBean = AuthenticationHandler.getInstance().getLoggedInUserBean(pRequest);
		// The body is accepted but not read: the URI comes from the logged-in user alone and is
		// returned under the key uri.
		String lTokenUri = AuthenticationHandler.getInstance().generateTokenUri(lAppUserBean);
		HashMap<String, String> lResponseMap = new HashMap<>();
		lResponseMap.put("uri", lTokenUri);
		return new JsonBuilder(lResponseMap).toString();
	}
	
}
