/*
 * Holds one record of a user's earlier password hash, with the owning user's id in auId and the
 * usual creator, creation time and version fields; as a plain mutable bean with no checks, every
 * field stays null until set.
 */
package com.meltara.commonn.bean;

import java.sql.Timestamp;

/**
 * One earlier password of a user (type = password slot 1 or 2, password = its hash), kept to refuse reuse.
 */
public class PasswordChangeLogBean {
	private Long id;
	private Long auId;
	/**
	 * A Long rather than an enum, so any number is accepted; keeping it to slot 1 or 2 is up to
	 * the code that writes these records.
	 */
	private Long type;
	private String password;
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
	public Long getType() {
		return type;
	}
	public void setType(Long pType) {
		this.type = pType;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String pPassword) {
		this.password = pPassword;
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
