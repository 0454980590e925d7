/*
 * Serves typed configuration from three memory tables that load fills from the database: registry
 * nodes, entries and entry values. getInstance loads them once and registers load for the reload
 * notification. Each getter finds its entry through the unique name index. Single values come from
 * the entry itself, while multi value and keyed entries pull their rows through the entry id
 * index, sorted by sequence number and then key. Structure values are split into attribute maps,
 * and convert turns the text into Long, Double or Boolean according to a data type code.
 */
package com.meltara.common.registry;

import com.meltara.common.memdb.MemoryDBException;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.registry.bean.RegistryEntryValueBean;
import com.meltara.common.registry.bean.RegistryNodeBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.GenericDAO;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The typed registry, read through the memory tables it loads from the database (so the memory updates of RegistryBO
 * show at once); it loads them again on the ReloadRegistry notification. Keys are full dotted entry names.
 */
public class RegistryHelper
{
	private static final Logger logger = LoggerFactory.getLogger(RegistryHelper.class);
	/**
	 * The notification on which load runs again.
	 */
	public static final String NOTIFICATION_RELOAD = "ReloadRegistry";
	/**
	 * A unique index on the full entry name, read by getEntry.
	 */
	private static final String INDEX_NAME = "REName";
	/**
	 * The data type code that marks a structure entry; parseStructure returns an empty map for any
	 * other code.
	 */
	private static final long DATATYPE_STRUCTURE = 0;
	/**
	 * Flag bits tested by getValues. If either bit is set, the entry's value rows are read, so
	 * flags of 1, 2 or 3 read rows and 0 or 4 do not.
	 */
	private static final int FLAG_MULTIVALUE = 1;
	private static final int FLAG_KEYED = 2;
	private static RegistryHelper theInstance;

//*************************************************************************************************************************************************************************

	private RegistryHelper()
	{
	}

//*************************************************************************************************************************************************************************

	public static synchronized RegistryHelper getInstance()
	{
		if(theInstance == null)
		{
			theInstance = new RegistryHelper();
			theInstance.load();
			// Registered after the first load. The synchronized method keeps this to one load and
			// one listener registration.
			MemoryDBManager.getInstance().addNotificationListener(NOTIFICATION_RELOAD, theInstance::load);
		}
		return theInstance;
	}

//*************************************************************************************************************************************************************************

	private synchronized void load()
	{
		// One connection serves all three queries and is closed when the block ends.
		try(Connection lConnection = DBHelper.getInstance().getConnection())
		{
			MemoryTable lNodeTable = new MemoryTable(RegistryNodeBean.ENTITY_NAME, RegistryNodeBean.class);
			// parseStructure looks up the structure node through this index by the same name.
			lNodeTable.addIndex(RegistryNodeBean.f_Id, true, new int[] {RegistryNodeBean.idx_Id});
			// Nodes are read without a record version filter, unlike entries and values.
			List<RegistryNodeBean> lNodes = new GenericDAO<RegistryNodeBean>(RegistryNodeBean.class).findListFromSql(lConnection, "SELECT * FROM registrynodes", -1);
			lNodeTable.addRows(lNodes);

			MemoryTable lEntryTable = new MemoryTable(RegistryEntryBean.ENTITY_NAME, RegistryEntryBean.class);
			// A unique index on entry id, used by parseStructure to resolve a structure's member
			// entries.
			lEntryTable.addIndex("REId", true, new int[] {RegistryEntryBean.idx_Id});
			lEntryTable.addIndex("RERNId", false, new int[] {RegistryEntryBean.idx_RnId});
			lEntryTable.addIndex(INDEX_NAME, true, new int[] {RegistryEntryBean.idx_Name});
			// Only entries whose record version is above 0 are loaded.
			List<RegistryEntryBean> lEntries = new GenericDAO<RegistryEntryBean>(RegistryEntryBean.class).findListFromSql(lConnection, "SELECT * FROM registryentries WHERE RERecordVersion > 0", -1);
			lEntryTable.addRows(lEntries);

			MemoryTable lValueTable = new MemoryTable(RegistryEntryValueBean.ENTITY_NAME, RegistryEntryValueBean.class);
			lValueTable.addIndex("REVId", true, new int[] {RegistryEntryValueBean.idx_Id});
			// An index on the owning entry id, read by getValues.
			lValueTable.addIndex("REVREId", false, new int[] {RegistryEntryValueBean.idx_ReId});
			// Only value rows whose record version is above 0 are loaded.
			List<RegistryEntryValueBean> lValues = new GenericDAO<RegistryEntryValueBean>(RegistryEntryValueBean.class).findListFromSql(lConnection, "SELECT * FROM registryentryvalues WHERE REVRecordVersion > 0", -1);
			lValueTable.addRows(lValues);

			MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
			// Publishing starts only after all three queries have succeeded, so a failed query
			// leaves all three previous tables in use. Each table is published separately, so
			// between these calls a reader can still see new nodes with old entries.
			lMemoryDBManager.addDistributedTable(lNodeTable, true);
			lMemoryDBManager.addDistributedTable(lEntryTable, true);
			lMemoryDBManager.addDistributedTable(lValueTable, true);
			logger.info("Registry loaded: " + lNodes.size() + " nodes, " + lEntries.size() + " entries, " + lValues.size() + " values");
		}
		catch(Exception lException)
		{
			// Errors are only logged. If nothing was ever loaded, every getter then answers with
			// null or an empty result.
			logger.error("Unable to load the registry", lException);
		}
	}

//*************************************************************************************************************************************************************************

