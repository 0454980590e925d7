/*
 * Pairs a parameter name with its value immutably; both are fixed in the constructor and may be
 * null.
 */
package com.meltara.commonn.http.bean;

/**
 * One named request parameter.
 */
public class KeyValueBean
{
	private final String name;
	private final String value;

	public KeyValueBean(String pName, String pValue)
	{
		name = pName;
		value = pValue;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}
}
