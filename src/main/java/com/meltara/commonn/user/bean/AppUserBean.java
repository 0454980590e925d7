/*
 * Holds one user's row and its editable state. getPreference reads a single typed setting from the
 * JSON text in preferences. getColumnValue exposes the id, domain and loginId by column index.
 * fill and getAsString go through the BeanMeta registered for AppUserBean, to parse into this bean
 * and to write it out as JSON. backup snapshots the password, status, secret and OTP fields into
 * backupBean, and a later rollback copies them back while commit drops the snapshot, so each
 * backup is meant to be closed by one of the two.
 */
package com.meltara.commonn.user.bean;

import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.CommonAppConstants;
import com.meltara.commonn.IKeyValEnumInterface;

import groovy.json.JsonSlurper;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A row of table Users, kept in the "Users" memory table; backup, rollback and commit undo the changes a transaction
 * makes to the fields that can change.
 */
public class AppUserBean implements IAppUserBean {
	private Long id;
	private String domain;
	private String loginId;
	private String password1;
	private String password2;
	private Timestamp passwordUpdatedAt1;
	private Timestamp passwordUpdatedAt2;
	private Status status;
	private Long failedLoginCount;
	private String reason;
	private CommonAppConstants.YesNo forcePasswordChange;
	private String email;
	private String mobile;
	private String firstName;
	private String middleName;
	private String lastName;
	private String secretText;
	private String secretImage;
	private List<String> secretQuestions;
	private List<String> secretAnswers;
	private String otpEmail;
	private String otpMobile;
	private String rsaTokenKey;
	private List<Long> rmIdList;
	private List<String> userTypes;
	private String preferences;
	/**
	 * Snapshot made by backup, holding only the fields copyChangeable copies. It is null whenever
	 * no backup is open, and rollback and commit both return it to null.
	 */
	private AppUserBean backupBean;

	public Long getId() {
		return id;
	}

	public void setId(Long pId) {
		id = pId;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String pDomain) {
		domain = pDomain;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String pLoginId) {
		loginId = pLoginId;
	}

	public String getPassword1() {
		return password1;
	}

	public void setPassword1(String pPassword1) {
		password1 = pPassword1;
	}

	public String getPassword2() {
		return password2;
	}

	public void setPassword2(String pPassword2) {
		password2 = pPassword2;
	}

	public Timestamp getPasswordUpdatedAt1() {
		return passwordUpdatedAt1;
	}

	public void setPasswordUpdatedAt1(Timestamp pPasswordUpdatedAt1) {
		passwordUpdatedAt1 = pPasswordUpdatedAt1;
	}

	public Timestamp getPasswordUpdatedAt2() {
		return passwordUpdatedAt2;
	}

	public void setPasswordUpdatedAt2(Timestamp pPasswordUpdatedAt2) {
		passwordUpdatedAt2 = pPasswordUpdatedAt2;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status pStatus) {
		status = pStatus;
	}

	public Long getFailedLoginCount() {
		return failedLoginCount;
	}

	public void setFailedLoginCount(Long pFailedLoginCount) {
		failedLoginCount = pFailedLoginCount;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String pReason) {
		reason = pReason;
	}

	public CommonAppConstants.YesNo getForcePasswordChange() {
		return forcePasswordChange;
	}

	public void setForcePasswordChange(CommonAppConstants.YesNo pForcePasswordChange) {
		forcePasswordChange = pForcePasswordChange;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String pEmail) {
		email = pEmail;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String pMobile) {
		mobile = pMobile;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String pFirstName) {
		firstName = pFirstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String pMiddleName) {
		middleName = pMiddleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String pLastName) {
		lastName = pLastName;
	}

	public String getSecretText() {
		return secretText;
	}

	public void setSecretText(String pSecretText) {
		secretText = pSecretText;
	}

	public String getSecretImage() {
		return secretImage;
	}

	public void setSecretImage(String pSecretImage) {
		secretImage = pSecretImage;
	}

	public List<String> getSecretQuestions() {
		return secretQuestions;
	}

	public void setSecretQuestions(List<String> pSecretQuestions) {
		secretQuestions = pSecretQuestions;
	}

	public List<String> getSecretAnswers() {
		return secretAnswers;
	}

	public void setSecretAnswers(List<String> pSecretAnswers) {
		secretAnswers = pSecretAnswers;
	}

	public String getOtpEmail() {
		return otpEmail;
	}

	public void setOtpEmail(String pOtpEmail) {
		otpEmail = pOtpEmail;
	}

	public String getOtpMobile() {
		return otpMobile;
	}

	public void setOtpMobile(String pOtpMobile) {
		otpMobile = pOtpMobile;
	}

	public String getRsaTokenKey() {
		return rsaTokenKey;
	}

	public void setRsaTokenKey(String pRsaTokenKey) {
		rsaTokenKey = pRsaTokenKey;
	}

	public List<Long> getRmIdList() {
		return rmIdList;
	}

