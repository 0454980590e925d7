package com.meltara.common.memdb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.commonn.ExecutionContext;

public class MemoryDBTest
{
	/** Columns: 0 id, 1 group, 2 name. */
	static class Row implements IMemoryTableRow
	{
		Long id;
		String group, name, backupName;

		Row(long pId, String pGroup, String pName) { id = pId; group = pGroup; name = pName; }
		public String getEntityName() { return null; }
		public Object getColumnValue(String pColumnName) { return null; }
		public Object getColumnValue(int pColumnIndex) { return pColumnIndex == 0 ? id : pColumnIndex == 1 ? group : name; }
		public void backup() { backupName = name; }
		public void rollback() { if(backupName != null) name = backupName; }
		public void commit() { backupName = null; }
		public void fill(String pMessage, UserFormatsBean pUserFormatsBean) {}
		public String getAsString(UserFormatsBean pUserFormatsBean) { return null; }
	}

	private static final Row[] rows = new Row[4];

	private static MemoryTable table(String pName)
	{
		MemoryTable lTable = new MemoryTable(pName, Row.class);
		lTable.addIndex("Id", true, new int[] { 0 });
		lTable.addIndex("Group", false, new int[] { 1 });
		lTable.addIndex("GroupName", true, new int[] { 1, 2 });
		rows[1] = new Row(3, "b", "x");
		rows[2] = new Row(1, "a", "x");
		rows[3] = new Row(2, "a", "y");
		lTable.addRows(List.of(rows[1], rows[2], rows[3], new Row(3, "c", "dup")));
		MemoryDBManager.getInstance().addDistributedTable(lTable, true);
		return lTable;
	}

	@Test
	void indexesFindTheStoredRows() throws Exception
	{
		MemoryTable lTable = table("Lookup");
		assertSame(rows[2], lTable.selectSingleRow("Id", new Long[] { 1L }));
		assertSame(rows[1], lTable.selectSingleRow("Id", new Row(3, null, null)));
		assertNull(lTable.selectSingleRow("Id", new Long[] { 9L }));
		assertEquals(List.of(rows[2], rows[3]), lTable.selectRow("Group", new String[] { "a" }));
		assertTrue(lTable.selectRow("Group", new String[] { "z" }).isEmpty());
		assertSame(rows[3], lTable.selectSingleRow("GroupName", new String[] { "a", "y" }));
		assertEquals(List.of(rows[2], rows[3], rows[1]), lTable.selectAllRows(lTable.getPrimaryKeyIndex()));
		assertThrows(MemoryDBException.class, () -> MemoryDBManager.getInstance().getConnection().addRow("Lookup", new Row(9, "a", "x")));
		assertThrows(MemoryDBException.class, () -> lTable.selectRow("Missing", new Long[] { 1L }));
	}

	@Test
	void rollbackRestoresChangedAddedAndDeletedRows() throws Exception
	{
		MemoryTable lTable = table("Rollback");
		ExecutionContext lContext = new ExecutionContext(null);
		lContext.setAutoCommit(false);
		MemoryDBConnection lConnection = lContext.getMemoryDBConnection();
		((Row) lConnection.selectSingleRowForUpdate("Rollback", "Id", new Long[] { 1L })).name = "changed";
		Vector<IMemoryTableRow> lForUpdate = lConnection.selectRowForUpdate("Rollback", "Group", new Row(0, "a", null));
		assertEquals(2, lForUpdate.size());
		rows[2].name = "changed again";
		lConnection.addRow("Rollback", new Row(4, "d", "new"));
		lConnection.deleteRow("Rollback", "Group", new String[] { "a" });
		assertTrue(lTable.selectRow("Group", new String[] { "a" }).isEmpty());
		lContext.rollback();
		assertEquals("x", rows[2].name);
		assertNull(lTable.selectSingleRow("Id", new Long[] { 4L }));
		Vector<Row> lGroup = lTable.selectRow("Group", new String[] { "a" });
		assertTrue(lGroup.size() == 2 && lGroup.contains(rows[2]) && lGroup.contains(rows[3]));
	}

	@Test
	void commitIsKeptAndDeletingNothingIsANoOp() throws Exception
	{
		MemoryTable lTable = table("Commit");
		ExecutionContext lContext = new ExecutionContext(null);
		lContext.setAutoCommit(false);
		MemoryDBConnection lConnection = lContext.getMemoryDBConnection();
		((Row) lConnection.selectSingleRowForUpdate("Commit", "Id", new Long[] { 1L })).name = "changed";
		lConnection.addRow("Commit", new Row(4, "d", "new"));
		lConnection.deleteRow("Commit", "Id", new Long[] { 2L });
		lConnection.deleteRow("Commit", "Id", new Long[] { 99L });
		lContext.commit();
		lContext.rollback();
		assertEquals("changed", rows[2].name);
		assertNotNull(lTable.selectSingleRow("Id", new Long[] { 4L }));
		assertNull(lTable.selectSingleRow("Id", new Long[] { 2L }));
	}

	@Test
	void notificationReachesItsListenerAndTheLoader() throws Exception
	{
		StringBuilder lHeard = new StringBuilder();
		MemoryDBManager lManager = MemoryDBManager.getInstance();
		lManager.addNotificationListener("ReloadTest", () -> lHeard.append("listener "));
		lManager.setMemoryDBLoader(new IMemoryDBLoader()
		{
			public void loadTable(String pTableName, boolean pInitialLoad) {}
			public void notifyRecord(String pTableName, int pTransactionType, String pRecord) { lHeard.append("loader ").append(pTableName); }
		});
		lManager.notifyRecordDistributed("ReloadTest", 0, null);
		assertEquals("listener loader ReloadTest", lHeard.toString());
	}
}
