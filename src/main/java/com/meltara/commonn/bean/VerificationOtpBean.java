/*
 * Holds one verification code record as a plain mutable bean: the owning user id, delivery method,
 * key, code, url, hash, expiry time, active flag, send and retry counters, plus audit fields for
 * creator, creation time and version. There is no validation or logic; each getter returns exactly
 * what its setter stored, including null. Four public string constants are exposed alongside the
 * fields for callers to use.
 */
package com.meltara.commonn.bean;

import com.meltara.commonn.CommonAppConstants;

import java.sql.Timestamp;

public class VerificationOtpBean {

	/**
	 * Plain string values; nothing in this class compares against them or ties them to a field.
	 */
	public static final String FIRLDGROUP_STATUS = "status";
	public static final String FIRLDGROUP_EXPIRY = "expiry";
	public static final String FIRLDGROUP_RETRY = "retry";
	public static final String FIRLDGROUP_COPY_RESEND = "cpResend";
	
	private Long id;
	private Long auId;
	private String method;
	private String key;
	private String otp;
	private String url;
	private String hash;
	/**
	 * Timestamp keeps the expiry to database precision; the bean does not compare it with the
	 * current time.
	 */
	private Timestamp expiry;
	private CommonAppConstants.YesNo active;
	/**
	 * Both counters are boxed Long, so they stay null until set rather than starting at zero.
	 */
	private Long sendCount;
	private Long retryCount;
	
	/**
	 * Audit columns, set like any other field; the bean does not fill them itself.
	 */
	private Long recordCreator;
	private Timestamp recordCreateTime;
	private Long recordVersion;
	
	public Long getId() {
		return id;
	}
	public void setId(Long pId) {
		this.id = pId;
	}
	public Long getAuId() {
		return auId;
	}
	public void setAuId(Long pAuId) {
		this.auId = pAuId;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String pMethod) {
		this.method = pMethod;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String pKey) {
		this.key = pKey;
	}
	public String getOtp() {
		return otp;
	}
	public void setOtp(String pOtp) {
		this.otp = pOtp;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String pUrl) {
		this.url = pUrl;
	}
	public String getHash() {
		return hash;
	}
	public void setHash(String pHash) {
		this.hash = pHash;
	}
	public Timestamp getExpiry() {
		return expiry;
	}
	public void setExpiry(Timestamp pExpiry) {
		this.expiry = pExpiry;
	}
	public CommonAppConstants.YesNo getActive() {
		return active;
	}
	public void setActive(CommonAppConstants.YesNo pActive) {
		this.active = pActive;
	}
	public Long getSendCount() {
		return sendCount;
	}
	public void setSendCount(Long pSendCount) {
		this.sendCount = pSendCount;
	}
	public Long getRetryCount() {
		return retryCount;
	}
	public void setRetryCount(Long pRetryCount) {
		this.retryCount = pRetryCount;
	}
	public Long getRecordCreator() {
		return recordCreator;
	}
	public void setRecordCreator(Long pRecordCreator) {
		this.recordCreator = pRecordCreator;
	}
	public Timestamp getRecordCreateTime() {
		return recordCreateTime;
	}
	public void setRecordCreateTime(Timestamp pRecordCreateTime) {
		this.recordCreateTime = pRecordCreateTime;
	}
	public Long getRecordVersion() {
		return recordVersion;
	}
	public void setRecordVersion(Long pRecordVersion) {
		this.recordVersion = pRecordVersion;
	}
	@Override
	public String toString() {
		return super.toString();
	}
	
	
}
