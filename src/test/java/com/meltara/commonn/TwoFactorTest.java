/*
 * Drives the login flow over HTTP with every second factor switched on. A local SMTP server and a
 * local HTTP SMS gateway catch the OTPs, which the tests read back and submit, and a TOTP code is
 * computed independently from the user's token key. Registry switches are set once before all
 * tests and restored after them, while the mail and SMS settings are repointed and the SMS record
 * is emptied before each test. Tests also cover per-user preferences, a session limited to
 * security settings, and endpoints that demand an OTP or the acceptance of a warning.
 */
package com.meltara.commonn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.meltara.common.base.DefaultAuthenticator2FA;
import com.meltara.commonn.rest.CheckResource;
import com.meltara.commonn.user.bean.AppUserBean;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * The second factor at login (questions, OTP by e-mail and SMS, token), security settings in a session restricted to
 * them, OTP-protected endpoints and warnings, over HTTP; 2FA is switched on in the registry for this class.
 */
public class TwoFactorTest
{
	/**
	 * In-memory SMTP server on a free port; mailedOtp reads what it received and expects exactly
	 * one message, so a test may trigger only one mail before calling it.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());
	/**
	 * Local HTTP server on a free port that records each SMS send request instead of delivering
	 * it.
	 */
	private static HttpServer smsGateway;
	/**
	 * Decoded query strings of the SMS requests, in arrival order; a Vector because the gateway's
	 * handler thread adds while the test thread reads.
	 */
	private static final List<String> smsTexts = new Vector<>();

