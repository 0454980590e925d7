/*
 * Holds the database connections used in one unit of work and commits, rolls back or releases them
 * together. A default JDBC connection, named JDBC connections cached by name and one
 * memory-database connection are each fetched lazily on first request. Each takes the current
 * auto-commit setting, which setAutoCommit also pushes to any already open. close rolls back and
 * then disposes, so work not committed before close is discarded; commitAndDispose is the path
 * that keeps it.
 */
package com.meltara.commonn;

import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBException;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.utilities.DBHelper;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class ExecutionContext implements Closeable
{
	public static final String PROPERTY_EXECUTIONCONTEXT = "EXECUTIONCONTEXT"; 
	private boolean autoCommit;
	private String connectionName;
	private Connection connection;
	private MemoryDBConnection memoryDBConnection;
	private Map<String, Connection> otherConnectionMap;
	
//*************************************************************************************************************************************************************************
	
	public ExecutionContext(String pConnectionName)
	{
		// A null name becomes the empty string, which getConnection() passes to DBHelper for the
		// default connection.
		connectionName = pConnectionName == null ? "" : pConnectionName;
		autoCommit = true;
		otherConnectionMap = null;
	}

//*************************************************************************************************************************************************************************

	public boolean isAutoCommit() 
	{
		return autoCommit;
	}

//*************************************************************************************************************************************************************************

	public void setAutoCommit(boolean pAutoCommit) throws SQLException 
	{
		autoCommit = pAutoCommit;
		// Connections opened later read autoCommit in their getters, so calling this before or
		// after getConnection gives the same setting.
		if(connection != null) connection.setAutoCommit(autoCommit);
		if(memoryDBConnection != null) memoryDBConnection.setAutoCommit(autoCommit);
		if(otherConnectionMap != null)
		{
			for(Connection lConnection : otherConnectionMap.values())
			{
				lConnection.setAutoCommit(autoCommit);
			}
		}
	}

//*************************************************************************************************************************************************************************
	
	public Connection getConnection() throws SQLException
	{
		if(connection == null)
		{
			connection = DBHelper.getInstance().getConnection(connectionName);
			connection.setAutoCommit(autoCommit);
		}
		return connection;
	}

//*************************************************************************************************************************************************************************
	
	public Connection getConnection(String pConnectionName) throws SQLException
	{
		// Each distinct name opens at most one connection per context; later calls with that name
		// reuse it until dispose.
		if(otherConnectionMap == null) otherConnectionMap = new HashMap<String, Connection>();
		Connection lConnection = otherConnectionMap.get(pConnectionName);
		if(lConnection == null)
		{
			lConnection = DBHelper.getInstance().getConnection(pConnectionName);
			lConnection.setAutoCommit(autoCommit);
			otherConnectionMap.put(pConnectionName, lConnection);
		}
		return lConnection;
	}
	
//*************************************************************************************************************************************************************************
	
	public MemoryDBConnection getMemoryDBConnection()
	{
		if(memoryDBConnection == null)
		{
			memoryDBConnection = MemoryDBManager.getInstance().getConnection();
			memoryDBConnection.setAutoCommit(autoCommit);
		}
		return memoryDBConnection;
	}

//*************************************************************************************************************************************************************************
	
	public void commitAndDispose() throws SQLException, MemoryDBException, IOException
	{
		commit();
		dispose();
	}
	
//*************************************************************************************************************************************************************************
	
	public void commit() throws SQLException, MemoryDBException
	{
		// JDBC commit is skipped on auto-commit connections, where JDBC rejects the call. The
		// memory connection is committed whenever it was opened, and an exception stops the
		// commits after it.
		if(connection != null && !connection.getAutoCommit()) connection.commit();
		if(memoryDBConnection != null) memoryDBConnection.commitTransaction();
		if(otherConnectionMap != null)
		{
			for(Connection lConnection : otherConnectionMap.values())
			{
				if(!lConnection.getAutoCommit()) lConnection.commit();
			}
		}
	}
	
//*************************************************************************************************************************************************************************
	
	public void rollback() throws SQLException, MemoryDBException
	{
		// Same order and guards as commit; an exception leaves the later connections without a
		// rollback.
		if(connection != null && !connection.getAutoCommit()) connection.rollback();
		if(memoryDBConnection != null) memoryDBConnection.rollbackTransaction();
		if(otherConnectionMap != null)
		{
			for(Connection lConnection : otherConnectionMap.values())
			{
				if(!lConnection.getAutoCommit()) lConnection.rollback();
			}
		}
	}

//*************************************************************************************************************************************************************************
	
	@Override
	public void close() throws IOException
	{
		try
		{
			// Rollback errors are swallowed so dispose always runs and the connections are
			// released.
			rollback();
		}
		catch(Exception lExceptionIgnored)
		{
			// Do Nothing
		}
		dispose();
	}
	
//*************************************************************************************************************************************************************************

	public void dispose() throws IOException
	{
		// Close errors are ignored so one failed close does not keep the others open.
		if(connection != null) 
		{
			try
			{
				connection.close();
			}
			catch(SQLException lExceptionIgnored)
			{
				// Do Nothing
			}
			connection = null;
		}
		if(otherConnectionMap != null)
		{
			for(Connection lConnection : otherConnectionMap.values())
			{
				try
				{
					lConnection.close();
				}
				catch(SQLException lExceptionIgnored)
				{
					// Do Nothing
				}
			}
			otherConnectionMap = null;
		}
		// With every reference cleared, a later getter opens a fresh connection and a repeated
		// close or dispose finds nothing to release.
		memoryDBConnection = null;
	}
}