	public void setRmIdList(List<Long> pRmIdList) {
		rmIdList = pRmIdList;
	}

	public List<String> getUserTypes() {
		return userTypes;
	}

	public void setUserTypes(List<String> pUserTypes) {
		userTypes = pUserTypes;
	}

	public String getPreferences() {
		return preferences;
	}

	public void setPreferences(String pPreferences) {
		preferences = pPreferences;
	}

	/**
	 * Preferences are kept as a JSON object from the key's code to the value's code, e.g. {"api":"Y","otpmtd":"S"}.
	 * Answers the value as the callers cast it: Yes for APIUser, OtpSendMethod for OtpSendMethod, YesNo for the 2FA
	 * types; null where the user has none.
	 */
	public Object getPreference(PreferenceKey pPrefKey) {
		// Null, empty and whitespace-only preferences all end here, before any JSON parsing.
		if (StringUtils.isBlank(preferences)) {
			return null;
		}
		// JsonSlurper returns a List for a JSON array, so the cast needs preferences to hold an
		// object. A key missing from that object leaves lCode null.
		Object lCode = ((Map<String, Object>) new JsonSlurper().parseText(preferences)).get(pPrefKey.getCode());
		// Only APIUser and OtpSendMethod get their own enum. Every other key, including ones added
		// to PreferenceKey later, is read as YesNo.
		Class<?> lType = pPrefKey == PreferenceKey.APIUser ? CommonAppConstants.Yes.class
				: pPrefKey == PreferenceKey.OtpSendMethod ? OtpSendMethod.class : CommonAppConstants.YesNo.class;
		// Every constant of the chosen enum is cast to IKeyValEnumInterface, and its code is
		// compared with equals. The parsed JSON value must therefore be of the same type as the
		// code. Example: {"otpmtd":"S"} with OtpSendMethod returns the OtpSendMethod constant
		// whose code equals the string "S", and returns null if no constant has that code.
		for (Object lValue : lType.getEnumConstants()) {
			if (((IKeyValEnumInterface<?>) lValue).getCode().equals(lCode)) {
				return lValue;
			}
		}
		return null;
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public Object getColumnValue(String pColumnName) {
		// Returns null for every column name, so only the index form below returns field values.
		return null;
	}

	@Override
	public Object getColumnValue(int pColumnIndex) {
		// Only these three indexes map to fields. Any other index, including ones for email or the
		// names, answers null.
		switch (pColumnIndex) {
		case idx_Id:
			return id;
		case idx_Domain:
			return domain;
		case idx_LoginId:
			return loginId;
		default:
			return null;
		}
	}

	@Override
	public void fill(String pMessage, UserFormatsBean pUserFormatsBean) {
		// Parses and validates pMessage into this bean's fields through the meta built for
		// AppUserBean.
		BeanMetaFactory.getInstance().getBeanMeta(AppUserBean.class).validateAndParse(this, pMessage, null, null);
	}

	@Override
	public String getAsString(UserFormatsBean pUserFormatsBean) {
		return BeanMetaFactory.getInstance().getBeanMeta(AppUserBean.class).formatAsJson(this);
	}

	@Override
	public void backup() {
		// Each call makes a fresh snapshot, so a second backup before commit or rollback replaces
		// the first, and rollback then restores only the later state. Identity, contact, name,
		// rmIdList, userTypes and preferences fields are not saved, so rollback never undoes
		// changes to them.
		backupBean = new AppUserBean();
		copyChangeable(this, backupBean);
	}

	@Override
	public void rollback() {
		// Rollback with no open backup does nothing. Clearing the snapshot makes a repeated
		// rollback a no-op too.
		if (backupBean != null) {
			copyChangeable(backupBean, this);
			backupBean = null;
		}
	}

	@Override
	public void commit() {
		// Keeps the current values and simply forgets the snapshot.
		backupBean = null;
	}

	/**
	 * Plain field assignment. The secret question and answer lists are shared by reference, not
	 * copied, so elements changed in place inside those lists are not undone by rollback.
	 */
	private static void copyChangeable(AppUserBean pFrom, AppUserBean pTo) {
		pTo.password1 = pFrom.password1;
		pTo.password2 = pFrom.password2;
		pTo.passwordUpdatedAt1 = pFrom.passwordUpdatedAt1;
		pTo.passwordUpdatedAt2 = pFrom.passwordUpdatedAt2;
		pTo.status = pFrom.status;
		pTo.failedLoginCount = pFrom.failedLoginCount;
		pTo.reason = pFrom.reason;
		pTo.forcePasswordChange = pFrom.forcePasswordChange;
		pTo.secretText = pFrom.secretText;
		pTo.secretImage = pFrom.secretImage;
		pTo.secretQuestions = pFrom.secretQuestions;
		pTo.secretAnswers = pFrom.secretAnswers;
		pTo.otpEmail = pFrom.otpEmail;
		pTo.otpMobile = pFrom.otpMobile;
		pTo.rsaTokenKey = pFrom.rsaTokenKey;
	}
}
