/*
 * Checked exception for business-rule failures; the constants are ready-made messages for common
 * cases such as a missing record or denied access.
 */
package com.meltara.commonn;

public class CommonBusinessException extends Exception {
	public static final String RECORD_NOT_FOUND = "Record Not Found.";
	public static final String RECORD_ALREADY_EXISTS = "Record Already Exists.";
	public static final String NO_CHANGE = "No Change.";
	public static final String ACCESS_DENIED = "Access Denied.";

	public CommonBusinessException(String pMessage) {
		super(pMessage);
	}
}
