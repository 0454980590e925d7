/*
 * Reads Excel workbooks with Apache POI into rows of strings and writes rows of objects back into
 * a sheet. getExcelSheetData walks every defined row of a sheet and fixes the column count from
 * row 0. It hands each row to getRowData, which calls getCellData per cell, choosing a date, time,
 * date-time or plain-decimal rendering from the optional per-column DataType list. Rows whose
 * cells all lack a value are dropped, and any cell failure is rethrown with its 1-based column,
 * then wrapped again with the 1-based row number.
 */
package com.meltara.commonn.bo;

import com.meltara.common.utilities.CommonUtilities;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.bean.BeanFieldMeta;
import com.meltara.commonn.bean.BeanFieldMeta.DataType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelUploadHelper {

	public static final Logger logger = LoggerFactory.getLogger(ExcelUploadHelper.class);

	/**
	 * The three overloads differ only in source; WorkbookFactory picks the workbook format from
	 * the content.
	 */
	public static Workbook getWorkbook(InputStream pInputStream) throws Exception {
		return WorkbookFactory.create(pInputStream);
	}

	public static Workbook getWorkbook(String pFile) throws Exception {
		File lFile = new File(pFile);
		return WorkbookFactory.create(lFile);
	}

	public static Workbook getWorkbook(byte[] pData) throws Exception {
		ByteArrayInputStream lByteArrayInputStream = new ByteArrayInputStream(pData);
		return WorkbookFactory.create(lByteArrayInputStream);
	}

	public static List<String[]> getExcelSheetData(Workbook lWorkbook, String pSheetName, List<BeanFieldMeta.DataType> pMetaList) throws Exception {
		// A missing sheet name gives -1 from POI, and the method returns null instead of an empty
		// list.
		int lSheetIndex = lWorkbook.getSheetIndex(pSheetName);
		if (lSheetIndex < 0) {
			return null;
		}

		return getExcelSheetData(lWorkbook, lSheetIndex, pMetaList);
	}

	public static List<String[]> getExcelSheetData(Workbook lWorkbook, int pSheetIndex, List<BeanFieldMeta.DataType> pMetaList) throws Exception {

		ArrayList<String[]> lData = new ArrayList<String[]>();

		Sheet lSheet = lWorkbook.getSheetAt(pSheetIndex);

		logger.info("Sheet name : " + lWorkbook.getSheetName(pSheetIndex));
		// getLastRowNum is the zero-based index of the last row, so a sheet with rows 0 to 9 logs
		// 9.
		logger.info("Sheet rows : " + lSheet.getLastRowNum());
		// Iterator<Row> is used to iterate the rows in the sheet
		Iterator<Row> lRows = lSheet.rowIterator();
		int lColCount = 0;
		while (lRows.hasNext()) {

			// Get row object
			Row lRow = lRows.next();

			// Iterator<Cell> is used to returns a cell iterator as you try to iterate
			// the cells
			Iterator<Cell> lCells = lRow.cellIterator();

			// The first row determines the column count
			if (lRow.getRowNum() == 0) {
				while (lCells.hasNext()) {
					lCells.next();
					lColCount++;
				}

				logger.debug("Column count : " + lColCount);
			}

			String[] lRowData = null;
			try {
				lRowData = getRowData(lRow, lColCount, pMetaList);
				if (lRowData != null) {
					lData.add(lRowData);
				}
			}
			catch (Exception pException) {
				pException.printStackTrace();
				throw new Exception("Error while reading row : " + (lRow.getRowNum() + 1));
			}
		}

		logger.info("No. of records : " + lData.size());
		return lData;
	}

	public static boolean isEmpty(String[] pData) {
		if (pData == null || pData.length == 0) {
			return true;
		}

		for (String lData : pData) {
			if (CommonUtilities.hasValue(lData)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Plain notation with up to 14 decimals and no grouping. For example, 1234.5 becomes "1234.5"
	 * and 3.0 becomes "3". DecimalFormat is not thread-safe, so each thread gets its own.
	 */
	private static ThreadLocal<DecimalFormat> DECIMAL_FORMAT = ThreadLocal.withInitial(() -> new DecimalFormat("#################0.##############", new DecimalFormatSymbols()));

	/**
	 * Cells are placed by their own column index, so gaps stay null. A DataType is looked up only
	 * when the meta list is long enough, otherwise the cell is read as untyped. Returns null when
	 * no cell holds a value per isEmpty.
	 */
	public static String[] getRowData(Row lRow, int pColCount, List<BeanFieldMeta.DataType> pMetaList) throws Exception {
		// Create one array per row.
		String[] lRowData = new String[pColCount];

		// Iterator used to iterate the cells in the row object
		Iterator<Cell> lCells = lRow.cellIterator();

		while (lCells.hasNext()) {
			Cell lCell = lCells.next();

			int lColIndex = lCell.getColumnIndex();
			if (lColIndex < pColCount) {
				try {
					// Get cell data
					DataType lDataType = null;
					if (pMetaList != null && lColIndex < pMetaList.size()) {
						lDataType = pMetaList.get(lColIndex);
					}
					
					lRowData[lColIndex] = getCellData(lCell, lDataType);
				}
				catch (Exception lException) {
					lException.printStackTrace();
					throw new Exception("Error while reading cell : " + (lColIndex + 1) + " msg : " + lException.getMessage());
				}
			}
		}

		if (isEmpty(lRowData)) {
			return null;
		}

		return lRowData;
	}

	

	/**
	 * Boolean, blank and error cells, and any unknown type, fall through to null.
	 */
	public static String getCellData(Cell pCell, DataType pDataType) {
		switch (pCell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
			// Formula cells are read by their cached result: a text result as text, any other
			// through getNumericCellValue.
			case Cell.CELL_TYPE_FORMULA: {
				if (pCell.getCellType() == Cell.CELL_TYPE_FORMULA && pCell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
					return pCell.getRichStringCellValue().getString();
				}
				double lNumericValue = pCell.getNumericCellValue();
				SimpleDateFormat lSimpleDateFormat = null;
				// With a DATE, TIME or DATETIME type, the number is taken as an Excel serial date
				// and formatted with the matching BeanMetaFactory formatter. Any other type, or
				// none, uses DECIMAL_FORMAT, so 45.0 becomes "45".
				if (pDataType == DataType.DATE) {
					lSimpleDateFormat = BeanMetaFactory.getInstance().getDateFormatter();
				}
				else if (pDataType == DataType.TIME) {
					lSimpleDateFormat = BeanMetaFactory.getInstance().getTimeFormatter();
				}
				else if (pDataType == DataType.DATETIME) {
					lSimpleDateFormat = BeanMetaFactory.getInstance().getDateTimeFormatter();
				}
				else {
					return DECIMAL_FORMAT.get().format(lNumericValue);
				}

				// converting excel number format to java Date format.
				Date lDate = DateUtil.getJavaDate(lNumericValue);

				return lSimpleDateFormat.format(lDate);
			}

			// Text data
			case Cell.CELL_TYPE_STRING:
				return pCell.getRichStringCellValue().getString();

			// Boolean data
			case Cell.CELL_TYPE_BOOLEAN:
				break;

			case Cell.CELL_TYPE_BLANK:
				break;

			case Cell.CELL_TYPE_ERROR:
				break;

			default:
				logger.info("Type not supported.");
				break;
		}

		return null;
	}

	/**
	 * Creates the row at pRowPtr and writes one cell per array element from column pColPtr onward.
	 * With pColPtr 2 and three values, cells land in columns 2, 3 and 4. A null element still gets
	 * a styled cell with no value.
	 */
	public static void addRow(Sheet pSheet, Object[] pData, int pRowPtr, int pColPtr, CellStyle pCellStyle) {

		Row lRow = pSheet.createRow(pRowPtr);
		int lCellPtr = pColPtr;
		for (int lPtr = 0; lPtr < pData.length; lPtr++) {
			Cell lCell = lRow.createCell(lCellPtr);
			if (pCellStyle != null) {
				lCell.setCellStyle(pCellStyle);
			}
			
			Object lData = pData[lPtr];
			if(lData != null){
				if (lData instanceof String) {
					lCell.setCellValue((String) lData);
				}
				else if (lData instanceof BigDecimal) {
					lCell.setCellValue(((BigDecimal) lData).doubleValue());
				}
				else if (lData instanceof Number) {
					lCell.setCellValue(((Number) lData).doubleValue());
				}
				else if (lData instanceof Date) {
					// A Date is stored as a numeric date value; how it displays depends on the
					// cell style.
					lCell.setCellValue((Date) lData);
				}
				else {
					lCell.setCellValue(lData.toString());
				}
			}
			lCellPtr++;
		}
	}
}
