/*
 * Keeps the reference code lists in memory in two parts. The first is a map from each list code to
 * its refcodemaster id. The second is a distributed memory table that holds every loaded
 * refcodevalues row, indexed by value id and by owning list id. getInstance loads both once and
 * registers load as the handler for the reload notification, so later reloads rebuild them the
 * same way. A lookup turns the code into a list id through the map, selects that list's rows
 * through the list id index and sorts them by id. getRefCodeValuesBean then scans that sorted list
 * for one value.
 */
package com.meltara.common.registry;

import com.meltara.common.memdb.MemoryDBException;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.GenericDAO;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reference code lists (refcodemaster) and their values (refcodevalues), the values read through the memory table it
 * loads (so the memory updates of RefCodeValuesBO show at once); it loads them again on the ReloadRefCodeMaster notification.
 */
public class RefMasterHelper
{
	private static final Logger logger = LoggerFactory.getLogger(RefMasterHelper.class);
	/**
	 * The notification on which load runs again.
	 */
	private static final String NOTIFICATION_RELOAD = "ReloadRefCodeMaster";
	/**
	 * A non-unique index on the owning list id, built in load and read by getRefCodeValues.
	 */
	private static final String INDEX_RECID = "RCVRECId";
	private static RefMasterHelper theInstance;
	/**
	 * Never changed after it is built; load replaces the whole map. Because the field is volatile,
	 * readers that do not hold the lock see the new map.
	 */
	private volatile Map<String, Long> refCodeIds = new HashMap<String, Long>();

//*************************************************************************************************************************************************************************

	private RefMasterHelper()
	{
	}

//*************************************************************************************************************************************************************************

	public static synchronized RefMasterHelper getInstance()
	{
		if(theInstance == null)
		{
			theInstance = new RefMasterHelper();
			// Loaded before the listener is registered, so the first caller already gets filled
			// data. The synchronized method keeps this to one load and one listener registration.
			theInstance.load();
			MemoryDBManager.getInstance().addNotificationListener(NOTIFICATION_RELOAD, theInstance::load);
		}
		return theInstance;
	}

//*************************************************************************************************************************************************************************

	private synchronized void load()
	{
		// One connection serves both queries. It is closed together with the statement when the
		// block ends, whether or not the block fails.
		try(Connection lConnection = DBHelper.getInstance().getConnection(); Statement lStatement = lConnection.createStatement())
		{
			// Filled on the side, so readers keep using the previous map until the new one is
			// complete.
			Map<String, Long> lRefCodeIds = new HashMap<String, Long>();
			try(ResultSet lResultSet = lStatement.executeQuery("SELECT RECId, RECCode FROM refcodemaster"))
			{
				while(lResultSet.next())
				{
					// If two rows share a code, the row read later replaces the earlier one.
					lRefCodeIds.put(lResultSet.getString("RECCode"), lResultSet.getObject("RECId", Long.class));
				}
			}

			MemoryTable lValueTable = new MemoryTable(RefCodeValuesBean.ENTITY_NAME, RefCodeValuesBean.class);
			lValueTable.addIndex("RCVId", true, new int[] {RefCodeValuesBean.idx_Id});
			lValueTable.addIndex(INDEX_RECID, false, new int[] {RefCodeValuesBean.idx_RECId});
			// Only rows whose record version is above 0 are loaded.
			List<RefCodeValuesBean> lValues = new GenericDAO<RefCodeValuesBean>(RefCodeValuesBean.class).findListFromSql(lConnection, "SELECT * FROM refcodevalues WHERE RCVRecordVersion > 0", -1);
			lValueTable.addRows(lValues);
			// The map is swapped in before the table is published, so for a short time a new list
			// id can be looked up in the previous table.
			refCodeIds = lRefCodeIds;
			MemoryDBManager.getInstance().addDistributedTable(lValueTable, true);
			logger.info("Reference codes loaded: " + lRefCodeIds.size() + " codes, " + lValues.size() + " values");
		}
		catch(Exception lException)
		{
			// Errors are only logged, never thrown. Whatever map and table were in place before
			// the failing step stay in use.
			logger.error("Unable to load the reference codes", lException);
		}
	}

//*************************************************************************************************************************************************************************

	/**
	 * The values of the list in id order; empty for an unknown code.
	 */
	public List<RefCodeValuesBean> getRefCodeValues(String pRefCode)
	{
		Long lRECId = refCodeIds.get(pRefCode);
		// Unknown codes give an empty list without touching the memory table. A null code also
		// gives an empty list, unless a null code was loaded.
		if(lRECId == null) return new ArrayList<RefCodeValuesBean>();
		try
		{
			List<RefCodeValuesBean> lValues = MemoryDBManager.getInstance().getTable(RefCodeValuesBean.ENTITY_NAME).selectRow(INDEX_RECID, new Long[] {lRECId});
			// Sorts the list that selectRow returned, in place.
			lValues.sort(Comparator.comparing(RefCodeValuesBean::getId));
			return lValues;
		}
		catch(MemoryDBException lException)
		{
			// Reached when no table has been published under this name yet.
			logger.error("Reference codes not loaded, reading " + pRefCode, lException);
			return new ArrayList<RefCodeValuesBean>();
		}
	}

//*************************************************************************************************************************************************************************

	/**
	 * The value pValue of the list pRefCode, or null.
	 */
	public RefCodeValuesBean getRefCodeValuesBean(String pValue, String pRefCode)
	{
		for(RefCodeValuesBean lValue : getRefCodeValues(pRefCode))
		{
			// The match is exact and case-sensitive. If a value appears more than once, the row
			// with the lowest id wins because the list is in id order.
			if(lValue.getValue().equals(pValue)) return lValue;
		}
		return null;
	}
}
