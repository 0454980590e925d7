package com.meltara.commonn.bo;

import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.registry.bean.RefCodesBean;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.user.bean.IAppUserBean;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
    
    This class manages the refcodemaster and refcodevalues in the database.
    
*/
public class RefCodeValuesBO
{
	private static final Logger logger = LoggerFactory.getLogger(RefCodeValuesBO.class);
	private GenericDAO<RefCodeValuesBean> refCodeValuesDAO = new GenericDAO<>(RefCodeValuesBean.class);
	private GenericDAO<RefCodesBean> refCodesDAO = new GenericDAO<>(RefCodesBean.class);

	/**
		Returns a single RefCodeValuesBean.
		
		@param pExecutionContext
			The execution context.
		@param pFilterBean
			The RefCodeValuesBean with its primary key fields set.
		
		@return
			The non-null RefCodeValuesBean.
		@throws CommonBusinessException
			If the RefCodeValuesBean is not found.
		
	*/
	public RefCodeValuesBean findBean(ExecutionContext pExecutionContext, RefCodeValuesBean pFilterBean) throws Exception
	{
		RefCodeValuesBean lRefCodeValuesBean = refCodeValuesDAO.findByPrimaryKey(pExecutionContext.getConnection(), pFilterBean);
		if ( lRefCodeValuesBean == null )
		{
			throw new CommonBusinessException("Record Not Found.");
		}
		return ( lRefCodeValuesBean );
	}
	
	/**
		Returns a list of refcodevalues from the database which satisfy the filter
		bean passed in.  The filter bean sets the field values that need to be
		matched on the database.

		@param pExecutionContext
			The execution context.
		@param pFilterBean
			The filtering of records to be done.
		@param pColumnList
			The list of columns.
		@param pUserBean
			The user bean.
		
		@return
			The list of records found.
			
	*/
	public List<RefCodeValuesBean> findList(ExecutionContext pExecutionContext, RefCodeValuesBean pFilterBean, List<String> pColumnList, IAppUserBean pUserBean)
		throws Exception
	{
		return ( refCodeValuesDAO.findList(pExecutionContext.getConnection(), pFilterBean, pColumnList) );
	}

	/**
		Returns a list of refcodemaster from the database which satisfy the filter
		bean passed in.  The filter bean sets the field values that need to be
		matched on the database.

		@param pExecutionContext
			The execution context.
		@param pFilterBean
			The filtering of records to be done.
		@param pColumnList
			The list of columns.
		@param pUserBean
			The user bean.
		
		@return
			The list of records found.
			
	*/	
	public List<RefCodesBean> findRefCodesList(ExecutionContext pExecutionContext, RefCodesBean pFilterBean, List<String> pColumnList, IAppUserBean pUserBean)
		throws Exception
	{
		return ( refCodesDAO.findList(pExecutionContext.getConnection(), pFilterBean, pColumnList) );
	}
	
