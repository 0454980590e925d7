package com.meltara.commonn.bo;

import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.bean.RegistryEntryBean;
import com.meltara.common.registry.bean.RegistryEntryValueBean;
import com.meltara.common.registry.bean.RegistryNodeBean;
import com.meltara.common.utilities.CommonUtilities;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.bean.BeanFieldMeta;
import com.meltara.commonn.user.bean.IAppUserBean;

import groovy.json.JsonBuilder;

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
    
    This class manages the registry and its values in the database.
    
*/
public class RegistryBO
{
	private static final Logger logger = LoggerFactory.getLogger(RegistryBO.class);
	private GenericDAO<RegistryEntryBean> registryEntryDAO = new GenericDAO<>(RegistryEntryBean.class);
	private GenericDAO<RegistryEntryValueBean> registryEntryValueDAO = new GenericDAO<>(RegistryEntryValueBean.class);

	/**
		Returns a single RegistryEntryBean.
		
		@param pExecutionContext
			The execution context.
		@param pFilterBean
			The RegistryEntryBean with its primary key fields set.
		
		@return
			The non-null RegistryEntryBean.
		@throws CommonBusinessException
			If the RegistryEntryBean is not found.
		
	*/
	public RegistryEntryBean findBean(ExecutionContext pExecutionContext, RegistryEntryBean pFilterBean) throws Exception
	{
		RegistryEntryBean lRegistryEntryBean = registryEntryDAO.findByPrimaryKey(pExecutionContext.getConnection(), pFilterBean);
		if ( lRegistryEntryBean == null )
		{
			throw new CommonBusinessException("Record Not Found.");
		}
		return (lRegistryEntryBean);
	}	
	
