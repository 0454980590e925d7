/*
 * Holds one role record for the in-memory table and derives, from its action ids, the security
 * keys each of the role's user types may use. setActionList and setActions look up every action in
 * AccessControlHelper and rebuild actionList plus two unmodifiable per-user-type views of the
 * keys. userTypeList must therefore be set before the actions if it is to limit the result.
 * backup, rollback and commit keep a second bean as a snapshot of the fields so one pending change
 * can be undone. JSON string forms of user types and actions let the bean be stored as text.
 */
package com.meltara.commonn.user.bean;

import com.meltara.common.memdb.IMemoryTableRow;
import com.meltara.common.user.bean.UserFormatsBean;
import com.meltara.commonn.BeanMetaFactory;
import com.meltara.commonn.CommonAppConstants;
import com.meltara.commonn.bean.BeanMeta;
import com.meltara.commonn.user.AccessControlHelper;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class RoleMasterBean implements IMemoryTableRow {
    public static final String ENTITY_NAME = "RoleMaster"; 
    
    
    public static final String f_Id = "RMId"; 
    public static final int idx_Id = 0; 

    private Long id; 
    private String name; 
    private String desc; 
    private List<String> userTypeList; 
    private String owner; 
    private List<Long> actionList; 
    private CommonAppConstants.YesNo active; 
    private Long recordCreator; 
    private Timestamp recordCreateTime; 
    private Long recordUpdator; 
    private Timestamp recordUpdateTime; 
    private Long recordVersion; 
    /**
     * For each user type, the role's security keys as a list; only setActionList builds it.
     */
    private Map<String, List<String>> userTypeWiseSecurityKeyList; 
    /**
     * Same keys for each user type, each key mapped to itself, for lookup by key.
     */
    private Map<String, Map<String, Object>> userTypeWiseSecurityKeyMap; 
    
    
    
    
    
    
    /**
     * Snapshot read by rollback. The first backup creates it and commit empties it.
     */
    private RoleMasterBean backupBean; 

    public RoleMasterBean() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long pId) {
        id = pId;
    }

    public String getName() {
        return name;
    }

    public void setName(String pName) {
        name = pName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String pDesc) {
        desc = pDesc;
    }

    public List<String> getUserTypeList() {
        return userTypeList;
    }

    public void setUserTypeList(List<String> pUserTypeList) {
        userTypeList = pUserTypeList;
    }

    public String getUserTypes() {
        if (userTypeList == null) return null; 
        return new JsonBuilder(userTypeList).toString(); 
    }

    /**
     * Null or blank text clears the list. Otherwise the text is parsed as a JSON array, e.g.
     * ["A","B"].
     */
    public void setUserTypes(String pUserTypes) {
        if (StringUtils.isBlank(pUserTypes)) {
            userTypeList = null; 
        }
        else {
            userTypeList = (List<String>) new JsonSlurper().parseText(pUserTypes); 
        }
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String pOwner) {
        owner = pOwner;
    }

    public List<Long> getActionList() {
        return actionList;
    }

    /**
     * Rebuilds actionList and both key maps from the given ids. Ids with no action bean are
     * dropped, duplicate ids stay in actionList, and keys are merged per user type. Example:
     * action 5 for types A and B with keys k1 and k2, plus action 7 for B with keys k2 and k3,
     * give A→{k1,k2} and B→{k1,k2,k3}. A null argument gives an empty action list and empty key
     * sets.
     */
    public void setActionList(List<Long> pActionList) {
        
        Map<String, List<String>> lUserTypeWiseSecurityKeyList = new ConcurrentHashMap<String, List<String>>(); 
        Map<String, Map<String, Object>> lUserTypeWiseSecurityKeyMap = new ConcurrentHashMap<String, Map<String, Object>>(); 
        
        // Read before the loop, so user types must already be set. If they are null, the role
        // takes every user type found on its actions.
        List<String> lRoleUserTypeList = getUserTypeList(); 
        

        List<ActionMasterBean> lActionMasterBeanList = new ArrayList<ActionMasterBean>(); 
        // Used only as a set: its keys collect each user type seen on any resolved action.
        Map<String, Object> lActionUserTypeMap = new HashMap<String, Object>(); 
        List<Long> lActionListLong = new ArrayList<Long>(); 
        if (pActionList != null) {
            // a single 0 entry stands for all actions
            if (pActionList.size() == 1 && Long.valueOf(0).equals(pActionList.get(0))) {
                pActionList = AccessControlHelper.getInstance().getAllActionList(); 
            }
            
            for (Long lActionId : pActionList) {
                ActionMasterBean lActionMasterBean = AccessControlHelper.getInstance().getActionMasterBean(lActionId); 
                if (lActionMasterBean != null) {
                    lActionListLong.add(lActionId); 
                    lActionMasterBeanList.add(lActionMasterBean); 

                    
                    List<String> lActionUserTypeList = lActionMasterBean.getUserTypeList(); 
                    for (String lUserType : lActionUserTypeList) {
                        lActionUserTypeMap.put(lUserType, null); 
                    }
                }
            }
        }
        

        if (lRoleUserTypeList == null) {
            // The order here follows HashMap key order and is not defined.
            lRoleUserTypeList = new ArrayList<String>(lActionUserTypeMap.keySet()); 
        }

        
        
        for (String lUserType : lRoleUserTypeList) {
            Map<String, Object> lSecurityKeyMap = new ConcurrentHashMap<String, Object>(); 
            for (ActionMasterBean lActionMasterBean : lActionMasterBeanList) {
                List<String> lActionUserTypeList = lActionMasterBean.getUserTypeList(); 
                // An action adds keys only to the user types it lists.
                if (lActionUserTypeList.contains(lUserType)) {
                    
                    
                    List<String> lActionSecurityKeyList = lActionMasterBean.getSecurityKeyList();
                    
                    if (lActionSecurityKeyList != null) {
                        for (String lResource : lActionSecurityKeyList) {
                            // Each key is stored as its own value, so a key shared by several
                            // actions ends up as one entry.
                            lSecurityKeyMap.put(lResource, lResource); 
                        }
                    }
                }
            }
            
            lUserTypeWiseSecurityKeyMap.put(lUserType, Collections.unmodifiableMap(lSecurityKeyMap)); 
            // Copied from the map's key set, so the list order is not defined.
            lUserTypeWiseSecurityKeyList.put(lUserType, Collections.unmodifiableList(new ArrayList<String>(lSecurityKeyMap.keySet()))); 
        }
        
        // Fields are assigned only after all maps are built. Every exposed collection is
        // unmodifiable, so callers replace them rather than edit them.
        actionList = Collections.unmodifiableList(lActionListLong); 
        userTypeWiseSecurityKeyMap = Collections.unmodifiableMap(lUserTypeWiseSecurityKeyMap); 
        userTypeWiseSecurityKeyList = Collections.unmodifiableMap(lUserTypeWiseSecurityKeyList); 
    }

    public String getActions() {
        // An empty action list reads back as null, not "[]".
        if (actionList == null || actionList.size() == 0) return null; 
        return new JsonBuilder(actionList).toString(); 
    }

    public void setActions(String pActions) {
        List<Long> lActionListLong = new ArrayList<Long>(); 
        if (pActions != null) {
            // The cast expects Integer elements, which are widened to Long; e.g. "[3,8]" gives [3,
            // 8], and "[0]" later expands to all actions.
            List<Integer> lActionList = (List<Integer>) new JsonSlurper().parseText(pActions); 
            for (Integer lAction : lActionList) {
                Long lActionId = lAction.longValue(); 
                lActionListLong.add(lActionId); 
            }
        }
        
        // Always goes through setActionList, so even a null string rebuilds the derived maps as
        // empty.
        setActionList(lActionListLong); 
    }

    public CommonAppConstants.YesNo getActive() {
        return active;
    }

    public void setActive(CommonAppConstants.YesNo pActive) {
        active = pActive;
    }

    public Long getRecordCreator() {
        return recordCreator;
    }

    public void setRecordCreator(Long pRecordCreator) {
        recordCreator = pRecordCreator;
    }

    public Timestamp getRecordCreateTime() {
        return recordCreateTime;
    }

    public void setRecordCreateTime(Timestamp pRecordCreateTime) {
        recordCreateTime = pRecordCreateTime;
    }

    public Long getRecordUpdator() {
        return recordUpdator;
    }

    public void setRecordUpdator(Long pRecordUpdator) {
        recordUpdator = pRecordUpdator;
    }

    public Timestamp getRecordUpdateTime() {
        return recordUpdateTime;
    }

    public void setRecordUpdateTime(Timestamp pRecordUpdateTime) {
        recordUpdateTime = pRecordUpdateTime;
    }

    public Long getRecordVersion() {
        return recordVersion;
    }

    public void setRecordVersion(Long pRecordVersion) {
        recordVersion = pRecordVersion;
    }

    public Map<String, List<String>> getUserTypeWiseSecurityKeyList() {
        return userTypeWiseSecurityKeyList;
    }

    public void setUserTypeWiseSecurityKeyList(Map<String, List<String>> pUserTypeWiseSecurityKeyList) {
        userTypeWiseSecurityKeyList = pUserTypeWiseSecurityKeyList;
    }

    public Map<String, Map<String, Object>> getUserTypeWiseSecurityKeyMap() {
        return userTypeWiseSecurityKeyMap;
    }

    public void setUserTypeWiseSecurityKeyMap(Map<String, Map<String, Object>> pUserTypeWiseSecurityKeyMap) {
        userTypeWiseSecurityKeyMap = pUserTypeWiseSecurityKeyMap;
    }

    @Override
    public String getEntityName() {
        return null; 
    }

    @Override
    public void fill(String pMessage, UserFormatsBean userFormatsBean) {
        // The class's BeanMeta fills this bean from pMessage; userFormatsBean is not used.
        BeanMeta lBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(RoleMasterBean.class);
        lBeanMeta.validateAndParse(this, pMessage, null, null); 
    }

    @Override
    public String getAsString(UserFormatsBean userFormatsBean) {
        // Serialised as JSON by BeanMeta; userFormatsBean is not used.
        BeanMeta lBeanMeta = BeanMetaFactory.getInstance().getBeanMeta(RoleMasterBean.class);
        return lBeanMeta.formatAsJson(this); 
    }

    @Override
    public Object getColumnValue(String pColumnName) {
        // Only the id column can be resolved, by name or by index; any other column gives null.
        if (RoleMasterBean.f_Id.equals(pColumnName)) return id; 
        return null; 
    }

    @Override
    public Object getColumnValue(int pColumnIndex) {
        if (pColumnIndex == RoleMasterBean.idx_Id) return id; 
        return null; 
    }

    @Override
    public void backup() {
        // The snapshot bean is reused, so only the first backup allocates it.
        if (backupBean == null) {backupBean = new RoleMasterBean(); }
        backupBean.setId(this.getId());
        backupBean.setName(this.getName());
        backupBean.setDesc(this.getDesc());
        // User types are copied before actions so the snapshot's setActionList uses the same user
        // types. setUserTypes then swaps in a list freshly parsed from JSON.
        backupBean.setUserTypeList(this.getUserTypeList());
        backupBean.setUserTypes(this.getUserTypes());
        backupBean.setOwner(this.getOwner());
        // Copying actions re-resolves them through AccessControlHelper instead of copying the
        // derived maps.
        backupBean.setActionList(this.getActionList());
        backupBean.setActive(this.getActive());
        
        backupBean.setRecordCreator(this.getRecordCreator());
        backupBean.setRecordCreateTime(this.getRecordCreateTime());
        backupBean.setRecordUpdator(this.getRecordUpdator());
        backupBean.setRecordUpdateTime(this.getRecordUpdateTime());
        backupBean.setRecordVersion(this.getRecordVersion());
    }

    @Override
    public void rollback() {
        if (backupBean != null) {
            this.setId(backupBean.getId());
            this.setName(backupBean.getName());
            this.setDesc(backupBean.getDesc());
            this.setUserTypeList(backupBean.getUserTypeList());
            this.setUserTypes(backupBean.getUserTypes());
            this.setOwner(backupBean.getOwner());
            // Restoring actions rebuilds this bean's key maps from the restored user types and the
            // current action definitions.
            this.setActionList(backupBean.getActionList());
            this.setActive(backupBean.getActive());
            
            this.setRecordCreator(backupBean.getRecordCreator());
            this.setRecordCreateTime(backupBean.getRecordCreateTime());
            this.setRecordUpdator(backupBean.getRecordUpdator());
            this.setRecordUpdateTime(backupBean.getRecordUpdateTime());
            this.setRecordVersion(backupBean.getRecordVersion());
        }
    }

    @Override
    public void commit() {
        if (backupBean != null) {
            // The snapshot is cleared but kept for reuse. A rollback after commit sets the cleared
            // fields to null and leaves an empty action list.
            backupBean.setId(null);
            backupBean.setName(null);
            backupBean.setDesc(null);
            backupBean.setUserTypeList(null);
            backupBean.setUserTypes(null);
            backupBean.setOwner(null);
            backupBean.setActionList(null);
            
            backupBean.setRecordCreator(null);
            backupBean.setRecordCreateTime(null);
            backupBean.setRecordUpdator(null);
            backupBean.setRecordUpdateTime(null);
            backupBean.setRecordVersion(null);
        }
    }

}