	/**
		Saves the refcodevalues bean.  For a new record the RecordCreator is set to the
		user bean id, otherwise the RecordUpdator is set to the user bean id.
		
		@param pExecutionContext
			The execution context.
		@param pRefCodeValuesBean
			The refcode values bean.
		@param pUserBean
			The user bean.
		@param pNew
			If true, then a new record is to be inserted.
		
	*/
	public void save(ExecutionContext pExecutionContext, RefCodeValuesBean pRefCodeValuesBean, IAppUserBean pUserBean, boolean pNew)
		throws Exception
	{
		// Autocommit is turned off so the row change and its audit row commit together in
		// commitAndDispose; an exception before that line leaves both uncommitted.
		pExecutionContext.setAutoCommit(false);
		Connection lConnection = pExecutionContext.getConnection();
		MemoryDBConnection lMemoryDBConnection = pExecutionContext.getMemoryDBConnection();
		
		RefCodeValuesBean lOldRefCodeValuesBean = null;
		if (pNew)
		{
			pRefCodeValuesBean.setRecordCreator(pUserBean.getId());
			refCodeValuesDAO.insert(lConnection, pRefCodeValuesBean);
			refCodeValuesDAO.insertAudit(lConnection, pRefCodeValuesBean, GenericDAO.AuditAction.Insert, pUserBean.getId());
			// The cache row is added only after the insert, so it carries whatever the DAO set on
			// the bean during the insert.
			lMemoryDBConnection.addRow(RefCodeValuesBean.ENTITY_NAME, pRefCodeValuesBean);
		} else
		{
			// The stored row is read first so the audit row and the cache keep every column, not
			// only the ones the caller set; a missing key throws here before any write.
			lOldRefCodeValuesBean = findBean(pExecutionContext, pRefCodeValuesBean);
			pRefCodeValuesBean.setRecordUpdator(pUserBean.getId());
			// Zero rows updated means the key vanished after the read above, so the same not-found
			// error is raised.
			if ( refCodeValuesDAO.update(lConnection, pRefCodeValuesBean, "update") == 0 )
			{
				throw new CommonBusinessException("Record Not Found.");
			}	
			// The updated fields are copied onto the stored bean, so the audit and cache hold the
			// full merged row rather than the partial input.
			refCodeValuesDAO.getBeanMeta().copyBean(pRefCodeValuesBean, lOldRefCodeValuesBean, "update", null);
			refCodeValuesDAO.insertAudit(lConnection, lOldRefCodeValuesBean, GenericDAO.AuditAction.Update, pUserBean.getId());
			// The cache row is removed by RCVId and then re-added, because adding without the
			// delete would leave a second copy of the row.
			lMemoryDBConnection.deleteRow(RefCodeValuesBean.ENTITY_NAME, "RCVId", lOldRefCodeValuesBean);
			lMemoryDBConnection.addRow(RefCodeValuesBean.ENTITY_NAME, lOldRefCodeValuesBean);
		}
		
		pExecutionContext.commitAndDispose();
	}
	
	/**
		Deletes the bean matching the key passed in.  The bean is first
		fetched from the database and then it is deleted.  This
		can only be performed at the primary key level.
		
		@param pExecutionContext
			The execution context.
		@param pFilterBean
			The filtering of records to be done.
		@param pUserBean
			The user bean.
		
		@throws CommonBusinessException
			If the bean is not found.
			
	*/
	public void delete(ExecutionContext pExecutionContext, RefCodeValuesBean pFilterBean, IAppUserBean pUserBean)
		throws Exception
	{
		pExecutionContext.setAutoCommit(false);
		Connection lConnection = pExecutionContext.getConnection();
		MemoryDBConnection lMemoryDBConnection = pExecutionContext.getMemoryDBConnection();
		
		// Fetching first makes an unknown key fail with not-found and gives the audit row the full
		// record that was deleted.
		RefCodeValuesBean lRefCodeValuesBean = findBean(pExecutionContext, pFilterBean);
		lRefCodeValuesBean.setRecordUpdator(pUserBean.getId());
		refCodeValuesDAO.delete(lConnection, lRefCodeValuesBean);
		refCodeValuesDAO.insertAudit(lConnection, lRefCodeValuesBean, GenericDAO.AuditAction.Delete, pUserBean.getId());
		lMemoryDBConnection.deleteRow(RefCodeValuesBean.ENTITY_NAME, "RCVId", lRefCodeValuesBean);
		
		pExecutionContext.commitAndDispose();
	}
	
	/**
		Reloads the refcode cache.
	*/	
	public void reload()
	{
		logger.info("Reloading refcode cache");
		// Reload is broadcast through the memory DB manager rather than done here; the id 0 and
		// null payload carry no record.
		MemoryDBManager.getInstance().notifyRecordDistributed("ReloadRefCodeMaster", 0, null);
	}
}