	/**
		Returns the registry entry with its columns and values as a JSON string.
		
		@param pExecutionContext
			Execution context.
		@param pFilterBean
			The RegistryEntryBean containing the ID.
		
		@throws Exception
			In the event of error.
			
	*/
	public String getJson(ExecutionContext pExecutionContext, RegistryEntryBean pFilterBean) throws Exception
	{
		Map<String, Object> lData = new HashMap<>();
		MemoryTable lEntriesTable = MemoryDBManager.getInstance().getTable(RegistryEntryBean.ENTITY_NAME);
		MemoryTable lValuesTable = MemoryDBManager.getInstance().getTable(RegistryEntryValueBean.ENTITY_NAME);
		
		RegistryEntryBean lRegistryEntryBean = (RegistryEntryBean)lEntriesTable.selectSingleRow("REId", pFilterBean);
		if ( lRegistryEntryBean == null )
		{
			throw new CommonBusinessException("Record Not Found.");
		}
		lData.put("reId", lRegistryEntryBean.getId());
		lData.put("name", lRegistryEntryBean.getName());
		lData.put("desc", lRegistryEntryBean.getDescription());

		ArrayList<Map<String, Object>> lColumns = new ArrayList<>();
		ArrayList<Map<String, Object>> lRows = new ArrayList<>();
		
		lData.put("cols", lColumns);
		lData.put("rows", lRows);
		
		// Data type 0 is a structure; flag 1 is multi value, flag 2 is keyed value
		boolean isStructure = lRegistryEntryBean.getDatatType().intValue() == 0;
		boolean isMultiValue = (lRegistryEntryBean.getFlags().intValue() & 1) > 0;
		boolean isKeyedValue = (lRegistryEntryBean.getFlags().intValue() & 2) > 0;
		List<RegistryEntryBean> lStructureFields = null;
		
		// Get columns
		if ( isMultiValue )
		{
			lColumns.add(getColMeta("seqNo", "Sequence Number", RegistryEntryBean.DATATTYPE_LONG_LONG));
		} else if ( isKeyedValue )
		{
			lColumns.add(getColMeta("key", "Unique Key", RegistryEntryBean.DATATTYPE_STRING_LONG));
		}
		if ( isStructure )
		{
			MemoryTable lNodesTable = MemoryDBManager.getInstance().getTable(RegistryNodeBean.ENTITY_NAME);

			RegistryNodeBean lNodeBean = (RegistryNodeBean)lNodesTable.selectSingleRow(RegistryNodeBean.f_Id, new Long[]{lRegistryEntryBean.getStructureRnId()});
			// The structure node's description holds the member entry ids separated by ^; each
			// must parse as a long or new Long throws.
			String[] lFieldIds = CommonUtilities.splitString(lNodeBean.getDescription(), "^");
			lStructureFields = new ArrayList<>();
			for ( int lPtr = 0; lPtr < lFieldIds.length; lPtr++ )
			{
				// Get field meta data
				RegistryEntryBean lFieldEntryBean = (RegistryEntryBean)lEntriesTable.selectSingleRow("REId", new Long[]{new Long(lFieldIds[lPtr])});
				// Ids with no matching entry are skipped, so column order follows the node
				// description minus any unknown ids.
				if ( lFieldEntryBean != null )
				{
					lColumns.add(getColMeta(lFieldEntryBean.getName(), lFieldEntryBean.getDescription(), lFieldEntryBean.getDatatType()));
					lStructureFields.add(lFieldEntryBean);
				}
			}
		} else
		{
			lColumns.add(getColMeta(lRegistryEntryBean.getName(), lRegistryEntryBean.getDescription(), lRegistryEntryBean.getDatatType()));
		}
		
		// Fill rows
		if ( isMultiValue || isKeyedValue )
		{
			// Multi and keyed values live as separate value rows under this entry; they are sorted
			// by the bean's natural order before output.
			Vector<RegistryEntryValueBean> lValueBeans = lValuesTable.selectRow("REVREId", new Long[]{lRegistryEntryBean.getId()});
			Collections.sort(lValueBeans);
			lData.put("multi", Boolean.TRUE);
			for ( RegistryEntryValueBean lRegistryEntryValueBean : lValueBeans )
			{
				lRows.add(getRow(lRegistryEntryBean, lRegistryEntryValueBean, lStructureFields));
			}
		} else
		{	
			// A single-value entry yields exactly one row built from the value stored on the entry
			// itself.
			lRows.add(getRow(lRegistryEntryBean, null, lStructureFields));
		}
		
		return (new JsonBuilder(lData).toPrettyString());
	}
	
	
	/**
	 * Builds one output row whose vals line up with the cols from getJson: the seqNo or key first
	 * for a value row, then one value per column.
	 */
	private Map<String, Object> getRow(RegistryEntryBean pRegistryEntryBean, RegistryEntryValueBean pRegistryEntryValueBean, List<RegistryEntryBean> pStructureFields)
	{
		Map<String, Object> lRow = new HashMap<>();
		List<Object> lValues = new ArrayList<>();
		lRow.put("vals", lValues);
		
		if ( pRegistryEntryValueBean != null )
		{
			lRow.put("id", pRegistryEntryValueBean.getId());
			// A blank key means the row is ordered by sequence number, so seqNo is shown in the
			// leading column instead.
			lValues.add(StringUtils.isBlank(pRegistryEntryValueBean.getKey()) ? pRegistryEntryValueBean.getSeqNo() : pRegistryEntryValueBean.getKey());
		}
		String lValue = pRegistryEntryValueBean == null ? pRegistryEntryBean.getValue() : pRegistryEntryValueBean.getValue();
		if ( pStructureFields != null )
		{
			String[] lParts;
			// A blank or null stored value gives no parts, so every structure column comes out
			// null.
			if (lValue != null && lValue.trim().length() > 0 )
				lParts = CommonUtilities.splitString(lValue, "^");
			else
				lParts = new String[0];
			
			HashMap<String, String> lStrucVals = new HashMap<>();
			for ( int lPtr = 0; lPtr < lParts.length; lPtr++ )
			{
				// Each part is name=value; a part without '=' gives indexOf -1 and substring(0,
				// -1) throws.
				int lPos = lParts[lPtr].indexOf("=");
				lStrucVals.put(lParts[lPtr].substring(0, lPos), lParts[lPtr].substring(lPos+1));
			}
			
			for ( int lPtr = 0; lPtr < pStructureFields.size(); lPtr++ )
			{
				String lName = pStructureFields.get(lPtr).getName();
				int lPos = lName.lastIndexOf('.');
				// Field names are matched on the text after the last dot, e.g. a.b.port is looked
				// up as port.
				lName = lPos >= 0 ? lName.substring(lPos+1) : lName;
				lValues.add(lStrucVals.get(lName));
			}
			return (lRow);
		}
		lValues.add(lValue);
		return (lRow);
	}
	
