/*
 * Carries the fields of a login or password request as a mutable holder with no validation or
 * derived values. Each setter stores its argument unchanged and each getter returns it, so null,
 * blank or inconsistent values pass through for the callers to check.
 */
package com.meltara.commonn.bean;

import java.util.List;

public class LoginBean {
	private String domain;
	private String login;
	private String password;
	private String encPassword;
	private String newPassword1;
	private String newPassword2;
	/**
	 * The numeric fields are boxed Longs, so an unset value reads as null rather than zero.
	 */
	private Long mode;
	private Long passwordIndex;
	private String details;
	/**
	 * The question and answer lists are kept by reference as passed, so a caller that edits its
	 * list after setting it changes this bean too.
	 */
	private List<String> securityQuestions;
	private List<String> securityAnswers;
	private String captcha;
	private String otp;
	private Long factor;
	
	public String getDomain() {
		return domain;
	}
	
	public void setDomain(String pDomain) {
		this.domain = pDomain;
	}
	
	public String getLogin() {
		return login;
	}
	
	public void setLogin(String pLogin) {
		this.login = pLogin;
	}
	
	public String getPassword() {
		return password;
	}
	
	public void setPassword(String pPassword) {
		this.password = pPassword;
	}
	
	public String getEncPassword() {
		return encPassword;
	}
	
	public void setEncPassword(String pEncPassword) {
		encPassword = pEncPassword;
	}

	public String getNewPassword1() {
		return newPassword1;
	}
	
	public void setNewPassword1(String pNewPassword1) {
		this.newPassword1 = pNewPassword1;
	}
	
	public String getNewPassword2() {
		return newPassword2;
	}
	
	public void setNewPassword2(String pNewPassword2) {
		this.newPassword2 = pNewPassword2;
	}
	
	public Long getMode() {
		return mode;
	}
	
	public void setMode(Long pMode) {
		this.mode = pMode;
	}
	
	public Long getPasswordIndex() {
		return passwordIndex;
	}
	
	public void setPasswordIndex(Long pPasswordIndex) {
		this.passwordIndex = pPasswordIndex;
	}
	
	public String getDetails() {
		return details;
	}
	
	public void setDetails(String pDetails) {
		this.details = pDetails;
	}

	public List<String> getSecurityQuestions() {
		return securityQuestions;
	}

	public void setSecurityQuestions(List<String> pSecurityQuestions) {
		this.securityQuestions = pSecurityQuestions;
	}

	public List<String> getSecurityAnswers() {
		return securityAnswers;
	}

	public void setSecurityAnswers(List<String> pSecurityAnswers) {
		this.securityAnswers = pSecurityAnswers;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String pCaptcha) {
		this.captcha = pCaptcha;
	}

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public Long getFactor() {
		return factor;
	}

	public void setFactor(Long pFactor) {
		this.factor = pFactor;
	}
}
