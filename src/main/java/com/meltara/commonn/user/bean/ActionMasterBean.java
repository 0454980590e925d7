/*
 * Holds one action with its id, name and group, plus the user types and security keys it applies
 * to. Each list also has a JSON text form for storage. RoleMasterBean.setActionList reads both
 * lists to work out which keys each role user type receives.
 */
package com.meltara.commonn.user.bean;

import groovy.json.JsonBuilder;
import groovy.json.JsonSlurper;

import java.util.List;

public class ActionMasterBean {
    private Long id; 
    private String name; 
    private Long groupId; 
    private List<String> userTypeList; 
    private List<String> securityKeyList; 

    public ActionMasterBean() {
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

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long pGroupId) {
        groupId = pGroupId;
    }

    public List<String> getUserTypeList() {
        return userTypeList;
    }

    public void setUserTypeList(List<String> pUserTypeList) {
        userTypeList = pUserTypeList;
    }

    /**
     * Returns null for a null list, otherwise a JSON array such as ["A","B"].
     */
    public String getUserTypes() {
        if (userTypeList == null) return null; 
        return new JsonBuilder(userTypeList).toString(); 
    }

    /**
     * Only null clears the list. Any other text is parsed as a JSON array and cast unchecked to a
     * list of strings.
     */
    public void setUserTypes(String pUserTypes) {
        if (pUserTypes == null) {
            userTypeList = null; 
        }
        else {
            userTypeList = (List<String>) new JsonSlurper().parseText(pUserTypes); 
        }
    }

    public List<String> getSecurityKeyList() {
        return securityKeyList;
    }

    public void setSecurityKeyList(List<String> pSecurityKeyList) {
        securityKeyList = pSecurityKeyList;
    }

    public String getSecurityKeys() {
        if (securityKeyList == null) return null; 
        return new JsonBuilder(securityKeyList).toString(); 
    }

    /**
     * Same rules as setUserTypes: null clears the list and other text is parsed as a JSON array.
     */
    public void setSecurityKeys(String pSecurityKeys) {
        if (pSecurityKeys == null) {
            securityKeyList = null; 
        }
        else {
            securityKeyList = (List<String>) new JsonSlurper().parseText(pSecurityKeys); 
        }
    }
}