	/**
	 * Maps a registry data type to a column descriptor; unknown types fall back to STRING. Only
	 * date and time columns carry a format.
	 */
	private Map<String, Object> getColMeta(String pName, String pDesc, Long pDataType)
	{
		Map<String, Object> lMap = new HashMap<>();
		int lPos = pName.lastIndexOf('.');
		lMap.put("name", lPos >= 0 ? pName.substring(lPos+1) : pName);
		lMap.put("desc", pDesc);
		
		long lDataType = pDataType.longValue();
		BeanFieldMeta.DataType lNewDataType = null;
		if ( lDataType == RegistryEntryBean.DATATTYPE_STRING )
		{
			lNewDataType = BeanFieldMeta.DataType.STRING;
		} else if ( lDataType == RegistryEntryBean.DATATTYPE_LONG )
		{
			lNewDataType = BeanFieldMeta.DataType.INTEGER;
		} else if ( lDataType == RegistryEntryBean.DATATTYPE_DOUBLE )
		{
			lNewDataType = BeanFieldMeta.DataType.DECIMAL;
		} else if ( lDataType == RegistryEntryBean.DATATTYPE_DATE )
		{
			lNewDataType = BeanFieldMeta.DataType.DATE;
			lMap.put("format", "dd-MM-yyyy");
		} else if ( lDataType == RegistryEntryBean.DATATTYPE_DATETIME )
		{
			lNewDataType = BeanFieldMeta.DataType.DATETIME;
		} else if ( lDataType == RegistryEntryBean.DATATTYPE_TIME )
		{
			lNewDataType = BeanFieldMeta.DataType.TIME;
			lMap.put("format", "HH:mm:ss");
		} else if ( lDataType == RegistryEntryBean.DATATTYPE_BOOLEAN )
		{
			lNewDataType = BeanFieldMeta.DataType.BOOLEAN;
		} else 
		{
			lNewDataType = BeanFieldMeta.DataType.STRING;
		}
		lMap.put("dataType", lNewDataType.toString());
		return (lMap);
	}

	/**
		Returns a list of registry entries from the in-memory registry, skipping
		node 1.  If the filter bean name is set, then only entries whose name
		contains it are returned.

		@param pExecutionContext
			The execution context.
		@param pFilterBean
			The filtering of records to be done.
		@param pColumnList
			The list of columns.
		@param pUserBean
			The user bean.
		
		@return
			The non-null list of records found.
			
	*/
	public List<RegistryEntryBean> findRegistryEntriesList(ExecutionContext pExecutionContext, RegistryEntryBean pFilterBean, List<String> pColumnList, IAppUserBean pUserBean)
		throws Exception
	{
		Vector<RegistryNodeBean> lNodes = MemoryDBManager.getInstance().getTable(RegistryNodeBean.ENTITY_NAME).selectAllRows(RegistryNodeBean.f_Id);
		List<RegistryEntryBean> lList = new ArrayList<>();
		MemoryTable lMemoryTable = MemoryDBManager.getInstance().getTable(RegistryEntryBean.ENTITY_NAME);
		boolean lNameFilter = StringUtils.isNotBlank(pFilterBean.getName());
		for ( RegistryNodeBean lRegistryNodeBean : lNodes )
		{
			// Node 1 is always skipped, so its entries never appear in this list.
			if ( lRegistryNodeBean.getId().intValue() == 1 ) continue;
			Vector<RegistryEntryBean> lEntries = lMemoryTable.selectRow("RERNId", new Long[]{lRegistryNodeBean.getId()});
			for ( RegistryEntryBean lRegistryEntryBean : lEntries )
			{
				// The name filter is a case-sensitive substring match.
				if ( lNameFilter && lRegistryEntryBean.getName().indexOf(pFilterBean.getName()) < 0 )
				{
					continue;
				}
				lList.add(lRegistryEntryBean);
			}
		}
		return ( lList );
	}
	
