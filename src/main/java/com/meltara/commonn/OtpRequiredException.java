/*
 * Checked exception carrying an OTP request id and a retry flag; the two-argument constructor
 * fixes retry at false, while the three-argument one takes it from the caller.
 */
package com.meltara.commonn;

@SuppressWarnings("serial")
public class OtpRequiredException extends Exception {
	private final String otpReqId;
	private final boolean retry;

	public OtpRequiredException(String pMessage, String pReqId) {
		super(pMessage);
		this.otpReqId = pReqId;
		this.retry = false;
	}

	public OtpRequiredException(String pMessage, String pReqId, boolean pRetry) {
		super(pMessage);
		this.otpReqId = pReqId;
		this.retry = pRetry;
	}

	public String getOtpReqId() {
		return otpReqId;
	}

	public boolean isRetry() {
		return retry;
	}
}
