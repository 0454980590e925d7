/*
 * Bootstraps a Jersey application. The constructor registers an injection binder and then runs
 * initialize. initialize sets up the bean metadata factory, the in-memory database, the registry,
 * access control, the reference master and the authentication singletons, in that fixed order. The
 * same object is passed to those singletons as memory loader, user source and access rule definer.
 * Subclasses supply the resource packages and may override the binder, the factory config and the
 * empty hooks.
 */
package com.meltara.commonn;

import com.meltara.common.memdb.IMemoryDBLoader;
import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.RefMasterHelper;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.bean.LoginBean;
import com.meltara.commonn.bean.LoginSessionBean;
import com.meltara.commonn.user.AccessControlHelper;
import com.meltara.commonn.user.IAccessRuleDefiner;
import com.meltara.commonn.user.bean.IAppUserBean;
import com.meltara.commonn.user.bean.RoleMasterBean;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.ws.rs.core.Context;

import org.glassfish.hk2.utilities.Binder;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJerseyInitializer extends ResourceConfig implements IMemoryDBLoader, IUserDataSource, IAccessRuleDefiner {
	private static final Logger logger = LoggerFactory.getLogger(AbstractJerseyInitializer.class);

	/**
	 * getBinder and initialize are overridable and are called from this constructor, so subclass
	 * overrides run before the subclass's own field initializers and constructor body. When a
	 * binder is supplied, the resource packages are not scanned here.
	 */
	public AbstractJerseyInitializer(@Context ServletContext pServletContext) {
		Object lBinder = getBinder();

		if (lBinder == null) {
			ResourceConfig lResConfig = packages(getResourcePackages());
			lBinder = new DefaultBinder(lResConfig);
		}

		register(lBinder);
		initialize();
	}
	
	protected abstract String[] getResourcePackages();
	
	protected void initialize() {
		Map<String, Object> lConfig = getFactoryConfig();
		BeanMetaFactory.createInstance(lConfig);

		// The JDBC connection is closed when the block exits. A failure in any step is logged and
		// not rethrown, so construction still completes.
		try (Connection lConnection = DBHelper.getInstance().getConnection()) {
			// This object is registered as the manager's loader before loadTable runs, so it is
			// already the loader during the load.
			MemoryDBManager.getInstance().setMemoryDBLoader(this);
			loadTable(null, true);
			RegistryHelper.getInstance();
			AccessControlHelper.createInstance(this);
			RefMasterHelper.getInstance();
			AuthenticationHandler.createInstance(this, lConnection);
		}
		catch (Exception lException) {
			logger.error("Error while initializing", lException);
		}
	}

	/**
	 * Replaces the factory's dd-MM-yyyy default date format. No time format is set, so the factory
	 * falls back to HH:mm:ss and its date-time pattern becomes dd-MMM-yyyy HH:mm:ss.
	 */
	protected Map<String, Object> getFactoryConfig() {
		Map<String, Object> lConfig = new HashMap<String, Object>();
		lConfig.put(BeanMetaFactory.KEY_DATE_FORMAT, "dd-MMM-yyyy");
		lConfig.put(BeanMetaFactory.KEY_DECIMAL_FORMAT, "##,##,##,##,##,##,##,##0.00");

		return lConfig;
	}
	
	protected Binder getBinder() {
		return null;
	}

	/**
	 * Empty hook: record notifications are ignored unless a subclass overrides it.
	 */
	public void notifyRecord(String pTableName, int pTransactionType, String pRecord) throws Exception {
		
	}

	@Override
	public IAppUserBean getUserBean(ExecutionContext pExecutionContext, String pDomain, String pLoginId) throws Exception {
		MemoryTable lMemoryTable;

		// A null or auto-commit context reads the shared Users table directly. Otherwise the row
		// comes from the ForUpdate call on the context's own memory connection. Both paths look up
		// the AUDomainLoginId index with the key domain, then login id.
		if (pExecutionContext == null || pExecutionContext.isAutoCommit()) {
			lMemoryTable = MemoryDBManager.getInstance().getTable("Users");
			return (IAppUserBean) lMemoryTable.selectSingleRow("AUDomainLoginId", new String[] { pDomain, pLoginId });
		}

		MemoryDBConnection lMemoryDBConnection = pExecutionContext.getMemoryDBConnection();
		return (IAppUserBean) lMemoryDBConnection.selectSingleRowForUpdate("Users", "AUDomainLoginId", new String[] { pDomain, pLoginId });
	}

	@Override
	public IAppUserBean getUserBean(ExecutionContext pExecutionContext, Long pAuId) throws Exception {
		MemoryTable lMemoryTable;

		// Same branching as the lookup by login, but keyed on the AUId index with a single Long.
		if (pExecutionContext == null || pExecutionContext.isAutoCommit()) {
			lMemoryTable = MemoryDBManager.getInstance().getTable("Users");
			return (IAppUserBean) lMemoryTable.selectSingleRow("AUId", new Long[] { pAuId });
		}

		MemoryDBConnection lMemoryDBConnection = pExecutionContext.getMemoryDBConnection();
		return (IAppUserBean) lMemoryDBConnection.selectSingleRowForUpdate("Users", "AUId", new Long[] { pAuId });
	}

	@Override
	public void updateUserBeanPassword(ExecutionContext pExecutionContext, IAppUserBean pUserBean, LoginBean pLoginBean) throws Exception {
		updateUserBean(pExecutionContext, pUserBean, "password");
	}

	@Override
	public void handleSession(ExecutionContext pExecutionContext, LoginSessionBean pLoginSessionBean) throws Exception {

	}

	@Override
	public void validateLogin(IAppUserBean pAppUserBean, LoginSessionBean pLoginSessionBean) throws Exception {

	}

	@Override
	public void checkRoleManageAccess(RoleMasterBean pRoleMasterBean, IAppUserBean pAppUserBean) throws CommonBusinessException {
	}

	@Override
	public void appendFilterForRoleList(RoleMasterBean pFilterBean, IAppUserBean pUserBean) {

	}

}
