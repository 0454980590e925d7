/*
 * Each test builds a fresh named MemoryTable through table() and registers it with
 * MemoryDBManager, so calls that go through a connection can find it by that name. The first test
 * looks rows up through the unique and non-unique indexes. The other two tests turn auto-commit
 * off on an ExecutionContext, change, add and delete rows through its connection, and then check
 * what rollback or commit leaves in the table.
 */
package com.meltara.common.memdb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.commonn.ExecutionContext;

/**
 * Indexes, rollback and commit over rows of RefCodeValuesBean; the tables have names of their own, apart from the application's.
 */
public class MemoryDBTest
{
	/**
	 * Shared by every test. Each table() call overwrites slots 1 to 3 with the rows of the table
	 * it just built, and slot 0 stays null.
	 */
	private static final RefCodeValuesBean[] rows = new RefCodeValuesBean[4];

	private static RefCodeValuesBean row(Long pId, Long pRECId)
	{
		RefCodeValuesBean lRow = new RefCodeValuesBean();
		lRow.setId(pId);
		lRow.setRECId(pRECId);
		// "x" is the starting value that the rollback test expects to get back.
		lRow.setValue("x");
		return lRow;
	}

	/** Columns: 0 id, 1 RECId. */
	private static MemoryTable table(String pName)
	{
		MemoryTable lTable = new MemoryTable(pName, RefCodeValuesBean.class);
		lTable.addIndex("Id", true, new int[] { 0 });
		lTable.addIndex("RECId", false, new int[] { 1 });
		lTable.addIndex("RECIdId", true, new int[] { 1, 0 });
		rows[1] = row(3L, 20L);
		rows[2] = row(1L, 10L);
		rows[3] = row(2L, 10L);
		// The fourth row repeats Id 3, which the unique "Id" index already holds for rows[1].
		// addRows does not throw here, and the later lookups show the table keeping only three
		// rows, with Id 3 still mapping to rows[1].
		lTable.addRows(List.of(rows[1], rows[2], rows[3], row(3L, 30L)));
		MemoryDBManager.getInstance().addDistributedTable(lTable, true);
		return lTable;
	}

	@Test
	void indexesFindTheStoredRows() throws Exception
	{
		MemoryTable lTable = table("Lookup");
		assertSame(rows[2], lTable.selectSingleRow("Id", new Long[] { 1L }));
		// A row bean can serve as the key: its indexed columns supply the values, so row(3, null)
		// looks up Id 3.
		assertSame(rows[1], lTable.selectSingleRow("Id", row(3L, null)));
		assertNull(lTable.selectSingleRow("Id", new Long[] { 9L }));
		assertEquals(List.of(rows[2], rows[3]), lTable.selectRow("RECId", new Long[] { 10L }));
		assertTrue(lTable.selectRow("RECId", new Long[] { 99L }).isEmpty());
		assertSame(rows[3], lTable.selectSingleRow("RECIdId", new Long[] { 10L, 2L }));
		// Listing by the primary key index gives ids 1, 2, 3 in order, which is rows[2], rows[3],
		// rows[1].
		assertEquals(List.of(rows[2], rows[3], rows[1]), lTable.selectAllRows(lTable.getPrimaryKeyIndex()));
		// Unlike the bulk addRows, adding a duplicate Id through a connection is refused.
		assertThrows(MemoryDBException.class, () -> MemoryDBManager.getInstance().getConnection().addRow("Lookup", row(1L, 40L)));
		assertThrows(MemoryDBException.class, () -> lTable.selectRow("Missing", new Long[] { 1L }));
	}

	@Test
	void rollbackRestoresChangedAddedAndDeletedRows() throws Exception
	{
		MemoryTable lTable = table("Rollback");
		ExecutionContext lContext = new ExecutionContext(null);
		// With auto-commit off, the connection records what it changes so that the context can
		// undo or keep it later.
		lContext.setAutoCommit(false);
		MemoryDBConnection lConnection = lContext.getMemoryDBConnection();
		((RefCodeValuesBean) lConnection.selectSingleRowForUpdate("Rollback", "Id", new Long[] { 1L })).setValue("changed");
		Vector<IMemoryTableRow> lForUpdate = lConnection.selectRowForUpdate("Rollback", "RECId", row(null, 10L));
		assertEquals(2, lForUpdate.size());
		// rows[2] was selected for update twice, through "Id" and then through "RECId". Rollback
		// still brings back "x", so the state saved on the first selection is the one restored.
		rows[2].setValue("changed again");
		lConnection.addRow("Rollback", row(4L, 40L));
		// The non-unique index removes both rows with RECId 10 at once.
		lConnection.deleteRow("Rollback", "RECId", new Long[] { 10L });
		assertTrue(lTable.selectRow("RECId", new Long[] { 10L }).isEmpty());
		lContext.rollback();
		assertEquals("x", rows[2].getValue());
		assertNull(lTable.selectSingleRow("Id", new Long[] { 4L }));
		Vector<RefCodeValuesBean> lGroup = lTable.selectRow("RECId", new Long[] { 10L });
		assertTrue(lGroup.size() == 2 && lGroup.contains(rows[2]) && lGroup.contains(rows[3]));
	}

	@Test
	void commitIsKeptAndDeletingNothingIsANoOp() throws Exception
	{
		MemoryTable lTable = table("Commit");
		ExecutionContext lContext = new ExecutionContext(null);
		lContext.setAutoCommit(false);
		MemoryDBConnection lConnection = lContext.getMemoryDBConnection();
		((RefCodeValuesBean) lConnection.selectSingleRowForUpdate("Commit", "Id", new Long[] { 1L })).setValue("changed");
		lConnection.addRow("Commit", row(4L, 40L));
		lConnection.deleteRow("Commit", "Id", new Long[] { 2L });
		// Deleting a key that matches nothing is accepted without an exception.
		lConnection.deleteRow("Commit", "Id", new Long[] { 99L });
		lContext.commit();
		// After commit there is nothing left to undo, so this rollback must leave all three
		// changes in place.
		lContext.rollback();
		assertEquals("changed", rows[2].getValue());
		assertNotNull(lTable.selectSingleRow("Id", new Long[] { 4L }));
		assertNull(lTable.selectSingleRow("Id", new Long[] { 2L }));
	}
}
