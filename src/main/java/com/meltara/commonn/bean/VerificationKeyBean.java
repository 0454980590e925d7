/*
 * Carries one verification key record as a plain mutable bean: secretKey is the value a link
 * carries, type names the kind of reset it serves, parameters holds its data as one string, and
 * expiry bounds its use; no method checks or parses any field.
 */
package com.meltara.commonn.bean;

import java.sql.Timestamp;

/**
 * Secret key of a forgot-password or forgot-2FA link (type), for the user whose id is in parameters, valid until expiry.
 */
public class VerificationKeyBean {
	private Long id;
	private String secretKey;
	private String type;
	/**
	 * Free text; reading the user id out of it is left to callers, as the bean imposes no format.
	 */
	private String parameters;
	/**
	 * A null expiry is stored as given; comparing it with the current time happens outside the
	 * bean.
	 */
	private Timestamp expiry;
	private Long recordCreator;
	private Timestamp recordCreateTime;
	private Long recordVersion;
	
	public Long getId() {
		return id;
	}
	public void setId(Long pId) {
		this.id = pId;
	}
	public String getSecretKey() {
		return secretKey;
	}
	public void setSecretKey(String pSecretKey) {
		this.secretKey = pSecretKey;
	}
	public String getType() {
		return type;
	}
	public void setType(String pType) {
		this.type = pType;
	}
	public String getParameters() {
		return parameters;
	}
	public void setParameters(String pParameters) {
		this.parameters = pParameters;
	}
	public Timestamp getExpiry() {
		return expiry;
	}
	public void setExpiry(Timestamp pExpiry) {
		this.expiry = pExpiry;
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
}
