/*
 * Represents one login session as a row of an in-memory table, read by column index, serialised
 * through BeanMeta, and guarded by a backup, rollback and commit snapshot. Setting auId also fills
 * domain and loginId from the in-memory "Users" table. The request IP is carried inside the JSON
 * details text, so getDetails and setDetails keep the two in step. A separate sliding timeout,
 * started by setSessionTimeoutSeconds, is pushed forward by each isSessionExpired call made before
 * it lapses.
 */
package com.meltara.commonn.bean;

import com.meltara.common.memdb.IMemoryTableRow;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.IKeyValEnumInterface;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class LoginSessionBean implements IMemoryTableRow {
	public static final String ENTITY_NAME = "LoginSession";

	public static final String f_Id = "LSId";
	public static final String f_AuId = "LSAuId";
	public static final String f_SessionKey = "LSSessionKey";

	/**
	 * These indices are the case labels in getColumnValue(int), so changing one also changes which
	 * field that column returns.
	 */
	public static final int idx_Id = 0;
	public static final int idx_AuId = 1;
	public static final int idx_SessionKey = 2;
	
	public enum Status implements IKeyValEnumInterface<String> {
		Success("S"),
		Failed("F"), 
		PasswordExpired("P"), 
		Closed("C"), 
		FirstFactorSuccess("1");
		
		private final String code;

		Status(String pCode) {
			this.code = pCode;
		}
		@Override
		public String getCode() {
			return code;
		}
	}
	
	private Long id;
	private Long auId;
	private Long mode;
	private Status status;
	private String sessionKey;
	private String restrictedToGroup;
	private String reason;
	private Timestamp recordCreateTime;
	private Long recordUpdator;
	private Timestamp recordUpdateTime;
	private String requestIp;
	private String domain;
	private String loginId;
	private Date filterFromDate;
	private Date filterToDate;
	
	/**
	 * Snapshot used by backup, rollback and commit; it is created on the first backup and reused
	 * afterwards.
	 */
	private LoginSessionBean backupBean;
	private long sessionTimeoutSeconds;
	private long sessionExpiryTimeMillis;
	private HttpServletRequest request;
	private Map<String, Object> details;
	
	public Long getId() {
		return id;
	}
	
	public void setId(Long pId) {
		id = pId;
	}
	
	public Long getAuId() {
		return auId;
	}
	
	/**
	 * Clears domain and loginId before anything else, so a null auId or a failed lookup leaves
	 * both null. Otherwise it reads the "Users" table row keyed by AUId, and a missing row or any
	 * exception is swallowed.
	 */
	public void setAuId(Long pAuId) {
		auId = pAuId;
		domain = null;
		loginId = null;
		
		if (auId == null) {
			return;
		}
		
		try {
			MemoryTable lMemoryTable = MemoryDBManager.getInstance().getTable("Users");
			IAppUserBean lAppUserBean = (IAppUserBean) lMemoryTable.selectSingleRow("AUId", new Long[]{auId});
			if (lAppUserBean != null) {
				domain = lAppUserBean.getDomain();
				loginId = lAppUserBean.getLoginId();
			}
		} catch (Exception e) {
		}
	}
	
	public Long getMode() {
		return mode;
	}

	public void setMode(Long pMode) {
		mode = pMode;
	}

	public Status getStatus() {
		return status;
	}
	
	public void setStatus(Status pStatus) {
		status = pStatus;
	}
	
	public String getSessionKey() {
		return sessionKey;
	}
	
	public void setSessionKey(String pSessionKey) {
		sessionKey = pSessionKey;
	}

	public String getRestrictedToGroup() {
		return restrictedToGroup;
	}

	public void setRestrictedToGroup(String pRestrictedToGroup) {
		restrictedToGroup = pRestrictedToGroup;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String pReason) {
		reason = pReason;
	}
	
	/**
	 * Writes a non-blank requestIp into the details map before serialising, so the map itself is
	 * changed. It returns null when the map ends up empty. For example, a bean whose only detail
	 * is requestIp "hostA" yields {"requestIp":"hostA"}.
	 */
	public String getDetails() {
		if (details == null){
			details = new HashMap<>();
		}
		
		if (StringUtils.isNotBlank(requestIp)) {
			details.put("requestIp", requestIp);
		}
		
		if (details.isEmpty()) {
			return null;
		}
		
		return new JsonBuilder(details).toString();
	}
	
	@SuppressWarnings("unchecked")
	public void setDetails(String pDetails) {
		requestIp = null;
		details = null;
		
		if (StringUtils.isNotBlank(pDetails)) {
			details = (Map<String, Object>) new JsonSlurper().parseText(pDetails);
			
			requestIp = (String) details.get("requestIp");
		}
	}
	
	public Timestamp getRecordCreateTime() {
		return recordCreateTime;
	}
	
	public void setRecordCreateTime(Timestamp pRecordCreateTime) {
		this.recordCreateTime = pRecordCreateTime;
	}

	public Long getRecordUpdator() {
		return recordUpdator;
	}
	
	public void setRecordUpdator(Long pRecordUpdator) {
		this.recordUpdator = pRecordUpdator;
	}

	public Timestamp getRecordUpdateTime() {
		return recordUpdateTime;
	}

	public void setRecordUpdateTime(Timestamp pRecordUpdateTime) {
		this.recordUpdateTime = pRecordUpdateTime;
	}
	
	public String getRequestIp() {
		return requestIp;
	}

	public void setRequestIp(String pRequestIp) {
		this.requestIp = pRequestIp;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String pDomain) {
		this.domain = pDomain;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String pLoginId) {
		this.loginId = pLoginId;
	}

	public Date getFilterFromDate() {
		return filterFromDate;
	}

	public void setFilterFromDate(Date pFilterFromDate) {
		this.filterFromDate = pFilterFromDate;
	}

	public Date getFilterToDate() {
		return filterToDate;
	}

	public void setFilterToDate(Date pFilterToDate) {
		this.filterToDate = pFilterToDate;
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest pRequest) {
		this.request = pRequest;
		// A null request stores an empty string, which getDetails treats as blank and leaves out
		// of the JSON.
		setRequestIp(request == null ? "" : request.getRemoteHost());
	}

	@Override
	public String getEntityName() {
		return ENTITY_NAME;
	}

	@Override
	public void fill(String pMessage, UserFormatsBean pUserFormatsBean) {
		BeanMeta lBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(LoginSessionBean.class);
		lBeanMeta.validateAndParse(this, pMessage, null, null);
	}

	@Override
	public String getAsString(UserFormatsBean pUserFormatsBean) {
		BeanMeta lBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(LoginSessionBean.class);
		return lBeanMeta.formatAsJson(this);
	}

	@Override
	public Object getColumnValue(String pColumnName) {
		// Lookup by column name always returns null; only the index form returns values.
		return null;
	}

	@Override
	public Object getColumnValue(int pColumnIndex) {
		switch (pColumnIndex) {
		case idx_Id:
			return id;
			
		case idx_AuId:
			return auId;
			
		case idx_SessionKey:
			return sessionKey;
			
		default:
			return null;
		}
	}

	@Override
	public void backup() {
		if (backupBean == null) {
			backupBean = new LoginSessionBean();
		}
		backupBean.setId(getId());
		backupBean.setAuId(getAuId());
		
		backupBean.setMode(getMode());
		backupBean.setStatus(getStatus());
		backupBean.setSessionKey(getSessionKey());
		backupBean.setRestrictedToGroup(getRestrictedToGroup());
		
		backupBean.setReason(getReason());
		backupBean.setDetails(getDetails());
		backupBean.setRecordCreateTime(getRecordCreateTime());
		backupBean.setRecordUpdator(getRecordUpdator());
		backupBean.setRecordUpdateTime(getRecordUpdateTime());
	}

	@Override
	public void rollback() {
		if (backupBean != null) {
			setId(backupBean.getId());
			setAuId(backupBean.getAuId());
			
			setMode(backupBean.getMode());
			setStatus(backupBean.getStatus());
			setSessionKey(backupBean.getSessionKey());
			setRestrictedToGroup(backupBean.getRestrictedToGroup());
			
			setReason(backupBean.getReason());
			setDetails(backupBean.getDetails());
			setRecordCreateTime(backupBean.getRecordCreateTime());
			setRecordUpdator(backupBean.getRecordUpdator());
			setRecordUpdateTime(backupBean.getRecordUpdateTime());
		}
	}

	@Override
	public void commit() {
		if (backupBean != null) {
			backupBean.setId(null);
			backupBean.setAuId(null);
			
			backupBean.setMode(null);
			backupBean.setStatus(null);
			backupBean.setSessionKey(null);
			backupBean.setRestrictedToGroup(null);
			
			backupBean.setReason(null);
			backupBean.setDetails(null);
			backupBean.setRecordCreateTime(null);
			backupBean.setRecordUpdator(null);
			backupBean.setRecordUpdateTime(null);
		}
	}

	/**
	 * A positive timeout sets the expiry to now plus the timeout in milliseconds; for example 900
	 * seconds gives now plus 900000 ms. Zero or less turns expiry off.
	 */
	public void setSessionTimeoutSeconds(long pSessionTimeoutSeconds) {
		this.sessionTimeoutSeconds = pSessionTimeoutSeconds;
		
		if (sessionTimeoutSeconds > 0) {
			this.sessionExpiryTimeMillis = System.currentTimeMillis() + (sessionTimeoutSeconds * 1000);
		} else {
			this.sessionExpiryTimeMillis = 0;
		}
	}

	/**
	 * With no timeout set this is never true. Once the current time passes the expiry it returns
	 * true and does not refresh, so the session stays expired until setSessionTimeoutSeconds is
	 * called again. Any call before then pushes the expiry to a full timeout from now.
	 */
	public boolean isSessionExpired() {
		if (sessionTimeoutSeconds <= 0) {
			return false;
		}
		
		long lCurrentTimeMillis = System.currentTimeMillis();
		if (sessionExpiryTimeMillis > 0 && lCurrentTimeMillis > sessionExpiryTimeMillis) {
			return true;
		}
		
		// Refresh session expiry time
		sessionExpiryTimeMillis = lCurrentTimeMillis + (sessionTimeoutSeconds * 1000);
		return false;
	}
}
