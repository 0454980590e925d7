/*
 * Exercises role management end to end against a running test server: an admin saves and validates
 * roles, a user holding a role logs in and reads through it, and deactivating the role by the
 * admin ends that user's session on its next request. Tests in the first method depend on each
 * other in order, since each later step uses the role id and login key found earlier. Two private
 * helpers parse JSON row lists and read the role's audit trail directly from the database.
 */
package com.meltara.commonn.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.CommonAppConstants;
import com.meltara.commonn.TestHttp;
import com.meltara.commonn.TestServer;
import com.meltara.commonn.user.bean.AppUserBean;
import com.meltara.commonn.user.bean.RoleMasterBean;

import groovy.json.JsonSlurper;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Roles over HTTP: managed by the admin, applied to a user of type USER from the next request on.
 */
public class RoleTest
{
	/**
	 * Admin credentials as alternating names and values, passed as the trailing arguments of every
	 * admin call.
	 */
	private static final String[] ADMIN = { "domain", "GLOBAL", "login", "admin", "password", "Admin@123" };

	@Test
	public void savedRolesApplyToTheNextRequest() throws Exception
	{
		TestHttp lAdmin = new TestHttp();
		assertEquals(204, lAdmin.send("POST", "role", "{\"name\":\"Viewers\",\"userTypeList\":[\"USER\"],\"actionList\":[1],\"active\":\"Y\"}", ADMIN).statusCode());
		// Action 2 is not allowed for user type USER, so the save is rejected with that message
		// instead of a 204.
		assertEquals(List.of("Action 2 is not eligible for user types"),
			lAdmin.json("POST", "role", "{\"name\":\"Managers\",\"userTypeList\":[\"USER\"],\"actionList\":[2],\"active\":\"Y\"}", ADMIN).get("messages"));
		// A plain string where a list is expected gives both the type message and the minimum-size
		// message.
		assertEquals(List.of("UserTypeList: List of values expected", "UserTypeList: No of items in the list should be greater than or equal to 1"),
			lAdmin.json("POST", "role", "{\"name\":\"Managers\",\"userTypeList\":\"USER\",\"actionList\":[1],\"active\":\"Y\"}", ADMIN).get("messages"));
		// Each row holds the requested columns in the order given, so index 0 is the id.
		List<List<Object>> lFound = list(lAdmin.send("POST", "role/all", "{\"name\":\"Viewers\",\"columnNames\":[\"id\",\"userTypeList\",\"actionList\",\"active\"]}", ADMIN));
		Long lId = ((Number) lFound.get(0).get(0)).longValue();
		// The id is compared as an int because JsonSlurper parses small numbers as Integer; active
		// is sent as Y but listed as Yes.
		assertEquals(List.of(List.of(lId.intValue(), List.of("USER"), List.of(1), "Yes")), lFound);
		AppUserBean lViewerBean = TestServer.newUser("viewer");
		lViewerBean.setRmIdList(List.of(lId));
		TestServer.addUser(lViewerBean);

		TestHttp lViewer = new TestHttp();
		Map<String, Object> lLogin = lViewer.json("POST", "login", "{\"domain\":\"GLOBAL\",\"login\":\"viewer\",\"password\":\"Secret@12\"}");
		String lKey = (String) lLogin.get("loginKey");
		// Action 1 alone grants the role-view key and the single Roles menu item below.
		assertEquals(Map.of("role-view", 1), lLogin.get("secKeys"));
		assertEquals("[{id=1, label=Administration, items=[{action=role, id=11, label=Roles}]}]", ((Map<String, Object>) lLogin.get("menu")).get("items").toString());
		List<List<Object>> lRows = list(lViewer.send("POST", "role/all", "{\"columnNames\":[\"name\",\"userTypeList\"]}", "loginKey", lKey));
		// The viewer sees only roles whose type list is exactly USER, so no ADMIN role appears.
		assertTrue(lRows.contains(List.of("Viewers", List.of("USER"))) && lRows.stream().allMatch(pRow -> pRow.get(1).equals(List.of("USER"))));
		// Asking for text/plain turns the same listing into a CSV attachment whose first line is
		// the column label.
		HttpResponse<String> lCsv = lViewer.send("POST", "role/all", "{\"columnNames\":[\"name\"]}", "Content-Type", "text/plain", "loginKey", lKey);
		assertEquals("attachment; filename = roles.csv", lCsv.headers().firstValue("content-disposition").get());
		assertTrue(lCsv.body().startsWith("Name\r\n") && lCsv.body().contains("Viewers") && !lCsv.body().contains("ADMIN"));
		assertEquals(lCsv.body(), lViewer.send("POST", "role/rolesReport", "{\"columnNames\":[\"name\"]}", "loginKey", lKey).body());
		assertEquals("Viewers", lViewer.json("GET", "role/" + lId, null, "loginKey", lKey).get("name"));

		// recordVersion 1 matches the version from the insert; active N deactivates the role.
		String lVersion = "{\"id\":" + lId + ",\"recordVersion\":1,\"name\":\"Viewers\",\"userTypeList\":[\"USER\"],\"actionList\":[1],\"active\":\"N\"}";
		assertEquals(204, lAdmin.send("PUT", "role", lVersion, ADMIN).statusCode());
		// Audit rows: insert at version 1, then update at version 2.
		assertEquals("I1 U2", audit(lId));
		HttpResponse<String> lDenied = lViewer.send("GET", "role/" + lId, null, "loginKey", lKey);
		// The status is 401 while the body reports code 400; both are asserted as they stand.
		assertEquals(401, lDenied.statusCode());
		assertEquals("{\"code\":400,\"messages\":[\"Access Denied.\"]}", lDenied.body());
		// Denial also removed the viewer's session, so the key no longer resolves.
		assertEquals(List.of("Session does not exist."), lViewer.json("GET", "logindetails/" + lKey, null).get("messages"));
	}

