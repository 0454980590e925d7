/*
 * Plugs the user store into the shared Jersey startup. It names the REST resource packages, loads
 * all rows of table Users into a distributed memory table indexed by id and by domain plus login,
 * and keeps that table in step when users are added or updated, writing the database first and the
 * memory table second through the same execution context. User types come from reference code
 * values, and a user counts as platform admin when its types contain ADMIN. A registry reload
 * notification makes the authentication handler reread its configuration.
 */
package com.meltara.commonn;

import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.RefMasterHelper;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.registry.bean.RefCodeValuesBean;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.bean.LoginSessionBean;
import com.meltara.commonn.user.bean.AppUserBean;
import com.meltara.commonn.user.bean.IAppUserBean;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;

/**
 * The service's Jersey application (web.xml): the resource packages, the "Users" memory table loaded from table
 * Users, and user types from reference code USER_TYPE.
 */
public class DefaultJerseyInitializer extends AbstractJerseyInitializer
{
	public static final String REFCODE_USER_TYPE = "USER_TYPE";
	public static final String USER_TYPE_ADMIN = "ADMIN";

//*************************************************************************************************************************************************************************

	public DefaultJerseyInitializer(@Context ServletContext pServletContext)
	{
		super(pServletContext);
	}

//*************************************************************************************************************************************************************************

	@Override
	protected String[] getResourcePackages()
	{
		return new String[] { "com.meltara.commonn.rest", "com.meltara.commonn.user.rest", "com.meltara.commonn.messaging.rest" };
	}

//*************************************************************************************************************************************************************************

	@Override
	public void loadTable(String pTableName, boolean pInitialLoad) throws Exception
	{
		// A null name means load everything; any name other than the user entity returns at once,
		// so this method only ever builds the Users table.
		if(pTableName != null && !IAppUserBean.ENTITY_NAME.equals(pTableName)) return;
		MemoryTable lMemoryTable = new MemoryTable(IAppUserBean.ENTITY_NAME, AppUserBean.class);
		// The first index keys rows by id, the second by domain and login together; updateUserBean
		// finds rows through the id index.
		lMemoryTable.addIndex(IAppUserBean.f_Id, true, new int[] { IAppUserBean.idx_Id });
		lMemoryTable.addIndex(IAppUserBean.f_Domain_LoginId, true, new int[] { IAppUserBean.idx_Domain, IAppUserBean.idx_LoginId });
		try(Connection lConnection = DBHelper.getInstance().getConnection())
		{
			// The connection is closed when the rows have been read, before the table is handed to
			// the manager.
			lMemoryTable.addRows(new GenericDAO<AppUserBean>(AppUserBean.class).findListFromSql(lConnection, "SELECT * FROM Users", -1));
		}
		// The table is handed over only after every row from Users has been added.
		MemoryDBManager.getInstance().addDistributedTable(lMemoryTable, true);
	}

//*************************************************************************************************************************************************************************

	/**
	 * A registry reload (RegistryBO.reload; a save sends no notification) reaches the login settings at once.
	 */
	@Override
	public void notifyRecord(String pTableName, int pTransactionType, String pRecord) throws Exception
	{
		// Every other table name and transaction type is ignored here.
		if(RegistryHelper.NOTIFICATION_RELOAD.equals(pTableName))
		{
			AuthenticationHandler.getInstance().loadConfigs();
		}
	}

//*************************************************************************************************************************************************************************

	@Override
	public void addUserBean(ExecutionContext pExecutionContext, IAppUserBean pUserBean) throws Exception
	{
		// The database insert runs first; if it throws, the memory table is left untouched.
		new GenericDAO<AppUserBean>(AppUserBean.class).insert(pExecutionContext.getConnection(), (AppUserBean) pUserBean);
		pExecutionContext.getMemoryDBConnection().addRow(IAppUserBean.ENTITY_NAME, pUserBean);
	}

//*************************************************************************************************************************************************************************

	/**
	 * Writes the field group pFieldGroup of the user to table Users; a bean that is not the row of the "Users" memory
	 * table replaces that row.
	 */
	@Override
	public void updateUserBean(ExecutionContext pExecutionContext, IAppUserBean pUserBean, String pFieldGroup) throws Exception
	{
		// The cast accepts only AppUserBean instances; any other IAppUserBean implementation fails
		// with ClassCastException before anything is written.
		new GenericDAO<AppUserBean>(AppUserBean.class).update(pExecutionContext.getConnection(), (AppUserBean) pUserBean, pFieldGroup);
		MemoryDBConnection lMemoryDBConnection = pExecutionContext.getMemoryDBConnection();
		Long[] lKey = new Long[] { pUserBean.getId() };
		// The comparison is by identity, not equals: a row the caller changed in place needs
		// nothing more, while a copy or a fresh bean with the same id takes the held row's place.
		if(lMemoryDBConnection.selectSingleRowForUpdate(IAppUserBean.ENTITY_NAME, IAppUserBean.f_Id, lKey) != pUserBean)
		{
			lMemoryDBConnection.deleteRow(IAppUserBean.ENTITY_NAME, IAppUserBean.f_Id, lKey);
			lMemoryDBConnection.addRow(IAppUserBean.ENTITY_NAME, pUserBean);
		}
	}

//*************************************************************************************************************************************************************************

	@Override
	public void appendUserInfo(ExecutionContext pExecutionContext, IAppUserBean pAppUserBean, LoginSessionBean pLoginSessionBean, Map<String, Object> pUserInfo)
	{
		// Only the user's types are added, under key userTypes; the context and login session
		// arguments are not used.
		pUserInfo.put("userTypes", pAppUserBean.getUserTypes());
	}

//*************************************************************************************************************************************************************************

	@Override
	public String[][] getUserTypes(ExecutionContext pExecutionContext) throws Exception
	{
		List<RefCodeValuesBean> lValues = RefMasterHelper.getInstance().getRefCodeValues(REFCODE_USER_TYPE);
		// Builds one {value, desc} pair per reference value, in the order returned: two values
		// give a 2-element array of pairs, and an empty list gives an empty array.
		String[][] lUserTypes = new String[lValues.size()][];
		for(int lPtr = 0; lPtr < lUserTypes.length; lPtr++)
		{
			lUserTypes[lPtr] = new String[] { lValues.get(lPtr).getValue(), lValues.get(lPtr).getDesc() };
		}
		return lUserTypes;
	}

//*************************************************************************************************************************************************************************

	@Override
	public boolean isPlatformAdmin(IAppUserBean pUserBean)
	{
		// The null checks come first, so a missing bean or a user without types is not an admin
		// rather than an exception.
		return pUserBean != null && pUserBean.getUserTypes() != null && pUserBean.getUserTypes().contains(USER_TYPE_ADMIN);
	}
}
