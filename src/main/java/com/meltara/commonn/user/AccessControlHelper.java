/*
 * Builds, from registry structure lists, an action catalogue grouped by action group and a menu
 * tree rooted at id 0. It keeps the role master rows in a shared in-memory table so that access
 * checks avoid the database. createInstance must run once before getInstance returns anything
 * other than null, and initialize fills every field that the other methods read. Access checks and
 * security-key lists come from a user's active roles and user types, and the key map filters the
 * menu JSON. Role reads and writes go through the DAO and the rule definer, and each save also
 * updates the memory table so it matches the database row.
 */
package com.meltara.commonn.user;

import com.meltara.common.memdb.MemoryDBConnection;
import com.meltara.common.memdb.MemoryDBManager;
import com.meltara.common.memdb.MemoryTable;
import com.meltara.common.registry.RegistryHelper;
import com.meltara.common.utilities.DBHelper;
import com.meltara.commonn.CommonAppConstants;
import com.meltara.commonn.CommonBusinessException;
import com.meltara.commonn.ExecutionContext;
import com.meltara.commonn.GenericDAO;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.user.bean.ActionGroupBean;
import com.meltara.commonn.user.bean.ActionMasterBean;
import com.meltara.commonn.user.bean.IAppUserBean;
import com.meltara.commonn.user.bean.MenuBean;
import com.meltara.commonn.user.bean.RoleMasterBean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class AccessControlHelper {

	private static final Logger logger = LoggerFactory.getLogger(AccessControlHelper.class);

	/**
	 * Names of the registry structure lists read in initialize; each entry is a HashMap keyed by
	 * the REGISTRY_KEY_ constants below.
	 */
	public static final String REGISTRY_ACTIONGROUPS = "common.admin.actiongrouplist";
	public static final String REGISTRY_ACTIONS = "common.admin.actionslist";
	public static final String REGISTRY_MENU = "common.admin.menu";

	public static final String REGISTRY_KEY_ACTIONGROUPID = "actiongroupid";
	public static final String REGISTRY_KEY_ACTIONGROUPNAME = "actiongroupname";

	public static final String REGISTRY_KEY_ACTIONID = "actionid";
	public static final String REGISTRY_KEY_ACTIONSEQNO = "seqno";
	public static final String REGISTRY_KEY_ACTIONNAME = "actionname";
	public static final String REGISTRY_KEY_ACTIONUSERTYPELIST = "actionusertypelist";
	public static final String REGISTRY_KEY_ACTIONSECKEYLIST = "actionseckeylist";
	public static final String REGISTRY_KEY_ACTIONSVRRESLIST = "actionserverresourcelist";

	public static final String REGISTRY_KEY_MENUID = "menuid";
	public static final String REGISTRY_KEY_MENULABEL = "menulabel";
	public static final String REGISTRY_KEY_MENUACTION = "menuaction";
	public static final String REGISTRY_KEY_MENUPARENTID = "menuparentid";
	public static final String REGISTRY_KEY_MENUSECKEY = "menuseckey";
	public static final String REGISTRY_KEY_MENUATTRIBUTES = "menuattributes";

	/**
	 * Set only by createInstance, so getInstance returns null until that first call.
	 */
	private static AccessControlHelper theInstance = null;

	/**
	 * Keyed by action id; saveRoleMaster uses it to reject action ids that the registry does not
	 * define.
	 */
	private Map<Long, ActionMasterBean> actionMap;
	private List<Long> allActionList;
	/**
	 * Holds role rows with RMRecordVersion > 0, looked up by the unique "RMId" index that
	 * hasAccess and getSecurityKeyList use.
	 */
	private MemoryTable roleMasterTable;
	/**
	 * Either the registry menu entry whose id is 0, or an empty node made in initialize when no
	 * such entry exists.
	 */
	private MenuBean rootMenuBean;
	private GenericDAO<RoleMasterBean> roleMasterDAO;
	private IAccessRuleDefiner accessRuleDefiner;

	/**
	 * The map finds a group by id while actions are attached; the list keeps registry order, which
	 * getActionsJsonForUserTypes follows when it writes groups.
	 */
	private Map<Long, ActionGroupBean> actionGroupMap;
	private List<ActionGroupBean> actionGroupList;

	/**
	 * When an instance already exists it is returned and the argument is ignored, so the first
	 * rule definer passed stays in force.
	 */
	public static AccessControlHelper createInstance(IAccessRuleDefiner pAccessRuleDefiner) {
		if (theInstance == null) {
			synchronized (AccessControlHelper.class) {
				theInstance = new AccessControlHelper(pAccessRuleDefiner);
				theInstance.initialize();
			}
		}
		return theInstance;
	}

	public static AccessControlHelper getInstance() {
		return theInstance;
	}

	private AccessControlHelper(IAccessRuleDefiner pAccessRuleDefiner) {
		accessRuleDefiner = pAccessRuleDefiner;
	}

	/**
	 * Groups are read before actions so each action can be attached to its group, and the role
	 * table is loaded last. An exception at any step is logged and not rethrown, so fields
	 * assigned after that step stay null.
	 */
	private void initialize() {

		Connection lConnection = null;

		roleMasterDAO = new GenericDAO<RoleMasterBean>(RoleMasterBean.class);

		try {

			HashMap[] lActionGroups = RegistryHelper.getInstance().getStructureList(REGISTRY_ACTIONGROUPS);
			actionGroupMap = new ConcurrentHashMap<>();
			actionGroupList = new ArrayList<>();
			for (HashMap lActionGroupMap : lActionGroups) {
				ActionGroupBean lActionGroupBean = new ActionGroupBean();
				// The casts expect Long ids and String names in the registry map; any other type
				// throws ClassCastException, which the outer catch logs.
				lActionGroupBean.setId((Long) lActionGroupMap.get(REGISTRY_KEY_ACTIONGROUPID));
				lActionGroupBean.setName((String) lActionGroupMap.get(REGISTRY_KEY_ACTIONGROUPNAME));
				lActionGroupBean.setActionMasterBeanList(new ArrayList<>());
				actionGroupMap.put(lActionGroupBean.getId(), lActionGroupBean);
				actionGroupList.add(lActionGroupBean);
			}

			HashMap[] lActions = RegistryHelper.getInstance().getStructureList(REGISTRY_ACTIONS);
			allActionList = new ArrayList<>();
			actionMap = new ConcurrentHashMap<>();
			for (HashMap lActionMap : lActions) {
				ActionMasterBean lActionMasterBean = new ActionMasterBean();
				lActionMasterBean.setId((Long) lActionMap.get(REGISTRY_KEY_ACTIONID));
				lActionMasterBean.setName((String) lActionMap.get(REGISTRY_KEY_ACTIONNAME));
				lActionMasterBean.setGroupId((Long) lActionMap.get(REGISTRY_KEY_ACTIONGROUPID));
				lActionMasterBean.setUserTypes((String) lActionMap.get(REGISTRY_KEY_ACTIONUSERTYPELIST));
				lActionMasterBean.setSecurityKeys((String) lActionMap.get(REGISTRY_KEY_ACTIONSECKEYLIST));
				actionMap.put(lActionMasterBean.getId(), lActionMasterBean);
				allActionList.add(lActionMasterBean.getId());
				
				// An action whose group id is unknown stays in actionMap and allActionList but
				// joins no group, so getActionsJsonForUserTypes never lists it.
				ActionGroupBean lActionGroupBean = actionGroupMap.get(lActionMasterBean.getGroupId());
				if (lActionGroupBean == null) {
					logger.warn("Action group "+lActionMasterBean.getGroupId()+" not found for action "+lActionMasterBean.getName());
				} else {
					lActionGroupBean.getActionMasterBeanList().add(lActionMasterBean);;
				}
			}

			HashMap[] lMenus = RegistryHelper.getInstance().getStructureList(REGISTRY_MENU);
			Map<Long, MenuBean> lMenuBeanMap = new HashMap<>();
			List<MenuBean> lMenuBeanList = new ArrayList<>();
			for (HashMap lMenuMap : lMenus) {
				MenuBean lMenuBean = new MenuBean();
				lMenuBean.setId((Long) lMenuMap.get(REGISTRY_KEY_MENUID));
				lMenuBean.setLabel((String) lMenuMap.get(REGISTRY_KEY_MENULABEL));
				lMenuBean.setAction((String) lMenuMap.get(REGISTRY_KEY_MENUACTION));
				lMenuBean.setSecKey((String) lMenuMap.get(REGISTRY_KEY_MENUSECKEY));
				String lAttributes = (String) lMenuMap.get(REGISTRY_KEY_MENUATTRIBUTES);
				if (StringUtils.isNotBlank(lAttributes)) {
					// The JSON text is parsed into Groovy maps and lists, which getMenuJson later
					// emits as "attr".
					lMenuBean.setAttributes(new JsonSlurper().parseText(lAttributes));
				}
				lMenuBean.setParentId((Long) lMenuMap.get(REGISTRY_KEY_MENUPARENTID));
				// Calling equals on Long.valueOf(0) lets an entry with a null id fall to the else
				// branch instead of throwing.
				if (Long.valueOf(0).equals(lMenuBean.getId())) {
					rootMenuBean = lMenuBean;
				} else {
					lMenuBeanMap.put(lMenuBean.getId(), lMenuBean);
					lMenuBeanList.add(lMenuBean);
				}
			}

			// Children are appended in the order of this list, so sibling order in the menu
			// follows ascending id rather than registry order.
			Collections.sort(lMenuBeanList, new Comparator<MenuBean>() {

				@Override
				public int compare(MenuBean pMenuBean1, MenuBean pMenuBean2) {
					return pMenuBean1.getId().compareTo(pMenuBean2.getId());
				}

			});

			// The root always exists, so entries whose parent id is 0 can be attached even when
			// the registry has no id 0 entry.
			if (rootMenuBean == null) {
				rootMenuBean = new MenuBean();
				rootMenuBean.setId(Long.valueOf(0));
			}
			// The root is added after the loop because it was kept out of lMenuBeanMap there.
			lMenuBeanMap.put(rootMenuBean.getId(), rootMenuBean);

			// For example, an entry with id 12 and parent 3 is appended to the childItems of entry
			// 3. If 3 is missing, a warning is logged and 12 drops out of the tree. Entries with a
			// null parent are attached nowhere, so getMenuJson never reaches them.
			for (MenuBean lMenuBean : lMenuBeanList) {
				if (lMenuBean.getParentId() == null) {
					continue;
				}
				MenuBean lParentMenuBean = lMenuBeanMap.get(lMenuBean.getParentId());
				if (lParentMenuBean == null) {
					logger.warn("Parent menu with id " + lMenuBean.getParentId() + " not found for menu id " + lMenuBean.getId());
					continue;
				}
				if (lParentMenuBean.getChildItems() == null) {
					lParentMenuBean.setChildItems(new ArrayList<>());
				}
				lParentMenuBean.getChildItems().add(lMenuBean);
			}

			// The connection is used only for the role load below and is closed in the finally
			// block.
			lConnection = DBHelper.getInstance().getConnection();
			MemoryDBManager lMemoryDBManager = MemoryDBManager.getInstance();
			MemoryTable lMemoryTable = new MemoryTable("RoleMaster", RoleMasterBean.class);
			// When a table named "RoleMaster" is already registered it is reused; otherwise it is
			// filled from the database and registered as distributed.
			if (!lMemoryDBManager.tableExists(lMemoryTable)) {
				GenericDAO<RoleMasterBean> lRoleMasterDAO = new GenericDAO<RoleMasterBean>(RoleMasterBean.class);
				lMemoryTable.addIndex("RMId", true, new int[] { RoleMasterBean.idx_Id });
				String lSql = "SELECT * FROM rolemaster WHERE RMRecordVersion > 0";
				List<RoleMasterBean> lList = lRoleMasterDAO.findListFromSql(lConnection, lSql, -1);
				lMemoryTable.addRows(lList);
				roleMasterTable = lMemoryTable;
				lMemoryDBManager.addDistributedTable(lMemoryTable, true);
			} else {
				roleMasterTable = lMemoryDBManager.getTable("RoleMaster");
			}

		} catch (Exception lException) {
			logger.error("Error while initializing Accesscontrolhelper", lException);
		} finally {
			try {
				if (lConnection != null) {
					lConnection.close();
				}
			} catch (SQLException lSQLException) {
				logger.error("Error while closing connection", lSQLException);
			}
		}

	}

	public ActionMasterBean getActionMasterBean(Long pId) {
		return actionMap.get(pId);
	}

	public List<Long> getAllActionList() {
		return (allActionList);
	}

	/**
	 * Returns true at the first active role that holds pServerResource as a key under any of the
	 * user's types. A null role or type list, or any exception, gives false.
	 */
	public boolean hasAccess(String pServerResource, IAppUserBean pAppUserBean) {

		try {

			List<Long> lRmIdList = pAppUserBean.getRmIdList();
			List<String> lUserTypeList = pAppUserBean.getUserTypes();

			if (lRmIdList == null || lUserTypeList == null) {
				return (false);
			}

			Long[] lFilter = new Long[1];

			Map<String, Object> lServerResourceMap;
			for (Long lRmId : lRmIdList) {
				lFilter[0] = lRmId;
				RoleMasterBean lRoleMasterBean = (RoleMasterBean) roleMasterTable.selectSingleRow("RMId", lFilter);
				if (lRoleMasterBean == null) {
					logger.warn("Role not found : " + lRmId);
					continue;
				}
				// A role whose active flag is not Yes grants nothing, even when its key map would
				// match.
				if (lRoleMasterBean.getActive() != CommonAppConstants.YesNo.Yes) {
					continue;
				}
				for (String lUserType : lUserTypeList) {
					// For example, a user with types ["A","B"] and one active role whose "A" map
					// holds the resource key gets true on the first type checked.
					lServerResourceMap = lRoleMasterBean.getUserTypeWiseSecurityKeyMap().get(lUserType);
					if (lServerResourceMap != null) {
						if (lServerResourceMap.containsKey(pServerResource)) {
							return (true);
						}
					}
				}
			}

		} catch (Exception lException) {
			logger.error("Error in hasAccess " + pServerResource + " for auid " + pAppUserBean.getId());
		}

		return (false);

	}

	/**
	 * Merges the security keys of all active roles across all user types. Only the keys matter, so
	 * a key granted by two roles appears once. On null lists or an error, the map built so far is
	 * returned.
	 */
	public Map<String, Object> getSecurityKeyList(IAppUserBean pAppUserBean) {

		Map<String, Object> lSecurityKeyList = new HashMap<>();
		try {

			List<Long> lRmIdList = pAppUserBean.getRmIdList();
			List<String> lUserTypeList = pAppUserBean.getUserTypes();

			if (lRmIdList == null || lUserTypeList == null) {
				return (lSecurityKeyList);
			}

			Long[] lFilter = new Long[1];

			List<String> lRoleSecurityKeyList;

			// One shared value is stored for every key; callers are expected to test keys with
			// containsKey, as getMenuJson does.
			Long lPlaceholder = Long.valueOf(1);
			for (Long lRmId : lRmIdList) {
				lFilter[0] = lRmId;
				RoleMasterBean lRoleMasterBean = (RoleMasterBean) roleMasterTable.selectSingleRow("RMId", lFilter);
				if (lRoleMasterBean == null) {
					logger.warn("Role not found : " + lRmId);
					continue;
				}
				if (lRoleMasterBean.getActive() != CommonAppConstants.YesNo.Yes) {
					continue;
				}
				for (String lUserType : lUserTypeList) {
					lRoleSecurityKeyList = lRoleMasterBean.getUserTypeWiseSecurityKeyList().get(lUserType);
					if (lRoleSecurityKeyList != null) {
						for (String lSecKey : lRoleSecurityKeyList) {
							lSecurityKeyList.put(lSecKey, lPlaceholder);
						}
					}
				}
			}

		} catch (Exception lException) {
			logger.error("Error in getSecurityKeylist for auid " + pAppUserBean.getId(), lException);
		}

		return (lSecurityKeyList);

	}

	/**
	 * Returns null when the table has no rows, or when an exception happens before the list is
	 * made. Otherwise it returns the active roles that share at least one user type with
	 * pUserTypes, in primary-key index order.
	 */
	public List<RoleMasterBean> getRoleList(String[] pUserTypes) {

		List<RoleMasterBean> lRoleList = null; 

		try {

			Vector lAllRoles = roleMasterTable.selectAllRows(roleMasterTable.getPrimaryKeyIndex());
			int lCount = lAllRoles == null ? 0 : lAllRoles.size();

			if (lCount > 0) {
				lRoleList = new ArrayList<>(); 
			}

			// Used as a set for constant-time lookups of the requested types.
			Map<String, String> lUserTypeMap = new HashMap<>();
			for (String lUserType : pUserTypes ) {
				lUserTypeMap.put(lUserType, lUserType);
			}
				
			boolean lEligible; 

			for (int lPtr = 0; lPtr < lCount; lPtr++) {

				RoleMasterBean lRoleMasterBean = (RoleMasterBean) lAllRoles.get(lPtr); 

				lEligible = false; 
				if (lRoleMasterBean.getUserTypeList() == null) {
					continue; 
				}

				if (lRoleMasterBean.getActive() != CommonAppConstants.YesNo.Yes) {
					continue; 
				}

				// For example, with pUserTypes {"A"}, a role with types ["B","A"] is included,
				// while a role with a null type list was already skipped above.
				for (String lUserType : lRoleMasterBean.getUserTypeList()) {
					if (lUserTypeMap.containsKey(lUserType)) {
						lEligible = true; 
					}
				}

				if (lEligible) {
					lRoleList.add(lRoleMasterBean);
				}

			}

		} catch (Exception lException) {
			logger.error("Error in getRoleList");
		}

		return (lRoleList);

	}

	/**
	 * Returns null when no node under the root is visible for the given keys.
	 */
	public Map<String, Object> getMenuJson(Map<String, Object> pSecKeyMap) {
		return (getMenuJson(rootMenuBean, pSecKeyMap));
	}

	/**
	 * Works bottom-up: a node is kept when any child survives, or when it has a non-blank action
	 * and its security key is empty or present in the map. For example, a leaf with key "K" and
	 * action "x" is dropped unless "K" is in the map. Its parent, with no action, survives only if
	 * some child does.
	 */
	private Map<String, Object> getMenuJson(MenuBean pMenuBean, Map<String, Object> pGuiResourceMap) {
		Map<String, Object> lMenuJson = null;
		List<Map<String, Object>> lChildMenuJsonList = null;
		Map<String, Object> lChildMenuJson;
		if (pMenuBean.getChildItems() != null) {
			for (MenuBean lChildBean : pMenuBean.getChildItems()) {
				lChildMenuJson = getMenuJson(lChildBean, pGuiResourceMap);
				if (lChildMenuJson != null) {
					if (lChildMenuJsonList == null) {
						lChildMenuJsonList = new ArrayList<>();
					}
					lChildMenuJsonList.add(lChildMenuJson);
				}
			}
		}
		boolean lChildMenuExists = lChildMenuJsonList != null;
		boolean lActionExists = StringUtils.isNotBlank(pMenuBean.getAction());
		// isEmpty, not isBlank, is used here, so a security key made only of spaces still needs a
		// matching map key.
		boolean lAccessible = StringUtils.isEmpty(pMenuBean.getSecKey()) || pGuiResourceMap.containsKey(pMenuBean.getSecKey());
		if (lChildMenuExists || (lActionExists && lAccessible)) {
			lMenuJson = new HashMap<>();
			lMenuJson.put("id", pMenuBean.getId());
			lMenuJson.put("label", pMenuBean.getLabel());
			// A node kept only for its children still emits its action, even when its own security
			// key is not in the map.
			if (lActionExists) {
				lMenuJson.put("action", pMenuBean.getAction());
			}
			if (lChildMenuExists) {
				lMenuJson.put("items", lChildMenuJsonList);
			}
			if (pMenuBean.getAttributes() != null) {
				lMenuJson.put("attr", pMenuBean.getAttributes());
			}
		}
		return (lMenuJson);
	}

	/**
	 * Reads from the database, not the memory table, and throws CommonBusinessException when no
	 * row matches. checkRoleManageAccess may then reject the caller.
	 */
	public RoleMasterBean findRoleMasterBean(ExecutionContext pExecutionContext, Long pRMId, IAppUserBean pAppUserBean) throws Exception {

		RoleMasterBean lFilterBean = new RoleMasterBean(); 
		lFilterBean.setId(pRMId); 

		RoleMasterBean lRoleMasterBean = roleMasterDAO.findByPrimaryKey(pExecutionContext.getConnection(), lFilterBean);

		if (lRoleMasterBean == null) {
			throw new CommonBusinessException("Record Not Found.");
		}

		accessRuleDefiner.checkRoleManageAccess(lRoleMasterBean, pAppUserBean);

		return (lRoleMasterBean);

	}

	public List<RoleMasterBean> findRoleMasterList(ExecutionContext pExecutionContext, RoleMasterBean pFilterBean, IAppUserBean pUserBean) throws Exception {

		// The rule definer may add conditions to pFilterBean before it is used as the query
		// filter.
		accessRuleDefiner.appendFilterForRoleList(pFilterBean, pUserBean);

		return (roleMasterDAO.findList(pExecutionContext.getConnection(), pFilterBean, (String) null));

	}

	/**
	 * Auto-commit is turned off before any write, and a commit happens only at the end. Any check
	 * that throws on the way therefore leaves nothing committed by this method.
	 */
	public void saveRoleMaster(ExecutionContext pExecutionContext, RoleMasterBean pRoleMasterBean, IAppUserBean pUserBean, boolean pNew) throws Exception {

		accessRuleDefiner.checkRoleManageAccess(pRoleMasterBean, pUserBean);

		pExecutionContext.setAutoCommit(false);
		Connection lConnection = pExecutionContext.getConnection();
		MemoryDBConnection lMemoryDBConnection = pExecutionContext.getMemoryDBConnection();

		RoleMasterBean lOldRoleMasterBean = null;
		if (!pNew) {
			// This lookup runs checkRoleManageAccess a second time, against the stored row rather
			// than the request bean.
			lOldRoleMasterBean = findRoleMasterBean(pExecutionContext, pRoleMasterBean.getId(), pUserBean);
			BeanMeta lBeanMeta = roleMasterDAO.getBeanMeta();
			// copyBean applies the field list of the "update" view, and the stored bean then
			// continues as the bean to validate and save.
			lBeanMeta.copyBean(pRoleMasterBean, lOldRoleMasterBean, lBeanMeta.getFieldMetaListForJson("update", null));
			pRoleMasterBean = lOldRoleMasterBean;
		}

		Map<String, String> lUserTypeMap = new HashMap<>();
		// The role must carry a user type list; every action checked below is matched against
		// these types.
		for (String lUserType : pRoleMasterBean.getUserTypeList()) {
			lUserTypeMap.put(lUserType, lUserType);
		}

		ActionMasterBean lActionMasterBean;
		boolean lEligible;
		// Each action must exist and share a user type with the role. For example, an action open
		// to ["ADMIN"] on a role with types ["STAFF"] throws "not eligible".
		for (Long lActionId : pRoleMasterBean.getActionList()) {
			lActionMasterBean = actionMap.get(lActionId);
			if (lActionMasterBean == null) {
				throw new CommonBusinessException("Invalid action " + lActionId);
			}
			lEligible = false;
			if (lActionMasterBean.getUserTypeList() != null) {
				for (String lUserType : lActionMasterBean.getUserTypeList()) {
					if (lUserTypeMap.containsKey(lUserType)) {
						lEligible = true;
					}
				}
			}
			if (!lEligible) {
				throw new CommonBusinessException("Action " + lActionId + " is not eligible for user types");
			}
		}

		if (pNew) {
			pRoleMasterBean.setRecordCreator(pUserBean.getId());
			roleMasterDAO.insert(lConnection, pRoleMasterBean);
			roleMasterDAO.insertAudit(lConnection, pRoleMasterBean, GenericDAO.AuditAction.Insert, pUserBean.getId());
		} else {
			pRoleMasterBean.setRecordUpdator(pUserBean.getId());
			// An update that changes zero rows is reported as a missing record.
			if (roleMasterDAO.update(lConnection, pRoleMasterBean, "update") == 0) {
				throw new CommonBusinessException("Record Not Found.");
			}
			roleMasterDAO.insertAudit(lConnection, pRoleMasterBean, GenericDAO.AuditAction.Update, pUserBean.getId());
			// The cached row is removed by the RMId of the record loaded from the database, not by
			// the id in the request, and the merged bean is added back below. The memory table
			// then mirrors the row that was written.
			lMemoryDBConnection.deleteRow("RoleMaster", "RMId", new Long[] { lOldRoleMasterBean.getId() });
		}
		// A new role is added directly; an updated role is re-added after the delete above.
		lMemoryDBConnection.addRow("RoleMaster", pRoleMasterBean);
		
		// Runs after both the database writes and the memory-table writes, so the commit covers
		// both.
		pExecutionContext.commitAndDispose();

	}

	public String[][] getUserTypes(ExecutionContext pExecutionContext) throws Exception {
		return (accessRuleDefiner.getUserTypes(pExecutionContext));
	}

	/**
	 * Returns a JSON array of groups in registry order, each holding grpId, grpName and an actions
	 * list of id and name. An action is listed when any of its user types appears in pUserTypes.
	 */
	public String getActionsJsonForUserTypes(String[] pUserTypes) {

		Map<String, String> lUserTypeMap = new HashMap<>();
		for (String lUserType : pUserTypes) {
			lUserTypeMap.put(lUserType, lUserType);
		}

		List<Map<String, Object>> lData = new ArrayList<>();
		Map<String, Object> lActionGroupData;
		List<Map<String, Object>> lActionList; 
		for (ActionGroupBean lActionGroupBean : actionGroupList ) {
			lActionGroupData = null; 
			lActionList = null; 
			for (ActionMasterBean lActionMasterBean : lActionGroupBean.getActionMasterBeanList()) {
				boolean lFound = false;
				for (String lUserType : lActionMasterBean.getUserTypeList()) {
					if (lUserTypeMap.containsKey(lUserType)) {
						lFound = true;
						break;
					}
				}
				if (!lFound) {
					continue;
				}
				// The group entry is created on its first matching action, so groups with no match
				// are left out of the JSON.
				if (lActionGroupData == null) {
					lActionGroupData = new HashMap<>(); 
					lActionGroupData.put("grpId", lActionGroupBean.getId());
					lActionGroupData.put("grpName", lActionGroupBean.getName());
					lData.add(lActionGroupData);
					lActionList = new ArrayList<>();
					lActionGroupData.put("actions", lActionList);
				}
				Map<String, Object> lActionMap = new HashMap<>();
				lActionMap.put("id", lActionMasterBean.getId());
				lActionMap.put("name", lActionMasterBean.getName());
				lActionList.add(lActionMap);
			}
		}
		
		return (new JsonBuilder(lData).toString());
	}

	
	public IAccessRuleDefiner getAccessRuleDefiner() {
		return accessRuleDefiner;
	}

	public static void main(String[] pArgs) {
	}

}
