/*
 * Checked exception that carries a message plus warning keys joined into one string.
 */
package com.meltara.commonn;

public class CommonWarningException extends Exception {
	private static final long serialVersionUID = -7240538040625686462L;

	public static final int WARN_CONFIRM = 420;
	public static final String WARN_ACCEPT_LIST = "warn-accept-list";
	public static final String WARN_LIST = "warn-list";
	public static final String DELIMITER = "^";

	private final String warnList;

	public CommonWarningException(String pMessage, String... pWarnKeys) {
		super(pMessage);
		// Keys A and B give A^B; no keys give an empty string.
		warnList = String.join(DELIMITER, pWarnKeys);
	}

	public String getWarnList() {
		return warnList;
	}
}
