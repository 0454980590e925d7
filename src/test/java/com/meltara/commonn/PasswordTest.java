/*
 * Drives the password flows through the HTTP endpoints with TestHttp. Users are made by
 * TestServer.newUser and stored with addUser, and mails land in a GreenMail server on a dynamic
 * port. mailServer points the mail host and port properties at that server before each test. The
 * forgot-password and reset-2FA flows take their one-time key from the link in the last mail
 * received, and setKeyExpiry moves that key's expiry directly in the database.
 */
package com.meltara.commonn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.user.bean.AppUserBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Changing, forgetting and resetting the password, and resetting the second factor, over HTTP.
 */
public class PasswordTest
{
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

	@BeforeEach
	void mailServer()
	{
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));
	}

	@Test
	public void changePasswordByPolicyAndHistoryAndExpiry() throws Exception
	{
		AppUserBean lUser = TestServer.newUser("chpass");
		// The password is dated 20 days back, so the first login answers status "P" with "Password
		// expired." instead of a session.
		lUser.setPasswordUpdatedAt1(new Timestamp(System.currentTimeMillis() - 20 * 24 * 3600 * 1000L));
		TestServer.addUser(lUser);
		TestHttp lHttp = new TestHttp();
		Map<String, Object> lAnswer = lHttp.json("POST", "login", login("chpass", "Secret@12", null, null));
		assertEquals("P", lAnswer.get("status"));
		assertEquals("Password expired.", lAnswer.get("reason"));
		// Each failing change is checked in turn: a mismatched re-entry, "N@1" at 3 characters,
		// and "New@123456789" at 13 characters.
		assertEquals("New password does not match with re entered password", lHttp.json("POST", "login", login("chpass", "Secret@12", "New@1234", "New@1235")).get("reason"));
		assertEquals("Password should be minimum 6 characters", lHttp.json("POST", "login", login("chpass", "Secret@12", "N@1", "N@1")).get("reason"));
		assertEquals("Password should be maximum 12 characters", lHttp.json("POST", "login", login("chpass", "Secret@12", "New@123456789", "New@123456789")).get("reason"));
		assertEquals("S", lHttp.json("POST", "login", login("chpass", "Secret@12", "New@1234", "New@1234")).get("status"));
		// The second change logs in with New@1234, so the first change must have been stored.
		assertEquals("S", lHttp.json("POST", "login", login("chpass", "New@1234", "Two@1234", "Two@1234")).get("status"));
		// Going back to New@1234 is refused because it is still among the last 6 passwords.
		assertEquals("Cannot use last 6 passwords", lHttp.json("POST", "login", login("chpass", "Two@1234", "New@1234", "New@1234")).get("reason"));
		// A plain login with the newest password now succeeds, so the change also cleared the
		// expiry.
		assertEquals("S", lHttp.json("POST", "login", login("chpass", "Two@1234", null, null)).get("status"));
	}

	@Test
	public void forgotAndResetPasswordAndSecondFactor() throws Exception
	{
		TestHttp lHttp = new TestHttp();
		assertTrue(lHttp.send("GET", "forgotpassword", null).body().contains("'forgot2fa' : 'forgotpassword'"));
		assertTrue(lHttp.send("GET", "resetpassword", null).body().contains("fetch('resetpassword'"));
		assertTrue(lHttp.send("GET", "reset2fa", null).body().contains("fetch('reset2fa'"));

		AppUserBean lUser = TestServer.newUser("forgot");
		lUser.setEmail("forgot@example.com");
		lUser.setOtpEmail("forgot@example.com");
		TestServer.addUser(lUser);
		assertEquals(Boolean.TRUE, lHttp.json("GET", "login/GLOBAL/forgot?mode=2", null).get("captcha"));
		// Fetching the image creates a captcha for this TestHttp session, and "check/captcha"
		// returns its characters so the next request can pass.
		lHttp.send("GET", "captcha/Y", null);
		String lCaptcha = lHttp.send("GET", "check/captcha", null).body();
		assertTrue(lHttp.json("POST", "forgotpassword", "{\"domain\":\"GLOBAL\",\"login\":\"forgot\",\"captcha\":\"" + lCaptcha + "\"}").containsKey("message"));
		String lKey = mailedKey("Reset your password", "resetpassword");
		String lMailedKey = lKey;
		// The mailed key must not equal encryptSHA of the login id followed by any number from 0
		// to 999999.
		assertTrue(IntStream.range(0, 1000000).noneMatch(pNumber -> CommonUtilities.encryptSHA("forgot" + pNumber).equals(lMailedKey)));

		String lReset = "{\"domain\":\"GLOBAL\",\"login\":\"forgot\",\"details\":\"" + lKey + "\",\"newPassword1\":\"Reset@123\",\"newPassword2\":\"Reset@123\"}";
		assertEquals("Password changed successfully.", lHttp.json("POST", "resetpassword", lReset).get("message"));
		// A second use of the same link is refused with a message list rather than a message.
		assertEquals(List.of("Reset link has already been used."), lHttp.json("POST", "resetpassword", lReset).get("messages"));
		assertEquals("S", lHttp.json("POST", "login", login("forgot", "Reset@123", null, null)).get("status"));

		// Mode 3 hands out a salt. The password is sent as SHA of SHA(password) plus that salt,
		// not in plain text.
		String lSalt = (String) lHttp.json("GET", "login/GLOBAL/forgot?mode=3", null).get("salt");
		lHttp.send("GET", "captcha/Y", null);
		lCaptcha = lHttp.send("GET", "check/captcha", null).body();
		String lEncPassword = CommonUtilities.encryptSHA(CommonUtilities.encryptSHA("Reset@123") + lSalt);
		assertTrue(lHttp.json("POST", "forgot2fa", "{\"domain\":\"GLOBAL\",\"login\":\"forgot\",\"captcha\":\"" + lCaptcha + "\",\"encPassword\":\"" + lEncPassword + "\"}").containsKey("message"));
		lKey = mailedKey("Reset your second factor", "reset2fa");
		String lReset2fa = "{\"domain\":\"GLOBAL\",\"login\":\"forgot\",\"details\":\"" + lKey + "\"}";
		// Moving the expiry into the past makes the link expire, and moving it 60 seconds ahead
		// lets the same key succeed.
		setKeyExpiry(lKey, System.currentTimeMillis() - 1000);
		assertEquals(List.of("Reset link has expired."), lHttp.json("POST", "reset2fa", lReset2fa).get("messages"));
		setKeyExpiry(lKey, System.currentTimeMillis() + 60000);
		assertEquals("Second factor settings cleared.", lHttp.json("POST", "reset2fa", lReset2fa).get("message"));
		// Clearing the second factor removes the user's OTP email address.
		assertNull(AuthenticationHandler.getInstance().getUserDataSource().getUserBean(null, "GLOBAL", "forgot").getOtpEmail());
	}

	/**
	 * Values go into the JSON unescaped, so logins and passwords passed here must not contain
	 * quotes or backslashes.
	 */
	private static String login(String pLogin, String pPassword, String pNewPassword1, String pNewPassword2)
	{
		return "{\"domain\":\"GLOBAL\",\"login\":\"" + pLogin + "\",\"password\":\"" + pPassword + "\""
			+ (pNewPassword1 == null ? "" : ",\"newPassword1\":\"" + pNewPassword1 + "\",\"newPassword2\":\"" + pNewPassword2 + "\"") + "}";
	}

	/**
	 * The key of the link in the last mail, which must have subject pSubject and link to page pPage.
	 */
	private static String mailedKey(String pSubject, String pPage) throws Exception
	{
		// Only the newest mail is read, so this must run right after the request that sent it.
		MimeMessage[] lMessages = greenMail.getReceivedMessages();
		MimeMessage lMessage = lMessages[lMessages.length - 1];
		assertEquals(pSubject, lMessage.getSubject());
		assertEquals("forgot@example.com", lMessage.getAllRecipients()[0].toString());
		// The content is cast to String, so the mail must be a single text part. The key is the
		// run of word characters after "?details=".
		Matcher lMatcher = Pattern.compile(pPage + "\\?details=(\\w+)").matcher((String) lMessage.getContent());
		assertTrue(lMatcher.find());
		return lMatcher.group(1);
	}

	private static void setKeyExpiry(String pKey, long pTime) throws Exception
	{
		try(Connection lConnection = DBHelper.getInstance().getConnection(); PreparedStatement lStatement = lConnection.prepareStatement("UPDATE verificationkeys SET VKExpiry = ? WHERE VKSecretKey = ?"))
		{
			lStatement.setTimestamp(1, new Timestamp(pTime));
			lStatement.setString(2, pKey);
			// Exactly one key row must change, which shows the mailed key is stored as
			// VKSecretKey.
			assertEquals(1, lStatement.executeUpdate());
		}
	}
}