	public String getString(String pKey)
	{
		RegistryEntryBean lEntry = getEntry(pKey);
		// The raw stored text, not trimmed. It is null when the key is missing or the stored value
		// is null.
		return lEntry == null ? null : lEntry.getValue();
	}

//*************************************************************************************************************************************************************************

	/**
	 * Null when the key is missing or its value blank.
	 */
	public Long getLong(String pKey)
	{
		// Trimmed and parsed, so " 42 " gives 42. Text such as "4x" makes Long.valueOf throw a
		// NumberFormatException, which reaches the caller.
		return (Long) convert(getString(pKey), RegistryEntryBean.DATATTYPE_LONG);
	}

//*************************************************************************************************************************************************************************

	/**
	 * The values of a multi value entry in sequence order; null when the key is missing.
	 */
	public String[] getStringList(String pKey)
	{
		RegistryEntryBean lEntry = getEntry(pKey);
		// An entry with neither flag set passes this check but gets an empty array, because
		// getValues returns no rows for it.
		if(lEntry == null) return null;
		List<RegistryEntryValueBean> lValues = getValues(lEntry);
		String[] lResult = new String[lValues.size()];
		for(int lIndex = 0; lIndex < lResult.length; lIndex++)
		{
			lResult[lIndex] = lValues.get(lIndex).getValue();
		}
		return lResult;
	}

//*************************************************************************************************************************************************************************

	/**
	 * The attributes of a single structure entry, typed by each member entry's data type; null when the key is missing.
	 */
	public HashMap<String, Object> getStructure(String pKey)
	{
		RegistryEntryBean lEntry = getEntry(pKey);
		// A missing key gives null, while an entry that is not a structure gives an empty map.
		return lEntry == null ? null : parseStructure(lEntry, lEntry.getValue());
	}

//*************************************************************************************************************************************************************************

	/**
	 * The structures of a multi value entry in sequence order; empty when the key is missing.
	 */
	public HashMap[] getStructureList(String pKey)
	{
		RegistryEntryBean lEntry = getEntry(pKey);
		// A missing key gives an empty array here, unlike getStringList, which returns null.
		if(lEntry == null) return new HashMap[0];
		List<RegistryEntryValueBean> lValues = getValues(lEntry);
		HashMap[] lResult = new HashMap[lValues.size()];
		for(int lIndex = 0; lIndex < lResult.length; lIndex++)
		{
			// Every value row is parsed with the same member types, those of the entry's structure
			// node.
			lResult[lIndex] = parseStructure(lEntry, lValues.get(lIndex).getValue());
		}
		return lResult;
	}

//*************************************************************************************************************************************************************************

	/**
	 * The structure stored under pListKey in a keyed entry; null when the entry or the key is missing.
	 */
	public HashMap<String, Object> getStructureUsingKey(String pRegistryKey, String pListKey)
	{
		RegistryEntryBean lEntry = getEntry(pRegistryKey);
		if(lEntry == null) return null;
		for(RegistryEntryValueBean lValue : getValues(lEntry))
		{
			// Scans the sorted rows and returns the first whose key matches. StringUtils.equals
			// treats two nulls as equal, so a null pListKey matches a row with a null key.
			if(StringUtils.equals(pListKey, lValue.getKey())) return parseStructure(lEntry, lValue.getValue());
		}
		return null;
	}

//*************************************************************************************************************************************************************************

	private RegistryEntryBean getEntry(String pKey)
	{
		try
		{
			// If no table has been published yet, the error is logged and the key is treated as
			// missing.
			return (RegistryEntryBean) MemoryDBManager.getInstance().getTable(RegistryEntryBean.ENTITY_NAME).selectSingleRow(INDEX_NAME, new String[] {pKey});
		}
		catch(MemoryDBException lException)
		{
			logger.error("Registry not loaded, reading " + pKey, lException);
			return null;
		}
	}

//*************************************************************************************************************************************************************************

