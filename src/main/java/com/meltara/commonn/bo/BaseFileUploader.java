package com.meltara.commonn.bo;

import com.meltara.commonn.bean.FileUploadBean;

import java.util.List;

/**
 * Gives every IBaseFileUploader method a do-nothing or fixed default so a subclass overrides only
 * the hooks it needs. The defaults report no header lines, no return file, and null file names,
 * store, connection and sub path. They also select AutoCommit mode, text rather than binary input,
 * and a secure upload. Lifecycle hooks are empty, and both onData overloads return true without
 * looking at the record.
 */
public class BaseFileUploader implements IBaseFileUploader {

	@Override
	public int getHeaderCount() {
		return 0;
	}

	@Override
	public boolean buildReturnFile() {
		return false;
	}

	@Override
	public String getReturnFileName(FileUploadBean pFileUploadBean) {
		return null;
	}

	@Override
	public String getFileStore() {
		return null;
	}

	@Override
	public String getStoreConnection() {
		return null;
	}

	@Override
	public TransactionMode getTransactionMode() {
		return TransactionMode.AutoCommit;
	}

	@Override
	public void onStart(FileUploadBean pFileUploadBean) throws Exception {
	}

	@Override
	public void onHeader(int pIndex, String pRecord, FileUploadBean pFileUploadBean) throws Exception {
	}

	@Override
	public void onHeader(int pIndex, String[] pBinaryRecord, FileUploadBean pFileUploadBean) throws Exception {
	}

	@Override
	public boolean onData(int pIndex, String pRecord, FileUploadBean pFileUploadBean) throws Exception {
		return true;
	}

	@Override
	public boolean onData(int pIndex, String[] pBinaryRecord, FileUploadBean pFileUploadBean) throws Exception {
		return true;
	}

	@Override
	public void onEndOfFile(FileUploadBean pFileUploadBean) throws Exception {
	}

	@Override
	public void onComplete(FileUploadBean pFileUploadBean) {
	}

	@Override
	public boolean isBinaryFile() {
		return false;
	}

	@Override
	public List<String[]> parseBinaryFile(FileUploadBean pFileUploadBean) throws Exception {
		return null;
	}

	@Override
	public String getFileSubPath(FileUploadBean pFileUploadBean) throws Exception {
		return null;
	}

	@Override
	public boolean isSecure(){
		return true;
	}
}
