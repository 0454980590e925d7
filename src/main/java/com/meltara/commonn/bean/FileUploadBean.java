/*
 * Holds one file upload's record and the working state around it: type, name and store of the
 * file, record, success and error counts, status, the owning user, and in-memory text or binary
 * contents for the uploaded file and a returned file. Most accessors only store and return values.
 * The exceptions are setAuId, which looks up the login id through AuthenticationHandler, and
 * setLoginId, which ignores its input. The two path builders join fileStore with an id and a name,
 * and the header lookups lowercase the requested name.
 */
package com.meltara.commonn.bean;

import com.meltara.commonn.AuthenticationHandler;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.IKeyValEnumInterface;
import com.meltara.commonn.user.bean.IAppUserBean;

import java.io.File;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class FileUploadBean {
	/**
	 * Each constant pairs a one-letter code, read through getCode, with a display text that
	 * toString returns, so toString differs from name(); for example Uploaded_With_Errors has code
	 * "E" and prints as "Uploaded With Errors".
	 */
	public enum Status implements IKeyValEnumInterface<String> {
		Pending("P", "Pending"), 
		Uploaded_Successfully("S", "Uploaded Successfully"), 
		Uploaded_With_Errors("E", "Uploaded With Errors"), 
		Failed("F", "Failed");
		
		private final String code;
		private final String desc;
		
		private Status(String pCode, String pDesc) {
			code = pCode;
			desc = pDesc;
		}
		
		public String getCode() {
			return code;
		}
		
		@Override
		public String toString() {
			return desc;
		}
	}
	
	/**
	 * Same code and description pattern as Status: Database is "D" and File is "F", and toString
	 * gives the description.
	 */
	public enum StoreType implements IKeyValEnumInterface<String> {
		Database("D", "Database"), 
		File("F", "File");
		
		private final String code;
		private final String desc;
		
		private StoreType(String pCode, String pDesc) {
			code = pCode;
			desc = pDesc;
		}
		
		public String getCode() {
			return code;
		}
		
		@Override
		public String toString() {
			return desc;
		}
	}
	
	private Long id;
	private String type;
	private String fileName; 
	private StoreType storeType; 
	private String fileStore; 
	private Long fileId;
	private String uniqueKey; 
	private Long recordCount; 
	private Status status;
	private Long successCount; 
	private Long errorCount; 
	private String remarks; 
	private String returnFileName; 
	private Long returnFileId; 
	private Long auId; 
	private String loginId;
	private String domain; 
	private Timestamp recordCreateTime;
	private Timestamp recordUpdateTime;
	private Long recordVersion;
	private Timestamp fromDate;
	private Timestamp toDate;
	
	public static final String FIELDGROUP_VIEW = "view";
	
	private String fileContents; 
	private byte[] fileBinaryContent; 
	private String returnFileContents;
	private byte[] returnFileBinaryContent; 
	private StringBuilder responseBuffer;
	private ExecutionContext executionContext;
	private IAppUserBean appUserBean;
	private Map<String, String> formParameters;
	private Map<String, List<String>> headers;
	private Object context;
	private HttpServletRequest request;
	
	public Long getId() {
		return id;
	}

	public void setId(Long pId) {
		this.id = pId;
	}

	public String getType() {
		return type;
	}

	public void setType(String pType) {
		this.type = pType;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String pFileName) {
		this.fileName = pFileName;
	}

	public StoreType getStoreType() {
		return storeType;
	}

	public void setStoreType(StoreType pStoreType) {
		this.storeType = pStoreType;
	}

	public String getFileStore() {
		return fileStore;
	}

	public void setFileStore(String pFileStore) {
		this.fileStore = pFileStore;
	}

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long pFileId) {
		this.fileId = pFileId;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setUniqueKey(String pUniqueKey) {
		this.uniqueKey = pUniqueKey;
	}

	public Long getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(Long pRecordCount) {
		this.recordCount = pRecordCount;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status pStatus) {
		this.status = pStatus;
	}

	public Long getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(Long pSuccessCount) {
		this.successCount = pSuccessCount;
	}

	public Long getErrorCount() {
		return errorCount;
	}

	public void setErrorCount(Long pErrorCount) {
		this.errorCount = pErrorCount;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String pRemarks) {
		this.remarks = pRemarks;
	}

	public String getReturnFileName() {
		return returnFileName;
	}

	public void setReturnFileName(String pReturnFileName) {
		this.returnFileName = pReturnFileName;
	}

	public Long getReturnFileId() {
		return returnFileId;
	}

	public void setReturnFileId(Long pReturnFileId) {
		this.returnFileId = pReturnFileId;
	}

	public Long getAuId() {
		return auId;
	}

	/**
	 * Clears loginId first, so a failed lookup never leaves the previous user's login id behind.
	 * The user is fetched by auId with null as the first argument, and any exception, including a
	 * missing user bean, is swallowed and leaves loginId null.
	 */
	public void setAuId(Long pAuId) {
		this.auId = pAuId;
		loginId = null;
		try {
			IAppUserBean lAppUserBean = AuthenticationHandler.getInstance().getUserDataSource().getUserBean(null, auId);
			loginId = lAppUserBean.getLoginId();
		} catch (Exception e) {
			
		}
	}

	public String getLoginId() {
		return loginId;
	}

	/**
	 * The argument is discarded, so a value passed here is lost and getLoginId keeps whatever
	 * setAuId derived.
	 */
	public void setLoginId(String pLoginId) {
		// Login id is derived from the user id in setAuId
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String pDomain) {
		this.domain = pDomain;
	}

	public Timestamp getRecordCreateTime() {
		return recordCreateTime;
	}

	public void setRecordCreateTime(Timestamp pRecordCreateTime) {
		this.recordCreateTime = pRecordCreateTime;
	}

	public Timestamp getRecordUpdateTime() {
		return recordUpdateTime;
	}

	public void setRecordUpdateTime(Timestamp pRecordUpdateTime) {
		this.recordUpdateTime = pRecordUpdateTime;
	}

	public Long getRecordVersion() {
		return recordVersion;
	}

	public void setRecordVersion(Long pRecordVersion) {
		this.recordVersion = pRecordVersion;
	}

	public String getFileContents() {
		return fileContents;
	}

	public void setFileContents(String pFileContents) {
		this.fileContents = pFileContents;
	}

	public byte[] getFileBinaryContent() {
		return fileBinaryContent;
	}

	/**
	 * The array reference is kept as given, so later changes the caller makes to it show through
	 * this bean.
	 */
	public void setFileBinaryContent(byte[] pFileBinaryContent) {
		this.fileBinaryContent = pFileBinaryContent;
	}

	public String getReturnFileContents() {
		return returnFileContents;
	}

	public void setReturnFileContents(String pReturnFileContents) {
		this.returnFileContents = pReturnFileContents;
	}

	public byte[] getReturnFileBinaryContent() {
		return returnFileBinaryContent;
	}

	public void setReturnFileBinaryContent(byte[] pReturnFileBinaryContents) {
		this.returnFileBinaryContent = pReturnFileBinaryContents;
	}

	public StringBuilder getResponseBuffer() {
		return responseBuffer;
	}

	public void setResponseBuffer(StringBuilder pResponseBuffer) {
		this.responseBuffer = pResponseBuffer;
	}

	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	public void setExecutionContext(ExecutionContext pExecutionContext) {
		this.executionContext = pExecutionContext;
	}

	public IAppUserBean getAppUserBean() {
		return appUserBean;
	}

	public void setAppUserBean(IAppUserBean pAppUserBean) {
		this.appUserBean = pAppUserBean;
	}
	
	/**
	 * Joins fileStore, the platform separator, fileId, a dot and fileName. For example store
	 * "/data", id 42 and name "a.csv" give "/data/42.a.csv" on Unix. A null store or id becomes
	 * the text "null", because String.valueOf and StringBuilder.append both print null that way.
	 */
	public String getFilePath() {
		return new StringBuilder(
				String.valueOf(getFileStore())).append(File.separator).append(getFileId()).append(".").append(getFileName())
				.toString();
	}

	/**
	 * Same layout as getFilePath, but uses the return file's id and name under the same fileStore
	 * directory.
	 */
	public String getReturnFilePath() {
		return new StringBuilder(
				String.valueOf(getFileStore())).append(File.separator).append(getReturnFileId()).append(".").append(getReturnFileName())
				.toString();
	}

	public Map<String, String> getFormParameters() {
		return formParameters;
	}

	public void setFormParameters(Map<String, String> pFormParameters) {
		this.formParameters = pFormParameters;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, List<String>> pHeaders) {
		this.headers = pHeaders;
	}
	
	/**
	 * Only the requested name is lowercased, so stored header keys must already be lowercase to
	 * match: asking for "Content-Type" looks up "content-type". Returns null when there is no
	 * header map or no entry, and otherwise the first value of the list.
	 */
	public String getHeader(String pName) {
		if (headers == null || headers.get(pName.toLowerCase()) == null) {
			return null;
		}
		
		return headers.get(pName.toLowerCase()).get(0);
	}

	/**
	 * Returns the map's own list rather than a copy, so changes to it alter the stored headers;
	 * null follows the same rules as getHeader.
	 */
	public List<String> getHeaders(String pName) {
		if (headers == null || headers.get(pName.toLowerCase()) == null) {
			return null;
		}
		
		return headers.get(pName.toLowerCase());
	}

	public Object getContext() {
		return context;
	}

	public void setContext(Object pContext) {
		this.context = pContext;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequest(HttpServletRequest pRequest) {
		this.request = pRequest;
	}

	public Timestamp getFromDate() {
		return fromDate;
	}

	public void setFromDate(Timestamp pFromDate) {
		this.fromDate = pFromDate;
	}

	public Timestamp getToDate() {
		return toDate;
	}

	public void setToDate(Timestamp pToDate) {
		this.toDate = pToDate;
	}
}
