/*
 * Exercises registry and reference-code administration over HTTP. The tests edit entries,
 * structures and list rows, and confirm each change through `RegistryHelper` or the values
 * endpoint. Direct table changes only show after a reload. Registry values that other tests depend
 * on are restored at the end, and a ref code row is removed by SQL. The last test checks refusals
 * for a non-admin user and validation messages for the admin.
 */
package com.meltara.commonn.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.TestHttp;
import com.meltara.commonn.TestServer;

import groovy.json.JsonSlurper;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The registry and reference-code administration over HTTP, as the seeded admin and as a user who is not a platform admin.
 */
public class RegistryAdminTest
{
	@Test
	public void registryJobs() throws Exception
	{
		TestHttp lHttp = new TestHttp();
		String lKey = login(lHttp, "admin", "Admin@123");
		// The registry page is served without a key and refers to its list endpoint.
		assertTrue(lHttp.send("GET", "registry", null).body().contains("registry/all"));

		// Entry 13 is a structure; its column names come from `cols` and its single row of values
		// from `rows`.
		Map<String, Object> lEntry = lHttp.json("GET", "registry/13", null, "loginKey", lKey);
		assertEquals("[mincount, maxcount, enableserververification]", names((List<Map<String, Object>>) lEntry.get("cols")));
		assertEquals("[{vals=[0, 999, true]}]", lEntry.get("rows").toString());
		// The structure members of node 1 are left out of the list.
		assertEquals("[[13,\"server.login.questioncounts\"]]", lHttp.send("POST", "registry/all", "{\"name\":\"questioncounts\",\"columnNames\":[\"id\",\"name\"]}", "loginKey", lKey).body());

		// A PUT names the entry with `reId` and each field by its column name; the new value is
		// readable from `RegistryHelper` straight away.
		assertEquals(204, lHttp.send("PUT", "registry", "{\"reId\":\"22\",\"oldlogininvalid\":\"Wrong old login\"}", "loginKey", lKey).statusCode());
		assertEquals("Wrong old login", RegistryHelper.getInstance().getString("server.login.oldlogininvalid"));
		assertEquals(204, lHttp.send("PUT", "registry", "{\"reId\":\"13\",\"mincount\":\"1\",\"maxcount\":\"5\",\"enableserververification\":\"true\"}", "loginKey", lKey).statusCode());
		// A numeric structure value sent as the text "5" is read back as the `Long` 5.
		assertEquals(5L, RegistryHelper.getInstance().getStructure("server.login.questioncounts").get("maxcount"));
		// Entry 41 is a list; `seqNo` 3 adds a third row, which is why index 2 is read.
		assertEquals(204, lHttp.send("PUT", "registry", "{\"reId\":\"41\",\"seqNo\":\"3\",\"actiongroupid\":\"3\",\"actiongroupname\":\"Tests\"}", "loginKey", lKey).statusCode());
		assertEquals("Tests", RegistryHelper.getInstance().getStructureList("common.admin.actiongrouplist")[2].get("actiongroupname"));

		List<Map<String, Object>> lRows = (List<Map<String, Object>>) lHttp.json("GET", "registry/41", null, "loginKey", lKey).get("rows");
		assertEquals("[3, 3, Tests]", lRows.get(2).get("vals").toString());
		// A list row is deleted by entry id plus row id, and the list goes back to 2 rows.
		assertEquals(204, lHttp.send("DELETE", "registry/41/" + lRows.get(2).get("id"), null, "loginKey", lKey).statusCode());
		assertEquals(2, RegistryHelper.getInstance().getStructureList("common.admin.actiongrouplist").length);

		// A direct table update is not seen by `RegistryHelper` until `registry/reload` is called.
		execute("UPDATE registryentries SET REValue = ? WHERE REId = ?", "Invalid Old Login Id/Password", 22L);
		assertEquals(204, lHttp.send("GET", "registry/reload", null, "loginKey", lKey).statusCode());
		assertEquals("Invalid Old Login Id/Password", RegistryHelper.getInstance().getString("server.login.oldlogininvalid"));
		// Restores entry 13 to the seeded 0, 999 and true for other tests.
		lHttp.send("PUT", "registry", "{\"reId\":\"13\",\"mincount\":\"0\",\"maxcount\":\"999\",\"enableserververification\":\"true\"}", "loginKey", lKey);
	}

