/*
 * Builds .xlsx spreadsheets from rows of objects with Apache POI. convertData makes a one-sheet
 * workbook, writes it to memory and wraps the bytes in a FileDownloadBean with an xlsx name and
 * MIME type. addSheetToWorkbook and addDataTableToSheet are public so a caller can put further
 * tables into its own workbook. addRow maps each value's type to a cell, and SpecialDataBean marks
 * values that need more than plain text, such as hyperlinks.
 */
package com.meltara.commonn.report;

import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.other.bean.FileDownloadBean;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelConvertor implements IReportConvertor {


	public static final String EXTENSION = "xlsx";
	public static final String CONTENTTYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

	public FileDownloadBean convertData(List<Object[]> pData, String pTitle, String[] pHeaders) throws Exception {
		// Null widths leave every column auto-sized.
		return this.convertData(pData, pTitle, pHeaders, null);
	}

	public FileDownloadBean convertData(List<Object[]> pData, String pTitle, String[] pHeaders, int[] pWidths) throws Exception {


		Workbook        					lWorkbook;
		ByteArrayOutputStream 		        lByteArrayOutputStream;
		String              				lFileName;
		FileDownloadBean    				lFileDownloadBean;


		lWorkbook = new XSSFWorkbook();


		this.addSheetToWorkbook(lWorkbook, pData, pTitle, pHeaders, pWidths);


		lByteArrayOutputStream = new ByteArrayOutputStream();
		// Closing a ByteArrayOutputStream has no effect on its buffer, so toByteArray below still
		// returns the written workbook.
		try {
			lWorkbook.write(lByteArrayOutputStream);
		} finally {
			lByteArrayOutputStream.close();
		}

		lFileName = pTitle;
		// As in the CSV convertor, a title such as "report" becomes "report.xlsx".
		if (!lFileName.endsWith("." + ExcelConvertor.EXTENSION)) {
			lFileName += "." + ExcelConvertor.EXTENSION;
		}


		lFileDownloadBean = new FileDownloadBean(lFileName, lByteArrayOutputStream.toByteArray(),
				ExcelConvertor.CONTENTTYPE);

		return lFileDownloadBean;

	}


	public Sheet addSheetToWorkbook(Workbook pWorkbook, List<Object[]> pData, String pTitle, String[] pHeaders, int[] pWidths) throws Exception {

		Sheet             lSheet;


		lSheet = pWorkbook.createSheet(pTitle);


		this.addDataTableToSheet(pWorkbook, lSheet, pData, pTitle, pHeaders,  pWidths);

		return lSheet;

	}

	public void addDataTableToSheet(Workbook pWorkbook, Sheet pSheet, List<Object[]> pData, String pTitle, String[] pHeaders,  int[] pWidths) {

		int             lRowPtr;
		CellStyle 		lHeaderStyle;
		CellStyle 		lDataStyle;
		String[]        lHeaderRow;
		int             lColPtr;

		lRowPtr = 0;

		// Both styles are made once and shared by every cell, so each table adds two styles to the
		// workbook rather than one per cell.
		lHeaderStyle = this.getHeaderStyle(pWorkbook);
		lDataStyle = this.getDataStyle(pWorkbook);


		lHeaderRow = pHeaders;

		// The header goes in row 0 and data from row 1. pHeaders must be non-null, as addRow and
		// the width loop below read its length.
		this.addRow(pWorkbook, pSheet, lHeaderRow, lRowPtr++, 0, null, lHeaderStyle);

		for (Object[] lDataRow : pData) {
			this.addRow(pWorkbook, pSheet, lDataRow, lRowPtr++, 0, null, lDataStyle);
		}


		// Widths are in characters; columns without a width are auto-sized
		for (lColPtr=0; lColPtr < lHeaderRow.length; lColPtr++) {
			if (pWidths != null && lColPtr < pWidths.length && pWidths[lColPtr] > 0) {
				// POI widths are in 1/256 of a character, so widths {20, 0} set column 0 to 5120
				// and auto-size column 1. Only as many columns as there are headers are sized.
				pSheet.setColumnWidth(lColPtr, pWidths[lColPtr] * 256);
			} else {
				pSheet.autoSizeColumn(lColPtr);
			}
		}

	}

	private CellStyle getHeaderStyle(Workbook pWorkbook) {
		CellStyle		lHeaderStyle;
		Font			lHeaderFont;

		lHeaderStyle = pWorkbook.createCellStyle();

		lHeaderStyle.setBorderBottom(CellStyle.BORDER_THIN);
		lHeaderStyle.setBorderTop(CellStyle.BORDER_THIN);
		lHeaderStyle.setBorderLeft(CellStyle.BORDER_THIN);
		lHeaderStyle.setBorderRight(CellStyle.BORDER_THIN);

		lHeaderFont = pWorkbook.createFont();
		lHeaderFont.setBold(true);
		lHeaderStyle.setFont(lHeaderFont);

		lHeaderStyle.setAlignment(CellStyle.ALIGN_CENTER);
		return lHeaderStyle;
	}

	private CellStyle getDataStyle(Workbook pWorkbook) {
		CellStyle		lDataStyle;

		lDataStyle = pWorkbook.createCellStyle();

		lDataStyle.setBorderBottom(CellStyle.BORDER_THIN);
		lDataStyle.setBorderTop(CellStyle.BORDER_THIN);
		lDataStyle.setBorderLeft(CellStyle.BORDER_THIN);
		lDataStyle.setBorderRight(CellStyle.BORDER_THIN);
		lDataStyle.setWrapText(true);

		return lDataStyle;
	}


	/**
	 * Writes one element per cell from column pColPtr rightward. A null element leaves a styled
	 * but empty cell, and the column still advances, so later values stay aligned. Both callers
	 * here pass column 0 and no per-column styles.
	 */
	private void addRow(Workbook pWorkbook, Sheet pSheet, Object[] pData, int pRowPtr, int pColPtr, CellStyle[] pCellStyles,
			CellStyle pCellStyle) {

		Row             lRow;
		int             lCellPtr;
		Cell            lCell;
		int             lPtr;
		Object          lData;


		lRow = pSheet.createRow(pRowPtr);
		lCellPtr = pColPtr ;

		for (lPtr=0; lPtr < pData.length; lPtr++) {
			lCell = lRow.createCell(lCellPtr);

			// A per-column style wins over the common style
			if (pCellStyles != null && lPtr < pCellStyles.length && pCellStyles[lPtr] != null) {
				lCell.setCellStyle(pCellStyles[lPtr]);
			} else if (pCellStyle != null) {
				lCell.setCellStyle(pCellStyle);
			}


			lData = pData[lPtr];

			if (lData != null) {

				if (lData instanceof String) {
					lCell.setCellValue((String)lData);
				} else if (lData instanceof BigDecimal) {
					// Numbers are stored as doubles, so a BigDecimal with more digits than a
					// double holds is rounded.
					lCell.setCellValue(((BigDecimal)lData).doubleValue());
				} else if (lData instanceof Number) {
					lCell.setCellValue(((Number)lData).doubleValue());
				} else if (lData instanceof Date) {
					SimpleDateFormat	lFormatter = null;
					if (lData instanceof java.sql.Date) {
						lFormatter = BeanMetaFactory.getInstance().getDateFormatter();
					} else if (lData instanceof Time) {
						lFormatter = BeanMetaFactory.getInstance().getTimeFormatter();
					} else {
						lFormatter = BeanMetaFactory.getInstance().getDateTimeFormatter();
					}
					lCell.setCellValue(lFormatter.format((Date)lData));
				} else if (lData instanceof SpecialDataBean) {
					SpecialDataBean	lSpecialDataBean;

					lSpecialDataBean = (SpecialDataBean)lData;

					switch (lSpecialDataBean.getDataType()) {
					case HyperLink:
						Hyperlink       lHyperlink;

						// values: [0] label shown in the cell, [1] link address
						lHyperlink = pWorkbook.getCreationHelper().createHyperlink(Hyperlink.LINK_FILE);
						// If values has fewer than two entries or a non-String entry, the
						// exception is discarded and the cell keeps what was set before it, e.g. a
						// label with no link.
						try {
							lCell.setCellValue((String)lSpecialDataBean.getValues()[0]);
							lHyperlink.setAddress((String)lSpecialDataBean.getValues()[1]);
							lCell.setHyperlink(lHyperlink);
						} catch (Exception ef) {}
						break;
					}


				} else {
					// Other types are written as their toString text.
					lCell.setCellValue(lData.toString());
				}

			}
			lCellPtr++;
		}

	}


	@Override
	public Format getConvertorType() {
		return IReportConvertor.Format.excel;
	}


	/**
	 * Wraps a value that needs special cell treatment. How values is read depends on dataType, and
	 * addRow handles only HyperLink.
	 */
	public static class SpecialDataBean {
		public static enum SpecialDataType {HyperLink};

		private SpecialDataType dataType;
		private Object[] values;

		public SpecialDataBean(SpecialDataType pDataType, Object[] pValues) {
			this.dataType = pDataType;
			this.values = pValues;
		}

		public SpecialDataType getDataType() {
			return this.dataType;
		}
		public Object[] getValues() {
			return this.values;
		}
	}
}
