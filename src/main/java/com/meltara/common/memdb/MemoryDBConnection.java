/*
 * Wraps the manager's tables for one caller and resolves each table by name on every call. With
 * auto-commit on, adds, deletes and updates are final at once. With it off, the for-update selects
 * back up each returned row once, and addRow and deleteRow log what they did. rollbackTransaction
 * then restores the backups and undoes the log, while commitTransaction keeps the changes and
 * forgets both. Each connection holds its own backup set and log, so one connection's undo state
 * is separate from another's.
 */
package com.meltara.common.memdb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * One caller's view of the memory tables. Writes apply at once; with auto-commit off, rows selected for update are
 * backed up once and adds/deletes are logged, so rollbackTransaction restores the rows and undoes the log.
 */
public class MemoryDBConnection
{
	private final MemoryDBManager memoryDBManager;
	private boolean autoCommit = true;
	/**
	 * Identity-based, so two rows that are equal by equals are still tracked and backed up
	 * separately.
	 */
	private final Set<IMemoryTableRow> backedUpRows = Collections.newSetFromMap(new IdentityHashMap<IMemoryTableRow, Boolean>());
	private final List<Change> changes = new ArrayList<Change>();

//*************************************************************************************************************************************************************************

	MemoryDBConnection(MemoryDBManager pMemoryDBManager)
	{
		memoryDBManager = pMemoryDBManager;
	}

//*************************************************************************************************************************************************************************

	public void setAutoCommit(boolean pAutoCommit)
	{
		autoCommit = pAutoCommit;
	}

//*************************************************************************************************************************************************************************

	public IMemoryTableRow selectSingleRow(String pTableName, String pIndexName, IMemoryTableRow pProbe) throws MemoryDBException
	{
		return memoryDBManager.getTable(pTableName).selectSingleRow(pIndexName, pProbe);
	}

//*************************************************************************************************************************************************************************

	public IMemoryTableRow selectSingleRowForUpdate(String pTableName, String pIndexName, Object[] pKey) throws MemoryDBException
	{
		// The key array must list values in the index's column order.
		List<IMemoryTableRow> lRows = forUpdate(memoryDBManager.getTable(pTableName).find(pIndexName, pKey));
		return lRows.isEmpty() ? null : lRows.get(0);
	}

//*************************************************************************************************************************************************************************

	public Vector<IMemoryTableRow> selectRowForUpdate(String pTableName, String pIndexName, IMemoryTableRow pProbe) throws MemoryDBException
	{
		MemoryTable lMemoryTable = memoryDBManager.getTable(pTableName);
		return new Vector<IMemoryTableRow>(forUpdate(lMemoryTable.find(pIndexName, lMemoryTable.key(pIndexName, pProbe))));
	}

//*************************************************************************************************************************************************************************

	public void addRow(String pTableName, IMemoryTableRow pRow) throws MemoryDBException
	{
		MemoryTable lMemoryTable = memoryDBManager.getTable(pTableName);
		lMemoryTable.add(pRow);
		// Logged only after add succeeds, so a duplicate-key exception leaves nothing to undo.
		if(!autoCommit) changes.add(new Change(lMemoryTable, pRow, true));
	}

//*************************************************************************************************************************************************************************

	public void deleteRow(String pTableName, String pIndexName, IMemoryTableRow pProbe) throws MemoryDBException
	{
		deleteRow(pTableName, pIndexName, memoryDBManager.getTable(pTableName).key(pIndexName, pProbe));
	}

//*************************************************************************************************************************************************************************

	public void deleteRow(String pTableName, String pIndexName, Object[] pKey) throws MemoryDBException
	{
		MemoryTable lMemoryTable = memoryDBManager.getTable(pTableName);
		for(IMemoryTableRow lRow : lMemoryTable.delete(pIndexName, pKey))
		{
			// Every row the key matched is logged, so a rollback re-adds all of them.
			if(!autoCommit) changes.add(new Change(lMemoryTable, lRow, false));
		}
	}

//*************************************************************************************************************************************************************************

	public void commitTransaction()
	{
		// With auto-commit on, both collections stay empty, so this does nothing.
		for(IMemoryTableRow lRow : backedUpRows)
		{
			lRow.commit();
		}
		backedUpRows.clear();
		changes.clear();
	}

//*************************************************************************************************************************************************************************

	/**
	 * Restores the changed rows first, then undoes adds and deletes newest first, putting back the same objects.
	 */
	public void rollbackTransaction() throws MemoryDBException
	{
		// Backups are restored before deleted rows are re-added, so that add indexes them under
		// their restored column values.
		for(IMemoryTableRow lRow : backedUpRows)
		{
			lRow.rollback();
		}
		backedUpRows.clear();
		// Newest first keeps sequences consistent: adding row A and then deleting it logs two
		// changes, and undoing them re-adds A, then removes it, leaving A absent as before.
		for(int lIndex = changes.size() - 1; lIndex >= 0; lIndex--)
		{
			Change lChange = changes.get(lIndex);
			// Removal uses the key stored when the row was added, so it works even after the row's
			// columns changed; re-adding can throw on a unique-key clash, which leaves this method
			// by exception.
			if(lChange.isAdded()) lChange.getTable().remove(lChange.getRow());
			else lChange.getTable().add(lChange.getRow());
		}
		changes.clear();
	}

//*************************************************************************************************************************************************************************

	private List<IMemoryTableRow> forUpdate(List<IMemoryTableRow> pRows)
	{
		if(!autoCommit)
		{
			for(IMemoryTableRow lRow : pRows)
			{
				// Set.add is false for a row already held, so a row selected twice keeps the
				// backup taken at its first selection.
				if(backedUpRows.add(lRow)) lRow.backup();
			}
		}
		return pRows;
	}

//*************************************************************************************************************************************************************************

	private static class Change
	{
		private final MemoryTable table;
		private final IMemoryTableRow row;
		private final boolean added;

		private Change(MemoryTable pTable, IMemoryTableRow pRow, boolean pAdded)
		{
			table = pTable;
			row = pRow;
			added = pAdded;
		}

		private MemoryTable getTable()
		{
			return table;
		}

		private IMemoryTableRow getRow()
		{
			return row;
		}

		private boolean isAdded()
		{
			return added;
		}
	}
}
