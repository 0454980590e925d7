/*
 * Checks that DefaultAuthenticator2FA.authenticate answers false, and throws nothing, for a
 * non-numeric code, a token key that is not a URI, and a null token key.
 */
package com.meltara.common.base;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class DefaultAuthenticator2FATest
{
	@Test
	void malformedCodeOrTokenKeyIsRefused()
	{
		DefaultAuthenticator2FA lAuthenticator = new DefaultAuthenticator2FA();
		assertFalse(lAuthenticator.authenticate("abc", lAuthenticator.generate("GLOBAL-admin")));
		assertFalse(lAuthenticator.authenticate("123456", "not a uri"));
		assertFalse(lAuthenticator.authenticate("123456", null));
	}
}
