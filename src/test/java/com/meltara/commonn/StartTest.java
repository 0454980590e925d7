/*
 * Exercises the running server over HTTP with TestHttp: pages, login and logout, the ways a
 * secured endpoint finds the session, and the filters that shape every answer. Registry switches
 * such as captcha, cookies and session timeout are changed through setRegistry, which writes the
 * registryentries row and reloads the registry. Each switch is put back in a finally block, so a
 * failed assertion does not carry the change into later tests.
 */
package com.meltara.commonn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.bean.LoginBean;
import com.meltara.commonn.bo.RegistryBO;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The start over HTTP: pages, login and sessions, the request filters.
 */
public class StartTest
{
	private static final String ADMIN = "{\"domain\":\"GLOBAL\",\"login\":\"admin\",\"password\":\"Admin@123\"}";

	@Test
	public void pagesAnswer() throws Exception
	{
		TestHttp lHttp = new TestHttp();
		assertTrue(lHttp.send("GET", "login", null).body().contains("hidden = true"));
		assertTrue(lHttp.send("GET", "changepassword", null).body().contains("hidden = false"));
		assertTrue(lHttp.send("GET", "home", null).body().contains("logindetails/"));
		assertTrue(lHttp.send("GET", "errorpage", null).body().contains("Something went wrong"));
	}

	@Test
	public void loginSessionAndLogout() throws Exception
	{
		TestHttp lHttp = new TestHttp();
		// Mode 0 answers whether a captcha is needed and gives the salt for the hashed password.
		Map<String, Object> lDetails = lHttp.json("GET", "login/GLOBAL/admin?mode=0", null);
		assertEquals(Boolean.FALSE, lDetails.get("captcha"));
		// The password is sent as SHA of SHA(password) plus the salt, the same form the forgot-2FA
		// flow uses.
		String lEncPassword = CommonUtilities.encryptSHA(CommonUtilities.encryptSHA("Admin@123") + lDetails.get("salt"));
		Map<String, Object> lLogin = lHttp.json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"admin\",\"encPassword\":\"" + lEncPassword + "\"}");
		assertEquals("S", lLogin.get("status"));
		assertEquals("Platform", lLogin.get("firstName"));
		assertTrue(((Map<String, Object>) lLogin.get("secKeys")).containsKey("role-view"));
		assertTrue(lLogin.get("menu").toString().contains("label=Roles"));

		// The key comes from a separate client's login, then is used from lHttp both in the path
		// and in the loginKey header.
		String lKey = (String) new TestHttp().json("POST", "login", ADMIN).get("loginKey");
		assertEquals("admin", lHttp.json("GET", "logindetails/" + lKey, null).get("login"));
		assertEquals("C", lHttp.json("GET", "logout", null, "loginKey", lKey).get("status"));
		// After logout the same key no longer finds a session.
		assertEquals(List.of("Session does not exist."), lHttp.json("GET", "logindetails/" + lKey, null).get("messages"));

