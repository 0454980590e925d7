package com.meltara.common.memdb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the memory tables of this node and hands out connections to them. There is one node, so a "distributed"
 * table or notification stays here: a notification runs the listener registered for its name, then the loader.
 */
public class MemoryDBManager
{
	private static final Logger logger = LoggerFactory.getLogger(MemoryDBManager.class);
	/**
	 * Created lazily under the class lock of getInstance, so callers share one manager.
	 */
	private static MemoryDBManager theInstance;
	/**
	 * Concurrent maps let tables and listeners be registered while other threads look them up.
	 */
	private final Map<String, MemoryTable> tables = new ConcurrentHashMap<String, MemoryTable>();
	private final Map<String, Runnable> listeners = new ConcurrentHashMap<String, Runnable>();
	/**
	 * While this is null, notifications run only their listener.
	 */
	private IMemoryDBLoader memoryDBLoader;

//*************************************************************************************************************************************************************************

	private MemoryDBManager()
	{
	}

//*************************************************************************************************************************************************************************

	public static synchronized MemoryDBManager getInstance()
	{
		if(theInstance == null) theInstance = new MemoryDBManager();
		return theInstance;
	}

//*************************************************************************************************************************************************************************

	public void setMemoryDBLoader(IMemoryDBLoader pMemoryDBLoader)
	{
		memoryDBLoader = pMemoryDBLoader;
	}

//*************************************************************************************************************************************************************************

	public MemoryTable getTable(String pTableName) throws MemoryDBException
	{
		MemoryTable lMemoryTable = tables.get(pTableName);
		// An unknown name throws rather than returning null.
		if(lMemoryTable == null) throw new MemoryDBException("No memory table " + pTableName);
		return lMemoryTable;
	}

//*************************************************************************************************************************************************************************

	/**
	 * Registers the table under its name, replacing one of the same name; with a single node there is nothing to replicate.
	 */
	public void addDistributedTable(MemoryTable pMemoryTable, boolean pDistributed)
	{
		// pDistributed is ignored. Connections look tables up by name on each call, so later calls
		// see the replacement.
		tables.put(pMemoryTable.getName(), pMemoryTable);
	}

//*************************************************************************************************************************************************************************

	public boolean tableExists(MemoryTable pMemoryTable)
	{
		return tables.containsKey(pMemoryTable.getName());
	}

//*************************************************************************************************************************************************************************

	public MemoryDBConnection getConnection()
	{
		// Each call returns a new connection with its own transaction state, so callers never
		// share backups or logs.
		return new MemoryDBConnection(this);
	}

//*************************************************************************************************************************************************************************

	/**
	 * Registers what runs when a notification of that name (e.g. "ReloadRegistry") is sent; a later one replaces it.
	 */
	public void addNotificationListener(String pName, Runnable pListener)
	{
		listeners.put(pName, pListener);
	}

//*************************************************************************************************************************************************************************

	/**
	 * Runs at once on this node: the listener registered for the name, then the loader's notifyRecord. Failures are logged.
	 */
	public void notifyRecordDistributed(String pName, int pTransactionType, String pRecord)
	{
		try
		{
			Runnable lListener = listeners.get(pName);
			// The listener runs first. If it throws, the loader's notifyRecord is skipped.
			if(lListener != null) lListener.run();
			if(memoryDBLoader != null) memoryDBLoader.notifyRecord(pName, pTransactionType, pRecord);
		}
		catch(Exception lException)
		{
			// Failures stop here, so the sender never sees them.
			logger.error("Notification " + pName + " failed", lException);
		}
	}
}