	private List<RegistryEntryValueBean> getValues(RegistryEntryBean pEntry)
	{
		// Entries with neither flag set get an empty list without touching the memory table.
		if((pEntry.getFlags().intValue() & (FLAG_MULTIVALUE | FLAG_KEYED)) == 0) return new ArrayList<RegistryEntryValueBean>();
		try
		{
			Vector<RegistryEntryValueBean> lValues = MemoryDBManager.getInstance().getTable(RegistryEntryValueBean.ENTITY_NAME).selectRow("REVREId", new Long[] {pEntry.getId()});
			// Sorts in place by RegistryEntryValueBean.compareTo: sequence number first, then key,
			// with nulls first.
			Collections.sort(lValues);
			return lValues;
		}
		catch(MemoryDBException lException)
		{
			logger.error("Registry not loaded, reading " + pEntry.getName(), lException);
			return new ArrayList<RegistryEntryValueBean>();
		}
	}

//*************************************************************************************************************************************************************************

	/**
	 * Parses name=value^name=value, where name is the last segment of a member entry's name; a blank attribute is null.
	 */
	private HashMap<String, Object> parseStructure(RegistryEntryBean pEntry, String pValue)
	{
		HashMap<String, Object> lResult = new HashMap<String, Object>();
		// A non-structure entry, or a blank value, gives an empty map.
		if(pEntry.getDatatType().longValue() != DATATYPE_STRUCTURE || StringUtils.isBlank(pValue)) return lResult;
		Map<String, Long> lDataTypes = new HashMap<String, Long>();
		try
		{
			// The structure node's description holds the ids of its member entries, separated by
			// "^".
			RegistryNodeBean lNode = (RegistryNodeBean) MemoryDBManager.getInstance().getTable(RegistryNodeBean.ENTITY_NAME).selectSingleRow(RegistryNodeBean.f_Id, new Long[] {pEntry.getStructureRnId()});
			MemoryTable lEntryTable = MemoryDBManager.getInstance().getTable(RegistryEntryBean.ENTITY_NAME);
			for(String lMemberId : CommonUtilities.splitString(lNode == null ? null : lNode.getDescription(), "^"))
			{
				// Each id is trimmed before parsing. Non-numeric text makes Long.valueOf throw a
				// NumberFormatException, which is not caught here.
				RegistryEntryBean lMember = (RegistryEntryBean) lEntryTable.selectSingleRow("REId", new Long[] {Long.valueOf(lMemberId.trim())});
				// The attribute name is the part after the last dot, so "mail.server.port" gives
				// "port". A name without a dot is used whole, since lastIndexOf returns -1.
				if(lMember != null) lDataTypes.put(lMember.getName().substring(lMember.getName().lastIndexOf('.') + 1), lMember.getDatatType());
			}
		}
		catch(MemoryDBException lException)
		{
			// A failed lookup leaves the type map partial, and the attributes it lacks are then
			// converted as strings.
			logger.error("Registry not loaded, reading " + pEntry.getName(), lException);
		}
		for(String lPart : CommonUtilities.splitString(pValue, "^"))
		{
			int lPos = lPart.indexOf('=');
			// Parts without "=" are skipped. The split is at the first "=", so "url=a=b" gives the
			// name "url" and the value "a=b".
			if(lPos < 0) continue;
			String lName = lPart.substring(0, lPos);
			Long lDataType = lDataTypes.get(lName);
			// An attribute with no matching member entry is converted as a string. For example,
			// "port=25" with a long member gives 25L.
			lResult.put(lName, convert(lPart.substring(lPos + 1), lDataType == null ? RegistryEntryBean.DATATTYPE_STRING : lDataType.longValue()));
		}
		return lResult;
	}

//*************************************************************************************************************************************************************************

	private Object convert(String pText, long pDataType)
	{
		// Blank text becomes null for every data type, so "x=" stores x as null.
		if(StringUtils.isBlank(pText)) return null;
		String lText = pText.trim();
		// Long and double text is trimmed before parsing, and malformed text throws a
		// NumberFormatException.
		if(pDataType == RegistryEntryBean.DATATTYPE_LONG) return Long.valueOf(lText);
		if(pDataType == RegistryEntryBean.DATATTYPE_DOUBLE) return Double.valueOf(lText);
		// Only "true" and "Y" in any case, or "1", give true. Anything else, such as "yes", gives
		// false.
		if(pDataType == RegistryEntryBean.DATATTYPE_BOOLEAN) return "true".equalsIgnoreCase(lText) || "Y".equalsIgnoreCase(lText) || "1".equals(lText);
		// String text and every other type code, dates and times included, come back untrimmed as
		// the original text.
		return pText;
	}
}