	@Test
	public void refCodeJobs() throws Exception
	{
		TestHttp lHttp = new TestHttp();
		String lKey = login(lHttp, "admin", "Admin@123");
		assertTrue(lHttp.send("GET", "refcodevalue", null).body().contains("refcodevalue/all"));
		// `new=true` and `id=12` are written into the page script as the new flag and the record
		// to modify.
		assertTrue(lHttp.send("GET", "refcodevalue?new=true", null).body().contains("const lNew = true;"));
		assertTrue(lHttp.send("GET", "refcodevalue?id=12", null).body().contains("const lModify = [12];"));
		assertTrue(lHttp.send("GET", "refcodevalue/all", null, "loginKey", lKey).body().contains("{\"text\":\"SECURITY_QUESTION\",\"value\":2,\"desc\":\"Security questions\"}"));

		assertEquals(204, lHttp.send("POST", "refcodevalue", "{\"RECId\":2,\"value\":\"FIRSTCAR\",\"desc\":\"Your first car?\"}", "loginKey", lKey).statusCode());
		// With `columnNames` [id, value], the values of type 2 come back in order; the new
		// FIRSTCAR is fourth, at index 3.
		List<List<Object>> lValues = (List<List<Object>>) new JsonSlurper().parseText(lHttp.send("POST", "refcodevalue/all", "{\"RECId\":2,\"columnNames\":[\"id\",\"value\"]}", "loginKey", lKey).body());
		assertEquals("[FIRSTPET, BIRTHCITY, FIRSTSCHOOL, FIRSTCAR]", lValues.stream().map(pRow -> pRow.get(1)).toList().toString());
		Object lId = lValues.get(3).get(0);
		assertTrue(values(lHttp, lKey).contains("{\"text\":\"Your first car?\",\"value\":\"FIRSTCAR\"}"));

		// The update body carries `recordVersion` 1.
		String lUpdate = "{\"id\":" + lId + ",\"RECId\":2,\"value\":\"FIRSTCAR\",\"desc\":\"Your first car's make?\",\"recordVersion\":1}";
		assertEquals(204, lHttp.send("PUT", "refcodevalue", lUpdate, "loginKey", lKey).statusCode());
		assertTrue(values(lHttp, lKey).contains("Your first car's make?"));
		// Sending the same body again, still with `recordVersion` 1, is answered with "Record Not
		// Found."
		assertEquals("{\"code\":400,\"messages\":[\"Record Not Found.\"]}", lHttp.send("PUT", "refcodevalue", lUpdate, "loginKey", lKey).body());

		// A change made in the table shows in the values only after `refcodevalue/reload`.
		execute("UPDATE refcodevalues SET RCVDesc = ? WHERE RCVId = ?", "Changed in the table", lId);
		assertEquals(204, lHttp.send("GET", "refcodevalue/reload", null, "loginKey", lKey).statusCode());
		assertTrue(values(lHttp, lKey).contains("Changed in the table"));

		assertEquals(204, lHttp.send("DELETE", "refcodevalue/" + lId, null, "loginKey", lKey).statusCode());
		assertFalse(values(lHttp, lKey).contains("FIRSTCAR"));
		// The audit table holds one row for each action, insert, update and delete, in time order.
		assertEquals("[I, U, D]", query("SELECT Action FROM refcodevalues_A WHERE RCVId = ? ORDER BY ActionTime", lId).toString());
		// A delete leaves the row with record version 0; other tests read the table as seeded.
		execute("DELETE FROM refcodevalues WHERE RCVId = ?", lId);
	}

	@Test
	public void savedSettingAppliesToTheNextLogin() throws Exception
	{
		// `onechance` starts with no failed attempts.
		TestServer.addUser(TestServer.newUser("onechance"));
		TestHttp lHttp = new TestHttp();
		String lKey = login(lHttp, "admin", "Admin@123");
		// With `maxfailedattempts` set to 1 and reloaded, the first wrong password disables the
		// user.
		assertEquals(204, lHttp.send("PUT", "registry", "{\"reId\":\"12\",\"maxfailedattempts\":\"1\"}", "loginKey", lKey).statusCode());
		assertEquals(204, lHttp.send("GET", "registry/reload", null, "loginKey", lKey).statusCode());
		try
		{
			String lWrong = "{\"domain\":\"GLOBAL\",\"login\":\"onechance\",\"password\":\"wrong\"}";
			assertEquals("User has been disabled due to incorrect login attempts", lHttp.json("POST", "login", lWrong).get("reason"));
		}
		finally
		{
			// Puts the limit back to 3 and reloads, even if the assertion failed.
			lHttp.send("PUT", "registry", "{\"reId\":\"12\",\"maxfailedattempts\":\"3\"}", "loginKey", lKey);
			lHttp.send("GET", "registry/reload", null, "loginKey", lKey);
		}
	}

