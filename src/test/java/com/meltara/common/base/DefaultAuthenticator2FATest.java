package com.meltara.common.base;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;

public class DefaultAuthenticator2FATest
{
	@Test
	void codeOfTheCurrentStepAuthenticatesAndOthersDoNot() throws Exception
	{
		DefaultAuthenticator2FA lAuthenticator = new DefaultAuthenticator2FA();
		String lUri = lAuthenticator.generate("GLOBAL-admin");
		assertTrue(lUri.startsWith("otpauth://totp/commonn%3AGLOBAL-admin?secret="), lUri);
		String lSecret = lUri.replaceAll(".*[?&]secret=([A-Z2-7]+).*", "$1");
		// RFC 6238 computed here on its own: HMAC-SHA1 of the 30 s step, dynamic truncation, 6 digits
		Mac lMac = Mac.getInstance("HmacSHA1");
		lMac.init(new SecretKeySpec(new Base32().decode(lSecret), "HmacSHA1"));
		byte[] lHash = lMac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000).array());
		int lOffset = lHash[19] & 0xf;
		int lCode = (ByteBuffer.wrap(lHash, lOffset, 4).getInt() & 0x7fffffff) % 1000000;
		assertTrue(lAuthenticator.authenticate(String.format("%06d", lCode), lUri));
		assertFalse(lAuthenticator.authenticate(String.format("%06d", (lCode + 500000) % 1000000), lUri));
		assertFalse(lAuthenticator.authenticate(String.format("%06d", lCode), lAuthenticator.generate("GLOBAL-admin")));
		assertFalse(lAuthenticator.authenticate("abc", lUri));
		assertFalse(lAuthenticator.authenticate(String.format("%06d", lCode), "not a uri"));
		assertFalse(lAuthenticator.authenticate(String.format("%06d", lCode), null));
	}
}
