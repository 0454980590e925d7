/*
 * Offers stateless static helpers for blank checks, splitting on literal text, SHA-256 hex hashing
 * and whole-day differences; none keeps state, so any of them can be called from any thread.
 */
package com.meltara.common.utilities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Static helpers used across the code base.
 */
public class CommonUtilities
{
	public static boolean hasValue(String pValue)
	{
		// Whitespace-only text counts as empty: "  " gives false, while " a " gives true.
		return pValue != null && !pValue.trim().isEmpty();
	}

//*************************************************************************************************************************************************************************

	public static String[] splitString(String pValue, String pDelimiter)
	{
		if(pValue == null) return new String[0];
		List<String> lParts = new ArrayList<String>();
		int lStart = 0;
		int lIndex;
		// Matches the delimiter as literal text, not a regex, and keeps empty parts: "a^^b" split
		// on "^" gives [a, "", b], and "" gives a single empty part.
		while((lIndex = pValue.indexOf(pDelimiter, lStart)) >= 0)
		{
			lParts.add(pValue.substring(lStart, lIndex));
			lStart = lIndex + pDelimiter.length();
		}
		lParts.add(pValue.substring(lStart));
		return lParts.toArray(new String[0]);
	}

//*************************************************************************************************************************************************************************

	public static String encryptSHA(String pValue)
	{
		// Returns 64 lowercase hex characters; a null pValue throws NullPointerException.
		return DigestUtils.sha256Hex(pValue.getBytes(StandardCharsets.UTF_8));
	}

//*************************************************************************************************************************************************************************

	public static int getDayDiff(Date pFrom, Date pTo)
	{
		// Truncates toward zero: 36 hours apart gives 1, and a pTo earlier than pFrom gives a
		// negative count.
		return (int) TimeUnit.MILLISECONDS.toDays(pTo.getTime() - pFrom.getTime());
	}
}
