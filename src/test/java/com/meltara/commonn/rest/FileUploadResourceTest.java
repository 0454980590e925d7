/*
 * Drives the upload endpoints through multipart HTTP posts. Plain files go to the "docs" and
 * "dbdocs" stores and are read back. CSV and Excel data files are processed in the background and
 * polled until they leave "Pending", and their return files and `gendata` rows are checked.
 * Further tests cover refusals, and a failed store, using a handler type that is registered at run
 * time and picked up through `registry/reload`.
 */
package com.meltara.commonn.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.TestHttp;
import com.meltara.commonn.TestServer;
import com.meltara.commonn.bo.BaseFileUploader;

import groovy.json.JsonSlurper;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * Uploads over HTTP: files kept in a folder and in a database store, data files turned into rows of table gendata.
 */
public class FileUploadResourceTest
{
	/**
	 * JUnit creates a new test instance for each test method by default, so each test gets its own
	 * client.
	 */
	private final TestHttp http = new TestHttp();

	@Test
	public void filesAreStoredAndServed() throws Exception
	{
		String lKey = login("admin", "Admin@123");
		for(String lType : new String[] { "docs", "dbdocs" })
		{
			// A Windows path is sent as the file name; the stored name is expected to end with
			// ".notes.txt", so the folders are dropped and something is put before the name.
			String lName = (String) json(upload("upload/" + lType, "C:\\My files\\notes.txt", "hello".getBytes(), lKey)).get("fileName");
			assertTrue(lName.endsWith(".notes.txt"));
			assertEquals("hello", http.send("GET", "upload/" + lType + "/" + lName, null, "loginKey", lKey).body());
			// A stored file can be fetched both by path segment and by the `fileName` query
			// parameter.
			assertEquals("hello", http.send("GET", "upload/" + lType + "?fileName=" + lName, null, "loginKey", lKey).body());
			// Without a `loginKey` the file is refused.
			assertEquals("{\"code\":400,\"messages\":[\"Access Denied.\"]}", http.send("GET", "upload/" + lType + "/" + lName, null).body());
		}
		assertEquals("{\"code\":400,\"messages\":[\"Disallowed file extension exe\"]}", upload("upload/docs", "run.exe", new byte[1], lKey).body());
		assertEquals("{\"code\":400,\"messages\":[\"Disallowed file extension df\"]}", upload("upload/docs", "notes.df", new byte[1], lKey).body());
		// Both relative paths are refused with "Not Allowed", whether they point outside the store
		// or at another folder.
		assertEquals("{\"code\":400,\"messages\":[\"Not Allowed\"]}", http.send("GET", "upload/docs?fileName=../../pom.xml", null, "loginKey", lKey).body());
		assertEquals("{\"code\":400,\"messages\":[\"Not Allowed\"]}", http.send("GET", "upload/docs?fileName=../Docs/notes.txt", null, "loginKey", lKey).body());
	}

