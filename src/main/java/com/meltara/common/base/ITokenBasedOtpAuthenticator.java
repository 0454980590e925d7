package com.meltara.common.base;

/**
 * Second login factor by a time-based token: generate gives the user a token key to keep, authenticate checks a code
 * against it.
 */
public interface ITokenBasedOtpAuthenticator
{
	/**
	 * The returned token key has to be kept for the user and passed back to authenticate as
	 * pTokenUri.
	 */
	public String generate(String pLogin);

//*************************************************************************************************************************************************************************

	public boolean authenticate(String pInputToken, String pTokenUri);
}