		LoginBean lLoginBean = new LoginBean();
		lLoginBean.setDomain("GLOBAL");
		lLoginBean.setLogin("admin");
		lLoginBean.setPassword("Admin@123");
		// The handler is called directly with a plain password, bypassing HTTP entirely.
		try(ExecutionContext lContext = new ExecutionContext(null))
		{
			assertEquals("S", AuthenticationHandler.getInstance().loginAndReturnMap(lContext, null, lLoginBean, null).get("status"));
		}
	}

	@Test
	public void failedLoginsSuspendAndAskForCaptcha() throws Exception
	{
		TestServer.addUser(TestServer.newUser("suspended"));
		TestHttp lHttp = new TestHttp();
		String lWrong = "{\"domain\":\"GLOBAL\",\"login\":\"suspended\",\"password\":\"wrong\"}";
		// Three wrong passwords: the first counts down, the second is ignored here, and the third
		// disables the user.
		assertEquals("Invalid Login Id/Password. You have 2 more attempts to login.", lHttp.json("POST", "login", lWrong).get("reason"));
		lHttp.json("POST", "login", lWrong);
		assertEquals("User has been disabled due to incorrect login attempts", lHttp.json("POST", "login", lWrong).get("reason"));
		assertEquals("S", userStatus("suspended"));
		// Once disabled, even the right password is refused. The expected reason ends in a space,
		// and the comparison needs it.
		assertEquals("User has been disabled. ", lHttp.json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"suspended\",\"password\":\"Secret@12\"}").get("reason"));

		TestServer.addUser(TestServer.newUser("captcha"));
		setRegistry("server.login.enablecaptcha", "Y");
		try
		{
			Map<String, Object> lAnswer = lHttp.json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"captcha\",\"password\":\"wrong\"}");
			// With captcha enabled, a failed login asks for a captcha on the next try.
			assertEquals(Boolean.TRUE, lAnswer.get("captcha"));
			HttpResponse<String> lImage = lHttp.send("GET", "captcha/Y", null);
			assertEquals("image/png", lImage.headers().firstValue("Content-Type").get());
			// The body is read as text, so the PNG's first byte, which is not valid UTF-8, arrives
			// as the replacement character before "PNG".
			assertTrue(lImage.body().startsWith("\ufffdPNG"));
			// The correct password alone is refused because no captcha characters were sent.
			assertEquals("Mismatch in Captcha characters.", lHttp.json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"captcha\",\"password\":\"Secret@12\"}").get("reason"));
		}
		finally
		{
			setRegistry("server.login.enablecaptcha", "N");
		}
	}

	@Test
	public void securedEndpointTakesTheSessionEveryWay() throws Exception
	{
		TestHttp lHttp = new TestHttp();
		String lUserTypes = "[{\"text\":\"Administrator\",\"value\":\"ADMIN\"},{\"text\":\"User\",\"value\":\"USER\"}]";
		HttpResponse<String> lNone = lHttp.send("GET", "role/usertypes", null);
		// The HTTP status is 401 while the JSON body carries code 400.
		assertEquals(401, lNone.statusCode());
		assertEquals("{\"code\":400,\"messages\":[\"Login Required\"]}", lNone.body());
		// Domain, login and password sent as headers authenticate a single request without any
		// login call.
		assertEquals(lUserTypes, lHttp.send("GET", "role/usertypes", null, "domain", "GLOBAL", "login", "admin", "password", "Admin@123").body());

		String lKey = (String) lHttp.json("POST", "login", ADMIN).get("loginKey");
		assertEquals(lUserTypes, lHttp.send("GET", "role/usertypes", null, "loginKey", lKey).body());
		// The key is accepted as a header and also as a query parameter.
		assertEquals(lUserTypes, lHttp.send("GET", "role/usertypes?loginKey=" + lKey, null).body());

		setRegistry("server.login.usecookie", "Y");
		try
		{
			assertFalse(lHttp.json("POST", "login", ADMIN).containsKey("loginKey"));
			// With cookies on, the login answer holds no key, and this request carries none, so
			// the session must come from a cookie kept by lHttp.
			assertEquals(lUserTypes, lHttp.send("GET", "role/usertypes", null).body());
		}
		finally
		{
			setRegistry("server.login.usecookie", "N");
		}

		setRegistry("server.login.sessiontimeoutinseconds", "1");
		try
		{
			lKey = (String) lHttp.json("POST", "login", ADMIN).get("loginKey");
			// A wait of 1.5 seconds is longer than the 1-second idle timeout, so the next request
			// is refused and the session is removed.
			Thread.sleep(1500);
			assertEquals("{\"code\":400,\"messages\":[\"Idle Session Expired\"]}", lHttp.send("GET", "role/usertypes", null, "loginKey", lKey).body());
			assertEquals(List.of("Session does not exist."), lHttp.json("GET", "logindetails/" + lKey, null).get("messages"));
		}
		finally
		{
			setRegistry("server.login.sessiontimeoutinseconds", "1800");
		}
	}

	@Test
	public void filtersAndErrors() throws Exception
	{
		TestHttp lHttp = new TestHttp();
		HttpResponse<String> lRoles = lHttp.send("GET", "role/list?ut=ADMIN%3Cscript%3Ealert(1)%3C/script%3E", null);
		// The script markup in "ut" does not reach the answer, which lists only the ADMIN role.
		assertEquals("[{\"text\":\"ADMIN\",\"value\":1}]", lRoles.body());
		assertEquals("GET, POST, DELETE, PUT", lRoles.headers().firstValue("Access-Control-Allow-Methods").get());
		// The CORS headers are added even for a path that no endpoint serves.
		assertEquals("LoginKey", lHttp.send("GET", "nothing/here", null).headers().firstValue("Access-Control-Allow-Headers").get());
		HttpResponse<String> lOptions = lHttp.send("OPTIONS", "role/list", null);
		// A preflight OPTIONS request gets 200 with an empty body.
		assertEquals(200, lOptions.statusCode());
		assertEquals("", lOptions.body());
		HttpResponse<String> lError = lHttp.send("GET", "login/GLOBAL/nobody?mode=0", null);
		assertEquals(400, lError.statusCode());
		assertEquals("{\"code\":400,\"messages\":[\"Invalid login id\"]}", lError.body());
		// An unsupported method becomes a 405 written in the same JSON error shape.
		assertEquals("{\"code\":405,\"messages\":[\"HTTP 405 Method Not Allowed\"]}", lHttp.send("DELETE", "logout", null).body());
	}

	private static String userStatus(String pLogin) throws Exception
	{
		// Reads the status straight from the Users table rather than through the server, so it
		// shows what was persisted.
		try(Connection lConnection = DBHelper.getInstance().getConnection(); PreparedStatement lStatement = lConnection.prepareStatement("SELECT AUStatus FROM Users WHERE AULoginId = ?"))
		{
			lStatement.setString(1, pLogin);
			try(ResultSet lResultSet = lStatement.executeQuery())
			{
				lResultSet.next();
				return lResultSet.getString(1);
			}
		}
	}

	static void setRegistry(String pKey, String pValue) throws Exception
	{
		// Starting the server first makes sure the database exists before the update.
		TestServer.start();
		try(Connection lConnection = DBHelper.getInstance().getConnection(); PreparedStatement lStatement = lConnection.prepareStatement("UPDATE registryentries SET REValue = ? WHERE REName = ?"))
		{
			lStatement.setString(1, pValue);
			lStatement.setString(2, pKey);
			lStatement.executeUpdate();
		}
		// Reloading makes the running server see the new value without a restart.
		new RegistryBO().reload();
	}
}