	@Test
	public void refusals() throws Exception
	{
		TestServer.addUser(TestServer.newUser("notadmin"));
		TestHttp lHttp = new TestHttp();
		String lKey = login(lHttp, "notadmin", "Secret@12");
		String lDenied = "{\"code\":400,\"messages\":[\"Access Denied.\"]}";
		// A user who is not a platform admin gets 400 with "Access Denied." for registry and ref
		// code changes alike.
		HttpResponse<String> lAnswer = lHttp.send("PUT", "registry", "{\"reId\":\"22\",\"oldlogininvalid\":\"x\"}", "loginKey", lKey);
		assertEquals(400, lAnswer.statusCode());
		assertEquals(lDenied, lAnswer.body());
		assertEquals(lDenied, lHttp.send("DELETE", "refcodevalue/11", null, "loginKey", lKey).body());

		String lAdminKey = login(lHttp, "admin", "Admin@123");
		// A value of one space counts as blank.
		lAnswer = lHttp.send("POST", "refcodevalue", "{\"RECId\":2,\"value\":\" \"}", "loginKey", lAdminKey);
		assertEquals(400, lAnswer.statusCode());
		assertEquals("{\"code\":400,\"messages\":[\"Value: Cannot be blank.\"]}", lAnswer.body());
		// a structure value may not hold its separator ^, and a multi value entry has no row to delete without a revId
		assertEquals("{\"code\":400,\"messages\":[\"actiongroupname: Cannot contain ^\"]}",
			lHttp.send("PUT", "registry", "{\"reId\":\"41\",\"seqNo\":\"9\",\"actiongroupid\":\"9\",\"actiongroupname\":\"Sales^Marketing\"}", "loginKey", lAdminKey).body());
		assertEquals("{\"code\":400,\"messages\":[\"Record Not Found.\"]}", lHttp.send("DELETE", "registry/19/-1", null, "loginKey", lAdminKey).body());
	}

	private static String login(TestHttp pHttp, String pLogin, String pPassword) throws Exception
	{
		return (String) pHttp.json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"" + pLogin + "\",\"password\":\"" + pPassword + "\"}").get("loginKey");
	}

	private static String names(List<Map<String, Object>> pColumns)
	{
		return pColumns.stream().map(pColumn -> pColumn.get("name")).toList().toString();
	}

	private static String values(TestHttp pHttp, String pKey) throws Exception
	{
		return pHttp.send("GET", "refcodevalue/values/SECURITY_QUESTION", null, "loginKey", pKey).body();
	}

	private static void execute(String pSql, Object... pParameters) throws Exception
	{
		try(Connection lConnection = DBHelper.getInstance().getConnection(); PreparedStatement lStatement = lConnection.prepareStatement(pSql))
		{
			// JDBC parameters are 1-based, hence `lPtr + 1`.
			for(int lPtr = 0; lPtr < pParameters.length; lPtr++)
			{
				lStatement.setObject(lPtr + 1, pParameters[lPtr]);
			}
			lStatement.executeUpdate();
		}
	}

	/**
	 * Returns the first column of every row for one bound parameter; an empty result gives an
	 * empty list.
	 */
	private static List<Object> query(String pSql, Object pParameter) throws Exception
	{
		List<Object> lResult = new ArrayList<Object>();
		try(Connection lConnection = DBHelper.getInstance().getConnection(); PreparedStatement lStatement = lConnection.prepareStatement(pSql))
		{
			lStatement.setObject(1, pParameter);
			try(ResultSet lResultSet = lStatement.executeQuery())
			{
				while(lResultSet.next())
				{
					lResult.add(lResultSet.getObject(1));
				}
			}
		}
		return lResult;
	}
}