	/**
		Saves the data values.  The RecordCreator or RecordUpdator is set to the
		user bean id.
		
		@param pExecutionContext
			The execution context.
		@param pData
			The map containing the data values while updating.  The keys reId, revId,
			seqNo and key are taken out of the map; the remaining entries are the field values.
		@param pUserBean
			The user bean.
		@param pDelete
			If true, then the record is deleted.  pData contains exactly the same information
			as in a save method call.
		
	*/
	public void save(ExecutionContext pExecutionContext, Map<String, Object> pData, IAppUserBean pUserBean, boolean pDelete)
		throws Exception
	{
		pExecutionContext.setAutoCommit(false);
		Connection lConnection = pExecutionContext.getConnection();
		MemoryDBConnection lMemoryDBConnection = pExecutionContext.getMemoryDBConnection();
		
		String lStrReId = (String)pData.remove("reId");
		// reId is required; a missing value makes Long.valueOf throw before anything is written.
		Long lReId = Long.valueOf(lStrReId);
		String lStrRevId = (String)pData.remove("revId");
		Long lRevId = lStrRevId == null ? null : Long.valueOf(lStrRevId);
		String lStrSeqNo = (String)pData.remove("seqNo");
		// A missing seqNo is stored as 0.
		Long lSeqNo = lStrSeqNo == null ? Long.valueOf(0) : Long.valueOf(lStrSeqNo);
		String lListKey = (String)pData.remove("key");
		
		RegistryEntryBean lRegistryEntryBean = new RegistryEntryBean();
		lRegistryEntryBean.setId(lReId);
		lRegistryEntryBean = (RegistryEntryBean)lMemoryDBConnection.selectSingleRow(RegistryEntryBean.ENTITY_NAME, "REId", lRegistryEntryBean);
		if ( lRegistryEntryBean == null )
		{
			throw new CommonBusinessException("Record Not Found.");
		}
		
		RegistryEntryValueBean lRegistryEntryValueBean = null;
		if ( lRevId != null )
		{
			lRegistryEntryValueBean = new RegistryEntryValueBean();
			lRegistryEntryValueBean.setId(lRevId);
			lRegistryEntryValueBean = registryEntryValueDAO.findByPrimaryKey(lConnection, lRegistryEntryValueBean);
			if ( lRegistryEntryValueBean == null )
				throw new CommonBusinessException("REVId " + lRevId + " not found");
		}
		
		boolean isStructure = lRegistryEntryBean.getDatatType().intValue() == 0;
		boolean isMultiValue = (lRegistryEntryBean.getFlags().intValue() & 1) > 0;
		boolean isKeyedValue = (lRegistryEntryBean.getFlags().intValue() & 2) > 0;

		StringBuilder lValue = new StringBuilder();
		if ( !pDelete )
		{
			if ( isStructure )
			{
				// A structure value is stored as key=value pairs separated by ^
				for ( String lKey : pData.keySet() )
				{
					String lKeyValue = (String)pData.get(lKey);
					if ( lKeyValue != null && lKeyValue.indexOf('^') >= 0 )
					{
						throw new CommonBusinessException(lKey + ": Cannot contain ^");
					}
					lValue
						.append(lKey)
						.append("=");
					if ( lKeyValue != null )
					{
						lValue
							.append(lKeyValue);
					}
					lValue
						.append("^");
				}
				if ( lValue.length() > 0 )
				{
					lValue.setLength(lValue.length()-1);
				}
			} else
			{
				String lName = lRegistryEntryBean.getName();
				int lPos = lName.lastIndexOf('.');
				lName = lPos >= 0 ? lName.substring(lPos+1) : lName;
				
				// Only the field named by the entry's last name segment is read; other map entries
				// are ignored.
				String lKeyValue = (String)pData.get(lName);
				if ( lKeyValue != null )
				{
					lValue.append(lKeyValue);
				}
			}
		}
		
		// An empty built value is treated as a delete, so saving an empty value removes a multi or
		// keyed row just like pDelete.
		boolean lDelete = lValue.length() == 0;
		if ( !isMultiValue && !isKeyedValue )
		{
			// A plain entry is never deleted; an empty value is stored on it instead.
			lRegistryEntryBean.setValue(lValue.toString());
			lRegistryEntryBean.setRecordUpdator(pUserBean.getId());
			registryEntryDAO.update(pExecutionContext.getConnection(), lRegistryEntryBean, "update");
		} else
		{
			if ( lDelete )
			{
				// This path needs a revId; without one there is no value row and it is refused.
				if ( lRegistryEntryValueBean == null )
				{
					throw new CommonBusinessException("Record Not Found.");
				}
				registryEntryValueDAO.delete(pExecutionContext.getConnection(), lRegistryEntryValueBean);
				registryEntryValueDAO.insertAudit(lConnection, lRegistryEntryValueBean, GenericDAO.AuditAction.Delete, pUserBean.getId());
				lMemoryDBConnection.deleteRow(RegistryEntryValueBean.ENTITY_NAME, "REVId", lRegistryEntryValueBean);
			} else
			{
				if ( lRegistryEntryValueBean == null )
				{
					lRegistryEntryValueBean = new RegistryEntryValueBean();
					lRegistryEntryValueBean.setReId(lRegistryEntryBean.getId());
					lRegistryEntryValueBean.setKey(lListKey);
					lRegistryEntryValueBean.setSeqNo(lSeqNo);
					lRegistryEntryValueBean.setValue(lValue.toString());
					lRegistryEntryValueBean.setRecordCreator(pUserBean.getId());
					registryEntryValueDAO.insert(pExecutionContext.getConnection(), lRegistryEntryValueBean);
					registryEntryValueDAO.insertAudit(lConnection, lRegistryEntryValueBean, GenericDAO.AuditAction.Insert, pUserBean.getId());
				} else
				{
					lRegistryEntryValueBean.setKey(lListKey);
					lRegistryEntryValueBean.setSeqNo(lSeqNo);
					lRegistryEntryValueBean.setValue(lValue.toString());
					lRegistryEntryValueBean.setRecordUpdator(pUserBean.getId());
					registryEntryValueDAO.update(pExecutionContext.getConnection(), lRegistryEntryValueBean, "update");
					registryEntryValueDAO.insertAudit(lConnection, lRegistryEntryValueBean, GenericDAO.AuditAction.Update, pUserBean.getId());
					lMemoryDBConnection.deleteRow(RegistryEntryValueBean.ENTITY_NAME, "REVId", lRegistryEntryValueBean);
				}
				// Both insert and update end by re-adding the value row to the cache, after the
				// update branch removed the old copy.
				lMemoryDBConnection.addRow(RegistryEntryValueBean.ENTITY_NAME, lRegistryEntryValueBean);
			}
		}
		// The entry row is refreshed in the cache every time, since the plain-value branch changes
		// its value.
		lMemoryDBConnection.deleteRow(RegistryEntryBean.ENTITY_NAME, "REId", lRegistryEntryBean);
		lMemoryDBConnection.addRow(RegistryEntryBean.ENTITY_NAME, lRegistryEntryBean);
		
		pExecutionContext.commitAndDispose();
	}
	
	/**
		Deletes the value matching the keys passed in by calling save with
		the delete flag set.
		
		@param pExecutionContext
			The execution context.
		@param pReId
			The registry entry id to be deleted.
		@param pRevId
			The registry entry value id to be deleted.  If there is no REV ID, then
			it is specified as -1.
		@param pUserBean
			The user bean.
		
		@throws CommonBusinessException
			If the bean is not found.
			
	*/
	public void delete(ExecutionContext pExecutionContext, Long pReId, Long pRevId, IAppUserBean pUserBean)
		throws Exception
	{
		Map<String, Object> lMap = new HashMap<>();
		lMap.put("reId", pReId.toString());
		// A negative revId such as -1 means no value row is given, so revId is left out of the
		// map.
		if ( pRevId >= 0 )
		{
			lMap.put("revId", pRevId.toString());
		}
		save(pExecutionContext, lMap, pUserBean, true);
	}
	
	/**
		Reloads the registry cache.
	*/
	public void reload()
	{
		logger.info("Reloading registry");
		MemoryDBManager.getInstance().notifyRecordDistributed("ReloadRegistry", 0, null);
	}
}
