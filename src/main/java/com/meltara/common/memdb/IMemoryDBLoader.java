package com.meltara.common.memdb;

/**
 * The application's loader of memory tables; it also hears every notification sent through the MemoryDBManager.
 */
public interface IMemoryDBLoader
{
	void loadTable(String pTableName, boolean pInitialLoad) throws Exception;

	/**
	 * Called for every name sent through notifyRecordDistributed, after that name's listener.
	 */
	void notifyRecord(String pTableName, int pTransactionType, String pRecord) throws Exception;
}
