package com.meltara.common.base;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TOTP (RFC 6238: HMAC-SHA1, 30 second steps, 6 digits). The token key is the otpauth:// provisioning URI that
 * authenticator apps read, and it holds the secret, so nothing is kept on the server.
 */
public class DefaultAuthenticator2FA implements ITokenBasedOtpAuthenticator
{
	private static final Logger logger = LoggerFactory.getLogger(DefaultAuthenticator2FA.class);
	private static final String ISSUER = "commonn";
	private static final int STEP_SECONDS = 30;
	private SecureRandom random = new SecureRandom();

//*************************************************************************************************************************************************************************

	@Override
	public String generate(String pLogin)
	{
		byte[] lSecret = new byte[20];
		random.nextBytes(lSecret);
		// URLEncoder turns the colon into %3A and spaces into +, which is swapped for %20 so the
		// label reads correctly in the path.
		String lLabel = URLEncoder.encode(ISSUER + ":" + pLogin, StandardCharsets.UTF_8).replace("+", "%20");
		return "otpauth://totp/" + lLabel + "?secret=" + new Base32().encodeToString(lSecret) + "&issuer=" + ISSUER + "&algorithm=SHA1&digits=6&period=" + STEP_SECONDS;
	}

//*************************************************************************************************************************************************************************

	@Override
	public boolean authenticate(String pInputToken, String pTokenUri)
	{
		try
		{
			if(pInputToken == null || !pInputToken.matches("[0-9]{6}")) return false;
			String lSecret = null;
			// The last secret= parameter wins; a URI with no query or no secret makes a later call
			// throw, which ends in false.
			for(String lParameter : URI.create(pTokenUri).getRawQuery().split("&"))
			{
				if(lParameter.startsWith("secret=")) lSecret = lParameter.substring(7);
			}
			byte[] lKey = new Base32().decode(lSecret.toUpperCase());
			long lStep = System.currentTimeMillis() / 1000 / STEP_SECONDS;
			// Accepts steps n-1, n and n+1: at 95 s past the epoch n is 3, so codes for steps 2 to
			// 4 pass.
			for(long lOffset = -1; lOffset <= 1; lOffset++)
			{
				if(getCode(lKey, lStep + lOffset).equals(pInputToken)) return true;
			}
		}
		catch(Exception lException)
		{
			logger.debug("Token key not usable", lException);
		}
		return false;
	}

//*************************************************************************************************************************************************************************

	private String getCode(byte[] pKey, long pStep) throws Exception
	{
		Mac lMac = Mac.getInstance("HmacSHA1");
		lMac.init(new SecretKeySpec(pKey, "HmacSHA1"));
		byte[] lHash = lMac.doFinal(ByteBuffer.allocate(8).putLong(pStep).array());
		// The low nibble of the last byte picks a start from 0 to 15, so the four bytes read
		// always fit in the 20-byte SHA-1 hash.
		int lOffset = lHash[lHash.length - 1] & 0xf;
		int lBinary = ((lHash[lOffset] & 0x7f) << 24) | ((lHash[lOffset + 1] & 0xff) << 16) | ((lHash[lOffset + 2] & 0xff) << 8) | (lHash[lOffset + 3] & 0xff);
		return String.format("%06d", lBinary % 1000000);
	}
}
