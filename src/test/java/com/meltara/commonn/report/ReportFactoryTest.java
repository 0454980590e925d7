/*
 * Runs the "messages" report against the test server's database. The test inserts message rows,
 * filters them by template and status, and renders them as CSV. It also checks that
 * `ReportFactory` refuses a user without the report's key, a null user and an unknown report id.
 * `TestServer.start()` runs first, before the in-memory tables and the database are read.
 */
package com.meltara.commonn.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.messaging.bean.MessageDataBean;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.TestServer;
import com.meltara.commonn.user.bean.AppUserBean;
import com.meltara.commonn.user.bean.IAppUserBean;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReportFactoryTest
{
	@Test
	void messagesReportListsRowsByFiltersOnlyForUsersWithItsKey() throws Exception
	{
		TestServer.start();
		// The user with id 1 is read from the in-memory user table and used as the admin.
		IAppUserBean lAdmin = (IAppUserBean) MemoryDBManager.getInstance().getTable(IAppUserBean.ENTITY_NAME).selectSingleRow(IAppUserBean.f_Id, new Long[] {1L});
		DefaultHandler lHandler = ReportFactory.getInstance().getHandler("messages", lAdmin);
		try(Connection lConnection = DBHelper.getInstance().getConnection())
		{
			// One sent and one failed row share a template, so a status filter picks out exactly
			// one of them.
			for(String lStatus : new String[] {MessageDataBean.STATUS_SENT, MessageDataBean.STATUS_FAILED})
			{
				MessageDataBean lBean = new MessageDataBean();
				lBean.setType(MessageDataBean.TYPE_EMAIL);
				lBean.setReferenceKey("report@localhost");
				lBean.setTemplate("ReportTest");
				lBean.setStatus(lStatus);
				lBean.setRecordCreator(0L);
				new GenericDAO<MessageDataBean>(MessageDataBean.class).insert(lConnection, lBean);
			}
			List<Object[]> lRows = lHandler.getData(lConnection, Map.of("template", "ReportTest", "status", "F"), lAdmin);
			assertEquals(1, lRows.size());
			// Index 0 is the generated id, so `subList(1, 5)` is [type, referenceKey, template,
			// status].
			assertEquals(Arrays.asList("E", "report@localhost", "ReportTest", "F"), Arrays.asList(lRows.get(0)).subList(1, 5));
			// Without the status filter, both rows of the template are returned.
			assertEquals(2, lHandler.getData(lConnection, Map.of("template", "ReportTest"), lAdmin).size());
		}
		// An `AppUserBean` with nothing set and a null user both get "Access Denied."; only a
		// known user with an unknown report id gets the "Invalid report id" message.
		assertEquals("Access Denied.", assertThrows(CommonBusinessException.class, () -> ReportFactory.getInstance().getHandler("messages", new AppUserBean())).getMessage());
		assertEquals("Access Denied.", assertThrows(CommonBusinessException.class, () -> ReportFactory.getInstance().getHandler("messages", null)).getMessage());
		assertEquals("Invalid report id nosuchreport", assertThrows(CommonBusinessException.class, () -> ReportFactory.getInstance().getHandler("nosuchreport", lAdmin)).getMessage());
	}

	@Test
	void csvQuotesValuesWithCommasAndEndsLinesOnTheLastValue() throws Exception
	{
		TestServer.start();
		IAppUserBean lAdmin = (IAppUserBean) MemoryDBManager.getInstance().getTable(IAppUserBean.ENTITY_NAME).selectSingleRow(IAppUserBean.f_Id, new Long[] {1L});
		DefaultHandler lHandler = ReportFactory.getInstance().getHandler("messages", lAdmin);
		MessageDataBean lBean = new MessageDataBean();
		lBean.setType(MessageDataBean.TYPE_EMAIL);
		lBean.setReferenceKey("Doe, Jane <jane@localhost>");
		lBean.setTemplate("CsvTest");
		lBean.setStatus(MessageDataBean.STATUS_SENT);
		lBean.setRecordCreator(0L);
		try(Connection lConnection = DBHelper.getInstance().getConnection())
		{
			new GenericDAO<MessageDataBean>(MessageDataBean.class).insert(lConnection, lBean);
			// The header comes first, the reference key is quoted because of its comma, and the
			// unset Count and RecordTime leave the row ending in ",," with no line end.
			assertEquals("Id,Type,ReferenceKey,Template,Status,Count,RecordTime\r\n" + lBean.getId() + ",E,\"Doe, Jane <jane@localhost>\",CsvTest,S,,",
				lHandler.getCsv(lConnection, Map.of("template", "CsvTest"), lAdmin));
		}
		// Formatting the same bean for two named columns gives just that quoted value and the
		// template, with no header line.
		assertEquals("\"Doe, Jane <jane@localhost>\",CsvTest", lHandler.getBeanMeta().formatBeansAsCsv(List.of(lBean), null, List.of("referenceKey", "template"), true, false));
	}
}
