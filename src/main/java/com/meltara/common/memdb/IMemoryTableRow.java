package com.meltara.common.memdb;

import com.meltara.common.user.bean.UserFormatsBean;

/**
 * A row of a memory table. Index keys are read through getColumnValue(int); backup, rollback and commit give the row
 * its undo support inside a MemoryDBConnection transaction.
 */
public interface IMemoryTableRow
{
	String getEntityName();

	Object getColumnValue(String pColumnName);

	/**
	 * Index keys are read here by column position. A row whose key columns are all null is left
	 * out of that index.
	 */
	Object getColumnValue(int pColumnIndex);

	/**
	 * A connection calls this at most once per row per transaction, before handing the row out.
	 */
	void backup();

	void rollback();

	void commit();

	void fill(String pMessage, UserFormatsBean pUserFormatsBean);

	String getAsString(UserFormatsBean pUserFormatsBean);
}
