/*
 * Loads uploaded records into a database table described by bean metadata named in an upload
 * setting. The records are either CSV text lines or rows read from the first sheet of an Excel
 * workbook. setGenericUploadSettingBean must run first: it stores the settings and builds the
 * metadata and DAO that parsing and saving rely on, and until then the getters return fixed
 * defaults. Each data row is validated and parsed into a GenericBean. The bean is inserted when no
 * row with its primary key exists, and otherwise updated with the updater and record-version
 * fields filled in. When the settings ask for a return file, each header and row is echoed into
 * the response buffer with status and error columns; for Excel input that buffer becomes a CSV
 * return file at end of file.
 */
package com.meltara.commonn.report;

import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.CommonValidationException;
import com.meltara.commonn.GenericBean;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.bean.BeanFieldMeta;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.bean.FileUploadBean;
import com.meltara.commonn.bo.BaseFileUploader;
import com.meltara.commonn.bo.ExcelUploadHelper;
import com.meltara.commonn.bo.FileUploaderFactory;
import com.meltara.commonn.bo.IBaseFileUploader;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericDataUploader extends BaseFileUploader {

	private static final Logger logger = LoggerFactory.getLogger(GenericDataUploader.class);
	private static final String COMMA = ",";
	private static final String BLANK = "";
	private static final char DOUBLE_QUOTE = '"';

	public static final String FILE_TYPE = "genupld";

	/**
	 * Null until setGenericUploadSettingBean runs; while null, the overridden getters return 0,
	 * false, null or AutoCommit instead of failing.
	 */
	private FileUploaderFactory.UploadSettingBean genericUploadSettingBean;

	private BeanMeta beanMeta;

	private GenericDAO<GenericBean> genericDAO;

	@Override
	public int getHeaderCount() {

		return genericUploadSettingBean == null ? 0 : genericUploadSettingBean.getHeaderCount();
	}

	@Override
	public boolean buildReturnFile() {

		return genericUploadSettingBean == null ? false : genericUploadSettingBean.isBuildReturnFile();
	}

	@Override
	public boolean isBinaryFile() {

		// Only the Excel type counts as binary, and that choice also decides whether
		// getReturnFileName and onEndOfFile produce a return file.
		return genericUploadSettingBean == null ? false
				: genericUploadSettingBean.getType() == FileUploaderFactory.UploadSettingBean.Type.Excel;
	}

	@Override
	public String getFileStore() {

		return genericUploadSettingBean == null ? null : genericUploadSettingBean.getFileStore();
	}

	@Override
	public String getStoreConnection() {

		return genericUploadSettingBean == null ? null : genericUploadSettingBean.getStoreConnection();
	}

	@Override
	public IBaseFileUploader.TransactionMode getTransactionMode() {

		return genericUploadSettingBean == null ? IBaseFileUploader.TransactionMode.AutoCommit
				: genericUploadSettingBean.getTransactionMode();
	}

	@Override
	public boolean isSecure() {

		return genericUploadSettingBean == null ? false : genericUploadSettingBean.isSecure();
	}

	@Override
	public List<String[]> parseBinaryFile(FileUploadBean pFileUploadBean) throws Exception {

		// Stays null unless the type is Excel and binary content is present.
		List<String[]> lBinaryRecords = null;
		if (genericUploadSettingBean.getType() == FileUploaderFactory.UploadSettingBean.Type.Excel
				&& pFileUploadBean.getFileBinaryContent() != null) {
			// Column i of the sheet is converted with the data type of upload field i, so the
			// sheet's column order must match the field order of the "upload" set.
			List<BeanFieldMeta> lFieldMetaList = beanMeta.getFieldMetaList("upload", null);
			List<BeanFieldMeta.DataType> lDataTypeList = new ArrayList<BeanFieldMeta.DataType>();
			for (BeanFieldMeta lBeanFieldMeta : lFieldMetaList) {
				lDataTypeList.add(lBeanFieldMeta.getDataType());
			}
			lBinaryRecords = ExcelUploadHelper.getExcelSheetData(
					ExcelUploadHelper.getWorkbook(pFileUploadBean.getFileBinaryContent()), 0, lDataTypeList);
		}
		return lBinaryRecords;
	}

	@Override
	public void onHeader(int pIndex, String pRecord, FileUploadBean pFileUploadBean) throws Exception {

		if (buildReturnFile()) {
			// The raw header line gets two extra columns, status and error, and CRLF line endings,
			// matching the data rows written by onData.
			pFileUploadBean.getResponseBuffer().append(pRecord).append(COMMA).append("Upload Status").append(COMMA)
					.append("Upload Error").append("\r\n");
		}
	}

	@Override
	public void onHeader(int pIndex, String[] pBinaryRecord, FileUploadBean pFileUploadBean) throws Exception {

		if (buildReturnFile()) {
			// Header cells are joined as they are, without the quoting that appendQuotes gives
			// data rows.
			pFileUploadBean.getResponseBuffer().append(StringUtils.join(pBinaryRecord, COMMA)).append(COMMA)
					.append("Upload Status").append(COMMA).append("Upload Error").append("\r\n");
		}
	}

	@Override
	public boolean onData(int pIndex, String pRecord, FileUploadBean pFileUploadBean) {

		try {
			// Split on commas that are outside double quotes
			String[] lValues = pRecord.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
			// Quotes must come off before decimal commas are removed; for example the quoted value
			// "1,234.50" stays one value through the split, loses its quotes here, and becomes
			// 1234.50 in the next step.
			stripDoubleQuotes(lValues);
			stripBigDecimalCommas(lValues, beanMeta.getFieldMetaList("upload", null));
			saveGenericBean(pFileUploadBean, lValues);
			if (buildReturnFile()) {
				// The original line, not the cleaned values, is echoed back, followed by the S
				// status.
				pFileUploadBean.getResponseBuffer().append(pRecord).append(COMMA).append("S").append("\r\n");
			}
			return true;
		} catch (Exception lException) {
			logger.error(new StringBuilder("Error while processing record ").append(pRecord).toString(), lException);
			if (buildReturnFile()) {
				pFileUploadBean.getResponseBuffer().append(pRecord).append(COMMA).append("F").append(COMMA)
						.append(lException.getMessage()).append("\r\n");
			}
		}
		return false;
	}

	@Override
	public boolean onData(int pIndex, String[] pBinaryRecord, FileUploadBean pFileUploadBean) {
		try {
			// Cells from the workbook are saved as they are; quote and decimal-comma stripping
			// apply only to text lines.
			saveGenericBean(pFileUploadBean, pBinaryRecord);
			if (buildReturnFile()) {
				// appendQuotes wraps cells that contain commas, so a cell such as 1,000 is echoed
				// as "1,000" and the row keeps its column count.
				pFileUploadBean.getResponseBuffer().append(StringUtils.join(appendQuotes(pBinaryRecord), ","))
						.append(COMMA).append("S").append("\r\n");
			}
			return true;
		} catch (Exception lException) {
			String lRecord = StringUtils.join(appendQuotes(pBinaryRecord), ",");
			logger.error(new StringBuilder("Error while processing record ").append(lRecord).toString(), lException);
			if (buildReturnFile()) {
				pFileUploadBean.getResponseBuffer().append(lRecord).append(COMMA).append("F").append(COMMA)
						.append(lException.getMessage()).append("\r\n");
			}
		}
		return false;
	}

	@Override
	public String getReturnFileName(FileUploadBean pFileUploadBean) {

		// Text uploads get no return file name here.
		if (!isBinaryFile()) {
			return null;
		}
		String lFileName = pFileUploadBean.getFileName();
		// A file name without a dot is taken whole.
		String lFileNameWoExtension = StringUtils.substringBeforeLast(lFileName, ".");
		// The last extension is replaced, so data.v2.xlsx gives RTN_data.v2.csv.
		return new StringBuilder("RTN_").append(lFileNameWoExtension).append(".csv").toString();
	}

	@Override
	public void onEndOfFile(FileUploadBean pFileUploadBean) throws Exception {
		if (isBinaryFile() && pFileUploadBean.getResponseBuffer() != null) {
			// The buffer becomes the return file in the platform default charset, and is then
			// cleared, so a second call does nothing.
			pFileUploadBean.setReturnFileBinaryContent(pFileUploadBean.getResponseBuffer().toString().getBytes());
			pFileUploadBean.setResponseBuffer(null);
		}
	}

	public void setGenericUploadSettingBean(FileUploaderFactory.UploadSettingBean pGenericUploadSettingBean) {

		this.genericUploadSettingBean = pGenericUploadSettingBean;
		// The metadata is loaded from the file named in the settings, and the DAO is built on that
		// same metadata, so both follow any later call to this setter.
		beanMeta = BeanMetaFactory.getInstance().getBeanMeta(null, genericUploadSettingBean.getBeanMetaFile());
		genericDAO = new GenericDAO<GenericBean>(GenericBean.class, null, beanMeta);
	}

	private void saveGenericBean(FileUploadBean pFileUploadBean, String[] pValues) throws Exception {

		GenericBean lGenericBean = new GenericBean();
		// Fills the new bean from the values using the "upload" field set and returns the failures
		// it found.
		List<BeanFieldMeta.ValidationFailBean> lValidationExceptions = beanMeta.validateAndParse(lGenericBean,
				pValues, "upload", null, null);
		// A null result is treated as a failure just like a non-empty list; either way onData
		// catches the exception.
		if (lValidationExceptions == null || lValidationExceptions.size() > 0) {
			throw new CommonValidationException(lValidationExceptions);
		} else {
			Connection lConnection = pFileUploadBean.getExecutionContext().getConnection();
			// The primary-key lookup decides between insert and update on the upload's own
			// connection.
			GenericBean lDbBean = genericDAO.findByPrimaryKey(lConnection, lGenericBean);
			if (lDbBean == null) {
				// The creator field is stamped with the current user's id only on insert.
				if (beanMeta.getCreatorField() != null) {
					lGenericBean.setProperty(beanMeta.getCreatorField().getName(),
							pFileUploadBean.getAppUserBean().getId());
				}
				genericDAO.insert(pFileUploadBean.getExecutionContext().getConnection(), lGenericBean, "insert");
			} else {
				if (beanMeta.getUpdatorField() != null) {
					lGenericBean.setProperty(beanMeta.getUpdatorField().getName(),
							pFileUploadBean.getAppUserBean().getId());
				}
				// The record version is copied from the stored row, so the update carries the
				// database's version instead of anything read from the file.
				if (beanMeta.getRecordVersionField() != null) {
					lGenericBean.setProperty(beanMeta.getRecordVersionField().getName(),
							lDbBean.getProperty(beanMeta.getRecordVersionField().getName()));
				}
				genericDAO.update(pFileUploadBean.getExecutionContext().getConnection(), lGenericBean, "update");
			}
		}
	}

	/**
	 * Removes at most one leading and one trailing quote, each on its own, and leaves blank values
	 * alone; "abc" and "abc both become abc, a lone " becomes empty, and inner quotes stay.
	 */
	private static final void stripDoubleQuotes(String[] pValues) {
		for (int lPtr = 0; lPtr < pValues.length; lPtr++) {
			if (StringUtils.isNotBlank(pValues[lPtr])) {
				boolean lStartFlag = (pValues[lPtr].length() > 0 && pValues[lPtr].charAt(0) == DOUBLE_QUOTE);
				boolean lEndFlag = (pValues[lPtr].length() > 1
						&& pValues[lPtr].charAt(pValues[lPtr].length() - 1) == DOUBLE_QUOTE);
				pValues[lPtr] = pValues[lPtr].substring(lStartFlag ? 1 : 0,
						pValues[lPtr].length() - (lEndFlag ? 1 : 0));
			}
		}
	}

	/**
	 * Values are matched to fields by position and only up to the shorter of the two lists; every
	 * comma is removed from DECIMAL values, so 1,234,567.8 becomes 1234567.8.
	 */
	private static final void stripBigDecimalCommas(String[] pValues, List<BeanFieldMeta> pBeanFieldList) {
		for (int lPtr = 0; lPtr < pBeanFieldList.size() && lPtr < pValues.length; lPtr++) {
			BeanFieldMeta lBeanFieldMeta = pBeanFieldList.get(lPtr);
			if (lBeanFieldMeta.getDataType() == BeanFieldMeta.DataType.DECIMAL
					&& StringUtils.isNotBlank(pValues[lPtr])) {
				pValues[lPtr] = pValues[lPtr].replaceAll(COMMA, BLANK);
			}
		}
	}

	/**
	 * Changes the given array in place and returns that same array; null cells and cells without
	 * commas are left unchanged.
	 */
	private static final String[] appendQuotes(String[] pRecord) {
		int lCount = pRecord.length;
		for (int lPtr = 0; lPtr < lCount; lPtr++) {
			String lString = pRecord[lPtr];
			if (lString != null && lString.indexOf(COMMA) >= 0) {
				pRecord[lPtr] = new StringBuilder(String.valueOf(DOUBLE_QUOTE)).append(lString).append(DOUBLE_QUOTE)
						.toString();
			}
		}
		return pRecord;
	}
}
