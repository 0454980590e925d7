/*
 * Carries the progress of one login attempt from request to request. The constructor fixes domain
 * and login, and every other field starts at its Java default (null, 0 or false) until the code
 * driving the login steps sets it through the plain accessors. No method checks, counts or
 * combines values, so the order of the steps, limits on failures and resends, and OTP expiry are
 * all kept by callers. The class is Serializable, so a session holding it can be stored or moved,
 * which also requires the list placed in questionAnswers to be serializable.
 */
package com.meltara.common.user.bean;

import java.io.Serializable;
import java.util.List;

/**
 * State of one login in progress, kept in the HTTP session: salt, failed attempts and captcha, the 2FA questions with
 * their answers ({questionCode, questionText, answer}), the OTP with its send count and times (ms), and the token flag.
 */
public class LoginContextBean implements Serializable
{
	/**
	 * Fixed at 1 so a stored session still deserializes after compatible field changes; changing
	 * it makes contexts written earlier fail to load.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Domain and login are set only by the constructor and have no setters, so another user or
	 * domain needs a new context.
	 */
	private String domain;
	private String login;
	/**
	 * Null until setSalt is called; the bean neither creates nor checks the salt.
	 */
	private String salt;
	/**
	 * Starts at 0 and is never incremented here; callers read it, add one and write it back with
	 * setFailedCount.
	 */
	private int failedCount;
	/**
	 * The captcha flag and captchaText are set separately, so captchaText can still be null while
	 * captcha is true; nothing here ties the two together.
	 */
	private boolean captcha;
	private String captchaText;
	/**
	 * The list is stored and returned as given, not copied, so a change made through either
	 * reference shows up in the session's context; it is null until set.
	 */
	private List<String[]> questionAnswers;
	/**
	 * Stored as plain text; comparing a submitted OTP with it and clearing it after use happen
	 * outside this bean.
	 */
	private String otp;
	/**
	 * Starts at 0 and is stored as given by setOtpSendCount, with no upper bound applied here.
	 */
	private int otpSendCount;
	/**
	 * Both timestamps are 0 until set, so a check such as now > otpExpiryTimestamp treats an OTP
	 * that was never given an expiry as already expired.
	 */
	private long otpLastSendTimestamp;
	private long otpExpiryTimestamp;
	/**
	 * False until set; like the two flags below, it carries only what its setter stores.
	 */
	private boolean token;
	private boolean twoFaSettingsMissing;
	private boolean restrictedLogin;

//*************************************************************************************************************************************************************************

	public LoginContextBean(String pDomain, String pLogin)
	{
		domain = pDomain;
		login = pLogin;
	}

//*************************************************************************************************************************************************************************

	public String getDomain()
	{
		return domain;
	}

//*************************************************************************************************************************************************************************

	public String getLogin()
	{
		return login;
	}

//*************************************************************************************************************************************************************************

	public String getSalt()
	{
		return salt;
	}

//*************************************************************************************************************************************************************************

	public void setSalt(String pSalt)
	{
		salt = pSalt;
	}

//*************************************************************************************************************************************************************************

	public int getFailedCount()
	{
		return failedCount;
	}

//*************************************************************************************************************************************************************************

	public void setFailedCount(int pFailedCount)
	{
		failedCount = pFailedCount;
	}

//*************************************************************************************************************************************************************************

	public boolean isCaptcha()
	{
		return captcha;
	}

//*************************************************************************************************************************************************************************

	public void setCaptcha(boolean pCaptcha)
	{
		captcha = pCaptcha;
	}

//*************************************************************************************************************************************************************************

	public String getCaptchaText()
	{
		return captchaText;
	}

//*************************************************************************************************************************************************************************

	public void setCaptchaText(String pCaptchaText)
	{
		captchaText = pCaptchaText;
	}

//*************************************************************************************************************************************************************************

	public List<String[]> getQuestionAnswers()
	{
		return questionAnswers;
	}

//*************************************************************************************************************************************************************************

	public void setQuestionAnswers(List<String[]> pQuestionAnswers)
	{
		questionAnswers = pQuestionAnswers;
	}

//*************************************************************************************************************************************************************************

	public String getOtp()
	{
		return otp;
	}

//*************************************************************************************************************************************************************************

	public void setOtp(String pOtp)
	{
		otp = pOtp;
	}

//*************************************************************************************************************************************************************************

	public int getOtpSendCount()
	{
		return otpSendCount;
	}

//*************************************************************************************************************************************************************************

	public void setOtpSendCount(int pOtpSendCount)
	{
		otpSendCount = pOtpSendCount;
	}

//*************************************************************************************************************************************************************************

	public long getOtpLastSendTimestamp()
	{
		return otpLastSendTimestamp;
	}

//*************************************************************************************************************************************************************************

	public void setOtpLastSendTimestamp(long pOtpLastSendTimestamp)
	{
		otpLastSendTimestamp = pOtpLastSendTimestamp;
	}

//*************************************************************************************************************************************************************************

	public long getOtpExpiryTimestamp()
	{
		return otpExpiryTimestamp;
	}

//*************************************************************************************************************************************************************************

	public void setOtpExpiryTimestamp(long pOtpExpiryTimestamp)
	{
		otpExpiryTimestamp = pOtpExpiryTimestamp;
	}

//*************************************************************************************************************************************************************************

	public boolean isToken()
	{
		return token;
	}

//*************************************************************************************************************************************************************************

	public void setToken(boolean pToken)
	{
		token = pToken;
	}

//*************************************************************************************************************************************************************************

	public boolean isTwoFaSettingsMissing()
	{
		return twoFaSettingsMissing;
	}

//*************************************************************************************************************************************************************************

	public void setTwoFaSettingsMissing(boolean pTwoFaSettingsMissing)
	{
		twoFaSettingsMissing = pTwoFaSettingsMissing;
	}

//*************************************************************************************************************************************************************************

	public boolean isRestrictedLogin()
	{
		return restrictedLogin;
	}

//*************************************************************************************************************************************************************************

	public void setRestrictedLogin(boolean pRestrictedLogin)
	{
		restrictedLogin = pRestrictedLogin;
	}
}