	@BeforeAll
	static void switchOn() throws Exception
	{
		// Port 0 picks a free port, and backlog 0 leaves the system default.
		smsGateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		smsGateway.createContext("/send", pExchange -> {
			// The raw query is URL-decoded so assertions can match readable text, for example
			// to=9876543210&text=Your login OTP is 1234.
			smsTexts.add(URLDecoder.decode(pExchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
			// Status 200 with length -1 sends no response body.
			pExchange.sendResponseHeaders(200, -1);
			pExchange.close();
		});
		smsGateway.start();
		// Registry switches go on once, before any test logs in.
		factors(true);
	}

	@AfterAll
	static void switchOff() throws Exception
	{
		smsGateway.stop(0);
		// Puts the registry values back to the seeded ones after every test in this class has run.
		factors(false);
	}

	/**
	 * Every second factor on (OTP resent at once, more failed logins allowed), or all as seeded.
	 */
	private static void factors(boolean pOn) throws Exception
	{
		// Registry values are ^-separated key=value pairs; promptcount=1 asks one secret question
		// at login.
		StartTest.setRegistry("server.login.2faquestions", "enable=" + pOn + "^mandatory=" + pOn + "^promptcount=1");
		// A resend sleep of 0 minutes when on lets each test trigger an OTP at once; OTPs are 4
		// digits and expire after 15 minutes.
		StartTest.setRegistry("server.login.2faotp", "otplength=4^otpexpiryminutes=15^otpresendsleepminutes=" + (pOn ? 0 : 2)
			+ "^otpresendmaxcount=5^enable=" + pOn + "^mandatory=false^otpemail=" + pOn + "^otpsms=" + pOn);
		// Token codes are 6 digits over 30-second steps with HmacSHA1, the same parameters token()
		// uses to compute a code.
		StartTest.setRegistry("server.login.2fatoken", "otplength=6^otpexpiryseconds=30^enable=" + pOn + "^mandatory=false^otpalgorithm=HmacSHA1^otpissuer=Commonn^otpauthimpl=");
		// Raising the limit to 10 keeps the wrong second-factor tries of
		// loginAsksQuestionOtpAndToken, four in all, below it.
		StartTest.setRegistry("server.login.maxfailedattempts", pOn ? "10" : "3");
	}

	@BeforeEach
	void messageServers()
	{
		// Points the mail and SMS settings at this class's local servers; set before each test
		// because the SMTP port is dynamic.
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
		System.setProperty("sms.url", "http://localhost:" + smsGateway.getAddress().getPort() + "/send");
		// Emptied so that smsTexts.get(0) is the first SMS of the current test.
		smsTexts.clear();
	}

	@Test
	public void loginAsksQuestionOtpAndToken() throws Exception
	{
		// A user with one secret question, both OTP contacts and a generated token key, so all
		// three factors apply.
		AppUserBean lUser = TestServer.newUser("twofa");
		lUser.setSecretQuestions(List.of("FIRSTPET"));
		lUser.setSecretAnswers(List.of("Rex"));
		lUser.setOtpEmail("twofa@example.com");
		lUser.setOtpMobile("9876543210");
		// generate returns a key URI; token() later extracts its secret to compute the current
		// code.
		lUser.setRsaTokenKey(new DefaultAuthenticator2FA().generate("GLOBAL-twofa"));
		TestServer.addUser(lUser);
		TestHttp lHttp = new TestHttp();
		// Left without a closing brace so the first step can append } and the second step can
		// append the factor and answer fields.
		String lLogin = "{\"domain\":\"GLOBAL\",\"login\":\"twofa\",\"password\":\"Secret@12\"";
		Map<String, Object> lFirst = lHttp.json("POST", "login", lLogin + "}");
		// The first step answers with questions instead of a status.
		assertFalse(lFirst.containsKey("status"));
		List<Map<String, String>> lQuestions = (List<Map<String, String>>) lFirst.get("questions");
		// Secret question codes come first, then the OTP code, then the token code;
		// securityAnswers below must follow this order.
		assertEquals(List.of("FIRSTPET", "QCODEOTP", "QCODETOKEN"), lQuestions.stream().map(pQuestion -> pQuestion.get("questionCode")).toList());
		assertEquals("What was the name of your first pet?", lQuestions.get(0).get("question"));
		// The same OTP goes out by mail and by SMS.
		String lOtp = mailedOtp("Your login OTP", "twofa@example.com");
		assertTrue(smsTexts.get(0).startsWith("to=9876543210&text=Your login OTP is " + lOtp + "."), smsTexts.get(0));
		// Asking again in mode 1 must return the same questions as the first step.
		assertEquals(lFirst.get("questions"), lHttp.json("GET", "login/GLOBAL/twofa?mode=1", null).get("questions"));

		String lFactor2 = lLogin + ",\"factor\":2,\"securityAnswers\":[\"%s\",\"%s\",\"%s\"]}";
		String lToken = token(lUser.getRsaTokenKey());
		// Each wrong factor, with the other two correct, is reported by its own reason, all within
		// the same session.
		assertTrue(((String) lHttp.json("POST", "login", String.format(lFactor2, "Tom", lOtp, lToken)).get("reason")).startsWith("Wrong answer entered."));
		assertTrue(((String) lHttp.json("POST", "login", String.format(lFactor2, "Rex", "0", lToken)).get("reason")).startsWith("Wrong OTP entered."));
		assertTrue(((String) lHttp.json("POST", "login", String.format(lFactor2, "Rex", lOtp, "000000")).get("reason")).startsWith("Wrong Token entered."));
		// A fresh TestHttp has its own cookies and so a new HTTP session in which the first step
		// never ran.
		assertTrue(((String) new TestHttp().json("POST", "login", String.format(lFactor2, "Tom", "0", "000000")).get("reason")).startsWith("Second factor was not asked."));
		// All three correct answers still succeed after the three wrong tries above.
		Map<String, Object> lAnswer = lHttp.json("POST", "login", String.format(lFactor2, "Rex", lOtp, lToken));
		assertEquals("S", lAnswer.get("status"));
		// No resource group means the session is not limited, unlike the SECURITY session in
		// restrictedSessionSavesSecuritySettings.
		assertNull(lAnswer.get("resourceGroup"));
	}

	@Test
	public void userPreferencesDecideTheSecondFactor() throws Exception
	{
		AppUserBean lApiUser = TestServer.newUser("apiuser");
		// With preference api=Y the login succeeds in one step despite mandatory secret questions,
		// and the answer carries no menu or security keys.
		lApiUser.setPreferences("{\"api\":\"Y\"}");
		TestServer.addUser(lApiUser);
		Map<String, Object> lAnswer = new TestHttp().json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"apiuser\",\"password\":\"Secret@12\"}");
		assertEquals("S", lAnswer.get("status"));
		assertFalse(lAnswer.containsKey("menu") || lAnswer.containsKey("secKeys"));

		AppUserBean lUser = TestServer.newUser("smsotp");
		// These preferences turn OTP on for this user; with otpmtd S the test expects the code by
		// SMS only.
		lUser.setPreferences("{\"2fatype_otp\":\"Y\",\"otpmtd\":\"S\"}");
		lUser.setOtpEmail("smsotp@example.com");
		lUser.setOtpMobile("9876543213");
		TestServer.addUser(lUser);
		// Every factor is off in the registry, so only the user's preferences can ask for an OTP;
		// finally switches them back on.
		factors(false);
		try
		{
			TestHttp lHttp = new TestHttp();
			String lLogin = "{\"domain\":\"GLOBAL\",\"login\":\"smsotp\",\"password\":\"Secret@12\"";
			// The Groovy map's toString gives this exact text: one OTP question and nothing else.
			assertEquals("[{question=Enter One Time Password (OTP), questionCode=QCODEOTP}]", lHttp.json("POST", "login", lLogin + "}").get("questions").toString());
			assertEquals(0, greenMail.getReceivedMessages().length);
			// Captures the OTP digits from the SMS.
			Matcher lMatcher = Pattern.compile("to=9876543213&text=Your login OTP is (\\d+)").matcher(smsTexts.get(0));
			assertTrue(lMatcher.find(), smsTexts.get(0));
			String lFactor2 = lLogin + ",\"factor\":2,\"securityAnswers\":[\"%s\"]}";
			// A wrong OTP, then the captured one, in the same session.
			assertTrue(((String) lHttp.json("POST", "login", String.format(lFactor2, "0")).get("reason")).startsWith("Wrong OTP entered."));
			assertEquals("S", lHttp.json("POST", "login", String.format(lFactor2, lMatcher.group(1))).get("status"));
		}
		finally
		{
			// Restored even on failure so the remaining tests run with every factor on.
			factors(true);
		}
	}

	@Test
	public void restrictedSessionSavesSecuritySettings() throws Exception
	{
		// A user without secret questions, OTP contacts or token key.
		TestServer.addUser(TestServer.newUser("nosettings"));
		TestHttp lHttp = new TestHttp();
		// The security page is served without any login and shows the selectable question texts.
		assertTrue(lHttp.send("GET", "security", null).body().contains("What was the name of your first pet?"));
		String lLogin = "{\"domain\":\"GLOBAL\",\"login\":\"nosettings\",\"password\":\"Secret@12\"}";
		Map<String, Object> lAnswer = lHttp.json("POST", "login", lLogin);
		// Login ends in a session limited to the SECURITY resource group and returns a loginKey
		// instead of asking for a second factor.
		assertEquals("SECURITY", lAnswer.get("resourceGroup"));
		String lKey = (String) lAnswer.get("loginKey");
		// loginKey is sent as a header on each call made in the limited session.
		Map<String, Object> lSettings = lHttp.json("GET", "security/-", null, "loginKey", lKey);
		assertEquals(Boolean.TRUE, lSettings.get("enable2FAToken"));
		// gentokenuri returns an otpauth key URI for GLOBAL-nosettings, which the save below
		// stores as rsaTokenKey.
		String lUri = (String) lHttp.json("POST", "security/gentokenuri", "{}", "loginKey", lKey).get("uri");
		assertTrue(lUri.startsWith("otpauth://totp/commonn%3AGLOBAL-nosettings?secret="), lUri);
		// The body reuses the id read above and sets every second-factor value.
		String lSave = "{\"id\":" + lSettings.get("id") + ",\"secretQuestions\":[\"BIRTHCITY\"],\"secretAnswers\":[\"Pune\"],\"otpEmail\":\"nosettings@example.com\","
			+ "\"otpMobile\":\"9876543211\",\"rsaTokenKey\":\"" + lUri + "\"}";
		// 204 means saved, with no body.
		assertEquals(204, lHttp.send("PUT", "security", lSave, "loginKey", lKey).statusCode());
		lSettings = lHttp.json("GET", "security/-", null, "loginKey", lKey);
		assertEquals(List.of("BIRTHCITY"), lSettings.get("secretQuestions"));
		assertEquals(lUri, lSettings.get("rsaTokenKey"));
		// Any other endpoint is refused in the limited session with status 401 and a Session is
		// restricted message.
		HttpResponse<String> lOther = lHttp.send("GET", "role/usertypes", null, "loginKey", lKey);
		assertEquals(401, lOther.statusCode());
		assertEquals("{\"code\":400,\"messages\":[\"Session is restricted\"]}", lOther.body());

		// A new login now asks the question saved above, BIRTHCITY, by its text.
		assertTrue(lHttp.json("POST", "login", lLogin).get("questions").toString().contains("In which city were you born?"));
	}

	@Test
	public void otpRequiredEndpointAndWarnings() throws Exception
	{
		AppUserBean lUser = TestServer.newUser("otpuser");
		// Only the plain email and mobile are set, no OTP contacts, yet the OTP below still goes
		// to both.
		lUser.setEmail("otpuser@example.com");
		lUser.setMobile("9876543212");
		TestServer.addUser(lUser);
		TestHttp lHttp = new TestHttp();
		// Name, value header pairs that log in within the request itself, with no separate login
		// step.
		String[] lInstantLogin = { "domain", "GLOBAL", "login", "otpuser", "password", "Secret@12" };
		HttpResponse<String> lAnswer = lHttp.send("GET", "check/otp", null, lInstantLogin);
		// 418 asks for an OTP; the req-otp-id header names this OTP request and must come back
		// with the answer.
		assertEquals(418, lAnswer.statusCode());
		String lRequestId = lAnswer.headers().firstValue("req-otp-id").get();
		String lOtp = mailedOtp("Your verification OTP", "otpuser@example.com");
		assertTrue(smsTexts.get(0).startsWith("to=9876543212&text=Your verification OTP is " + lOtp + "."), smsTexts.get(0));
		// Index 9 is the resp-otp value, replaced below by the right OTP for a second try with the
		// same request id.
		String[] lWrong = { "domain", "GLOBAL", "login", "otpuser", "password", "Secret@12", "req-otp-id", lRequestId, "resp-otp", "0" };
		// 419 rejects the wrong OTP.
		assertEquals(419, lHttp.send("GET", "check/otp", null, lWrong).statusCode());
		lWrong[9] = lOtp;
		lAnswer = lHttp.send("GET", "check/otp", null, lWrong);
		assertEquals(200, lAnswer.statusCode());
		assertEquals("done", lAnswer.body());

		// With no headers the warning is raised with status 420, its code in warn-list and its
		// text in the body.
		lAnswer = lHttp.send("GET", "check/warning", null);
		assertEquals(420, lAnswer.statusCode());
		assertEquals(CheckResource.WARNING, lAnswer.headers().firstValue("warn-list").get());
		assertEquals("{\"code\":420,\"messages\":[\"The amount is large.\"]}", lAnswer.body());
		// warn-accept-list takes ^-separated codes; once the warning's code is among them the call
		// answers, and its body lists the accepted codes joined by commas.
		assertEquals("other," + CheckResource.WARNING, lHttp.send("GET", "check/warning", null, "warn-accept-list", "other^" + CheckResource.WARNING).body());
	}

	/**
	 * Returns the digits after OTP is in the single received mail, after checking its subject and
	 * first recipient.
	 */
	private static String mailedOtp(String pSubject, String pTo) throws Exception
	{
		MimeMessage[] lMessages = greenMail.getReceivedMessages();
		assertEquals(1, lMessages.length);
		assertEquals(pSubject, lMessages[0].getSubject());
		assertEquals(pTo, lMessages[0].getAllRecipients()[0].toString());
		// The content is cast to String, so the mail must be a plain text part.
		Matcher lMatcher = Pattern.compile("OTP is (\\d+)").matcher((String) lMessages[0].getContent());
		assertTrue(lMatcher.find());
		return lMatcher.group(1);
	}

	/**
	 * The TOTP code of key URI pUri now (RFC 6238, computed here on its own).
	 */
	private static String token(String pUri) throws Exception
	{
		// HMAC-SHA1 keyed with the Base32 secret taken from the secret= parameter of the key URI.
		Mac lMac = Mac.getInstance("HmacSHA1");
		lMac.init(new SecretKeySpec(new Base32().decode(pUri.replaceAll(".*[?&]secret=([A-Z2-7]+).*", "$1")), "HmacSHA1"));
		// The counter is the number of 30-second steps since the epoch, written as 8 big-endian
		// bytes.
		byte[] lHash = lMac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
		// The low 4 bits of the last of the 20 hash bytes pick an offset from 0 to 15; the 4 bytes
		// there become an int with the sign bit cleared, and the last six decimal digits are
		// zero-padded, so 12345 becomes 012345.
		return String.format("%06d", (ByteBuffer.wrap(lHash, lHash[19] & 0xf, 4).getInt() & 0x7fffffff) % 1000000);
	}
}