	@Test
	public void dataFilesBecomeRows() throws Exception
	{
		String lKey = login("admin", "Admin@123");
		// Row A1 has a quoted amount containing a comma; row A2 has a blank name and is expected
		// to fail.
		String lCsv = "code,name,amount\r\nA1,Apple,\"1,234.50\"\r\nA2,,3\r\n";
		Map<String, Object> lCsvUpload = finished(json(upload("upload/data/gendata", "items.csv", lCsv.getBytes(), lKey)).get("id"), lKey);
		// 2 records give 1 success and 1 error, so the status is "Uploaded With Errors"; the
		// return file name is the upload name with "RTN_" in front.
		assertEquals(List.of("Uploaded With Errors", 2, 1, 1, "RTN_items.csv"), List.of(lCsvUpload.get("status"), lCsvUpload.get("recordCount"),
			lCsvUpload.get("successCount"), lCsvUpload.get("errorCount"), lCsvUpload.get("returnFileName")));
		assertEquals(lCsv, http.send("GET", "upload/file/" + lCsvUpload.get("id"), null, "loginKey", lKey).body());
		// The return file repeats each row and adds Upload Status and Upload Error columns; a
		// successful row has no error field, and a failed row lists its error ending with "; ".
		assertEquals("code,name,amount,Upload Status,Upload Error\r\nA1,Apple,\"1,234.50\",S\r\nA2,,3,F,Name:Cannot be blank.; \r\n",
			http.send("GET", "upload/return/" + lCsvUpload.get("id"), null, "loginKey", lKey).body());

		XSSFWorkbook lWorkbook = new XSSFWorkbook();
		Sheet lSheet = lWorkbook.createSheet();
		Object[][] lRows = { { "code", "name", "amount" }, { "A1", "Apricot", 5 }, { "B1", "Banana", 2.5 } };
		for(int lPtr = 0; lPtr < lRows.length; lPtr++)
		{
			Row lRow = lSheet.createRow(lPtr);
			for(int lCol = 0; lCol < 3; lCol++)
			{
				// Non-text values are written as doubles, so 5 is stored as a numeric cell and is
				// returned as "5".
				if(lRows[lPtr][lCol] instanceof String) lRow.createCell(lCol).setCellValue((String) lRows[lPtr][lCol]);
				else lRow.createCell(lCol).setCellValue(((Number) lRows[lPtr][lCol]).doubleValue());
			}
		}
		// A formula whose result is text is read as that text
		lSheet.getRow(2).getCell(1).setCellFormula("\"Ban\"&\"ana\"");
		// Evaluating the workbook stores the formula's cached result, so a reader that takes
		// cached values sees "Banana".
		lWorkbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		ByteArrayOutputStream lExcel = new ByteArrayOutputStream();
		lWorkbook.write(lExcel);
		Map<String, Object> lExcelUpload = finished(json(upload("upload/data/gendataxls", "items.xlsx", lExcel.toByteArray(), lKey)).get("id"), lKey);
		// The return file is CSV even for an .xlsx upload.
		assertEquals(List.of("Uploaded Successfully", 2, "RTN_items.csv"), List.of(lExcelUpload.get("status"), lExcelUpload.get("successCount"), lExcelUpload.get("returnFileName")));
		assertEquals("code,name,amount,Upload Status,Upload Error\r\nA1,Apricot,5,S\r\nB1,Banana,2.5,S\r\n",
			http.send("GET", "upload/return/" + lExcelUpload.get("id"), null, "loginKey", lKey).body());
		// A1 already came from the CSV upload, so this upload updated it (name now Apricot) and
		// set an updater; B1 is new and has none.
		assertEquals(List.of("A1 Apricot 5 1", "B1 Banana 2.5 null"), rows("SELECT GDCode, GDName, GDAmount, GDRecordUpdator FROM gendata ORDER BY GDCode"));

		// The date range is wide enough to hold every upload; the list is expected newest first,
		// with the Excel upload ahead of the CSV one.
		String lFilter = "{\"fromDate\":\"01-Jan-2000 00:00:00\",\"toDate\":\"31-Dec-2999 00:00:00\"}";
		List<Map<String, Object>> lList = (List<Map<String, Object>>) new JsonSlurper().parseText(http.send("POST", "upload/all", lFilter, "loginKey", lKey).body());
		assertEquals(List.of(lExcelUpload.get("id"), lCsvUpload.get("id")), List.of(lList.get(0).get("id"), lList.get(1).get("id")));
		// The upload page and the handler list are served without a key.
		assertTrue(http.send("GET", "upload", null).body().contains("filecontent"));
		assertTrue(http.send("GET", "uploadgenlist", null).body().contains("\"key\":\"gendataxls\""));
	}

	@Test
	public void dataUploadNeedsTheTypesKey() throws Exception
	{
		// `nokeys` has no keys, so even an upload with a single header line is refused before
		// processing.
		TestServer.addUser(TestServer.newUser("nokeys"));
		assertEquals("{\"code\":400,\"messages\":[\"Access Denied.\"]}", upload("upload/data/gendata", "items.csv", "code\r\n".getBytes(), login("nokeys", "Secret@12")).body());
	}