	@Test
	public void actionsByUserTypeAndPage() throws Exception
	{
		TestHttp lAdmin = new TestHttp();
		assertEquals("[{\"grpId\":1,\"grpName\":\"Administration\",\"actions\":[{\"name\":\"View roles\",\"id\":1}]}]", lAdmin.send("GET", "role/actions?ut=USER", null, ADMIN).body());
		String lAll = lAdmin.send("GET", "role/actions?ut=ADMIN", null, ADMIN).body();
		assertTrue(lAll.contains("\"grpName\":\"Uploads\"") && lAll.contains("{\"name\":\"Upload data\",\"id\":6}"));
		// These page requests send no credentials and check only the script constants rendered
		// from the query string.
		assertTrue(lAdmin.send("GET", "role?new=true", null).body().contains("const lNew = true;"));
		assertTrue(lAdmin.send("GET", "role?id=5", null).body().contains("const lModify = [5];"));
	}

	@Test
	public void rollbackRestoresTheActiveFlag()
	{
		RoleMasterBean lRole = new RoleMasterBean();
		lRole.setActive(CommonAppConstants.YesNo.Yes);
		// backup records the current Yes so that rollback can restore it after the change to No.
		lRole.backup();
		lRole.setActive(CommonAppConstants.YesNo.No);
		lRole.rollback();
		assertEquals(CommonAppConstants.YesNo.Yes, lRole.getActive());
	}

	private static List<List<Object>> list(HttpResponse<String> pResponse)
	{
		return (List<List<Object>>) new JsonSlurper().parseText(pResponse.body());
	}

	private static String audit(Long pRmId) throws Exception
	{
		// Concatenates action and version per audit row in version order, e.g. I,1 and U,2 give
		// "I1 U2"; with no rows the aggregate still returns one row, holding null.
		try(Connection lConnection = DBHelper.getInstance().getConnection();
			PreparedStatement lStatement = lConnection.prepareStatement("SELECT string_agg(Action || RMRecordVersion, ' ' ORDER BY RMRecordVersion) FROM rolemaster_A WHERE RMId = ?"))
		{
			lStatement.setLong(1, pRmId);
			try(ResultSet lResultSet = lStatement.executeQuery())
			{
				lResultSet.next();
				return lResultSet.getString(1);
			}
		}
	}
}
