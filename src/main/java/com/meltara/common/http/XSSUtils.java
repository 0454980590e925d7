package com.meltara.common.http;

import java.util.regex.Pattern;

/**
 * Removes script markup and script handlers from a value and leaves every other value unchanged.
 */
public class XSSUtils
{
	private static final Pattern[] PATTERNS = new Pattern[] {
		Pattern.compile("<script[^>]*>.*?</script\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
		Pattern.compile("</?script[^>]*>", Pattern.CASE_INSENSITIVE),
		Pattern.compile("(javascript|vbscript)\\s*:", Pattern.CASE_INSENSITIVE),
		Pattern.compile("(?<=[\\s/\"'])on[a-z]+\\s*=", Pattern.CASE_INSENSITIVE),
		Pattern.compile("(eval|expression)\\s*\\(", Pattern.CASE_INSENSITIVE),
		Pattern.compile("\u0000")
	};

//*************************************************************************************************************************************************************************

	public String stripXSS(String pValue)
	{
		if(pValue == null) return null;
		String lValue = pValue;
		String lPrevious;
		do
		{
			lPrevious = lValue;
			for(Pattern lPattern : PATTERNS)
			{
				lValue = lPattern.matcher(lValue).replaceAll("");
			}
		}
		while(!lValue.equals(lPrevious));
		return lValue;
	}
}
