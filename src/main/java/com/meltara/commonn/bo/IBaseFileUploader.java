/*
 * Declares the callbacks and settings a file upload handler supplies. The settings cover header
 * line count, whether to build a return file and its name, file store and store connection,
 * transaction mode, binary or text input, sub path and a secure flag. The lifecycle hooks each
 * take the same FileUploadBean. onHeader and onData come in a String form and a String[] form, the
 * latter matching the rows that parseBinaryFile returns.
 */
package com.meltara.commonn.bo;

import com.meltara.commonn.bean.FileUploadBean;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IBaseFileUploader {
	
	public enum TransactionMode{
		AutoCommit, Row, File
	}

	/**
	 * Interface fields are implicitly public static final; the logger is named after
	 * BaseFileUploader, so its output appears under that class.
	 */
	static final Logger logger = LoggerFactory.getLogger(BaseFileUploader.class);
	
	public int getHeaderCount();
	
	public boolean buildReturnFile();
	
	public String getReturnFileName(FileUploadBean pFileUploadBean);
	
	public String getFileStore();
	
	public String getStoreConnection();
	
	public TransactionMode getTransactionMode();
	
	public void onStart(FileUploadBean pFileUploadBean) throws Exception;
	
	public void onHeader(int pIndex, String pRecord, FileUploadBean pFileUploadBean) throws Exception;
	
	public void onHeader(int pIndex, String[] pBinaryRecord, FileUploadBean pFileUploadBean) throws Exception;
	
	public boolean onData(int pIndex, String pRecord, FileUploadBean pFileUploadBean) throws Exception;

	public boolean onData(int pIndex, String[] pBinaryRecord, FileUploadBean pFileUploadBean) throws Exception;

	public void onEndOfFile(FileUploadBean pFileUploadBean)  throws Exception;
	
	public void onComplete(FileUploadBean pFileUploadBean);
	
	public boolean isBinaryFile();
	
	public List<String[]> parseBinaryFile(FileUploadBean pFileUploadBean) throws Exception;
	
	public String getFileSubPath(FileUploadBean pFileUploadBean) throws Exception;
	
	public boolean isSecure();
}
