/*
 * Converts the same two-row table to Excel and to CSV through `ReportConvertorFactory`, checking
 * the file name, the cell types, CSV quoting, CRLF line ends and the apostrophe placed before text
 * that starts like a formula.
 */
package com.meltara.commonn.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meltara.commonn.other.bean.FileDownloadBean;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class ReportConvertorFactoryTest {

	private static final String[] HEADERS = {"Name", "Count"};
	/**
	 * The second row holds text that starts with = and a null, covering formula neutralising and
	 * an empty cell in one row.
	 */
	private static final List<Object[]> ROWS = Arrays.asList(new Object[] {"apples", 3}, new Object[] {"=1+1", null});

	@Test
	void convertsToExcel() throws Exception {
		FileDownloadBean lBean = ReportConvertorFactory.getInstance().convertData(ROWS, "Stock", HEADERS,
				ReportConvertorFactory.DownloadFormat.excel);

		assertEquals("Stock.xlsx", lBean.getFileName());
		try (XSSFWorkbook lWorkbook = new XSSFWorkbook(new ByteArrayInputStream(lBean.getContent()))) {
			Sheet lSheet = lWorkbook.getSheet("Stock");
			assertEquals("Count", lSheet.getRow(0).getCell(1).getStringCellValue());
			// An `Integer` 3 is written as a numeric cell and read back as 3.0.
			assertEquals(3.0, lSheet.getRow(1).getCell(1).getNumericCellValue());
		}
	}

	@Test
	void convertsToCsv() throws Exception {
		FileDownloadBean lBean = ReportConvertorFactory.getInstance().convertData(ROWS, "Stock", HEADERS,
				ReportConvertorFactory.DownloadFormat.csv);

		assertEquals("Stock.csv", lBean.getFileName());
		// Rows end in CRLF, the last row has no line end, the `=` text gains a leading apostrophe
		// and null becomes an empty field.
		assertEquals("Name,Count\r\napples,3\r\n'=1+1,", new String(lBean.getContent()));
	}

	@Test
	void quotesCsvValuesAndNeutralisesFormulaPrefixes() throws Exception {
		List<Object[]> lRows = Arrays.asList(new Object[] {"Doe, Jane", "say \"hi\"\r\nbye"}, new Object[] {"+1", -2}, new Object[] {"@A1", "-B1"});
		FileDownloadBean lBean = ReportConvertorFactory.getInstance().convertData(lRows, "Stock", HEADERS,
				ReportConvertorFactory.DownloadFormat.csv);

		// "Doe, Jane" is quoted because of its comma, embedded quotes are doubled and a CRLF stays
		// inside quotes; text starting with +, @ or - gains an apostrophe, but the number -2 does
		// not.
		assertEquals("Name,Count\r\n\"Doe, Jane\",\"say \"\"hi\"\"\r\nbye\"\r\n'+1,-2\r\n'@A1,'-B1", new String(lBean.getContent()));
	}
}