	@Test
	public void failedStoreFailsTheUpload() throws Exception
	{
		String lKey = login("admin", "Admin@123");
		try(Connection lConnection = DBHelper.getInstance().getConnection())
		{
			// Registers a "nostore" upload type whose handler is `NoStoreUploader`; the registry
			// reload below is needed before the new type can be used.
			lConnection.createStatement().executeUpdate("INSERT INTO registryentryvalues VALUES (90, 32, 'nostore', 9, 'handler=" + NoStoreUploader.class.getName() + "', 0, CURRENT_TIMESTAMP, NULL, NULL, 1)");
		}
		http.send("GET", "registry/reload", null, "loginKey", lKey);
		// The upload's status is "Failed" because the handler's store table does not exist in the
		// schema.
		assertEquals("Failed", json(upload("upload/data/nostore", "items.txt", "A1".getBytes(), lKey)).get("status"));
	}

	/**
	 * Keeps its files in table FileData_nostore, which the schema does not have.
	 */
	public static class NoStoreUploader extends BaseFileUploader
	{
		/**
		 * The store name "nostore" is what sends the files to the missing table.
		 */
		@Override
		public String getFileStore()
		{
			return "nostore";
		}

		@Override
		public boolean isSecure()
		{
			return false;
		}
	}

	/**
	 * Posts the credentials as JSON and returns the session key; the login and password are
	 * inserted into the JSON without escaping.
	 */
	private String login(String pLogin, String pPassword) throws Exception
	{
		return (String) http.json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"" + pLogin + "\",\"password\":\"" + pPassword + "\"}").get("loginKey");
	}

	private static Map<String, Object> json(HttpResponse<String> pResponse)
	{
		return (Map<String, Object>) new JsonSlurper().parseText(pResponse.body());
	}

	private static HttpResponse<String> upload(String pPath, String pFileName, byte[] pContents, String pKey) throws Exception
	{
		// The boundary includes `System.nanoTime()` so it is unlikely to appear inside the file
		// bytes.
		String lBoundary = "boundary" + System.nanoTime();
		byte[] lHead = ("--" + lBoundary + "\r\nContent-Disposition: form-data; name=\"filecontent\"; filename=\"" + pFileName + "\"\r\n\r\n").getBytes();
		// `TestServer.start()` returns the base URL that the path is appended to.
		HttpRequest lRequest = HttpRequest.newBuilder(URI.create(TestServer.start() + pPath)).header("loginKey", pKey)
			.header("Content-Type", "multipart/form-data; boundary=" + lBoundary)
			.POST(HttpRequest.BodyPublishers.ofByteArrays(List.of(lHead, pContents, ("\r\n--" + lBoundary + "--\r\n").getBytes()))).build();
		return HttpClient.newHttpClient().send(lRequest, HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The upload's status and counts once its records are processed (in the background).
	 */
	private Map<String, Object> finished(Object pId, String pKey) throws Exception
	{
		Map<String, Object> lUpload = null;
		// Polls up to 50 times at 200 ms, about 10 seconds, while there is no answer yet or the
		// status is "Pending"; the last answer is returned even if it is still pending.
		for(int lTry = 0; lTry < 50 && (lUpload == null || "Pending".equals(lUpload.get("status"))); lTry++)
		{
			Thread.sleep(200);
			lUpload = http.json("GET", "upload/data/" + pId, null, "loginKey", pKey);
		}
		return lUpload;
	}

	private static List<String> rows(String pSql) throws Exception
	{
		List<String> lRows = new ArrayList<String>();
		try(Connection lConnection = DBHelper.getInstance().getConnection(); ResultSet lResultSet = lConnection.createStatement().executeQuery(pSql))
		{
			while(lResultSet.next())
			{
				// The first four columns are joined with spaces; an SQL NULL appears as "null"
				// because `getString` returns null.
				lRows.add(lResultSet.getString(1) + " " + lResultSet.getString(2) + " " + lResultSet.getString(3) + " " + lResultSet.getString(4));
			}
		}
		return lRows;
	}
}
