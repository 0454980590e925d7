/*
 * Contract for converters that turn row data, a title and headers into a download file for the one
 * format they report.
 */
package com.meltara.commonn.report;

import com.meltara.commonn.other.bean.FileDownloadBean;

import java.util.List;

public interface IReportConvertor {

	public static enum Format {
		excel, csv
	}

	public Format getConvertorType();

	public FileDownloadBean convertData(List<Object[]> pData, String pTitle, String[] pHeaders) throws Exception;
}
