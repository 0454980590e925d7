package com.meltara.commonn.report;

import com.meltara.commonn.other.bean.FileDownloadBean;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class CsvConvertor implements IReportConvertor {

	private static final String EXTENSION = "csv";
	private static final String CONTENTTYPE = "text/csv";
	private static final String COMMA = ",";
	private static final String NEWLINE = "\r\n";


	public FileDownloadBean convertData(List<Object[]> pData, String pTitle, String[] pHeaders) throws Exception {

		StringBuilder       lContents;
		int                 lPtr;
		String              lFileName;
		FileDownloadBean    lFileDownloadBean;

		lContents = new StringBuilder();

		if (pHeaders != null) {
			lContents.append(StringUtils.join(pHeaders, CsvConvertor.COMMA)).append(CsvConvertor.NEWLINE);
		}

		// Rows are joined by CRLF with none after the last, so one row gives no trailing line
		// break and an empty list gives only the header line.
		for (lPtr=0; lPtr < pData.size(); lPtr++) {
			if (lPtr > 0) {
				lContents.append(NEWLINE);
			}
			this.addRow(lContents, pData.get(lPtr));
		}


		lFileName = pTitle;
		// A title such as "report" becomes "report.csv". A null title fails here.
		if (!lFileName.endsWith("." + CsvConvertor.EXTENSION)) {
			lFileName += "." + CsvConvertor.EXTENSION;
		}


		// Encoded as UTF-8 on every host.
		lFileDownloadBean = new FileDownloadBean(lFileName, lContents.toString().getBytes(StandardCharsets.UTF_8), CsvConvertor.CONTENTTYPE);

		return lFileDownloadBean;
	}

	/**
	 * A value with a comma, quote or line break is written in double quotes, its quotes doubled.
	 * A null value leaves its column empty but still takes its comma.
	 */
	private void addRow(StringBuilder pContents, Object[] pData) {

		String      	lString;
		int         	lPtr;
		Object      	lData;


		for (lPtr=0; lPtr < pData.length; lPtr++) {

			lData = pData[lPtr];
			lString = null;
			if (lData != null) {

				if (lData instanceof String) {
					lString = (String)lData;
				} else if (lData instanceof BigDecimal) {
					lString = ((BigDecimal)lData).toString();
				} else if (lData instanceof Number) {
					lString = ((Number)lData).toString();
				} else {
					lString = lData.toString();
				}

				// If there is = sign at the start of the data, or +, - or @ at the start of text, then prefix with '
				if (lString != null && lString.length() > 0
						&& (lString.charAt(0) == '=' || lData instanceof String && "+-@".indexOf(lString.charAt(0)) >= 0)) {
					lString = "'" + lString;
				}

			}

			if (lPtr > 0) {
				pContents.append(CsvConvertor.COMMA);
			}
			if (lString != null) {
				pContents.append(StringEscapeUtils.escapeCsv(lString));
			}

		}

	}


	public Format getConvertorType() {
		return IReportConvertor.Format.csv;
	}
}
